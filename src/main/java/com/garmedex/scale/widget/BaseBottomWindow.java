/*
 * Shows a bottom menu over the current activity. show captures the screen, downscales and blurs it
 * as the backdrop, adds the inflated layout to the activity's root view, slides the menu up and
 * fades the backdrop in. hide reverses this, and the end of the fade-out removes the layout. init
 * must run before show or hide, and while animRun is set both calls are ignored.
 */
package com.garmedex.scale.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garmedex.scale.BaseActivity;
import com.garmedex.scale.R;
import com.garmedex.scale.bitmap.BitmapUtil;

public abstract class BaseBottomWindow {

	private Context context;
	public View view;
	private RelativeLayout root, rlBackground;
	private LinearLayout llMenu;

	/**
	 * The blurred backdrop now displayed; it is recycled when show replaces it and by destroy.
	 */
	private Bitmap bitmap;

	private Animation upAnimation, downAnimation, fadeinAnimation, fadeoutAnimation;

	/**
	 * Set at each animation start and cleared at each animation end; show and hide do nothing
	 * while it is true.
	 */
	private boolean animRun = false;

	public BaseBottomWindow(Context context) {
		this.context = context;
	}

	public void destroy() {
		BitmapUtil.recycle(this.bitmap);
	}

	public void hide() {
		if (!animRun) {
			rlBackground.startAnimation(fadeoutAnimation);
			llMenu.startAnimation(downAnimation);
		}
	}

	private ImageView ivPhoto;

	private Animation.AnimationListener animationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
			// Both views are marked INVISIBLE at the start of every animation, and the end handler
			// then gives the final visibility of the view the finished animation belongs to.
			animRun = true;
			llMenu.setVisibility(View.INVISIBLE);
			rlBackground.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			animRun = false;
			if (animation.equals(upAnimation)) {
				llMenu.setVisibility(View.VISIBLE);
			} else if (animation.equals(downAnimation)) {
				llMenu.setVisibility(View.INVISIBLE);
			} else if (animation.equals(fadeinAnimation)) {
				rlBackground.setVisibility(View.VISIBLE);
			} else if (animation.equals(fadeoutAnimation)) {
				rlBackground.setVisibility(View.INVISIBLE);
				// Removing the layout only after the fade-out ends lets the fade play out; the
				// next show adds it again.
				root.removeView(view);
			}
		}
	};

	private void initAnim() {
		upAnimation = AnimationUtils.loadAnimation(context, R.anim.menu_up);
		upAnimation.setAnimationListener(animationListener);
		downAnimation = AnimationUtils.loadAnimation(context, R.anim.menu_down);
		downAnimation.setAnimationListener(animationListener);
		fadeinAnimation = AnimationUtils.loadAnimation(context, R.anim.menu_bg_fade_in);
		fadeinAnimation.setAnimationListener(animationListener);
		fadeoutAnimation = AnimationUtils.loadAnimation(context, R.anim.menu_bg_fade_out);
		fadeoutAnimation.setAnimationListener(animationListener);
	}

	public void init(int layout) {
		view = View.inflate(context, layout, null);
		rlBackground = (RelativeLayout) view.findViewById(R.id.rlBackground);
		llMenu = (LinearLayout) view.findViewById(R.id.llMenu);
		ivPhoto = (ImageView) view.findViewById(R.id.ivPhoto);
		// The activity must hold a RelativeLayout with id root, and the menu layout is added to it
		// on each show.
		root = (RelativeLayout) ((BaseActivity) context).findViewById(R.id.root);
		rlBackground.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hide();
			}
		});
		Button btCancel = (Button) view.findViewById(R.id.btCancel);
		btCancel.setTypeface(((BaseActivity) context).getTypeface());
		btCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hide();
			}
		});
		initAnim();
		// initButton runs last so that subclasses can find their buttons in view and call hide
		// once the animations exist.
		initButton();
	}

	/**
	 * start a bottom window
	 */
	public void show() {
		if (!animRun) {
			Bitmap screenshot = BitmapUtil.myShot((BaseActivity) context);
			// Each intermediate bitmap is recycled only if the next step returned a different
			// object, so a step that hands back its input doesn't free the bitmap still in use.
			Bitmap smallBitmap = BitmapUtil.getScaleBitmap(screenshot, 2);
			if (!smallBitmap.equals(screenshot))
				screenshot.recycle();
			Bitmap blurBitmap = BitmapUtil.doBlur(smallBitmap, 20);
			if (!blurBitmap.equals(smallBitmap))
				smallBitmap.recycle();
			ivPhoto.setImageBitmap(blurBitmap);
			// The previous backdrop is freed only after ivPhoto shows the new one.
			BitmapUtil.recycle(this.bitmap);
			this.bitmap = blurBitmap;
			root.addView(view);

			rlBackground.startAnimation(fadeinAnimation);
			llMenu.startAnimation(upAnimation);
		}
	}

	/**
	 * add listener on button
	 */
	public abstract void initButton();
}
