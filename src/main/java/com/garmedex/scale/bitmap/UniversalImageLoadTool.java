/*
 * Thin static wrappers over the shared ImageLoader's pause and resume, which hold back and then
 * restart queued loading tasks.
 */
package com.garmedex.scale.bitmap;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Pauses image loading while a list scrolls and resumes it when it stops.
 */
public class UniversalImageLoadTool {

	public static void pause() {
		ImageLoader.getInstance().pause();
	}

	public static void resume() {
		ImageLoader.getInstance().resume();
	}
}
