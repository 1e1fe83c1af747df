package com.artifex.mupdf.fitz;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for MuPDF's fitz Page, which no registry serves, done over PDFBox: the page's size,
 * drawing, text and search, in points with the origin at the top-left, y down.
 */
public class Page {
    final Document doc;
    final PDPage pdfPage;
    final int number;

    Page(Document doc, PDPage pdfPage, int number) {
        this.doc = doc;
        this.pdfPage = pdfPage;
        this.number = number;
    }

    public Rect getBounds() {
        PDRectangle box = pdfPage.getCropBox();
        boolean turned = pdfPage.getRotation() % 180 != 0;
        return new Rect(0, 0, turned ? box.getHeight() : box.getWidth(), turned ? box.getWidth() : box.getHeight());
    }

    public DisplayList toDisplayList(boolean noAnnotations) {
        return new DisplayList(this);
    }

    public StructuredText toStructuredText() {
        return new StructuredText(doc.pdf, number);
    }

    /**
     * The box of every case-insensitive hit, one per hit; a hit lies within one text line.
     */
    public Rect[] search(String needle) {
        String lowNeedle = lowerCase(needle);
        List<Rect> hits = new ArrayList<Rect>();
        for (StructuredText.TextBlock block : toStructuredText().getBlocks()) {
            for (StructuredText.TextLine line : block.lines) {
                StringBuilder text = new StringBuilder();
                for (StructuredText.TextChar chr : line.chars) {
                    text.append((char) chr.c);
                }
                String lowText = lowerCase(text.toString());
                for (int at = lowText.indexOf(lowNeedle); at >= 0; at = lowText.indexOf(lowNeedle, at + lowNeedle.length())) {
                    Rect first = line.chars[at].bbox;
                    Rect hit = new Rect(first.x0, first.y0, first.x1, first.y1);
                    for (int i = at + 1; i < at + lowNeedle.length(); i++) {
                        Rect box = line.chars[i].bbox;
                        hit.x0 = Math.min(hit.x0, box.x0);
                        hit.y0 = Math.min(hit.y0, box.y0);
                        hit.x1 = Math.max(hit.x1, box.x1);
                        hit.y1 = Math.max(hit.y1, box.y1);
                    }
                    hits.add(hit);
                }
            }
        }
        return hits.toArray(new Rect[0]);
    }

    /**
     * Lower case one char at a time, so that indexes keep matching the line's characters.
     */
    private static String lowerCase(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = Character.toLowerCase(chars[i]);
        }
        return new String(chars);
    }
}
