/*
 * Decodes an image file at reduced size by reading only its bounds first and then choosing a
 * power-of-two sample size.
 */
package com.example.didikuaigou.tool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * @ClassName BitmapTools
 * @Description 按大小缩小读取图片
 */
public class BitmapTools {

	/**
	 * 读取约 width x height 大小的缩略图，无法解码时返回null
	 */
	public static Bitmap getBitmapFromFile(File file, int width, int height) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), opts);
		int size = 1;
		// Doubles the size while a further halving still keeps both sides at or above the target.
		// E.g. a 4000x3000 image with a 1000x750 target gives 4, which decodes at 1000x750.
		while (opts.outWidth / (size * 2) >= width
				&& opts.outHeight / (size * 2) >= height) {
			size *= 2;
		}
		opts.inSampleSize = size;
		opts.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(file.getPath(), opts);
	}
}
