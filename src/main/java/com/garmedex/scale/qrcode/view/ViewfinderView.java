/*
 * Each onDraw reads the scan frame from CameraManager, dims everything outside it, draws corner
 * marks and a scan line that moves one step per draw, and then plots the candidate points reported
 * since the last draw. It schedules its own redraw of the frame area every 20 ms, so the line
 * animates for as long as frames are drawn. Points arrive on the decode thread through
 * addPossibleResultPoint and are swapped out under the view's lock in onDraw. The previous batch
 * is drawn once more, smaller and fainter.
 */
package com.garmedex.scale.qrcode.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.garmedex.scale.R;
import com.garmedex.scale.qrcode.camera.CameraManager;
import com.google.zxing.ResultPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Drawn over the camera preview: a dimmed mask around the scan frame, the frame's corners, a
 * moving scan line and the candidate points the decoder has found.
 */
public final class ViewfinderView extends View {

	private static final long ANIMATION_DELAY = 20L;
	private static final int MASK_COLOR = 0x60000000;
	private static final int RESULT_POINT_COLOR = 0xC0FFFF00;
	/**
	 * Cap on the points kept between two draws; the oldest are dropped first.
	 */
	private static final int MAX_RESULT_POINTS = 20;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int frameColor;
	private final float density;
	/**
	 * Filled on the decode thread and swapped on the UI thread, both under this view's lock.
	 */
	private List<ResultPoint> possibleResultPoints = new ArrayList<ResultPoint>(5);
	/**
	 * The batch drawn in the previous onDraw; null when that draw had no new points.
	 */
	private List<ResultPoint> lastPossibleResultPoints;
	/** top of the scan line, -1 before the first draw */
	private int slideTop = -1;

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		frameColor = getResources().getColor(R.color.red_txt);
		density = getResources().getDisplayMetrics().density;
	}

	@Override
	public void onDraw(Canvas canvas) {
		CameraManager cameraManager = CameraManager.get();
		Rect frame = cameraManager == null ? null : cameraManager.getFramingRect();
		// With no frame yet this draws nothing and schedules no redraw, so animation resumes only
		// on a later invalidate such as drawViewfinder.
		if (frame == null) {
			return;
		}
		int width = getWidth();
		int height = getHeight();

		// Four rectangles cover everything outside the frame: full-width bands above and below it,
		// and side strips between frame.top and frame.bottom.
		paint.setColor(MASK_COLOR);
		canvas.drawRect(0, 0, width, frame.top, paint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
		canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
		canvas.drawRect(0, frame.bottom, width, height, paint);

		// 四个角
		paint.setColor(frameColor);
		// Each corner is two bars, 20 dp long and 4 dp thick; at density 2 that is 40 by 8 pixels.
		int cornerLength = (int) (20 * density);
		int cornerWidth = (int) (4 * density);
		canvas.drawRect(frame.left, frame.top, frame.left + cornerLength, frame.top + cornerWidth, paint);
		canvas.drawRect(frame.left, frame.top, frame.left + cornerWidth, frame.top + cornerLength, paint);
		canvas.drawRect(frame.right - cornerLength, frame.top, frame.right, frame.top + cornerWidth, paint);
		canvas.drawRect(frame.right - cornerWidth, frame.top, frame.right, frame.top + cornerLength, paint);
		canvas.drawRect(frame.left, frame.bottom - cornerWidth, frame.left + cornerLength, frame.bottom, paint);
		canvas.drawRect(frame.left, frame.bottom - cornerLength, frame.left + cornerWidth, frame.bottom, paint);
		canvas.drawRect(frame.right - cornerLength, frame.bottom - cornerWidth, frame.right, frame.bottom, paint);
		canvas.drawRect(frame.right - cornerWidth, frame.bottom - cornerLength, frame.right, frame.bottom, paint);

		// 扫描线 moves down through the frame and starts again at the top.
		int lineHeight = (int) (2 * density);
		// At least 1 px per step so the line always moves; at density 3 it moves 9 px per draw.
		int speed = Math.max(1, (int) (3 * density));
		if (slideTop < frame.top || slideTop + speed > frame.bottom - lineHeight) {
			slideTop = frame.top;
		} else {
			slideTop += speed;
		}
		// The line is inset 6 dp from each side of the frame.
		int margin = (int) (6 * density);
		canvas.drawRect(frame.left + margin, slideTop, frame.right - margin, slideTop + lineHeight, paint);

		// Points are in the coordinates of the cropped camera frame.
		Rect previewFrame = cameraManager.getFramingRectInPreview();
		List<ResultPoint> currentPossible;
		List<ResultPoint> currentLast;
		// The swap uses the lock that addPossibleResultPoint holds, so new points go into a fresh
		// list and the taken list can be read outside the lock.
		synchronized (this) {
			currentPossible = possibleResultPoints;
			currentLast = lastPossibleResultPoints;
			if (currentPossible.isEmpty()) {
				lastPossibleResultPoints = null;
			} else {
				possibleResultPoints = new ArrayList<ResultPoint>(5);
				lastPossibleResultPoints = currentPossible;
			}
		}
		// While the preview crop is unknown or empty no points are drawn, which avoids dividing by
		// zero; the lists are still rotated above.
		if (previewFrame != null && previewFrame.width() > 0 && previewFrame.height() > 0) {
			// Maps crop coordinates to view pixels; e.g. a 600 px frame over a 300 px crop gives
			// 2, so a point at x 50 is drawn at frame.left + 100.
			float scaleX = frame.width() / (float) previewFrame.width();
			float scaleY = frame.height() / (float) previewFrame.height();
			paint.setColor(RESULT_POINT_COLOR);
			paint.setAlpha(0xC0);
			for (ResultPoint point : currentPossible) {
				canvas.drawCircle(frame.left + point.getX() * scaleX, frame.top + point.getY() * scaleY,
						3 * density, paint);
			}
			if (currentLast != null) {
				// The previous batch is drawn fainter and at half the radius, so each point fades
				// out over two draws.
				paint.setAlpha(0x60);
				for (ResultPoint point : currentLast) {
					canvas.drawCircle(frame.left + point.getX() * scaleX, frame.top + point.getY() * scaleY,
							1.5f * density, paint);
				}
			}
		}

		// Only the frame rectangle is invalidated, since nothing outside it changes between steps.
		postInvalidateDelayed(ANIMATION_DELAY, frame.left, frame.top, frame.right, frame.bottom);
	}

	public void drawViewfinder() {
		invalidate();
	}

	/**
	 * Bottom of the scan frame in view coordinates; 0 until the frame is known. Safe from any
	 * thread.
	 */
	public float getFrameBottom() {
		CameraManager cameraManager = CameraManager.get();
		Rect frame = cameraManager == null ? null : cameraManager.getFramingRect();
		return frame == null ? 0f : frame.bottom;
	}

	/**
	 * Called from the decode thread for each candidate point.
	 */
	public synchronized void addPossibleResultPoint(ResultPoint point) {
		possibleResultPoints.add(point);
		// At most 20 points are kept between draws; removing index 0 drops the oldest.
		if (possibleResultPoints.size() > MAX_RESULT_POINTS) {
			possibleResultPoints.remove(0);
		}
	}
}
