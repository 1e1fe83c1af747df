/*
 * Connects a PDF decoding engine and its on-screen views to a host reader through the IReader
 * contract. The host first calls setRootView, which builds the DocumentCodec and places a
 * scrolling or paging view in the given FrameLayout. It then calls openBook, which queues an open
 * task on the RenderTask executor, and sends numbered commands to doAction, with input in argv0
 * and an output Bundle in argv1. Events flow back to the host through myListener.callbackAction
 * with numeric codes. mCodec, mPageArray, mPageCount and openBookComplete are shared by the views,
 * background threads and tasks, and toFinish tears everything down in order.
 */
package com.Zalratec;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tencent.mtt.external.reader.IReader;
import com.tencent.mtt.external.reader.IReaderCallbackListener;
import com.tencent.mtt.external.reader.PDFOutlineData;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.concurrent.atomic.AtomicBoolean;

public class PDFReader implements IReader {

    private final String TAG = "PDFReader";

    /**
     * Error codes sent to the listener under the errcode key; PDF_GEN_ERR_CODE is the one that
     * openBookFailed and reportException send.
     */
    static public final int PDF_GEN_ERR_CODE = 30001;
    static public final int PDF_ILLEGALFILE = 30002;
    static public final int PDF_CODECOPENFAILED = 30003;
    static public final int PDF_PAGECOUNTZERO = 30004;
    static public final int PDF_PERMISSIONDENIED = 30005;
    static public final int PDF_ENCRYPTEDNOTSUPPORT = 300016;

    /**
     * Browse modes; mBrowserMode is static, so the chosen mode is shared by every PDFReader
     * instance and survives toFinish, with scrolling as the start value.
     */
    public static final int BROWSER_MODE_PAGE = 1;
    public static final int BROWSER_MODE_SCROLL = 2;
    private static final int UPDATE_PAGETOAST = 1;
    private static final int READER_PDF_TOAST = 1;
    private static int mBrowserMode = BROWSER_MODE_SCROLL;// 浏览模式

    /**
     * Sentinel kept in oldOrientation when there is no orientation to restore; enterPageMode
     * stores the activity's prior orientation only when it actually forces a new one.
     */
    private static final int ORIENTATION_NO_CHANGED = -2;
    private int oldOrientation = ORIENTATION_NO_CHANGED;
    public Activity myActivity;
    DocumentCodec mCodec;
    /**
     * Prefix joined directly to the library name in LoadLibrary, so it must be an absolute
     * directory path ending with a separator for System.load to accept the result.
     */
    public static String mLibsPath = "";
    // 回调监听
    IReaderCallbackListener myListener = null;

    /**
     * Host container, set by setRootView and cleared by toFinish; it is static, so it is shared
     * across instances.
     */
    public static FrameLayout myRootView = null;
    // 当前主视图、滚屏视图和翻页视图
    public BaseReaderView myMainView = null;
    public PdfPageView myScrollView = null;// 滚屏
    public PageView myPageView = null;// 翻页

    public TextView pageToast;


    /**
     * Page count and per-page objects read by getPageCnt, enterPageMode and action 333;
     * enterPageMode indexes mPageArray by the current page, so the array must be filled before the
     * book is marked complete.
     */
    int mPageCount;
    /**
     * Gates enterPageMode, getContent and getOutline; setRootView and toFinish both reset it to
     * false.
     */
    public boolean openBookComplete = false;
    /**
     * Cleared when openBook queues a new open task and set by terminateOpenBook during toFinish.
     */
    public AtomicBoolean forceQuit = new AtomicBoolean(false);

    // 是否为夜间模式
    public boolean isNightMode = false;

    // 跳转的偏移量
    public int mGotoPosition = 0;
    // 表示是否设置了跳转的偏移量
    public boolean mSetGotoPosition = false;

    /**
     * Opaque mid-grey ARGB background; action 15 replaces it, but it is pushed to the view only in
     * page mode.
     */
    public int bgColor = 0xff888888;

    public String mTempPath = null;

    public String mTitle = null;

    /**
     * The last task queued on the RenderTask executor, either OpenFileTask or OpenBookTask; it is
     * kept so terminateOpenBook can pull it from the queue if it has not started yet.
     */
    Runnable mOpenBookRunnable = null;
    PageView2[] mPageArray;

    /**
     * A Thread cannot be started twice, so the terminate methods drop these references and
     * getContent and getOutline build a fresh thread for each run.
     */
    private Thread mThreadExtractContent = null;
    private Thread mThreadGetOutline = null;

    /**
     * Stop requests for the text and outline threads; they are set by the terminate methods and
     * cleared just before a new thread starts.
     */
    public AtomicBoolean mStopGetContent = new AtomicBoolean(false);
    public AtomicBoolean mStopGetOutline = new AtomicBoolean(false);

    private SnapshotService mSnapshotService = null;

    /**
     * Cached outline entries; once this is non-null, getOutline answers from the cache instead of
     * starting OutlineThread.
     */
    volatile ArrayList mOutlineData = null;

