/*
 * Main-thread side of a tile render. Before the render it copies the owner's night mode into the
 * render task. On success it stores the tile bitmap under tileKey, removes the pending entry,
 * redraws the main view and starts more background work. A cancelled tile is removed from
 * cancelledTasks, and its bitmap is passed to the pool's checkBitmap.
 */
package com.Zalratec;

import android.graphics.Bitmap;

class TileCompleteTask extends RenderTask {
	final PageView2 owner;
	final CodecTask task;
	final Bitmap bitmap;
	final int tileKey;

	TileCompleteTask(PageView2 aOwner, TaskScheduler main, CodecTask task, Bitmap bm, int tileKey)
	{
		super(main);
		this.owner = aOwner;
		this.task = task;
		this.bitmap = bm;
		this.tileKey = tileKey;
	}

	public void discard(Void v) {
		// Acts only if the owner listed this task in cancelledTasks; otherwise onCancelled does
		// nothing.
		if (owner.cancelledTasks.contains(this)) {
			owner.cancelledTasks.remove(this);
			owner.mCodec.getBitmapPool().checkBitmap(bitmap);
			
			owner.startBackgroundTask();
		}
	}

	public void complete(Void v) {
		// Either a canceled cookie or an entry in cancelledTasks discards the result.
		if (cookie.isCanceled() ||
			owner.cancelledTasks.contains(this)) {
			owner.cancelledTasks.remove(this);
			owner.mCodec.getBitmapPool().checkBitmap(bitmap);
			owner.startBackgroundTask();
		} else {
			// The bitmap is keyed by tileKey, and the pending entry is removed so that tile can
			// be requested again.
			owner.tileBitmaps.put(tileKey, bitmap);
			owner.tileTasks.delete(tileKey);
			
			if (owner.mCodec != null) {
				if (owner.mCodec.getReader() != null) {
					if (owner.mCodec.getReader().myMainView != null) {
						owner.mCodec.getReader().myMainView.invalidate();
					}
				}
			}
			
			owner.startBackgroundTask();
		}
	}

	@Override
	public void onCancelled(Object v) {
		discard((Void) v);
	}

	@Override
	public void onPostExecute(Object v) {
		complete((Void) v);
	}

	@Override
	public void onPreExecute() {
		task.nightMode = owner.nightMode;
	}
}
