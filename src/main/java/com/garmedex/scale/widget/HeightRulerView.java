/*
 * Draws a vertical height ruler, labelled from maxHeight at the top down to minHeight, with long
 * ticks at each whole value on both the left and right edges and nine short ticks between
 * neighbouring values. init fixes the tick spacing once. onDraw sets up both paints on each pass
 * and walks downward one value per major step, so setMaxHeight and setMinHeight change the range
 * on the next redraw.
 */
package com.garmedex.scale.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.garmedex.scale.BaseActivity;
import com.garmedex.scale.R;
import com.garmedex.scale.config.CONSTANTS;
import com.garmedex.scale.tools.AndroidUtil;

/**
 * 身高量尺
 */
public class HeightRulerView extends View {

	/**
	 * 量尺宽度
	 */
	public static final int WIDTH_OF_RULER = CONSTANTS.SCREEN_WIDTH * 5 / 20;

	private int maxHeight = 268;
	private int minHeight = 100;
	private Paint paint, littlePaint;
	public static final int MAX_HEIGHT_OF_ADULT = 268;
	public static final int MAX_HEIGHT_OF_BABY = 100;
	private Typeface typeface;
	/**
	 * Gap in pixels between neighbouring ticks, 5dp; one major step spans ten of these.
	 */
	private int px_of_1mm;

	public HeightRulerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public HeightRulerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public HeightRulerView(Context context) {
		super(context);
		init(context);
	}

	public void setMaxHeight(int maxHeight) {
		this.maxHeight = maxHeight;
	}

	public int getMaxHeight() {
		return this.maxHeight;
	}

	public void setMinHeight(int minHeight) {
		this.minHeight = minHeight;
	}

	public int getMinHeight() {
		return this.minHeight;
	}

	public int getPx_of_1mm() {
		return px_of_1mm;
	}

	private void init(Context context) {
		paint = new Paint();
		littlePaint = new Paint();
		// The context must be a BaseActivity or this cast throws ClassCastException.
		typeface = ((BaseActivity) context).getTypeface();
		px_of_1mm = AndroidUtil.dpToPx(5, getContext());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int color_gray_70 = getResources().getColor(R.color.gray_70);
		canvas.drawColor(getResources().getColor(R.color.gray_95));
		paint.setColor(color_gray_70);
		paint.setStrokeWidth(AndroidUtil.dpToPx(2.5, getContext()));
		paint.setAntiAlias(true);
		paint.setTypeface(typeface);
		littlePaint.setColor(color_gray_70);
		littlePaint.setStrokeWidth(AndroidUtil.dpToPx(1, getContext()));
		littlePaint.setTypeface(typeface);
		littlePaint.setAntiAlias(true);
		int beginY = CONSTANTS.SCREEN_HEIGHT * 4 / 25;
		int maxNum = maxHeight;
		// Major ticks reach 30% of the ruler width in from each edge, the half mark two thirds of
		// that and other minor ticks one third; labels sit just past the left major tick, with a
		// text size of a third of space (40% of the width).
		int bgLength = WIDTH_OF_RULER * 3 / 10;
		int space = WIDTH_OF_RULER * 4 / 10;
		paint.setTextSize(space / 3);
		littlePaint.setTextSize(space / 3);
		// One pass per whole value: with the defaults 268 and 100 that is 169 labelled major
		// ticks, and the ruler runs 168 * 10 * px_of_1mm pixels below beginY.
		for (int i = 0; i < maxHeight - minHeight + 1; i++) {
			canvas.drawLine(0, beginY, bgLength, beginY, paint);
			canvas.drawLine(WIDTH_OF_RULER - bgLength, beginY, WIDTH_OF_RULER,
					beginY, paint);
			// The last value (minHeight) gets no minor ticks below it, so the ruler ends on a
			// major tick.
			if (i < maxHeight - minHeight) {
				int smallBeginY = beginY + px_of_1mm;
				for (int j = 0; j < 9; j++) {
					// The fifth of the nine minor ticks marks the half step and is drawn longer.
					if (j == 4) {
						canvas.drawLine(0, smallBeginY, bgLength * 2 / 3,
								smallBeginY, littlePaint);
						canvas.drawLine(WIDTH_OF_RULER - bgLength * 2 / 3,
								smallBeginY, WIDTH_OF_RULER, smallBeginY,
								littlePaint);
					} else {
						canvas.drawLine(0, smallBeginY, bgLength * 1 / 3,
								smallBeginY, littlePaint);
						canvas.drawLine(WIDTH_OF_RULER - bgLength * 1 / 3,
								smallBeginY, WIDTH_OF_RULER, smallBeginY,
								littlePaint);
					}
					smallBeginY = smallBeginY + px_of_1mm;
				}
			}
			// Label sits 10 pixels below its tick; maxNum counts down in step with beginY moving
			// down.
			canvas.drawText(maxNum + "", space / 6 + bgLength, beginY + 10,
					littlePaint);
			maxNum--;
			beginY = beginY + px_of_1mm * 10;
		}
	}
}
