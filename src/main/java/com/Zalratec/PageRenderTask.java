/*
 * Background codec task that renders a whole page. It takes a bitmap from the owner, loads the
 * page into owner.host if none is loaded, and builds the display list once. It then draws into the
 * full bitmap, passing 1 for night mode and 0 otherwise. PageRenderCompleteTask reads the result
 * from resultBitmap.
 */
package com.Zalratec;

import com.artifex.mupdf.fitz.Cookie;

class PageRenderTask extends CodecTask
{
	final PageView2 owner;

	PageRenderTask(PageView2 aOwner, DocumentCodec codec)
	{
		super(codec);
		this.owner = aOwner;
	}
	
	@Override
	public void prepare() {
		super.prepare();
	}

	public Void renderPage(Cookie cookie, Void... v) {
		try {
			this.resultBitmap = owner.acquireBitmap();
			
			if (owner.host == null) {
				owner.host = owner.mCodec.loadPage(owner.pageIndex);
			}
			
			if ((owner.host != null) && (this.resultBitmap != null)) {
				if (owner.host.displayList == null) {
					owner.host.displayList = owner.host.page.toDisplayList(false);
				}
				// Draws at the bitmap's own size with zero offsets.
				owner.mCodec.drawPage(resultBitmap, owner.host, resultBitmap.getWidth(), resultBitmap.getHeight(), 0, 0, cookie, nightMode ? 1 : 0);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public Object doInBackground(Cookie cookie, Object[] params) {
		return renderPage(cookie, (Void[]) params);
	}

}
