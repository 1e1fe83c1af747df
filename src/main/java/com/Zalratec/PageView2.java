/*
 * Draws one document page at a chosen display scale. setPage loads the page's native size,
 * fitToSize shrinks the base bitmap size to the available area, layoutScaled derives the scaled
 * size and tile grid, and setOrigin places the page. draw then stretches the base bitmap to the
 * scaled size and, when the scaled width exceeds the base width, overlays tiles for the visible
 * area. Tiles and their render tasks are keyed by row-major grid index, and tile bitmaps come from
 * the codec's bitmap pool and go back to it through checkBitmap. Tasks cancelled here are held in
 * cancelledTasks, and startBackgroundTask does nothing while any remain.
 */
package com.Zalratec;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.support.annotation.MainThread;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashSet;

public class PageView2 {

    /**
     * Native page size from the codec, the source of every aspect ratio used below.
     */
    private PointF pageSize; //原始尺寸
    /**
     * Size of the base bitmap: the native page size after setPage, refit to the available area by
     * fitToSize.
     */
    private int pageWidth;
    private int pageHeight;
    int scaledWidth;                //缩放宽度
    int scaledHeight;            //缩放高度
    /**
     * Tile column count, ceil(scaledWidth / TILE_WIDTH); also the divisor that turns a tile key
     * back into grid coordinates.
     */
    private int tilesPerRow = 0;            //一行行的瓷砖
    private int tilesPerColumn = 0;            //一列列的瓷砖
    private int offsetX = 0;
    private int offsetY = 0;
    private Point origin;         //原点
    private Rect bounds = new Rect();
    public Bitmap bitmap = null;
    public DocumentCodec mCodec = null;
    private RenderState state;
    boolean nightMode = false;
    private Paint paint;
    private Matrix mMatrix = null;

    int pageIndex;
    ReaderHost host;
    RenderTask pageRenderTask;
    /**
     * Scratch list for evictTiles, so keys are removed only after each SparseArray scan has ended.
     */
    private ArrayList<Integer> staleKeys = new ArrayList<Integer>();
    /**
     * Keyed by tilesPerRow * gridY + gridX; with 4 tiles per row, key 9 is column 1, row 2.
     */
    SparseArray<RenderTask> tileTasks = new SparseArray<RenderTask>();
    SparseArray<Bitmap> tileBitmaps = new SparseArray<Bitmap>();
    /**
     * Tasks cancelled by startPageRender, layoutScaled or release; while any are held,
     * startBackgroundTask returns without starting.
     */
    HashSet<RenderTask> cancelledTasks = new HashSet<RenderTask>();
    RenderTask releaseTask;


    /**
     * pageIndex stays -1 and pageSize null until setPage; night mode is copied from the reader
     * once here.
     */
    public PageView2(DocumentCodec codec) {
        mCodec = codec;
        state = RenderState.NONE;
        pageIndex = -1;
        origin = new Point(0, 0);
        mMatrix = new Matrix();
        paint = new Paint();
        nightMode = mCodec.getReader().isNightMode;
    }

    /**
     * Returns null instead of throwing on out-of-memory, after reporting the error, so
     * acquireBitmap can free the base bitmap and retry.
     */
    private Bitmap allocBitmap() {
        Bitmap bm = null;
        try {
            bm = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            mCodec.getReader().reportException(e);
        }
        return bm;
    }

    /**
     * Drops tiles outside the inclusive column range first..last and row range firstY..lastY:
     * their pending tasks are cancelled and removed, and their cached bitmaps are handed back to
     * the pool. Keys are decoded with tilesPerRow, so this must run with the same grid that built
     * them.
     */
    private void evictTiles(int first, int last, int firstY, int lastY) {
        staleKeys.clear();
        for (int i = 0; i < tileTasks.size(); ++i) {
            int key = tileTasks.keyAt(i);
            int gridX = key % tilesPerRow;
            int gridY = key / tilesPerRow;

            if (gridX < first || gridX > last || gridY < firstY || gridY > lastY) {
                RenderTask task = tileTasks.get(key);
                task.cancel();
                staleKeys.add(key);
            }
        }
        // Deleting inside the keyAt loop would shift later indices and skip entries, hence the
        // separate pass.
        for (Integer key : staleKeys) tileTasks.delete(key);
        staleKeys.clear();

        for (int i = 0; i < tileBitmaps.size(); ++i) {
            int key = tileBitmaps.keyAt(i);
            int gridX = key % tilesPerRow;
            int gridY = key / tilesPerRow;

            if (gridX < first || gridX > last || gridY < firstY || gridY > lastY) {
                mCodec.getBitmapPool().checkBitmap(tileBitmaps.get(key));
                staleKeys.add(key);
            }
        }
        for (Integer key : staleKeys) tileBitmaps.delete(key);
    }

