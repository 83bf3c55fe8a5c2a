/*
 * Callback for scale, fling and drag gestures, with their factors, positions and velocities.
 */
package com.garmedex.scale.widget;

public interface OnGestureListener {

	public void onScale(float scaleFactor, float px, float py);

	public void onFling(float startX, float startY, float velocityX, float velocityY);

	public void onDrag(float dx, float dy);

}
