/*
 * Gives each test a laid-out Activity and a PDFReader set up through the same calls a host makes,
 * and records every listener call. It also offers helpers for waiting, touch input, test PDFs and
 * pixel counts. Work started by doAction lands on the main looper, the single-thread render
 * executor and the AsyncTask pool, so settle() polls all three until they stay idle, while
 * waitFor() polls a condition under a time limit. Callbacks can arrive on background threads, so
 * the calls list is touched only inside synchronized methods.
 */
package com.Zalratec;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.tencent.mtt.external.reader.IReaderCallbackListener;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host: an Activity with a FrameLayout, a PDFReader driven through doAction, and a
 * listener that records every call it gets.
 */
class Host implements IReaderCallbackListener {

    /** One listener call: a callbackAction code, or the name of another listener method. */
    record Call(String name, int code, Object arg, Object extra) {
        /**
         * Meaningful only for callbackAction calls whose arg is a Bundle; for other calls the cast
         * fails.
         */
        Bundle bundle() {
            return (Bundle) arg;
        }
    }

    /**
     * Appended to by record() from any thread and read through calls(...) and clear(), all
     * synchronized on this Host.
     */
    final List<Call> calls = new ArrayList<Call>();
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final FrameLayout root = new FrameLayout(activity);
    final PDFReader reader = new PDFReader();
    final File tempDir;

    Host() throws IOException {
        activity.setContentView(root);
        idle();
        // createTempFile reserves a unique name; deleting that file and making a directory under
        // the same name gives each Host its own libs directory.
        tempDir = File.createTempFile("reader", "");
        tempDir.delete();
        tempDir.mkdir();
        // Action 10002 with the scroll mode goes out before the reader has an activity, listener
        // or root view. The size action comes last, once the root is attached and laid out.
        reader.doAction(10002, bundle("mode", PDFReader.BROWSER_MODE_SCROLL), null);
        reader.setActivity(activity);
        reader.setListener(this);
        reader.setLibsPath("", tempDir.getPath());
        reader.setRootView(root);
        reader.doAction(3, bundle("view_width", root.getWidth(), "view_height", root.getHeight()), null);
    }

    /** Opens the book and draws until its pages show. */
    Host open(File pdf) {
        reader.openBook(pdf.getPath(), null);
        // waitFor() idles the main looper while it polls, since the reader marks the book open
        // from posted work.
        waitFor(() -> reader.openBookComplete);
        show();
        return this;
    }

