/*
 * Runs as a background thread that writes the text of every page to a .txt file, named after the
 * title, in the reader's temp directory, one line per word row, with rows sorted top to bottom.
 * Progress is reported after each page. The listener gets 201 with the file path when the file is
 * non-empty, 202 when it is empty or the export fails, and no call when forceQuit or
 * mStopGetContent ended the export. On exit, mStopGetContent is set and the codec is released and
 * unlocked.
 */
package com.Zalratec;

import android.os.Bundle;

import com.artifex.mupdf.TextWord;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

class TextExporter extends Thread {

    final PDFReader reader;

    TextExporter(PDFReader reader) {
        super();
        this.reader = reader;
    }

    @Override
    public void run() {
        // Without a codec there is nothing to lock, so the thread ends with no callback.
        if (reader.mCodec == null) {
            return;
        }
        // The lock is held for the whole export; the finally block releases it and closes the
        // file on every path, including the early return below.
        FileOutputStream fos = null;
        reader.mCodec.lock();
        try {
            if (reader.forceQuit.get()) return;
            File file = new File(reader.mTempPath + "/" + reader.mTitle + ".txt");
            if (!file.exists()) {
                file.createNewFile();
            }
            // Opening the stream truncates any existing file, so each export starts from empty.
            fos = new FileOutputStream(file);
            WordRowComparator wordsCmp = new WordRowComparator(this);
            // Both stop flags are checked before each page, so a stop request takes effect between
            // pages.
            for (int i = 0; i < reader.mCodec.getPageCount() && !reader.forceQuit.get() && !reader.mStopGetContent.get(); i++) {
                TextWord words[][] = reader.mCodec.getPageText(i);
                Arrays.sort(words, wordsCmp);
                for (TextWord row[] : words) {
                    for (TextWord word : row) {
                        fos.write(word.text.getBytes("UTF-8"));
                    }
                    fos.write("\r\n".getBytes("UTF-8"));
                }
                reader.sendGetContentProgress(i + 1, reader.mCodec.getPageCount());
            }
            // Closed before file.length is read, so every byte written is counted; the second
            // close in finally then has no effect.
            fos.close();
            Bundle extendedParameters = new Bundle();
            // 返回 txt 路径
            extendedParameters.putString("pdf_content_path", file.getAbsolutePath());
            if (!reader.forceQuit.get() && !reader.mStopGetContent.get() && reader.myListener != null) {
                if (file.length() > 0) {
                    reader.myListener.callbackAction(201, extendedParameters, null);
                } else {
                    reader.myListener.callbackAction(202, null, null);
                }
            }
        } catch (Throwable e) {
            reader.reportException(e);
            e.printStackTrace();
            if (reader.myListener != null) {
                reader.myListener.callbackAction(202, null, null);
            }
        } finally {
            // (关闭)结束线程
            try {
                if (fos != null) fos.close();
            } catch (IOException e) {
            }
            reader.mStopGetContent.set(true);
            reader.mCodec.endUse();
            reader.mCodec.unlock();
        }
        super.run();
    }
}
