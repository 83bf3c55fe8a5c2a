/*
 * Shows a bottom view that a subclass supplies in vBottom through initWindow, over a full-screen
 * background view inside the layout with id root. showBottomWindow captures the background image
 * on the first show that needs it, adds both views to root, and slides the window up while the
 * background fades in. A tap on the background calls hideBottomWindow, which slides the window
 * down and fades the background out. One listener on the two slide animations tracks animRun and
 * removes both views after the slide-down. The bitmap is recycled when updateBlur replaces it and
 * in onDestroy.
 */
package com.garmedex.scale;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garmedex.scale.bitmap.BitmapUtil;

public abstract class BaseBottomWindowActivity extends BaseActivity {

	protected  View vBottom;
	private View rlBackground;
	private RelativeLayout root;
	private Animation bgFadeInAnimation, bgFadeOutAnimation;
	/**
	 * Set the first time showBottomWindow puts the stored bitmap into ivPhoto with blur needed.
	 */
	private boolean ivHasSet;
	private RelativeLayout.LayoutParams params;
	private ImageView ivPhoto;
	private boolean isNeedBlur = true;
	private Bitmap bitmap;
	private Animation menuUpAnimation, menuDownAnimation;
	private boolean init;
	private boolean repeat;

	public boolean isNeedBlur() {
		return isNeedBlur;
	}

	public void setNeedBlur(boolean isBlur) {
		this.isNeedBlur = isBlur;
	}

	/**
	 * Called from onCreate before the animations and layout params are loaded. It must assign
	 * vBottom, and must not show or hide the window, because those fields are still null then.
	 */
	public abstract void initWindow();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout holding R.id.root must be set by super.onCreate, or root stays null and
		// showBottomWindow fails in addView.
		root = (RelativeLayout)findViewById(R.id.root);
		rlBackground = View.inflate(this, R.layout.blur_gray_background, null);
		rlBackground.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideBottomWindow();
			}
		});
		ivPhoto = (ImageView) rlBackground.findViewById(R.id.ivPhoto);
		initWindow();
		menuUpAnimation = AnimationUtils
				.loadAnimation(this, R.anim.menu_up);
		menuUpAnimation.setAnimationListener(animationListener);
		menuDownAnimation = AnimationUtils.loadAnimation(this,
				R.anim.menu_down);
		menuDownAnimation.setAnimationListener(animationListener);
		bgFadeInAnimation = AnimationUtils.loadAnimation(this,
				R.anim.menu_bg_fade_in);
		bgFadeOutAnimation = AnimationUtils.loadAnimation(this,
				R.anim.menu_bg_fade_out);
		params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
 
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		BitmapUtil.recycle(bitmap);
	}

	public void showBottomWindow() {
		if (!animRun) {
			// Captures the backdrop only on the first show that needs blur. Later shows reuse it
			// unless updateBlur is called.
			if (!init && isNeedBlur) {
				init = true;
				updateBlur();
			}
			if ((!ivHasSet) && isNeedBlur) {
				ivHasSet = true;
				ivPhoto.setImageBitmap(bitmap);
			}
			vBottom.setVisibility(View.INVISIBLE);
			rlBackground.setVisibility(View.INVISIBLE);
			// The views are added on a show and removed when the slide-down ends. A show before
			// then keeps them in root and slides them up again.
			if (vBottom.getParent() == null) {
				root.addView(rlBackground);
				root.addView(vBottom, params);
			}
			rlBackground.startAnimation(bgFadeInAnimation);
			vBottom.startAnimation(menuUpAnimation);
		}
	}

	/**
	 * Swaps the ImageView to the new bitmap first and only then recycles the old one.
	 */
	public void updateBlur() {
		Bitmap newBitmap = BitmapUtil.getActivityBackgroundBm(this);
		ivPhoto.setImageBitmap(newBitmap);
		BitmapUtil.recycle(bitmap);
		bitmap = newBitmap;

	}

	/**
	 * Unlike showBottomWindow, this has no animRun check, so a call during a slide starts the
	 * slide-down and fade-out at once.
	 */
	public void hideBottomWindow() {
		rlBackground.startAnimation(bgFadeOutAnimation);
		vBottom.startAnimation(menuDownAnimation);
	}
	

	public boolean isRepeat() {
		return repeat;
	}

	public void setRepeat(boolean repeat) {
		this.repeat = repeat;
	}

	// Shows the window after it slides up; removes it and the background after it slides down
	private Animation.AnimationListener animationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
			animRun = true;
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Only the two slide animations have this listener, so anything else here is
			// menuDownAnimation.
			if (animation.equals(menuUpAnimation)) {
				vBottom.setVisibility(View.VISIBLE);
				rlBackground.setVisibility(View.VISIBLE);
			} else {
				vBottom.setVisibility(View.INVISIBLE);
				rlBackground.setVisibility(View.INVISIBLE);
				root.removeView(vBottom);
				root.removeView(rlBackground);
			}
			animRun = false;
		}
	};

	/**
	 * True from the start to the end of either slide; showBottomWindow does nothing while it is
	 * set.
	 */
	private boolean animRun;
}
