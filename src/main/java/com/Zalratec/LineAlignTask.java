/*
 * Main-thread step for extracted text. It stores the per-line word arrays on the owner and gives
 * every word in a line the same top and bottom, spanning that line's sized words. It then requests
 * a redraw through postInvalidate.
 */
package com.Zalratec;

import com.artifex.mupdf.TextWord;

class LineAlignTask extends RenderTask
{
	final PdfPageView owner;

	LineAlignTask(PdfPageView aOwner, TaskScheduler main)
	{
		super(main);
		this.owner = aOwner;
	}

	public void alignLines(TextWord[][] result)
	{
		// A null result keeps the previous textWords and skips the redraw.
		if (result != null) {
			owner.textWords = result;
		
			for (TextWord[] w : owner.textWords) {
				// Seeded from the first word that has a size; a line with none keeps the first word's.
				float top = w[0].top;
				float bottom = w[0].bottom;
				boolean seeded = false;
		
				for (TextWord tw : w) {
					// Words with zero or negative width or height don't widen the line, but they
					// still receive its top and bottom below.
					if ((tw.width() <= 0) || (tw.height() <= 0)) {
						continue;
					}
		
					if (!seeded || tw.top < top) {
						top = tw.top;
					}
		
					if (!seeded || tw.bottom > bottom) {
						bottom = tw.bottom;
					}
					seeded = true;
				}
		
				// Example: words at 10 to 20 and 8 to 18 both become 8 to 20, so the highlight
				// rows line up.
				for (TextWord tw : w) {
					tw.top = top;
					tw.bottom = bottom;
				}
			}
		
			owner.postInvalidate();
		}
	}
	
	@Override
	public void onPostExecute(Object v) {
		alignLines((TextWord[][]) v);
	}
}
