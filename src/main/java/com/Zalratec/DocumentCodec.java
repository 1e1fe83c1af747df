package com.Zalratec;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

import com.artifex.mupdf.TextWord;
import com.artifex.mupdf.fitz.Cookie;
import com.artifex.mupdf.fitz.Document;
import com.artifex.mupdf.fitz.Outline;
import com.artifex.mupdf.fitz.Rect;
import com.artifex.mupdf.fitz.StructuredText;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The one document both views share. Every method that touches the document takes the lock
 * itself, and callers may hold it across several calls. close() waits for the users counted by
 * beginUse() and endUse().
 */
public class DocumentCodec {

    private final PDFReader reader;
    private final BitmapPool bitmapPool = new BitmapPool();
    private final ReentrantLock lock = new ReentrantLock();

    private Document document = null;
    private volatile Cookie drawCookie = null;
    private int useCount = 0;
    private boolean closePending = false;

    public DocumentCodec(PDFReader reader) {
        this.reader = reader;
    }

    public PDFReader getReader() {
        return reader;
    }

    public BitmapPool getBitmapPool() {
        return bitmapPool;
    }

    /**
     * Throws when the file can't be read as a document.
     */
    public void open(String path) {
        lock();
        try {
            document = Document.openDocument(path);
        } finally {
            unlock();
        }
    }

    public boolean needsPassword() {
        lock();
        try {
            return document.needsPassword();
        } finally {
            unlock();
        }
    }

    public boolean authenticatePassword(String password) {
        lock();
        try {
            return document.authenticatePassword(password);
        } finally {
            unlock();
        }
    }

    /**
     * 0 before a document is open or after it is closed.
     */
    public int getPageCount() {
        lock();
        try {
            return document == null ? 0 : document.countPages();
        } finally {
            unlock();
        }
    }

    /**
     * The page's size in points.
     */
    public PointF getPageSize(int pageIndex) {
        lock();
        try {
            Rect bounds = document.loadPage(pageIndex).getBounds();
            return new PointF(bounds.x1 - bounds.x0, bounds.y1 - bounds.y0);
        } finally {
            unlock();
        }
    }

    public ReaderHost loadPage(int pageIndex) {
        lock();
        try {
            return new ReaderHost(document.loadPage(pageIndex));
        } finally {
            unlock();
        }
    }

    public void freePage(ReaderHost host) {
        host.displayList = null;
        host.page = null;
    }

    /**
     * Draws the page scaled to pageW x pageH; the bitmap receives the patch at (patchX, patchY).
     * The reader keeps night mode off (see PDFReader.setNightMode), so nightMode draws as by day.
     */
    public void drawPage(Bitmap bitmap, ReaderHost host, int pageW, int pageH, int patchX, int patchY,
                         Cookie cookie, int nightMode) {
        lock();
        try {
            if (host.displayList == null) {
                host.displayList = host.page.toDisplayList(false);
            }
            drawCookie = cookie;
            host.displayList.draw(bitmap, pageW, pageH, patchX, patchY, cookie);
        } finally {
            drawCookie = null;
            unlock();
        }
    }

    /**
     * One row per text line; one TextWord per character, spaces included, so that a row's words
     * joined give the line.
     */
    public TextWord[][] getPageText(int pageIndex) {
        lock();
        try {
            List<TextWord[]> rows = new ArrayList<TextWord[]>();
            for (StructuredText.TextBlock block : document.loadPage(pageIndex).toStructuredText().getBlocks()) {
                for (StructuredText.TextLine line : block.lines) {
                    TextWord[] row = new TextWord[line.chars.length];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = new TextWord();
                        row[i].append(line.chars[i]);
                    }
                    rows.add(row);
                }
            }
            return rows.toArray(new TextWord[rows.size()][]);
        } finally {
            unlock();
        }
    }

    /**
     * The boxes of the hits in points, or null when the page has none.
     */
    public RectF[] searchPage(int pageIndex, String text) {
        lock();
        try {
            Rect[] hits = document.loadPage(pageIndex).search(text);
            if (hits.length == 0) {
                return null;
            }
            RectF[] ret = new RectF[hits.length];
            for (int i = 0; i < hits.length; i++) {
                ret[i] = new RectF(hits[i].x0, hits[i].y0, hits[i].x1, hits[i].y1);
            }
            return ret;
        } finally {
            unlock();
        }
    }

    public Outline[] loadOutline() {
        lock();
        try {
            return document.loadOutline();
        } finally {
            unlock();
        }
    }

    public void lock() {
        lock.lock();
    }

    public void unlock() {
        lock.unlock();
    }

    public void beginUse() {
        lock();
        useCount++;
        unlock();
    }

    /**
     * The last user out destroys a document that close() left open.
     */
    public void endUse() {
        lock();
        try {
            useCount--;
            if (useCount == 0 && closePending) {
                destroy();
            }
        } finally {
            unlock();
        }
    }

    /**
     * Aborts the draw in progress, if any.
     */
    public void abort() {
        Cookie cookie = drawCookie;
        if (cookie != null) {
            cookie.abort();
        }
    }

    public void close() {
        lock();
        try {
            if (useCount > 0) {
                closePending = true;
            } else {
                destroy();
            }
        } finally {
            unlock();
        }
    }

    private void destroy() {
        closePending = false;
        if (document != null) {
            document.destroy();
            document = null;
        }
    }
}
