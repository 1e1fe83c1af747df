package com.Zalratec;

import android.graphics.Bitmap;

/**
 * A background task on the codec. A task that draws leaves its bitmap in resultBitmap, drawn in
 * the night mode the main-thread half copied into nightMode before it ran.
 */
abstract class CodecTask implements TaskScheduler
{
	final DocumentCodec codec;
	Bitmap resultBitmap = null;
	boolean nightMode = false;

	CodecTask(DocumentCodec codec)
	{
		this.codec = codec;
	}

	/**
	 * A no-op hook that subclasses may override.
	 */
	@Override
	public void prepare() {
	}
}
