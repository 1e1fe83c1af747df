/*
 * Robolectric tests of the reader's page mode, the one-page-at-a-time view that call 22 toggles
 * against the scroll view, or that action 10002 selects before opening. They check several things.
 * The current page must survive the switch, and the requested orientation must follow the page's
 * shape. Swipes turn pages or spring back, and a pinch can never shrink the page below its fitted
 * width. A long press starts a selection that a tap or action 33 ends, and the background colour
 * set by action 15 is kept. The shared host field is finished after each test.
 */
package com.Zalratec;

import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.MotionEvent;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The page view: switching, page turning, zoom, selection and background (issue 4).
 */
@RunWith(RobolectricTestRunner.class)
public class PageModeTest {
    private Host host;

    @After
    public void finish() {
        host.reader.toFinish();
        Host.settle();
    }

    private static File book() throws Exception {
        return Host.pdf("First page\nHello world", "Second page", "Third page");
    }

    /** A host whose reader opens the book in page mode. */
    private Host pageMode(Object position) throws Exception {
        // The mode and any saved Position are sent before open, so the book opens straight into
        // page mode on that page.
        host = new Host();
        host.action(10002, Host.bundle("mode", PDFReader.BROWSER_MODE_PAGE));
        if (position != null) {
            host.action(7, Host.bundle("Position", position));
        }
        return host.open(book());
    }

    private PageView view() {
        return host.reader.myPageView;
    }

    @Test
    public void switchesBetweenScrollAndPageModeOnTheSamePage() throws Exception {
        host = new Host().open(book());
        // Without jumppage the progress would not move the view; progress 1 is the zero-based
        // second page.
        host.action(307, Host.bundle("progress", 1, "jumppage", true));
        host.send(22, null);
        assertSame(view(), host.reader.getMainView());
        assertSame(view(), host.root.getChildAt(0));
        // Page mode takes over zero-based page 1 from the scroll view, and a page taller than wide
        // asks for portrait orientation.
        assertEquals(1, view().getCurrentPage());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.activity.getRequestedOrientation());
        assertTrue(Host.dark(host.show()) > 50);

        host.send(22, null);
        assertSame(host.reader.myScrollView, host.reader.getMainView());
        assertEquals(1, host.reader.getMainView().getCurrentPage());

        // In scroll mode back is not handled; in page mode it is, and handling it returns to the
        // scroll view.
        assertFalse(host.action(20000, null).getBoolean("handleBack"));
        host.send(22, null);
        assertTrue(host.action(20000, null).getBoolean("handleBack"));
        assertSame(host.reader.myScrollView, host.reader.getMainView());
        host.reader.toFinish();

