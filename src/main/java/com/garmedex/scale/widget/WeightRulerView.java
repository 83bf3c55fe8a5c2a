/*
 * Draws a horizontal weight ruler with one long tick and a number for every whole unit from
 * minWeight to maxWeight. Nine short ticks sit between each pair of neighbours, and the middle one
 * is drawn longer. Ticks are px_of_graduation (5 dp) apart, so one whole unit spans ten of them.
 * The min, max and padding setters do not invalidate the view, so their values show only on the
 * next draw.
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

public class WeightRulerView extends View {

    /**
     * The baby range is 0 to 30 and the adult range is 30 to 168; a new view starts with the adult
     * range.
     */
    public static final int MAX_WEIGHT_OF_BABY = 30;
    public static final int MIN_WEIGHT_OF_BABY = 0;

    public static final int MIN_WEIGHT_OF_ADULT = 30;
    public static final int MAX_WEIGHT_OF_ADULT = 168;

    private int minWeight = MIN_WEIGHT_OF_ADULT;
    private int maxWeight = MAX_WEIGHT_OF_ADULT;

    private Paint paint;

	// 体重线的长度
    public static final int SIZE_OF_RULER = CONSTANTS.SCREEN_HEIGHT / 5;

    // 刻度间距
    private int px_of_graduation;

    // 体重线离顶端的距离
    private int paddingTop;

    // 普通画笔
    private Paint littlePaint;

    private Typeface typeface;

    /**
     * The pixel distance between two neighbouring short ticks, which is a tenth of a whole unit.
     */
    public int getPx_of_graduation() {
        return px_of_graduation;
    }

    public WeightRulerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public WeightRulerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WeightRulerView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        paint = new Paint();
        littlePaint = new Paint();
        typeface = ((BaseActivity) context).getTypeface();
        px_of_graduation = AndroidUtil.dpToPx(5, getContext());
        // The default top padding is 20 raw pixels, not dp.
        paddingTop = 20;
    }

    public void setMaxWeight(int maxWeight) {
        this.maxWeight = maxWeight;
    }

    public int getMaxWeight() {
        return maxWeight;
    }

    public void setMinWeight(int minWeight) {
        this.minWeight = minWeight;
    }

    public int getMinWeight() {
        return minWeight;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawColor(getResources().getColor(R.color.gray_95));

        // 刻度颜色
        int color = getResources().getColor(R.color.gray_70);
        paint.setColor(color);
        paint.setStrokeWidth(AndroidUtil.dpToPx(2.5, getContext()));
        // 抗锯齿
        paint.setAntiAlias(true);
        paint.setTypeface(typeface);

        littlePaint.setColor(color);
        littlePaint.setStrokeWidth(AndroidUtil.dpToPx(1, getContext()));

        // 体重尺xy轴坐标
        int x = CONSTANTS.SCREEN_WIDTH / 2;
        int y = paddingTop;

        int startNum = minWeight;


        // 大标长度
        int bigGraduationLength = SIZE_OF_RULER * 3 / 10;
        // 字体大小
        int fontTextSize = bigGraduationLength * 4 / 10;

        paint.setTextSize(fontTextSize);
        // Draws max-min+1 long ticks; the range 30..168 gives 139 of them over a width of
        // 138*10*px_of_graduation.
        for (int i = 0; i < (maxWeight - minWeight + 1); i++) {

            // 绘制大标
            canvas.drawLine(x, y, x, y + bigGraduationLength, paint);
            // No short ticks follow the last long tick, so the ruler ends exactly at maxWeight.
            if (i < maxWeight - minWeight) {

                // --- 绘制小标 --- S
                int xx = x + px_of_graduation;
                for (int j = 0; j < 9; j++) {
                    // 绘制半斤线
                    if (j == 4) {
                        // j == 4 is the fifth of the nine ticks, the half-unit mark, drawn at 3/4
                        // of the long tick's length; the others are drawn at half.
                        canvas.drawLine(xx, y, xx, y + (bigGraduationLength * 3 / 4), littlePaint);
                    } else {
                        canvas.drawLine(xx, y, xx, y + (bigGraduationLength / 2), littlePaint);
                    }
                    // 累加斤的距离
                    xx += px_of_graduation;
                }
                // --- 绘制小标 --- E
            }


            // 绘制体重尺文字
            canvas.drawText(String.valueOf(startNum), x - (bigGraduationLength / 4), y + bigGraduationLength + AndroidUtil.dpToPx(20, getContext()), paint);
            // Each label is drawn a quarter of the long tick's length left of its tick and 20 dp
            // below the tick's end.
            startNum += 1;

            // Moves ten spacings to the right, which is one whole unit.
            x += 10 * px_of_graduation;
        }
    }

    public void setPaddingTop(int pxOfPaddingTop) {
        paddingTop = pxOfPaddingTop;
    }
}
