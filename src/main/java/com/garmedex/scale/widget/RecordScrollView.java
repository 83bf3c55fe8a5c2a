package com.garmedex.scale.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/**
 * Page scroller of WeightScaleActivity: a vertical ScrollView whose pages are snapped by the
 * activity. A touch that starts on a registered record list is left to the list, so it can scroll
 * and pull to refresh.
 */
public class RecordScrollView extends ScrollView {

	private RTPullListView listView;
	private RTPullListView motherListView;
	// 本次手势从列表内开始，不拦截
	private boolean inList;
	private final Rect rect = new Rect();

	public RecordScrollView(Context context) {
		super(context);
	}

	public RecordScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RecordScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setListView(RTPullListView listView) {
		this.listView = listView;
	}

	public void setMotherListView(RTPullListView listView) {
		this.motherListView = listView;
	}

	/**
	 * 当前垂直滚动位置
	 */
	public int getRecordY() {
		return getScrollY();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			inList = isInside(listView, ev) || isInside(motherListView, ev);
		}
		if (inList) {
			return false;
		}
		return super.onInterceptTouchEvent(ev);
	}

	private boolean isInside(View view, MotionEvent ev) {
		return view != null && view.isShown() && view.getGlobalVisibleRect(rect)
				&& rect.contains((int) ev.getRawX(), (int) ev.getRawY());
	}

	/**
	 * 不做惯性滚动，松手后由页面吸附
	 */
	@Override
	public void fling(int velocityY) {
	}
}
