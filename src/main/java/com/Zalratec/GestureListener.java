/*
 * Handles gestures for PdfPageView. A long press starts a text selection at the touched point of
 * the page under the finger. A single tap either leaves selection mode or reports a scroll
 * position to the reader. Double tap returns true; every other gesture returns false or does
 * nothing.
 */
package com.Zalratec;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;

class GestureListener extends GestureDetector.SimpleOnGestureListener {
	final PdfPageView owner;

	GestureListener(PdfPageView aOwner) {
		super();
		this.owner = aOwner;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		if (owner.isSelecting()) {
			owner.exitSelectMode();
		}
		
		if (!owner.isTouchEnabled() ||
			owner.isSelecting()) {
			return;
		}
		
		// Touch coordinates are relative to the view, so the scroll offsets are added to get
		// document coordinates before the page lookup.
		owner.currentPage = owner.findPageAt((int) (e.getY() + owner.getScrollY()));
		if (owner.currentPage >= 0) {
			owner.cancelSelectionTask();
			
			float x0 = owner.toPageX(e.getX() + owner.getScrollX());
			float y0 = owner.toPageY(e.getY() + owner.getScrollY());
			
			// Passes the same point as both corners, so the selection starts with no extent at the
			// press point.
			owner.updateSelection(x0, y0, x0, y0);
		}
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (owner.isSelecting()) {
			owner.exitSelectMode();
		} else {
			// Acts only when scrolled below the top. It alternates the reported touch_y whenever
			// topMargin is nonzero: with topMargin 40, the first tap sends -40 and stores it, the
			// next sends 0, and the one after that sends -40 again.
			if (owner.getScrollY() > 0) {
				float scrollOffset = 0;

				if (Float.compare(owner.scrollOffset, 0) == 0) {
					scrollOffset = -owner.topMargin;
				}

				Bundle bundle = new Bundle();
				bundle.putFloat("touch_x", 0);
				bundle.putFloat("touch_y", scrollOffset);
				bundle.putFloat("touch_ratio", owner.getScrollRatio());

				owner.reader.onScrollInfo(bundle);
				owner.scrollOffset = scrollOffset;
			}
		}
		
		// Returning true marks the tap as consumed in both branches.
		return true;
	}
	
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
						   float velocityY) {
		return false;
	}
	
	@Override
	public void onShowPress(MotionEvent e) {
	}
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
							float distanceY) {
		return false;
	}
}
