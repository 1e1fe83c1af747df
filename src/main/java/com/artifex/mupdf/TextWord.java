package com.artifex.mupdf;

import android.graphics.RectF;

import com.artifex.mupdf.fitz.StructuredText;

public class TextWord extends RectF implements Cloneable {

    public String e = new String();

    /**
     * Widens the box over the character and appends it; the char cast keeps only 16 bits.
     */
    public void a(StructuredText.TextChar tc) {
        super.union(tc.bbox.x0, tc.bbox.y0, tc.bbox.x1, tc.bbox.y1);
        e = e.concat(new String(new char[]{(char) tc.c}));
    }

    @Override
    protected Object clone() {
        TextWord copy = new TextWord();
        copy.set(this);
        copy.e = e;
        return copy;
    }
}
