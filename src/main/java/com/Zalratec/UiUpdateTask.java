package com.Zalratec;

/**
 * The page view's counterpart of PostLoadRunnable: it marks the book open and shows the page the
 * host asked for with action 7, else the current page.
 */
class UiUpdateTask implements Runnable {
	final PageView owner;

	UiUpdateTask(PageView aOwner) {
		this.owner = aOwner;
	}

	@Override
	public void run() {
		try {
			if (!owner.reader.forceQuit.get()) {
				owner.reader.openBookComplete = true;
				owner.notifiedReady = false;

				// In page mode the position is a page index (see PageView.saveState). It is
				// consumed once.
				int page = owner.getCurrentPage();
				if (owner.reader.mSetGotoPosition) {
					page = owner.reader.mGotoPosition;
					owner.reader.mSetGotoPosition = false;
				}
				owner.setPage(page);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
