/*
 * Tells PullToRefreshLayout when a pull may start: down only at scroll position 0, up once
 * scrolled to the end or when there is no child.
 */
package com.garmedex.scale.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * Pullable content of PullToRefreshLayout: a ScrollView that allows a pull down at its top
 * and a pull up at its bottom.
 */
public class PullableScrollView extends ScrollView implements Pullable {

	public PullableScrollView(Context context) {
		super(context);
	}

	public PullableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PullableScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean canPullDown() {
		return getScrollY() == 0;
	}

	@Override
	public boolean canPullUp() {
		// For example, a 1500-high child in a 600-high view allows a pull up from scrollY 900.
		return getChildCount() == 0 || getScrollY() >= getChildAt(0).getHeight() - getMeasuredHeight();
	}
}
