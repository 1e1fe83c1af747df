/*
 * Handles pinch zoom for PdfPageView. Scale begin records the starting zoom and stops any fling.
 * Each scale step multiplies and clamps the zoom while scrolling so the focus point stays under
 * the fingers. Scale end applies the zoom only if it differs from the start.
 */
package com.Zalratec;

import android.view.ScaleGestureDetector;

class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener
{
	final PdfPageView owner;

	ScaleListener(PdfPageView aOwner)
	{
		this.owner = aOwner;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector)
	{
		float saveScale = owner.zoom;
		owner.zoom *= detector.getScaleFactor();
		// Zoom is clamped to between owner.minScale and owner.maxScale.
		owner.zoom = Math.max(owner.minScale, Math.min(owner.zoom, owner.maxScale));
		
		// This is the step actually applied after clamping, e.g. 1.0 when the zoom already sits at
		// maxScale.
		float factor = owner.zoom / saveScale;
		
		float sx = owner.getScrollX() + detector.getFocusX();
		float sy = owner.getScrollY() + detector.getFocusY();
		// A document point at s moves to s times factor, so scrolling by s*(factor-1) keeps it in
		// place: a focus at 500 with factor 1.2 scrolls by 100.
		owner.scrollClamped(sx * (factor - 1), sy * (factor - 1), false);	
		
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector)
	{
		owner.zoomed = true;
		owner.fitZoom = owner.zoom;
		owner.scroller.forceFinished(true);
		owner.reader.onScaleBegin(owner.zoom);
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector)
	{
		if (owner.zoom != owner.fitZoom) {
			owner.applyZoom(owner.zoom);
			owner.invalidate();
		}
		
		owner.zoomed = false;
		owner.reader.onScaleEnd(owner.zoom);
	}
}
