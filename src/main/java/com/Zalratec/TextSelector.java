/*
 * Draws search-hit and text-selection highlights for one page and collects the selected text.
 * setTransform must be called first to set the page-to-screen scale and offset used for every
 * drawn rectangle. selectRange picks the lines a selection rectangle covers, highlights the chosen
 * words on each and joins their text with newlines. It also records start, end and top-left points
 * in page coordinates.
 */
package com.Zalratec;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;

import com.artifex.mupdf.TextWord;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TextSelector {
	public final String TAG = "COPYSELECT";

	RectF highlightRect = null;
	RectF selectionBounds = null;
	StringBuilder lineText = null;

	private Paint highlightPaint = null;
	Point offset = null;
	float scale = 1.0f;
	StringBuilder selectedText = null;

	PointF topLeft = null;
	PointF startPoint = null;
	PointF endPoint = null;

	/**
	 * Clears the buffers in place and allocates them on first use, so each draw call starts a
	 * fresh selection. The start, end and top-left points are created once and never reset, so
	 * after a draw that selects nothing they keep their earlier values.
	 */
	private void init() {
		if (highlightRect == null) {
			highlightRect = new RectF();
		} else {
			highlightRect.setEmpty();
		}

		if (selectedText == null) {
			selectedText = new StringBuilder();
		} else {
			selectedText.delete(0, selectedText.length());
		}

		if (selectionBounds == null) {
			selectionBounds = new RectF();
		} else {
			selectionBounds.setEmpty();
		}

		if (lineText == null) {
			lineText = new StringBuilder();
		} else {
			lineText.delete(0, lineText.length());
		}

		if (highlightPaint == null) {
			highlightPaint = new Paint();
			// The highlight paint is created once with this color, and drawSearchHits restores it
			// after each temporary change.
			highlightPaint.setColor(0x70000000 | 0x002572AC);
		}

		if (startPoint == null) {
			startPoint = new PointF();
		}

		if (endPoint == null) {
			endPoint = new PointF();
		}

		if (topLeft == null) {
			topLeft = new PointF();
		}
	}

	private int limitY = 0;
	private int limitX = 0;

	public String getSelectedText()
	{
		return selectedText.toString();
	}

	public void setTransform(float aScale, int x, int y)
	{
		scale = aScale;
		if (offset == null) {
			offset = new Point();
		}
		offset.set(x, y);
	}

	/**
	 * The hit at selectedIndex is drawn in a second color, and the paint is then set back. An
	 * index that matches no hit, such as -1, draws all hits alike.
	 */
	public void drawSearchHits(Canvas canvas, List hits, int selectedIndex) {
		init();

		for (int i = 0; i < hits.size(); ++i) {
			RectF item = (RectF) hits.get(i);
			if (i != selectedIndex) {
				highlightRect.set(item.left * scale + offset.x,
						item.top * scale + offset.y, item.right * scale
								+ offset.x, item.bottom * scale + offset.y);
				canvas.drawRect(highlightRect, highlightPaint);
			} else {
				highlightRect.set(item.left * scale + offset.x,
						item.top * scale + offset.y, item.right * scale
								+ offset.x, item.bottom * scale + offset.y);
				highlightPaint.setColor(0x70000000 | 0x00F76264);
				canvas.drawRect(highlightRect, highlightPaint);
				highlightPaint.setColor(0x70000000 | 0x002572AC);
			}
		}
	}

	public boolean selectRange(Canvas canvas, TextWord[][] wordsOnPage, RectF selectionRect) {
		boolean ret = false;

		if ((wordsOnPage == null) || (selectionRect == null)) {
			ret = false;
		} else {
			init();

			float leadingEdge, tailingEdge;
			float selectTop = selectionRect.top;

			// a flat selection snaps to the nearest text line
			if (selectionRect.height() <= 1.0f) {
				float leastTop = Float.POSITIVE_INFINITY;
				for (TextWord[] textWordLine : wordsOnPage) {
					// Distance is measured to the centre of each line's first word. The chosen
					// line's top and bottom are each moved inward by 1 and written into the
					// caller's rectangle: a tap at y 105 near a line spanning 100 to 112 gives 101
					// to 111.
					float distance = Math.abs(selectTop - textWordLine[0].centerY());
					if (distance < leastTop) {
						leastTop = distance;
						selectionRect.top = textWordLine[0].top + 1;
						selectionRect.bottom = textWordLine[0].bottom - 1;
					}
				}
			}

			ArrayList<TextWord[]> actualPage = new ArrayList();
			// A line is kept when its first word's vertical span overlaps the rectangle. Only the
			// first word is tested, which relies on words in a line sharing a top and bottom, as
			// LineAlignTask sets them.
			for (TextWord[] textWordLine : wordsOnPage) {
				if ((textWordLine[0].bottom > selectionRect.top) &&
						(textWordLine[0].top < selectionRect.bottom)) {
					actualPage.add(textWordLine);
				}
			}

			Iterator<TextWord[]> it = actualPage.iterator();
			int selectionRows = 0;
			for (int currentRow = 0; it.hasNext(); currentRow++) {
				TextWord[] textWordLine = it.next();
				boolean firstRow = (currentRow == 0);
				boolean lastRow = !it.hasNext();
				// On a single row the range runs between the two x edges in either order, so a
				// leftward drag works too. The first row runs from left to the line's end, the
				// last row from the line's start to right, and middle rows take the whole line.
				if (firstRow && lastRow) {
					leadingEdge = Math.min(selectionRect.left, selectionRect.right);
					tailingEdge = Math.max(selectionRect.left, selectionRect.right);
				}
				else if (firstRow) {
					leadingEdge = selectionRect.left;
					tailingEdge = Float.POSITIVE_INFINITY;
				} else if (lastRow) {
					leadingEdge = Float.NEGATIVE_INFINITY;
					tailingEdge = selectionRect.right;
				} else {
					leadingEdge = Float.NEGATIVE_INFINITY;
					tailingEdge = Float.POSITIVE_INFINITY;
				}

				selectionBounds.setEmpty();
				highlightRect.setEmpty();
				lineText.delete(0, lineText.length());

				for (TextWord tWord : textWordLine) {
					// Words that overlap the range even partly are taken whole.
					if ((tWord.right > leadingEdge) && (tWord.left < tailingEdge)) {
						// A word reaching past limitX, both unscaled and scaled, is cut to one
						// unit wide from its left edge. This change stays on the shared TextWord
						// for later calls.
						if ((tWord.right > limitX) &&
							((tWord.right * scale) > limitX)) {
							tWord.right = tWord.left + 1;
						}

						selectionBounds.union(tWord);
						lineText.append(tWord.text);
					}
				}

				if (!selectionBounds.isEmpty()) {
					// Each row with text after the first is preceded by a newline.
					if (selectedText.length() > 0) {
						selectedText.append('\n');
					}
					selectedText.append(lineText);

					highlightRect.set(selectionBounds.left * scale + offset.x,
							selectionBounds.top * scale + offset.y,
							selectionBounds.right * scale + offset.x,
							selectionBounds.bottom * scale + offset.y);

					canvas.drawRect(highlightRect, highlightPaint);
					// startPoint and topLeft come from the first row that selected words, and
					// endPoint from the last. Their y is bottom - 1, so the point stays inside the
					// line.
					if (selectionRows == 0) {

						startPoint.set(selectionBounds.left, selectionBounds.bottom - 1);
						topLeft.set(selectionBounds.left, selectionBounds.top);
						selectionRows = 1;
					}
					endPoint.set(selectionBounds.right, selectionBounds.bottom - 1);
				}
			}

			ret = selectedText.length() > 0;
		}

		return ret;
	}

	public PointF getTopLeft() {
		return topLeft;
	}

	public PointF getStartPoint() {
		return startPoint;
	}

	public void setLimits(int x, int y) {
		this.limitX = x;
		this.limitY = y;
	}

	public PointF getEndPoint() {
		return endPoint;
	}
}
