/*
 * Draws a row of page-indicator dots, one per page set by setPointNum, with the dot at
 * setPosition's index in the selected colour and the rest in the other colour. The row is centred
 * within a fixed 140dp width and the dots touch the top edge.
 */
package com.garmedex.scale.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.garmedex.scale.R;
import com.garmedex.scale.tools.AndroidUtil;

public class IndicatorView extends View{
	private int point_num=1;
	private int selected_position=0;
	private int distance;
	private Paint paint;
	private int color_not_selected;
	private int color_selected;
	private int all_width;
	private int radius;
	
	/**
	 * Neither setter redraws the view; the new count or position appears on the next onDraw. A
	 * position outside 0..num-1 leaves every dot unselected.
	 */
	public void setPointNum(int num){
		point_num=num;
	}
	
	public void setPosition(int position){
		this.selected_position=position;
	}
	
	public IndicatorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public IndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public IndicatorView(Context context) {
		super(context);
		init(context);
	}
	
	private void init(Context context){
		paint=new Paint();
		paint.setAntiAlias(true);
		distance=AndroidUtil.dpToPx(14, context);
		radius=AndroidUtil.dpToPx(3.5, context);
		color_not_selected=getResources().getColor(R.color.gray_50);
		color_selected=getResources().getColor(R.color.white);
		// 100*7/5 is integer arithmetic giving 140dp; the row is centred in this width, not in the
		// view's measured width.
		all_width=AndroidUtil.dpToPx(100*7/5, context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(point_num>1){//一个点没必要画指示点了
			// Left dot centre that centres the row: with 3 dots, in dp, (140 - 14*2)/2 = 56, so
			// the centres are at 56, 70 and 84.
			int firstx=(all_width-distance*(point_num-1))/2;
			for(int i=0;i<point_num;i++){
				if(i==selected_position){
					paint.setColor(color_selected);
				}else{
					paint.setColor(color_not_selected);
				}
				// The centre y equals the radius, so each dot touches the top of the view.
				canvas.drawCircle(firstx+distance*i, radius, radius, paint);
			}
		}
	}

	/**<b>非选中指示点颜色</b><br/><br/>
	 * @return
	 */
	public int getColor_not_selected() {
		return color_not_selected;
	}

	public void setColor_not_selected(int color_not_selected) {
		this.color_not_selected = color_not_selected;
	}

	public int getColor_selected() {
		return color_selected;
	}

	public void setColor_selected(int color_selected) {
		this.color_selected = color_selected;
	}
	
	
}