    /**
     * Builds a Bundle from alternating keys and values. Integer goes in with putInt, Boolean with
     * putBoolean, and anything else is cast to String, so bundle("view_width", 720, "a", true)
     * gives {view_width=720, a=true}. An odd argument count throws ArrayIndexOutOfBoundsException.
     */
    static Bundle bundle(Object... keyValues) {
        Bundle b = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) {
            Object value = keyValues[i + 1];
            if (value instanceof Integer) {
                b.putInt((String) keyValues[i], (Integer) value);
            } else if (value instanceof Boolean) {
                b.putBoolean((String) keyValues[i], (Boolean) value);
            } else {
                b.putString((String) keyValues[i], (String) value);
            }
        }
        return b;
    }

    /** Sends an action with a fresh Bundle as argv1 and returns that Bundle. */
    Bundle action(int code, Object argv0) {
        Bundle answer = new Bundle();
        // The answer Bundle is returned after settle(), so values the reader fills in from posted
        // or background work are present. It stays empty if the action writes nothing.
        reader.doAction(code, argv0, answer);
        settle();
        return answer;
    }

    /** Sends an action with no argv1, as a host does for a command. */
    void send(int code, Object argv0) {
        reader.doAction(code, argv0, null);
        settle();
    }

    Bitmap draw() {
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        return screen;
    }

    /** Draws, lets the page renders that the draw started finish, and draws again. */
    Bitmap show() {
        settle();
        draw();
        settle();
        return draw();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean idle(ThreadPoolExecutor executor) {
        // The two reads are separate, so a task passing from the queue to a worker can slip
        // between them; settle() covers this by requiring several quiet rounds in a row.
        return executor.getActiveCount() == 0 && executor.getQueue().isEmpty();
    }

    /** Runs the main looper until it, the render executor and the AsyncTask pool are all idle. */
    static void settle() {
        // Three consecutive rounds, about 5 ms apart, must find the looper and both executors
        // idle, and any busy round resets the count to zero. Unlike waitFor(), there is no time
        // limit.
        for (int quiet = 0; quiet < 3; ) {
            idle();
            quiet = idle(RenderTask.executor()) && idle((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR)
                    && shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
            sleep(5);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static void waitFor(BooleanSupplier condition) {
        // The deadline is 20 seconds. The condition is checked before each round, and each round
        // idles the main looper and sleeps 5 ms, so a condition set by posted main-thread work can
        // become true.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); sleep(5)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            idle();
        }
    }

    synchronized List<Call> calls(int code) {
        // Returns a new list, so the caller can iterate it without holding the lock while
        // callbacks keep arriving.
        List<Call> found = new ArrayList<Call>();
        for (Call c : calls) {
            if (c.name.equals("callbackAction") && c.code == code) {
                found.add(c);
            }
        }
        return found;
    }

    synchronized List<Call> calls(String name) {
        List<Call> found = new ArrayList<Call>();
        for (Call c : calls) {
            if (c.name.equals(name)) {
                found.add(c);
            }
        }
        return found;
    }

    Call waitForCall(int code) {
        // Returns the earliest matching call; call clear() first when a later one is wanted.
        waitFor(() -> !calls(code).isEmpty());
        return calls(code).get(0);
    }

    synchronized void clear() {
        calls.clear();
    }

    /** The last toast's current page, 1-based. */
    int toastPage() {
        List<Call> toasts = calls(1);
        // Throws IndexOutOfBoundsException when no callbackAction 1 has been recorded.
        return toasts.get(toasts.size() - 1).bundle().getInt("cur_page");
    }

    // ---- touches, dispatched to the root as the window would

    private long downTime;

    void touch(int action, float x, float y) {
        // The down time from the last ACTION_DOWN is reused for the MOVE and UP events that
        // follow, which is how MotionEvent ties events into one gesture.
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = SystemClock.uptimeMillis();
        }
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        root.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A drag of the given number of steps, each advancing the clock by stepMillis. */
    void drag(float x0, float y0, float x1, float y1, int steps, long stepMillis) {
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        // Each step advances the main looper's clock by stepMillis before the move, so a detector
        // sees the distance covered over steps * stepMillis. For example, drag(0, 600, 0, 100, 10,
        // 16) moves 50 px every 16 ms.
        for (int i = 1; i <= steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(stepMillis));
            touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps);
        }
        touch(MotionEvent.ACTION_UP, x1, y1);
    }

    /** Two fingers on a horizontal line through (cx, cy), moving from span0 apart to span1. */
    void pinch(float cx, float cy, float span0, float span1, int steps) {
        pinch(cx, cy, span0, span1, steps, () -> { });
    }

    /** A pinch that runs beforeLift while both fingers are still down. */
    void pinch(float cx, float cy, float span0, float span1, int steps, Runnable beforeLift) {
        long down = SystemClock.uptimeMillis();
        // The second finger's index is shifted into the action bits of POINTER_DOWN and
        // POINTER_UP. The fingers sit at cx - span/2 and cx + span/2, so a span going from 100 to
        // 300 moves them from 50 to 150 px on either side of cx.
        int second = MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        pointers(down, MotionEvent.ACTION_DOWN, 1, cx, cy, span0);
        pointers(down, MotionEvent.ACTION_POINTER_DOWN | (1 << second), 2, cx, cy, span0);
        for (int i = 1; i <= steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            pointers(down, MotionEvent.ACTION_MOVE, 2, cx, cy, span0 + (span1 - span0) * i / steps);
        }
        // Runs after the last move and before either pointer lifts, so the scale gesture has not
        // yet ended when it runs.
        beforeLift.run();
        pointers(down, MotionEvent.ACTION_POINTER_UP | (1 << second), 2, cx, cy, span1);
        pointers(down, MotionEvent.ACTION_UP, 1, cx, cy, span1);
    }

    private void pointers(long down, int action, int count, float cx, float cy, float span) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = cx + (i == 0 ? -span : span) / 2;
            coords[i].y = cy;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, properties, coords,
                0, 0, 1, 1, 0, 0, android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
        root.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Advances the clock a frame at a time, drawing each frame, as a running animation would. */
    void frames(int count) {
        for (int i = 0; i < count; i++) {
            // Each frame advances the clock by 16 ms and then draws, so time-based animations move
            // forward and are drawn at every step.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            draw();
        }
    }

    /** The number of coloured pixels, neither white, grey nor black, as highlights are. */
    static int tinted(Bitmap b) {
        int count = 0;
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                int p = b.getPixel(x, y);
                int r = (p >> 16) & 0xff;
                int g = (p >> 8) & 0xff;
                int bl = p & 0xff;
                // A pixel counts when its largest and smallest colour channels differ by more than
                // 40. White, grey and black have equal channels and a spread of 0, while yellow
                // 0xFFFFFF00 has a spread of 255. Alpha is ignored.
                if (Math.max(r, Math.max(g, bl)) - Math.min(r, Math.min(g, bl)) > 40) {
                    count++;
                }
            }
        }
        return count;
    }

    // ---- the listener

    private synchronized void record(String name, int code, Object arg, Object extra) {
        calls.add(new Call(name, code, arg, extra));
    }

    @Override
    public void callbackAction(int action, Object arg, Object extra) {
        record("callbackAction", action, arg, extra);
    }

    @Override
    public void notifyScrollThumbRatio(float ratio) {
        // Calls other than callbackAction record code 0 and put their value in arg.
        record("notifyScrollThumbRatio", 0, ratio, null);
    }

    @Override
    public void onScaleBegin(float scale) {
        record("onScaleBegin", 0, scale, null);
    }

    @Override
    public void onScaleEnd(float scale) {
        record("onScaleEnd", 0, scale, null);
    }

    @Override
    public void onScroll(float ratio) {
        record("onScroll", 0, ratio, null);
    }

    @Override
    public void onScrollBegin(float ratio) {
        record("onScrollBegin", 0, ratio, null);
    }

    @Override
    public void onScrollEnd(float ratio) {
        record("onScrollEnd", 0, ratio, null);
    }

    @Override
    public void onSingleTap(int x, int y) {
        // The tap point is packed as int[]{x, y} so that it fits the single arg slot.
        record("onSingleTap", 0, new int[]{x, y}, null);
    }

    @Override
    public void openBookFailed() {
        record("openBookFailed", 0, null, null);
    }

    // ---- PDFs made for the tests

    interface Extra {
        void apply(PDDocument doc) throws IOException;
    }

    /** A Letter-size page a text, its lines split at '\n', in 24 pt Helvetica. */
    static File pdf(String... pages) throws IOException {
        // Each string becomes one page.
        return pdf(doc -> { }, pages);
    }

    static File pdf(Extra extra, String... pages) throws IOException {
        File file = File.createTempFile("book", ".pdf");
        file.deleteOnExit();
        try (PDDocument doc = new PDDocument()) {
            for (String text : pages) {
                PDPage page = new PDPage(PDRectangle.LETTER);
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    cs.beginText();
                    cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 24);
                    // Text starts 72 pt from the left and 700 pt up on the 612 x 792 pt Letter
                    // page, and each line sits 40 pt below the last. A Standard 14 font needs no
                    // embedded font file.
                    cs.newLineAtOffset(72, 700);
                    for (String line : text.split("\n")) {
                        cs.showText(line);
                        cs.newLineAtOffset(0, -40);
                    }
                    cs.endText();
                }
            }
            // extra runs after every page is written and before saving, so it can change the
            // finished document.
            extra.apply(doc);
            doc.save(file);
        }
        return file;
    }

    /** The number of dark opaque pixels in a bitmap. */
    static int dark(Bitmap b) {
        int count = 0;
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                int p = b.getPixel(x, y);
                // Needs alpha above 200 and every colour channel below 100, so 0xFF000000 counts,
                // while a transparent pixel or mid-grey 0xFF808080 does not.
                if ((p >>> 24) > 200 && ((p >> 16) & 0xff) < 100 && ((p >> 8) & 0xff) < 100 && (p & 0xff) < 100) {
                    count++;
                }
            }
        }
        return count;
    }
}
