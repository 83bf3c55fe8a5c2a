/*
 * Draws a line chart of weight or BMI readings over a seven-column week grid or a 30-day month
 * grid, then adds tappable point markers and a value label as child views. init fixes the text
 * metrics, paddings and column width from the screen width. setHeight, setType and
 * setStartNum/setEndNum must all be called before drawing, with setType after setHeight because
 * setHeight resets the type. onDraw paints the titles, the axis limits, the grid and the
 * connecting lines. addPointView places the markers and the label, so it must run after the
 * height, type, range and list are set. getPointF repeats the same x/y mapping as onDraw and
 * addPointView, so a change to one formula must be made in all three.
 */
package com.garmedex.scale.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmedex.scale.BaseActivity;
import com.garmedex.scale.R;
import com.garmedex.scale.config.CONSTANTS;
import com.garmedex.scale.model.Weight;
import com.garmedex.scale.tools.AndroidUtil;
import com.garmedex.scale.tools.FloatUtil;

/**
 * 类描述：体重图表控件
 */
public class NormalWeightChart extends BaseView {

	/**
	 * One Paint is shared by all text and lines, so onDraw sets color, stroke width and alignment
	 * again before each group of draws.
	 */
	private Paint grayPaint;
	/**
	 * Chooses between the two weight titles in onDraw; it has no effect on BMI charts.
	 */
	private boolean isMother;

	// 控件的高度
	private int height = 0;
	// 坐标的宽度
	private int widthOfX = 0;
	// 图表区域的宽度
	private int widthOfChart = 0;
	// 显示的最大天数
	private int maxDayOfMonth;
	// 文本的高度
	private int textHeight;
	/**
	 * Line width of 1dp; it is also used to make the vertical grid lines overhang the horizontal
	 * ones.
	 */
	private int strokeWidth = 0;
	// 顶部的padding
	private int paddingTop = 0;
	// 左边的padding
	private int paddingLeft = 0;
	// 右边的padding
	private int paddingRight = 0;
	// 底部的padding
	private int paddingBottom = 0;
	// 表格类型
	private int type = -1;
	// 表格最小值
	private float startNum = 45f;
	// 表格最大大值
	private float endNum = 60f;
	private Typeface typeface;
	/**
	 * Floating value label above a point; it stays null until the first addPointView, which
	 * inflates it once and reuses it afterwards.
	 */
	private TextView tvNumber;



	public NormalWeightChart(final Context context) {
		super(context);
		init(context);
	}

