package com.Zalratec;

/**
 * Closes the reader's codec on the render executor, after the tasks queued before it.
 */
class CloseCodecTask implements Runnable
{
	final PDFReader reader;

	CloseCodecTask(PDFReader reader)
	{
		this.reader = reader;
	}

	@Override
	public void run()
	{
		reader.mCodec.close();
	}
}
