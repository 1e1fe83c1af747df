/*
 * Interaction modes of the reader view: plain viewing, text selection or drawing.
 */
package com.Zalratec;

enum ViewMode {
	Viewing,
	Selecting,
	Drawing
}
