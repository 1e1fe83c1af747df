package com.Zalratec;

/**
 * Posted on a touch down in page mode and removed by a drag, a second finger, a lift or a
 * cancel. It starts a selection at the pressed point, as the scroll view's long press does.
 */
class LongPressTask implements Runnable {
	final PageView owner;

	LongPressTask(PageView aOwner) {
		this.owner = aOwner;
	}

	@Override
	public void run() {
		if (owner.isSelecting()) {
			owner.exitSelectMode();
		}
		owner.cancelSelectTask();

		float x0 = owner.toPageX(owner.downX + owner.getScrollX());
		float y0 = owner.toPageY(owner.downY + owner.getScrollY());

		// Start and end are the same point, which selects the nearest line's character there.
		owner.setSelectionBox(x0, y0, x0, y0);
	}
}
