/*
 * Robolectric tests that open generated PDF files through the Host helper and check the numbered
 * callbacks the reader sends back. On success they check the page bundle and the first drawing. On
 * failure they check the error codes for unreadable, empty, page-less and encrypted files, and the
 * password action that unlocks a book. They also check that the codec is released only after its
 * users finish, and the answers to capability queries. Each test keeps its Host in the shared
 * field so the @After method can finish the reader the test left open.
 */
package com.Zalratec;

import android.os.Bundle;

import com.tencent.mtt.external.reader.IReader;

import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Opening, closing and the host's queries (issue 2).
 */
@RunWith(RobolectricTestRunner.class)
public class OpenBookTest {
    private Host host;

    @After
    public void finish() {
        host.reader.toFinish();
        Host.settle();
    }

    @Test
    public void opensAndShowsTheFirstPage() throws Exception {
        host = new Host().open(Host.pdf("Page one text", "Page two text", "Page three text"));
        // Call 1 carries the page report, and cur_page is one-based, so the first of the three
        // built pages reads 1.
        Bundle toast = host.waitForCall(1).bundle();
        assertEquals(1, toast.getInt("cur_page"));
        assertEquals(3, toast.getInt("page_count"));
        // The drawing is checked only after call 12 arrives; more than 50 dark pixels means the
        // page text was rendered.
        host.waitForCall(12);
        assertTrue(Host.dark(host.draw()) > 50);
    }

    private void assertUnknownFile(File file) throws Exception {
        host = new Host();
        host.reader.openBook(file.getPath(), null);
        // Each bad file yields two error calls, so the wait is on the count rather than on the
        // first call.
        Host.waitFor(() -> host.calls(19).size() == 2);
        List<Host.Call> errors = host.calls(19);
        assertEquals(PDFReader.PDF_ILLEGALFILE, errors.get(0).bundle().getInt("errcode"));
        assertEquals("unknown", errors.get(0).bundle().getString("realtype"));
        assertEquals(-101, errors.get(1).bundle().getInt("errcode"));
        assertEquals("UNEXPECTEDFILE", errors.get(1).bundle().getString("category"));
        host.reader.toFinish();
    }

    @Test
    public void reportsFilesItCannotOpen() throws Exception {
        File text = File.createTempFile("notes", ".pdf");
        Files.writeString(text.toPath(), "just some words, not a PDF");
        assertUnknownFile(text);
        // A zero-length file must fail exactly as a file of plain words does.
        assertUnknownFile(File.createTempFile("empty", ".pdf"));

        host = new Host();
        // A PDF built with no pages is refused with PDF_PAGECOUNTZERO, and openBookComplete stays
        // false.
        host.reader.openBook(Host.pdf().getPath(), null);
        assertEquals(PDFReader.PDF_PAGECOUNTZERO, host.waitForCall(19).bundle().getInt("errcode"));
        assertFalse(host.reader.openBookComplete);

        Host noRoot = new Host();
        // This reader is not the Host's own: it only gets noRoot as its listener, and the test
        // expects exactly one openBookFailed plus the general error code.
        PDFReader reader = new PDFReader();
        reader.setListener(noRoot);
        reader.openBook(Host.pdf("text").getPath(), null);
        assertEquals(1, noRoot.calls("openBookFailed").size());
        assertEquals(PDFReader.PDF_GEN_ERR_CODE, noRoot.waitForCall(19).bundle().getInt("errcode"));
        noRoot.reader.toFinish();
    }

    @Test
    public void opensALockedBookOnceTheRightPasswordIsGiven() throws Exception {
        host = new Host();
        host.reader.openBook(Host.pdf(doc -> {
            StandardProtectionPolicy policy = new StandardProtectionPolicy("owner", "secret", new AccessPermission());
            policy.setEncryptionKeyLength(128);
            doc.protect(policy);
        }, "Locked page").getPath(), null);
        // The encrypted book is first refused with PDF_ENCRYPTEDNOTSUPPORT, and no page call 1 or
        // draw call 12 follows until action 309 accepts a password.
        assertEquals(PDFReader.PDF_ENCRYPTEDNOTSUPPORT, host.waitForCall(19).bundle().getInt("errcode"));
        host.show();
        assertTrue(host.calls(1).isEmpty());
        assertTrue(host.calls(12).isEmpty());

        assertFalse(host.action(309, Host.bundle("pwd", "wrong")).getBoolean("validpass"));
        // The user password opens the book and the wrong one does not; the owner password is not
        // tried.
        assertTrue(host.action(309, Host.bundle("pwd", "secret")).getBoolean("validpass"));
        // Opening goes on after the password is accepted, so the test waits for openBookComplete
        // before checking the page.
        Host.waitFor(() -> host.reader.openBookComplete);
        host.show();
        assertEquals(1, host.waitForCall(1).bundle().getInt("cur_page"));
        host.waitForCall(12);
        assertTrue(Host.dark(host.draw()) > 50);
    }

    @Test
    public void finishingRemovesTheViewAndClosesTheCodecAfterItsUsers() throws Exception {
        host = new Host().open(Host.pdf("One", "Two"));
        DocumentCodec codec = host.reader.mCodec;
        // beginUse holds the codec, so finishing the reader removes the view but leaves the pages
        // readable: the count stays 2 until endUse drops it to 0.
        codec.beginUse();
        host.reader.toFinish();
        Host.settle();
        assertEquals(0, host.root.getChildCount());
        assertEquals(2, codec.getPageCount());
        codec.endUse();
        assertEquals(0, codec.getPageCount());
    }

    @Test
    public void answersTheHostsQueries() throws Exception {
        host = new Host();
        // Each numbered action returns a bundle whose flag tells the host whether a feature is
        // supported.
        assertTrue(host.action(1, null).getBoolean("scale"));
        assertTrue(host.action(22, null).getBoolean("support"));
        assertTrue(host.action(311, null).getBoolean("findSupport"));
        assertTrue(host.action(312, null).getBoolean("encryptEnabled"));
        assertTrue(host.action(332, null).getBoolean("can_page2bmp"));
        assertEquals("9.9.0.5", host.action(10000, null).getString("version"));
        assertEquals("PDFReader", host.action(10001, null).getString("name"));
        assertTrue(host.action(58, Host.bundle("extra_scroll_query_support", true)).getBoolean("extra_supported"));

        IReader reader = host.reader;
        // Setting the flag through the IReader interface must forward it to the host as call 24
        // with bflag true.
        reader.setWindowNeedGresture(true);
        assertTrue(host.waitForCall(24).bundle().getBoolean("bflag"));
    }
}
