/*
 * Activity base that hosts a popup over a blurred backdrop. onCreate finds root and calls
 * initWindowLayout, which must assign windowView. initWindowBg then looks up the backdrop, photo
 * and panel inside it, the four animations are loaded onto a shared listener, and initWindowFun
 * runs last. showView and hideView animate the popup in and out, and the end of the fade-out
 * detaches it. screenShot fills ivPhoto with a blurred screen capture, and the bitmap kept in
 * ivPhoto's tag is recycled when it is replaced or when the activity is destroyed.
 */
package com.garmedex.scale;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garmedex.scale.bitmap.BitmapUtil;

public abstract class BlurWindowActivity extends BaseActivity {

	public View windowView;

	public RelativeLayout root;
	public RelativeLayout rlBg;

	public RelativeLayout rlWindow;

	public ImageView ivPhoto;

	private Animation fadeInAnimation;
	private Animation fadeOutAnimation;
	private Animation scaleInAnimation;
	private Animation scaleOutAnimation;

	public abstract void initWindowFun();

	public abstract void initWindowLayout();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		root = (RelativeLayout) findViewById(R.id.root);

		// Must run before initWindowBg, which reads windowView and would throw if it were still
		// null.
		initWindowLayout();
		initWindowBg();

		fadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fadein);
		fadeInAnimation.setAnimationListener(listener);
		fadeOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fadeout);
		fadeOutAnimation.setAnimationListener(listener);
		scaleInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.set_show_window);
		scaleInAnimation.setAnimationListener(listener);
		scaleOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.set_hide_window);
		scaleOutAnimation.setAnimationListener(listener);

		// Runs last, so subclasses see every view and animation already set up.
		initWindowFun();
	}

	public void initWindowBg() {
		rlBg = (RelativeLayout) windowView.findViewById(R.id.rlBg);
		rlBg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				hideView();
			}
		});

		ivPhoto = (ImageView) windowView.findViewById(R.id.ivPhoto);

		rlWindow = (RelativeLayout) windowView.findViewById(R.id.rlWindow);

	}

	public void showView() {

		rlBg.setVisibility(View.INVISIBLE);
		rlBg.startAnimation(fadeInAnimation);
		rlWindow.setVisibility(View.INVISIBLE);
		rlWindow.startAnimation(scaleInAnimation);
		root.addView(windowView, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

	}

	public void hideView() {

		rlBg.startAnimation(fadeOutAnimation);
		rlWindow.startAnimation(scaleOutAnimation);

	}

	/**
	 * Created with the activity object, so it already exists when onCreate attaches it to the
	 * animations.
	 */
	private Animation.AnimationListener listener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {

			if (animation.equals(fadeInAnimation))
				rlBg.setVisibility(View.VISIBLE);
			else if (animation.equals(fadeOutAnimation)) {
				rlBg.setVisibility(View.INVISIBLE);
				root.removeView(windowView);

			} else if (animation.equals(scaleInAnimation))
				rlWindow.setVisibility(View.VISIBLE);
			else if (animation.equals(scaleOutAnimation)) {
				rlWindow.setVisibility(View.INVISIBLE);

			}

		}
	};

	public void screenShot(int delayMillis, String url) {

		// The Handler binds to the calling thread's looper, so the capture below runs on whichever
		// thread called this, normally the UI thread.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {

				// Capture and scaling (factor 3) stay on the posting thread; only the blur moves
				// to the worker pool.
				final Bitmap screenshot = BitmapUtil.getScaleBitmap(BitmapUtil.myShot(BlurWindowActivity.this), 3);

				executorService.submit(new Runnable() {

					@Override
					public void run() {

						try {
							final Bitmap bitmap = BitmapUtil.doBlur(screenshot, 20);

							// ImageView may only be touched on the UI thread, so the blurred
							// result is posted back.
							runOnUiThread(new Runnable() {

								@Override
								public void run() {

									// The new bitmap is shown before the old one is recycled, so
									// the view never draws a recycled bitmap; the tag then tracks
									// the current one for the next call and for onDestroy.
									ivPhoto.setImageBitmap(bitmap);

									if (ivPhoto.getTag() != null)
										((Bitmap) ivPhoto.getTag()).recycle();

									ivPhoto.setTag(bitmap);
								}
							});

						} catch (Exception e) {
							// A failed blur is only logged, and ivPhoto keeps its previous image.
							e.printStackTrace();
						}
					}
				});
			}
		}, delayMillis);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Relies on onCreate having set ivPhoto through initWindowBg.
		if (ivPhoto.getTag() != null)
			BitmapUtil.recycle((Bitmap) ivPhoto.getTag());
	}
}
