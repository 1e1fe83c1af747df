/*
 * Background codec task that frees the owner's loaded page through the codec and sets owner.host
 * to null, so a later page render has to load the page again.
 */
package com.Zalratec;

import com.artifex.mupdf.fitz.Cookie;

class BitmapRecycleTask extends CodecTask
{
	final PageView2 owner;

	BitmapRecycleTask(PageView2 aOwner, DocumentCodec codec)
	{
		super(codec);
		this.owner = aOwner;
	}

	public Void releaseDisplayList(Cookie cookie, Void... v) {
		if (owner.host != null) {
			owner.mCodec.freePage(owner.host);
		}
		owner.host = null;

		return null;
	}

	@Override
	public Object doInBackground(Cookie cookie, Object[] params) {
		return releaseDisplayList(cookie, (Void[]) params);
	}
}
