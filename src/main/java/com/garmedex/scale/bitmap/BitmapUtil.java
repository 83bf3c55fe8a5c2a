/*
 * Static bitmap routines with no shared state, in three groups. Capture: the two myShot variants,
 * which feed getActivityBackgroundBm's shrink-then-blur chain. Encoding: QR codes, file saves
 * through the shared writeFile, and JPEG or PNG byte arrays. Decoding: local photos read for
 * upload and turned upright by their EXIF orientation. Ownership is explicit: methods with a
 * recycle flag, or those that say they recycle, consume their input; the others leave it to the
 * caller.
 */
package com.garmedex.scale.bitmap;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.view.View;

import com.garmedex.scale.config.CONSTANTS;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Bitmap helpers: screenshots, scaling, blur, QR codes, saving and upload decoding.
 */
public class BitmapUtil {
	/** 上传图片的最长边 (px) */
	private static final int UPLOAD_MAX_EDGE = 1280;

	/**
	 * Null and already-recycled bitmaps are ignored, so callers can recycle on any path without
	 * tracking state.
	 */
	public static void recycle(Bitmap bm) {
		if (bm != null && !bm.isRecycled()) {
			bm.recycle();
		}
	}

	/**
	 * Screenshot of the activity's window below the status bar; null when the window has no size yet.
	 */
	public static Bitmap myShot(Activity activity) {
		View view = activity.getWindow().getDecorView();
		int w = view.getWidth();
		// Example: a 1080x1920 decor view with BAR_HEIGHT 60 gives a 1080x1860 bitmap.
		int h = view.getHeight() - CONSTANTS.BAR_HEIGHT;
		if (w <= 0 || h <= 0) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Shifting up by the bar height draws the status-bar strip above the bitmap's top edge,
		// where it is clipped off.
		canvas.translate(0, -CONSTANTS.BAR_HEIGHT);
		view.draw(canvas);
		return bitmap;
	}

