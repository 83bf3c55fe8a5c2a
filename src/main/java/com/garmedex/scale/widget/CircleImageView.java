/*
 * Keeps a bitmap of the current drawable and a BitmapShader that paints it. setup recomputes the
 * circle and the shader matrix whenever the image or the size changes. The image setters call
 * super first so that getDrawable returns the new image, then refresh the bitmap. onDraw draws
 * only a filled circle with the shader, never the ImageView's own drawing.
 */
package com.garmedex.scale.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Avatar view: the image is drawn centre-cropped into a circle. A null image draws nothing; any
 * drawable is rendered to a bitmap.
 */
public class CircleImageView extends ImageView {

	/**
	 * The largest square centred in the view; the circle is inscribed in it.
	 */
	private final RectF drawableRect = new RectF();
	private final Matrix shaderMatrix = new Matrix();
	private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private Bitmap bitmap;
	private float drawableRadius;
	/** setImageDrawable runs inside the super constructor, before the fields above exist. */
	private boolean ready;

	public CircleImageView(Context context) {
		super(context);
		init();
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		super.setScaleType(ScaleType.CENTER_CROP);
		ready = true;
		// Picks up a drawable set from XML during the super constructor, which setImageDrawable
		// skipped while ready was still false.
		bitmap = getBitmapFromDrawable(getDrawable());
		setup();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (bitmap == null) {
			return;
		}
		canvas.drawCircle(drawableRect.centerX(), drawableRect.centerY(), drawableRadius, bitmapPaint);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		setup();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		if (ready) {
			bitmap = getBitmapFromDrawable(drawable);
			setup();
		}
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		if (ready) {
			bitmap = getBitmapFromDrawable(getDrawable());
			setup();
		}
	}

	@Override
	public void setImageURI(Uri uri) {
		super.setImageURI(uri);
		if (ready) {
			bitmap = getBitmapFromDrawable(getDrawable());
			setup();
		}
	}

	private Bitmap getBitmapFromDrawable(Drawable drawable) {
		if (drawable == null) {
			return null;
		}
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// Placeholders such as colours have no size of their own.
		int w = Math.max(drawable.getIntrinsicWidth(), 2);
		int h = Math.max(drawable.getIntrinsicHeight(), 2);
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(b);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return b;
	}

	private void setup() {
		// Before layout the width and height are 0; onSizeChanged calls setup again once the size
		// is known.
		if (!ready || bitmap == null || getWidth() == 0 || getHeight() == 0) {
			invalidate();
			return;
		}
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		bitmapPaint.setShader(shader);

		// Example: a 200×120 view gives size 120, left 40 and top 0.
		float size = Math.min(getWidth(), getHeight());
		float left = (getWidth() - size) / 2f;
		float top = (getHeight() - size) / 2f;
		drawableRect.set(left, top, left + size, top + size);
		drawableRadius = size / 2f;

		// 居中裁剪: scale the shorter side of the bitmap to the circle, then centre it.
		int bw = bitmap.getWidth();
		int bh = bitmap.getHeight();
		float scale;
		float dx = 0, dy = 0;
		// Compares aspect ratios by cross-multiplying instead of dividing. Example: a 400×200
		// bitmap in a 120 square gives 400 × 120 > 120 × 200, so scale is 0.6, the width becomes
		// 240 and dx is (120 − 240) / 2 = −60, cropping 60 px on each side.
		if (bw * drawableRect.height() > drawableRect.width() * bh) {
			scale = drawableRect.height() / bh;
			dx = (drawableRect.width() - bw * scale) / 2f;
		} else {
			scale = drawableRect.width() / bw;
			dy = (drawableRect.height() - bh * scale) / 2f;
		}
		shaderMatrix.setScale(scale, scale);
		// postTranslate applies after the scale, so the offsets are in view pixels, not bitmap
		// pixels.
		shaderMatrix.postTranslate(dx + drawableRect.left, dy + drawableRect.top);
		shader.setLocalMatrix(shaderMatrix);
		invalidate();
	}
}