	public NormalWeightChart(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public NormalWeightChart(final Context context, final AttributeSet attrs,
                             final int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public void setMaxDayOfMonth(final int max) {
		maxDayOfMonth = max;
	}


	/**
	 * Call this after setHeight, because setHeight overwrites the type with WEIGHT_OF_WEEK; the
	 * default of -1 makes onDraw draw nothing.
	 */
	public void setType(final int type) {
		this.type = type;
	}

	/**
	 * 类描述：表格的类型
	 */
	static public final class TYPE {
		// 一周的体重
		static public final int WEIGHT_OF_WEEK = 0;
		// 一周的BMI
		static public final int BMI_OF_WEEK = 1;
		// 一月的体重
		static public final int WEIGHT_OF_MONTH = 2;
		// 一月的BMI
		static public final int BMI_OF_MONTH = 3;
	}

	/**
	 * [初始化画笔]
	 *
	 * @param context
	 */
	private void init(final Context context) {
		grayPaint = new Paint();
		grayPaint.setTextSize(AndroidUtil.sp2px(context, 14));
		typeface = ((BaseActivity) context).getTypeface();
		grayPaint.setTypeface(typeface);
		grayPaint.setAntiAlias(true);
		strokeWidth = AndroidUtil.dpToPx(1, context);
		grayPaint.setStrokeWidth(strokeWidth);

		//设置文本高度
		Paint.FontMetrics fm = grayPaint.getFontMetrics();
		// FontMetrics.top is negative, so descent - top is the full line height; 2 px is added as
		// a margin.
		textHeight = (int) (Math.ceil(fm.descent - fm.top) + 2);
		// Leaves room for the title row above the top grid line, plus 5dp.
		paddingTop = textHeight + AndroidUtil.dpToPx(5, context);

		// 上下左右的padding
		paddingLeft = AndroidUtil.dpToPx(40, context);
		paddingRight = AndroidUtil.dpToPx(23, context);
		paddingBottom = textHeight + AndroidUtil.dpToPx(10, context);
		// Splits the space between the paddings into six equal integer columns, giving seven
		// vertical lines; for example, on a 1080 px screen at density 3, (1080 - 120 - 69) / 6 =
		// 148.
		widthOfX = (CONSTANTS.SCREEN_WIDTH - paddingLeft - paddingRight) / 6;
		// Gives the integer-division remainder to the right padding so that the six columns
		// exactly span the chart; in the same example 1080 - 120 - 888 = 72, and widthOfChart
		// becomes 888.
		paddingRight = CONSTANTS.SCREEN_WIDTH - paddingLeft - widthOfX * 6;
		widthOfChart = CONSTANTS.SCREEN_WIDTH - paddingLeft - paddingRight;
	}

	/**
	 * [设置图标的高度]
	 */
	public void setHeight(final int height) {
		// The height drives the y mapping in onDraw, addPointView and getPointF, so changing it
		// later leaves already placed markers at stale positions until addPointView runs again.
		this.height = height;
		type = TYPE.WEIGHT_OF_WEEK;
		invalidate();
	}


	/**
	 * [设置表格最小数字]
	 */
	public void setStartNum(final float weight) {

		// Stores the value parsed back from FloatUtil.get1PointFloatStr, so the axis label and the
		// y mapping use the formatted value; if parsing throws, the raw value is kept.
		String formatted = FloatUtil.get1PointFloatStr(weight);

		try {
			startNum = Float.parseFloat(formatted);
		} catch (Exception e) {
			e.printStackTrace();
			startNum = weight;
		}
	}

	/**
	 * [设置表格最大数字]
	 */
	public void setEndNum(final float weight) {

		String formatted = FloatUtil.get1PointFloatStr(weight);
		try {
			endNum = Float.parseFloat(formatted);
		} catch (Exception e) {
			e.printStackTrace();
			endNum = weight;
		}

	}


	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);

		// Nothing is drawn until setType or setHeight has given a type.
		if (type == -1) {
			return;
		}

		// ----------------画第一步--------------------------开始
		grayPaint.setColor(TrendConstants.CHART_TEXT_COLOR);
		grayPaint.setStrokeWidth(strokeWidth);
		grayPaint.setTextAlign(Paint.Align.LEFT);

		//得到字体高度信息
		Paint.FontMetrics fm = grayPaint.getFontMetrics();
		// Baseline for the title row; subtracting fm.descent keeps the descenders inside
		// textHeight.
		int paddingTopY = textHeight;


		//---------------图表上面的文字----------------开始

		String title = "";
		if(type == TYPE.WEIGHT_OF_WEEK||type ==  TYPE.WEIGHT_OF_MONTH){
			if(isMother){
				title = "妈妈体重(kg)";
			}else{
				title = "体重(kg)";
			}
		}else if(type == TYPE.BMI_OF_WEEK||type==TYPE.BMI_OF_MONTH){
			title = "BMI指数";
		}



		//画图表左上方的文字
		canvas.drawText(title, AndroidUtil.dpToPx(5, getContext()), paddingTopY - fm.descent, grayPaint);
		Rect rect = new Rect();
		// The measured title width places the grey subtitle 5dp after the title, since the title
		// starts at 5dp and the subtitle starts at 10dp plus that width.
		grayPaint.getTextBounds(title, 0, title.length(), rect);

		//图表上说明的文字
		grayPaint.setColor(TrendConstants.CHART_TEXT_LIGHT_COLOR);

		canvas.drawText("只显示每天最新一条数据", AndroidUtil.dpToPx(10, getContext())+rect.width(),  paddingTopY - fm.descent, grayPaint);
		//---------------图表上面的文字----------------结束


		grayPaint.setColor(TrendConstants.CHART_TEXT_COLOR);
		// 画上纵坐标的最大值
		canvas.drawText(endNum + "", AndroidUtil.dpToPx(5, getContext()), paddingTop * 30 / 20, grayPaint);
		// 画上纵坐标的最小值
		canvas.drawText(startNum + "", AndroidUtil.dpToPx(5, getContext()), height - paddingTop, grayPaint);
		// 画上水平网格线
		grayPaint.setColor(TrendConstants.CHART_LINE_COLOR);
		// Top and bottom grid lines run from 40dp, which equals paddingLeft, to the right edge of
		// the last column.
		canvas.drawLine(AndroidUtil.dpToPx(40, getContext()), paddingTop,
				CONSTANTS.SCREEN_WIDTH - paddingRight, paddingTop, grayPaint);
		canvas.drawLine(AndroidUtil.dpToPx(40, getContext()), height
						- paddingBottom, CONSTANTS.SCREEN_WIDTH - paddingRight,
				height - paddingBottom, grayPaint);

		// 画上坐标轴
		grayPaint.setTextAlign(Paint.Align.CENTER);

		// Any type other than the month types falls back to the week labels.
		String[] xNums = WEEK;
		if (type == TYPE.WEIGHT_OF_WEEK || type == TYPE.BMI_OF_WEEK) {
			xNums = WEEK;
		} else if (type == TYPE.WEIGHT_OF_MONTH || type == TYPE.BMI_OF_MONTH) {
			xNums = MONTH;
		}

		for (int i = 0; i < xNums.length; i++) {
			// 画上竖线
			grayPaint.setColor(TrendConstants.CHART_LINE_COLOR);
			// Each vertical line is drawn one strokeWidth past both horizontal lines so that the
			// corners meet without gaps.
			canvas.drawLine(paddingLeft + widthOfX * i, paddingTop
					- strokeWidth, paddingLeft + widthOfX * i, height
					- paddingBottom + strokeWidth, grayPaint);

			grayPaint.setColor(TrendConstants.CHART_TEXT_COLOR);
			// 画上坐标轴上的字
			canvas.drawText(xNums[i], paddingLeft + widthOfX * i, height
					- paddingBottom + paddingTopY - fm.descent + AndroidUtil.dpToPx(2, getContext()), grayPaint);

		}


		// ----------------画第一步--------------------------结束

		// ----------------画曲线和坐标点--------------------开始

		grayPaint.setColor(getResources().getColor(R.color.red_txt));
		float pointRadius = AndroidUtil.dpToPx(2.5, getContext());
		int size = mList.size();
		float xx = 0;
		float yy = 0;
		float preXX = 0;
		float preYY = 0;
		for (int i = 0; i < size; i++) {
			Weight aWeight = mList.get(i);

			// x坐标
			if (type == TYPE.WEIGHT_OF_WEEK || type == TYPE.BMI_OF_WEEK) {
				// In week mode the x coordinate indexes the seven vertical lines, 0 to 6.
				xx = paddingLeft + widthOfX * aWeight.getX_coordinate();
			} else if (type == TYPE.WEIGHT_OF_MONTH
					|| type == TYPE.BMI_OF_MONTH) {
				// In month mode x is scaled over 30 days; for example, day 15 with widthOfChart
				// 888 lands at paddingLeft + 444.
				xx = paddingLeft + (widthOfChart * aWeight.getX_coordinate())/30;
			}

			// y坐标
			if (type == TYPE.WEIGHT_OF_WEEK || type == TYPE.WEIGHT_OF_MONTH) {
				// Linear mapping with endNum at the top line and startNum at the bottom line; for
				// example, with a range of 45 to 60, a reading of 52500 / 1000 = 52.5 lands
				// halfway down the plot. endNum must differ from startNum, or the float division
				// yields infinity or NaN.
				yy = paddingTop + ((endNum - aWeight.getWeight() / 1000f))/(endNum-startNum)*(height - paddingTop - paddingBottom);
			} else if (type == TYPE.BMI_OF_WEEK || type == TYPE.BMI_OF_MONTH) {
				yy = paddingTop + ((endNum - aWeight.getBmi())/(endNum-startNum)*(height -paddingTop - paddingBottom));
			}

			// The first reading only seeds the previous point; each later reading draws a segment
			// from it, so one reading draws no line.
			if (i == 0) {
				preXX = xx;
				preYY = yy;
			} else {
				canvas.drawLine(preXX, preYY, xx, yy, grayPaint);
				preXX = xx;
				preYY = yy;
			}

		}


		// ----------------画曲线和坐标点 ------------------结束

	}


