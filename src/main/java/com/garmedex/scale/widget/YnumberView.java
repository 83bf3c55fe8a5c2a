/*
 * Draws a vertical scale: two vertical lines and eleven numbers falling by 2 from a start value
 * derived from the logged-in user's weight_before_born. The caller sets the padding, square size
 * and height first and then calls draw(). Nothing is drawn before draw() is called.
 */
package com.garmedex.scale.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.garmedex.scale.BaseActivity;
import com.garmedex.scale.R;
import com.garmedex.scale.config.CONSTANTS;
import com.garmedex.scale.config.UserInfoMrg;
import com.garmedex.scale.tools.AndroidUtil;

public class YnumberView extends View {

	private Typeface typeface;

	private Paint textPaint;

	/**
	 * The defaults are a height of 100 px and squares of 5 px; the setters below replace them
	 * without invalidating the view.
	 */
	private int height = 100;

	private int squareSize = 5;

	private int paddingTop = 0;

	private boolean draw;

	public YnumberView(Context context) {
		super(context);
		init(context);
	}

	public YnumberView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public YnumberView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	public void setChartPaddingTop(int paddingTop) {
		this.paddingTop = paddingTop;
	}

	public void setChartSquareSize(int chartSquareSize) {
		this.squareSize = chartSquareSize;
	}

	public void setChartHeight(int chartHeight) {
		height = chartHeight;
	}

	public void draw() {
		draw = true;
		invalidate();
	}

	private void init(Context context) {
		textPaint = new Paint();
		textPaint.setTextSize(AndroidUtil.sp2px(context, 14));
		// The cast requires the context to be a BaseActivity.
		typeface = ((BaseActivity) context).getTypeface();
		textPaint.setTypeface(typeface);
		textPaint.setColor(getResources().getColor(R.color.gray_30));
		textPaint.setAntiAlias(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (draw) {

			// Alignment is reset on every draw, because the end of onDraw leaves it set to CENTER.
			textPaint.setTextAlign(Paint.Align.LEFT);

			float borderHeight = AndroidUtil.dpToPx(5, getContext());
			float textSize = AndroidUtil.sp2px(getContext(), 14);

			textPaint.setColor(getResources().getColor(R.color.gray_50));

			textPaint.setTextSize(AndroidUtil.sp2px(getContext(), 12));

			// 绘制左边的竖线
			int left = AndroidUtil.dpToPx(30, getContext());
			// Both lines run one pixel past the top and the bottom of the chart area.
			canvas.drawLine(left, paddingTop - 1, left,
					paddingTop + height + 1, textPaint);
			// 绘制右边的竖线
			left = CONSTANTS.SCREEN_WIDTH
					- AndroidUtil.dpToPx(30, getContext());
			canvas.drawLine(left, paddingTop - 1, left,
					paddingTop + height + 1, textPaint);

			// 计算出体重尺开始的数字
			int startNum = (int) (UserInfoMrg.getInstance().getLoginInfo()
					.getScale_info().getWeight_before_born() / 1000f);
			// A weight_before_born of 3400 gives 3 after truncation, then 22, so the labels run
			// 22, 20, down to 2.
			startNum += 19;
			int yy = paddingTop;

			textPaint.setColor(getResources().getColor(R.color.gray_30));
			// Each label is five squares below the previous one, which is 25 px apart with the
			// default squareSize of 5.
			for (int i = 0; i < 11; i++) {
				// The top label is moved down by its own glyph height so that it is not cut off at
				// paddingTop; the other labels sit on their grid line.
				if (i == 0) {
					canvas.drawText(
							String.valueOf(startNum),
							AndroidUtil.dpToPx(10, getContext()),
							getTextHeight(String.valueOf(startNum)) + yy,
							textPaint);
				} else {
					// 绘制刻度数值
					canvas.drawText(String.valueOf(startNum),
							AndroidUtil.dpToPx(10, getContext()), yy, textPaint);
				}
				yy += squareSize * 5;
				startNum -= 2;
			}

			textPaint.setTextAlign(Paint.Align.CENTER);

		}
	}

	/**
	 * 计算文字宽度（根据外面设置的TextSize）
	 */
	private int getTextWidth(String str) {
		Rect textBounds = new Rect();
		textPaint.getTextBounds(str, 0, str.length(), textBounds);
		return textBounds.width();
	}

	/**
	 * 计算文字高度（根据外面设置的TextSize）
	 */
	private int getTextHeight(String str) {
		// Measures the bounds of the actual glyphs, so the result depends on the digits drawn and
		// on the 12 sp size set in onDraw.
		Rect textBounds = new Rect();
		textPaint.getTextBounds(str, 0, str.length(), textBounds);
		return textBounds.height();
	}

}
