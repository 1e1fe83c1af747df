/*
 * Main-thread side of a full-page render. onPreExecute marks the owner INQUEUE and copies its
 * night-mode flag into the render task. On completion the result bitmap is installed and the main
 * view redrawn; otherwise the state goes back to NONE and background work restarts. A cancelled
 * task, or one no longer held as pageRenderTask, is only removed from cancelledTasks.
 */
package com.Zalratec;

class PageRenderCompleteTask extends RenderTask {
	final PageView2 owner;
	final CodecTask task;

	PageRenderCompleteTask(PageView2 aOwner, TaskScheduler main, CodecTask renderTask)
	{
		super(main);
		this.owner = aOwner;
		this.task = renderTask;
	}

	public void abandon(Void v) {
		owner.cancelledTasks.remove(this);

		// Clears the owner's slot only if it still points to this task, so a newer render's task
		// is left alone.
		if (owner.pageRenderTask == this) {
			owner.pageRenderTask = null;
		}
		
		owner.setState(RenderState.NONE);
		owner.startBackgroundTask();
	}


	public void complete(Void v) {
		// A newer render has replaced this one, or it was cancelled, so its result is ignored.
		if (cookie.isCanceled() || (owner.pageRenderTask != this)) {
			owner.cancelledTasks.remove(this);
		} else {
			owner.pageRenderTask = null;
			
			// isValidBitmap receives both the bitmap and the night mode it was drawn with.
			if (owner.isValidBitmap(task.resultBitmap, task.nightMode)) {
				owner.setBitmap(task.resultBitmap);
				owner.setState(RenderState.RENDERED);
				
				if (owner.mCodec != null) {
					if (owner.mCodec.getReader() != null) {
						if (owner.mCodec.getReader().myMainView != null) {
							owner.mCodec.getReader().myMainView.invalidate();
						}
					}
				}
			} else {
				owner.setState(RenderState.NONE);
				owner.startBackgroundTask();
			}
		}
	}

	@Override
	public void onCancelled(Object v) {
		abandon((Void) v);
	}

	@Override
	public void onPostExecute(Object v) {
		complete((Void) v);
	}

	@Override
	public void onPreExecute() {
		owner.setState(RenderState.INQUEUE);
		task.nightMode = owner.nightMode;
	}

}
