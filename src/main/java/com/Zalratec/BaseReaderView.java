package com.Zalratec;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

/**
 * The base for reader views. Subclasses supply paging, scrolling, search and selection behaviour.
 */
public abstract class BaseReaderView extends View {

    public BaseReaderView(Context context) {
        super(context);
    }

    protected abstract void onPageSizeChanged(int newWidth, int outHeight);

    public abstract void setSnapshot(Bitmap snapshot);
    public abstract void setPage(int page);
    public abstract void setScroll(int x, int y);
    public abstract void setPages(PageView2[] pages);
    public abstract void restoreState(Bundle savedState);
    public abstract void setSearching(boolean searching);
    public abstract int getCurrentPage();

    /**
     * Sets only the view background.
     */
    public void setColor(int c) {
        setBackgroundColor(c);
    }

    /**
     * Redraws the view; renders check the mode through PageView2.isValidBitmap.
     */
    public void setNightMode(boolean nightMode) {
        invalidate();
    }

    /**
     * These are no-op hooks that subclasses may override.
     */
    public void onPageChanged(int current) {
    }

    public void onPageSelected(int current) {
    }

    public abstract boolean hasSelection();
    public abstract void clear();
    public abstract void exitSelectMode();
}
