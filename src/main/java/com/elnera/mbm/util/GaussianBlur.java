/*
 * Blurs a bitmap cheaply by shrinking it to a quarter size, applying a separable Gaussian blur
 * with a precomputed kernel, and scaling the result back to the original size. The 2-D blur is two
 * passes of blurAndTranspose. Each pass blurs rows and writes them transposed, so the second pass
 * blurs the original columns and transposes them back.
 */
package com.elnera.mbm.util;

import android.graphics.Bitmap;

/**
 * 高斯模糊
 */
public class GaussianBlur {

	/** 先缩小到1/SCALE再模糊，减少计算量 */
	private static final int SCALE = 4;
	/** 模糊半径(缩小后的像素) */
	private static final int RADIUS = 8;

	/**
	 * 2*8+1 = 17 weights, computed once per class load.
	 */
	private static final float[] KERNEL = createKernel(RADIUS);

	/**
	 * 对图片做高斯模糊，返回一张新的图片
	 * 
	 * @param bmp
	 *            原图，为空或已回收时返回null
	 * @param isRecycle
	 *            true: 模糊后回收原图; false: 原图保持不变
	 */
	public static Bitmap bitmapBlurFilter(Bitmap bmp, boolean isRecycle) {
		if (bmp == null || bmp.isRecycled()) {
			return null;
		}
		Bitmap.Config config = bmp.getConfig() != null ? bmp.getConfig() : Bitmap.Config.ARGB_8888;
		// A quarter in each dimension, at least 1px: a 1000x3 bitmap becomes 250x1.
		int width = Math.max(1, bmp.getWidth() / SCALE);
		int height = Math.max(1, bmp.getHeight() / SCALE);
		Bitmap small = Bitmap.createScaledBitmap(bmp, width, height, true);
		int[] pixels = new int[width * height];
		small.getPixels(pixels, 0, width, 0, 0, width, height);
		// createScaledBitmap may return the source itself, and skipping the recycle then keeps the
		// original usable.
		if (small != bmp) {
			small.recycle();
		}

		// 横竖各做一次一维模糊，每次写出时转置
		int[] temp = new int[pixels.length];
		blurAndTranspose(pixels, temp, width, height);
		// Width and height are swapped because temp holds the transposed image.
		blurAndTranspose(temp, pixels, height, width);

		Bitmap blurred = Bitmap.createBitmap(pixels, width, height, config);
		Bitmap result = Bitmap.createScaledBitmap(blurred, bmp.getWidth(), bmp.getHeight(), true);
		if (result != blurred) {
			blurred.recycle();
		}
		if (isRecycle) {
			bmp.recycle();
		}
		return result;
	}

	private static float[] createKernel(int radius) {
		float[] kernel = new float[radius * 2 + 1];
		// Sigma is half the radius (4). The weights are then divided by their sum so brightness is
		// kept.
		float sigma = radius / 2f;
		float sum = 0;
		for (int i = -radius; i <= radius; i++) {
			kernel[i + radius] = (float) Math.exp(-(i * i) / (2 * sigma * sigma));
			sum += kernel[i + radius];
		}
		for (int i = 0; i < kernel.length; i++) {
			kernel[i] /= sum;
		}
		return kernel;
	}

	/** 对每一行做一维模糊，结果按列写入out(out为height*width的转置) */
	private static void blurAndTranspose(int[] in, int[] out, int width, int height) {
		for (int y = 0; y < height; y++) {
			int row = y * width;
			for (int x = 0; x < width; x++) {
				float a = 0, r = 0, g = 0, b = 0;
				for (int k = -RADIUS; k <= RADIUS; k++) {
					// Indices beyond either end of the row are clamped, repeating the edge pixel.
					int pixel = in[row + Math.min(width - 1, Math.max(0, x + k))];
					float w = KERNEL[k + RADIUS];
					a += w * (pixel >>> 24);
					r += w * ((pixel >> 16) & 0xff);
					g += w * ((pixel >> 8) & 0xff);
					b += w * (pixel & 0xff);
				}
				// The transposed write puts pixel (x, y) of a width-wide row at index x*height+y.
				out[x * height + y] = (Math.round(a) << 24) | (Math.round(r) << 16) | (Math.round(g) << 8) | Math.round(b);
			}
		}
	}
}
