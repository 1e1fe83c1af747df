/*
 * Shows a PDF document as one vertical strip of page views that scroll and fling together, with
 * search hits and a two-handle text selection drawn over the pages. setPages and applyZoom stack
 * the pages with padding that grows with zoom, and findPageAt maps a content Y back to a page
 * index. Touch events turn into drag steps through scrollClamped or into a Scroller fling.
 * computeScroll steps that fling, updates pageIndex, and renders or releases pages around the
 * visible range. A top margin lets scrollY go as low as -topMargin, and scrollOffset and dragDelta
 * track how much of that margin is showing. Search results are per-page rectangle lists addressed
 * by one global match index, and selection words are drawn in onDraw once a selection task has
 * run.
 */
package com.Zalratec;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.Scroller;

import com.artifex.mupdf.TextWord;
import com.artifex.mupdf.fitz.StructuredText;

import java.util.ArrayList;
import java.util.List;

/**
 * Content coordinates are the laid-out document: each page view has an origin, top and bottom in
 * them. Scroll Y normally stays between -topMargin and the document height minus the view height.
 */
public class PdfPageView extends BaseReaderView
{
    PDFReader reader;
    DocumentCodec codec;

    /**
     * Words of the current page, one row per text line. onDraw draws a selection only while this
     * and selectionRect are both non-null, and cancelSelectionTask sets it back to null.
     */
    TextWord textWords[][];
    Scroller scroller;
    /**
     * Indexed by page number. getPage turns an index outside the array into null instead of an
     * exception.
     */
    private PageView2[] pages;
    private VelocityTracker velocityTracker;

    static private String copySelectAction = "COPYSELECT";
    static private String TAG = "ZLAndroidWidget";

    private int viewWidth = 0;
    private int viewHeight = 0;

    float minScale = 1.0f;
    /**
     * When zoomed, onDraw scales the canvas by zoom / fitZoom, so a zoom equal to fitZoom draws at
     * the laid-out size.
     */
    float zoom = 1.0f;
    float fitZoom = 1.0f;

    /**
     * applyZoom derives paddingX and paddingY from this. At scale 1.5 both become 15, and the gap
     * between pages grows with them.
     */
    private int basePadding = 10;
    private int paddingY = basePadding;
    private int paddingX = basePadding;

    /**
     * Reused by every onDraw pass, so no new Rect is allocated per frame.
     */
    private Rect visibleRect = new Rect();

    private ViewMode mode = ViewMode.Viewing;

    boolean touchEnabled = true;

    private TextSelector overlay = null;
    private String selectedText = null;
    private SelectionHandle startHandle = null;
    private SelectionHandle endHandle = null;
    private SelectionHandle activeHandle = null;

    private PointF selectionStart = null;
    private PointF selectionEnd = null;

    public Bitmap bitmap = null;

    private RectF selectionRect = null;
    private RenderTask selectionTask;

    /**
     * Page used to convert between view and page coordinates for selection. While it is -1,
     * getPage yields null and the conversions return 0.
     */
    int currentPage = -1;

    /**
     * topMargin sets the lowest scroll Y, -topMargin. bottomMargin is added below the last page in
     * getDocumentHeight.
     */
    int topMargin = 0;
    private int bottomMargin = 0;

    /**
     * scrollOffset stays within [-topMargin, 0]. dragDelta sums the vertical deltas of the current
     * drag, from the dragStartOffset snapshot. lastFlingY is the scroller Y seen on the previous
     * computeScroll step.
     */
    float scrollOffset = 0f;
    int dragDelta = 0;
    float dragStartOffset = 0f;
    float lastFlingY = 0;

    /**
     * Pages up to this many positions before the first visible page or after the last one are
     * rendered too. The rest are released.
     */
    private int preloadRange = 2;
    /**
     * Makes sure reader.notifyCanDisplay runs only on the first onDraw after the book has opened.
     */
    boolean displayNotified = false;

    private boolean scrolling = false;
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;
    private int downX;
    private int downY;
    private int lastTouchX;
    private int lastTouchY;

    private int touchSlop;
    private int minFlingVelocity;
    private int maxFlingVelocity;

    boolean dragStarted = false;
    private Runnable uiRunnable = new ScrollStopRunnable(this);

    private boolean multiTouch = false;
    /**
     * True while the current gesture may still count as a single tap. Moving past the slop, or a
     * touch that stops a fling, clears it.
     */
    private boolean singleTapPending = false;

    /**
     * Page reported to the reader. setPageIndex keeps it inside the page range, and getCurrentPage
     * reports 0 while it is still -1.
     */
    int pageIndex = -1;

    /**
     * currentMatch counts across all pages in page order. searchResults holds, for each page, a
     * list of RectF in unscaled page coordinates, or null for a page without hits.
     */
    int currentMatch = 0;
    int matchCount = 0;
    private int matchPage = 0;
    private RectF matchRect = new RectF();
    List[] searchResults = null;

    AsyncTask searchTask = null;

    /**
     * The detectors receive this view through their listeners. init then creates the overlay,
     * handles and scroller, and reads touch slop and fling limits before any touch can arrive.
     */
    public PdfPageView(PDFReader reader, DocumentCodec codec)
    {
        super(reader.myActivity);
        this.reader = reader;
        this.codec = codec;
        scaleListener = new ScaleListener(this);
        scaleDetector = new ScaleGestureDetector(getContext(), scaleListener);
        gestureListener = new GestureListener(this);
        gestureDetector = new GestureDetector(getContext(), gestureListener);
        init();
    }

    private ScaleGestureDetector.OnScaleGestureListener scaleListener;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector.SimpleOnGestureListener gestureListener;
    private GestureDetector gestureDetector;

    /**
     * Inverse of toViewX. With page left 20 and scale 2, view x 120 maps to page x (120 - 20) / 2
     * = 50.
     */
    float toPageX(float sx)
    {
        float px = 0;
        PageView2 currentPageView = getPage(currentPage);
        if (currentPageView != null)
        {
            float scale = currentPageView.getScale();
            px = (sx - currentPageView.getLeft()) / scale;
        }
        return px;
    }

