/*
 * Passes every vertical scroll offset to one listener. onScrollChanged fires for drags, flings and
 * programmatic scrollTo alike, so setting the start position with scrollTo also updates the
 * display. Only the new top offset is passed; horizontal values are ignored.
 */
package com.garmedex.scale.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * Vertical ruler scroller of the height panel: reports every new scrollY, also after
 * scrollTo, so the caller shows the height under the pointer.
 */
public class HeightScrollView extends ScrollView {

	/**
	 * Only one listener; setting another replaces it, and null stops the reports.
	 */
	private HeightScollChange heightScollChange;

	public HeightScrollView(Context context) {
		super(context);
	}

	public HeightScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HeightScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setHeightScollChange(HeightScollChange heightScollChange) {
		this.heightScollChange = heightScollChange;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (heightScollChange != null) {
			// t is the new scrollY in pixels; the caller converts it to a height.
			heightScollChange.refreshHeight(t);
		}
	}

	public interface HeightScollChange {
		void refreshHeight(int hScrollChanging);
	}
}
