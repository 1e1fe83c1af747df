/*
 * Background codec task that returns owner.extractTextWords() as its result. The cookie is not
 * consulted.
 */
package com.Zalratec;

import com.artifex.mupdf.TextWord;
import com.artifex.mupdf.fitz.Cookie;

class TextWordsTask extends CodecTask
{
	final PdfPageView owner;

	TextWordsTask(PdfPageView aOwner, DocumentCodec codec)
	{
		super(codec);
		this.owner = aOwner;
	}

	public TextWord[][] loadTextWords(Cookie cookie, Void... v)
	{
		return owner.extractTextWords();
	}

	@Override
	public Object doInBackground(Cookie cookie, Object[] params) {
		return loadTextWords(cookie, (Void[]) params);
	}
}
