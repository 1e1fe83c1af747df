/*
 * Robolectric tests of the scroll view, the default continuous view of all pages, driven through
 * the Host helper's numbered actions and synthetic touches. They cover jumping to a page and
 * restoring a saved position, the title and bottom margins, and drags and flings. They also cover
 * releasing far pages, pinch zoom with tiled drawing, and case-insensitive search with moves
 * between hits. Long-press selection with handles, text export with progress and cancelling, and
 * the outline sent as a flat list are tested too. book() gives four pages whose second lines hold
 * hello in three cases, which the search and export checks rely on.
 */
package com.Zalratec;

import android.os.Bundle;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.tencent.mtt.external.reader.PDFOutlineData;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The scroll view: navigation, touch, zoom, search, selection, text export and outline (issue 3).
 */
@RunWith(RobolectricTestRunner.class)
public class ScrollViewTest {
    private Host host;

    @After
    public void finish() {
        host.reader.toFinish();
        Host.settle();
    }

    private PdfPageView view() {
        return host.reader.myScrollView;
    }

    private static File book() throws Exception {
        return Host.pdf("First page\nHello world", "Second page\nhello again", "Third page\nHELLO there", "Fourth page\nthe end");
    }

    @Test
    public void jumpsToPagesAndKeepsThePosition() throws Exception {
        host = new Host().open(book());
        host.clear();
        // Without jumppage the progress is ignored, so no page call 1 follows.
        host.action(307, Host.bundle("progress", 2));
        assertTrue(host.calls(1).isEmpty());
        host.action(307, Host.bundle("progress", 2, "jumppage", true));
        assertEquals(3, host.toastPage());

        // Action 8 reads the position back and action 7 gives it to a fresh host before opening;
        // after the reopen it must match within 10.
        int position = host.action(8, null).getInt("Position");
        assertTrue(position > 0);
        host.reader.toFinish();

        host = new Host();
        host.action(7, Host.bundle("Position", position));
        host.open(book());
        assertEquals(3, host.toastPage());
        assertEquals(position, host.action(8, null).getInt("Position"), 10);

        // zoomed in, a narrower view lays the pages out again on the same page, still scrolled right
        host.pinch(160, 200, 180, 300, 10);
        host.show();
        // The view is zoomed first so there is a horizontal scroll to keep; scrollX as a fraction
        // of the page width is measured for comparison after the resize.
        int width = host.reader.mPageArray[2].getScaledWidth();
        float across = (float) view().getScrollX() / width;
        // Halving the view width through action 3 shrinks the scaled page, yet scrollX over the
        // new width stays within 0.01, and the page at mid-height is still zero-based page 2.
        host.action(3, Host.bundle("view_width", host.root.getWidth() / 2, "view_height", host.root.getHeight()));
        assertTrue(host.reader.mPageArray[2].getScaledWidth() < width);
        assertEquals(across, (float) view().getScrollX() / host.reader.mPageArray[2].getScaledWidth(), 0.01);
        assertEquals(2, view().findPageAt(view().getScrollY() + view().getViewHeight() / 2));
    }

    @Test
    public void marginsMoveTheTopAndTheBottom() throws Exception {
        host = new Host().open(book());
        int height = view().getDocumentHeight();
        // A 100-pixel title moves page 0's top to scrollY -100, and a 60-pixel bottom adds 60 to
        // the document height.
        host.action(58, Host.bundle("extra_title_height", 100, "extra_bottom_height", 60));
        host.action(307, Host.bundle("progress", 0, "jumppage", true));
        assertEquals(-100, view().getScrollY());
        assertEquals(height + 60, view().getDocumentHeight());

        // a tap near the bottom shows the title; a short flick that ends on the bottom leaves it shown
        view().scrollTo(0, view().getDocumentHeight() - view().getViewHeight() - 30);
        host.touch(MotionEvent.ACTION_DOWN, 150, 300);
        host.touch(MotionEvent.ACTION_UP, 150, 300);
        Host.settle();
        host.drag(150, 300, 150, 270, 3, 10);
        host.frames(100);
        java.util.List<Host.Call> infos = host.calls(50);
        assertEquals(-100, infos.get(infos.size() - 1).bundle().getFloat("touch_y"), 0);
    }

