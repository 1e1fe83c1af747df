package com.Zalratec;

import android.os.AsyncTask;

import com.artifex.mupdf.fitz.Cookie;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The main-thread half of a task: it runs its TaskScheduler in the background, then the subclass's
 * onPostExecute, or onCancelled once cancel() was called.
 */
abstract class RenderTask extends AsyncTask<Void, Void, Object>
{
	/**
	 * Opening, closing and search share this one thread, so they run in the order given.
	 */
	private static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(1, 1, 0L,
			TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

	final TaskScheduler main;
	final Cookie cookie = new Cookie();

	RenderTask(TaskScheduler main)
	{
		this.main = main;
	}

	static ThreadPoolExecutor executor()
	{
		return EXECUTOR;
	}

	@Override
	protected Object doInBackground(Void... params)
	{
		main.prepare();
		return main.doInBackground(cookie, params);
	}

	/**
	 * Aborts a draw in progress. The thread is not interrupted, as that would close the file the
	 * document reads from.
	 */
	public void cancel()
	{
		cookie.abort();
		cancel(false);
	}
}
