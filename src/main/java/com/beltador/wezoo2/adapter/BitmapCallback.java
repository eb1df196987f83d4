package com.beltador.wezoo2.adapter;

import android.graphics.Bitmap;

/**
 * Single-method callback that receives a bitmap once it is available.
 */
public interface BitmapCallback {
	/**
	 * When the bitmap is ready call this
	 *
	 * @param result The returned bitmap
	 *
	 */
	public void result(Bitmap result);
}
