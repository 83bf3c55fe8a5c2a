/*
 * Declares a gesture detector that takes touch events, is given an OnGestureListener, and tells
 * whether a scale gesture is under way.
 */
package com.garmedex.scale.widget;

import android.view.MotionEvent;

public interface MyGestureDetector {
	
	boolean onTouchEvent(MotionEvent event);
	
	void setOnGestureListener(OnGestureListener onGestureListener);
	
	boolean isScaling();
}