	/**
	 * [添加所有节点]
	 */
	public void addPointView() {
		// Clears the old markers and also detaches tvNumber, which is added again below when the
		// list is non-empty.
		removeAllViews();

		float xx = 0;
		float yy = 0;

		for (int i = 0; i < mList.size(); i++) {
			final Weight aWeight = mList.get(i);

			// x坐标
			if (type == TYPE.WEIGHT_OF_WEEK || type == TYPE.BMI_OF_WEEK) {
				xx = paddingLeft + widthOfX * aWeight.getX_coordinate();
			} else if (type == TYPE.WEIGHT_OF_MONTH
					|| type == TYPE.BMI_OF_MONTH) {
				xx = paddingLeft + (widthOfChart * aWeight.getX_coordinate())/30;
			}

			// y坐标
			if (type == TYPE.WEIGHT_OF_WEEK || type == TYPE.WEIGHT_OF_MONTH) {
				yy = paddingTop + ((endNum - aWeight.getWeight() / 1000f))/(endNum-startNum)*(height - paddingTop - paddingBottom);
			} else if (type == TYPE.BMI_OF_WEEK || type == TYPE.BMI_OF_MONTH) {
				yy = paddingTop + ((endNum - aWeight.getBmi())/(endNum-startNum)*(height -paddingTop - paddingBottom));
			}

			View view = View
					.inflate(getContext(), R.layout.normal_point, null);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// A 30dp square whose top and left margins are pulled back by 15dp, so that its centre
			// sits on the data point.
			layoutParams.width = layoutParams.height = AndroidUtil.dpToPx(30, getContext());
			layoutParams.topMargin = (int) (yy - AndroidUtil.dpToPx(15, getContext()));
			layoutParams.leftMargin = (int) (xx - AndroidUtil.dpToPx(15, getContext()));

			addView(view, layoutParams);

			final int index = i;
			// Captures the index and recomputes the position through getPointF when tapped, so the
			// label follows the current height and range.
			view.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(final View v) {

					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tvNumber
							.getLayoutParams();
					PointF pf = getPointF(index);
					// The 44dp by 30dp label is centred horizontally (offset 22dp) and raised 34dp
					// so that it sits just above the marker.
					layoutParams.topMargin = (int) (pf.y - AndroidUtil.dpToPx(34, getContext()));
					layoutParams.leftMargin = (int) (pf.x - AndroidUtil.dpToPx(22, getContext()));
					tvNumber.setLayoutParams(layoutParams);
					tvNumber.setVisibility(View.VISIBLE);
					setTvNumberText(index);
				}
			});

		}

		// Inflated once; later calls reuse the same TextView.
		if (tvNumber == null) {
			tvNumber = (TextView) View.inflate(getContext(),
					R.layout.chart_number, null);
			tvNumber.setTypeface(typeface);
		}
		// With an empty list no label is added, and the earlier one was already removed by
		// removeAllViews.
		if (mList.size() > 0) {
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					AndroidUtil.dpToPx(44, getContext()), AndroidUtil.dpToPx(30, getContext()));
			PointF pf = getPointF(0);
			layoutParams.topMargin = (int) (pf.y - AndroidUtil.dpToPx(34, getContext()));
			layoutParams.leftMargin = (int) (pf.x - AndroidUtil.dpToPx(22, getContext()));
			addView(tvNumber, layoutParams);
			tvNumber.setVisibility(View.VISIBLE);
			setTvNumberText(0);
		}
	}

	/**
	 * Any type that is not a weight type, including -1, shows the BMI; weight is shown in
	 * kilograms via getWeightKg.
	 */
	public void setTvNumberText(final int i) {
		if (type == TYPE.WEIGHT_OF_WEEK || type == TYPE.WEIGHT_OF_MONTH) {
			tvNumber.setText(FloatUtil.get2PointFloatStr(mList.get(i).getWeightKg()));
		} else {
			tvNumber.setText(FloatUtil.get2PointFloatStr(mList.get(i).getBmi()));
		}
	}

	/**
	 * For type -1 both branches are skipped and the result is (0, 0).
	 */
	public PointF getPointF(final int index) {
		Weight aWeight = mList.get(index);
		float xx = 0;
		float yy = 0;

		// x坐标
		if (type == TYPE.WEIGHT_OF_WEEK || type == TYPE.BMI_OF_WEEK) {
			xx = paddingLeft + widthOfX * aWeight.getX_coordinate();
		} else if (type == TYPE.WEIGHT_OF_MONTH
				|| type == TYPE.BMI_OF_MONTH) {
			xx = paddingLeft + (widthOfChart * aWeight.getX_coordinate())/30;
		}

		// y坐标
		if (type == TYPE.WEIGHT_OF_WEEK || type == TYPE.WEIGHT_OF_MONTH) {
			yy = paddingTop + ((endNum - aWeight.getWeight() / 1000f))/(endNum-startNum)*(height - paddingTop - paddingBottom);
		} else if (type == TYPE.BMI_OF_WEEK || type == TYPE.BMI_OF_MONTH) {
			yy = paddingTop + ((endNum - aWeight.getBmi())/(endNum-startNum)*(height -paddingTop - paddingBottom));
		}

		return new PointF(xx, yy);
	}

	public int getChartPaddingTop() {
		return paddingTop;
	}


	/**
	 * Safe to call before addPointView, since the null check covers the label that has not been
	 * created yet.
	 */
	public void hideAllPointNumber() {
		if (tvNumber != null) {
			tvNumber.setVisibility(View.INVISIBLE);
		}
	}

	public boolean isMother() {
		return isMother;
	}

	public void setMother(final boolean isMother) {
		this.isMother = isMother;
	}

}
