/*
 * Shows a document as a horizontal strip of pages, each a view width apart at zoom 1, and moves
 * between them by dragging, flinging and snapping with a Scroller. Touch moves go through
 * onTouchEvent to scrollByDelta and smoothScrollBy; on lift, the drag distance or fling velocity
 * picks a snap target, and computeScroll advances that animation, clamps it to the content edges
 * and, once idle, calls updatePages to render the current page and its neighbours and release the
 * rest. setPages lays the pages out and recenterOnPage lays them out again after zoom or size
 * changes; both write each page's origin and padding offsets. Text selection runs through
 * setSelectionBox, which starts SelectTextTask when none is pending, and onDraw, which selects
 * words under selectionRect and places the two handles. Most entry points do nothing until
 * reader.openBookComplete is true, and setPages must have filled mPageArray first.
 */
package com.Zalratec;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.animation.AnimationUtils;
import android.widget.Scroller;

import com.artifex.mupdf.TextWord;

public class PageView extends BaseReaderView
{
   private final String TAG = "PDFPageView";

   /**
    * Drives both the snap animations started on ACTION_UP and the short scrolls from
    * smoothScrollBy; computeScroll reads it every frame and onDraw checks whether it is still
    * running.
    */
   Scroller scroller;
   private VelocityTracker velocityTracker;
   /**
    * Time of the previous smoothScrollBy call, used to choose between animating and jumping.
    */
   private long         lastScrollTime;
   /**
    * Duration in milliseconds of the snap-to-page animations started on ACTION_UP.
    */
   private int          scrollDuration = 500;
   /**
    * Holds the last touch position, not only the down position: while dragging it is moved to the
    * latest pointer position so each move yields an incremental delta.
    */
   int          downY;
   int          downX;
   private int          touchSlop;
   private int          minFlingVelocity;
   private int          maxFlingVelocity;

   /**
    * Fraction of the view width the user must drag past a page slot edge to turn the page; with a
    * 1000 px wide view that is 50 px.
    */
   private float        pageTurnRatio = 0.05F;
   float  pageSpacing = 50.0F;
   private TextSelector selector;
   /**
    * Words of the current page; onDraw only runs selection while this is non-null, and
    * cancelSelectTask and setPages clear it.
    */
   TextWord[][]         pageWords;
   /**
    * setSelectionBox starts a new task only while this is null, so at most one is pending from
    * there.
    */
   private AsyncTask    selectTask;
   PDFReader             reader;
   /**
    * Indexed by page number and laid out left to right, so the last entry's right edge is the
    * content width.
    */
   PageView2[]          mPageArray;
   private DocumentCodec mCodec;
   /**
    * Minimum total gap around a page in each direction; half of it goes on each side.
    */
   private int           minPadding = 10;
   private Rect          viewRect;
   private int           viewHeight;
   private int           viewWidth;
   private String        selectedText;
   private SelectionHandle startHandle;
   private SelectionHandle endHandle;
   /**
    * Handle the current touch grabbed on ACTION_DOWN in select mode, or null when the touch missed
    * both handles.
    */
   private SelectionHandle     activeHandle;
   /**
    * In page coordinates; setSelectionBox orders it by y only, so left may exceed right.
    */
   private RectF               selectionRect;
   private PointF              selectionStart;
   private PointF              selectionEnd;
   /**
    * Guards showSelectMenu and hideSelectMenu so the reader is told only on a change of state.
    */
   boolean         selectMenuShowing;
   private ViewMode                mode = ViewMode.Viewing;
   /**
    * zoom is built into the page layout by recenterOnPage, while scaleFactor is a temporary canvas
    * scale applied in onDraw and reset to 1 once recenterOnPage folds it into the layout.
    */
   float                       zoom = 1.0F;
   float                       scaleFactor = 1.0F;
   int                         currentPage;
   private GestureDetector             gestureDetector;
   private ScaleGestureDetector        scaleDetector;
   private ScaleGestureDetector.OnScaleGestureListener scaleListener;
   private GestureDetector.SimpleOnGestureListener     gestureListener;
   public Bitmap               pageBitmap;
   float                       initialScale = 1.0F;
   boolean                     ready = true;
   /**
    * Set once a move exceeds the touch slop and cleared on lift or cancel; while set, updatePages
    * releases no pages.
    */
   private boolean dragging;
   /**
    * True only if the touch went down with the scroller idle and has not moved a full touch slop
    * since.
    */
   private boolean tapCandidate;
   private boolean multiTouch;
   /**
    * Pointer whose moves drive scrolling; -1 means none is tracked.
    */
   private int pointerId = -1;
   /**
    * Posted on ACTION_DOWN outside select mode and removed by a drag, a second finger, a lift or a
    * cancel.
    */
   private Runnable longPressTask = new LongPressTask(this);


