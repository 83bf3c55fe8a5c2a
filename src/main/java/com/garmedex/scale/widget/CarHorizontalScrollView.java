/*
 * Horizontal scroller whose single child is a row of items; resetScrollWidth scrolls so that a
 * chosen item's right edge comes into view.
 */
package com.garmedex.scale.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

public class CarHorizontalScrollView extends HorizontalScrollView {

	public CarHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CarHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CarHorizontalScrollView(Context context) {
		super(context);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
	    super.onScrollChanged(l, t, oldl, oldt);
	}  
	
	/**
	 * Sums the measured widths of items 0 through itemId. If that total fits in the view it
	 * scrolls to the start, otherwise it scrolls so the item's right edge meets the view's right
	 * edge. E.g. five 100 px items with itemId 4 in a 360 px view scroll to 140. An out-of-range
	 * itemId does nothing.
	 */
	public void resetScrollWidth(int itemId)
	{
		ViewGroup row = (ViewGroup)getChildAt(0);
		View v = null;
		if (itemId >= 0 && itemId < row.getChildCount())
		{
			int totalWidth = 0;
			for (int i=0; i<itemId; i++)
			{
				v = row.getChildAt(i);
				v.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				totalWidth += v.getMeasuredWidth();
			}
			v = row.getChildAt(itemId);
			v.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			totalWidth += v.getMeasuredWidth();
			if (totalWidth < getWidth())
			{
				this.smoothScrollTo(0, 0);
			}
			else
			{
				this.smoothScrollTo(totalWidth - getWidth(), 0);
			}
		}
	}
	}
