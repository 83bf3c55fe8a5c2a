/*
 * Activity base that slides a bottom menu up over a dimming shadow layer. onCreate loads the
 * animations, inflates the shadow (a tap on it hides the menu) and calls initMenu, which has to
 * assign bottomView. showMenu adds the shadow and bottomView to root and animates them in;
 * hideMenu animates them out, and the shared listener removes both views once the slide-down ends.
 * animRun makes showMenu return early while a menu slide is still running.
 */
package com.garmedex.scale;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.umeng.analytics.MobclickAgent;

public abstract class BottomMenuActivity extends BaseActivity {


	public View shadowView;

	public View bottomView;

	public RelativeLayout root;

	public Animation menuUpAnimation;

	public Animation menuDownAnimation;

	public Animation bgFadeInAnimation;

	public Animation bgFadeOutAnimation;

	public abstract void initMenu();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		root = (RelativeLayout) findViewById(R.id.root);

		menuUpAnimation = AnimationUtils.loadAnimation(this, R.anim.menu_up);
		menuUpAnimation.setAnimationListener(animationListener);
		menuDownAnimation = AnimationUtils.loadAnimation(this, R.anim.menu_down);
		menuDownAnimation.setAnimationListener(animationListener);
		// The background fades get no listener, so only the two menu slides drive visibility,
		// removal and animRun.
		bgFadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.menu_bg_fade_in);

		bgFadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.menu_bg_fade_out);

		shadowView = View.inflate(BottomMenuActivity.this, R.layout.shadow, null);
		shadowView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				hideMenu();

			}
		});

		initMenu();
	}

	public void showMenu() {

		if (animRun)
			return;
		// The shadow is added first so that bottomView, added after it, is drawn above it.
		root.addView(shadowView);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		root.addView(bottomView, params);

		bottomView.startAnimation(menuUpAnimation);

		shadowView.startAnimation(bgFadeInAnimation);
	}

	public void hideMenu() {

		bottomView.startAnimation(menuDownAnimation);
		shadowView.startAnimation(bgFadeOutAnimation);
	}

	/**
	 * Set at the start and cleared at the end of either menu slide; hideMenu does not check it.
	 */
	public boolean animRun;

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

			if (animation.equals(menuUpAnimation)) {
				bottomView.setVisibility(View.VISIBLE);
				shadowView.setVisibility(View.VISIBLE);
			} else {
				bottomView.setVisibility(View.INVISIBLE);
				shadowView.setVisibility(View.INVISIBLE);
				root.removeView(bottomView);
				root.removeView(shadowView);
			}
			animRun = false;
		}
	};

	@Override
	public Typeface getTypeface() {

		return ((FamilleApplication) getApplication()).typeface;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Reports the resume and pause of every subclass screen to the Umeng analytics agent.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
