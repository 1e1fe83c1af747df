/*
 * Stops the owner's scroller mid-animation when run, and does nothing if it has already finished.
 */
package com.Zalratec;

class ScrollStopRunnable implements Runnable {
	final PdfPageView owner;

	ScrollStopRunnable(PdfPageView aOwner)
	{
		this.owner = aOwner;
	}

	@Override
	public void run()
	{
		if (!owner.scroller.isFinished()) {
			owner.scroller.forceFinished(true);
		}
	}
}
