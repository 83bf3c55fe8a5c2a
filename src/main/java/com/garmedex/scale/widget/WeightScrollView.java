package com.garmedex.scale.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * Horizontal ruler scroller of the weight panel: reports every new scrollX, also after
 * scrollTo, so the caller shows the weight under the pointer.
 */
public class WeightScrollView extends HorizontalScrollView {

	private WeightScollChange weightScollChange;

	public WeightScrollView(Context context) {
		super(context);
	}

	public WeightScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WeightScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setWeightScollChange(WeightScollChange weightScollChange) {
		this.weightScollChange = weightScollChange;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (weightScollChange != null) {
			weightScollChange.refreshWeight(l);
		}
	}

	public interface WeightScollChange {
		void refreshWeight(int hScrollChanging);
	}
}
