/*
 * Drives a reader opened on a three-page PDF through the Host helper. Each test sends numbered
 * actions carrying a Bundle or an int array. It then waits for the numbered callbacks the reader
 * answers with and checks their bundle, arg and bitmap extra. finish runs after each test and
 * closes the reader, then lets pending work settle.
 */
package com.Zalratec;

import android.graphics.Bitmap;
import android.os.Bundle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Snapshots, page bitmaps and page sizes (issue 5).
 */
@RunWith(RobolectricTestRunner.class)
public class SnapshotTest {
    /**
     * Set by open at the start of each test, and finish depends on it.
     */
    private Host host;

    @After
    public void finish() {
        host.reader.toFinish();
        Host.settle();
    }

    private Host open() throws Exception {
        return host = new Host().open(Host.pdf("First page", "Second page\nwith two lines", "Third page"));
    }

    @Test
    public void snapshotsValidPagesAtTheAskedSize() throws Exception {
        open();
        host.send(313, Host.bundle("snapshot_width", 300, "snapshot_height", 390));
        // The PDF from open has three pages, so the answer must report a snapshot_count of 3.
        assertEquals(3, host.waitForCall(208).bundle().getInt("snapshot_count"));
        // Of 2, -1, 0 and 3, only 2 and 0 fall within pages 0 to 2. So exactly two callbacks are
        // expected, and they must come in the order asked.
        host.send(314, new int[]{2, -1, 0, 3});
        Host.waitFor(() -> host.calls(209).size() == 2);
        // The extra 300 ms gives late snapshots for the out-of-range numbers time to arrive, so
        // the size check below would catch them.
        Host.sleep(300);
        List<Host.Call> shots = host.calls(209);
        assertEquals(2, shots.size());
        assertEquals(2, shots.get(0).arg());
        assertEquals(0, shots.get(1).arg());
        Bitmap shot = (Bitmap) shots.get(1).extra();
        assertEquals(300, shot.getWidth());
        assertEquals(390, shot.getHeight());
        assertTrue(Host.dark(shot) > 10);

        // After the session is ended and the recorded calls cleared, a second session at 60 x 80
        // must draw at its own width, not the earlier 300.
        host.send(315, null);
        host.clear();
        host.send(313, Host.bundle("snapshot_width", 60, "snapshot_height", 80));
        host.waitForCall(208);
        host.send(314, new int[]{1});
        assertEquals(60, ((Bitmap) host.waitForCall(209).extra()).getWidth());

        // a service stopped as soon as it starts still lets the book close
        host.send(315, null);
        // These calls go straight to the reader, so start, stop and toFinish run back to back
        // without waiting for any callback.
        host.reader.doAction(313, Host.bundle("snapshot_width", 60, "snapshot_height", 80), null);
        host.reader.doAction(315, null, null);
        host.reader.toFinish();
        Host.waitFor(() -> host.reader.mCodec.getPageCount() == 0);
    }

    /**
     * The answer must echo the asked startpage; its extra is the bitmap at width x height.
     */
    private Bitmap pageBitmap(int startpage, int width, int height) {
        host.clear();
        host.send(331, Host.bundle("startpage", startpage, "width", width, "height", height));
        Host.Call answer = host.waitForCall(331);
        assertEquals(startpage, answer.bundle().getInt("startpage"));
        return (Bitmap) answer.extra();
    }

    @Test
    public void pageBitmapStacksPagesAtTheWidth() throws Exception {
        open();
        // From the 612 by 792 point page ratio, at width 200 one page is 200 * 792 / 612 = 258
        // pixels high with integer division.
        int pageHeight = 200 * 792 / 612;
        Bitmap second = pageBitmap(1, 200, pageHeight);
        Bitmap third = pageBitmap(2, 200, pageHeight);
        assertFalse(second.sameAs(third));
        // At twice the height from page 1, pages 1 and 2 sit one above the other. The two crops
        // below must match each single-page bitmap pixel for pixel.
        Bitmap both = pageBitmap(1, 200, 2 * pageHeight);
        assertEquals(200, both.getWidth());
        assertEquals(2 * pageHeight, both.getHeight());
        assertTrue(Bitmap.createBitmap(both, 0, 0, 200, pageHeight).sameAs(second));
        assertTrue(Bitmap.createBitmap(both, 0, pageHeight, 200, pageHeight).sameAs(third));
    }

    @Test
    public void pageSizesForARangeOrTheWholeBook() throws Exception {
        open();
        PageView2[] pages = host.reader.mPageArray;
        // startpage 1 to endpage 3 yields two entries, for pages 1 and 2, so endpage is exclusive.
        Bundle sizes = host.action(333, Host.bundle("startpage", 1, "endpage", 3));
        assertEquals(1, sizes.getInt("startpage"));
        assertEquals(3, sizes.getInt("endpage"));
        assertArrayEquals(new int[]{pages[1].getScaledWidth(), pages[2].getScaledWidth()}, sizes.getIntArray("page_width_arr"));
        assertArrayEquals(new int[]{pages[1].getScaledHeight(), pages[2].getScaledHeight()}, sizes.getIntArray("page_height_arr"));

        // An empty request and one with endpage before startpage both fall back to the whole book,
        // 0 to 3, with three heights.
        for (Bundle request : new Bundle[]{new Bundle(), Host.bundle("startpage", 2, "endpage", 1)}) {
            sizes = host.action(333, request);
            assertEquals(0, sizes.getInt("startpage"));
            assertEquals(3, sizes.getInt("endpage"));
            assertEquals(3, sizes.getIntArray("page_height_arr").length);
        }
    }
}
