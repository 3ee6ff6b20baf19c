package com.jalvarel.common.clip;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 图片压缩。
 */
public class PictureUtils {

	/**
	 * 读取图片文件，按最长边不超过maxSide缩小，并按拍摄方向(EXIF)旋转。
	 * 
	 * @return 图片，文件不是图片时为null
	 * @throws IOException 文件无法读取
	 */
	public static Bitmap compressImage(String filePath, int maxSide) throws IOException {
		ExifInterface exif = new ExifInterface(filePath);
		int degree = 0;
		switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
				ExifInterface.ORIENTATION_NORMAL)) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			degree = 90;
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			degree = 180;
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			degree = 270;
			break;
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		int side = Math.max(options.outWidth, options.outHeight);
		int sample = 1;
		while (side / (sample * 2) >= maxSide) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
		if (bitmap == null) {
			return null;
		}

		Matrix matrix = new Matrix();
		float scale = (float) maxSide / Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (scale < 1f) {
			matrix.postScale(scale, scale);
		}
		if (degree != 0) {
			matrix.postRotate(degree);
		}
		if (matrix.isIdentity()) {
			return bitmap;
		}
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * 按比例缩小图片，直到JPEG大小不超过maxKb。
	 */
	public static Bitmap imageZoom(Bitmap bitmap, int maxKb) {
		if (bitmap == null) {
			return null;
		}
		for (int i = 0; i < 10; i++) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			double kb = baos.size() / 1024.0;
			if (kb <= maxKb || bitmap.getWidth() < 20 || bitmap.getHeight() < 20) {
				break;
			}
			double ratio = Math.sqrt(kb / maxKb);
			int w = Math.max(1, (int) (bitmap.getWidth() / ratio));
			int h = Math.max(1, (int) (bitmap.getHeight() / ratio));
			bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
		}
		return bitmap;
	}
}
