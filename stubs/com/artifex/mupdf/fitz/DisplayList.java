package com.artifex.mupdf.fitz;

import android.graphics.Bitmap;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * Stand-in for MuPDF's fitz DisplayList, which no registry serves: PDFBox renders the page into a
 * BufferedImage, whose pixels are copied into an Android Bitmap.
 */
public class DisplayList {
    private final Page page;

    DisplayList(Page page) {
        this.page = page;
    }

    /**
     * Draws the page scaled to pageW x pageH; the bitmap receives the patch that starts at
     * (patchX, patchY) and has the bitmap's size. An aborted cookie leaves the bitmap untouched.
     */
    public void draw(Bitmap bitmap, int pageW, int pageH, int patchX, int patchY, Cookie cookie) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (cookie.isCanceled()) {
            return;
        }
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            // PDFBox clears the page with the background colour.
            g.setBackground(Color.WHITE);
            g.clearRect(0, 0, w, h);
            g.translate(-patchX, -patchY);
            Rect bounds = page.getBounds();
            page.doc.renderer.renderPageToGraphics(page.number, g, pageW / bounds.x1, pageH / bounds.y1);
        } catch (IOException e) {
            throw new RuntimeException("cannot draw page " + page.number, e);
        } finally {
            g.dispose();
        }
        if (!cookie.isCanceled()) {
            bitmap.setPixels(image.getRGB(0, 0, w, h, null, 0, w), 0, w, 0, 0, w, h);
        }
    }
}
