/*
 * Supplies fixed 1024 by 1024 ARGB_8888 tile bitmaps to main-thread callers. acquire polls the
 * internal list first and creates a new bitmap only when the poll yields nothing, counting each
 * creation in allocatedCount.
 */
package com.Zalratec;

import android.graphics.Bitmap;
import android.support.annotation.MainThread;

import java.util.LinkedList;

public class BitmapPool {
    static final int TILE_WIDTH = 1024;
    static final int TILE_HEIGHT = 1024;

    private LinkedList pool = new LinkedList();
    private int allocatedCount = 0;

    @MainThread
    public Bitmap acquire(int unused) {
        Bitmap ret = null;

        if (pool.size() >= 0) {
            try {
                // poll returns null on an empty list, which sends control to the allocation below.
                ret = (Bitmap) pool.poll();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        if (ret == null) {
            // Bitmap pool is empty, allocate a new one
            try {
                // A failed creation, such as running out of memory, is caught and printed, so
                // acquire can return null and callers must check for it.
                ret = Bitmap.createBitmap(TILE_WIDTH, TILE_HEIGHT, Bitmap.Config.ARGB_8888);
                allocatedCount++;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    @MainThread
    public void clear() {
        // Drops only the list's references; allocatedCount keeps its value.
        pool.clear();
    }

    @MainThread
    public void checkBitmap(Bitmap b) {
        if (b == null) return;
        if (b.getWidth() != TILE_WIDTH || b.getHeight() != TILE_HEIGHT) {
            return;
        }
    }
}