   /**
    * Gives the horizontal scroll position as a share of the scrollable range: content 5000, view
    * 1000 and scrollX 2000 give 2000 / 4000 = 0.5; when the content fits the view the result is 1.
    */
   private float getScrollFraction()
   {
      int total = Math.max(0, getContentWidth() - getViewWidth());
      return total == 0 ? 1 : (float) getScrollX() / total;
   }


   /**
    * Inverse of toScreenX for the current page only: with left 1005 and scale 2, screen x 1205
    * maps to page x 100.
    */
   float toPageX(float screenX)
   {
      PageView2 page = mPageArray[currentPage];
      float scale = page.getScale();
      return (screenX - page.getLeft()) / scale;
   }


   float toPageY(float screenY)
   {
      PageView2 page = mPageArray[currentPage];
      float scale = page.getScale();
      return (screenY - page.getTop()) / scale;
   }


   /**
    * Maps a page coordinate of the current page to content coordinates, matching the transform
    * onDraw gives the selector.
    */
   private float toScreenX(float px)
   {
      PageView2 page = mPageArray[currentPage];
      return page.getLeft() + page.getScale() * px;
   }


   private float toScreenY(float py)
   {
      PageView2 page = mPageArray[currentPage];
      return page.getTop() + page.getScale() * py;
   }


   /**
    * Each page claims its own extent plus half its padding on either side, so the slots tile the
    * strip and any x in it belongs to one page. Returns -2 when a null entry is reached before a
    * match, and -1 when the book is not open or x lies past every slot.
    */
   private int pageIndexAt(int x)
   {
      if (reader.openBookComplete) {
         for (int i = 0; i < reader.getPageCnt(); i++) {
            PageView2 page = mPageArray[i];
            if (page == null) {
               return -2;
            }
            if (x >= page.getLeft() - (page.getOffsetX() / 2) &&
                  x < page.getRight() + (page.getOffsetX() / 2)) {
               return i;
            }
         }
      }

      return -1;
   }

   /**
    * Starts rendering the current page and its two neighbours if they are in state NONE, then
    * releases every other rendered page. At the first or last page prev or next equals
    * currentPage, and the strict comparisons skip it.
    */
   final void updatePages()
   {
      int prev = Math.max(0, currentPage - 1);
      int next = Math.min(reader.getPageCnt() - 1, currentPage + 1);

      // A render failure goes to reader.reportException, and the release loop below still runs.
      try {
         if (mPageArray[currentPage].getState() == RenderState.NONE) {
            mPageArray[currentPage].setNightMode(reader.isNightMode);
            mPageArray[currentPage].startPageRender().execute(new Void[0]);
         }

         if (next > currentPage && mPageArray[next].getState() == RenderState.NONE) {
            mPageArray[next].setNightMode(reader.isNightMode);
            mPageArray[next].startPageRender().execute(new Void[0]);
         }

         if (prev < currentPage && mPageArray[prev].getState() == RenderState.NONE) {
            mPageArray[prev].setNightMode(reader.isNightMode);
            mPageArray[prev].startPageRender().execute(new Void[0]);
         }
      } catch (Throwable e) {
         reader.reportException(e);
      }

      // With currentPage 5 the kept window is pages 4 to 6; rendered pages outside it are
      // released, but none are released during a drag.
      for (int i = 0; i < reader.getPageCnt(); ++i) {
         if (mPageArray[i] != null && !dragging && mPageArray[i].getState() != RenderState.NONE &&
               (i < prev || i > next)) {
            mPageArray[i].release();
         }
      }

   }

   /**
    * The tracker is recycled on every ACTION_UP, so it is obtained again on the next event.
    */
   private void ensureVelocityTracker()
   {
      if (velocityTracker == null) {
         velocityTracker = VelocityTracker.obtain();
      }
   }


   /**
    * Both detectors get listeners bound to this view and see every touch before onTouchEvent's own
    * handling.
    */
   public PageView(PDFReader reader, DocumentCodec codec)
   {
      super(reader.myActivity);
      this.reader = reader;
      mCodec = codec;
      scaleListener = new ScaleListener2(this);
      scaleDetector = new ScaleGestureDetector(getContext(), scaleListener);
      gestureListener = new GestureListener2(this);
      gestureDetector = new GestureDetector(getContext(), gestureListener);
      init();
   }


   /**
    * Creates the selector, handles, rect and scroller, and reads touch thresholds from
    * ViewConfiguration, with fixed values when there is no context.
    */
   private void init()
   {
      if (selector == null) {
         selector = new TextSelector();
      }
      startHandle = new SelectionHandle();
      endHandle = new SelectionHandle();
      viewRect = new Rect();
      scroller = new Scroller(getContext());
      if (getContext() != null) {
         ViewConfiguration configs = ViewConfiguration.get(getContext());
         touchSlop = configs.getScaledTouchSlop();
         minFlingVelocity = configs.getScaledMinimumFlingVelocity();
         maxFlingVelocity = configs.getScaledMaximumFlingVelocity();
      } else {
         touchSlop = 10;
         minFlingVelocity = 0;
         maxFlingVelocity = 20;
      }
      // setLayerType exists from API 11, so software layering is only requested above API 10.
      if (Build.VERSION.SDK_INT > 10) {
         this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
      }
   }

