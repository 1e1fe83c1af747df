/*
 * Runs after a book opens, unless a forced quit is flagged. It marks the open as complete and
 * scrolls to a saved position or to the top. It then sets the current page from the scroll
 * position.
 */
package com.Zalratec;

class PostLoadRunnable implements Runnable {
	final PdfPageView owner;

	PostLoadRunnable(PdfPageView aOwner) {
		this.owner = aOwner;
	}

	@Override
	public void run() {
		try {
			if (!owner.reader.forceQuit.get()) {
				owner.reader.openBookComplete = true;
				owner.displayNotified = false;

				if (owner.reader.mSetGotoPosition && (owner.reader.mGotoPosition > 0)) {
					// mGotoPosition is in ten-thousandths of the scrollable range: 2500 with a
					// 4000 px maximum scroll gives 1000, and topMargin is then subtracted.
					float ratio = owner.reader.mGotoPosition / 10000.0f;
					int maxScrollPos = Math.max(0, owner.getDocumentHeight() - owner.getViewHeight());
					owner.scrollTo(0, ((int) (maxScrollPos * ratio)) - owner.topMargin);
					owner.reader.mSetGotoPosition = false;
				} else {
					owner.scrollTo(0, -owner.topMargin);
				}

				owner.scrollOffset = -owner.topMargin;

				owner.invalidate();
				
				// Looks up the page at the point getScrollRatio of the way down the visible area.
				int pageIndex = owner.findPageAt((int) (owner.getScrollY() + (owner.getViewHeight() * owner.getScrollRatio())));
				owner.setPageIndex(pageIndex);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
