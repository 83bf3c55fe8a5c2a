/*
 * Turns an album Bitmap into zxing luminance data for decoding a still picture. The constructor
 * copies every ARGB pixel into an int array and builds zxing's source from it, and each override
 * forwards to that source.
 */
package com.garmedex.scale.qrcode.decoding;

import android.graphics.Bitmap;

import com.google.zxing.LuminanceSource;

/**
 * Luminance of a picture chosen from the album, for decoding a QR code in it. The conversion is
 * zxing's own RGBLuminanceSource (final, so it is wrapped here).
 */
public final class RGBLuminanceSource extends LuminanceSource {

	private final LuminanceSource source;

	public RGBLuminanceSource(Bitmap bitmap) {
		// Goes through toSource because the width and height for super must come from the built
		// source, and super has to be called first.
		this(toSource(bitmap));
	}

	private RGBLuminanceSource(LuminanceSource source) {
		super(source.getWidth(), source.getHeight());
		this.source = source;
	}

	private static LuminanceSource toSource(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// One int per pixel, so a 1000x1000 picture needs a million ints, about 4 MB.
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		return new com.google.zxing.RGBLuminanceSource(width, height, pixels);
	}

	@Override
	public byte[] getRow(int y, byte[] row) {
		return source.getRow(y, row);
	}

	@Override
	public byte[] getMatrix() {
		return source.getMatrix();
	}

	@Override
	public boolean isCropSupported() {
		return source.isCropSupported();
	}

	@Override
	public LuminanceSource crop(int left, int top, int width, int height) {
		// Returns zxing's cropped source, not an instance of this class.
		return source.crop(left, top, width, height);
	}
}
