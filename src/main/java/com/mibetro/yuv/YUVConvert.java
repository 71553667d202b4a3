/*
 * Converts I420 frames to RGBA bytes with the integer BT.601 formulas. It then packs those bytes,
 * rows at frame width, into a Bitmap as opaque ARGB ints.
 */
package com.mibetro.yuv;

import android.graphics.Bitmap;

/**
 * Turns the decoder's I420 frames into RGBA bytes and bitmaps.
 */
public class YUVConvert {

	/**
	 * @param stride
	 *            the luma stride; the chroma planes have half of it
	 */
	public static void yuv2rgb32(byte[] yuv, byte[] rgba, int width, int height, int stride) {
		int uOffset = stride * height;
		// U starts right after the stride*height luma plane and V after U's quarter-size plane.
		// With stride 640 and height 480, U starts at 307200 and V at 384000.
		int vOffset = uOffset + (stride / 2) * (height / 2);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// With Y 235 and U, V at 128, c is 65262 and every channel is (65262+128)>>8 =
				// 255, which is white; Y 16 gives black.
				int c = 298 * ((yuv[y * stride + x] & 0xFF) - 16);
				int chroma = (y / 2) * (stride / 2) + x / 2;
				int u = (yuv[uOffset + chroma] & 0xFF) - 128;
				int v = (yuv[vOffset + chroma] & 0xFF) - 128;
				int o = (y * width + x) * 4;
				rgba[o] = clamp((c + 409 * v + 128) >> 8);
				rgba[o + 1] = clamp((c - 100 * u - 208 * v + 128) >> 8);
				rgba[o + 2] = clamp((c + 516 * u + 128) >> 8);
				rgba[o + 3] = (byte) 0xFF;
			}
		}
	}

	private static byte clamp(int value) {
		return (byte) (value < 0 ? 0 : (value > 255 ? 255 : value));
	}

	public static void rgbafillbitmap(byte[] rgba, Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		for (int i = 0; i < pixels.length; i++) {
			// The RGBA alpha byte is ignored and alpha forced opaque, so rgba needs at least
			// width*height*4 bytes for the bitmap's size.
			pixels[i] = 0xFF000000 | (rgba[i * 4] & 0xFF) << 16
					| (rgba[i * 4 + 1] & 0xFF) << 8 | (rgba[i * 4 + 2] & 0xFF);
		}
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
	}
}
