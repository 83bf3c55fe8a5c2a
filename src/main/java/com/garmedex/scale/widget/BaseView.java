/*
 * Holds the shared state of the week and month weight charts: a private copy of the records and
 * the x-axis labels. reset empties the records, removes all child views and asks for a redraw.
 * Every constructor calls setWillNotDraw(false), because a RelativeLayout otherwise skips onDraw.
 */
package com.garmedex.scale.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.garmedex.scale.model.Weight;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the week/month weight charts (NormalWeightChart, BabyWeightChart): holds the
 * records and the x-axis labels; subclasses draw in onDraw.
 */
public class BaseView extends RelativeLayout {

	/** x 轴标签（周），周日开始，共 7 个，对应 6 等分的 7 条竖线 */
	protected static final String[] WEEK = { "日", "一", "二", "三", "四", "五", "六" };
	/** x 轴标签（月），第 i 条竖线对应第 5*i 天 */
	protected static final String[] MONTH = { "1", "5", "10", "15", "20", "25", "30" };

	/**
	 * Filled only by setList and emptied by reset; the caller's list is copied, never kept.
	 */
	protected List<Weight> mList = new ArrayList<Weight>();

	public BaseView(Context context) {
		super(context);
		setWillNotDraw(false);
	}

	public BaseView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public BaseView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}

	/**
	 * 设置记录列表（复制一份）
	 */
	public void setList(List<Weight> list) {
		// Does not invalidate; the caller or subclass triggers the redraw.
		mList.clear();
		if (list != null) {
			mList.addAll(list);
		}
	}

	/**
	 * 清空记录和点，切换周/月时调用
	 */
	public void reset() {
		mList.clear();
		removeAllViews();
		invalidate();
	}
}
