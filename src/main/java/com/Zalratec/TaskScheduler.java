package com.Zalratec;

import com.artifex.mupdf.fitz.Cookie;

/**
 * The background half of a task. RenderTask calls prepare() and then doInBackground() off the
 * main thread.
 */
interface TaskScheduler
{
	void prepare();

	Object doInBackground(Cookie cookie, Object[] params);
}