    //search
    private int locateRect(int match, RectF result)
    {
        // Walks the pages, adding up hit counts until the page holding the global index is found,
        // then copies that rectangle into result. Example: 3 hits on page 0, null on page 1 and 4
        // on page 2 give match 5 the range [3, 7) on page 2, local index 2, and a return of 2. If
        // no page holds the index, the loop ends and the array length is returned with result
        // untouched; with no results the return is -1.
        int result_page = -1;
        if (searchResults != null)
        {
            int start = 0;
            for (result_page = 0; result_page < searchResults.length; result_page++)
            {
                if (searchResults[result_page] != null)
                {
                    int end = start + searchResults[result_page].size();
                    if (start <= match && end > match)
                    {
                        result.set((RectF) searchResults[result_page].get(match - start));
                        break;
                    }
                    start = end;
                }
            }

        }

        return result_page;
    }

    //search
    private Pair getMatchRange(int page)
    {
        // Returns the half-open global index range [min, max) of a page's hits. With 3 hits on
        // page 0 and 4 on page 1, page 1 gives (3, 7). Null pages before it count as 0, but the
        // page's own list must be non-null; onDraw checks that before it calls here.
        if (page >= searchResults.length)
        {
            return null;
        }
        int min = 0;

        for (int i = 0; i < page; i++)
        {
            min += searchResults[i] == null ? 0 : searchResults[i].size();
        }
        int max = min + searchResults[page].size();

        return Pair.create(min, max);
    }

    private PageView2 getPage(int position)
    {
        PageView2 pageView = null;

        try
        {
            pageView = pages[position];
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            pageView = null;
        }

        return pageView;
    }

    private void drawSelection(Canvas canvas)
    {
        // Handles are drawn only in Selecting mode, so a leftover selection rectangle draws no
        // handles after exitSelectMode.
        if (mode == ViewMode.Selecting)
        {
            startHandle.draw(canvas);
            endHandle.draw(canvas);
        }
    }

    /**
     * Inverse of toViewY: subtracts the page top, then divides by the page scale.
     */
    float toPageY(float sy)
    {
        float py = 0;

        PageView2 currentPageView = getPage(currentPage);
        if (currentPageView != null)
        {
            float scale = currentPageView.getScale();
            py = (sy - currentPageView.getTop()) / scale;
        }
        return py;
    }

    final int findPageAt(int y)
    {
        // Returns -1 before the book has opened.
        if (!reader.openBookComplete)
            return -1;

        // -3 means no page matched yet, and -2 is returned when a page view is missing. Each page
        // owns the band from top - paddingY/2 up to, but not including, bottom + paddingY/2, so a
        // point in the gap belongs to the nearer page. With paddingY 10, page 0 ends at 505 and
        // page 1 starts at 515, and y 510 falls in page 1.
        int index = -3;
        PageView2 current = null;
        int lastBottom = 0;

        for (int i = 0; i < reader.getPageCnt(); i++)
        {
            current = getPage(i);

            if (current != null)
            {
                if (y >= current.getTop() - paddingY / 2 && y < current.getBottom() + paddingY / 2)
                {
                    index = i;
                    break;
                }
                else
                {
                    lastBottom = current.getBottom() + paddingY / 2;
                }
            }
            else
            {
                index = -2;
                break;

            }
        }

        // A y outside every band maps to the last page when it lies below the last bottom seen,
        // else to page 0, which covers negative Y inside the top margin.
        if (index == -3)
        {
            index = y > lastBottom ? reader.getPageCnt() - 1 : 0;
        }
        return index;
    }

    /**
     * Page-to-view transform: scale first, then add the page's left edge. It is the inverse of
     * toPageX.
     */
    private float toViewX(float px)
    {
        float vx = 0;
        PageView2 currentPageView = getPage(currentPage);
        if (currentPageView != null)
        {
            float scale = currentPageView.getScale();
            vx = px * scale + currentPageView.getLeft();
        }
        return vx;
    }

    private float toViewY(float py)
    {
        float vy = 0;
        PageView2 currentPageView = getPage(currentPage);
        if (currentPageView != null)
        {
            float scale = currentPageView.getScale();
            vy = py * scale + currentPageView.getTop();
        }
        return vy;
    }

    final float getScrollRatio()
    {
        // Share of the scroll range that has been used. A 5000 px document in a 1000 px view
        // scrolled to 2000 gives 0.5. Returning 0 when nothing can scroll avoids a division by
        // zero, and Y inside the top margin gives a negative ratio.
        int maxScroll = Math.max(0, getDocumentHeight() - getViewHeight());
        if (maxScroll == 0)
        {
            return 0;
        }
        else
        {
            return (float) getScrollY() / maxScroll;
        }
    }

    private void ensureVelocityTracker()
    {
        // Obtained lazily per gesture. ACTION_UP and clear recycle it and set it to null, so the
        // next event obtains a new one.
        if (velocityTracker == null)
        {
            velocityTracker = VelocityTracker.obtain();
        }
    }

    private void init()
    {
        if (overlay == null)
        {
            overlay = new TextSelector();
        }

        startHandle = new SelectionHandle();
        endHandle = new SelectionHandle();
        tempRect = new Rect();
        scroller = new Scroller(getContext());

        // Without a context these fixed fallback values stand in for the device's touch and fling
        // settings.
        if (getContext() != null)
        {
            final ViewConfiguration configuration = ViewConfiguration.get(getContext());
            touchSlop = configuration.getScaledTouchSlop();
            this.minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
            this.maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        }
        else
        {
            touchSlop = 10;
            minFlingVelocity = 0;
            maxFlingVelocity = 20;
        }

    }

