/*
 * Draws the y-axis frame of a baby trend chart: two vertical lines and eight labels from 15 down
 * to 1 in steps of 2. Nothing appears until readyToDraw() supplies the widget height. That call
 * shrinks the axis to a whole multiple of 28 cells and sets the draw flag.
 */
package com.garmedex.scale.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.garmedex.scale.BaseActivity;
import com.garmedex.scale.R;
import com.garmedex.scale.config.CONSTANTS;
import com.garmedex.scale.tools.AndroidUtil;

public class Y_LineBabyTrendChart extends View {

	private Paint mPaint;

	private int color_text;
	private int color_line;
	private int cell_width;
	private int cell_height;
	/**
	 * 7 large cells, each split into 4 small ones, give 28 rows in total.
	 */
	private int bigCellNum = 7;
	private int littleCellNum = 4;

	private int paddingTop;

	private int paddingBottom;

	private int lineHeight;
    private int widget_h = 0;

    public Y_LineBabyTrendChart(Context context) {
        super(context);
		init(context);
    }

    public Y_LineBabyTrendChart(Context context, AttributeSet attrs) {
        super(context, attrs);
		init(context);
    }

    public Y_LineBabyTrendChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
		init(context);
    }

	/**
	 * At density 1 with a widget_h of 500: (500 - 20 - 2) / 28 = 17, so lineHeight is 476 and
	 * paddingBottom becomes 22.
	 */
	public void readyToDraw(int widget_h) {
        this.widget_h = widget_h;
		paddingBottom = AndroidUtil.dpToPx(20, getContext());

		// Integer division keeps lineHeight within the space available. If less than 28 pixels are
		// left, cellHeight is 0 and the lines have no length.
		int cellHeight = (this.widget_h - paddingBottom - paddingTop) / (bigCellNum * littleCellNum);
		lineHeight = cellHeight * bigCellNum * littleCellNum;
		// The leftover pixels move into paddingBottom, which was 64 in the example. A later call
		// starts again from 20 dp.
		paddingBottom = this.widget_h - lineHeight - paddingTop;
		draw = true;
		invalidate();
	}

    private boolean draw;

    /**
     * Changing the flag does not invalidate the view, so it takes effect on the next redraw.
     */
    public void setDraw(boolean draw) {
        this.draw = draw;
    }

    private void init(Context context) {
		// 绘制 表格基 本信息 字体颜色 线条颜色
		// 自定义view实现 画板
		mPaint = new Paint();
		// 设置线宽
		mPaint.setStrokeWidth(AndroidUtil.dpToPx(0.5, context));
		mPaint.setAntiAlias(true);
		mPaint.setTypeface(((BaseActivity) context).getTypeface());
		// 设置文字大小 12sp
		mPaint.setTextSize(AndroidUtil.sp2px(context, 12));
		// 初始化空对象 表格中间间隔
		cell_width = 0;
		cell_height = 0;
		color_text = getResources().getColor(R.color.gray_30);
		color_line = getResources().getColor(R.color.gray_70);

		paddingTop = AndroidUtil.dpToPx(2, context);
		paddingBottom = AndroidUtil.dpToPx(20, context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

        // Nothing is drawn until readyToDraw() or setDraw(true) is called.
        if (draw) {

            mPaint.setColor(color_line);
            float left = AndroidUtil.dpToPx(30, getContext());
            float top = paddingTop;
            float bottom = paddingTop + lineHeight;
            canvas.drawLine(left, top, left, bottom, mPaint);

            // The right line is placed from the screen width, not the view width.
            left = CONSTANTS.SCREEN_WIDTH - AndroidUtil.dpToPx(15, getContext());
			canvas.drawLine(left, top, left, bottom, mPaint);
			// 设置字体色
			mPaint.setTextAlign(Paint.Align.RIGHT);
			mPaint.setColor(color_text);
			// 设置字体坐标
			float x = AndroidUtil.dpToPx(25, getContext());
			float y = paddingTop;
			// 绘制字体
			int j = 15;
			Paint.FontMetrics fm = mPaint.getFontMetrics();
			float height = fm.bottom - fm.ascent;
			// lineHeight is a multiple of 28, so lineHeight / 7 divides exactly and the last label
			// lands on the bottom of the line. The first label is moved down by a full text height
			// to stay inside the top. The middle labels are moved down by a fifth of it, and the
			// last one is not moved.
			for (int i = 0; i < bigCellNum + 1; i++) {
				float yy = y;
				if (i == 0) {
					yy += height;
				} else if (i == bigCellNum) {

				} else {
					yy += height / 5;
				}
				canvas.drawText(String.valueOf(j), x, yy, mPaint);
				y += lineHeight / bigCellNum;
				j -= 2;
			}
		}
	}
}
