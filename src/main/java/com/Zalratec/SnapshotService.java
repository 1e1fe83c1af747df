/*
 * Renders page thumbnails on a low-priority background thread. requestPage queues page numbers,
 * and run polls the queue and draws each in-range page into a new bitmap of the configured size,
 * handing it to the reader unless the draw was aborted. configure must set the size and page count
 * before requests are served. start takes a codec use and launches the thread; stop ends the loop
 * and aborts the current draw, and the exiting thread releases the use and empties the queue.
 */
package com.Zalratec;

import android.graphics.Bitmap;

import com.artifex.mupdf.fitz.Cookie;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class SnapshotService implements Runnable {

    private static String TAG = "SnapshotService";

    final AtomicBoolean running = new AtomicBoolean(true);
    Thread thread;
    final ArrayBlockingQueue<Integer> pending;

    private DocumentCodec mCodec = null;
    private int mPageCount = -1;
    private int snapshotWidth = -1;
    private int snapshotHeight = -1;

    public SnapshotService(DocumentCodec codec) {
        // Holds at most 20 requests.
        this.pending = new ArrayBlockingQueue<Integer>(20);
        mCodec = codec;
    }

    public boolean configure(int width, int height) {
        boolean ret = false;

        snapshotWidth = width;
        snapshotHeight = height;

        if (mCodec != null) {
            if (mPageCount == -1) {
                mPageCount = mCodec.getPageCount();
            }
            // The page count is read once and cached; later calls only change the snapshot size.
            // With no codec it stays -1 and false is returned.
            ret = (mPageCount > 0);
        }
        return ret;
    }

    public int getPageCount() {
        return mPageCount;
    }

    public void requestPage(int pageNumber) {
        // offer drops the request when the queue is full instead of blocking the caller.
        pending.offer(pageNumber);
    }

    void snapshotPage(int pageNumber) {

        try {
            mCodec.lock();
            // The codec lock is held across the load, draw and free, and released in finally.
            Bitmap bitmap = Bitmap.createBitmap(snapshotWidth, snapshotHeight, Bitmap.Config.ARGB_8888);
            ReaderHost host = mCodec.loadPage(pageNumber);
            Cookie cookie = new Cookie();
            mCodec.drawPage(bitmap, host, snapshotWidth, snapshotHeight, 0, 0, cookie, 0);
            mCodec.freePage(host);
            // stop() aborts the draw in progress, which leaves nothing to hand on.
            if (!cookie.isCanceled()) {
                mCodec.getReader().notifySnapshotReady(pageNumber, bitmap);
            }
        } catch (OutOfMemoryError e) {
        } catch (Throwable e) {
        } finally {
            mCodec.unlock();
        }
    }

    @Override
    public void run() {
        // The running thread names itself, as stop() may already have cleared thread.
        Thread.currentThread().setName(Thread.currentThread().getName() + Thread.currentThread().getId());

        try {
            while (running.get()) {
                // The 100 ms timeout lets the loop notice running turning false within about that
                // time, even when no requests arrive.
                Integer req = pending.poll(100, TimeUnit.MILLISECONDS);
                // Negative and out-of-range numbers are skipped, as is every number before
                // configure sets a page count, since -1 admits none.
                if ((req != null) && (req >= 0) && (req < mPageCount)) {
                    snapshotPage(req);
                }
            }
        } catch (Throwable e) {
        } finally {
            mCodec.endUse();
            pending.clear();
        }

    }

    void start() {

        // Matched by the endUse that run's finally calls when the loop exits.
        mCodec.beginUse();

        running.set(true);
        thread = new Thread(this, "PDFSnapshot");
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    void stop() {
        running.set(false);
        if (mCodec != null) {
            mCodec.abort();
        }
        if (thread != null) {
            // Only drops the reference; the thread is neither joined nor interrupted and ends at
            // its next loop check.
            thread = null;
        }
    }
}
