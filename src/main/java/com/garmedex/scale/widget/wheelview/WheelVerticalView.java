package com.garmedex.scale.widget.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.OverScroller;

/**
 * Vertical number wheel showing five rows, dragged or flung up and down, always coming to rest
 * with one number centred between two divider lines.
 */
public class WheelVerticalView extends View {

	private static final int VISIBLE_ITEMS = 5;

	private NumericWheelAdapter adapter;
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OverScroller scroller;
	private VelocityTracker velocityTracker;
	private int itemHeight;
	// 滚动位置（像素），第 i 项居中时为 i * itemHeight
	private float position;
	private float lastY;

	public WheelVerticalView(Context context) {
		this(context, null);
	}

	public WheelVerticalView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WheelVerticalView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		scroller = new OverScroller(context);
		textPaint.setTextAlign(Paint.Align.CENTER);
		linePaint.setColor(Color.LTGRAY);
		linePaint.setStrokeWidth(context.getResources().getDisplayMetrics().density);
	}

	public void setViewAdapter(NumericWheelAdapter viewAdapter) {
		this.adapter = viewAdapter;
		textPaint.setTypeface(adapter.getTextTypeface());
		textPaint.setTextSize(adapter.getTextSizePx());
		itemHeight = Math.round(adapter.getTextSizePx() * 2);
		position = 0;
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = itemHeight * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	private float maxPosition() {
		return adapter == null ? 0 : (adapter.getItemsCount() - 1) * itemHeight;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (adapter == null || itemHeight <= 0) {
			return;
		}
		float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		float centerX = getWidth() / 2f;
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		float baseline = -(fm.ascent + fm.descent) / 2;
		int color = adapter.getTextColor();
		int first = Math.max(0, (int) ((position - centerY) / itemHeight) - 1);
		int last = Math.min(adapter.getItemsCount() - 1, (int) ((position + centerY) / itemHeight) + 1);
		for (int i = first; i <= last; i++) {
			float y = centerY + i * itemHeight - position;
			// 离中心越远越淡
			float distance = Math.min(1f, Math.abs(y - centerY) / (centerY + 1));
			textPaint.setColor(color);
			textPaint.setAlpha((int) (Color.alpha(color) * (1f - 0.8f * distance)));
			canvas.drawText(adapter.getItemText(i), centerX, y + baseline, textPaint);
		}
		canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, linePaint);
		canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, linePaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (adapter == null) {
			return false;
		}
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			scroller.forceFinished(true);
			lastY = event.getY();
			getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			position = Math.max(0, Math.min(maxPosition(), position - (event.getY() - lastY)));
			lastY = event.getY();
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			velocityTracker.computeCurrentVelocity(1000);
			int velocity = (int) velocityTracker.getYVelocity();
			velocityTracker.recycle();
			velocityTracker = null;
			if (Math.abs(velocity) > 300) {
				scroller.fling(0, (int) position, 0, -velocity, 0, 0, 0, (int) maxPosition());
				invalidate();
			} else {
				snap();
			}
			break;
		}
		return true;
	}

	/**
	 * 停到最近的一项
	 */
	private void snap() {
		int target = Math.round(position / itemHeight) * itemHeight;
		scroller.startScroll(0, (int) position, 0, target - (int) position, 200);
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			position = scroller.getCurrY();
			if (scroller.isFinished() && position % itemHeight != 0) {
				snap();
			}
			invalidate();
		}
	}
}
