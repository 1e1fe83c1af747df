/*
 * Unlike MuPDF, which splits a page's text into several blocks, this stub puts every line of the
 * page into a single block taken from PDFBox's text stripper. The spaces between words are
 * characters it adds itself.
 */
package com.artifex.mupdf.fitz;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for MuPDF's fitz StructuredText, which no registry serves, done with PDFBox's text
 * stripper: one block holding one line per text line of the page, its characters in reading
 * order, with a space character between words.
 */
public class StructuredText {

    public static class TextBlock {
        public TextLine[] lines;
    }

    public static class TextLine {
        public TextChar[] chars;
    }

    public static class TextChar {
        public int c;
        public Rect bbox;

        TextChar(int c, Rect bbox) {
            this.c = c;
            this.bbox = bbox;
        }
    }

    private final TextBlock block = new TextBlock();

    StructuredText(PDDocument pdf, int number) {
        LineCollector collector = new LineCollector();
        try {
            collector.setSortByPosition(true);
            collector.setStartPage(number + 1);
            collector.setEndPage(number + 1);
            collector.getText(pdf);
            collector.writeLineSeparator();
        } catch (IOException e) {
            throw new RuntimeException("cannot read the text of page " + number, e);
        }
        block.lines = collector.lines.toArray(new TextLine[0]);
    }

    public TextBlock[] getBlocks() {
        return new TextBlock[]{block};
    }

    private static class LineCollector extends PDFTextStripper {
        final List<TextLine> lines = new ArrayList<TextLine>();
        private final List<TextChar> line = new ArrayList<TextChar>();
        private boolean wordEnded = false;

        @Override
        protected void writeString(String text, List<TextPosition> positions) {
            for (TextPosition p : positions) {
                float x0 = p.getXDirAdj();
                float y1 = p.getYDirAdj();
                float y0 = y1 - p.getHeightDir();
                if (wordEnded && !line.isEmpty()) {
                    Rect last = line.get(line.size() - 1).bbox;
                    line.add(new TextChar(' ', new Rect(last.x1, y0, x0, y1)));
                }
                wordEnded = false;
                Rect box = new Rect(x0, y0, x0 + p.getWidthDirAdj(), y1);
                p.getUnicode().codePoints().forEach(c -> line.add(new TextChar(c, box)));
            }
        }

        @Override
        protected void writeWordSeparator() {
            wordEnded = true;
        }

        @Override
        protected void writeLineSeparator() {
            if (!line.isEmpty()) {
                TextLine done = new TextLine();
                done.chars = line.toArray(new TextChar[0]);
                lines.add(done);
                line.clear();
            }
            wordEnded = false;
        }
    }
}
