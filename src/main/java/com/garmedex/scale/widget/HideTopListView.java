/*
 * Watches vertical finger travel in a pulling list and calls the inherited upScrollListener once
 * the finger has moved down more than 10 pixels without reversing, then re-arms from that point;
 * every event still goes on to the parent's handling.
 */
package com.garmedex.scale.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class HideTopListView extends RTPullListView {

	private float lastY, downY;
	// 重置
	private boolean reset = true;

	public HideTopListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HideTopListView(Context context) {
		super(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_UP:
			reset = true;
			break;
		case MotionEvent.ACTION_MOVE:
			// The first move after a lift only records the start point, so no callback fires on
			// it.
			if (reset) {
				reset = false;
				lastY = ev.getY();
				downY = ev.getY();
				break;
			}
			// 手指下滑超过10个点时通知
			if ((ev.getY() - lastY) > 10) {
				if (upScrollListener != null) {
					upScrollListener.onUpAction();
				}
				// 记录当前位置
				lastY = ev.getY();
			}
			// 手指向上移动，重新记录起点
			if (ev.getY() < downY) {
				lastY = ev.getY();
			}
			downY = ev.getY();
			break;
		}

		return super.onTouchEvent(ev);
	}
}