    @Test
    public void dragScrollsFlingsAndReportsIt() throws Exception {
        host = new Host().open(book());
        host.clear();
        // A slow 100-pixel upward drag scrolls down and sends the begin, scroll and end callbacks,
        // plus call 50 with touch_y and touch_ratio.
        host.drag(150, 300, 150, 200, 10, 100);
        host.show();
        assertTrue(view().getScrollY() > 50);
        assertFalse(host.calls("onScrollBegin").isEmpty());
        assertFalse(host.calls("onScroll").isEmpty());
        assertFalse(host.calls("onScrollEnd").isEmpty());
        Bundle info = host.calls(50).get(0).bundle();
        assertTrue(info.containsKey("touch_y") && info.containsKey("touch_ratio"));

        // a fast drag flings on after the finger lifts, to the last page
        int before = view().getScrollY();
        // lifted is taken at the moment the finger lifts, so the later frames must add more than
        // 100 px of fling on top of it, reach page 4 and send call 14.
        host.drag(150, 350, 150, 50, 5, 10);
        int lifted = view().getScrollY();
        host.frames(100);
        assertTrue(lifted > before);
        assertTrue(view().getScrollY() > lifted + 100);
        assertEquals(4, host.toastPage());
        assertFalse(host.calls(14).isEmpty());

        host.clear();
        host.touch(MotionEvent.ACTION_DOWN, 120, 130);
        host.touch(MotionEvent.ACTION_UP, 120, 130);
        Host.settle();
        // onSingleTap gets the tap's own x and y as an int pair.
        assertEquals(120, ((int[]) host.calls("onSingleTap").get(0).arg())[0]);
        assertEquals(130, ((int[]) host.calls("onSingleTap").get(0).arg())[1]);
    }

    @Test
    public void pagesFarFromTheViewAreReleasedAndDrawnAgainOnReturn() throws Exception {
        // Seven short pages put page 0 far enough from page 6 to be released.
        host = new Host().open(Host.pdf("1", "2", "3", "4", "5", "6", "7"));
        PageView2 first = host.reader.mPageArray[0];
        assertTrue(first.hasBitmap());
        host.action(307, Host.bundle("progress", 6, "jumppage", true));
        host.show();
        // Far from the view, page 0 drops both its bitmap and its host; jumping back must draw it
        // again.
        assertFalse(first.hasBitmap());
        assertEquals(null, first.getHost());
        host.action(307, Host.bundle("progress", 0, "jumppage", true));
        assertTrue(Host.dark(host.show()) > 0);
        assertTrue(first.hasBitmap());
    }

    @Test
    public void pinchZoomsAndDrawsTiles() throws Exception {
        host = new Host().open(book());
        int width = host.reader.mPageArray[0].getScaledWidth();
        host.pinch(160, 200, 180, 300, 10);
        host.show();
        assertEquals(1, host.calls("onScaleBegin").size());
        assertEquals(1, host.calls("onScaleEnd").size());
        assertTrue(host.reader.mPageArray[0].getScaledWidth() > width * 1.3);
        // At this zoom the page draws through tileBitmaps, at least one tile here.
        assertTrue(host.reader.mPageArray[0].tileBitmaps.size() > 0);
        assertTrue(Host.dark(host.draw()) > 50);
        host.reader.toFinish();

        // a square page exactly two tiles each way, its bottom right corner shown: only the tile there
        host = new Host().open(Host.pdf(doc -> doc.getPage(0).setMediaBox(new PDRectangle(612, 612)), "Square"));
        // The zoom is solved so the view width less 10 scales to 2048. Float rounding can make the
        // product truncate to 2047, so the loop nudges the zoom up by the smallest step until the
        // int reaches 2048.
        float zoom = 2048f / (view().getViewWidth() - 10);
        while ((int) ((view().getViewWidth() - 10) * zoom) < 2048) zoom = Math.nextUp(zoom);
        view().zoom = zoom;
        view().applyZoom(zoom);
        PageView2 page = host.reader.mPageArray[0];
        // A 612 by 612 page scales equally both ways, so its height is 2048 as well.
        assertEquals(2048, page.getScaledHeight());
        // Centring the view on the page's bottom-right corner leaves only that corner's tile
        // drawn, which the assertion expects under key 3.
        view().scrollTo(page.getRight() - view().getViewWidth() / 2, page.getBottom() - view().getViewHeight() / 2);
        host.show();
        assertEquals(1, page.tileBitmaps.size());
        assertEquals(3, page.tileBitmaps.keyAt(0));
    }

