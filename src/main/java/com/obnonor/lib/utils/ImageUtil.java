package com.obnonor.lib.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtil {

	/**
	 * Decodes an image, sampled down by powers of two until neither side is larger than max.
	 * Null when the bytes are not an image.
	 */
	public static Bitmap Bytes2Bitmap(byte[] data, int max) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		int sample = 1;
		while (Math.max(options.outWidth, options.outHeight) / sample > max) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	/**
	 * Decodes an image at 1/ratio of its size.
	 */
	public static Bitmap Bytes2Bitmap(byte[] data, int ratio, boolean mutable) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = ratio;
		options.inMutable = mutable;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	public static byte[] Bitmap2Bytes(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		return out.toByteArray();
	}

	/**
	 * Fetches the image at url and scales it to width x height. A size of 0 (a view not laid out
	 * yet) keeps the image's own size. Null when the fetch or the decode fails.
	 */
	public static Bitmap ResizeBitmap(String url, int width, int height, boolean filter) {
		InputStream is = UrlUtil.getInputStream(url);
		if (is == null) {
			return null;
		}
		Bitmap bitmap = BitmapFactory.decodeStream(is);
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (bitmap == null) {
			LogUtil.e("ImageUtil: image decode failed");
			return null;
		}
		if (width > 0 && height > 0) {
			bitmap = Bitmap.createScaledBitmap(bitmap, width, height, filter);
		}
		return bitmap;
	}
}