	/**
	 * The view laid out again at its size, so that texts just set show, and drawn into a new
	 * bitmap of that size; null when it has no size yet.
	 */
	public static Bitmap myShot(View view) {
		if (view.getWidth() <= 0 || view.getHeight() <= 0) {
			return null;
		}
		// Measured at exactly its current size and laid out at its current bounds, so the view
		// keeps its place and size.
		view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
		view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * src reduced to 1/scale of its size; src itself stays intact.
	 */
	public static Bitmap getScaleBitmap(Bitmap src, int scale) {
		return getScaleBitmap(src, scale, false);
	}

	/**
	 * src reduced to 1/scale of its size (src itself when there is nothing to reduce).
	 * @param recycleSrc 是否回收原图 (返回的是新图时)
	 */
	public static Bitmap getScaleBitmap(Bitmap src, int scale, boolean recycleSrc) {
		if (src == null || scale <= 1) {
			return src;
		}
		// Example: 1080x1860 with scale 2 gives 540x930; Math.max keeps at least 1 px, so a 1 px
		// wide source stays 1 px wide.
		int w = Math.max(1, src.getWidth() / scale);
		int h = Math.max(1, src.getHeight() / scale);
		Bitmap result = Bitmap.createScaledBitmap(src, w, h, true);
		// createScaledBitmap can return src itself, and recycling it then would destroy the
		// result.
		if (recycleSrc && result != src) {
			src.recycle();
		}
		return result;
	}

	/**
	 * Blurred copy of src (pure Java; two box passes of radius/2 each way, close to a stack blur
	 * of the given radius). src is left untouched. Returns src when radius < 1, null when src is
	 * null or memory runs out.
	 */
	public static Bitmap doBlur(Bitmap src, int radius) {
		if (src == null) {
			return null;
		}
		if (radius < 1) {
			return src;
		}
		try {
			int w = src.getWidth();
			int h = src.getHeight();
			// Two int arrays of w*h: a 540x930 source needs about 2 MB each. Running out of memory
			// is caught below.
			int[] pix = new int[w * h];
			int[] tmp = new int[w * h];
			src.getPixels(pix, 0, w, 0, 0, w, h);
			// Radius 20 gives r 10, a 21-pixel box; radii 1 to 3 all give r 1.
			int r = Math.max(1, radius / 2);
			// Each pass blurs the rows into tmp, then blurs tmp's rows (the original columns) back
			// into pix. After two passes, pix holds the result in its original w x h order.
			for (int pass = 0; pass < 2; pass++) {
				boxBlurTranspose(pix, tmp, w, h, r);
				boxBlurTranspose(tmp, pix, h, w, r);
			}
			return Bitmap.createBitmap(pix, w, h, Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Blurs each row of in (w x h) with a box of 2r+1 pixels (edges repeated) and writes the
	 * result transposed into out (h x w), so a second call blurs the columns and turns it back.
	 */
	private static void boxBlurTranspose(int[] in, int[] out, int w, int h, int r) {
		// The window holds 2r+1 pixels, so each channel sum is divided by div to get the average.
		int div = r + r + 1;
		for (int y = 0; y < h; y++) {
			int row = y * w;
			int sa = 0, sr = 0, sg = 0, sb = 0;
			for (int i = -r; i <= r; i++) {
				// The window for x = 0 covers -r..r. Indexes below 0 repeat pixel 0, and Math.min
				// keeps rows shorter than r inside their bounds.
				int p = in[row + Math.min(w - 1, Math.max(i, 0))];
				// >>> keeps alpha in 0-255; an opaque pixel is a negative int, and >> would give a
				// negative value.
				sa += p >>> 24;
				sr += (p >> 16) & 0xff;
				sg += (p >> 8) & 0xff;
				sb += p & 0xff;
			}
			for (int x = 0; x < w; x++) {
				// Written at column y of row x in out, which transposes the image.
				out[x * h + y] = ((sa / div) << 24) | ((sr / div) << 16) | ((sg / div) << 8) | (sb / div);
				// Slides the window one step: add the pixel entering at x+r+1 and drop the one
				// leaving at x-r, both clamped. With r 1 and red values 0, 30, 60, the sums are
				// 30, 90, 150, giving outputs 10, 30, 50.
				int pin = in[row + Math.min(w - 1, x + r + 1)];
				int pout = in[row + Math.max(0, x - r)];
				sa += (pin >>> 24) - (pout >>> 24);
				sr += ((pin >> 16) & 0xff) - ((pout >> 16) & 0xff);
				sg += ((pin >> 8) & 0xff) - ((pout >> 8) & 0xff);
				sb += (pin & 0xff) - (pout & 0xff);
			}
		}
	}

	/**
	 * Blurred backdrop of the current screen: screenshot, halved, blurred with radius 20. The
	 * intermediates are recycled; the caller owns the result. Null when no screenshot can be taken.
	 */
	public static Bitmap getActivityBackgroundBm(Activity activity) {
		Bitmap shot = myShot(activity);
		if (shot == null) {
			return null;
		}
		// The scaled copy replaces shot, and shot is recycled inside getScaleBitmap when a new
		// bitmap was made.
		Bitmap small = getScaleBitmap(shot, 2, true);
		Bitmap blur = doBlur(small, 20);
		// doBlur returns a new bitmap or null here, so small is recycled either way; a null blur
		// is passed back as the result.
		if (blur != small) {
			recycle(small);
		}
		return blur;
	}

	/**
	 * Square black-on-white QR code of size x size px; null for empty content or when encoding fails.
	 */
	public static Bitmap createQRImage(String content, int size) {
		if (content == null || content.length() < 1) {
			return null;
		}
		try {
			// UTF-8 is requested so that non-ASCII content encodes correctly.
			Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
			hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
			BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints);
			int[] pixels = new int[size * size];
			for (int y = 0; y < size; y++) {
				for (int x = 0; x < size; x++) {
					// A set module becomes an opaque black pixel and a clear one opaque white,
					// filled row by row.
					pixels[y * size + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
			return bitmap;
		} catch (WriterException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Saves bm to fullPath (PNG for ".png", JPEG otherwise; ".jpg" is added when the name has
	 * neither). Returns "success", "exist" when the file is already there, or "fail".
	 */
	public static String cacheBMP(Bitmap bm, String fullPath) {
		String lower = fullPath.toLowerCase();
		// Examples: "a/b" becomes "a/b.jpg" and is saved as JPEG; "x.PNG" keeps its name and is
		// saved as PNG, since the check uses the lowercase copy.
		if (!lower.endsWith(".jpg") && !lower.endsWith(".png")) {
			fullPath += ".jpg";
			lower += ".jpg";
		}
		File file = new File(fullPath);
		// An existing file is never overwritten.
		if (file.exists()) {
			return "exist";
		}
		Bitmap.CompressFormat format = lower.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
		return writeFile(bm, file, format, 100) ? "success" : "fail";
	}

	/**
	 * Writes bm as PNG to dirPath + fileName, creating the folder first.
	 * @param recycle 保存后回收 bm
	 * @param flag 不影响保存
	 * @return 是否保存成功
	 */
	public static boolean saveBitmapToSDCard(Bitmap bm, String dirPath, String fileName, boolean recycle, boolean flag) {
		if (bm == null) {
			return false;
		}
		File dir = new File(dirPath);
		if (!dir.exists()) {
			// mkdirs also creates any missing parent folders.
			dir.mkdirs();
		}
		// PNG is lossless, so the quality value of 100 has no effect on the encoder.
		boolean ok = writeFile(bm, new File(dir, fileName), Bitmap.CompressFormat.PNG, 100);
		// bm is recycled whether or not the write succeeded.
		if (recycle) {
			recycle(bm);
		}
		return ok;
	}

	private static boolean writeFile(Bitmap bm, File file, Bitmap.CompressFormat format, int quality) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			boolean ok = bm.compress(format, quality, out);
			// The compress result is returned only after the flush succeeds; finally closes the
			// stream on every path.
			out.flush();
			return ok;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * EXIF orientation of the photo in degrees: 0, 90, 180 or 270.
	 */
	public static int getPicRotate(String path) {
		try {
			ExifInterface exif = new ExifInterface(path);
			// A missing orientation tag reads as normal, which gives 0.
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			// Flipped and transposed orientations also give 0.
			default:
				return 0;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * Edge length (px) to decode a local picture at: its longer side, at most the screen width.
	 * 0 when the picture's size cannot be read.
	 */
	public static int getDecodeEdge(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds, only the header is read to fill outWidth and outHeight, and no
		// pixels are allocated.
		BitmapFactory.decodeFile(path, options);
		int edge = Math.max(options.outWidth, options.outHeight);
		// An unreadable file leaves the size fields negative, so edge is not positive.
		if (edge <= 0) {
			return 0;
		}
		// Example: a 3000x4000 photo on a 1080-wide screen gives 1080. Before SCREEN_WIDTH is
		// known (0), the full 4000 is returned.
		return CONSTANTS.SCREEN_WIDTH > 0 ? Math.min(edge, CONSTANTS.SCREEN_WIDTH) : edge;
	}

	/**
	 * The photo at path decoded for upload: longer side reduced to at most UPLOAD_MAX_EDGE (by
	 * powers of two) and turned upright by its EXIF orientation. Null when missing or undecodable.
	 */
	public static Bitmap handleUploadBm(String path) {
		if (path == null || !new File(path).exists()) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int edge = Math.max(options.outWidth, options.outHeight);
		if (edge <= 0) {
			return null;
		}
		int sample = 1;
		// Example: for edge 4000, sample 1 gives 4000 and sample 2 gives 2000, both above 1280;
		// sample 4 gives 1000, so decoding runs at a quarter size.
		while (edge / sample > UPLOAD_MAX_EDGE) {
			sample *= 2;
		}
		// Fresh options, so inJustDecodeBounds is off and this decode returns real pixels.
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		Bitmap bm = BitmapFactory.decodeFile(path, options);
		if (bm == null) {
			return null;
		}
		int degree = getPicRotate(path);
		if (degree == 0) {
			return bm;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		// A rotation of 90 or 270 swaps width and height; filtering smooths the result.
		Bitmap rotated = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
		if (rotated != bm) {
			bm.recycle();
		}
		return rotated;
	}

	/**
	 * JPEG bytes of bmp at decreasing quality until they fit in maxKb KB (or quality reaches 0).
	 * bmp is not recycled.
	 */
	public static byte[] compressByQuality(Bitmap bmp, int maxKb) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int quality = 100;
		bmp.compress(Bitmap.CompressFormat.JPEG, quality, out);
		// Quality drops 100, 90, ... 0, so there are at most 11 encodings; if even quality 0 is
		// above maxKb*1024 bytes, those larger bytes are returned.
		while (out.size() > maxKb * 1024 && quality > 0) {
			quality -= 10;
			out.reset();
			bmp.compress(Bitmap.CompressFormat.JPEG, quality, out);
		}
		return out.toByteArray();
	}

	/**
	 * PNG bytes of bmp at full quality; bmp is recycled when needRecycle is true.
	 */
	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG ignores the quality value. bmp is recycled only after it has been encoded.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		if (needRecycle) {
			bmp.recycle();
		}
		return out.toByteArray();
	}
}