    @Test
    public void searchFindsHighlightsAndMovesBetweenHits() throws Exception {
        host = new Host().open(book());
        host.clear();
        // Before any search nothing is tinted, so the later tint counts come only from highlights.
        assertEquals(0, Host.tinted(host.draw()));
        host.action(321, Host.bundle("find_text", "hello"));
        // The first call 101 is skipped; the second carries the result, index 0 of 3 hits, because
        // Hello, hello and HELLO all match.
        Bundle found = host.calls(101).get(1).bundle();
        assertEquals(0, found.getInt("find_curIdx"));
        assertEquals(3, found.getInt("find_total"));
        assertTrue(Host.tinted(host.show()) > 50);

        PageView2[] pages = host.reader.mPageArray;
        // Two steps forward with action 322 reach the third hit on zero-based page 2. A third step
        // wraps to the first hit near page 0's top, and action 323 steps back across the wrap to
        // the last hit.
        host.action(322, null);
        host.action(322, null);
        assertTrue(view().getScrollY() + view().getViewHeight() > pages[2].getTop());
        host.action(322, null);
        assertTrue(view().getScrollY() < pages[0].getBottom() - 50);
        host.action(323, null);
        assertTrue(view().getScrollY() + view().getViewHeight() > pages[2].getTop());

        host.clear();
        // An empty search text reports total -1 and clears every highlight.
        host.action(321, Host.bundle("find_text", ""));
        assertEquals(-1, host.calls(101).get(0).bundle().getInt("find_total"));
        assertEquals(0, Host.tinted(host.show()));

        // a hit on a later page only, with none before it
        host.action(321, Host.bundle("find_text", "SECOND"));
        assertTrue(Host.tinted(host.show()) > 50);
        host.clear();
        // Sending 310 with false drops the current hit to index -1 and removes the tint.
        host.send(310, false);
        assertEquals(-1, host.calls(101).get(0).bundle().getInt("find_curIdx"));
        assertEquals(0, Host.tinted(host.show()));

        host.clear();
        host.action(321, Host.bundle("find_text", "zebra"));
        // Every call 101 for a missing word must report -1, not just the first.
        for (Host.Call answer : host.calls(101)) {
            assertEquals(-1, answer.bundle().getInt("find_total"));
        }
        assertEquals(0, Host.tinted(host.show()));
    }

    private String selection() {
        // The last call 20 holds the newest selection text.
        java.util.List<Host.Call> menus = host.calls(20);
        return menus.get(menus.size() - 1).bundle().getString("selectContent");
    }

    private void longPress(float x, float y) {
        host.touch(MotionEvent.ACTION_DOWN, x, y);
        // Idling the main looper 600 ms while the finger is down lets the long press fire before
        // the lift.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        host.show();
        host.touch(MotionEvent.ACTION_UP, x, y);
    }

    @Test
    public void longPressSelectsAndHandlesExtendTheSelection() throws Exception {
        host = new Host().open(book());
        longPress(60, 66);
        String first = selection();
        assertFalse(first.isEmpty());
        // The scroll view's words carry no spaces, so the text is checked against Helloworld.
        assertTrue("Helloworld".contains(first));

        // the handles hang below the selection; the selection point is 50 px above the finger
        host.touch(MotionEvent.ACTION_DOWN, 60, 90);
        // Dragging the handle from just below the first word to the right and down must grow the
        // selection.
        host.touch(MotionEvent.ACTION_MOVE, 140, 116);
        host.show();
        host.touch(MotionEvent.ACTION_UP, 140, 116);
        String longer = selection();
        assertTrue(longer.length() > first.length());
        // the scroll view's words leave the spaces out
        assertTrue("Helloworld".contains(longer));

        int tinted = Host.tinted(host.draw());
        android.graphics.Bitmap red = android.graphics.Bitmap.createBitmap(30, 30, android.graphics.Bitmap.Config.ARGB_8888);
        red.eraseColor(0xffff0000);
        // Passing a red bitmap with action 31 must add more than 500 tinted pixels to the drawing.
        host.reader.doAction(31, red, null);
        assertTrue(Host.tinted(host.draw()) > tinted + 500);

        host.clear();
        // In the scroll view a tap ends the selection with call 21, where page mode uses 23.
        host.touch(MotionEvent.ACTION_DOWN, 200, 300);
        host.touch(MotionEvent.ACTION_UP, 200, 300);
        host.show();
        assertFalse(host.calls(21).isEmpty());
        assertFalse(view().isSelecting());

        longPress(60, 66);
        host.clear();
        // Action 33 ends a scroll-view selection the same way, with call 21.
        host.action(33, null);
        assertFalse(host.calls(21).isEmpty());
        assertFalse(view().isSelecting());
    }

