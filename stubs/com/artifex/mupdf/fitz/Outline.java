package com.artifex.mupdf.fitz;

/**
 * Stand-in for MuPDF's fitz Outline, which no registry serves: one outline entry, its zero-based
 * page (-1 when it has none) and its children (null when it has none).
 */
public class Outline {
    public String title;
    public int page;
    public Outline[] down;
}
