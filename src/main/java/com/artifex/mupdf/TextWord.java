package com.artifex.mupdf;

import android.graphics.RectF;

import com.artifex.mupdf.fitz.StructuredText;

public class TextWord extends RectF implements Cloneable {

    public String e = new String();

    /**
     * Widens the box over the character and appends it, as two chars outside the 16-bit range.
     */
    public void a(StructuredText.TextChar tc) {
        super.union(tc.bbox.x0, tc.bbox.y0, tc.bbox.x1, tc.bbox.y1);
        e = e.concat(new String(Character.toChars(tc.c)));
    }

    @Override
    protected Object clone() {
        TextWord copy = new TextWord();
        copy.set(this);
        copy.e = e;
        return copy;
    }
}