        // A 792 by 612 media box is wider than tall, so switching to page mode must request
        // landscape.
        host = new Host().open(Host.pdf(doc -> doc.getPage(0).setMediaBox(new PDRectangle(792, 612)), "Wide page"));
        host.send(22, null);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, host.activity.getRequestedOrientation());
    }

    @Test
    public void opensInPageModeOnTheFirstPage() throws Exception {
        pageMode(null);
        assertSame(view(), host.reader.getMainView());
        assertEquals(0, view().getCurrentPage());
        host.waitForCall(12);
        assertTrue(Host.dark(host.draw()) > 50);
    }

    @Test
    public void swipesTurnPages() throws Exception {
        pageMode(null);
        host.clear();
        host.drag(250, 200, 100, 200, 10, 20);
        // A leftward swipe goes forward, and toastPage reports the one-based page 2.
        assertEquals(2, host.toastPage());
        host.frames(40);
        // Once the animation settles, the view rests at page 1's left edge less half its x offset;
        // the spring-back below must return to this same spot.
        assertEquals(view().mPageArray[1].getLeft() - view().mPageArray[1].getOffsetX() / 2, view().getScrollX());

        // a short slow swipe springs back
        host.clear();
        host.drag(200, 200, 188, 200, 4, 100);
        host.frames(40);
        assertTrue(host.calls(1).isEmpty());
        assertEquals(view().mPageArray[1].getLeft() - view().mPageArray[1].getOffsetX() / 2, view().getScrollX());

        host.drag(100, 200, 250, 200, 10, 20);
        // A rightward swipe goes back to one-based page 1.
        assertEquals(1, host.toastPage());
        host.frames(40);

        host.action(307, Host.bundle("progress", 2, "jumppage", true));
        // Progress 2 shows one-based page 3 and sends call 14, and Position reads back the
        // zero-based index 2.
        assertEquals(3, host.toastPage());
        assertFalse(host.calls(14).isEmpty());
        assertEquals(2, host.action(8, null).getInt("Position"));
        host.reader.toFinish();

        // Opening with Position 1 lands on zero-based page 1, which is reported as page 2.
        pageMode(1);
        assertEquals(1, view().getCurrentPage());
        assertEquals(2, host.toastPage());
    }

    @Test
    public void pinchZoomsNeverBelowTheFittedSize() throws Exception {
        pageMode(null);
        int width = view().mPageArray[0].getScaledWidth();
        android.graphics.Bitmap fitted = host.draw();
        android.graphics.Bitmap[] during = new android.graphics.Bitmap[1];
        float[] factor = new float[1];
        // The callback samples the drawing and scaleFactor mid-gesture, so the zoom must already
        // be visible before the fingers lift.
        host.pinch(160, 200, 180, 300, 10, () -> {
            during[0] = host.draw();
            factor[0] = view().scaleFactor;
        });
        host.show();
        assertTrue(factor[0] > 1.3f);
        assertFalse(during[0].sameAs(fitted));
        assertEquals(1, host.calls("onScaleBegin").size());
        assertEquals(1, host.calls("onScaleEnd").size());
        // The fitted width is the baseline; the spreading pinch must make the page more than 1.3
        // times wider.
        assertTrue(view().mPageArray[0].getScaledWidth() > width * 1.3);

        // Two closing pinches would shrink past the start, yet the width must come back to exactly
        // the fitted value and no lower.
        host.pinch(160, 200, 300, 180, 10);
        host.pinch(160, 200, 300, 180, 10);
        host.show();
        assertEquals(width, view().mPageArray[0].getScaledWidth());
    }

    @Test
    public void longPressSelectsAndATapEndsTheSelection() throws Exception {
        pageMode(null);
        host.clear();
        host.touch(MotionEvent.ACTION_DOWN, 60, 66);
        // Holding 300 ms counts as a long press here; on lift the selection is reported once as
        // call 22, plus a call 20 with text from the first page's second line.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        host.show();

        host.touch(MotionEvent.ACTION_UP, 60, 66);
        host.show();
        assertEquals(1, host.calls(22).size());
        String selected = host.waitForCall(20).bundle().getString("selectContent");
        assertFalse(selected.isEmpty());
        assertTrue("Hello world".contains(selected));
        assertTrue(view().isSelecting());

        // A tap away from the selection ends it with call 23.
        host.touch(MotionEvent.ACTION_DOWN, 200, 300);
        host.touch(MotionEvent.ACTION_UP, 200, 300);
        host.show();
        assertEquals(1, host.calls(23).size());
        assertFalse(view().isSelecting());
        // a tap's long press does not fire after the finger lifts
        host.touch(MotionEvent.ACTION_DOWN, 60, 66);
        host.touch(MotionEvent.ACTION_UP, 60, 66);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        host.show();
        assertFalse(view().isSelecting());

        // Holding 600 ms before lifting also selects; action 33 then clears the selection from the
        // host's side, giving the second call 23.
        host.touch(MotionEvent.ACTION_DOWN, 60, 66);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        host.show();
        host.touch(MotionEvent.ACTION_UP, 60, 66);
        assertTrue(view().isSelecting());
        host.action(33, null);
        assertEquals(2, host.calls(23).size());
        assertFalse(view().isSelecting());
    }

    @Test
    public void backgroundColourIsKeptAndShownInPageMode() throws Exception {
        host = new Host();
        // The colour is set before any book is open, so the reader must keep it for later.
        host.action(15, Host.bundle("bgColor", 0xffff0000));
        host.reader.openBook(book().getPath(), null);
        Host.waitFor(() -> host.reader.openBookComplete);
        assertTrue(Host.tinted(host.draw()) > 10000);
        assertTrue(Host.tinted(host.show()) < 100);
        assertEquals(0, host.draw().getPixel(1, 1));

        host.send(22, null);
        host.action(15, Host.bundle("bgColor", 0xff00ff00));
        // After switching to page mode, a new colour takes effect at once: the corner pixel is
        // exactly the opaque green that was sent.
        assertEquals(0xff00ff00, host.show().getPixel(1, 1));
    }
}
