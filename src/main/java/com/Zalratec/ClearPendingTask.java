package com.Zalratec;

/**
 * Once it finishes, clears the owner's releaseTask reference.
 */
class ClearPendingTask extends RenderTask
{
	final PageView2 owner;

	ClearPendingTask(PageView2 aOwner, TaskScheduler main) {
		super(main);
		this.owner = aOwner;
	}

	public void clearPending(Void v) {
		owner.releaseTask = null;
	}

	@Override
	public void onPostExecute(Object v) {
		clearPending((Void) v);
	}
}
