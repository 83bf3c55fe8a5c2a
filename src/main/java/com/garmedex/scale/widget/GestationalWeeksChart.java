/*
 * Draws a seven-day weight chart for the current pregnancy week: a green band for the reference
 * range, a grey day grid with date labels, max and min weight labels, and a red line through the
 * recorded weights. init sizes the chart from screen constants, loads colours and animations, and
 * builds the band from the current week's ranges and the stored weight_before_born value. setData
 * or updateTodayPointF fill dataList, recompute the weight range (which rescales the band) and
 * turn each weight into a screen point in locationList. addPointView then places a marker for each
 * point and can run a four-step animation that ends in the host WeighActivity's result dialog. The
 * context must be a BaseActivity, and a WeighActivity when the animation is used.
 */
package com.garmedex.scale.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmedex.scale.BaseActivity;
import com.garmedex.scale.R;
import com.garmedex.scale.WeighActivity;
import com.garmedex.scale.config.CONSTANTS;
import com.garmedex.scale.config.UserInfoMrg;
import com.garmedex.scale.model.WeekAndDay;
import com.garmedex.scale.tools.AndroidUtil;
import com.garmedex.scale.tools.DateUtil;
import com.garmedex.scale.tools.FloatUtil;
import com.garmedex.scale.tools.GravidaDataUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GestationalWeeksChart extends RelativeLayout {
	/**
	 * 初始化的基本数据，用于展示折线图<br />
	 * 一周七天的数据
	 */
	public static final int ALL_WEIGHT_DATA_NUM=7;
	/**评判标准,标准体重的范围*/
	private PointF[] normalRanges;
	/**
	 * The stored value is divided by 1000 and added straight to the range offsets and the recorded
	 * weights, so all of them share one unit.
	 */
	private float weight_before_born;
	
	/**体重的最大值和最小值*/
	private int maxWeight,minWeight;
	/**所有的坐标点*/
	private List<PointF> locationList=new ArrayList<PointF>();
	/**所有的称重数据*/
	private List<PointF> dataList=new ArrayList<PointF>();
	/** 宽度和高度*/
	private int chart_width,chart_height;
	/**上下左右的padding*/
	private int paddingTop,paddingBottom,paddingLeft,paddingRight;	
	/**
	 * Colour ints read from resources in init.
	 */
	private int pathGreen,lineRed,lineGray,textGray;

	private Paint mPaint;
	private Path path=new Path();
	private WeekAndDay weekAndDay;
	/**动画相关*/
	private Animation pointScaleBigAnimation,pointScaleSmallAnimation,pointAboveScaleAnimation,pointNumberScaleInAnimation;
	/**数字背景view*/
	private TextView tvPoint,tvPointAbove,tvNumber;
	/**
	 * Chains the animations: the point grows, then shrinks, then the view above it animates, then
	 * the number scales in. After the last step the number stays visible and the host
	 * WeighActivity shows its result dialog.
	 */
	private Animation.AnimationListener listener=new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if (animation.equals(pointScaleBigAnimation)) {
				tvPoint.startAnimation(pointScaleSmallAnimation);
			}else if (animation.equals(pointScaleSmallAnimation)) {
				tvPointAbove.startAnimation(pointAboveScaleAnimation);
			}else if (animation.equals(pointAboveScaleAnimation)) {
				tvNumber.startAnimation(pointNumberScaleInAnimation);
			}else if(animation.equals(pointNumberScaleInAnimation)){
				tvNumber.setVisibility(View.VISIBLE);
				((WeighActivity)getContext()).showResultDialog();
			}
		}
	};
	/**所有的数字背景*/
	private List<View> vNumberList=new ArrayList<View>();


	public GestationalWeeksChart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);  
		init(context);
	}
	public GestationalWeeksChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	public GestationalWeeksChart(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		// A layout skips onDraw unless told it draws.
		setWillNotDraw(false);
		// Placeholder range only; initPath replaces it before any point is converted.
		minWeight=50;
		maxWeight=52;
		mPaint=new Paint();
		mPaint.setTypeface(((BaseActivity)context).getTypeface());
		mPaint.setAntiAlias(true);
		mPaint.setTextSize(AndroidUtil.sp2px(context, 14));
		mPaint.setTextAlign(Paint.Align.CENTER);
		paddingLeft=AndroidUtil.dpToPx(35.0, getContext());
		paddingTop=AndroidUtil.dpToPx(35.0, getContext()); 
		paddingRight=AndroidUtil.dpToPx(20.0, getContext());
		Rect rect=new Rect();
		mPaint.getTextBounds("1", 0, 1, rect);
		paddingBottom=AndroidUtil.dpToPx(20.0, getContext())+rect.height();
		
		// The width is rounded down to a multiple of 6, so the six day gaps of chart_width/6 end
		// exactly at the right edge, and the rounding loss goes to paddingRight. Example: a screen
		// 1080 px wide with 105 px left and 60 px right padding gives 915/6=152, so the width is
		// 912 and paddingRight becomes 63.
		chart_width=(CONSTANTS.SCREEN_WIDTH-paddingLeft-paddingRight)/6;
		chart_width=chart_width*6;
		paddingRight=CONSTANTS.SCREEN_WIDTH-paddingLeft-chart_width;
		// The height is the screen minus the bar height and 45.5dp, scaled by 50/80, and then
		// reduced by the top and bottom padding.
		chart_height=CONSTANTS.SCREEN_HEIGHT-CONSTANTS.BAR_HEIGHT-AndroidUtil.dpToPx(45.5, context);
		chart_height=chart_height*50/80;
		chart_height=chart_height-paddingTop-paddingBottom;
		
		lineGray=getResources().getColor(R.color.gray_70);
		textGray=getResources().getColor(R.color.gray_30);
		lineRed=getResources().getColor(R.color.red_txt);
		pathGreen=getResources().getColor(R.color.grend_gange);
		initAnimation();
		initPath();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mPaint.setColor(pathGreen);
		canvas.drawPath(path, mPaint);
		Paint.FontMetrics fontMetrics = mPaint.getFontMetrics();
		// The terms cancel, so baseline is zero and the max label is drawn at paddingTop minus the
		// ascent, which puts the top of its text on the top grid line.
		float baseline = fontMetrics.top + (fontMetrics.bottom-fontMetrics.top)/2 - (fontMetrics.bottom-fontMetrics.top)/2 - fontMetrics.top;
		//纵坐标
		int startY=paddingTop;
		int stopY=paddingTop+chart_height;
		//最大体重最小体重
		int weightSpan=maxWeight-minWeight;
		//横坐标
		int startX=paddingLeft;
		mPaint.setStrokeWidth(AndroidUtil.dpToPx(0.5, getContext()));
		int i = 0;
		// Draws seven vertical lines, one per day column. Today's column is labelled in red; each
		// other column shows the date at offset i minus today's index. Example: today at index 3
		// and i=1 gives -2, the date two days ago.
		for (; i < ALL_WEIGHT_DATA_NUM; i++) {
			mPaint.setColor(lineGray);
			canvas.drawLine(startX, startY, startX, stopY, mPaint);
			if (i==weekAndDay.getDay()) {
				mPaint.setColor(lineRed);
				canvas.drawText("今日", startX, stopY+paddingBottom-AndroidUtil.dpToPx(15, getContext()), mPaint);
			}else {
				mPaint.setColor(textGray);
				canvas.drawText(getXaxisDate(i-weekAndDay.getDay()), startX, stopY+paddingBottom-AndroidUtil.dpToPx(15, getContext()), mPaint);
			}
			startX=startX+chart_width/6;
			
		}
		
		// The weight labels, the horizontal bounds and the data line are drawn only when the range
		// is positive.
		if (weightSpan>0) {
			//最大值在上，最小值在下
			startX=paddingLeft;
			startY=paddingTop;
			mPaint.setTextAlign(Paint.Align.CENTER);
			mPaint.setColor(textGray);
			canvas.drawText(maxWeight+"", paddingLeft/2, paddingTop+baseline-fontMetrics.ascent, mPaint);
			canvas.drawText(minWeight+"", paddingLeft/2, paddingTop+chart_height, mPaint);
			mPaint.setColor(lineGray);
			canvas.drawLine(paddingLeft, paddingTop, paddingLeft+chart_width, paddingTop, mPaint);
			canvas.drawLine(paddingLeft, paddingTop+chart_height, paddingLeft+chart_width, paddingTop+chart_height, mPaint);
			
			//		 画坐标
			if (locationList.size()>1) {
			mPaint.setColor(lineRed);
			mPaint.setStrokeWidth(AndroidUtil.dpToPx(1.0, getContext()));
				for (int j = 0; j < locationList.size()-1; j++) {
					canvas.drawLine(locationList.get(j).x, locationList.get(j).y,
							locationList.get(j+1).x, locationList.get(j+1).y, mPaint);
				}
			}
		}
	}
	/**
	 *获取坐标点的日期
	 * @param distanceDate 和今天的时间差 0表示今天 负数表示以前的日子，例如-1表示昨天
	 * @return 月.日格式的日期
	 */
	private String getXaxisDate(int distanceDate){
		Calendar calendar=Calendar.getInstance();	
		// Shifts the current time by whole days in milliseconds. Calendar months start at 0, hence
		// the +1, giving text such as "3.7".
		calendar.setTimeInMillis(System.currentTimeMillis()+distanceDate*DateUtil.TIME_A_DAY);
		return (calendar.get(Calendar.MONTH)+1)+"."+calendar.get(Calendar.DAY_OF_MONTH);
	}
	/**
	 * 根据孕周的数据，画出标准参考线
	 */
	private void initPath(){
		weekAndDay=DateUtil.getCurrentPregnantWeek();
		PointF[] pointFs=GravidaDataUtil.getWeekPointF(weekAndDay.getWeek());
		normalRanges=pointFs;
		weight_before_born=UserInfoMrg.getInstance().getLoginInfo().getScale_info().getWeight_before_born()/1000f;
		path.reset();
		//坐标位置
		PointF leftLow=new PointF();
		leftLow.x=0;
		leftLow.y=weight_before_born+pointFs[0].x;
		if (leftLow.y>=1) {
			minWeight=(int) (leftLow.y-1);
		}
		PointF leftUp=new PointF();
		leftUp.x=0;
		leftUp.y=weight_before_born+pointFs[0].y;
		PointF rightLow=new PointF();
		rightLow.x=ALL_WEIGHT_DATA_NUM-1;
		rightLow.y=weight_before_born+pointFs[1].x;
		PointF rightUp=new PointF();
		rightUp.x=ALL_WEIGHT_DATA_NUM-1;
		rightUp.y=weight_before_born+pointFs[1].y;
		maxWeight=(int) (rightUp.y+1);
		//转换坐标系到屏幕坐标系
		leftLow=weightToLocation(leftLow);
		leftUp=weightToLocation(leftUp);
		rightUp=weightToLocation(rightUp);
		rightLow=weightToLocation(rightLow);
		path.moveTo(leftLow.x, leftLow.y);
		path.lineTo(leftUp.x, leftUp.y);
		path.lineTo(rightUp.x, rightUp.y);
		path.lineTo(rightLow.x, rightLow.y);
		path.close();
	}
	/**
	 * Rebuilds the same band from the stored ranges with the current min and max, so the band
	 * rescales after the range changes.
	 */
	private void updatePath(){
		path.reset();
		//坐标位置
		PointF leftLow=new PointF();
		leftLow.x=0;
		leftLow.y=weight_before_born+normalRanges[0].x;
		PointF leftUp=new PointF();
		leftUp.x=0;
		leftUp.y=weight_before_born+normalRanges[0].y;
		PointF rightLow=new PointF();
		rightLow.x=ALL_WEIGHT_DATA_NUM-1;
		rightLow.y=weight_before_born+normalRanges[1].x;
		PointF rightUp=new PointF();
		rightUp.x=ALL_WEIGHT_DATA_NUM-1;
		rightUp.y=weight_before_born+normalRanges[1].y;
		//转换坐标
		leftLow=weightToLocation(leftLow);
		leftUp=weightToLocation(leftUp);
		rightUp=weightToLocation(rightUp);
		rightLow=weightToLocation(rightLow);
		path.moveTo(leftLow.x, leftLow.y);
		path.lineTo(leftUp.x, leftUp.y);
		path.lineTo(rightUp.x, rightUp.y);
		path.lineTo(rightLow.x, rightLow.y);
		path.close();
	}
	
	/**
	 * 添加新的今日数据
	 * @param pf
	 */
	public void updateTodayPointF(PointF pf){
		// Any earlier point on the same day is dropped first, which keeps one weight per day.
		List<PointF> tmp=new ArrayList<PointF>();
		for (int i = 0; i < dataList.size(); i++) {
			PointF pointF=dataList.get(i);
			if (pointF.x==pf.x) {
				tmp.add(pointF);
			}
		}
		for (int i = 0; i < tmp.size(); i++) {
			dataList.remove(tmp.get(i));
		}
		dataList.add(pf);
		// The range must be recomputed before conversion. Sorting by x makes the red line run left
		// to right.
		setMinAndMaxWeight();
		Collections.sort(dataList, new Comparator<PointF>() {
			@Override
			public int compare(PointF lhs, PointF rhs) {
				return (int)(lhs.x-rhs.x);
			}
		});
		locationList.clear();
		for (int i = 0; i < dataList.size(); i++) {
			locationList.add(weightToLocation(dataList.get(i)));
		}
		// Only the canvas drawing is refreshed; marker views change only when addPointView runs.
		invalidate();
	}
	/**
	 * 删除今日数据
	 */
	public void removeTodayPointF(){
		int index=-1;
		for (int i = 0; i < dataList.size(); i++) {
			if (dataList.get(i).x==weekAndDay.getDay()) {
				index=i;
				break;
			}
		}
		if (index>=0) {
			dataList.remove(index);
			locationList.remove(index);
		}
	}
	/**
	 * The range covers every weight plus the band's lowest start and highest end. The floor is
	 * lowered by 1 when at least 1, and the ceiling is the floor plus 1. Example: weights of 58.3
	 * with a band of 61 to 63 give 57 to 64. Equal bounds are pulled apart so the scale never
	 * divides by zero.
	 */
	private void setMinAndMaxWeight(){
		List<Float> tmp=new ArrayList<Float>();
		for (int i = 0; i < dataList.size(); i++) {
			tmp.add(dataList.get(i).y);
		}
		tmp.add(weight_before_born+normalRanges[0].x);
		tmp.add(weight_before_born+normalRanges[1].y);
		Collections.sort(tmp);
		minWeight=(int) tmp.get(0).floatValue();
		if (minWeight>=1) {
			minWeight=minWeight-1;
		}
		maxWeight=(int) tmp.get(tmp.size()-1).floatValue()+1;
		if (minWeight==maxWeight) {
			maxWeight=maxWeight+1;
		}
		updatePath();
	}
	/**
	 * 添加数据
	 * @param in
	 */
	public void setData(List<PointF> in){
		dataList.clear();
		dataList.addAll(in);
		List<Float> tmp=new ArrayList<Float>();
		for (int i = 0; i < in.size(); i++) {
			tmp.add(in.get(i).y);
		}
		tmp.add(weight_before_born+normalRanges[0].x);
		tmp.add(weight_before_born+normalRanges[1].y);
		Collections.sort(tmp);
		// Unlike setMinAndMaxWeight, 1 is always subtracted here and the result is clamped at 0.
		minWeight=(int) tmp.get(0).floatValue()-1;
		maxWeight=(int) tmp.get(tmp.size()-1).floatValue()+1;
		if (minWeight<0) {
			minWeight=0;
		}
		if (maxWeight<0) {
			maxWeight=0;
		}
		if (minWeight==maxWeight) {
			maxWeight=maxWeight+1;
		}
		updatePath();
		locationList.clear();
		for (int i = 0; i < in.size(); i++) {
			PointF pointF=new PointF();
			// The same mapping as weightToLocation, written inline.
			float x=paddingLeft+in.get(i).x*chart_width/(ALL_WEIGHT_DATA_NUM-1);
			float y=paddingTop+(maxWeight-in.get(i).y)*chart_height/(maxWeight-minWeight);
			pointF.x=x;
			pointF.y=y;
			locationList.add(pointF);
		}
	}
	
	/**
	 * 通过体重获取屏幕上的坐标
	 * @param pf x表示一周中的第几天（0到6），y表示体重，单位KG
	 * @return 屏幕坐标
	 */
	private PointF weightToLocation(PointF pf){
		PointF pointF=new PointF();
		pointF.x=paddingLeft+chart_width*pf.x/(ALL_WEIGHT_DATA_NUM-1);
		// Larger weights sit higher: maxWeight maps to paddingTop and minWeight to the bottom
		// line. Example: a range of 57 to 64, a height of 700 and a weight of 60.5 give
		// 700*3.5/7=350 below paddingTop.
		pointF.y=paddingTop+chart_height*(maxWeight-pf.y)/(maxWeight-minWeight);
		return pointF;
	}
	/**
	 * 添加坐标点的view
	 */
	public void addPointView(boolean needAnim){
		// Rebuilds every marker; marker i uses locationList[i] for its place and dataList[i] for
		// its number.
		removeAllViews();
		vNumberList.clear();
		for (int i = 0; i < locationList.size(); i++) {
			View view =View.inflate(getContext(), R.layout.point_layout, null);
			LayoutParams params=new LayoutParams
					(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			int top=AndroidUtil.dpToPx(35.0, getContext());
			int left=AndroidUtil.dpToPx(22.0,getContext());
			// Each marker is placed at its point, shifted up 35dp and left 22dp.
			params.topMargin=(int) locationList.get(i).y-top;
			params.leftMargin=(int) locationList.get(i).x-left;
			addView(view, params);
			TextView tv=(TextView) view.findViewById(R.id.tvNumber);
			tv.setTypeface(((BaseActivity)getContext()).getTypeface());
			tv.setText(FloatUtil.getN_PointString(dataList.get(i).y, 2));
			vNumberList.add(tv);
			final int index=i;
			// Today's marker views are kept for the animation chain started when needAnim is true.
			if (dataList.get(i).x==weekAndDay.getDay()) {
				tvPoint=(TextView) view.findViewById(R.id.tvPoint);
				tvPointAbove=(TextView) view.findViewById(R.id.tvPointAbove);
				tvNumber=tv;
			}
			// Tapping a marker shows its own number and hides all the others.
			view.findViewById(R.id.rlPoint).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					for (int j = 0; j < vNumberList.size(); j++) {
						if (j==index) {
							vNumberList.get(j).setVisibility(View.VISIBLE);
						}else {
							vNumberList.get(j).setVisibility(View.INVISIBLE);
						}
					}
				}
			});
		}
		if (needAnim) {
			tvPoint.startAnimation(pointScaleBigAnimation);
		}
	}
	private void initAnimation(){
		pointScaleBigAnimation=AnimationUtils.loadAnimation(getContext(), R.anim.point_scale_big);
		pointScaleBigAnimation.setAnimationListener(listener);
		pointScaleSmallAnimation=AnimationUtils.loadAnimation(getContext(), R.anim.point_scale_small);
		pointScaleSmallAnimation.setAnimationListener(listener);
		pointAboveScaleAnimation=AnimationUtils.loadAnimation(getContext(), R.anim.point_above_scale);
		pointAboveScaleAnimation.setAnimationListener(listener);
		pointNumberScaleInAnimation=AnimationUtils.loadAnimation(getContext(), R.anim.point_number_scale_in);
		pointNumberScaleInAnimation.setAnimationListener(listener);
	}
	public int getChartPaddingTop(){
		return paddingTop;
	}
	public int getChartPaddingBottom(){
		return paddingBottom;
	}
}
