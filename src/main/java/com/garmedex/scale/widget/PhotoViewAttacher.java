/*
 * Turns an ImageView into a zoomable, pannable picture by driving its image matrix from touch
 * input. onTouch passes every event to a pinch/drag/fling detector and a tap detector. Their
 * callbacks change suppMatrix, the user's zoom and pan, and every change goes through
 * checkAndDisplayMatrix, which pulls the picture back inside the view and shows baseMatrix
 * followed by suppMatrix. Double-tap zooms and flings are Runnables posted to the view that run
 * one frame at a time on the same suppMatrix. updateBaseMatrix runs on construction, on update()
 * and on every bounds change; it recomputes the fit-centre base and clears the user's zoom.
 */
package com.garmedex.scale.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.OverScroller;

/**
 * Makes a plain ImageView zoomable: pinch and double-tap zoom, drag and fling. A single tap on the
 * picture goes to the OnPhotoTapListener, a long press to the long-click listener. When the picture
 * is at a horizontal edge the parent pager may take over the swipe.
 */
public class PhotoViewAttacher implements OnGestureListener, View.OnTouchListener,
		ViewTreeObserver.OnGlobalLayoutListener {

	/**
	 * These scales are measured against suppMatrix, so 1 is the fit-centred size; a double tap
	 * steps through 1 → 2 → 3 → 1.
	 */
	private static final float MIN_SCALE = 1f;
	private static final float MID_SCALE = 2f;
	private static final float MAX_SCALE = 3f;
	/**
	 * Length in milliseconds of a double-tap zoom or of the spring back after zooming out too far.
	 */
	private static final int ZOOM_DURATION = 200;

	/**
	 * Records which horizontal edge of the picture lies on the view's edge after the last bounds
	 * check. onDrag reads it to decide whether the parent may take the swipe. EDGE_BOTH means the
	 * picture is no wider than the view.
	 */
	private static final int EDGE_NONE = -1;
	private static final int EDGE_LEFT = 0;
	private static final int EDGE_RIGHT = 1;
	private static final int EDGE_BOTH = 2;

	private final ImageView imageView;
	private final GestureDetector tapDetector;
	private final MyGestureDetector scaleDragDetector;
	private final Interpolator interpolator = new AccelerateDecelerateInterpolator();

	/** fit-centre matrix of the drawable */
	private final Matrix baseMatrix = new Matrix();
	/** the user's zoom and pan on top of it */
	private final Matrix suppMatrix = new Matrix();
	/**
	 * Scratch matrix that getDrawMatrix overwrites on every call.
	 */
	private final Matrix drawMatrix = new Matrix();
	/**
	 * Scratch rect that getDisplayRect refills on every call, so its value only holds until the
	 * next call.
	 */
	private final RectF displayRect = new RectF();
	/**
	 * Buffer that getScale reads suppMatrix into.
	 */
	private final float[] matrixValues = new float[9];

	/**
	 * Starts at EDGE_BOTH, so a drag before any bounds check may be handed to the parent.
	 */
	private int scrollEdge = EDGE_BOTH;
	/**
	 * Global layout fires for layouts anywhere in the tree. onGlobalLayout compares against these
	 * saved bounds and rebuilds the base only when the view itself moved or resized.
	 */
	private int lastLeft, lastTop, lastRight, lastBottom;
	/**
	 * The running fling, if any. It is cancelled on touch-down and on every base rebuild so it
	 * stops moving the picture.
	 */
	private FlingRunnable currentFling;

	private OnPhotoTapListener photoTapListener;
	private View.OnLongClickListener longClickListener;

	public interface OnPhotoTapListener {
		/**
		 * @param x tap position as a fraction (0-1) of the displayed picture's width
		 * @param y tap position as a fraction (0-1) of the displayed picture's height
		 */
		void onPhotoTap(View view, float x, float y);
	}

	/**
	 * Setting itself as the touch listener replaces any touch listener already on the ImageView.
	 */
	public PhotoViewAttacher(ImageView imageView) {
		this.imageView = imageView;
		imageView.setOnTouchListener(this);
		imageView.getViewTreeObserver().addOnGlobalLayoutListener(this);

		Context context = imageView.getContext();
		// Pinches, drags and flings come back through onScale, onDrag and onFling below.
		scaleDragDetector = new ScaleDragDetector(context);
		scaleDragDetector.setOnGestureListener(this);
		tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public void onLongPress(MotionEvent e) {
				if (longClickListener != null) {
					longClickListener.onLongClick(PhotoViewAttacher.this.imageView);
				}
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// Only taps inside the shown picture are reported, as fractions of its size. For
				// example, a tap at x 150 on a rect spanning 100 to 300 gives (150 - 100) / 200 =
				// 0.25.
				RectF rect = getDisplayRect();
				if (photoTapListener != null && rect != null && rect.contains(e.getX(), e.getY())) {
					photoTapListener.onPhotoTap(PhotoViewAttacher.this.imageView,
							(e.getX() - rect.left) / rect.width(), (e.getY() - rect.top) / rect.height());
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				float scale = getScale();
				float target;
				// A scale of 1.5 goes to 2, a scale of 2.5 goes to 3, and 3 or more goes back to
				// 1, all centred on the tap.
				if (scale < MID_SCALE) {
					target = MID_SCALE;
				} else if (scale < MAX_SCALE) {
					target = MAX_SCALE;
				} else {
					target = MIN_SCALE;
				}
				zoomTo(target, e.getX(), e.getY());
				return true;
			}
		});
		// If the view has no size yet, the base stays the identity here. onGlobalLayout rebuilds
		// it once the view has bounds that differ from the saved zeros.
		update();
	}

	public void setOnLongClickListener(View.OnLongClickListener listener) {
		longClickListener = listener;
	}

	public void setOnPhotoTapListener(OnPhotoTapListener listener) {
		photoTapListener = listener;
	}

	/**
	 * Re-reads the drawable (after a new bitmap was set) and shows it fit-centred again.
	 */
	public void update() {
		// setImageMatrix only has an effect with the MATRIX scale type.
		imageView.setScaleType(ScaleType.MATRIX);
		updateBaseMatrix(imageView.getDrawable());
	}

	@Override
	public void onGlobalLayout() {
		int left = imageView.getLeft(), top = imageView.getTop();
		int right = imageView.getRight(), bottom = imageView.getBottom();
		if (left != lastLeft || top != lastTop || right != lastRight || bottom != lastBottom) {
			updateBaseMatrix(imageView.getDrawable());
			lastLeft = left;
			lastTop = top;
			lastRight = right;
			lastBottom = bottom;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		// Without a drawable the events are not consumed, so the view handles them as usual.
		if (imageView.getDrawable() == null) {
			return false;
		}
		ViewParent parent = v.getParent();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Keep the pager out until a drag reaches an edge.
			if (parent != null) {
				parent.requestDisallowInterceptTouchEvent(true);
			}
			// A new finger stops any fling so that the picture stays under it.
			cancelFling();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Zoomed out below fit: spring back.
			if (getScale() < MIN_SCALE) {
				RectF rect = getDisplayRect();
				if (rect != null) {
					zoomTo(MIN_SCALE, rect.centerX(), rect.centerY());
				}
			}
			break;
		}
		// Both detectors see every event, including the down that cancelled the fling. Returning
		// true keeps the rest of the gesture coming here.
		scaleDragDetector.onTouchEvent(ev);
		tapDetector.onTouchEvent(ev);
		return true;
	}

	@Override
	public void onScale(float scaleFactor, float px, float py) {
		// Zooming in stops at MAX_SCALE, but zooming out is never blocked, even below 1; the
		// release branch in onTouch springs that back. The check is made before the step, so a
		// step from 2.9 by a factor of 1.2 ends at 3.48.
		if (getScale() < MAX_SCALE || scaleFactor < 1f) {
			suppMatrix.postScale(scaleFactor, scaleFactor, px, py);
			checkAndDisplayMatrix();
		}
	}

	@Override
	public void onDrag(float dx, float dy) {
		// While a pinch is in progress, pointer movement is left to onScale.
		if (scaleDragDetector.isScaling()) {
			return;
		}
		suppMatrix.postTranslate(dx, dy);
		// The bounds check inside this call sets scrollEdge, so the test below sees the edge that
		// this very move ran into.
		checkAndDisplayMatrix();
		// At an edge a further swipe that way goes to the pager.
		ViewParent parent = imageView.getParent();
		// EDGE_NONE never releases the parent. The ±1 px thresholds need a real move toward the
		// open side before the parent gets the swipe.
		if (parent != null && (scrollEdge == EDGE_BOTH || (scrollEdge == EDGE_LEFT && dx >= 1f)
				|| (scrollEdge == EDGE_RIGHT && dx <= -1f))) {
			parent.requestDisallowInterceptTouchEvent(false);
		}
	}

	@Override
	public void onFling(float startX, float startY, float velocityX, float velocityY) {
		// Velocities arrive negated, in scroll-offset terms. A finger moving left gives a positive
		// velocityX, which raises the offset -rect.left and moves the picture left.
		currentFling = new FlingRunnable(imageView.getContext());
		currentFling.fling(imageView.getWidth(), imageView.getHeight(), (int) velocityX, (int) velocityY);
		imageView.post(currentFling);
	}

	private void cancelFling() {
		if (currentFling != null) {
			currentFling.cancel();
			currentFling = null;
		}
	}

	/**
	 * Reading only the X scale is enough because every scale applied here is uniform and nothing
	 * rotates.
	 */
	private float getScale() {
		suppMatrix.getValues(matrixValues);
		return matrixValues[Matrix.MSCALE_X];
	}

	/**
	 * The base fit applies first and suppMatrix after it, so zoom and pan act in view coordinates
	 * on the already fitted picture.
	 */
	private Matrix getDrawMatrix() {
		drawMatrix.set(baseMatrix);
		drawMatrix.postConcat(suppMatrix);
		return drawMatrix;
	}

	private RectF getDisplayRect() {
		Drawable d = imageView.getDrawable();
		if (d == null) {
			return null;
		}
		// Mapping the drawable's intrinsic bounds through the draw matrix gives the picture's
		// position in view coordinates.
		displayRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		getDrawMatrix().mapRect(displayRect);
		return displayRect;
	}

	/**
	 * Every matrix change passes through here, so the bounds correction always comes before
	 * display. Nothing is shown when there is no drawable.
	 */
	private void checkAndDisplayMatrix() {
		if (checkMatrixBounds()) {
			imageView.setImageMatrix(getDrawMatrix());
		}
	}

	/**
	 * Centres the picture where it is smaller than the view and keeps its edges on the view's
	 * edges where it is larger. Records which horizontal edge is reached.
	 */
	private boolean checkMatrixBounds() {
		RectF rect = getDisplayRect();
		if (rect == null) {
			return false;
		}
		float height = rect.height(), width = rect.width();
		float deltaX = 0, deltaY = 0;
		int viewHeight = imageView.getHeight();
		int viewWidth = imageView.getWidth();
		if (height <= viewHeight) {
			// When the picture is shorter than the view it is centred. For example, a 600-high
			// view, a 400-high picture and top 50 give deltaY = 100 - 50 = 50.
			deltaY = (viewHeight - height) / 2 - rect.top;
		} else if (rect.top > 0) {
			// When the picture is taller than the view, a gap at the top or bottom is closed by
			// moving that edge back onto the view's edge.
			deltaY = -rect.top;
		} else if (rect.bottom < viewHeight) {
			deltaY = viewHeight - rect.bottom;
		}
		if (width <= viewWidth) {
			deltaX = (viewWidth - width) / 2 - rect.left;
			scrollEdge = EDGE_BOTH;
		} else if (rect.left > 0) {
			// A wide picture pulled right of the view's left edge is shifted back, and its left
			// edge now sits on the view's left edge.
			deltaX = -rect.left;
			scrollEdge = EDGE_LEFT;
		} else if (rect.right < viewWidth) {
			deltaX = viewWidth - rect.right;
			scrollEdge = EDGE_RIGHT;
		} else {
			// Both sides of the picture extend past the view, so no edge has been reached.
			scrollEdge = EDGE_NONE;
		}
		// The correction is added to suppMatrix, so later gestures start from the corrected
		// position.
		suppMatrix.postTranslate(deltaX, deltaY);
		return true;
	}

	private void updateBaseMatrix(Drawable d) {
		// A null drawable leaves both matrices and the running fling unchanged.
		if (d == null) {
			return;
		}
		float viewWidth = imageView.getWidth();
		float viewHeight = imageView.getHeight();
		int drawableWidth = d.getIntrinsicWidth();
		int drawableHeight = d.getIntrinsicHeight();
		baseMatrix.reset();
		// If the view or the drawable has zero size, the base stays the identity until a later
		// call.
		if (viewWidth > 0 && viewHeight > 0 && drawableWidth > 0 && drawableHeight > 0) {
			// Fit-centre example: a 1000x500 drawable in a 500x500 view is scaled by 0.5 to
			// 500x250 and moved 125 down.
			baseMatrix.setRectToRect(new RectF(0, 0, drawableWidth, drawableHeight),
					new RectF(0, 0, viewWidth, viewHeight), Matrix.ScaleToFit.CENTER);
		}
		cancelFling();
		// Clearing suppMatrix drops the user's zoom and pan, so a new drawable or view size always
		// starts fitted.
		suppMatrix.reset();
		imageView.setImageMatrix(getDrawMatrix());
		checkAndDisplayMatrix();
	}

	private void zoomTo(float scale, float focalX, float focalY) {
		// The start scale is read now, when zoomTo is called; each frame then works out its own
		// ratio from the live scale.
		imageView.post(new AnimatedZoomRunnable(getScale(), scale, focalX, focalY));
	}

	private class AnimatedZoomRunnable implements Runnable {
		/**
		 * Timing starts when zoomTo runs, not at the first frame.
		 */
		private final long startTime = System.currentTimeMillis();
		private final float zoomStart, zoomEnd, focalX, focalY;

		AnimatedZoomRunnable(float zoomStart, float zoomEnd, float focalX, float focalY) {
			this.zoomStart = zoomStart;
			this.zoomEnd = zoomEnd;
			this.focalX = focalX;
			this.focalY = focalY;
		}

		@Override
		public void run() {
			// Progress runs from 0 to 1 over ZOOM_DURATION and is then eased. For example, 100 ms
			// into a zoom from 1 to 2 gives t = 0.5, which the accelerate-decelerate curve leaves
			// at 0.5, so the target is 1.5.
			float t = Math.min(1f, (System.currentTimeMillis() - startTime) / (float) ZOOM_DURATION);
			t = interpolator.getInterpolation(t);
			float scale = zoomStart + t * (zoomEnd - zoomStart);
			// postScale multiplies, so the ratio to the current scale is applied. For example, a
			// current scale of 1.2 and a target of 1.5 give a delta of 1.25.
			float delta = scale / getScale();
			suppMatrix.postScale(delta, delta, focalX, focalY);
			checkAndDisplayMatrix();
			// The frame with t = 1 is not posted again.
			if (t < 1f) {
				imageView.postOnAnimation(this);
			}
		}
	}

	/**
	 * The OverScroller's position is the scroll offset (-left, -top) of the display rect. On each
	 * frame, the change in that offset becomes a translation of suppMatrix.
	 */
	private class FlingRunnable implements Runnable {
		private final OverScroller scroller;
		private int currentX, currentY;

		FlingRunnable(Context context) {
			scroller = new OverScroller(context);
		}

		void fling(int viewWidth, int viewHeight, int velocityX, int velocityY) {
			RectF rect = getDisplayRect();
			if (rect == null) {
				return;
			}
			// For example, a display rect with left -200 gives startX 200. A 1000-wide picture in
			// a 500-wide view allows offsets from 0 to 500.
			int startX = Math.round(-rect.left);
			int startY = Math.round(-rect.top);
			int minX, maxX, minY, maxY;
			// On an axis where the picture fits, min = max = start, so the fling cannot move it
			// along that axis.
			if (viewWidth < rect.width()) {
				minX = 0;
				maxX = Math.round(rect.width() - viewWidth);
			} else {
				minX = maxX = startX;
			}
			if (viewHeight < rect.height()) {
				minY = 0;
				maxY = Math.round(rect.height() - viewHeight);
			} else {
				minY = maxY = startY;
			}
			currentX = startX;
			currentY = startY;
			if (startX != maxX || startY != maxY) {
				scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY, 0, 0);
			}
		}

		void cancel() {
			scroller.forceFinished(true);
		}

		@Override
		public void run() {
			if (scroller.isFinished()) {
				return;
			}
			if (scroller.computeScrollOffset()) {
				int newX = scroller.getCurrX();
				int newY = scroller.getCurrY();
				// When the offset grows, the picture moves the opposite way: an offset going from
				// 200 to 230 translates by -30.
				suppMatrix.postTranslate(currentX - newX, currentY - newY);
				checkAndDisplayMatrix();
				currentX = newX;
				currentY = newY;
				// The runnable posts itself again until computeScrollOffset reports the end.
				// cancel() makes isFinished true, so the next frame stops.
				imageView.postOnAnimation(this);
			}
		}
	}

	/**
	 * MyGestureDetector on ScaleGestureDetector and VelocityTracker: pinch becomes onScale, a move of
	 * the pointers' centre past the touch slop becomes onDrag, a fast release becomes onFling.
	 */
	private static class ScaleDragDetector implements MyGestureDetector {
		private final ScaleGestureDetector scaleDetector;
		private final float touchSlop;
		private final float minimumVelocity;
		private OnGestureListener listener;
		/**
		 * Obtained on ACTION_DOWN and recycled on up or cancel; it is null between gestures.
		 */
		private VelocityTracker velocityTracker;
		/**
		 * Becomes true once the pointers' centre moves touchSlop from the down point, and stays
		 * true until the next ACTION_DOWN.
		 */
		private boolean dragging;
		private float lastX, lastY;

		ScaleDragDetector(Context context) {
			ViewConfiguration configuration = ViewConfiguration.get(context);
			touchSlop = configuration.getScaledTouchSlop();
			minimumVelocity = configuration.getScaledMinimumFlingVelocity();
			scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
				@Override
				public boolean onScale(ScaleGestureDetector detector) {
					float factor = detector.getScaleFactor();
					// Non-finite factors are dropped so they never reach the matrix.
					if (Float.isNaN(factor) || Float.isInfinite(factor)) {
						return false;
					}
					if (listener != null) {
						listener.onScale(factor, detector.getFocusX(), detector.getFocusY());
					}
					return true;
				}
			});
		}

		@Override
		public void setOnGestureListener(OnGestureListener onGestureListener) {
			listener = onGestureListener;
		}

		@Override
		public boolean isScaling() {
			return scaleDetector.isInProgress();
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			// The scale detector gets every event first, so isScaling() is up to date when onDrag
			// checks it.
			scaleDetector.onTouchEvent(ev);
			int action = ev.getActionMasked();
			// Centre of the pointers that stay down.
			int skip = action == MotionEvent.ACTION_POINTER_UP ? ev.getActionIndex() : -1;
			float sumX = 0, sumY = 0;
			int count = 0;
			for (int i = 0; i < ev.getPointerCount(); i++) {
				if (i != skip) {
					sumX += ev.getX(i);
					sumY += ev.getY(i);
					count++;
				}
			}
			// With no pointer left to count, the centre keeps its last value.
			float x = count > 0 ? sumX / count : lastX;
			float y = count > 0 ? sumY / count : lastY;
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				velocityTracker = VelocityTracker.obtain();
				velocityTracker.addMovement(ev);
				lastX = x;
				lastY = y;
				dragging = false;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_POINTER_UP:
				// Moving the reference to the new centre stops the jump caused by a pointer change
				// from being read as a drag.
				lastX = x;
				lastY = y;
				break;
			case MotionEvent.ACTION_MOVE:
				float dx = x - lastX, dy = y - lastY;
				if (!dragging) {
					// Until the slop is passed, lastX/lastY stay at the down point, so the slop is
					// measured from there. After that, each move reports the step since the
					// previous move.
					dragging = Math.sqrt(dx * dx + dy * dy) >= touchSlop;
				}
				if (dragging) {
					if (listener != null) {
						listener.onDrag(dx, dy);
					}
					lastX = x;
					lastY = y;
				}
				if (velocityTracker != null) {
					velocityTracker.addMovement(ev);
				}
				break;
			case MotionEvent.ACTION_UP:
				if (dragging && velocityTracker != null) {
					velocityTracker.addMovement(ev);
					// A unit of 1000 gives pixels per second, the same unit as minimumVelocity.
					velocityTracker.computeCurrentVelocity(1000);
					float vx = velocityTracker.getXVelocity(), vy = velocityTracker.getYVelocity();
					if (Math.max(Math.abs(vx), Math.abs(vy)) >= minimumVelocity && listener != null) {
						listener.onFling(lastX, lastY, -vx, -vy);
					}
				}
				// fall through
			case MotionEvent.ACTION_CANCEL:
				// The up case also falls through to here, so the tracker is released after any
				// fling.
				if (velocityTracker != null) {
					velocityTracker.recycle();
					velocityTracker = null;
				}
				break;
			}
			return true;
		}
	}
}