    @Test
    public void exportsTheTextPageByPage() throws Exception {
        File pdf = book();
        host = new Host().open(pdf);
        // The export is written to the title plus .txt in the host's temp dir, each page's lines
        // ending in CRLF. Call 203 reports progress once per page, so four pages give 25 first and
        // 100 last.
        host.action(201, null);
        String path = host.waitForCall(201).bundle().getString("pdf_content_path");
        String title = pdf.getName().replace(".pdf", "");
        assertEquals(new File(host.tempDir, title + ".txt").getAbsolutePath(), path);
        assertEquals("First page\r\nHello world\r\nSecond page\r\nhello again\r\n"
                + "Third page\r\nHELLO there\r\nFourth page\r\nthe end\r\n", Files.readString(Paths.get(path)));
        java.util.List<Host.Call> progress = host.calls(203);
        assertEquals(4, progress.size());
        assertEquals(25, progress.get(0).arg());
        assertEquals(100, progress.get(3).arg());
        host.reader.toFinish();

        // A book whose only page holds no text ends with call 202 instead of 201.
        host = new Host().open(Host.pdf(""));
        host.action(201, null);
        host.waitForCall(202);

        // a second request while the first waits for the codec cancels it
        host = new Host().open(book());
        // Holding the codec lock keeps the first export waiting, so the second request arrives
        // while it is pending. After unlocking, call 207 comes, and no call 201 shows up even 300
        // ms later.
        host.reader.mCodec.lock();
        host.reader.doAction(201, null, null);
        host.reader.doAction(201, null, null);
        host.reader.mCodec.unlock();
        host.waitForCall(207);
        Host.sleep(300);
        Host.settle();
        assertTrue(host.calls(201).isEmpty());
    }

    @Test
    public void outlineIsSentFlatWithLevelsAndCached() throws Exception {
        // The outline nests Section 1.1 under Chapter 1, and each entry is checked as title,
        // zero-based page and level.
        host = new Host().open(Host.pdf(doc -> {
            PDDocumentOutline outline = new PDDocumentOutline();
            doc.getDocumentCatalog().setDocumentOutline(outline);
            outline.addLast(item(doc, "Chapter 1", 0));
            outline.getFirstChild().addLast(item(doc, "Section 1.1", 1));
            outline.addLast(item(doc, "Chapter 2", 2));
        }, "One", "Two", "Three"));
        host.action(308, null);
        // The first request sends call 204 with bflag true before the list arrives in call 205.
        assertTrue(host.waitForCall(204).bundle().getBoolean("bflag"));
        java.util.List<?> entries = (java.util.List<?>) host.waitForCall(205).arg();
        assertEquals(3, entries.size());
        // The tree is flattened depth first, so the child sits between its parent and the next
        // chapter, with level 1.
        String[] expected = {"Chapter 1 0 0", "Section 1.1 1 1", "Chapter 2 2 0"};
        for (int i = 0; i < 3; i++) {
            PDFOutlineData entry = (PDFOutlineData) entries.get(i);
            assertEquals(expected[i], entry.getTitle() + " " + entry.getPage() + " " + entry.getLevel());
        }

        host.action(307, Host.bundle("progress", 1, "jumppage", true));
        host.clear();
        // A second request uses the cached list, so no call 204 is sent. After the jump to page 1,
        // only the entry on that page is marked current.
        host.action(308, null);
        entries = (java.util.List<?>) host.waitForCall(205).arg();
        assertTrue(host.calls(204).isEmpty());
        assertFalse(((PDFOutlineData) entries.get(0)).isCurrOutline());
        assertTrue(((PDFOutlineData) entries.get(1)).isCurrOutline());
        host.reader.toFinish();

        host = new Host().open(book());
        // A book without an outline gets bflag false, and no list is sent.
        host.action(308, null);
        assertFalse(host.waitForCall(204).bundle().getBoolean("bflag"));
        Host.settle();
        assertTrue(host.calls(205).isEmpty());
    }

    /**
     * Each outline item points at a page of the document by its zero-based index.
     */
    private static PDOutlineItem item(PDDocument doc, String title, int page) {
        PDOutlineItem item = new PDOutlineItem();
        item.setTitle(title);
        item.setDestination(doc.getPage(page));
        return item;
    }
}
