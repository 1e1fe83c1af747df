/*
 * Render progress of a page: not queued, queued for drawing, or drawn.
 */
package com.Zalratec;

public enum RenderState {
    NONE,
    INQUEUE,
    RENDERED
}
