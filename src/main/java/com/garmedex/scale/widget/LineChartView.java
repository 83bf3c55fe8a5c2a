/*
 * Plots recorded weights over a 280-day, 40-week span on a square grid, drawn over shaded bands
 * that mark an expected gain range. setList copies the records, and draw() sets the flag that lets
 * onDraw paint; nothing is painted until draw() is called. Each pass draws the grid and week
 * numbers and picks gain thresholds from TrendConstants.BMI. It then fills the band through weeks
 * 8, 12, 20, 30 and 40. Last, it places each record by days since the start date and by weight
 * above a baseline taken from the logged-in user's scale info.
 */
package com.garmedex.scale.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.garmedex.scale.BaseActivity;
import com.garmedex.scale.R;
import com.garmedex.scale.config.CONSTANTS;
import com.garmedex.scale.config.UserInfoMrg;
import com.garmedex.scale.model.Weight;
import com.garmedex.scale.tools.AndroidUtil;
import com.garmedex.scale.tools.DateUtil;

import java.util.ArrayList;
import java.util.List;

public class LineChartView extends RelativeLayout {

	public static final int WIDTH_OF_RULER = CONSTANTS.SCREEN_WIDTH * 3 / 10;
	public static final int NumOfY = 10;

	/**
	 * Pixel height of the plot area; the vertical grid lines, the band and the points are measured
	 * up from paddingTop + height.
	 */
	private int height = 100;
	/**
	 * Grid square side in pixels; on the x axis one square is one day, and on the y axis it is 0.4
	 * weight units.
	 */
	private int squareSize = 5;// 格子边长
	private int textHeight;
	private int paddingTop = 0;
	private Paint paint, lightPaint, rangeP;
	private Path rangePath;

	private List<Weight> mList = new ArrayList<Weight>();
	/**
	 * Set by draw(); onDraw paints nothing while this is false.
	 */
	private boolean draw;
	private Typeface typeface;

	public LineChartView(Context context) {
		super(context);
		init(context);
	}

	public LineChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public LineChartView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * 设置图表顶部留白
	 * 
	 * @param padding
	 */
	public void setChartPaddingTop(int padding) {
		this.paddingTop = padding;
	}

	public void setChartSquareSize(int size) {
		this.squareSize = size;
	}

	/**
	 * 设置图表高度
	 * 
	 * @param height
	 */
	public void setChartHeight(int height) {
		this.height = height;
	}

	/**
	 * 设置好列表后，调用此方法画体重图表
	 */
	public void draw() {
		draw = true;
		invalidate();
	}

	/**
	 * 设置记录列表
	 * 
	 * @param list
	 */
	public void setList(List<Weight> list) {
		// Copies the records into the chart's own list; this does not redraw, so draw() must
		// follow.
		mList.clear();
		mList.addAll(list);
	}

	/**
	 * 设置X轴文字向下空出来的高度
	 * 
	 * @param value
	 */
	public void setChartTextHeight(int value) {
		this.textHeight = value;
	}

	private void init(Context context) {
		// A layout skips onDraw unless told it draws.
		setWillNotDraw(false);
		// The context must be a BaseActivity or this cast throws.
		typeface = ((BaseActivity) context).getTypeface();
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStrokeWidth(AndroidUtil.dpToPx(0.5, getContext()));
		paint.setTextSize(AndroidUtil.sp2px(getContext(), 13));
		paint.setTypeface(typeface);
		paint.setColor(getResources().getColor(R.color.gray_50));

		lightPaint = new Paint();
		lightPaint.setColor(getResources().getColor(R.color.gray_90));
		lightPaint.setAntiAlias(true);
		lightPaint.setStrokeWidth(AndroidUtil.dpToPx(0.5, getContext()));

		paddingTop = AndroidUtil.dpToPx(5f, getContext());

		rangeP = new Paint();
		rangeP.setAntiAlias(true);
		rangeP.setColor(Color.parseColor("#3300FE00"));
		rangePath = new Path();

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!draw) {
			return;
		}
		canvas.drawColor(Color.TRANSPARENT);
		float beginY = paddingTop;
		paint.setStrokeWidth(AndroidUtil.dpToPx(0.5, getContext()));
		paint.setColor(getResources().getColor(R.color.gray_50));
		// 280 squares wide: 40 weeks of 7 days.
		float widthOfXline = squareSize * 7 * 40;
		// 画水平线
		for (int i = 0; i < 51; i++) {
			Paint cPaint;
			if (i % 5 == 0) {
				cPaint = paint;
			} else {
				cPaint = lightPaint;
			}
			canvas.drawLine(0, beginY, widthOfXline, beginY, cPaint);
			beginY += squareSize;
		}
		// 画竖线
		float start = squareSize;
		int startNum = 1;
		for (int i = 1; i < 281; i++) {
			Paint xpaint;
			// Every seventh day is darker and labelled with its week number below the plot; the
			// label for day 280, week 40, is shifted further left by the text size so it stays
			// inside the chart.
			if (i % 7 == 0) {
				xpaint = paint;
				if (i == 280) {
					canvas.drawText(startNum + "",
							start
									- AndroidUtil.dpToPx(5, getContext())
									- AndroidUtil.sp2px(getContext(), 13),
							paddingTop + height
									+ AndroidUtil.dpToPx(5, getContext())
									+ textHeight, xpaint);// 文字
				} else {
					canvas.drawText(startNum + "",
							start - AndroidUtil.dpToPx(5, getContext()),
							paddingTop + height
									+ AndroidUtil.dpToPx(5, getContext())
									+ textHeight, xpaint);// 文字
				}

				startNum++;
			} else {
				xpaint = lightPaint;
			}
			canvas.drawLine(start, paddingTop, start, paddingTop + height,
					xpaint);
			start += squareSize;
		}

