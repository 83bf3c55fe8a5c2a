/*
 * Plots pregnancy weight readings as dots joined by lines. The x value is the day count since the
 * estimated conception date (expected birth date minus 280 days) times squareSize. The y value is
 * the kilograms above one less than the pre-pregnancy weight, at 2.5 squares per kilogram. setList
 * copies the readings, and the size, height and top padding setters must match the grid this
 * overlays. Nothing is painted until draw() has been called once.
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
import com.garmedex.scale.config.UserInfoMrg;
import com.garmedex.scale.model.Weight;
import com.garmedex.scale.tools.AndroidUtil;
import com.garmedex.scale.tools.DateUtil;

import java.util.ArrayList;
import java.util.List;

public class PregnantPointView extends View{

	private Paint paint;

	public PregnantPointView(Context context) {
		super(context);
		init(context);
	}
	
	public PregnantPointView(Context context, AttributeSet attrs){
		super(context, attrs);
		init(context);
	}
	
	public PregnantPointView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		init(context);
	}
	
	private int height = 100;
	
	public static final int WIDTH_OF_RULER = CONSTANTS.SCREEN_WIDTH *3/10;
	
	private boolean draw;

	private Typeface typeface;

	private Paint paint_70;
	
	/**
	 * Pixel length of one grid square; one day is one square horizontally, and one kilogram is 2.5
	 * squares vertically.
	 */
	private int squareSize = 5;
	/**
	 * [设置小方格长短的像素值，这样就可以同比例设置体重折线图]
	 */
	public void setChartSquareSize(int pixel){
		squareSize = pixel;
	}
	
	private int paddingTop = 0;
	
	public void setChartHeight(int chartHeight){
		height = chartHeight;
	}
	
	public int getChartHeight(){
		return height;
	}
	
	public void setChartPaddingTop(int padding){
		paddingTop = padding;
	}
	
	public int getChartPaddingTop(){
		return paddingTop;
	}
	
	
	/**
	 * Sets the flag that onDraw checks, then requests a redraw.
	 */
	public void draw(){
		draw = true;
		this.invalidate();
	}
	
	
	public class Record{
		private int date;
		private float weight;
		
	}
	
	private List<Weight> mList = new ArrayList<Weight>();
	
	
	/**
	 * Copies the readings, so later changes to the caller's list are not seen; call draw() to
	 * repaint.
	 */
	public void setList(List<Weight> list){
		mList.clear();
		mList.addAll(list);
	}
	
	
	private void init(Context context) {
		paint = new Paint();

		paint.setAntiAlias(true);
		typeface = ((BaseActivity) context).getTypeface();
		paint_70 = new Paint();
		
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (draw) {
			// The baseline is the integer part of the pre-pregnancy weight, less 1 kg, so that the
			// first readings sit slightly above the bottom.
			float weight_before_born = UserInfoMrg.getInstance().getLoginInfo().getScale_info().getWeight_before_born()/1000;
			int lowestW = (int) weight_before_born;
			lowestW --;
			
			// Both dates are multiplied by 1000 before being compared with DateUtil.TIME_A_DAY
			// offsets; pregnantTime is 280 days before the expected birth date.
			long bornTime = UserInfoMrg.getInstance().getLoginInfo().getScale_info().getExpect_born_date()*1000;
			long pregnantTime = bornTime - 280L * DateUtil.TIME_A_DAY;
			
			// ----------------画曲线和坐标点--------------------开始
			float preX = 0;
			float preY = 0;
			paint.setColor(getResources().getColor(R.color.red_txt));
			paint.setStrokeWidth(AndroidUtil.dpToPx(1, getContext()));
			int radius = AndroidUtil.dpToPx(1.5f, getContext());
			
			for (int i = 0; i < mList.size(); i++) {
				Weight item = mList.get(i);
				// The first reading drawn starts the line; one skipped before it leaves preX negative.
				if(i == 0 || preX < 0){
					preX = (item.getReport_date()*1000L-pregnantTime)/DateUtil.TIME_A_DAY+0.5F;
					if(preX < 0){
						continue;
					}

					// Truncates to a whole day before scaling, so readings from the same day share
					// one column.
					preX = (int) (preX) *squareSize;
					// For example, with squareSize 10 and lowestW 54, a 56 kg reading sits (56 -
					// 54) × 10 × 5 / 2 = 50 px above height + paddingTop.
					preY = height + paddingTop - ((item.getWeightKg()-lowestW) *squareSize*5/2);
					canvas.drawCircle(preX, preY, radius, paint);
					
					
					System.out.println("(x, y) = ("+preX+", "+preY+")");
				}else{
					float xx = (item.getReport_date()*1000L-pregnantTime)/DateUtil.TIME_A_DAY+0.5F;
					if(xx < 0){
						continue;
					}
					xx = (int) (xx) *squareSize;

					float yy = height + paddingTop - (((item.getWeight()/1000)-lowestW) *squareSize*5/2);
					canvas.drawCircle(xx, yy, radius, paint);
					// Joins each later reading to the last one drawn; skipped readings leave preX
					// and preY unchanged.
					canvas.drawLine(preX,	preY,xx , yy, paint);
					preX = xx;
					preY = yy;
				}
				

			}
			// ----------------画曲线和坐标点 ------------------结束
		}

	}

	

	
}