    public static void LoadLibrary(String s) {
        System.load(mLibsPath + s);
    }

    /**
     * -1 means not yet known; getViewWidth and getViewHeight then fill them from the display, and
     * action 3 and the page-mode switches overwrite them.
     */
    private int mMainViewWidth = -1, mMainViewHeight = -1;

    public PDFReader() {
    }

    public void addPlugin(DexClassLoader loader, String className) {

    }

    public void cancelRenderQueue() {

    }

    /**
     * Dispatches host commands by number: argv0 carries the request, and argv1, when it is a
     * Bundle, receives the answer. Queries write flags into argv1 and return, while commands act
     * on the views, codec or services, mostly after null checks so a command sent before
     * setRootView is ignored.
     */
    @MainThread
    public void doAction(int action, Object argv0, Object argv1) {
        switch (action) {
            // Tells the host that zooming is supported.
            case 1:
                if (null != argv1 && argv1 instanceof Bundle) {
                    ((Bundle) argv1).putBoolean("scale", true);
                }
                break;
            // Resizes the main view. For a forced landscape activity the larger of the two sizes
            // becomes the width, so 1080 by 1920 becomes 1920 by 1080; for reverse portrait the
            // smaller becomes the width; any other orientation uses the values as given.
            case 3:
                if (argv0 instanceof Bundle) {
                    Bundle bundle = (Bundle) argv0;
                    if (null != myMainView) {
                        mMainViewWidth = bundle
                                .getInt("view_width");
                        mMainViewHeight = bundle
                                .getInt("view_height");

                        int orient = ORIENTATION_NO_CHANGED;
                        if (null == myActivity) {
                            orient = ORIENTATION_NO_CHANGED;
                        } else {
                            orient = myActivity.getRequestedOrientation();
                        }

                        if (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE == orient) {
                            mMainViewWidth = Math.max(
                                    bundle.getInt("view_width"),
                                    bundle.getInt("view_height"));
                            mMainViewHeight = Math.min(
                                    bundle.getInt("view_width"),
                                    bundle.getInt("view_height"));
                        } else if (ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT == orient) {
                            mMainViewWidth = Math.min(
                                    bundle.getInt("view_width"),
                                    bundle.getInt("view_height"));
                            mMainViewHeight = Math.max(
                                    bundle.getInt("view_width"),
                                    bundle.getInt("view_height"));
                        }

                        myMainView.onPageSizeChanged(mMainViewWidth,
                                mMainViewHeight);
                    }
                }
                break;
            // Records a start offset for the next open; -1 is treated as the start of the
            // document.
            case 7:
                if (null != argv0) {
                    if (argv0 instanceof Bundle) {
                        Bundle b = (Bundle) argv0;
                        mSetGotoPosition = true;
                        mGotoPosition = b.getInt("Position");
                        if (mGotoPosition == -1)
                            mGotoPosition = 0;
                    }
                }
                break;
            // Writes the main view's state into the host's output Bundle.
            case 8:
                if (null != myMainView) {
                    if (argv1 instanceof Bundle) {
                        Bundle bundle = (Bundle) argv1;
                        myMainView.saveState(bundle);
                    }
                }
                break;
            // The new colour is always stored in bgColor when a view exists, but it is applied to
            // the view only in page mode.
            case 15:
                if (argv0 instanceof Bundle) {
                    Bundle b = (Bundle) argv0;
                    if (null != myMainView) {
                        if (b.containsKey("bgColor")) {
                            bgColor = b.getInt("bgColor");
                            if (mBrowserMode == BROWSER_MODE_PAGE) {
                                myMainView.setColor(b
                                        .getInt("bgColor"));
                            }
                        }
                    }
                }
                break;
            // argv1为Bundle时为查询，否则在翻页与滚屏模式间切换
            case 22:
                // A query answers support and breaks out of the switch here, so it never toggles
                // the mode.
                if (null != argv1 && argv1 instanceof Bundle) {
                    ((Bundle) argv1).putBoolean("support", true);
                    break;
                }
                if (mBrowserMode != BROWSER_MODE_PAGE) {
                    enterPageMode();
                } else {
                    exitPageMode();
                }
                break;
            // The bitmap is copied as an immutable ARGB_8888 image so the view keeps its own
            // pixels apart from the host's; any Throwable, including running out of memory, is
            // reported instead of propagated.
            case 31:
                try {
                    if (null != myMainView) {
                        if (argv0 instanceof Bitmap) {
                            Bitmap bitmap = (Bitmap) argv0;
                            myMainView.setHandleImage(bitmap.copy(Bitmap.Config.ARGB_8888,
                                    false));
                        }
                    }

                } catch (Throwable e) {
                    reportException(e);
                    e.printStackTrace();
                }
                break;
            case 33:
                myMainView.exitSelectMode();
                break;
            // Sets the top and bottom margins of the main view; the scroll-support query is
            // answered even when there is no main view yet.
            case 58:
                if (argv0 != null && argv0 instanceof Bundle) {
                    Bundle data = (Bundle) argv0;
                    if (null != myMainView) {

                        if (data.containsKey("extra_title_height")) {
                            int headerHeight = data
                                    .getInt("extra_title_height");
                            myMainView.setTopMargin(headerHeight);
                        }
                    }
                    if (data.containsKey(
                            "extra_scroll_query_support")) {
                        if (null != argv1 && argv1 instanceof Bundle)
                            ((Bundle) argv1).putBoolean(
                                    "extra_supported",
                                    true);
                    }
                    if (null != myMainView) {
                        if (data.containsKey("extra_bottom_height")) {
                            int bottomHeight = data
                                    .getInt("extra_bottom_height");
                            myMainView.setBottomMargin(bottomHeight);
                        }
                    }

                }
                break;
            // Starts or stops text extraction; see getContent.
            case 201:
                if (null != mCodec) {
                    getContent();
                }
                break;
            // Jumps only when jumppage is present and true; progress is passed to setPage as the
            // page index.
            case 307: {
                if (null != argv0 && argv0 instanceof Bundle) {
                    Bundle bundle = (Bundle) argv0;
                    if (bundle.containsKey("progress")) {
                        if (bundle.containsKey("jumppage") && bundle.getBoolean("jumppage")) {
                            myMainView.setPage(bundle.getInt("progress"));
                        }
                    }
                }

            }
            break;
            // 通知开启文档目录功能
            case 308:
                if (null != mCodec) {
                    getOutline();
                }
                break;
            // 通知加密文档的密码
            case 309: {
                boolean ret = false;
                if (null != mCodec && null != argv0 && argv0 instanceof Bundle) {
                    Bundle bundle = (Bundle) argv0;
                    if (bundle
                            .containsKey("pwd")) {
                        String pswStr = bundle
                                .getString("pwd");
                        if (mCodec.authenticatePassword(pswStr)) {
                            if (mCodec.getPageCount() > 0) {
                                mOpenBookRunnable = new OpenBookTask(
                                        PDFReader.this);
                                // create task and add to queue
                                RenderTask.executor().execute(
                                        mOpenBookRunnable);
                                ret = true;
                            }
                        }

                    }
                }
                if (argv1 instanceof Bundle)
                    ((Bundle) argv1).putBoolean(
                            "validpass",
                            ret);
            }
            break;
            // argv0 must be a non-null Boolean; false clears the search highlights and true does
            // nothing.
            case 310:
                if (!((Boolean) argv0).booleanValue()) {
                    if (null != myScrollView) {
                        myScrollView.clearSearch();
                    }
                }
                break;
            // 是否支持查找
            case 311:
                ((Bundle) argv1).putBoolean("findSupport", true);
                break;
            // 是否支持加密文档
            case 312:
                if (argv1 instanceof Bundle) {
                    ((Bundle) argv1).putBoolean("encryptEnabled", true);
                }
                break;
            // Creates the snapshot service only when both sizes are given; later calls do nothing
            // until action 315 stops the service.
            case 313:
                if (argv0 instanceof Bundle) {
                    int width = 0;
                    int height = 0;
                    Bundle bundle = (Bundle) argv0;
                    if (bundle.containsKey("snapshot_width") && bundle.containsKey("snapshot_height")) {
                        width = bundle.getInt("snapshot_width");
                        height = bundle.getInt("snapshot_height");
                        initSnapshotService(width, height);
                    }
                }
                break;
            // Each index in argv0 is queued for a snapshot; see generateSnapshot for the range
            // check.
            case 314:
                if (argv0 instanceof int[]) {
                    int[] pages = (int[]) argv0;
                    generateSnapshot(pages);
                }
                break;
            case 315:
                stopSnapshotService();
                break;
            // 关键字查找
            case 321: {
                Bundle data = (Bundle) argv0;
                String str = data
                        .getString("find_text");
                if (!TextUtils.isEmpty(str)) {
                    if (null != myScrollView) {
                        myScrollView.startSearch(str);
                    }
                } else {
                    if (null != myScrollView) {
                        myScrollView.clearSearch();
                    }
                }
            }
            break;
            case 322:
                if (null != myScrollView) {
                    myScrollView.nextMatch();
                }
                break;
            case 323:
                if (null != myScrollView) {
                    myScrollView.previousMatch();
                }
                break;
            // Renders one page to a bitmap off the main thread; missing keys default to page 0 and
            // to a size of 0 by 0.
            case 331:
                if (null != mCodec && argv0 instanceof Bundle) {
                    Bundle b = (Bundle) argv0;
                    int startpage = b.getInt("startpage", 0);
                    int pageWidth = b.getInt("width", 0);
                    int pageHeight = b.getInt("height", 0);
                    PageBitmapTask requestPage = new PageBitmapTask(PDFReader.this, mCodec, pageWidth, pageHeight, startpage);

                    new PageBitmapAsyncTask(PDFReader.this, requestPage, requestPage).execute();
                }
                break;
            case 332:
                if (null != argv1 && argv1 instanceof Bundle) {
                    ((Bundle) argv1).putBoolean("can_page2bmp", true);
                }
                break;
            // Reports scaled page sizes for the half-open range [startpage, endpage). A missing,
            // negative or reversed range falls back to 0 through mPageCount. For example,
            // startpage 2 and endpage 5 in a 4-page book give arrays of length 3, filled for pages
            // 2 and 3, with the last entry left at 0 because the loop stops at the last page.
            case 333:
                if (null != argv1 && argv1 instanceof Bundle) {
                    Bundle request = (Bundle) argv0;
                    Bundle b = (Bundle) argv1;
                    int startpage = request.getInt("startpage", -1);
                    int endpage = request.getInt("endpage", -1);
                    if (startpage < 0 || endpage < 0 || endpage < startpage) {
                        startpage = 0;
                        endpage = mPageCount;
                    }

                    int pageCount = endpage - startpage;
                    int[] pageWidthArray = new int[pageCount];
                    int[] pageHeightArray = new int[pageCount];
                    // 只取请求范围内且存在的页面尺寸
                    for (int i = 0; i < pageCount && startpage + i < mPageCount; i++) {
                        PageView2 page = mPageArray[startpage + i];
                        pageWidthArray[i] = page.getScaledWidth();
                        pageHeightArray[i] = page.getScaledHeight();
                    }

                    b.putInt("startpage", startpage);
                    b.putInt("endpage", endpage);
                    b.putIntArray("page_width_arr", pageWidthArray);
                    b.putIntArray("page_height_arr", pageHeightArray);
                }
                break;
            case 10000: {
                String version = "9.9.0.5";
                if ("9.9.0.5".startsWith("%QUAVIZA")) {
                    version = "9.9.9999";
                }
                if (null != argv1 && argv1 instanceof Bundle)
                    ((Bundle) argv1).putString("version", version);
            }
            break;
            case 10001:
                if (null != argv1 && argv1 instanceof Bundle)
                    ((Bundle) argv1).putString("name", "PDFReader");
                break;
            // Any mode value other than BROWSER_MODE_SCROLL selects page mode; resetMainView then
            // swaps in the matching cached view.
            case 10002:
                if (null != argv0 && argv0 instanceof Bundle) {
                    Bundle bundle = (Bundle) argv0;
                    if (bundle.getInt("mode") == BROWSER_MODE_SCROLL) {
                        mBrowserMode = BROWSER_MODE_SCROLL;
                    } else {
                        mBrowserMode = BROWSER_MODE_PAGE;
                    }
                    resetMainView();
                }
                break;
            // 是否处理返回键
            case 20000:
                // In page mode, back returns to scrolling and is reported as handled; in scroll
                // mode the host handles it.
                if (null != argv1 && argv1 instanceof Bundle) {
                    if (mBrowserMode == BROWSER_MODE_PAGE) {
                        exitPageMode();
                        ((Bundle) argv1).putBoolean("handleBack", true);
                    } else {
                        ((Bundle) argv1).putBoolean("handleBack", false);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Forwards a page-position Bundle with code READER_PDF_TOAST.
     */
    public void doPDFToast(Bundle bundle) {
        if (null != myListener) {
            myListener.callbackAction(READER_PDF_TOAST, bundle, null);
        }
    }

    /**
     * Switches to the paging view once the book is open. The activity is turned landscape for a
     * page wider than tall and portrait otherwise. If it is already in that orientation,
     * oldOrientation is set to the sentinel so exitPageMode will not restore anything. The stored
     * view size is then reordered so its longer side follows the display's longer side; for
     * example, 1080 by 1920 on a 1920 by 1080 display becomes width 1920 and height 1080.
     */
    @SuppressLint("WrongConstant")
    public synchronized void enterPageMode() {
        if (openBookComplete && null != mCodec) {
            mBrowserMode = BROWSER_MODE_PAGE;

            // Read before resetMainView replaces the view, so the new view can open on the same
            // page; the page's own width and height decide the orientation.
            int position = myMainView.getCurrentPage();

            oldOrientation = myActivity.getRequestedOrientation();
            PointF pageSize = mPageArray[position].getPageSize();

            if (null != mCodec) {
                if (pageSize.x > pageSize.y
                        && oldOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    myActivity
                            .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else if (pageSize.x <= pageSize.y
                        && oldOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    myActivity
                            .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    oldOrientation = ORIENTATION_NO_CHANGED;
                }
            }
            int screenWidth = myActivity.getWindowManager()
                    .getDefaultDisplay().getWidth();
            int screenHeight = myActivity.getWindowManager()
                    .getDefaultDisplay().getHeight();

            int maxSize = Math.max(mMainViewWidth, mMainViewHeight);
            int minSize = Math.min(mMainViewWidth, mMainViewHeight);

            if (screenWidth > screenHeight) {
                mMainViewWidth = maxSize;
                mMainViewHeight = minSize;
            } else {
                mMainViewWidth = minSize;
                mMainViewHeight = maxSize;
            }

            // The replacement view gets the shared page array and the saved page, and any text
            // selection is dropped.
            resetMainView();
            myMainView.setPages(mPageArray);
            myMainView.setPage(position);
            exitSelectMode();
        }
    }

    /**
     * Asks the host to show selection mode (code 22); exitSelectMode sends 23.
     */
    public void enterSelectMode() {
        if (null != myListener) {
            myListener.callbackAction(22, null, null);
        }
    }

    /**
     * Returns to scrolling, restoring the orientation only if enterPageMode changed it, and
     * reorders the view size the same way enterPageMode does. The current page is read before the
     * view is replaced.
     */
    public synchronized void exitPageMode() {
        mBrowserMode = BROWSER_MODE_SCROLL;

        if (oldOrientation != ORIENTATION_NO_CHANGED) {
            myActivity.setRequestedOrientation(oldOrientation);
        }

        int screenWidth = myActivity.getWindowManager().getDefaultDisplay()
                .getWidth();
        int screenHeight = myActivity.getWindowManager().getDefaultDisplay()
                .getHeight();

        int maxSize = Math.max(mMainViewWidth, mMainViewHeight);
        int minSize = Math.min(mMainViewWidth, mMainViewHeight);

        if (screenWidth > screenHeight) {
            mMainViewWidth = maxSize;
            mMainViewHeight = minSize;
        } else {
            mMainViewWidth = minSize;
            mMainViewHeight = maxSize;
        }

        int pageNum = myMainView.getCurrentPage();
        resetMainView();
        myMainView.setPages(mPageArray);
        myMainView.setPage(pageNum);
    }

    public void exitSelectMode() {
        if (null != myListener) {
            myListener.callbackAction(23, null, null);
        }
    }

    /**
     * mSnapshotService must already exist from action 313, because it is dereferenced for each
     * index; indices below 0 or at or beyond its page count are skipped.
     */
    public void generateSnapshot(int[] pages) {
        if (pages != null) {
            for (int i : pages) {
                if (i >= 0 && i < mSnapshotService.getPageCount()) {
                    mSnapshotService.requestPage(i);
                }
            }
        }
    }

    /**
     * Runs as a toggle. If an extraction thread is still alive, it is told to stop, the host gets
     * code 207 and no new run starts. If the thread has finished, its reference is dropped and a
     * new run starts.
     */
    @SuppressWarnings("deprecation")
    public void getContent() {
        if (openBookComplete) {
            if (mThreadExtractContent != null) {
                if (mThreadExtractContent.isAlive()) {
                    // 先发送停止取字的命令，再立即通知finish结束
                    terminateGetContent();
                    myListener.callbackAction(207,
                            null, null);
                    return;
                } else {
                    terminateGetContent();
                }
            }

            // Every path reaching here leaves the field null, so a new TextExporter is always
            // built; beginUse is called on the codec before each new thread.
            if (mThreadExtractContent == null) {
                mCodec.beginUse();
                mThreadExtractContent = new TextExporter(PDFReader.this);
            }

            // Cleared before starting so the flag left by the last terminate does not stop the new
            // thread at once.
            mStopGetContent.set(false);
            mThreadExtractContent.start();
        }
    }

    public BaseReaderView getMainView() {
        return myMainView;
    }

    /**
     * Same toggle as getContent: an alive outline thread is stopped and nothing else happens.
     * Otherwise a cached outline is sent at once with code 205, after marking the entry for the
     * current page, or a new OutlineThread is started to build it.
     */
    @SuppressWarnings("deprecation")
    public void getOutline() {
        if (openBookComplete) {
            if (mThreadGetOutline != null) {
                if (mThreadGetOutline.isAlive()) {
                    terminateGetOutline();
                    return;
                } else {
                    terminateGetOutline();
                }
            }

            if (mOutlineData != null) {
                resetHighlightOutline();

                myListener.callbackAction(205,
                        mOutlineData, null);
            } else {
                if (mThreadGetOutline == null) {
                    mThreadGetOutline = createGetOutlineThread();
                }

                mStopGetOutline.set(false);
                mThreadGetOutline.start();
            }
        }
    }

    public int getPageCnt() {
        return mPageCount;
    }

    public String getVersion() {
        return null;
    }

    public void hideSelectMenu() {
        if (null != myListener) {
            myListener.callbackAction(21, null, null);
        }
    }

    /**
     * Only the first call builds the service. The page count is reported with code 208 only if
     * configure succeeds, but the service is started either way. Other sizes are ignored until
     * stopSnapshotService clears the field.
     */
    public void initSnapshotService(int width, int height) {
        if (mSnapshotService == null) {
            mSnapshotService = new SnapshotService(mCodec);
            boolean res = mSnapshotService.configure(width, height);
            if (res) {
                Bundle param = new Bundle();
                param.putInt("snapshot_count", mSnapshotService.getPageCount());
                myListener.callbackAction(208, param, null);
            }
            mSnapshotService.start();

        }
    }

    /**
     * With no view the document counts as being at the top.
     */
    public boolean isDocumentTop() {
        return (null == myMainView) || (myMainView.isAtTop());
    }

    public void notifyCanDisplay() {
        if (null != myListener) {
            myListener.callbackAction(12, null, null);
        }
    }

    public void notifyContainOutline(boolean bflag) {
        if (null != myListener) {
            Bundle b = new Bundle();
            b.putBoolean("bflag", bflag);
            myListener.callbackAction(204, b,
                    null);
        }

    }

    /**
     * Sends code 19 with the error code and whether the file was recognised as a PDF. For an
     * unrecognised file, a second code 19 message follows with errcode -101, the message and
     * category UNEXPECTEDFILE. Both messages carry the original code as the third argument.
     */
    public void notifyErrorCode(int code, String errorMsg, boolean isUnknownType) {
        if (null != myListener) {
            Bundle bundle = new Bundle();
            bundle.putInt("errcode", code);
            bundle.putString("realtype", isUnknownType ? "unknown" : "pdf");
            myListener.callbackAction(
                    19, bundle, code);

            if (isUnknownType) {
                Bundle errBundle = new Bundle();
                errBundle.putInt("errcode", -101);
                errBundle.putString("errmsg", errorMsg);
                errBundle.putString("category", "UNEXPECTEDFILE");
                myListener.callbackAction(
                        19, errBundle, code);

            }

        }
    }

    public void notifyScrollThumbRatio(float ratio) {
        if (null != myListener) {
            myListener.notifyScrollThumbRatio(ratio);
        }
    }

    /**
     * Delivers a finished snapshot to the host as code 209 with the page index and bitmap.
     */
    public void notifySnapshotReady(int pageIndex, Bitmap bitmap) {
        if (null != myListener) {
            myListener.callbackAction(209, pageIndex, bitmap);
        }
    }

    /**
     * Gesture and scroll events from the views are passed to the listener unchanged when one is
     * set.
     */
    public void onScaleBegin(float scale) {
        if (null != myListener) {
            myListener.onScaleBegin(scale);
        }
    }

    public void onScaleEnd(float scale) {
        if (null != myListener) {
            myListener.onScaleEnd(scale);
        }
    }

    public void onScroll(float v) {
        if (null != myListener) {
            myListener.onScroll(v);
        }
    }

    public void onScrollBegin(float v) {
        if (null != myListener) {
            myListener.onScrollBegin(v);
        }
    }

    public void onScrollEnd(float v) {
        if (null != myListener) {
            myListener.onScrollEnd(v);
        }
    }

    /**
     * Scroll details go to the host as code 50.
     */
    public void onScrollInfo(Bundle b) {
        if (null != myListener) {
            myListener.callbackAction(50, b, null);
        }
    }

    public void onSingleTap(int x, int y) {
        if (null != myListener) {
            myListener.onSingleTap(x, y);
        }
    }

    /**
     * mCodec is null here only when setRootView failed to build it, which is reported as an open
     * failure. Otherwise forceQuit is cleared and an OpenFileTask is queued on the RenderTask
     * executor, so opening never runs on the caller's thread.
     */
    public synchronized void openBook(String path, String key) {
        if (mCodec == null) {
            openBookFailed("null codec");
        } else {
            forceQuit.set(false);
            mOpenBookRunnable = new OpenFileTask(PDFReader.this, path);

            if (mOpenBookRunnable != null) {
                RenderTask.executor().execute(mOpenBookRunnable);
            }
        }
    }

    /**
     * The host hears of the failure twice: through openBookFailed and then as error
     * PDF_GEN_ERR_CODE with realtype pdf.
     */
    public void openBookFailed(String errMsg) {
        // 通知上层，打开失败的消息
        if (null != myListener) {
            myListener.openBookFailed();
            notifyErrorCode(PDF_GEN_ERR_CODE, errMsg, false);
        }
    }

    @Override
    public void setActivity(Activity activity) {
        myActivity = activity;
    }

    /**
     * Reports the current match index and the match total as code 101.
     */
    @MainThread
    public void setFindResult(int position, int size) {
        if (null != myListener) {
            Bundle bundle = new Bundle();
            bundle.putInt("find_curIdx", position);
            bundle.putInt("find_total", size);
            myListener.callbackAction(101,
                    bundle, null);
        }
    }

    /**
     * Sets the static prefix used by LoadLibrary, so it must be called before any native library
     * is loaded.
     */
    public void setLibsPath(String path, String tempPath) {
        mLibsPath = path;
        mTempPath = tempPath;
    }

    public void setListener(IReaderCallbackListener listener) {
        myListener = listener;
    }

    @Override
    public void setMainView(View view) {
    }

    /**
     * The argument is ignored: night mode is always forced off and pushed to the view.
     */
    public void setNightMode(boolean bEnable) {
        // 夜间模式始终关闭
        isNightMode = false;
        if (null != myMainView) {
            myMainView.setNightMode(isNightMode);
        }
    }

    /**
     * pageNum is zero-based and is sent one-based. On the last page of a document with more than
     * one page, code 14 goes out first; for example, pageNum 9 of 10 sends 14 and then cur_page
     * 10. A one-page document never sends 14.
     */
    @MainThread
    public void setPageToast(int pageNum, int pageCount) {
        if (pageCount > 1 && (pageNum + 1) == pageCount) {
            myListener.callbackAction(14, null, null);
        }

        Bundle bundle = new Bundle();
        bundle.putInt("cur_page", pageNum + 1);// 传过去的是从1开始算的
        bundle.putInt("page_count", pageCount);

        doPDFToast(bundle);
    }

    /**
     * Builds the codec once; if construction throws, the error is reported and the method returns
     * with mCodec still null, so a later openBook fails. It then marks the book as not open, picks
     * or reuses the view for the current mode, sizes it and attaches it to the given container.
     */
    @Override
    public synchronized void setRootView(View fmlayout) {

        try {
            if (mCodec == null) {
                mCodec = new DocumentCodec(this);
            }

        } catch (RuntimeException e) {
            reportException(e);
            return;
        } catch (Error e) {
            reportException(e);
            return;
        }

        openBookComplete = false;
        myRootView = (FrameLayout) fmlayout;

        if (myMainView == null) {
            if (mBrowserMode == BROWSER_MODE_SCROLL) {// 滚屏
                if (myScrollView == null)
                    myScrollView = new PdfPageView(this, mCodec);
                myMainView = myScrollView;
            } else {// 翻屏
                if (myPageView == null)
                    myPageView = new PageView(this, mCodec);
                myMainView = myPageView;
            }

            FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER_HORIZONTAL);
            myMainView.setLayoutParams(param);
        } else {
            // An existing view keeps its own layout params but is forced to fill its parent.
            ViewGroup.LayoutParams param = myMainView.getLayoutParams();
            param.width = ViewGroup.LayoutParams.MATCH_PARENT;
            param.height = ViewGroup.LayoutParams.MATCH_PARENT;
            myMainView.setLayoutParams(param);
        }

        myMainView.setViewSize(getViewWidth(), getViewHeight());

        // A View can have only one parent and addView throws if it already has one, so the view is
        // detached from any earlier FrameLayout first.
        ViewParent parent = myMainView.getParent();
        if (parent != null) {
            if (parent instanceof FrameLayout) {
                ((FrameLayout) parent).removeView(myMainView);
            }
        }
        myRootView.addView(myMainView);
    }

    /**
     * Tells the host whether the window should keep handling gestures (code 24).
     */
    @Override
    public void setWindowNeedGresture(boolean needGresture) {
        if (null != myListener) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("bflag", needGresture);
            myListener.callbackAction(24, bundle, null);
        }
    }

    /**
     * Sends the selection bounds and text as code 20 so the host can place its menu.
     */
    public void showSelectMenu(Rect pt, String selectString) {
        if (null != myListener) {
            Bundle bundle = new Bundle();
            bundle.putInt("left", pt.left);
            bundle.putInt("top", pt.top);
            bundle.putInt("right", pt.right);
            bundle.putInt("bottom", pt.bottom);
            bundle.putString("selectContent", selectString);
            myListener.callbackAction(20, bundle, null);
        }
    }

    /**
     * Clearing the field lets a later initSnapshotService create and configure a new service.
     */
    public void stopSnapshotService() {
        if (null != mSnapshotService) {
            mSnapshotService.stop();
            mSnapshotService = null;
        }
    }

    /**
     * Errors sent with code 210 and not 19, so they do not reach the host as open failures.
     */
    public void reportErr(int errcode, String errmsg) {
        if (null != myListener) {
            Bundle bundle = new Bundle();
            bundle.putInt("errcode", errcode);
            bundle.putString("errmsg", errmsg);
            myListener.callbackAction(210, bundle, null);
        }
    }

    /**
     * Builds one string from the message followed by every stack frame as
     * [index]class.method(file:line), with no separator between frames; for example,
     * [0]a.B.run(B.java:12)[1]... . The result is sent through reportErr as PDF_GEN_ERR_CODE.
     */
    public void reportException(Throwable e) {
        StackTraceElement[] stackArray = e.getStackTrace();
        Formatter fmt = new Formatter();
        fmt.format("%s", e.getMessage());
        int length = stackArray.length;
        if (stackArray != null) {
            for (int ii = 0; ii < length; ++ii)
                fmt.format("[%d]%s.%s(%s:%d)", ii,
                        stackArray[ii].getClassName(),
                        stackArray[ii].getMethodName(),
                        stackArray[ii].getFileName(),
                        stackArray[ii].getLineNumber());
        }
        reportErr(PDF_GEN_ERR_CODE, fmt.toString());
        fmt.close();
    }

    /**
     * Converts a page position into a whole percent; page 3 of 12 gives 25. count must be
     * non-zero, or the division throws ArithmeticException.
     */
    public void sendGetContentProgress(int pagenum, int count) {
        // 更新进度条
        if (null != myListener) {
            int pos = pagenum * 100 / count;
            myListener.callbackAction(203, pos,
                    null);
        }
    }

    /**
     * Teardown order: the pending open task is pulled off the queue first, then the extraction,
     * outline and snapshot work is stopped, and the view is detached and cleared. The codec is
     * then closed by a task on the same RenderTask executor, after any work already queued there.
     * Host references are dropped last.
     */
    public synchronized void toFinish() {
        terminateOpenBook();
        openBookComplete = false;

        terminateGetContent();
        terminateGetOutline();

        stopSnapshotService();

        if (myRootView != null) {
            if (myMainView != null) {
                if (myMainView.getParent() == myRootView)
                    myRootView.removeView(myMainView);
                myMainView.clear();
                myMainView = null;
            }
            myRootView = null;
        }

        if (mCodec != null) {
            RenderTask.executor().execute(new CloseCodecTask(PDFReader.this));
        }

        myActivity = null;
        myListener = null;
        myMainView = null;
        pageToast = null;
    }

    // ------------------------------------------------------------
    private void resetHighlightOutline() {
        if ((mOutlineData == null) || (mOutlineData.isEmpty())) return;

        int currPage = 0;
        if (myMainView != null)
            currPage = myMainView.getCurrentPage();
        int page = -1;
        int currentIndex = -1;
        for (Object obj : mOutlineData) {
            PDFOutlineData oData = (PDFOutlineData) obj;
            oData.setCurrOutline(false);

            page = oData.getPage();
            if (page <= currPage) {
                currentIndex = mOutlineData.indexOf(oData);
            }
        }

        if ((currentIndex < 0) || (currentIndex >= mOutlineData.size())) return;

        PDFOutlineData tmpData = (PDFOutlineData) mOutlineData.get(currentIndex);
        tmpData.setCurrOutline(true);
    }

    /**
     * Needs both a root and an activity, or does nothing. It swaps the cached view for the current
     * mode into the root at child index 0, so any other children of the root draw over it. A
     * NullPointerException during the swap is reported to the host instead of thrown.
     */
    private void resetMainView() {
        if ((myRootView == null) || (myActivity == null))
            return;

        try {

            if (null != myMainView) {
                myRootView.removeView(myMainView);
            }

            if (mBrowserMode == PDFReader.BROWSER_MODE_SCROLL) {
                if (null == myScrollView)
                    myScrollView = new PdfPageView(this, mCodec);
                myMainView = myScrollView;
            } else {
                if (null == myPageView)
                    myPageView = new PageView(this, mCodec);
                myMainView = myPageView;
            }

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL);
            myMainView.setLayoutParams(params);

            int screenWidth = getViewWidth();
            int screenHeight = getViewHeight();
            myMainView.setViewSize(screenWidth, screenHeight);
            myRootView.addView(myMainView, 0);
        } catch (NullPointerException e) {
            e.printStackTrace();
            reportException(e);
        }

    }

    /**
     * Filled lazily from the display the first time; it stays -1 while there is no activity.
     */
    private int getViewWidth() {
        if (mMainViewWidth == -1) {
            if (null != myActivity)
                mMainViewWidth = myActivity.getWindowManager()
                        .getDefaultDisplay().getWidth();
        }
        return mMainViewWidth;
    }

    private int getViewHeight() {
        if (mMainViewHeight == -1) {
            if (null != myActivity)
                mMainViewHeight = myActivity.getWindowManager()
                        .getDefaultDisplay().getHeight();
        }
        return mMainViewHeight;
    }

    // ------------------------------------------------------------------------

    // 中止取字线程
    @SuppressWarnings("deprecation")
    private boolean terminateGetContent() {
        if (mThreadExtractContent == null)
            return false;
        mStopGetContent.set(true);
        mThreadExtractContent = null;
        return true;
    }

    // 中止取大纲线程
    @SuppressWarnings("deprecation")
    private boolean terminateGetOutline() {
        if (mThreadGetOutline == null)
            return false;
        mStopGetOutline.set(true);
        mThreadGetOutline = null;
        return true;
    }

    /**
     * Removing the runnable only takes effect if it has not started; forceQuit is set either way,
     * and the result is always true.
     */
    private boolean terminateOpenBook() {
        forceQuit.set(true);
        RenderTask.executor().remove(mOpenBookRunnable);
        return true;
    }

    /**
     * beginUse is called on the codec before each outline thread is built, the same as for text
     * extraction.
     */
    private Thread createGetOutlineThread() {
        mCodec.beginUse();
        return new OutlineThread(PDFReader.this,
                "outlinethread");
    }

    /**
     * Returns the first bytes of the file, up to 20, decoded as UTF-8, or null for an empty file.
     * A missing file or a read error yields a fixed message string instead of an exception, so
     * callers must tell those strings apart from a real header. The stream is closed in finally on
     * every path.
     */
    final String getPDFHeader(String strPath) {
        FileInputStream in = null;
        try {
            File file = new File(strPath);
            if (file != null) {
                in = new FileInputStream(file);
                if (in != null) {
                    byte[] headBuff = new byte[20];
                    int read = in.read(headBuff);
                    if (read > 0) {
                        return new String(headBuff, 0, read, "utf-8");
                    }
                }
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return "getPDFHeader file not found";
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return "getPDFHeader ioexception";
        } finally {
            if (null != in) {
                try {
                    in.close();
                    in = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

}
