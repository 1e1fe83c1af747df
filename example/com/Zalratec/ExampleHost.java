/*
 * Runs a PDFReader inside a JUnit test the way a host application would, with the book, the action
 * script and the output image all taken from system properties. run() wires the reader to a
 * laid-out FrameLayout, turns each scripted action into doAction arguments and calls settle()
 * after every step, so posted and background work finishes before the next step starts. Every
 * listener method goes through print(), and settle() watches its call counter to tell when output
 * has stopped.
 */
package com.Zalratec;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.tencent.mtt.external.reader.IReader;
import com.tencent.mtt.external.reader.IReaderCallbackListener;
import com.tencent.mtt.external.reader.PDFOutlineData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The example host: does a host program's part under Robolectric, the Android stand-in here. It
 * opens the PDF named by -Dpdf, sends the actions named by -Dactions ("CODE key=value ...", ';'
 * between actions; a value without a key is argv0 itself: true/false, or pages as 0,2; "CODE-"
 * sends argv1 null; "open" opens the book there, else it opens before the first action), prints
 * every listener call, and draws the screen into the PNG named by -Dpng.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ExampleHost implements IReaderCallbackListener {

    @Test
    public void run() throws Exception {
        // Idling the looper after setContentView lets layout run, so the sizes read for action 3
        // and for the screen bitmap come from a laid-out root.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        Host.idle();

        IReader reader = new PDFReader();
        reader.setActivity(activity);
        reader.setListener(this);
        reader.setLibsPath("", System.getProperty("java.io.tmpdir"));
        reader.setRootView(root);
        Bundle size = new Bundle();
        size.putInt("view_width", root.getWidth());
        size.putInt("view_height", root.getHeight());
        reader.doAction(3, size, null);

        // Arrays.asList is fixed-size, hence the ArrayList copy before add(0, ...). An empty
        // -Dactions splits into one empty string, which the loop skips, leaving only the inserted
        // open.
        List<String> actions = new ArrayList<String>(Arrays.asList(System.getProperty("actions", "").trim().split("\\s*;\\s*")));
        if (!actions.contains("open")) {
            actions.add(0, "open");
        }
        for (String action : actions) {
            String[] words = action.split("\\s+");
            // A blank entry, such as one between two adjacent ';', has an empty first word and
            // sends nothing.
            if (words[0].isEmpty()) {
                continue;
            }
            if (words[0].equals("open")) {
                reader.openBook(System.getProperty("pdf"), null);
                settle(root);
                continue;
            }
            // A trailing '-' sends the action as a host's command, with no Bundle in argv1.
            boolean command = words[0].endsWith("-");
            String code = command ? words[0].substring(0, words[0].length() - 1) : words[0];
            // A bare word replaces the Bundle in argv0, so it has to come last, because a later
            // key=value casts argv0 back to Bundle. For example "CODE page=3 a=true" sends
            // {a=true, page=3}, and "CODE 0,2" sends the int array [0, 2].
            Object argv0 = new Bundle();
            for (int i = 1; i < words.length; i++) {
                String[] pair = words[i].split("=", 2);
                if (pair.length == 1) {
                    argv0 = value(pair[0], true);
                } else {
                    ((Bundle) argv0).putAll(Host.bundle(pair[0], value(pair[1], false)));
                }
            }
            // argv1 is printed only after settle(), so answers written by posted or background
            // work are included. It is printed only when the reader wrote something into it.
            Bundle argv1 = command ? null : new Bundle();
            System.out.println("action " + words[0] + " " + describe(argv0));
            reader.doAction(Integer.parseInt(code), argv0, argv1);
            settle(root);
            if (argv1 != null && !argv1.isEmpty()) {
                System.out.println("answer " + words[0] + " " + describe(argv1));
            }
        }

        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // The default path is relative, so it resolves against the working directory; the absolute
        // form is what gets printed.
        String png = new File(System.getProperty("png", "target/screen.png")).getAbsolutePath();
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen " + png);
        reader.toFinish();
        // Settling after toFinish lets close work queued on the executors run before the test
        // method returns.
        settle(root);
    }

    /**
     * A comma-separated integer list gives an int[] only when it stands alone as argv0. As a
     * Bundle value, just its first number is kept as an Integer, which Host.bundle stores with
     * putInt. So "0,2" alone gives [0, 2], but "page=0,2" gives page=0. A number beyond int range
     * throws NumberFormatException.
     */
    private static Object value(String s, boolean alone) {
        if (s.equals("true") || s.equals("false")) {
            return Boolean.valueOf(s);
        }
        if (s.matches("-?\\d+(,-?\\d+)*")) {
            int[] numbers = Arrays.stream(s.split(",")).mapToInt(Integer::parseInt).toArray();
            return alone ? numbers : (Object) numbers[0];
        }
        return s;
    }

    /**
     * Lets the main looper and the background work run, drawing when the view asks for it as the
     * screen would, until all has been quiet for half a second.
     */
    private void settle(FrameLayout root) throws InterruptedException {
        // createBitmap rejects a zero width or height, so the scratch frame is at least 1x1 even
        // before layout. Its pixels are never read.
        Bitmap frame = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        // Drawing a dirty root lets views start the renders that a real frame would. The timer
        // restarts when a listener call was printed during the round or when either executor still
        // has running or queued work. So settle() returns only after 500 ms with none of these.
        for (long quietSince = System.currentTimeMillis(); System.currentTimeMillis() - quietSince < 500; ) {
            int seen = callCount;
            Host.idle();
            if (root.isDirty()) {
                root.draw(new Canvas(frame));
            }
            Thread.sleep(20);
            if (seen != callCount || !Host.idle(RenderTask.executor())
                    || !Host.idle((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR)) {
                quietSince = System.currentTimeMillis();
            }
        }
    }

    /**
     * Volatile because print() runs on whichever thread calls the listener, such as the outline
     * thread, while settle() reads the count on the test thread.
     */
    private volatile int callCount = 0;

    /**
     * Synchronized so that concurrent callbacks neither lose an increment nor interleave their
     * printed lines.
     */
    private synchronized void print(String call, Object... args) {
        callCount++;
        List<String> parts = new ArrayList<String>();
        for (Object arg : args) {
            parts.add(describe(arg));
        }
        System.out.println(call + " " + String.join(" ", parts));
    }

    /**
     * Bundle keys go through a TreeSet so the printed order does not depend on the Bundle's own
     * order, and values are described recursively. A List is taken to hold PDFOutlineData, as the
     * outline callback sends; floats, nulls and other values go through String.valueOf.
     */
    private static String describe(Object o) {
        if (o instanceof Bundle) {
            Bundle b = (Bundle) o;
            List<String> parts = new ArrayList<String>();
            for (String key : new TreeSet<String>(b.keySet())) {
                parts.add(key + "=" + describe(b.get(key)));
            }
            return "{" + String.join(", ", parts) + "}";
        } else if (o instanceof int[]) {
            return Arrays.toString((int[]) o);
        } else if (o instanceof Bitmap) {
            return "Bitmap " + ((Bitmap) o).getWidth() + "x" + ((Bitmap) o).getHeight();
        } else if (o instanceof List) {
            List<String> parts = new ArrayList<String>();
            for (Object item : (List) o) {
                PDFOutlineData entry = (PDFOutlineData) item;
                parts.add(entry.getTitle() + " page=" + entry.getPage() + " level=" + entry.getLevel()
                        + (entry.isCurrOutline() ? " current" : ""));
            }
            return parts.toString();
        }
        return String.valueOf(o);
    }

    @Override
    public void callbackAction(int action, Object arg, Object extra) {
        print("callbackAction", action, arg, extra);
    }

    @Override
    public void notifyScrollThumbRatio(float ratio) {
        print("notifyScrollThumbRatio", ratio);
    }

    @Override
    public void onScaleBegin(float scale) {
        print("onScaleBegin", scale);
    }

    @Override
    public void onScaleEnd(float scale) {
        print("onScaleEnd", scale);
    }

    @Override
    public void onScroll(float ratio) {
        print("onScroll", ratio);
    }

    @Override
    public void onScrollBegin(float ratio) {
        print("onScrollBegin", ratio);
    }

    @Override
    public void onScrollEnd(float ratio) {
        print("onScrollEnd", ratio);
    }

    @Override
    public void onSingleTap(int x, int y) {
        print("onSingleTap", x, y);
    }

    @Override
    public void openBookFailed() {
        print("openBookFailed");
    }
}