    private void loadVisiblePages()
    {
        // The visible span runs from scrollY to the view bottom, capped at the document height.
        // Both ends are mapped to pages, and either may come back as a negative code from
        // findPageAt.
        final int min = getScrollY();
        final int max = Math.min(getViewHeight() + min, getDocumentHeight());
        final int minPage = findPageAt(min);
        final int maxPage = findPageAt(max);

        // Skipped while a fling moves faster than 500, so pages that only pass by are not rendered
        // and then released at once.
        if (scroller.isFinished() || !(scroller.getCurrVelocity() > 500f))
        {
            for (int i = 0; i < reader.getPageCnt(); i++)
            {
                PageView2 pageView = pages[i];
                if (pageView != null)
                {
                    if ((i < minPage - preloadRange) || (i > maxPage + preloadRange))
                    {
                        // While zoomed, pages outside the range keep their render instead of being
                        // released.
                        if (zoomed)
                        {
                            continue;
                        }
                        if (pageView.getState() != RenderState.NONE)
                        {
                            pageView.release();
                        }
                    }
                    else
                    {
                        if (pageView.getState() == RenderState.NONE)
                        {
                            // Night mode is applied before each render starts, so a page rendered
                            // again picks up the reader's current setting.
                            pageView.setNightMode(reader.isNightMode);
                            pageView.startPageRender().execute();
                        }
                    }
                }
            }
        }
    }

    final void ensureMatchVisible()
    {
        // Converts the match from page units to content coordinates: scale by the page scale, then
        // offset by the page origin.
        matchPage = locateRect(currentMatch, matchRect);

        PageView2 pageView = pages[matchPage];
        float scale = pageView.getScale();
        Point o = pageView.getOrigin();

        matchRect.left *= scale;
        matchRect.top *= scale;
        matchRect.right *= scale;
        matchRect.bottom *= scale;

        matchRect.offset(o.x, o.y);

        RectF srect = new RectF(0, 0, getViewWidth(), getViewHeight());
        srect.offset(getScrollX(), getScrollY());

        // Scrolls only when the match is not fully on screen. It then places the match's top-left
        // 20% of the view size in from the view's top-left. Example: view 1000x2000 at scrollY
        // 3000 and a match top at 5000 give dy = 5000 - (3000 + 400) = 1600, which scrollClamped
        // then clamps.
        if (!srect.contains(matchRect))
        {

            float wp = srect.width() * 0.2f;
            float hp = srect.height() * 0.2f;

            float dx = matchRect.left - (srect.left + wp);
            float dy = matchRect.top - (srect.top + hp);

            scrollClamped(dx, dy, false);
        }
    }

    @Override
    public int getCurrentPage()
    {

        return pageIndex < 0 ? 0 : pageIndex;
    }

    /**
     * Stacks every page vertically. The first origin is half the scaled padding, and each next one
     * follows after the scaled height plus the full padding. At scale 1, basePadding 10 and pages
     * 800 px tall, the origins are y 5, 815 and 1625. Every entry in pages must be non-null.
     */
    public void applyZoom(float newScale)
    {
        paddingX = (int) (basePadding * newScale);
        paddingY = (int) (basePadding * newScale);
        int x = paddingX / 2;
        int y = paddingY / 2;
        for (int i = 0; i < reader.getPageCnt(); i++)
        {
            PageView2 pageView = pages[i];
            // Each page is sized against the view with the unscaled half padding, while the gaps
            // between pages use the scaled padding.
            pageView.layoutScaled(2, getViewWidth(), getViewHeight(), basePadding / 2, newScale);
            Point origin = new Point(x, y);
            pageView.setOrigin(origin);
            y += pageView.getScaledHeight() + paddingY;

        }
    }

    /**
     * Orders the corners by Y only, so the rectangle's top is always the smaller y, and the x
     * values follow their points.
     */
    public void updateSelection(float x1, float y1, float x2, float y2)
    {
        if (y1 <= y2)
        {
            selectionRect = new RectF(x1, y1, x2, y2);
        }
        else
        {
            selectionRect = new RectF(x2, y2, x1, y1);
        }

        // Only one selection task runs at a time. Later calls only replace selectionRect, which
        // the next onDraw reads.
        if (selectionTask == null)
        {
            TextWordsTask textWordTask = new TextWordsTask(this, codec);
            selectionTask = new LineAlignTask(this, textWordTask);
            selectionTask.execute();
        }
        postInvalidate();
    }

    @Override
    public void setPage(int pageIndex)
    {
        // Ignored until the book has opened. Any running selection is dropped first, so no handles
        // stay on the previous page.
        if (reader.openBookComplete)
        {
            try
            {
                cancelSelectionTask();
                if (isSelecting())
                {
                    exitSelectMode();
                }
                setPageIndex(pageIndex);
                // Puts the top of the page's padding band at the top of the view, shifted by the
                // top margin, then clamps to [-topMargin, max]. A page near the end stops where
                // the document's bottom fills the view.
                int n = pages[this.pageIndex].getTop() - paddingY / 2 - topMargin;
                int min = -topMargin;
                int max = Math.max(getDocumentHeight() - getViewHeight(), 0);
                if (n > max)
                {
                    n = max;
                }
                if (n < min)
                {
                    n = min;
                }
                scrollTo(0, n);
                postInvalidate();
            }

            catch (ArrayIndexOutOfBoundsException e)

            {
                // Raised when pages is shorter than the page count; the error is handed to the
                // reader.
                reader.reportException(e);
            }
        }
    }

    @Override
    public void setViewSize(int w, int h)
    {
        viewWidth = w;
        viewHeight = h;

        if (overlay != null)
        {
            // Keeps the overlay's limits in step with the view size.
            overlay.setLimits(viewWidth, viewHeight);
        }
    }

    @Override
    public void saveState(Bundle savedState)
    {
        if (!reader.openBookComplete)
        {
            savedState.putInt("Position", 0);
        }
        else
        {
            // Stores the position as a ratio times 10000, so halfway down is saved as 5000 and the
            // value survives a relayout at another size.
            savedState.putInt("Position", (int) (getScrollRatio() * 10000));
        }
    }