   @Override
   public int getCurrentPage()
   {
      return currentPage;
   }

   public ViewMode getMode()
   {
      return mode;
   }


   /**
    * Orders the corners by y only: start (50, 300) and end (200, 100) give RectF(200, 100, 50,
    * 300), so an upward drag still has top <= bottom. The invalidate makes onDraw run selection
    * again with the new rect.
    */
   public void setSelectionBox(float startX, float startY, float endX, float endY)
   {
      if (startY <= endY) {
         selectionRect = new RectF(startX, startY, endX, endY);
      }
      else {
         selectionRect = new RectF(endX, endY, startX, startY);
      }

      if (selectTask == null) {
         selectTask = new SelectTextTask(this);
         selectTask.execute();
      }

      invalidate();
   }


   /**
    * Ends any selection first, then clamps the page through setCurrentPage and scrolls so the view
    * starts one pixel past the start of that page's slot.
    */
   @Override
   public void setPage(int position)
   {
      if (reader.openBookComplete) {
         try {
            cancelSelectTask();
            if (isSelecting()) {
               exitSelectMode();
            }
            setCurrentPage(position);
            int i = mPageArray[currentPage].getLeft() - (mPageArray[currentPage].getOffsetX() / 2) + 1;
            scrollTo(i, 0);
            postInvalidate();
         } catch (java.lang.ArrayIndexOutOfBoundsException e) {
            reader.reportException(e);
         }
      }
   }


   /**
    * Keeps the selector's limits in step with the view size.
    */
   @Override
   public void setViewSize(int w, int h)
   {
      viewWidth = w;
      viewHeight = h;
      if (selector != null) {
         selector.setLimits(viewWidth, viewHeight);
      }
   }

   @Override
   public void saveState(Bundle state)
   {
      state.putInt("Position", currentPage);
   }

   /**
    * The reader hears only of a change into Selecting; leaving that mode is reported by
    * exitSelectMode.
    */
   public void setMode(ViewMode mode)
   {
      if (this.mode != mode && mode == ViewMode.Selecting) {
         reader.enterSelectMode();
      }
      this.mode = mode;
   }

   /**
    * Converts the selection's corners from page coordinates to view-relative coordinates by
    * subtracting the scroll offsets; if either corner is unknown the reader gets an empty rect.
    */
   public void showSelectMenu(String text)
   {
      if (!selectMenuShowing) {
         selectMenuShowing = true;
         Rect rect = new Rect();
         if (selectionStart != null && selectionEnd != null) {
            rect.top = (int)(toScreenY(selectionStart.y) - getScrollY());
            rect.left = (int)toScreenX(selectionStart.x) - getScrollX();
            rect.bottom = (int)(toScreenY(selectionEnd.y) - getScrollY());
            rect.right = (int)toScreenX(selectionEnd.x) - getScrollX();
         }
         reader.showSelectMenu(rect, text);
      }
   }

   /**
    * Ignores its argument and snaps the view back to the start of the page under the scroll
    * position.
    */
   @Override
   public void setSearching(boolean v)
   {
      recenterOnPage(true);
      postInvalidate();
   }

   /**
    * Once the handles are drawn, the menu is shown unless it is already up or a handle is being
    * dragged.
    */
   private void drawSelection(Canvas canvas)
   {
      if (mode == ViewMode.Selecting) {
         startHandle.draw(canvas);
         endHandle.draw(canvas);
         if (!selectMenuShowing && activeHandle == null) {
            showSelectMenu(selectedText);
         }
      }
   }

   /**
    * Resets zoom and selection state, then lays every page out at zoom 1 and hands the UI update
    * to UiUpdateTask on the UI thread. Stops without that update if forceQuit is set or a null
    * entry throws.
    */
   @Override
   public void setPages(PageView2[] pages)
   {
      scaleFactor = 1.0F;
      zoom = 1.0F;
      selectionRect = null;
      selectedText = "";
      pageWords = null;
      selectTask = null;
      this.setMode(ViewMode.Viewing);

      try {
         mPageArray = pages;

         for (int i = 0; i < mPageArray.length; i++) {
            if (reader.forceQuit.get()) {
               return;
            }

            PageView2 page = mPageArray[i];
            page.fitToSize(getViewWidth(), getViewHeight(), minPadding / 2);
            page.layoutScaled(1, getViewWidth(), getViewHeight(), minPadding / 2,
                  1.0F);
            // Spare width around the page, at least minPadding: a 1080 px view and a 1000 px
            // scaled page give 80, so the page sits 40 px in from its slot.
            int offsetX = Math.max(minPadding, getViewWidth() - page.getScaledWidth());
            // Odd padding is rounded up so that halving it gives a whole number of pixels on each
            // side.
            if (offsetX % 2 != 0) {
               ++offsetX;
            }

            int offsetY = Math.max(minPadding, getViewHeight() - page.getScaledHeight());
            if (offsetY % 2 != 0) {
               ++offsetY;
            }

            // Slots are one view width apart: with the numbers above, page 2's origin x is 40 + 2
            // * 1080 = 2200.
            Point p =  new Point(offsetX / 2 + getViewWidth() * i, offsetY / 2);
            page.setOrigin(p);

            page.setOffsetX(offsetX);
            page.setOffsetY(offsetY);
         }
      } catch (NullPointerException e) {
         e.printStackTrace();
         return;
      }

      reader.myActivity.runOnUiThread(new UiUpdateTask(this));
   }