    /**
     * Draws each cached tile in the inclusive range at the origin plus its grid position times the
     * tile size, so column 2 lands at origin.x + 2 * TILE_WIDTH. A missing tile with no pending
     * task gets one render task, so repeated draws before it finishes start no duplicates.
     */
    private void drawTiles(Canvas canvas, int first, int last, int firstY, int lastY) {
        for (int gridY = firstY; gridY <= lastY; ++gridY) {
            for (int gridX = first; gridX <= last; ++gridX) {
                int index = tilesPerRow * gridY + gridX;
                if (tileBitmaps.get(index) != null) {
                    mMatrix.setTranslate(origin.x + (gridX * BitmapPool.TILE_WIDTH), origin.y + (gridY * BitmapPool.TILE_HEIGHT));
                    canvas.drawBitmap(tileBitmaps.get(index), mMatrix, paint);
                } else {
                    if (tileTasks.get(index) == null) {
                        Bitmap bm = mCodec.getBitmapPool().acquire(0);
                        TileRenderTask task = new TileRenderTask(this, mCodec, bm, gridX, gridY);
                        RenderTask complete = new TileCompleteTask(this, task, task, bm, index);
                        // Registered before execute, so a draw that arrives while the tile is
                        // still rendering sees it as pending.
                        tileTasks.put(index, complete);
                        complete.execute(new Void[0]);
                    }
                }
            }
        }
    }


    /*        以下视图辅助任务                 */

    @MainThread
    final void startBackgroundTask() {
        // Proceeds only when the page is idle: state NONE, no page or tile render pending, no
        // cancelled task still held, and a host attached.
        if (getState() != RenderState.NONE || pageRenderTask != null || tileTasks.size() > 0 || cancelledTasks.size() > 0 || host == null)
            return;

        BitmapRecycleTask render = new BitmapRecycleTask(this, mCodec);
        RenderTask complete = new ClearPendingTask(this, render);
        releaseTask = complete;
        complete.execute(new Void[0]);
    }

    public Point getOrigin() {
        return origin;
    }

    public PointF getPageSize() {
        return pageSize;
    }

    public Rect getBounds() {
        // Returns one shared Rect refilled on each call; a caller that keeps it must copy it.
        bounds.set(origin.x, origin.y, origin.x + scaledWidth, origin.y + scaledHeight);
        return bounds;
    }

    public RenderState getState() {
        return state;
    }

    /**
     * Cancels any earlier render and holds it in cancelledTasks, dropping the bitmap reference
     * without recycling it, then returns the new task unstarted, so the caller must execute it.
     */
    public RenderTask startPageRender() {
        if (pageRenderTask != null) {
            pageRenderTask.cancel();
            cancelledTasks.add(pageRenderTask);
            bitmap = null;
        }
        PageRenderTask render = new PageRenderTask(this, mCodec);
        RenderTask complete = new PageRenderCompleteTask(this, render, render);
        pageRenderTask = complete;
        return complete;
    }

    public ReaderHost getHost() {
        return host;
    }

    /**
     * Fits the page inside the area while keeping its aspect ratio: a 600x800 page in 1080x1920
     * has aspect 0.75, not below 0.5625, so the width becomes 1080 and the height 800 * 1080 / 600
     * = 1440.
     */
    public void fitToSize(int availableWidth, int availableHeight, int availableGap) {
        float pageAspect = pageSize.x / pageSize.y;
        float screenAspect = (float) availableWidth / availableHeight;
        if (pageAspect < screenAspect) {
            pageHeight = availableHeight;
            pageWidth = (int) (pageSize.x * pageHeight / pageSize.y);
        } else {
            pageWidth = availableWidth;
            pageHeight = (int) (pageSize.y * pageWidth / pageSize.x);
        }

    }

