package com.artifex.mupdf;

import android.graphics.RectF;

import com.artifex.mupdf.fitz.StructuredText;

public class TextWord extends RectF implements Cloneable {

    public String text = new String();

    /**
     * Widens the box over the character and appends it, as two chars outside the 16-bit range.
     */
    public void append(StructuredText.TextChar tc) {
        super.union(tc.bbox.x0, tc.bbox.y0, tc.bbox.x1, tc.bbox.y1);
        text = text.concat(new String(Character.toChars(tc.c)));
    }

    @Override
    protected Object clone() {
        TextWord copy = new TextWord();
        copy.set(this);
        copy.text = text;
        return copy;
    }
}
