package com.Zalratec;

import com.artifex.mupdf.fitz.DisplayList;
import com.artifex.mupdf.fitz.Page;

/**
 * A loaded page and, once built, the display list that draws it.
 */
class ReaderHost
{
	Page page;
	DisplayList displayList = null;

	ReaderHost(Page page)
	{
		this.page = page;
	}
}
