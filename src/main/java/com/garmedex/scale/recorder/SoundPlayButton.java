/*
 * Draws a progress ring over an ImageButton. setProgress stores a value and posts a redraw, and
 * onDraw paints an arc clockwise from the top whose sweep is the value's share of 200. The
 * volatile field lets any thread set the progress, while only onDraw reads it.
 */
package com.garmedex.scale.recorder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.garmedex.scale.R;

/**
 * Play/pause button of the recorded voice note, with a ring that fills as playback goes on.
 * setProgress may be called from any thread.
 */
public class SoundPlayButton extends ImageButton {
	/** a full ring */
	private static final int MAX_PROGRESS = 200;

	private volatile int progress;
	private Paint ringPaint;
	private final RectF oval = new RectF();

	public SoundPlayButton(Context context) {
		super(context);
		init();
	}

	public SoundPlayButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SoundPlayButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		ringPaint.setStyle(Paint.Style.STROKE);
		// Stroke is 2 dp; onDraw uses half of it to keep the ring inside the view.
		ringPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
		ringPaint.setColor(getResources().getColor(R.color.red_txt));
	}

	/**
	 * @param progress 0-200; 0 hides the ring
	 */
	public void setProgress(int progress) {
		this.progress = progress;
		// postInvalidate, unlike invalidate, may be called off the UI thread.
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Values above 200 draw a full ring, and 0 or below draw none.
		int p = Math.min(progress, MAX_PROGRESS);
		if (p > 0) {
			float half = ringPaint.getStrokeWidth() / 2;
			// The radius shrinks by half the stroke so the ring fits the bounds; e.g. a 100 px
			// view at density 2 gives 50 - 2 = 48.
			float r = Math.min(getWidth(), getHeight()) / 2f - half;
			float cx = getWidth() / 2f, cy = getHeight() / 2f;
			oval.set(cx - r, cy - r, cx + r, cy + r);
			// Starts at -90 degrees, the top; progress 50 sweeps 360 * 50 / 200 = 90 degrees, a
			// quarter ring.
			canvas.drawArc(oval, -90, 360f * p / MAX_PROGRESS, false, ringPaint);
		}
	}
}