    public void setMode(ViewMode mode)
    {
        this.mode = mode;
    }

    private Rect tempRect = null;

    public void showSelectionMenu(String menuText)
    {
        // Converts the selection corners from page coordinates to on-screen coordinates by
        // removing the scroll. Without both points an empty Rect is sent.
        Rect rect = new Rect();
        if (selectionStart != null && selectionEnd != null)
        {
            rect.top = (int) (toViewY(selectionStart.y) - getScrollY());
            rect.left = (int) toViewX(selectionStart.x) - getScrollX();
            rect.bottom = (int) (toViewY(selectionEnd.y) - getScrollY());
            rect.right = (int) toViewX(selectionEnd.x) - getScrollX();
        }
        reader.showSelectMenu(rect, menuText);
    }

    @Override
    public void setSearching(boolean searching)
    {
        // The flag is not stored; the call only schedules a redraw.
        postInvalidate();
    }

    @Override
    public void setPages(PageView2[] pages)
    {
        // A new page set always starts unzoomed, at zoom 1.
        zoomed = false;
        zoom = 1.0f;
        try
        {
            this.pages = pages;

            for (int i = 0; i < reader.getPageCnt(); i++)
            {
                // Each page is fitted to the view before applyZoom stacks them.
                this.pages[i].fitToSize(getViewWidth(), getViewHeight(), basePadding / 2);
            }
            applyZoom(zoom);
            // Thumb size is view height over document height, so a 1000 px view over a 10000 px
            // document gives 0.1.
            reader.notifyScrollThumbRatio((float) getViewHeight() / (float) getDocumentHeight());
        }

        catch (NullPointerException e1)

        {
            // A null array or page ends setup here, and the post-load runnable is never posted.
            e1.printStackTrace();
            return;
        }

        reader.myActivity.runOnUiThread(new PostLoadRunnable(this));

    }

    @Override
    public boolean isAtTop()
    {
        // True only when the whole top margin is showing, since that is the lowest scroll Y
        // allowed.
        return getScrollY() == -topMargin;
    }

    public boolean scrollClamped(float x, float y, boolean smooth)
    {
        // The scroll ratio reported here is the one from before this move.
        reader.onScroll(getScrollRatio());
        int scrollX = getScrollX();
        int scrollY = getScrollY();

        // The horizontal range is the zoomed width beyond the view. Vertically the range runs from
        // -topMargin to the zoomed document height minus the view height.
        int minX = 0;
        int maxX = Math.max((int) (viewWidth * zoom) - viewWidth, 0);
        int minY = -topMargin;

        int totalHeight = (int) (getDocumentHeight() * zoom - getViewHeight());
        int maxY = Math.max(totalHeight, 0);

        if (scrollX + x < minX)
        {
            x = minX - scrollX;
        }
        if (scrollX + x > maxX)
        {
            x = maxX - scrollX;
        }

        if (scrollY + y > maxY)
        {
            y = maxY - scrollY;
        }
        // The lower bound is applied last, so it wins when the document is shorter than the view.
        // Example: scrollY 100, y -300 and topMargin 150 give y = -250, which ends at -150.
        if (scrollY + y < minY)
        {
            y = minY - scrollY;
        }

        if (smooth)
        {
            smoothScrollBy((int) x, (int) y);
        }
        else
        {
            scrollBy((int) x, (int) y);
        }
        // Passes on the clamped deltas, not the requested ones, so drag tracking sees only what
        // actually moved.
        notifyScrollInfo((int) x, (int) y);
        return false;

    }

    /**
     * Builds one TextWord row per text line of the current page's structured text. Lines with no
     * non-space characters are dropped.
     */
    protected TextWord[][] extractTextWords()
    {
        List<TextWord[]> selectionWords = null;

        try
        {
            // Released in reverse order in the finally block, whether the extraction succeeds or
            // fails.
            codec.beginUse();
            codec.lock();

            ReaderHost host = pages[currentPage].getHost();
            StructuredText st = null;

            // With no page, st stays null and the loop throws, so the catch below returns null.
            if (host.page != null)
                st = host.page.toStructuredText();

            selectionWords = new ArrayList<TextWord[]>();
            for (StructuredText.TextBlock block : st.getBlocks())
            {
                for (StructuredText.TextLine line : block.lines)
                {
                    List<TextWord> tmp_words = new ArrayList<TextWord>();
                    TextWord word = new TextWord();
                    // every non-space character becomes a word of its own
                    for (StructuredText.TextChar chr : line.chars)
                    {
                        if (chr.c != ' ')
                        {
                            word.append(chr);
                            tmp_words.add(word);
                            word = new TextWord();
                        }
                    }
                    if (word.text.length() > 0) tmp_words.add(word);
                    if (tmp_words.size() > 0)
                        selectionWords.add(tmp_words.toArray(new TextWord[tmp_words.size()]));
                }
            }
            return selectionWords.toArray(new TextWord[selectionWords.size()][]);

        }
        catch (Throwable e)

        {
            // Any failure, including a null structured text, yields null rather than a partial
            // result.
            return null;
        }

        finally
        {
            codec.unlock();
            codec.endUse();
        }


    }

    @Override
    public void setTopMargin(int top)
    {
        topMargin = top;
    }

    @Override
    protected void onPageSizeChanged(int width, int height)
    {
        // The new size is recorded first, because refresh lays pages out against getViewWidth and
        // getViewHeight.
        setViewSize(width, height);
        if (reader.openBookComplete)
        {
            refresh();
            invalidate();
        }
    }

    @Override
    public void setHandleImage(Bitmap image)
    {
        // The image is kept even when the handles do not exist yet.
        bitmap = image;
        if (startHandle != null && endHandle != null)
        {
            startHandle.setImage(bitmap);
            endHandle.setImage(bitmap);
        }

    }

    public void startSearch(final String text)
    {
        // Does nothing for a document without pages. Otherwise the previous search and its task
        // are cleared before the new task runs on RenderTask's executor.
        int count = codec.getPageCount();
        if (count > 0)
        {
            clearSearch();
            searchTask = new SearchTask(this, text);
            searchTask.executeOnExecutor(RenderTask.executor(), new Void[0]);

        }

    }

