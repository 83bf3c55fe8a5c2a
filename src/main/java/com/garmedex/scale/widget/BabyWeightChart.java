/*
 * Draws a baby's weight trend chart: a title row, horizontal grid rows from startNum at the bottom
 * border to endNum at the top, vertical column lines labelled with week or month strings, a filled
 * reference band from the WeightRange, and the list's weights as dots joined in list order. init
 * fixes the paint, paddings and column width once, from the screen width. The setters only store
 * values. Nothing is drawn until setType gives a value other than -1, and setHeight is the only
 * setter that requests a redraw.
 */
package com.garmedex.scale.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetrics;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.garmedex.scale.BaseActivity;
import com.garmedex.scale.R;
import com.garmedex.scale.config.CONSTANTS;
import com.garmedex.scale.model.Weight;
import com.garmedex.scale.model.WeightRange;
import com.garmedex.scale.tools.AndroidUtil;

public class BabyWeightChart extends BaseView {

    /**
     * Number of day units spread across widthOfChart; a data x coordinate equal to daysOfX lands
     * on the right border.
     */
    private int daysOfX = 6; // x轴天数
    /**
     * Drawing height used for every vertical position; it is set only through setHeight, not from
     * the view's measured size, and stays 0 until then.
     */
    private int height = 0;// 高
    /**
     * -1 makes onDraw return before drawing anything; 0 selects WEEK labels and any other value
     * selects MONTH labels.
     */
    private int type = -1;// 0:周，1:月

    private Typeface typeface;

    private Paint grayPaint;

    /**
     * Height of one 14sp text line (descent minus top, rounded up, plus 2 px); the top and bottom
     * paddings reserve this much for the title and the x labels.
     */
    private int textHeight;

    private int paddingTop = 0;
    private int paddingLeft = 0;
    private int paddingRight = 0;
    private int paddingBottom = 0;

    private int strokeWidth = 0;
    private int widthOfX = 0;
    private int widthOfChart = 0;
    /**
     * Weights at the bottom and top borders; their difference is the number of grid rows, so each
     * row spans one weight unit.
     */
    private int startNum = 3;
    private int endNum = 6;

    private WeightRange weightRange;

    private boolean showBornDate;

    /**
     * Index of the vertical line that carries the birth-date label, used only while showBornDate
     * is true.
     */
    private int indexOfBornLine;

    /**
     * One Path reused for the band and reset on each draw.
     */
    private Path rangePath;

    private long startRange, endRange;

    public void setStartRange(long startRange) {
        this.startRange = startRange;
    }

    public void setEndRange(long endRange) {
        this.endRange = endRange;
    }

    public void setDaysOfX(int daysOfX) {
        this.daysOfX = daysOfX;
    }

    public void setShowBornDate(boolean showBornDate) {
        this.showBornDate = showBornDate;
    }

