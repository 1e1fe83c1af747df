package com.Zalratec;

import android.view.ScaleGestureDetector;

/**
 * Pinch zoom in page mode. During the gesture onDraw scales the canvas by scaleFactor; at its end
 * the pages are laid out again at the new zoom.
 */
class ScaleListener2 implements ScaleGestureDetector.OnScaleGestureListener
{
	final PageView owner;

	ScaleListener2(PageView aOwner)
	{
		this.owner = aOwner;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector)
	{
		owner.scaleFactor *= detector.getScaleFactor();
		owner.invalidate();
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector)
	{
		owner.scroller.forceFinished(true);
		owner.reader.onScaleBegin(owner.zoom);
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector)
	{
		// The zoom never goes below the fitted size; scaleFactor becomes the step actually taken,
		// which recenterOnPage uses to keep the centre where it was.
		float newZoom = Math.max(owner.initialScale, owner.zoom * owner.scaleFactor);
		owner.scaleFactor = newZoom / owner.zoom;
		owner.zoom = newZoom;
		owner.recenterOnPage(false);
		owner.invalidate();
		owner.reader.onScaleEnd(owner.zoom);
	}
}