   /**
    * Pages run horizontally, so the start of the document is scrollX 0.
    */
   @Override
   public boolean isAtTop()
   {
      return getScrollX() == 0;
   }


   /**
    * Clamps the deltas so the scroll stays within the content, or within the current page's slot
    * while selecting, then scrolls. For example curX 100 and dx -150 with minDx 0 gives dx -100.
    * Always returns false.
    */
   public boolean scrollByDelta(float dx, float dy)
   {
      reader.onScroll(getScrollFraction());
      reader.cancelRenderQueue();
      PageView2 page = mPageArray[currentPage];
      int curX = getScrollX();
      int curY = getScrollY();
      int maxDx = getContentWidth() - getViewWidth() + (page.getOffsetX() / 2);
      int minDx = 0;
      int maxDy;

      if (isSelecting()) {
         minDx = page.getLeft() - (page.getOffsetX() / 2);
         maxDx = (page.getRight() - getViewWidth()) + (page.getOffsetX() / 2);
      }

      // Vertical range reaches the page's bottom plus its vertical origin, and is never below 0.
      maxDy = Math.max(page.getBottom() + page.getOrigin().y - getViewHeight(), 0);

      if (curX + dx < minDx) {
         dx = minDx - curX;
      }

      if (curX + dx > maxDx) {
         dx = maxDx - curX;
      }

      if (curY + dy > maxDy) {
         dy = maxDy - curY;
      }

      if (curY + dy < 0) {
         dy = 0 - curY;
      }


      smoothScrollBy((int)dx, (int)dy);
      return false;
   }


   /**
    * Reads the text of whatever page is current at the time of the call.
    */
   protected TextWord[][] loadPageWords()
   {
      try {
         // Locking goes beginUse then lock and is undone in reverse in finally. Any failure
         // yields null.
         mCodec.beginUse();
         mCodec.lock();
         return mCodec.getPageText(currentPage);
      } catch (Throwable e) {
      } finally {
         mCodec.unlock();
         mCodec.endUse();
      }
      return null;
   }


   /**
    * Right edge of the last page, which ends the strip because pages are placed left to right; its
    * trailing padding is not included.
    */
   public int getContentWidth()
   {
      return mPageArray[reader.getPageCnt() - 1].getRight();
   }


   /**
    * Resets zoom, lays out for the new size and restores the page start, then re-shows the
    * selection menu if text is selected.
    */
   @Override
   @MainThread
   protected void onPageSizeChanged(int w, int h)
   {
      setViewSize(w, h);

      try {
         if (reader.openBookComplete) {
            zoom = 1.0F;
            recenterOnPage(true);
            recenterOnPage(false);

            if (isSelecting()) {
               if (selectedText.length() > 0) {
                  showSelectMenu(selectedText);
               }
            }
            reader.setPageToast(currentPage, reader.getPageCnt());

            invalidate();
         }
      } catch (NullPointerException e) {
         reader.reportException(e);
      }
   }


   @Override
   public void setHandleImage(Bitmap image)
   {
      pageBitmap = image;
      if (startHandle != null && endHandle != null) {
         startHandle.setImage(image);
         endHandle.setImage(image);
      }
   }


