/*
 * Defines the abstract Android view that a document reader subclass builds on. The abstract
 * members cover page navigation, view sizing, the PageView2 array it shows, state saving, search
 * and selection modes. Color, night mode and margins have defaults here.
 */
package com.Zalratec;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

public abstract class BaseReaderView extends View {

    public BaseReaderView(Context context) {
        super(context);
    }

    protected abstract void onPageSizeChanged(int newWidth, int newHeight);

    public abstract void setHandleImage(Bitmap image);
    public abstract void setPage(int page);
    public abstract void setViewSize(int width, int height);
    public abstract void setPages(PageView2[] pages);
    public abstract void saveState(Bundle savedState);
    public abstract void setSearching(boolean searching);
    public abstract int getCurrentPage();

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
     * No-op here, so a margin only has an effect in a subclass that overrides it.
     */
    public void setTopMargin(int top) {
    }

    /**
     * No-op here, like setTopMargin.
     */
    public void setBottomMargin(int bottom) {
    }

    public abstract boolean isAtTop();
    public abstract void clear();
    public abstract void exitSelectMode();
}