    /**
     * Mode 1 fits the whole page inside the area minus spacing on both sides, and any other mode
     * fits the width; both are multiplied by mSourceScale. Width 1080, spacing 20 and scale 2 give
     * scaledWidth 2080, and a 600x800 page then gets scaledHeight 2773.
     */
    public void layoutScaled(int displayMode, int availableWidth, int availableHeight, int availableSpacing, float mSourceScale) {
        if (displayMode == 1) {
            if (((float) pageHeight) / pageWidth >= ((float) availableHeight) / availableWidth) {
                scaledHeight = (int) ((availableHeight - (availableSpacing * 2)) * mSourceScale);
                scaledWidth = (int) (pageSize.x * scaledHeight / pageSize.y);
            } else {
                scaledWidth = (int) ((availableWidth - availableSpacing * 2) * mSourceScale);
                scaledHeight = (int) (pageSize.y * scaledWidth / pageSize.x);
            }
        } else {
            scaledWidth = (int) ((availableWidth - (availableSpacing * 2)) * mSourceScale);
            scaledHeight = (int) (pageSize.y * scaledWidth / pageSize.x);
        }

        // A new scale changes the grid, so every old key would point at the wrong cell; all tiles
        // are cancelled and their bitmaps returned before the grid is rebuilt.
        for (int i = 0; i < tileTasks.size(); ++i) {
            int key = tileTasks.keyAt(i);
            RenderTask task = tileTasks.get(key);
            task.cancel();
            cancelledTasks.add(task);
        }
        tileTasks.clear();
        for (int i = 0; i < tileBitmaps.size(); ++i) {
            int key = tileBitmaps.keyAt(i);
            Bitmap bm = tileBitmaps.get(key);
            mCodec.getBitmapPool().checkBitmap(bm);
        }
        tileBitmaps.clear();

        // Ceiling division: any remainder adds one partial tile at the right or bottom edge.
        tilesPerRow = scaledWidth / BitmapPool.TILE_WIDTH + ((scaledWidth % BitmapPool.TILE_WIDTH) == 0 ? 0 : 1);
        tilesPerColumn = scaledHeight / BitmapPool.TILE_HEIGHT + ((scaledHeight % BitmapPool.TILE_HEIGHT) == 0 ? 0 : 1);
    }

    public void setOrigin(Point o) {
        origin = o;
    }

    public void setState(RenderState s) {
        state = s;
    }

    /**
     * A rendered bitmap counts only if it is present and was made under the reader's current night
     * mode, so results from before a mode switch are rejected.
     */
    public boolean isValidBitmap(Bitmap value, boolean nightModeGot) {
        return value != null && nightModeGot == mCodec.getReader().isNightMode;
    }

    /**
     * Synchronized with setBitmap and recycleBitmap, so the base bitmap cannot be recycled
     * mid-draw. The bitmap is scaled by scaledWidth over its own width, so one 1080 wide at
     * scaledWidth 2160 draws at scale 2 and is then moved to the origin.
     */
    public synchronized boolean draw(Canvas canvas, Rect canvasBounds, Rect dest) {
        // 开始绘制
        if (bitmap == null) {
            // With no base bitmap, the whole canvas gets the reader's background color and no
            // tiles are drawn.
            canvas.drawColor(mCodec.getReader().bgColor);
        } else {
            float scale = scaledWidth / ((float) bitmap.getWidth());
            mMatrix.setTranslate(0, 0);
            mMatrix.postScale(scale, scale);
            mMatrix.postTranslate(origin.x, origin.y);
            canvas.drawBitmap(bitmap, mMatrix, paint);
        }

        //绘制瓷砖 tiles
        if (canvasBounds != null && scaledWidth > pageWidth && bitmap != null) {
            // Positions relative to origin, divided by tile size, kept to the page's tiles. Left
            // 1500 with origin.x -500 gives column 1.
            int firstCol = Math.max(0, (canvasBounds.left - origin.x) / BitmapPool.TILE_WIDTH);
            int lastCol = Math.min(tilesPerRow - 1, (canvasBounds.right - origin.x) / BitmapPool.TILE_WIDTH);
            int firstRow = Math.max(0, (canvasBounds.top - origin.y) / BitmapPool.TILE_HEIGHT);
            int lastRow = Math.min(tilesPerColumn - 1, (canvasBounds.bottom - origin.y) / BitmapPool.TILE_HEIGHT);
            // Tiles appear only when the page is zoomed past the base bitmap's width, adding
            // detail the stretched bitmap lacks.
            drawTiles(canvas, firstCol, lastCol, firstRow, lastRow);
            // Eviction uses the same range after drawing, so only tiles that scrolled out of view
            // are freed.
            evictTiles(firstCol, lastCol, firstRow, lastRow);
        }
        return true;
    }

