package com.Zalratec;

import java.io.File;

/**
 * Opens the file on the render executor and reports why it can't be shown, or lays out its pages.
 * A document that needs a password waits for the host's action 309.
 */
class OpenFileTask implements Runnable
{
	final PDFReader reader;
	final String path;

	OpenFileTask(PDFReader reader, String path)
	{
		this.reader = reader;
		this.path = path;
	}

	@Override
	public void run()
	{
		if (reader.forceQuit.get()) {
			return;
		}

		String header = reader.getPDFHeader(path);
		if (header == null || !header.startsWith("%PDF")) {
			reader.notifyErrorCode(PDFReader.PDF_ILLEGALFILE, header, true);
			return;
		}

		// The title is the file's name without its extension.
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		reader.mTitle = dot > 0 ? name.substring(0, dot) : name;

		try {
			reader.mCodec.open(path);
		} catch (Throwable e) {
			reader.notifyErrorCode(PDFReader.PDF_CODECOPENFAILED, e.getMessage(), false);
			return;
		}

		if (reader.mCodec.needsPassword()) {
			reader.notifyErrorCode(PDFReader.PDF_ENCRYPTEDNOTSUPPORT, path, false);
		} else if (reader.mCodec.getPageCount() <= 0) {
			reader.notifyErrorCode(PDFReader.PDF_PAGECOUNTZERO, path, false);
		} else {
			new OpenBookTask(reader).run();
		}
	}
}