    public boolean isSelecting()
    {
        return mode == ViewMode.Selecting;
    }

    void notifyScrollInfo(float dx, float dy)
    {
        // Acts only during a drag. The offset is start plus accumulated delta, kept inside
        // [-topMargin, 0]. With topMargin 120, start -120 and a drag of 50 the offset becomes -70.
        // dragDelta is an int, so += drops each delta's fraction: 2.7 adds 2.
        if (dragStarted)
        {
            dragDelta += dy;
            float mOffset = Math.min(Math.max(dragStartOffset + dragDelta, -topMargin), 0);
            Bundle bundle = new Bundle();
            bundle.putFloat("touch_x", dx);
            bundle.putFloat("touch_y", mOffset);
            bundle.putFloat("touch_ratio", getScrollRatio());
            reader.onScrollInfo(bundle);
            scrollOffset = mOffset;
        }
    }

    @Override
    public void setBottomMargin(int bottom)
    {
        bottomMargin = bottom;
    }

    public boolean isTouchEnabled()
    {
        return touchEnabled;
    }

    /**
     * Slower vertical flings than this are ignored by fling.
     */
    static private final float FLING_MIN_DEL_VELOCITY_SPEED = 550;

    boolean zoomed = false;
    float maxScale = 50;

    public boolean fling(int vx, int vy)
    {
        // A fling starts only when the view is not zoomed and the vertical speed reaches the
        // threshold. The vertical bounds are left open, and computeScroll stops and clamps an
        // overrun.
        if (!zoomed && Math.abs(vy) >= FLING_MIN_DEL_VELOCITY_SPEED)
        {
            int scrollMinX = 0;
            int scrollMaxX = Math.max((int) (getViewWidth() * zoom) - viewWidth, 0);
            scroller.fling(getScrollX(), getScrollY(), vx, vy, scrollMinX, scrollMaxX, Integer.MIN_VALUE, Integer.MAX_VALUE);
            // Seeded with the start Y, so the first computeScroll step reports the distance from
            // there.
            lastFlingY = scroller.getStartY();
            invalidate();
        }

        return false;

    }

    @Override
    public void clear()
    {

        // Each page render is released before the array is dropped. After this, getDocumentHeight
        // and the draw loop must not run until setPages.
        if (pages != null)
        {
            for (int i = 0; i < reader.getPageCnt(); i++)
            {
                pages[i].release();
            }
        }

        if (velocityTracker != null)
        {
            velocityTracker.recycle();
            velocityTracker = null;
        }

        pages = null;
        scroller.abortAnimation();
        scroller.forceFinished(true);

    }

    @Override
    public void computeScroll()
    {
        if (reader.openBookComplete)
        {
            // While the scroller is moving, each step is applied and reported as a delta from
            // lastFlingY.
            if (scroller.computeScrollOffset())
            {
                int max = topMargin;

                //不完全翻页结束前不允许越界翻页
                if (scroller.getCurrY() < -max || scroller.getCurrY() + getViewHeight() > pages[reader.getPageCnt() - 1].getBottom())
                {
                    scroller.forceFinished(true);
                    //如果视图的高度大于页面高度时，由于fling方法max值的问题(-属性的top)，导致计算速度向上滚动时仍然能滚动到负top上
                    //而导致空白区域出现
                    int tmp_max = getViewHeight() > getDocumentHeight() && scroller.getCurrY() > 0 ? 0 : max;
                    // Example: document 800 and view 1000 with scroller Y above 0 give min(currY,
                    // -200) = -200, then max with -0, so the view stays at 0.
                    int y = Math.max(Math.min(scroller.getCurrY(), getDocumentHeight() - getViewHeight()), -tmp_max);
                    scrollTo(scroller.getCurrX(), y);
                    notifyScrollInfo(scroller.getCurrX(), y - lastFlingY);
                    lastFlingY = y;
                }
                else
                {
                    float dy = scroller.getCurrY() - lastFlingY;
                    scrollTo(scroller.getCurrX(), scroller.getCurrY());
                    notifyScrollInfo(scroller.getCurrX(), dy);
                    lastFlingY = scroller.getCurrY();
                }
                invalidate();
                reader.onScroll(getScrollRatio());

            }
            else
            {
                // Reported on every call made while no fling is running.
                reader.onScrollEnd(getScrollRatio());
            }
            if (!zoomed)
            {
                // The probe point slides from the view's top to its bottom as the ratio goes from
                // 0 to 1. scrollY 2000, view 1000 and ratio 0.5 probe 2500, so the last page can
                // become current at the end.
                int finalOffset = (int) ((float) getScrollY() + getViewHeight() * getScrollRatio());
                setPageIndex(findPageAt(finalOffset));
                loadVisiblePages();
            }
            // Runs on every pass, so a finished drag is snapped as soon as the scroller stops.
            snapScroll();
        }
    }

    @MainThread
    public void setPageIndex(int pageIndex)
    {
        int pre_page_index = this.pageIndex;
        // Clamps to [0, page count - 1] and shows the page toast only when the index actually
        // changes.
        if (pageIndex <= 0)
        {
            this.pageIndex = 0;

        }
        else if (pageIndex >= reader.getPageCnt())
        {
            this.pageIndex = reader.getPageCnt() - 1;

        }
        else
        {
            this.pageIndex = pageIndex;

        }

        if (pre_page_index != this.pageIndex)
        {
            reader.setPageToast(this.pageIndex, reader.getPageCnt());
        }


    }

    @Override
    public void exitSelectMode()
    {
        selectionRect = null;
        // Set to empty instead of null, so ACTION_UP can still read its length.
        selectedText = "";
        setMode(ViewMode.Viewing);
        reader.hideSelectMenu();
        postInvalidate();
    }