    /**
     * Takes the smaller of the two axis ratios, since integer truncation can leave them slightly
     * different.
     */
    public float getScale() {
        return Math.min(scaledWidth / pageSize.x, scaledHeight / pageSize.y);
    }

    /**
     * If allocation fails while a base bitmap exists, that bitmap is recycled and allocation is
     * retried once; the result can still be null, and the page is then left with no base bitmap.
     */
    public Bitmap acquireBitmap() {
        Bitmap bm = allocBitmap();
        if (bm == null && bitmap != null) {
            bitmap.recycle();
            bitmap = null;
            bm = allocBitmap();
        }
        return bm;
    }

    public int getScaledWidth() {
        return scaledWidth;
    }

    /**
     * Recycles the previous base bitmap before taking the new one, under the same lock as draw.
     */
    public synchronized void setBitmap(Bitmap bm) {
        if (bitmap != null) bitmap.recycle();
        bitmap = bm;
    }

    public int getScaledHeight() {
        return scaledHeight;
    }

    public boolean hasBitmap() {
        return bitmap != null;
    }

    public int getLeft() {
        return origin.x;
    }

    /**
     * Until fitToSize runs, the base bitmap size equals the native page size truncated to ints.
     */
    public void setPage(int page) {
        pageIndex = page;
        pageSize = mCodec.getPageSize(pageIndex);
        pageWidth = (int) pageSize.x;
        pageHeight = (int) pageSize.y;
    }

    public int getTop() {
        return origin.y;
    }

    public void setOffsetX(int i) {
        offsetX = i;
    }

    public int getBottom() {
        return origin.y + scaledHeight;
    }

    public void setOffsetY(int i) {
        offsetY = i;
    }

    public int getRight() {
        return origin.x + scaledWidth;
    }

    /**
     * State goes back to NONE after the lock is released, which is one of the conditions
     * startBackgroundTask needs.
     */
    public void recycleBitmap() {
        synchronized (this) {
            if (bitmap != null) {
                bitmap.recycle();
            }
            bitmap = null;
        }
        setState(RenderState.NONE);
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    /**
     * Recycles the base bitmap, cancels the page render and all tile renders into cancelledTasks,
     * and returns the tile bitmaps to the pool. It then calls startBackgroundTask, which does
     * nothing if any render had been pending.
     */
    public void release() {
        recycleBitmap();

        if (pageRenderTask != null) {
            pageRenderTask.cancel();
            cancelledTasks.add(pageRenderTask);
            bitmap = null;
        }

        for (int i = 0; i < tileTasks.size(); ++i) {
            int key = tileTasks.keyAt(i);
            RenderTask task = tileTasks.get(key);
            task.cancel();
            cancelledTasks.add(task);
        }
        tileTasks.clear();
        for (int i = 0; i < tileBitmaps.size(); ++i) {
            int key = tileBitmaps.keyAt(i);
            Bitmap bm = tileBitmaps.get(key);
            mCodec.getBitmapPool().checkBitmap(bm);
        }
        tileBitmaps.clear();

        startBackgroundTask();
    }

    /**
     * Stores the flag only; isValidBitmap checks the reader's flag, not this field.
     */
    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
    }
}