   /**
    * Finds the page under scrollX and the view centre's offset from that page, lays every page out
    * again at the current zoom, then either snaps to the start of that page's slot or keeps the
    * same content point centred, scaled by scaleFactor. Does nothing when pageIndexAt returns a
    * negative value.
    */
   public void recenterOnPage(boolean isZooming)
   {
      this.reader.cancelRenderQueue();

      int curPageIdx = this.pageIndexAt(this.getScrollX());
      if (curPageIdx >= 0 && curPageIdx < reader.getPageCnt()) {
         int offsetX = this.getScrollX() + this.getViewWidth() / 2 - this.mPageArray[curPageIdx].getLeft();
         int offsetY = this.getScrollY() + this.getViewHeight() / 2 - this.mPageArray[curPageIdx].getTop();

         for (int i = 0; i < this.reader.getPageCnt(); ++i) {
            PageView2 page = this.mPageArray[i];
            page.layoutScaled(1, this.getViewWidth(), this.getViewHeight(), this.minPadding / 2, this.zoom);
            // Horizontal padding is scaled by zoom while vertical padding is not, and the spacing
            // between slots below is viewWidth * zoom.
            int pOffsetX = (int) (Math.max(this.minPadding, this.getViewWidth() - page.getScaledWidth()) * this.zoom);
            if (pOffsetX % 2 != 0) {
               ++pOffsetX;
            }

            int pOffsetY = Math.max(this.minPadding, this.getViewHeight() - page.getScaledHeight());
            if (pOffsetY % 2 != 0) {
               ++pOffsetY;
            }

            int x = (int) (pOffsetX / 2 + this.getViewWidth() * this.zoom * i);
            Point p = new Point(x, pOffsetY / 2);
            page.setOrigin(p);
            page.setOffsetX(pOffsetX);
            page.setOffsetY(pOffsetY);
         }

         int newScrollx;
         int newScrollY;
         if (isZooming) {
            newScrollx = this.mPageArray[curPageIdx].getLeft() - this.mPageArray[curPageIdx].getOffsetX() / 2;
            newScrollY = 0;
         } else {
            // Keeps the centred point under the pinch: left 2000, centre offset 500, scaleFactor
            // 1.5 and view width 1000 give 2000 + 750 - 500 = 2250.
            newScrollx = (int) (this.mPageArray[curPageIdx].getLeft() + offsetX * this.scaleFactor - this.getViewWidth() / 2);
            newScrollY = (int) (this.mPageArray[curPageIdx].getTop() + offsetY * this.scaleFactor - this.getViewHeight() / 2);
         }

         this.scrollTo(newScrollx, newScrollY);
         // The pinch scale is now part of the layout, so onDraw must stop applying it.
         this.scaleFactor = 1.0F;
      }
   }


   public boolean isSelecting()
   {
      return mode == ViewMode.Selecting;
   }


   public boolean getReady()
   {
      return ready;
   }


   /**
    * Releases every page, recycles the velocity tracker and stops the scroller; after this
    * mPageArray is null, so methods that index it fail until setPages runs again.
    */
   @Override
   public void clear()
   {
      if (mPageArray != null) {
         for (int i = 0; i < reader.getPageCnt(); ++i) {
            if (mPageArray[i] != null) {
               mPageArray[i].release();
            }
         }
         mPageArray = null;
      }
      if (velocityTracker != null) {
         velocityTracker.recycle();
         velocityTracker = null;
      }
      if (scroller != null) {
         scroller.abortAnimation();
         scroller.forceFinished(true);
      }
   }

   /**
    * While the scroller runs, applies its position if the view stays inside the allowed range,
    * otherwise stops the animation and clamps; in select mode the range is the current page's
    * slot. When the scroller is idle it calls updatePages, so rendering of neighbours follows each
    * finished scroll.
    */
   @Override
   public void computeScroll()
   {
      if (reader.openBookComplete) {
         boolean flag = scroller.computeScrollOffset();
         PageView2 curPage = mPageArray[currentPage];
         if (flag) {
            int minX = 0;
            int maxX = getContentWidth();
            if (isSelecting()) {
               minX = curPage.getLeft() - (curPage.getOffsetX() / 2);
               maxX = curPage.getRight() + (curPage.getOffsetX() / 2);
            }

            if (scroller.getCurrX() >= minX
                  && scroller.getCurrX() + getViewWidth() <= maxX + (curPage.getOffsetX() / 2)) {
               //Fling中没有遇到边界
               scrollTo(scroller.getCurrX(), scroller.getCurrY());
            } else {
               //Fling遇到了边界
               scroller.abortAnimation();
               // For example currX 5200 with maxX 5000 and view width 1000 gives 4000, pinned
               // between minX and the last position where the view fits.
               int nx = Math.max(Math.min(scroller.getCurrX(), maxX - getViewWidth()), minX);
               scrollTo(nx, scroller.getCurrY());
            }
            postInvalidate();
            reader.onScroll(getScrollFraction());
         }
         else {
            updatePages();
         }
      }
   }

   /**
    * Clamps to the valid range, so -3 gives 0 and any value past the end gives the last page; the
    * page toast is updated only when the page actually changes.
    */
   @MainThread
   public void setCurrentPage(int page)
   {
      int oldPageNum = currentPage;

      if (page <= 0) {
         currentPage = 0;
      } else if (page >= reader.getPageCnt()) {
         currentPage = (reader.getPageCnt() - 1);
      } else {
         currentPage = page;
      }

      if (oldPageNum != currentPage) {
         reader.setPageToast(currentPage, reader.getPageCnt());
      }
   }