    public void cancelSelectionTask()
    {
        if (selectionTask != null)
        {
            selectionTask.cancel();
            selectionTask = null;
        }
        // Clearing the words also stops onDraw from drawing the old selection.
        textWords = null;
    }

    public int getViewHeight()
    {
        return viewHeight;
    }

    public int getViewWidth()
    {
        return viewWidth;
    }

    public void hideSelectMenu()
    {
        reader.hideSelectMenu();
    }

    public int getDocumentHeight()
    {
        // Includes bottomMargin, and is -1 when no view exists for the last page.
        PageView2 last = getPage(reader.getPageCnt() - 1);
        return last == null ? -1 : last.getBottom() + bottomMargin;
    }

    void beginDrag()
    {
        // Snapshots scrollOffset, so notifyScrollInfo measures this drag from where the margin
        // stood.
        dragDelta = 0;
        dragStartOffset = scrollOffset;
        dragStarted = true;
    }

    void clampScrollOffset()
    {
        // Keeps scrollOffset inside [-topMargin, 0].
        if (scrollOffset >= 0)
        {
            scrollOffset = 0;
        }
        if (scrollOffset <= -topMargin)
        {
            scrollOffset = -topMargin;
        }
    }

    void snapScroll()
    {
        if (dragStarted)
        {
            boolean isFinished = scroller.isFinished();
            // The integer division happens before the cast, so a top margin of 101 gives a limit
            // of 50.
            float limit = (float) (topMargin / 2);
            // Acts only once the finger is up and no fling is running.
            if (!scrolling && isFinished)
            {
                float dy = 0f;
                int max = topMargin;
                int y = getScrollY();

                // Example with topMargin 100 and scrollOffset -20. dragDelta 80 passes the limit
                // and gives dy = |-20 + 80| = 60. dragDelta -80 gives dy = -20 - 80 = -100.
                // dragDelta 30 stays under it and gives dy = -20 - 30 = -50.
                if (Math.abs(dragDelta) > limit)
                {
                    if (dragDelta > 0)
                    {
                        dy = scrollOffset + Math.min(dragDelta, max);
                        dy = Math.abs(dy);
                    }
                    else if (dragDelta < 0)
                    {

                        dy = scrollOffset + Math.max(dragDelta, -max);


                    }
                }
                else
                {
                    dy = scrollOffset - Math.max(Math.min(dragDelta, max), -max);

                }
                // Scrolls only when the view rests strictly inside the top margin. Otherwise dy
                // only adjusts the offset through notifyScrollInfo, while dragStarted is still
                // true.
                if (y < 0 && y > -topMargin)
                {
                    scrollClamped(0, dy, false);

                }
                else
                {
                    notifyScrollInfo(0, dy);
                }


                // Ends the drag, then pulls the offset back into range.
                dragStarted = false;
                clampScrollOffset();
            }
        }


    }

    void clearSearch()
    {
        // Resets the reader's result display to -1, -1 and interrupts a running search task.
        reader.setFindResult(-1, -1);
        if (searchTask != null)
        {
            searchTask.cancel(true);
        }
        searchResults = null;
        invalidate();
    }

