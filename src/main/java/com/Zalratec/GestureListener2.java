package com.Zalratec;

import android.view.GestureDetector;
import android.view.MotionEvent;

class GestureListener2 extends GestureDetector.SimpleOnGestureListener {
	final PageView owner;
	private boolean selectingAtDown = false;

	GestureListener2(PageView aOwner) {
		super();
		this.owner = aOwner;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		selectingAtDown = owner.isSelecting();
		return false;
	}

	/**
	 * A single tap while selecting ends the selection. The press that started the selection
	 * (LongPressTask runs before the detector's own long press) is not such a tap.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (selectingAtDown && owner.isSelecting()) {
			owner.exitSelectMode();
		}
		return true;
	}
}
