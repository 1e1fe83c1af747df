package com.Zalratec;

import android.os.AsyncTask;

import com.artifex.mupdf.TextWord;

/**
 * Loads the current page's words off the main thread, then redraws the selection over them.
 */
class SelectTextTask extends AsyncTask<Object, Void, TextWord[][]>
{
	final PageView owner;

	SelectTextTask(PageView aOwner)
	{
		this.owner = aOwner;
	}

	@Override
	protected TextWord[][] doInBackground(Object... v)
	{
		return owner.loadPageWords();
	}

	@Override
	protected void onPostExecute(TextWord[][] words)
	{
		owner.pageWords = words;
		owner.invalidate();
	}
}