    public void setIndexOfBornLine(int indexOfBornLine) {
        this.indexOfBornLine = indexOfBornLine;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setWeightRange(WeightRange weightRange) {
        this.weightRange = weightRange;
    }

    public BabyWeightChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public BabyWeightChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BabyWeightChart(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        grayPaint = new Paint();
        grayPaint.setTextSize(AndroidUtil.sp2px(context, 14));
        // The context must be a BaseActivity; any other context makes this cast throw
        // ClassCastException.
        typeface = ((BaseActivity) context).getTypeface();
        grayPaint.setTypeface(typeface);
        grayPaint.setColor(getResources().getColor(R.color.gray_30));
        grayPaint.setAntiAlias(true);
        strokeWidth = AndroidUtil.dpToPx(0.5, context);
        grayPaint.setStrokeWidth(strokeWidth);

        FontMetrics fm = grayPaint.getFontMetrics();
        textHeight = (int) (Math.ceil(fm.descent - fm.top) + 2);

        paddingTop = textHeight + AndroidUtil.dpToPx(5, context);
        paddingLeft = AndroidUtil.dpToPx(25, context);
        paddingRight = AndroidUtil.dpToPx(10, context);
        paddingBottom = textHeight + AndroidUtil.dpToPx(5, context);
        // Integer division drops the remainder, which is then added to paddingRight, so
        // widthOfChart is exactly six columns. E.g. a 1080 px screen with 75 px left and 30 px
        // right padding gives (1080 - 105) / 6 = 162, paddingRight becomes 1080 - 75 - 972 = 33,
        // and widthOfChart is 972.
        widthOfX = (CONSTANTS.SCREEN_WIDTH - paddingLeft - paddingRight) / 6;
        paddingRight = CONSTANTS.SCREEN_WIDTH - paddingLeft - widthOfX * 6;
        widthOfChart = CONSTANTS.SCREEN_WIDTH - paddingLeft - paddingRight;

        rangePath = new Path();
    }

    public void setHeight(int height) {
        this.height = height;
        invalidate();
    }

    public void setStartNum(int weight) {
        startNum = weight;
    }

    public void setEndNum(int weight) {
        endNum = weight;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (type == -1)
            return;
        int size;
        float pointX;
        float pointY = 0;
        // Color, stroke and alignment are reset on each draw because the loops below leave the
        // paint with other colors, text sizes and alignment.
        grayPaint.setColor(TrendConstants.CHART_TEXT_COLOR);
        grayPaint.setStrokeWidth(strokeWidth);
        grayPaint.setTextAlign(Align.LEFT);
        FontMetrics fm = grayPaint.getFontMetrics();
        String title = "宝宝体重(kg)";
        // A baseline at textHeight - descent keeps the title's descenders inside the top band
        // reserved by paddingTop.
        canvas.drawText(title, AndroidUtil.dpToPx(5, getContext()), textHeight
                - fm.descent, grayPaint);
        Rect rect = new Rect();
        grayPaint.getTextBounds(title, 0, title.length(), rect);

        grayPaint.setColor(TrendConstants.CHART_TEXT_LIGHT_COLOR);
        // The note starts 5 dp after the title, since the title begins at 5 dp and rect.width() is
        // its measured width.
        canvas.drawText("只显示每天最新一条数据",
                AndroidUtil.dpToPx(10, getContext()) + rect.width(), textHeight
                        - fm.descent, grayPaint);

        grayPaint.setColor(TrendConstants.CHART_TEXT_COLOR);
        // The top label's baseline at 1.5 * paddingTop sits just below the top border. The bottom
        // label's baseline at height - paddingTop is the bottom border, because init makes
        // paddingTop and paddingBottom equal.
        canvas.drawText("" + endNum, AndroidUtil.dpToPx(5, getContext()),
                paddingTop * 30 / 20, grayPaint);
        canvas.drawText("" + startNum, AndroidUtil.dpToPx(5, getContext()),
                this.height - paddingTop, grayPaint);
        // Only interior rows are drawn here, because the borders are drawn after the loop. With
        // startNum 3 and endNum 6 the loop runs twice, giving lines at one and two thirds of the
        // plot height labelled 5 and 4. Adding textHeight / 3 to the baseline roughly centres each
        // label on its line.
        for (int i = 0; i < endNum - startNum - 1; i++) {
            int stopY = paddingTop + (height - paddingTop - paddingBottom)
                    * (i + 1) / (endNum - startNum);
            grayPaint.setColor(TrendConstants.CHART_LINE_COLOR);
            canvas.drawLine(paddingLeft, stopY, CONSTANTS.SCREEN_WIDTH
                    - paddingRight, stopY, grayPaint);
            grayPaint.setColor(TrendConstants.CHART_TEXT_COLOR);
            canvas.drawText("" + (endNum - i - 1), AndroidUtil.dpToPx(5,
                    getContext()), textHeight / 3 + stopY, grayPaint);
        }

        // 横轴
        grayPaint.setColor(TrendConstants.CHART_LINE_COLOR);
        canvas.drawLine(paddingLeft, paddingTop, CONSTANTS.SCREEN_WIDTH
                - paddingRight, paddingTop, grayPaint);
        canvas.drawLine(paddingLeft, height - paddingBottom,
                CONSTANTS.SCREEN_WIDTH - paddingRight, height - paddingBottom,
                grayPaint);
        String[] xNums;
        grayPaint.setTextAlign(Align.CENTER);
        // 纵轴
        xNums = WEEK;
        if (type == 0) {
            xNums = WEEK;
        } else {
            xNums = MONTH;
        }
        int size_8 = AndroidUtil.sp2px(getContext(), 8);
        int size_14 = AndroidUtil.sp2px(getContext(), 14);
        for (int i = 0; i < xNums.length; i++) {
            // On the birth-date column the label is drawn at 8sp and the line is split into two
            // segments around it; the text size is set back to 14sp below for the column label.
            if (showBornDate && i == indexOfBornLine) {
                grayPaint.setTextSize(size_8);
                FontMetrics fm2 = grayPaint.getFontMetrics();
                int txtH = (int) (Math.ceil(fm2.descent - fm2.top) + 2);
                grayPaint.setColor(TrendConstants.CHART_TEXT_COLOR);
                // The expression after the first two terms is one row height in integer math,
                // halved, so the label sits half a row above the bottom border.
                float stopY = height
                        - paddingBottom
                        - (height - paddingTop - paddingBottom)
                        / (endNum - startNum) / 2;
                canvas.drawText("出生日期", paddingLeft + widthOfX * i, stopY,
                        grayPaint);
                grayPaint.setColor(TrendConstants.CHART_LINE_COLOR);
                // The upper segment stops one label height above the baseline and the lower one
                // starts just below the text, leaving a gap for the centred label.
                canvas.drawLine(paddingLeft + widthOfX * i, paddingTop
                        - strokeWidth, paddingLeft + widthOfX * i, stopY - txtH,
                        grayPaint);
                canvas.drawLine(paddingLeft + widthOfX * i, txtH + stopY
                        - fm2.descent, paddingLeft + widthOfX * i, height
                        - paddingBottom + strokeWidth, grayPaint);
            } else {
                grayPaint.setColor(TrendConstants.CHART_LINE_COLOR);
                // Lines overshoot both borders by strokeWidth so they meet the horizontal borders
                // without a gap.
                canvas.drawLine(paddingLeft + widthOfX * i, paddingTop
                        - strokeWidth, paddingLeft + widthOfX * i, height
                        - paddingBottom + strokeWidth, grayPaint);
            }
            grayPaint.setTextSize(size_14);
            grayPaint.setColor(TrendConstants.CHART_TEXT_COLOR);
            // Column labels are centred under each line; fm was measured at 14sp before the loop,
            // which matches the size restored above.
            canvas.drawText(xNums[i], paddingLeft + widthOfX * i, height
                    - paddingBottom + textHeight - fm.descent
                    + AndroidUtil.dpToPx(2, getContext()), grayPaint);
        }

        grayPaint.setColor(getResources().getColor(R.color.grend_gange));
        // The band is a closed quadrilateral: the start column from the low to the up value, then
        // the end column (getEndX() - 1) from the up to the low value, so its edges don't cross.
        // weightRange must be set before any draw with a type other than -1. The paint keeps the
        // default fill style, so the band is filled.
        rangePath.reset();
        pointX = paddingLeft + weightRange.getStartX() * widthOfChart
                / daysOfX;
        // A value equal to endNum maps to paddingTop and one equal to startNum maps to the bottom
        // border, linearly in between.
        pointY = paddingTop + (height - paddingTop - paddingBottom)
                * (endNum - weightRange.getStartLowY()) / (endNum - startNum);
        rangePath.moveTo(pointX, pointY);
        pointY = paddingTop + (height - paddingTop - paddingBottom)
                * (endNum - weightRange.getStartUpY()) / (endNum - startNum);
        rangePath.lineTo(pointX, pointY);
        pointX = paddingLeft + (weightRange.getEndX() - 1) * widthOfChart
                / daysOfX;
        pointY = paddingTop + (height - paddingTop - paddingBottom)
                * (endNum - weightRange.getEndUpY()) / (endNum - startNum);
        rangePath.lineTo(pointX, pointY);
        pointY = paddingTop + (height - paddingTop - paddingBottom)
                * (endNum - weightRange.getEndLowY()) / (endNum - startNum);
        rangePath.lineTo(pointX, pointY);
        rangePath.close();
        canvas.drawPath(rangePath, grayPaint);

        grayPaint.setColor(getResources().getColor(R.color.red_txt));
        float radius = AndroidUtil.dpToPx(2.5, getContext());
        // mList comes from BaseView. Each weight uses the same x and y mapping as the band, and
        // the connecting line follows list order, not x order.
        size = mList.size();
        float lastPointX = 0;
        float lastPointY = 0;
        for (int i = 0; i < size; i++) {
            Weight weight = mList.get(i);
                pointX = paddingLeft + widthOfChart
                        * weight.getX_coordinate() / daysOfX;
                pointY = paddingTop
                        + (endNum - weight.getWeight()) / (endNum - startNum)
                        * (height - paddingTop - paddingBottom);
                canvas.drawCircle(pointX, pointY, radius, grayPaint);
                System.out.println("x, y = " + pointX + ", " + pointY);
                // The first point has no predecessor, so it is only recorded as the start of the
                // line.
                if (i == 0) {
                    lastPointX = pointX;
                    lastPointY = pointY;
                } else {
                    canvas.drawLine(lastPointX, lastPointY, pointX, pointY,
                            grayPaint);
                    lastPointX = pointX;
                    lastPointY = pointY;
                }
            }
    }

}
