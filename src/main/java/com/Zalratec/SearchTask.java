/*
 * Searches every page of the owner's codec for the query on a background thread, storing each
 * page's hit rectangles and counting them. On the main thread it then publishes the results to the
 * owner and reader, or clears the search when nothing was found. The codec's use count and lock
 * are held only for the duration of each page's search.
 */
package com.Zalratec;

import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.Pair;

import java.util.Arrays;
import java.util.List;

class SearchTask extends AsyncTask<Void, Integer, Pair<Integer, Integer>>
{
	final PdfPageView owner;
	final String query;
	List[] pageHits;

	SearchTask(PdfPageView aOwner, String query) {
		this.owner = aOwner;
		this.query = query;
		pageHits = new List[owner.codec.getPageCount()];
	}

	protected Pair<Integer, Integer> searchDocument(Void... v) {
		int firstHitOnPage = 0;
		int hitTotal = 0;

		for (int i = 0; i < owner.codec.getPageCount() && !isCancelled(); i++) {
			RectF[] searchHits = null;

			try {
				owner.codec.beginUse();
				owner.codec.lock();

				searchHits = owner.codec.searchPage(i, query);
			} catch (Throwable e) {
			} finally {
				owner.codec.unlock();
				owner.codec.endUse();
			}

			if (searchHits != null) {
				pageHits[i] = Arrays.asList(searchHits);

				// Set to the running total when the current page is reached, so it becomes the
				// overall index of that page's first hit.
				if (i == owner.pageIndex) {
					firstHitOnPage = hitTotal;
				}
				hitTotal += searchHits.length;
			} else {
				pageHits[i] = null;
			}
		}

		// The min keeps the index in range when the current page has no hits and comes after all
		// hits: 3 hits on page 0 and none on current page 1 give min(3, 2) = 2. With no hits at
		// all it is -1, which showResults treats as no result.
		return Pair.create(Math.min(firstHitOnPage, hitTotal - 1), hitTotal);
	}

	protected void showResults(Pair<Integer, Integer> result) {
		// A second value of 0 means no page had a hit.
		if (isCancelled() || pageHits == null || result.second == 0) {
			owner.clearSearch();
		} else {
			owner.searchResults = pageHits;
			owner.currentMatch = result.first;
			owner.matchCount = result.second;
			owner.reader.setFindResult(result.first, result.second);
			owner.ensureMatchVisible();
			owner.invalidate();
			owner.searchTask = null;
		}
	}

	@Override
	protected Pair<Integer, Integer> doInBackground(Void... params) {
		return searchDocument(params);
	}


	@Override
	protected void onPostExecute(Pair<Integer, Integer> result) {
		showResults(result);
	}
}
