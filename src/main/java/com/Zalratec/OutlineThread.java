package com.Zalratec;

import com.artifex.mupdf.fitz.Outline;
import com.tencent.mtt.external.reader.PDFOutlineData;

import java.util.ArrayList;

/**
 * Reads the outline as a flat list in document order, each entry with its nesting level, and
 * hands it to the listener unless the reader stopped it meanwhile.
 */
class OutlineThread extends Thread
{
	final PDFReader reader;

	OutlineThread(PDFReader reader, String name)
	{
		super(name);
		this.reader = reader;
	}

	private void flatten(Outline[] entries, int level, ArrayList list)
	{
		if (entries != null) {
			for (Outline entry : entries) {
				list.add(new PDFOutlineData(entry.title, entry.page, level));
				flatten(entry.down, level + 1, list);
			}
		}
	}

	@Override
	public void run()
	{
		try {
			ArrayList list = new ArrayList();
			reader.mCodec.lock();
			try {
				flatten(reader.mCodec.loadOutline(), 0, list);
			} finally {
				reader.mCodec.unlock();
			}

			if (!reader.mStopGetOutline.get()) {
				reader.mOutlineData = list;
				reader.notifyContainOutline(!list.isEmpty());
				if (!list.isEmpty() && reader.myListener != null) {
					reader.myListener.callbackAction(205, list, null);
				}
			}
		} catch (Throwable e) {
			reader.reportException(e);
		} finally {
			// Balances the beginUse() in createGetOutlineThread.
			reader.mCodec.endUse();
		}
	}
}