   /**
    * Clears the selection, the text and the menu flag, returns to viewing mode and tells the
    * reader.
    */
   @Override
   public void exitSelectMode()
   {
      selectionRect = null;
      selectedText = "";
      selectMenuShowing = false;
      setMode(ViewMode.Viewing);
      reader.exitSelectMode();
      postInvalidate();
   }

   /**
    * Clearing pageWords stops onDraw from selecting until the words are loaded again.
    */
   public void cancelSelectTask()
   {
      if (selectTask != null) {
         selectTask.cancel(true);
         selectTask = null;
      }
      pageWords = null;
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
      if (selectMenuShowing) {
         selectMenuShowing = false;
         reader.hideSelectMenu();
      }
   }

   @Override
   protected void onAttachedToWindow()
   {
      super.onAttachedToWindow();
   }

   /**
    * Rect reused by onDraw for each page's clip query; notifiedReady makes onDraw call
    * reader.notifyCanDisplay only the first time a page draw returns true.
    */
   Rect clipBounds = new Rect();
   boolean notifiedReady;

   /**
    * Applies the pinch scale around the centre of the visible area, draws each page that meets the
    * clip, then runs text selection over the current page and places the handles.
    */
   @Override
   protected void onDraw(Canvas canvas)
   {
      if (reader.openBookComplete) {
         // Zoom around the centre of the visible area
         if (scaleFactor != 1.0F) {
            canvas.translate(getViewWidth() / 2 + getScrollX(), getViewHeight() / 2 + getScrollY());
            canvas.scale(scaleFactor, scaleFactor);
            canvas.translate(-getViewWidth() / 2 - getScrollX(), -getViewHeight() / 2 - getScrollY());
         }

         for (int i = 0; i < mPageArray.length; i++) {
            PageView2 page = mPageArray[i];
            canvas.getClipBounds(clipBounds);

            // Check whether this page intersects the clipping region
            if (page != null && page.getBounds().intersect(clipBounds)) {
               int saved = canvas.save();
               canvas.clipRect(clipBounds);
               canvas.clipRect(page.getBounds(), Region.Op.INTERSECT);
               Rect clipRect = null;

               // A clip rect is passed to the page only when no scroll animation is running;
               // during an animation it gets null.
               if (!scroller.computeScrollOffset()) {
                  canvas.getClipBounds(clipBounds);
                  clipRect = clipBounds;
               }

               boolean found = page.draw(canvas, clipRect, null);
               canvas.restoreToCount(saved);

               if (found && !notifiedReady) {
                  notifiedReady = true;
                  reader.notifyCanDisplay();
               }
            }
         }

         if (selectionRect != null && pageWords != null) {
            PageView2 page = mPageArray[currentPage];
            float scale = page.getScale();
            selector.setTransform(scale, page.getLeft(), page.getTop());
            selectedText = "";

            // A successful selection puts the view into Selecting and records its corners and
            // text.
            if (selector.selectRange(canvas, pageWords, selectionRect)) {
               setMode(ViewMode.Selecting);
               PointF start = selector.getStartPoint();
               PointF end = selector.getEndPoint();
               selectionStart = selector.getTopLeft();
               selectionEnd = selector.getEndPoint();
               selectedText = selector.getSelectedText();

               // While a handle is dragged past the other one, the two swap anchors, so
               // startHandle always ends up on the selection's start: dragging startHandle to or
               // past endHandle moves endHandle to the start point and startHandle to the end
               // point.
               if (activeHandle != null) {
                  if (activeHandle.equals(startHandle)) {
                     if (endHandle.isAtOrBefore(start.x, start.y)) {
                        endHandle.setAnchor(start.x, start.y);
                        endHandle.setPosition(toScreenX(start.x), toScreenY(start.y));
                        startHandle.setAnchor(end.x, end.y);
                        startHandle.setPosition(toScreenX(end.x), toScreenY(end.y));
                     }
                     else {
                        startHandle.setAnchor(start.x, start.y);
                        startHandle.setPosition(toScreenX(start.x), toScreenY(start.y));
                        endHandle.setAnchor(end.x, end.y);
                        endHandle.setPosition(toScreenX(end.x), toScreenY(end.y));
                     }
                  }
                  else {
                     if (startHandle.isAtOrBefore(start.x, start.y)) {
                        startHandle.setAnchor(start.x, start.y);
                        startHandle.setPosition(toScreenX(start.x), toScreenY(start.y));
                        endHandle.setAnchor(end.x, end.y);
                        endHandle.setPosition(toScreenX(end.x), toScreenY(end.y));
                     }
                     else {
                        endHandle.setAnchor(start.x, start.y);
                        endHandle.setPosition(toScreenX(start.x), toScreenY(start.y));
                        startHandle.setAnchor(end.x, end.y);
                        startHandle.setPosition(toScreenX(end.x), toScreenY(end.y));
                     }
                  }
               }
               else {
                  startHandle.setAnchor(start.x, start.y);
                  startHandle.setPosition(toScreenX(start.x), toScreenY(start.y));
                  endHandle.setAnchor(end.x, end.y);
                  endHandle.setPosition(toScreenX(end.x), toScreenY(end.y));
               }
               drawSelection(canvas);
            }
         }
         super.onDraw(canvas);
      }
   }

