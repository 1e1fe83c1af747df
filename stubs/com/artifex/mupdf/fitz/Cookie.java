package com.artifex.mupdf.fitz;

/**
 * Stand-in for MuPDF's fitz Cookie, which no registry serves: a flag that tells a draw in progress
 * to stop.
 */
public class Cookie {
    private volatile boolean aborted = false;

    public void abort() {
        aborted = true;
    }

    public boolean isCanceled() {
        return aborted;
    }
}
