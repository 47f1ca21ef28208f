/*
 * Shrinks photos to about screen size, corrects their EXIF rotation and writes them as JPEG.
 * encodeImage chains the steps in order: decodeBitmap samples the file down by
 * calculateInSampleSize against getMaxWidth and getMaxHeight, getRotateDegrees reads the
 * orientation, rotation turns the bitmap, and saveBitmapToCache writes it. rotation and
 * saveBitmapToCache may recycle the bitmap passed in, so callers keep only the returned one.
 */
package com.elnera.mbm.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import com.elnera.mbm.data.Constant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * 图片处理工具
 */
public class ImageUtil {

	/** 屏幕尺寸未知时使用的压缩尺寸 */
	private static final int DEFAULT_WIDTH = 480;
	private static final int DEFAULT_HEIGHT = 800;

	/**
	 * 压缩图片：按屏幕尺寸缩小后以quality质量保存为JPEG，照片的旋转方向一并纠正。srcPath与destPath可以相同
	 */
	public static void encodeImage(String srcPath, String destPath, int quality) {
		// The bitmap is null when the file can't be decoded or memory runs out; rotation passes
		// null through and saveBitmapToCache then returns false, so nothing is written.
		Bitmap bitmap = decodeBitmap(srcPath, getMaxWidth(), getMaxHeight());
		// Orientation is read from srcPath before saving, because destPath may be the same file
		// and the save replaces it.
		int degrees = getRotateDegrees(srcPath);
		if (degrees != 0) {
			bitmap = rotation(bitmap, degrees);
		}
		saveBitmapToCache(bitmap, destPath, quality, true);
	}

	/**
	 * 把图片以JPEG格式保存到path
	 * 
	 * @param isRecycle
	 *            保存后是否回收图片
	 * @return 是否保存成功
	 */
	public static boolean saveBitmapToCache(Bitmap bitmap, String path, int quality, boolean isRecycle) {
		// Invalid input returns false without recycling, even when isRecycle is true; past this
		// check the bitmap is recycled whether or not the save succeeded.
		if (bitmap == null || bitmap.isRecycled() || StringUtil.isEmptyString(path)) {
			return false;
		}
		boolean result = false;
		FileOutputStream out = null;
		try {
			File file = new File(path);
			// Missing parent folders are created; a bare file name has no parent and skips this.
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			out = new FileOutputStream(file);
			result = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
			out.flush();
		} catch (Exception e) {
			LogUtil.log(LogUtil.LOG_ENUM.ERROR, "保存图片失败:" + e.getMessage());
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}
		if (isRecycle) {
			bitmap.recycle();
		}
		return result;
	}

	/**
	 * 读取uri指向的图片，按屏幕尺寸压缩，失败时返回null
	 */
	public static Bitmap getCompressBitmap(Context context, Uri uri) {
		if (context == null || uri == null) {
			return null;
		}
		InputStream in = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the size and uses up the stream, so a second stream is
			// opened for the real decode.
			options.inJustDecodeBounds = true;
			in = context.getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, options);
			in.close();

			options.inSampleSize = calculateInSampleSize(options, getMaxWidth(), getMaxHeight());
			options.inJustDecodeBounds = false;
			in = context.getContentResolver().openInputStream(uri);
			return BitmapFactory.decodeStream(in, null, options);
		} catch (Exception e) {
			LogUtil.log(LogUtil.LOG_ENUM.ERROR, "读取图片失败:" + e.getMessage());
			return null;
		} catch (OutOfMemoryError e) {
			LogUtil.log(LogUtil.LOG_ENUM.ERROR, "读取图片内存不足");
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * 照片的EXIF方向是否为旋转了90度
	 */
	public static boolean isRotateImage(String path) {
		if (StringUtil.isEmptyString(path)) {
			return false;
		}
		try {
			// Only a 90-degree tag counts; 180, 270 and any read failure return false.
			ExifInterface exif = new ExifInterface(path);
			return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL) == ExifInterface.ORIENTATION_ROTATE_90;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 根据照片的EXIF方向返回需要旋转的角度
	 */
	public static int getRotateDegrees(String path) {
		if (StringUtil.isEmptyString(path)) {
			return 0;
		}
		try {
			ExifInterface exif = new ExifInterface(path);
			// Mirrored or transposed orientations fall to the default and are not corrected.
			switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * 旋转图片，返回新图片并回收原图；bitmap为空时返回null
	 */
	public static Bitmap rotation(Bitmap bitmap, int degrees) {
		// Multiples of 360, including 0 and -360, return the same bitmap untouched.
		if (bitmap == null || degrees % 360 == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		// The source is recycled only when a new bitmap came back, so the returned bitmap is never
		// freed here.
		if (result != bitmap) {
			bitmap.recycle();
		}
		return result;
	}

	/**
	 * 读取图片文件，缩小到不小于reqWidth*reqHeight的尺寸，失败时返回null
	 */
	public static Bitmap decodeBitmap(String path, int reqWidth, int reqHeight) {
		if (StringUtil.isEmptyString(path)) {
			return null;
		}
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
			options.inJustDecodeBounds = false;
			return BitmapFactory.decodeFile(path, options);
		} catch (OutOfMemoryError e) {
			LogUtil.log(LogUtil.LOG_ENUM.ERROR, "读取图片内存不足");
			return null;
		}
	}

	/**
	 * Doubles the sample size while one more halving still meets the request on both sides, so the
	 * result stays at or above the request unless the source is smaller. Example: 3000x4000
	 * against 480x800 goes 1, 2 (1500x2000), 4 (750x1000); at 8, 375 is below 480, so 4 is
	 * returned.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		while (options.outWidth / (inSampleSize * 2) >= reqWidth
				&& options.outHeight / (inSampleSize * 2) >= reqHeight) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}

	private static int getMaxWidth() {
		return Constant.screenWidth > 0 ? Constant.screenWidth : DEFAULT_WIDTH;
	}

	private static int getMaxHeight() {
		return Constant.screenHeight > 0 ? Constant.screenHeight : DEFAULT_HEIGHT;
	}
}