		// 根据标准BMI画图形
		float[] preToIng = new float[5];
		float[] postToEnd = new float[5];
		// 偏瘦
		if ((TrendConstants.BMI - TrendConstants.STANDARD_BMI[0]) < 0) {
			preToIng[0] = 0;
			preToIng[1] = 1;
			preToIng[2] = 3.75f;
			preToIng[3] = 8.8f;
			preToIng[4] = 12.5f;
			postToEnd[0] = 1.5f;
			postToEnd[1] = 3f;
			postToEnd[2] = 5.4f;
			postToEnd[3] = 12.672f;
			postToEnd[4] = 18f;
		} else if (TrendConstants.BMI >= TrendConstants.STANDARD_BMI[0] && TrendConstants.BMI <= TrendConstants.STANDARD_BMI[1]) {// 正常
			preToIng[0] = 0;
			preToIng[1] = 1;
			preToIng[2] = 3.45f;
			preToIng[3] = 8.096f;
			preToIng[4] = 11.5f;
			postToEnd[0] = 1.5f;
			postToEnd[1] = 3f;
			postToEnd[2] = 4.8f;
			postToEnd[3] = 11.264f;
			postToEnd[4] = 16f;
		} else if (TrendConstants.BMI >= 25 && TrendConstants.BMI <= TrendConstants.STANDARD_BMI[2]) {
			preToIng[0] = 0;
			preToIng[1] = 1;
			preToIng[2] = 2.1f;
			preToIng[3] = 4.928f;
			preToIng[4] = 7f;
			postToEnd[0] = 1.5f;
			postToEnd[1] = 3f;
			postToEnd[2] = 3.45f;
			postToEnd[3] = 8.096f;
			postToEnd[4] = 11.5f;
		} else {
			preToIng[0] = 0;
			preToIng[1] = 1;
			preToIng[2] = 1.5f;
			preToIng[3] = 2.52f;
			preToIng[4] = 5f;
			postToEnd[0] = 1.5f;
			postToEnd[1] = 3f;
			postToEnd[2] = 2.7f;
			postToEnd[3] = 6.336f;
			postToEnd[4] = 9f;
		}
		int weight = (int) UserInfoMrg.getInstance().getLoginInfo()
				.getScale_info().getWeight_before_born();
		float preWeight = weight * 1f;
		// preWeight equals weight, so preWX is always 1: the band starts one unit above the plot
		// bottom, in line with the records' baseline of the pre-pregnancy value less one.
		float preWX = 1 + (weight * 1f - preWeight);
		rangePath.reset();
		// Weight-to-pixel rule used throughout: y = paddingTop + height - units / 0.4 *
		// squareSize. With height 100, squareSize 5 and 1 unit, y is paddingTop + 87.5.
		float sY = (height - (preWX) / 0.4f * squareSize) + paddingTop;
		rangePath.moveTo(0, sY);
		int[] pos = { 8, 12, 20, 30, 40 };
		PointF[] lowPoints = new PointF[2];
		// Lower edge of the first band: from the start point to weeks 8 and 12 at preToIng[0] and
		// [1].
		for (int i = 0; i < 2; i++) {
			float x = squareSize * 7 * pos[i];
			float y = (height - (preWX + preToIng[i]) / 0.4f * squareSize)
					+ paddingTop;
			rangePath.lineTo(x, y);
			lowPoints[i] = new PointF();
			lowPoints[i].x = x;
			lowPoints[i].y = y;
		}
		canvas.drawLine(0, sY, lowPoints[0].x, lowPoints[0].y, lightPaint);
		canvas.drawLine(lowPoints[0].x, lowPoints[0].y, lowPoints[1].x,
				lowPoints[1].y, lightPaint);
		PointF[] highPoints = new PointF[2];
		// Upper edge walked back from week 12 to week 8 so the path closes as a polygon.
		// highPoints reuses the lowPoints objects, so after this loop lowPoints[0] holds the
		// week-12 upper point, which the drawLine below relies on.
		for (int i = 0; i < 2; i++) {
			float x = squareSize * 7 * pos[1 - i];
			float y = (height - (preWX + postToEnd[1 - i]) / 0.4f * squareSize)
					+ paddingTop;
			rangePath.lineTo(x, y);
			highPoints[i] = lowPoints[i];
			highPoints[i].x = x;
			highPoints[i].y = y;
		}
		canvas.drawLine(lowPoints[0].x, lowPoints[0].y, highPoints[1].x,
				highPoints[1].y, lightPaint);
		canvas.drawLine(0, sY, highPoints[1].x, highPoints[1].y, lightPaint);
		rangePath.close();
		canvas.drawPath(rangePath, rangeP);
		// 画3段
		PointF prePoint = new PointF();
		// Fills the three bands for weeks 12-20, 20-30 and 30-40, each a quad running forward
		// along the low edge and back along the high edge, and outlines both edges.
		for (int i = 1; i < 4; i++) {
			rangePath.reset();
			float x = squareSize * 7 * pos[i];
			prePoint.x = x;
			float y = (height - (preWX + preToIng[i]) / 0.4f * squareSize)
					+ paddingTop;
			prePoint.y = y;
			rangePath.moveTo(x, y);
			x = squareSize * 7 * pos[i + 1];
			y = (height - (preWX + preToIng[i + 1]) / 0.4f * squareSize)
					+ paddingTop;
			rangePath.lineTo(x, y);
			canvas.drawLine(prePoint.x, prePoint.y, x, y, lightPaint);
			x = squareSize * 7 * pos[i + 1];
			prePoint.x = x;
			y = (height - (preWX + postToEnd[i + 1]) / 0.4f * squareSize)
					+ paddingTop;
			prePoint.y = y;
			rangePath.lineTo(x, y);
			x = squareSize * 7 * pos[i];
			y = (height - (preWX + postToEnd[i]) / 0.4f * squareSize)
					+ paddingTop;
			rangePath.lineTo(x, y);
			canvas.drawLine(prePoint.x, prePoint.y, x, y, lightPaint);
			rangePath.close();
			canvas.drawPath(rangePath, rangeP);
		}

