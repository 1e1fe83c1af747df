package com.Zalratec;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;

import com.artifex.mupdf.fitz.Cookie;

/**
 * Draws the pages from startpage on, each scaled to the bitmap's width, one under the other, until
 * a width x height bitmap is full, and leaves it in resultBitmap.
 */
class PageBitmapTask extends CodecTask
{
	final PDFReader reader;
	final int width;
	final int height;
	final int startpage;

	PageBitmapTask(PDFReader reader, DocumentCodec codec, int width, int height, int startpage)
	{
		super(codec);
		this.reader = reader;
		this.width = width;
		this.height = height;
		this.startpage = startpage;
	}

	public Bitmap drawPages(Cookie cookie)
	{
		try {
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			int top = 0;
			for (int i = startpage; i < codec.getPageCount() && top < height; i++) {
				PointF size = codec.getPageSize(i);
				int pageHeight = (int) (size.y * width / size.x);
				// Only the part of the page that fits is drawn.
				Bitmap part = Bitmap.createBitmap(width, Math.min(pageHeight, height - top), Bitmap.Config.ARGB_8888);
				ReaderHost host = codec.loadPage(i);
				codec.drawPage(part, host, width, pageHeight, 0, 0, cookie, nightMode ? 1 : 0);
				codec.freePage(host);
				canvas.drawBitmap(part, 0, top, null);
				part.recycle();
				top += pageHeight;
			}
			resultBitmap = bitmap;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return resultBitmap;
	}

	@Override
	public Object doInBackground(Cookie cookie, Object[] params) {
		return drawPages(cookie);
	}
}