    public void previousMatch()
    {
        if (matchCount > 0)
        {
            currentMatch--;
            if (currentMatch < 0)
            {
                // Moving back from the first match wraps to the last one.
                currentMatch = matchCount - 1;
            }
            matchPage = locateRect(currentMatch, matchRect);

            PageView2 pageView = pages[matchPage];
            float scale = pageView.getScale();
            Point o = pageView.getOrigin();

            matchRect.left *= scale;
            matchRect.top *= scale;
            matchRect.right *= scale;
            matchRect.bottom *= scale;

            matchRect.offset(o.x, o.y);

            RectF srect = new RectF(0, 0, getViewWidth(), getViewHeight());
            srect.offset(getScrollX(), getScrollY());

            // Mirrors ensureMatchVisible but aligns the match's bottom-right 20% in from the
            // view's bottom-right. View 1000x2000 at scrollY 3000 and a match bottom at 6000 give
            // dy = 6000 - (5000 - 400) = 1400.
            if (!srect.contains(matchRect))
            {

                float wp = srect.width() * 0.2f;
                float hp = srect.height() * 0.2f;

                float dx = matchRect.right - (srect.right - wp);
                float dy = matchRect.bottom - (srect.bottom - hp);
                scrollClamped(dx, dy, false);
            }
            invalidate();
        }
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {

        // Nothing is drawn until the book has opened.
        if (!reader.openBookComplete)
        {
            return;
        }

        if (!displayNotified)
        {
            displayNotified = true;
            reader.notifyCanDisplay();
        }

        // When zoomed, the canvas is scaled and the scroll window is divided by the same factor to
        // find what is visible. zoom 2, fitZoom 1, scrollY 1000 and height 800 give a visible y
        // range of 500 to 900 in unscaled content.
        float itemScale = 1.0f;
        if (zoomed)
        {
            itemScale = zoom / fitZoom;
            canvas.scale(itemScale, itemScale);

        }

        for (int i = 0; i < reader.getPageCnt(); i++)
        {
            final PageView2 pageView = pages[i];
            visibleRect.set((int) (getScrollX() / itemScale), (int) (getScrollY() / itemScale),
                    (int) ((getScrollX() + getWidth()) / itemScale),
                    (int) ((getScrollY() + getHeight()) / itemScale));

            if (pageView != null)
            {
                if (pageView.getBounds().intersect(visibleRect))
                {

                    int state = canvas.save();
                    Rect clipBounds = null;
                    // Only the unzoomed path clips each page to its visible part.
                    if (!zoomed)
                    {
                        clipBounds = new Rect();
                        clipBounds.setIntersect(visibleRect, pageView.getBounds());
                        canvas.clipRect(clipBounds);
                    }
                    pageView.draw(canvas, clipBounds, null);

                    // Hits are drawn only on pages that have a bitmap, using the overlay transform
                    // for that page.
                    if (searchResults != null && searchResults[i] != null && pageView.hasBitmap())
                    {

                        float scale = pageView.getScale();
                        overlay.setTransform(scale,
                                pageView.getLeft(), pageView.getTop());
                        int highlight = -1;
                        Pair matchRange = null;
                        // Only the page holding the current match gets a highlighted hit, whose
                        // index is local to that page. A global match 5 with page range (3, 7)
                        // highlights hit 2.
                        if (matchPage == i && (matchRange = getMatchRange(i)) != null)
                        {
                            if (currentMatch >= (Integer) matchRange.first && currentMatch < (Integer) matchRange.second)
                            {
                                highlight = (currentMatch - (Integer) matchRange.first);
                            }
                        }
                        overlay.drawSearchHits(canvas, searchResults[i],
                                highlight);
                    }
                    canvas.restoreToCount(state);
                }
            }

        }

        if (selectionRect != null && textWords != null)
        {
            PageView2 currentView = getPage(currentPage);
            if (currentView != null)
            {
                overlay.setTransform(currentView.getScale(), currentView.getLeft(), currentView.getTop());
                // Reset on every pass, so it stays empty when selectRange finds nothing.
                selectedText = "";
                // A successful selectRange switches to Selecting mode and gives the start, end and
                // top-left points in page coordinates. Those points are converted back to view
                // coordinates to place the handles.
                if (overlay.selectRange(canvas, textWords, selectionRect))
                {
                    setMode(ViewMode.Selecting);
                    PointF startPoint = overlay.getStartPoint();
                    PointF endPoint = overlay.getEndPoint();
                    selectionStart = overlay.getTopLeft();
                    selectionEnd = overlay.getEndPoint();
                    selectedText = overlay.getSelectedText();
                    if (activeHandle != null)
                    {
                        // While the start handle is dragged past the end point, the two handles
                        // trade anchors. The handle the user holds then becomes the end, and start
                        // stays before end.
                        if (activeHandle.equals(startHandle))
                        {
                            if (endHandle.isAtOrBefore(startPoint.x, startPoint.y))
                            {
                                endHandle.setAnchor(startPoint.x, startPoint.y);
                                endHandle.setPosition(toViewX(startPoint.x), toViewY(startPoint.y));
                                startHandle.setAnchor(endPoint.x, endPoint.y);
                                startHandle.setPosition(toViewX(endPoint.x), toViewY(endPoint.y));
                            }
                            else
                            {
                                startHandle.setAnchor(startPoint.x, startPoint.y);
                                startHandle.setPosition(toViewX(startPoint.x), toViewY(startPoint.y));
                                endHandle.setAnchor(endPoint.x, endPoint.y);
                                endHandle.setPosition(toViewX(endPoint.x), toViewY(endPoint.y));
                            }
                        }
                        else if (startHandle.isAtOrBefore(startPoint.x, startPoint.y))
                        {
                            startHandle.setAnchor(startPoint.x, startPoint.y);
                            startHandle.setPosition(toViewX(startPoint.x), toViewY(startPoint.y));
                            endHandle.setAnchor(endPoint.x, endPoint.y);
                            endHandle.setPosition(toViewX(endPoint.x), toViewY(endPoint.y));
                        }
                        else
                        {

                            endHandle.setAnchor(startPoint.x, startPoint.y);
                            endHandle.setPosition(toViewX(startPoint.x), toViewY(startPoint.y));
                            startHandle.setAnchor(endPoint.x, endPoint.y);
                            startHandle.setPosition(toViewX(endPoint.x), toViewY(endPoint.y));
                        }
                    }
                    else
                    {
                        startHandle.setAnchor(startPoint.x, startPoint.y);
                        startHandle.setPosition(toViewX(startPoint.x), toViewY(startPoint.y));
                        endHandle.setAnchor(endPoint.x, endPoint.y);
                        endHandle.setPosition(toViewX(endPoint.x), toViewY(endPoint.y));

                    }
                    // Handles are drawn after the overlay, so they sit on top of the selection.
                    drawSelection(canvas);

                }
            }

        }
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        if (!reader.openBookComplete)
        {
            return false;
        }
        // Both gesture detectors see every event before this view's own handling.
        scaleDetector.onTouchEvent(ev);
        gestureDetector.onTouchEvent(ev);
        super.onTouchEvent(ev);
        final int action = ev.getAction();
        ensureVelocityTracker();
        velocityTracker.addMovement(ev);

        switch (action & MotionEvent.ACTION_MASK)
        {
            // A second finger marks the gesture as multi-touch, which blocks dragging and tapping
            // until the next ACTION_DOWN.
            case MotionEvent.ACTION_POINTER_DOWN:
            {
                multiTouch = true;
                break;
            }
            case MotionEvent.ACTION_DOWN:
            {
                downX = (int) ev.getX();
                downY = (int) ev.getY();
                activePointerId = ev.getPointerId(0);
                multiTouch = false;

                // The hit test adds the scroll, because handle positions are in content
                // coordinates.
                if (isSelecting())
                {
                    hideSelectMenu();
                    if (startHandle.contains(downX + getScrollX(), downY + getScrollY()))
                    {
                        activeHandle = startHandle;
                    }
                    else if (endHandle.contains(downX + getScrollX(), downY + getScrollY()))
                    {
                        activeHandle = endHandle;
                    }
                    else
                    {
                        activeHandle = null;
                    }
                }
                else
                {
                    // A touch that stops a running fling does not count as a tap.
                    singleTapPending = scroller.isFinished();
                    if (!singleTapPending)
                    {
                        scroller.forceFinished(true);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            {
                scrolling = false;
                break;
            }
            case MotionEvent.ACTION_MOVE:
            {
                final int activePointerIndex = ev.findPointerIndex(activePointerId);

                if (activePointerIndex == -1 || multiTouch)
                {
                    break;
                }

                final int y = (int) ev.getY(activePointerIndex);
                final int x = (int) ev.getX(activePointerIndex);

                // Handle movements when selecting text

                if (isSelecting() && activeHandle != null)
                {
                    // The finger point, shifted by the handle offset, becomes the new end of the
                    // held handle. The other handle's anchor stays fixed.
                    int sy = y + getScrollY() + SelectionHandle.handleOffset;
                    int sx = x + getScrollX();

                    if (activeHandle.equals(startHandle))
                    {
                        updateSelection(toPageX(sx), toPageY(sy), endHandle.getAnchorX(), endHandle.getAnchorY());

                    }
                    else
                    {

                        updateSelection(startHandle.getAnchorX(), startHandle.getAnchorY(), toPageX(sx), toPageY(sy));
                    }
                }
                else
                {


                    // Leaving the touch-slop square around the down point cancels the pending tap.
                    if (Math.abs(ev.getX() - downX) >= touchSlop || Math.abs(ev.getY() - downY) >= touchSlop)
                    {
                        singleTapPending = false;
                    }

                    int dy = (downY - y);
                    int dx = (downX - x);

                    // When the slop is first crossed, the parent is told not to intercept and a
                    // drag begins. Resetting the last point here keeps the first scroll step from
                    // jumping by the slop distance.
                    if (!scrolling && (Math.abs(dy) > touchSlop || Math.abs(dx) > touchSlop))
                    {
                        final ViewParent parent = getParent();
                        if (parent != null)
                        {
                            parent.requestDisallowInterceptTouchEvent(true);
                        }

                        scrolling = true;
                        beginDrag();
                        lastTouchY = y;
                        lastTouchX = x;
                    }

                    // Deltas run from the previous move event. Moving the finger up gives a
                    // positive dy, which scrolls the content down.
                    dy = lastTouchY - y;
                    dx = lastTouchX - x;
                    lastTouchY = y;
                    lastTouchX = x;
                    if (scrolling)
                    {
                        reader.onScrollBegin(getScrollRatio());
                        scrollClamped(dx, dy, false);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            {
                if (isSelecting())
                {
                    // Shows the menu when text was selected; an empty selection leaves select
                    // mode.
                    if (selectedText.length() > 0)
                    {
                        showSelectionMenu(selectedText);
                    }
                    else
                    {
                        exitSelectMode();
                    }

                    if (scrolling)
                    {
                        scrolling = false;
                    }
                    postInvalidate();
                }
                else if (scrolling)
                {
                    final VelocityTracker velocityTracker = this.velocityTracker;
                    // Velocity is measured per 2000 ms and capped at maxFlingVelocity. It is
                    // negated for fling because content moves against the finger. fling still
                    // ignores speeds under its own 550 threshold.
                    velocityTracker.computeCurrentVelocity(2000, maxFlingVelocity);
                    int deltaY;
                    // Per-pointer velocity is read only on SDK levels above 7.
                    if (Build.VERSION.SDK_INT > 7)
                    {
                        deltaY = (int) velocityTracker.getYVelocity(activePointerId);
                    }
                    else
                    {
                        deltaY = (int) velocityTracker.getYVelocity();
                    }
                    int deltaX;
                    if (Build.VERSION.SDK_INT > 7)
                    {

                        deltaX = (int) velocityTracker.getXVelocity(activePointerId);
                    }
                    else
                    {
                        deltaX = (int) velocityTracker.getXVelocity();
                    }

                    if (Math.abs(deltaY) > minFlingVelocity)
                    {
                        cancelSelectionTask();
                        if (isSelecting())
                        {
                            exitSelectMode();
                        }
                        fling(-deltaX, -deltaY);
                    }
                    else
                    {
                        reader.onScrollEnd(getScrollRatio());
                    }
                    activePointerId = MotionEvent.INVALID_POINTER_ID;
                    scrolling = false;
                }
                else if (!multiTouch)
                {
                    if (singleTapPending)
                    {
                        reader.onSingleTap(downX, downY);
                    }
                }

                // Recycled after every gesture, and the next event obtains a new tracker.
                if (velocityTracker != null)
                {
                    velocityTracker.clear();
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                snapScroll();


            }
        }

        // Every event is consumed once the book has opened.
        return true;
    }

    public void nextMatch()
    {
        if (matchCount > 0)
        {
            currentMatch++;
            if (currentMatch >= matchCount)
            {
                // Moving past the last match wraps to the first one.
                currentMatch = 0;
            }
            ensureMatchVisible();
            invalidate();
        }
    }

    public void refresh()
    {
        // Pending renders are cancelled before the relayout.
        reader.cancelRenderQueue();
        final int centralItem = findPageAt(getScrollY());

        if (centralItem < 0 || centralItem > reader.getPageCnt() - 1)
        {
            return;
        }
        PageView2 page = pages[centralItem];
        // Records the position as a fraction of the central page before relayout, then restores it
        // after. Top 1000, height 800 and scrollY 1200 give 0.25. If that page becomes top 1500
        // and height 1600, the new Y is 1500 + 400 = 1900, clamped to [-topMargin, max].
        float range = (float) (getScrollY() - page.getTop()) / (float) page.getScaledHeight();
        float offset = (float) getScrollX() / (float) page.getScaledWidth();
        applyZoom(zoom);

        reader.notifyScrollThumbRatio((float) getViewHeight() / (float) getDocumentHeight());

        page = pages[centralItem];
        int newOffx = (int) (page.getScaledWidth() * offset);
        int newOffy = page.getTop();
        int y = Math.min((int) (newOffy + page.getScaledHeight() * range), getDocumentHeight() - getViewHeight());
        int minY = -topMargin;
        int maxY = Math.max(getDocumentHeight() - getViewHeight(), 0);
        if (y > maxY)
        {
            y = maxY;
        }
        if (y < minY)
        {
            y = minY;
        }
        scrollTo(newOffx, y);


    }

    public final void smoothScrollBy(int dx, int dy)
    {
        // Stops any running fling, then scrolls by the offset at once; no animation is started
        // here.
        if (!scroller.isFinished())
        {
            scroller.forceFinished(true);
        }
        scrollBy(dx, dy);
    }


}
