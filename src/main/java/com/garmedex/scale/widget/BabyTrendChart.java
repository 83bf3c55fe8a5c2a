/*
 * Draws the weight-for-age background grid. The owner calls initCell with the view height to size
 * square cells and fix the bottom margin. It then reads getCellWidth and getChartHeight to
 * configure the overlay and calls readyToDraw; before that, onDraw paints nothing. Each pass fills
 * the normal band as one closed path, then draws the horizontal and vertical grid lines, with
 * month numbers 0 to 12 under every fifth column. The drawn grid is cellWidth × 60 wide, whatever
 * the view's own width.
 */
package com.garmedex.scale.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.garmedex.scale.BaseActivity;
import com.garmedex.scale.R;
import com.garmedex.scale.config.UserInfoMrg;
import com.garmedex.scale.tools.AndroidUtil;
import com.garmedex.scale.tools.BabyDataMrg;

/**
 * Baby weight-for-age grid: 12 months × 5 cells across (365 days),
 * 7 big × 4 small rows down (15 kg to 1 kg), the same rows as Y_LineBabyTrendChart beside it,
 * with the baby's normal range (BabyDataMrg) shaded. Points are drawn by the BabyPointAndLineView
 * laid over it.
 */
public class BabyTrendChart extends RelativeLayout {

	/**
	 * These give 7 × 4 = 28 rows and 12 × 5 = 60 columns; both views' scales depend on these
	 * counts.
	 */
	private static final int BIG_CELL_NUM = 7;
	private static final int LITTLE_CELL_NUM = 4;
	private static final int MONTHS = 12;
	private static final int CELLS_OF_MONTH = 5;

	private Paint paint, paintLight, textPaint, rangePaint;
	private int paddingTop;
	private int paddingBottom;
	private int cellWidth;
	private int cellHeight;
	private boolean draw;
	private boolean male;

	public BabyTrendChart(Context context) {
		super(context);
		init(context);
	}

	public BabyTrendChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public BabyTrendChart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		setWillNotDraw(false);
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStrokeWidth(AndroidUtil.dpToPx(0.5, context));
		paint.setColor(getResources().getColor(R.color.gray_50));

		paintLight = new Paint(paint);
		paintLight.setColor(getResources().getColor(R.color.gray_90));

		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setTypeface(((BaseActivity) context).getTypeface());
		textPaint.setTextSize(AndroidUtil.sp2px(context, 12));
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setColor(getResources().getColor(R.color.gray_30));

		rangePaint = new Paint();
		rangePaint.setAntiAlias(true);
		rangePaint.setColor(getResources().getColor(R.color.grend_gange));

		paddingTop = AndroidUtil.dpToPx(2, context);
		paddingBottom = AndroidUtil.dpToPx(20, context);
	}

	/**
	 * 根据控件高度计算格子尺寸，格子为正方形
	 */
	public void initCell(int height) {
		// Example: a height of 600 with paddingTop 2 and paddingBottom 20 px gives (600 − 22) / 28
		// = 20 px cells, because integer division drops the remainder, so the chart is 560 px
		// tall.
		cellHeight = (height - paddingTop - paddingBottom) / (BIG_CELL_NUM * LITTLE_CELL_NUM);
		// 余下的像素留给底部（月龄文字）
		paddingBottom = height - paddingTop - getChartHeight();
		cellWidth = cellHeight;
	}

	public int getCellWidth() {
		return cellWidth;
	}

	public int getChartHeight() {
		return cellHeight * BIG_CELL_NUM * LITTLE_CELL_NUM;
	}

	/**
	 * 开始绘制；正常范围按资料里第一个宝宝的性别
	 */
	public void readyToDraw() {
		// Needs at least one baby in the scale info; get(0) on an empty list throws.
		male = UserInfoMrg.getInstance().getLoginInfo().getScale_info().getBabys().get(0).getGender().equals("male");
		draw = true;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!draw) {
			return;
		}
		int rows = BIG_CELL_NUM * LITTLE_CELL_NUM;
		int cols = MONTHS * CELLS_OF_MONTH;
		float right = cellWidth * cols;
		float bottom = paddingTop + getChartHeight();
		// 正常范围的阴影：上限从第 0 天画到第 365 天，再沿下限画回来（纵轴 15 kg 到 1 kg）
		Path range = new Path();
		for (int day = 0; day <= 365; day++) {
			// Range values are treated as kilograms here, unlike the overlay's grams, on the same
			// 15 kg top to 1 kg bottom scale.
			float y = paddingTop + (15f - BabyDataMrg.getRange(day, male).up) / 14f * getChartHeight();
			if (day == 0) {
				range.moveTo(0, y);
			} else {
				// Day to x uses the same proportion as the overlay: right × day / 365.
				range.lineTo(right * day / 365, y);
			}
		}
		// The path walks back along the lower bound; close() then joins day 0's lower point to its
		// upper point.
		for (int day = 365; day >= 0; day--) {
			range.lineTo(right * day / 365, paddingTop + (15f - BabyDataMrg.getRange(day, male).low) / 14f * getChartHeight());
		}
		range.close();
		canvas.drawPath(range, rangePaint);
		// 横线，每 4 条一条深色
		for (int i = 0; i <= rows; i++) {
			float y = paddingTop + cellHeight * i;
			canvas.drawLine(0, y, right, y, i % LITTLE_CELL_NUM == 0 ? paint : paintLight);
		}
		// 竖线，每月一条深色，下方标月龄
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		// Centres the text in the bottom margin: ascent is negative, so the baseline sits half the
		// leftover space below the text's height.
		float textY = bottom + (paddingBottom - fm.ascent - fm.descent) / 2;
		float half = paint.getStrokeWidth() / 2;
		for (int i = 0; i <= cols; i++) {
			// 首尾两条线收进控件内
			float x = Math.min(Math.max(cellWidth * i, half), right - half);
			canvas.drawLine(x, paddingTop, x, bottom, i % CELLS_OF_MONTH == 0 ? paint : paintLight);
			if (i % CELLS_OF_MONTH == 0) {
				int month = i / CELLS_OF_MONTH;
				String text = String.valueOf(month);
				float tx = cellWidth * i;
				float w = textPaint.measureText(text) / 2;
				// Labels "0" and "12" are shifted inwards so they don't overhang the grid edges by
				// half their width.
				tx = Math.min(Math.max(tx, w), right - w);
				canvas.drawText(text, tx, textY, textPaint);
			}
		}
	}
}
