/*
 * Builds a dimmed overlay popup inside a host activity's root layout and animates it in and out.
 * init must run first: it inflates the given layout, finds its rlBg backdrop, rlWindow panel and
 * ivPhoto, lets the subclass wire extra widgets through initOtherWidget, then loads four
 * animations that all report to one shared listener. showView attaches the inflated view and
 * starts the fade and scale-in; hideView starts the reverse. The listener detaches the view only
 * when the fade-out ends.
 */
package com.garmedex.scale;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public abstract class BlurPopupWindow {


	/**
	 * Set by showView and hideView as soon as the animations start, not when they finish.
	 */
	private boolean showing;

	public View windowView;

	public RelativeLayout root;
	public RelativeLayout rlBg;

	public RelativeLayout rlWindow;

	public ImageView ivPhoto;

	private Animation fadeInAnimation;
	private Animation fadeOutAnimation;
	private Animation scaleInAnimation;
	private Animation scaleOutAnimation;

	public abstract void initOtherWidget(BaseActivity activity);

	public void init(BaseActivity activity, int contentViewId) {

		initView(activity, contentViewId);
		initAnim(activity);

	}

	private void initView(BaseActivity activity, int contentViewId) {
		root = (RelativeLayout) activity.findViewById(R.id.root);
		// Inflated without a parent so that showView can attach it to root with full-size layout
		// params.
		windowView = View.inflate(activity, contentViewId, null);
		rlBg = (RelativeLayout) windowView.findViewById(R.id.rlBg);
		// Tapping the backdrop closes the popup through the same path as calling hideView.
		rlBg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				hideView();
			}
		});

		rlWindow = (RelativeLayout) windowView.findViewById(R.id.rlWindow);

		ivPhoto = (ImageView) windowView.findViewById(R.id.ivPhoto);

		// Called last so subclasses can find their own widgets inside windowView and rely on the
		// fields set above.
		initOtherWidget(activity);
	}

	private void initAnim(BaseActivity activity) {
		fadeInAnimation = AnimationUtils.loadAnimation(activity, R.anim.fadein);
		fadeInAnimation.setAnimationListener(listener);
		fadeOutAnimation = AnimationUtils.loadAnimation(activity, R.anim.fadeout);
		fadeOutAnimation.setAnimationListener(listener);
		scaleInAnimation = AnimationUtils.loadAnimation(activity, R.anim.set_show_window);
		scaleInAnimation.setAnimationListener(listener);
		scaleOutAnimation = AnimationUtils.loadAnimation(activity, R.anim.set_hide_window);
		scaleOutAnimation.setAnimationListener(listener);
	}

	public void showView() {

		showing = true;

		// Both views stay INVISIBLE until their entrance animation ends, when the listener turns
		// them VISIBLE.
		rlBg.setVisibility(View.INVISIBLE);
		rlBg.startAnimation(fadeInAnimation);
		rlWindow.setVisibility(View.INVISIBLE);
		rlWindow.startAnimation(scaleInAnimation);
		root.addView(windowView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
	}

	public void hideView() {

		showing = false;

		rlBg.startAnimation(fadeOutAnimation);
		rlWindow.startAnimation(scaleOutAnimation);
	}

	/**
	 * Created along with the object, before init runs, so initAnim can attach it; it tells the
	 * four animations apart by comparing against the stored instances.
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
				// Removal happens only here, so the popup stays attached and clickable until the
				// fade-out has finished.
				root.removeView(windowView);

			} else if (animation.equals(scaleInAnimation))
				rlWindow.setVisibility(View.VISIBLE);
			else if (animation.equals(scaleOutAnimation)) {
				rlWindow.setVisibility(View.INVISIBLE);

			}

		}
	};

	public boolean isShowing() {
		return showing;
	}

	public void setShowing(boolean showing) {
		this.showing = showing;
	}
}
