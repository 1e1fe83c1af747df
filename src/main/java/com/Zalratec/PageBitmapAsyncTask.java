package com.Zalratec;

import android.os.Bundle;

/**
 * Hands the page bitmap to the listener with the start page it was asked for.
 */
class PageBitmapAsyncTask extends RenderTask
{
	final PDFReader reader;
	final PageBitmapTask task;

	PageBitmapAsyncTask(PDFReader reader, TaskScheduler main, PageBitmapTask task)
	{
		super(main);
		this.reader = reader;
		this.task = task;
	}

	@Override
	public void onPostExecute(Object v)
	{
		if (reader.myListener != null) {
			Bundle bundle = new Bundle();
			bundle.putInt("startpage", task.startpage);
			reader.myListener.callbackAction(331, bundle, task.resultBitmap);
		}
	}
}
