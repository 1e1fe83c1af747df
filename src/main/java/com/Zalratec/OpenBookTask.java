package com.Zalratec;

/**
 * Builds one PageView2 per page and hands them to the main view, whose posted runnable marks the
 * book open.
 */
class OpenBookTask implements Runnable
{
	final PDFReader reader;

	OpenBookTask(PDFReader reader)
	{
		this.reader = reader;
	}

	@Override
	public void run()
	{
		int count = reader.mCodec.getPageCount();
		PageView2[] pages = new PageView2[count];
		for (int i = 0; i < count; i++) {
			if (reader.forceQuit.get()) {
				return;
			}
			pages[i] = new PageView2(reader.mCodec);
			pages[i].setPage(i);
		}

		if (!reader.forceQuit.get()) {
			reader.mPageCount = count;
			reader.mPageArray = pages;
			reader.myMainView.setPages(pages);
		}
	}
}
