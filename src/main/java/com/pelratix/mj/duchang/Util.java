package com.pelratix.mj.duchang;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class Util{
	
	/**
	 * The bitmap as PNG bytes. needRecycle recycles the bitmap afterwards.
	 */
	public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle){
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle){
			bmp.recycle();
		}
		return output.toByteArray();
	}
}
