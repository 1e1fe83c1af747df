/*
 * Background codec task that draws one tile of the owner's page into a bitmap assigned in advance.
 * It draws at the owner's scaled size with offsets of tileX and tileY times the tile size, e.g.
 * 2048 and 1024 for tile (2, 1). Unlike PageRenderTask, it does not load owner.host, so the page
 * must already be loaded.
 */
package com.Zalratec;

import android.graphics.Bitmap;

import com.artifex.mupdf.fitz.Cookie;

class TileRenderTask extends CodecTask
{
	final PageView2 owner;
	final Bitmap bitmap;
	final int tileX;
	final int tileY;

	TileRenderTask(PageView2 aOwner, DocumentCodec codec, Bitmap bm, int tX, int tY) {
		super(codec);
		this.owner = aOwner;
		this.bitmap = bm;
		this.tileX = tX;
		this.tileY = tY;
	}

	@Override
	public void prepare() {
		super.prepare();
	}

	public Void renderTile(Cookie cookie, Void... v) {
		// tiles are 1024 x 1024 pixels
		owner.mCodec.drawPage(bitmap, owner.host, owner.scaledWidth, owner.scaledHeight, 
				tileX * BitmapPool.TILE_WIDTH, tileY * BitmapPool.TILE_HEIGHT, cookie, nightMode ? 1 : 0);
		return null;
	}

	@Override
	public Object doInBackground(Cookie cookie, Object[] params) {
		return renderTile(cookie, (Void[]) params);
	}
}
