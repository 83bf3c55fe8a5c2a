/*
 * Plots a baby's weight records on top of BabyTrendChart. The owner passes in the chart's height
 * and cell width, then the list, and onDraw draws each record as a dot joined to the one before it
 * in list order. Dots line up with the grid only if both views use the same chartHeight and
 * cellWidth, taken from BabyTrendChart.initCell. Until the setters run, both values are 0, so
 * every point collapses to x = 0, y = paddingTop.
 */
package com.garmedex.scale.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.garmedex.scale.R;
import com.garmedex.scale.model.Weight;
import com.garmedex.scale.tools.AndroidUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Overlay of BabyTrendChart: the baby's weights as red dots joined by lines, x = days since
 * birth on a 365-day width of cellWidth × 60, y = 15 kg at the top to 1 kg at the bottom.
 */
public class BabyPointAndLineView extends View {

	private Paint paint;
	private int chartHeight;
	private int cellWidth;
	private int paddingTop;
	private List<Weight> mList = new ArrayList<Weight>();

	public BabyPointAndLineView(Context context) {
		super(context);
		init(context);
	}

	public BabyPointAndLineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public BabyPointAndLineView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(getResources().getColor(R.color.red_txt));
		paint.setStrokeWidth(AndroidUtil.dpToPx(1, context));
		// 与 BabyTrendChart 的顶部留白一致
		paddingTop = AndroidUtil.dpToPx(2, context);
	}

	public void setChartHeight(int chartHeight) {
		this.chartHeight = chartHeight;
	}

	public void setCellWidth(int cellWidth) {
		this.cellWidth = cellWidth;
	}

	/**
	 * 设置记录列表（复制一份），x_coordinate 为出生后的天数，体重单位为克
	 */
	public void setList(List<Weight> list) {
		// The new list shows on the next draw pass; call invalidate to force one.
		mList.clear();
		if (list != null) {
			mList.addAll(list);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int radius = AndroidUtil.dpToPx(1.5f, getContext());
		float preX = 0, preY = 0;
		for (int i = 0; i < mList.size(); i++) {
			Weight weight = mList.get(i);
			// Maps 365 days onto the 60-cell width. Example: day 73 with cellWidth 10 gives 73 ×
			// 600 / 365 = 120 px, a fifth of the 600 px grid.
			float x = weight.getX_coordinate() * cellWidth * 60f / 365;
			// Weights are in grams here. Example: 8000 g with chartHeight 280 gives (15 − 8) / 14
			// × 280 = 140, half-way down, plus paddingTop. Weights above 15 kg or below 1 kg fall
			// outside the grid.
			float y = paddingTop + (15f - weight.getWeight() / 1000f) / 14f * chartHeight;
			canvas.drawCircle(x, y, radius, paint);
			// Lines join records in list order, so the list must be sorted by day to draw a trend.
			if (i > 0) {
				canvas.drawLine(preX, preY, x, y, paint);
			}
			preX = x;
			preY = y;
		}
	}
}
