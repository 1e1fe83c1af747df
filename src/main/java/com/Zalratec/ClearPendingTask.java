package com.Zalratec;

/**
 * Once it finishes, releases the owner's textTask reference.
 */
class ClearPendingTask extends RenderTask
{
	final PageView2 owner;

	ClearPendingTask(PageView2 aOwner, TaskScheduler main) {
		super(main);
		this.owner = aOwner;
	}

	public void clearPending(Void v) {
		owner.textTask = null;
	}

	@Override
	public void onPostExecute(Object v) {
		clearPending((Void) v);
	}
}