   /**
    * The scale detector, gesture detector and base class see every event before the handling
    * below; the result is true unless the book is not open or handling threw.
    */
   @Override
   public boolean onTouchEvent(MotionEvent event)
   {
      if (!reader.openBookComplete) {
         return false;
      }
      scaleDetector.onTouchEvent(event);
      gestureDetector.onTouchEvent(event);
      super.onTouchEvent(event);

      final int action = event.getAction();
      ensureVelocityTracker();
      velocityTracker.addMovement(event);

      try {
         switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
               downX = (int) event.getX();
               downY = (int) event.getY();
               pointerId = event.getPointerId(0);
               multiTouch = false;

               // Handles are hit-tested in content coordinates, hence the added scroll offsets.
               if (isSelecting()) {
                  hideSelectMenu();
                  if (startHandle.contains(downX + getScrollX(), downY + getScrollY())) {
                     activeHandle = startHandle;
                  }
                  else if (endHandle.contains(downX + getScrollX(), downY + getScrollY())) {
                     activeHandle = endHandle;
                  }
                  else {
                     activeHandle = null;
                  }
               }
               else {
                  // A touch that stops a running animation is not a tap; the scroll jumps to where
                  // the animation would have ended.
                  tapCandidate = scroller.isFinished();
                  if (!scroller.isFinished()) {
                     scroller.abortAnimation();
                     scroller.forceFinished(true);
                     scrollTo(scroller.getFinalX(), scroller.getFinalY());
                     postInvalidate();
                  }
                  // The long press is cancelled by a drag, a second finger, a lift or a cancel.
                  postDelayed(longPressTask, 100);
               }
               break;
            case MotionEvent.ACTION_MOVE:
               // Moves are ignored once a second finger has gone down or when the tracked pointer
               // is absent from the event.
               final int p = event.findPointerIndex(pointerId);
               if (p == -1 || multiTouch) {
                  break;
               }

               int y = (int) event.getY(p);
               int x = (int) event.getX(p);

               if (isSelecting() && activeHandle != null) {
                  int tx = getScrollX() + x;
                  int ty = getScrollY() + y + SelectionHandle.handleOffset;

                  // Dragging one handle keeps the other handle's anchor fixed as the opposite
                  // corner of the box; the finger point is shifted by SelectionHandle.handleOffset
                  // before conversion to page coordinates.
                  if (activeHandle.equals(startHandle)) {
                     setSelectionBox(toPageX(tx), toPageY(ty),
                           endHandle.getAnchorX(), endHandle.getAnchorY());
                  }
                  else {
                     setSelectionBox(startHandle.getAnchorX(), startHandle.getAnchorY(),
                           toPageX(tx), toPageY(ty));
                  }
               }
               else {
                  if (Math.abs(event.getX() - downX) >= touchSlop ||
                        Math.abs(event.getY() - downY) >= touchSlop) {
                     tapCandidate = false;
                  }

                  // Deltas are start minus current, so a finger moving left gives a positive dx
                  // and scrolls further into the strip.
                  int dy = downY - y;
                  int dx = downX - x;

                  // The first move beyond the slop starts the drag: the parent stops intercepting,
                  // the long press is cancelled, and the delta loses the slop so the page does not
                  // jump, e.g. dx 30 with slop 16 scrolls 14.
                  if (!dragging && (Math.abs(dy) > touchSlop || Math.abs(dx) > touchSlop)) {
                     ViewParent parent = getParent();
                     if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                     }
                     removeCallbacks(longPressTask);
                     dragging = true;

                     if (dy > 0) {
                        dy -= touchSlop;
                     } else {
                        dy += touchSlop;
                     }

                     if (dx > 0) {
                        dx -= touchSlop;
                     } else {
                        dx += touchSlop;
                     }
                  }

                  // Resetting the reference point makes the next move scroll only by its own
                  // distance.
                  if (dragging) {
                     downY = y;
                     downX = x;
                     reader.onScrollBegin(getScrollFraction());
                     scrollByDelta(dx, dy);
                  }
               }
               break;
            case MotionEvent.ACTION_POINTER_DOWN:
               removeCallbacks(longPressTask);
               multiTouch = true;
               break;
            case MotionEvent.ACTION_POINTER_UP:
               // Lifting one of several fingers in select mode either shows the menu for the
               // selected text or, with nothing selected, leaves select mode.
               if (isSelecting()) {
                  if (selectedText.length() > 0) {
                     showSelectMenu(selectedText);
                  } else {
                     exitSelectMode();
                  }
                  invalidate();
               }
               break;
            case MotionEvent.ACTION_UP:
               removeCallbacks(longPressTask);
               if (isSelecting()) {
                  if (selectedText.length() > 0) {
                     showSelectMenu(selectedText);
                  } else {
                     exitSelectMode();
                  }
                  invalidate();
               }
               else if (dragging) {
                  // Velocity is in pixels per second, capped at maxFlingVelocity; negative means
                  // the finger moved left.
                  velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                  float velocity = velocityTracker.getXVelocity();
                  reader.onScrollEnd(getScrollFraction());
                  PageView2 curPage = mPageArray[currentPage];

                  // Only when the view's right edge is past the current slot's right edge and a
                  // next page exists. The page turns when the overshoot is at least pageTurnRatio
                  // of the view width (50 px in a 1000 px view) or on a leftward fling faster than
                  // minFlingVelocity; otherwise it springs back.
                  if (getScrollX() + getViewWidth() >= curPage.getRight() + (curPage.getOffsetX() / 2) &&
                        currentPage < reader.getPageCnt() - 1) {
                     //松手的位置 在当前页右边
                     if (getScrollX() + getViewWidth() * (1 - pageTurnRatio) >=
                              curPage.getRight() + (curPage.getOffsetX() / 2) ||
                           velocity < -minFlingVelocity) {
                        //跳到下一页
                        setCurrentPage(currentPage + 1);
                        PageView2 newPage = mPageArray[currentPage];
                        cancelSelectTask();
                        if (isSelecting()) {
                           exitSelectMode();
                        }
                        scroller.startScroll(getScrollX(), getScrollY(),
                              newPage.getLeft() - (newPage.getOffsetX() / 2) - getScrollX(),
                              0, scrollDuration);
                     }
                     else {
                        //回弹到当前页
                        scroller.startScroll(getScrollX(), getScrollY(),
                              (curPage.getRight() + (curPage.getOffsetX() / 2)) - getViewWidth() - getScrollX(),
                              0, scrollDuration);
                     }
                  }
                  else if (getScrollX() < curPage.getLeft() - (curPage.getOffsetX() / 2) &&
                        currentPage > 0) {
                     // Mirror of the right-hand case: turns back when the view has moved at least
                     // pageTurnRatio of its width before the slot start or on a fast rightward
                     // fling, otherwise springs back. A drag that ends inside the slot starts no
                     // animation.
                     if (getScrollX() <= curPage.getLeft() - (curPage.getOffsetX() / 2) - getViewWidth()
                           * pageTurnRatio ||
                           velocity > minFlingVelocity) {
                        //回到上一页
                        setCurrentPage(currentPage - 1);
                        PageView2 newPage = mPageArray[currentPage];
                        cancelSelectTask();
                        if (isSelecting()) {
                           exitSelectMode();
                        }
                        scroller.startScroll(getScrollX(), getScrollY(),
                              newPage.getRight() + (newPage.getOffsetX() / 2) - getViewWidth() - getScrollX(),
                              0, scrollDuration);
                     }
                     else {
                        //恢复到当前页
                        scroller.startScroll(getScrollX(), getScrollY(),
                              (curPage.getLeft() - (curPage.getOffsetX() / 2)) - getScrollX(),
                              0, scrollDuration);
                     }
                  }

                  pointerId = -1;
                  dragging = false;
                  postInvalidate();
               }
               else {
                  // A tap is reported only for a single finger that neither moved a full slop nor
                  // interrupted an animation.
                  if (!multiTouch && tapCandidate) {
                     reader.onSingleTap(downX, downY);
                  }
               }

               // Recycled after every lift; ensureVelocityTracker obtains a new one on the next
               // event.
               if (velocityTracker != null) {
                  velocityTracker.clear();
                  velocityTracker.recycle();
                  velocityTracker = null;
               }
               break;
            case MotionEvent.ACTION_CANCEL:
               removeCallbacks(longPressTask);
               dragging = false;
               break;
         }
      } catch (final Throwable e) {
         reader.reportException(e);
         return false;
      }

      return true;
   }


   /**
    * If more than 250 ms have passed since the previous call, the move is animated with the
    * scroller's default duration; otherwise any animation is stopped and the view jumps at once,
    * so rapid drag moves follow the finger directly.
    */
   public final void smoothScrollBy(int dx, int dy)
   {
      long duration = (AnimationUtils.currentAnimationTimeMillis() - lastScrollTime);
      if (duration > 250) {
         scroller.startScroll(getScrollX(), getScrollY(), dx, dy);
         invalidate();
      } else {
         if (!scroller.isFinished()) {
            scroller.abortAnimation();
         }
         scrollBy(dx, dy);
      }
      lastScrollTime = AnimationUtils.currentAnimationTimeMillis();
      postInvalidate();
   }


}