		// 画实时的数据图形
		float bornWeightT = UserInfoMrg.getInstance().getLoginInfo()
				.getScale_info().getWeight_before_born() / 1000f;
		// Records baseline: the integer part of the pre-pregnancy value divided by 1000, less one;
		// for example, 60500 gives 59.
		int bornWeight = (int) bornWeightT;
		bornWeight--;
		long birthDay = UserInfoMrg.getInstance().getLoginInfo()
				.getScale_info().getExpect_born_date() * 1000L;
		// Chart day 0 is 280 days before the expected birth date, which is held in seconds and
		// converted here to milliseconds.
		long firstDay = birthDay - 280L * DateUtil.TIME_A_DAY;

		float preX = 0, preY = 0;
		paint.setColor(getResources().getColor(R.color.red_txt));
		paint.setStrokeWidth(AndroidUtil.dpToPx(1f, getContext()));
		int radius = AndroidUtil.dpToPx(1.5f, getContext());
		// Records are joined in list order, so an unsorted list draws lines that double back. A
		// record 14 days after the start lands at x = 14 * squareSize; a weight of 61500 with
		// baseline 59 lands 2.5 * 2.5 = 6.25 squares above the plot bottom.
		for (int i = 0; i < mList.size(); i++) {
			Weight weightInfo = mList.get(i);
			if (i == 0) {
				float x = (weightInfo.getReport_date() * 1000L - firstDay)
						/ DateUtil.TIME_A_DAY + 0.5f;
				preX = (int) x * squareSize;
				float y = (height)
						+ paddingTop
						- (weightInfo.getWeight() / 1000f - bornWeight)
						* squareSize * 5f / 2f;
				preY = y;
				canvas.drawCircle(preX, preY, radius, paint);
			} else {
				float x = (weightInfo.getReport_date() * 1000L - firstDay)
						/ DateUtil.TIME_A_DAY + 0.5f;
				x = (int) x * squareSize;
				float y = (height)
						+ paddingTop
						- (weightInfo.getWeight() / 1000f - bornWeight)
						* squareSize * 5f / 2f;
				canvas.drawCircle(x, y, radius, paint);
				canvas.drawLine(preX, preY, x, y, paint);
				preX = x;
				preY = y;
			}
		}

	}

	public int getChartHeight() {
		return this.height;
	}

	/**
	 * 获取图表顶部的间距
	 * 
	 * @return
	 */
	public int getChartPaddingTop() {
		return this.paddingTop;
	}

	/**
	 * 获取图表的格子尺寸
	 * 
	 * @return
	 */
	public int getChartSquareSize() {
		return this.squareSize;
	}

	public class Record {
		private float weight;
		private int date;
	}
}
