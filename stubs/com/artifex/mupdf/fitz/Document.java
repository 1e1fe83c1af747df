/*
 * Loads files only through PDFBox's PDF loader, so unlike MuPDF, which also opens formats such as
 * XPS and EPUB, this stub opens PDF files alone.
 */
package com.artifex.mupdf.fitz;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for MuPDF's fitz Document, which no registry serves, done over PDFBox. A document with
 * a user password opens locked: it needs a password and has no pages until the right one is given.
 */
public class Document {
    private final File file;
    PDDocument pdf = null;
    PDFRenderer renderer = null;

    private Document(File file) {
        this.file = file;
    }

    public static Document openDocument(String path) {
        Document doc = new Document(new File(path));
        try {
            doc.load(Loader.loadPDF(doc.file));
        } catch (InvalidPasswordException e) {
            // stays locked until authenticatePassword
        } catch (IOException e) {
            throw new RuntimeException("cannot open document: " + e.getMessage(), e);
        }
        return doc;
    }

    private void load(PDDocument loaded) {
        pdf = loaded;
        renderer = new PDFRenderer(loaded);
    }

    public boolean needsPassword() {
        return pdf == null;
    }

    public boolean authenticatePassword(String password) {
        if (pdf == null) {
            try {
                load(Loader.loadPDF(file, password));
            } catch (IOException e) {
                return false;
            }
        }
        return true;
    }

    public int countPages() {
        return pdf == null ? 0 : pdf.getNumberOfPages();
    }

    public Page loadPage(int number) {
        return new Page(this, pdf.getPage(number), number);
    }

    /**
     * Null when the document has no outline.
     */
    public Outline[] loadOutline() {
        PDOutlineNode root = pdf.getDocumentCatalog().getDocumentOutline();
        return root == null ? null : children(root);
    }

    private Outline[] children(PDOutlineNode node) {
        List<Outline> list = new ArrayList<Outline>();
        for (PDOutlineItem item : node.children()) {
            Outline entry = new Outline();
            entry.title = item.getTitle();
            try {
                PDPage target = item.findDestinationPage(pdf);
                entry.page = target == null ? -1 : pdf.getPages().indexOf(target);
            } catch (IOException e) {
                entry.page = -1;
            }
            entry.down = item.hasChildren() ? children(item) : null;
            list.add(entry);
        }
        return list.toArray(new Outline[0]);
    }

    public void destroy() {
        try {
            if (pdf != null) {
                pdf.close();
            }
        } catch (IOException e) {
            // closing a read-only document loses nothing
        }
        pdf = null;
        renderer = null;
    }
}
