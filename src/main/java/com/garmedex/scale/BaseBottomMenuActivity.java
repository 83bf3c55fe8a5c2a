/*
 * Builds a bottom menu panel and a full-screen background view in initWidget, and shows them over
 * the layout view with id root. The showMenu overloads fill the panel's list with buttons or views
 * and may refresh the background image through updateBlur. They then call showBottomWindow, which
 * adds both views to root and starts the slide-up and the fade-in. A tap on the background or the
 * cancel button, a click on a view wrapped by setOnClick, or the back key calls hideBottomWindow.
 * One listener on the two slide animations sets animRun while a slide runs and removes both views
 * from root after a slide-down. The background bitmap is held here and recycled when updateBlur
 * replaces it and in onDestroy.
 */
package com.garmedex.scale;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmedex.scale.bitmap.BitmapUtil;
import com.garmedex.scale.tools.AndroidUtil;

public abstract class BaseBottomMenuActivity extends BaseActivity {

	/**
	 * Holds the background and the menu while they are shown; both are removed from it when a
	 * slide-down ends.
	 */
	protected RelativeLayout root;
	private View rlBackground;
	private View vBottomMenu;
	protected Animation bgFadeInAnimation, bgFadeOutAnimation;
	/**
	 * Set the first time showBottomWindow puts the stored bitmap into ivPhoto with blur needed, so
	 * later shows leave the image as it is.
	 */
	protected boolean ivHasSet;
	private TextView tvTitle;
	private LinearLayout llParent;
	private Button btCancel;
	private LinearLayout.LayoutParams btParams;
	private RelativeLayout.LayoutParams params;
	private ImageView ivPhoto;
	protected boolean isNeedBlur = true;
	private Bitmap bitmap;
	private Animation menuUpAnimation, menuDownAnimation;
	public static final int RED_DRAWABLE = 0, GRAY_DRAWABLE = 1;
	/**
	 * Set once a String showMenu overload has captured a background; with blur false, those
	 * overloads capture only while this is still false.
	 */
	private boolean init;
	private boolean repeat;

	public void reSetBtCancelOnClick(View.OnClickListener l) {
		btCancel.setOnClickListener(l);
	}

	public void reSetBgOnClick(View.OnClickListener l) {
		rlBackground.setOnClickListener(l);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initWidget();
	}

	/**
	 * The listener calls hideBottomWindow before imp, and a null imp is allowed, in which case the
	 * click only hides the menu.
	 */
	public void setOnClick(View v, final OnClickImp imp) {
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideBottomWindow();
				if (imp != null) {
					imp.onClick();
				}
			}
		});
	}

	public interface OnClickImp {
		public void onClick();
	}

	public Button newRedButton(String text) {
		Button button = (Button) View.inflate(this, R.layout.button_red, null);
		button.setTypeface(getTypeface());
		button.setText(text);
		return button;
	}

	public Button newGrayButton(String text) {
		Button button = (Button) View
				.inflate(this, R.layout.button_gray, null);
		button.setTypeface(getTypeface());
		button.setText(text);
		return button;
	}

	public View newIconButton(int iconId, String text) {
		View view = View.inflate(this, R.layout.icon_layout, null);
		ImageView ivIcon = (ImageView) view.findViewById(R.id.ivIcon);
		ivIcon.setImageResource(iconId);
		TextView tvText = (TextView) view.findViewById(R.id.tvText);
		tvText.setTypeface(getTypeface());
		tvText.setText(text);
		return view;
	}

	public void showMenu(String title, View... views) {
		showMenu(title, true, views);
	}

	/**
	 * With blur true the background is captured again on every call. The list is cleared first, so
	 * the menu holds exactly the given views, each laid out with btParams.
	 */
	public void showMenu(String title, boolean blur, View... views) {
		if (blur) {
			init = true;
			updateBlur();
		} else {
			if (!init) {
				init = true;
				updateBlur();
			}
		}
		tvTitle.setText(title);
		llParent.removeAllViews();
		for (int i = 0; i < views.length; i++) {
			llParent.addView(views[i], btParams);
		}
		showBottomWindow();
	}

	public void showMenu(String title, Button... buttons) {
		showMenu(title, true, buttons);
	}

	public void showMenu(String title, boolean blur, Button... buttons) {
		if (blur) {
			init = true;
			updateBlur();
		} else {
			if (!init) {
				init = true;
				updateBlur();
			}
		}
		tvTitle.setText(title);
		llParent.removeAllViews();
		for (int i = 0; i < buttons.length; i++) {
			llParent.addView(buttons[i], btParams);
		}
		showBottomWindow();
	}

	public void showMenu(int titleId, Button... buttons) {
		showMenu(titleId, true, buttons);
	}

	/**
	 * Unlike the String overloads, this refreshes the background only when blur is true and never
	 * sets init, so a later String call with blur false still captures once.
	 */
	public void showMenu(int titleId, boolean blur, Button... buttons) {
		if (blur) {
			updateBlur();
		}
		tvTitle.setText(titleId);
		llParent.removeAllViews();
		for (int i = 0; i < buttons.length; i++) {
			llParent.addView(buttons[i], btParams);
		}
		showBottomWindow();
	}

	/**
	 * Never refreshes the background. Each row gets only its entry's listener, so the menu stays
	 * open unless that listener hides it.
	 */
	public void showMenuLayout(String title, MenuLayout... menuLayouts) {
		tvTitle.setText(title);
		llParent.removeAllViews();
		for (int i = 0; i < menuLayouts.length; i++) {
			View view = View.inflate(this, R.layout.icon_layout, null);
			ImageView ivIcon = (ImageView) view.findViewById(R.id.ivIcon);
			ivIcon.setImageResource(menuLayouts[i].iconId);
			TextView tvText = (TextView) view.findViewById(R.id.tvText);
			tvText.setTypeface(getTypeface());
			tvText.setText(menuLayouts[i].text);
			view.setOnClickListener(menuLayouts[i].listener);
			llParent.addView(view, btParams);
		}
		showBottomWindow();
	}

	public static class MenuLayout {
		private int iconId;
		private String text;
		private View.OnClickListener listener;

		public MenuLayout(int iconId, String text, View.OnClickListener l) {
			this.iconId = iconId;
			this.text = text;
			this.listener = l;
		}
	}

	/**
	 * Runs from onCreate after super.onCreate. Root is looked up here, so the layout holding
	 * R.id.root must already be set, or root stays null and showBottomWindow fails in addView.
	 */
	public void initWidget() {
		vBottomMenu = View.inflate(this, R.layout.menu_1, null);
		// A click listener, even a null one, makes the panel clickable, so taps on it are consumed
		// instead of reaching the background behind, whose click hides the menu.
		vBottomMenu.setOnClickListener(null);
		vBottomMenu.setVisibility(View.INVISIBLE);
		llParent = (LinearLayout) vBottomMenu.findViewById(R.id.llParent);
		btCancel = (Button) vBottomMenu.findViewById(R.id.btCancel);
		btCancel.setTypeface(getTypeface());
		btCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideBottomWindow();
			}
		});

		root = (RelativeLayout) findViewById(R.id.root);
		rlBackground = View.inflate(this, R.layout.blur_gray_background, null);
		rlBackground.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideBottomWindow();
			}
		});
		ivPhoto = (ImageView) rlBackground.findViewById(R.id.ivPhoto);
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
		// Full width, wrap height and aligned to the bottom of root, so the panel sits at root's
		// bottom edge.
		params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		// Shared by every item added to llParent: full width, 36 dp tall, with an 8 dp gap below
		// each item.
		btParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		btParams.bottomMargin = AndroidUtil.dpToPx(8, this);
		btParams.height = AndroidUtil.dpToPx(36, this);
		tvTitle = (TextView) vBottomMenu.findViewById(R.id.tvTitle);
		tvTitle.setTypeface(getTypeface());
	}

	public boolean isNeedBlur() {
		return isNeedBlur;
	}

	public void setNeedBlur(boolean isBlur) {
		this.isNeedBlur = isBlur;
	}

	/**
	 * Ignored while either slide animation runs. While the menu is still shown, or its slide-down
	 * has not started yet, the views stay in root and slide up again.
	 */
	public void showBottomWindow() {
		if (!animRun) {
			if ((!ivHasSet) && isNeedBlur) {
				ivHasSet = true;
				ivPhoto.setImageBitmap(bitmap);
			}
			vBottomMenu.setVisibility(View.INVISIBLE);
			rlBackground.setVisibility(View.INVISIBLE);
			if (vBottomMenu.getParent() == null) {
				root.addView(rlBackground);
				root.addView(vBottomMenu, params);
			}
			rlBackground.startAnimation(bgFadeInAnimation);
			vBottomMenu.startAnimation(menuUpAnimation);
		}
	}

	/**
	 * The ImageView switches to the new bitmap before the old one is recycled, so it is not left
	 * holding the recycled one.
	 */
	public void updateBlur() {
		Bitmap newBitmap = BitmapUtil.getActivityBackgroundBm(this);
		ivPhoto.setImageBitmap(newBitmap);
		BitmapUtil.recycle(bitmap);
		bitmap = newBitmap;
	}

	/**
	 * Does nothing while a slide runs, so a tap during the slide-up is lost. The views leave root
	 * only when menuDownAnimation ends.
	 */
	public void hideBottomWindow() {
		if (!animRun) {
			rlBackground.startAnimation(bgFadeOutAnimation);
			vBottomMenu.startAnimation(menuDownAnimation);
		}
	}

	public boolean isRepeat() {
		return repeat;
	}

	public void setRepeat(boolean repeat) {
		this.repeat = repeat;
	}

	/**
	 * Visibility becomes VISIBLE only when the slide-up ends, and INVISIBLE when a show starts or
	 * a slide-down ends. So this is false during the slide-up and true during the slide-down.
	 */
	public boolean isShowing() {
		return vBottomMenu.getVisibility() != View.INVISIBLE;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		BitmapUtil.recycle(bitmap);
	}

	/**
	 * Back pressed while the menu is showing hides it and consumes the key. Any other key, or back
	 * with the menu hidden, goes to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handle = false;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			if (isShowing()) {
				hideBottomWindow();
				handle = true;
			}
		}
		if (!handle) {
			handle = super.onKeyDown(keyCode, event);
		}
		return handle;
	}

	// Shows the menu after it slides up; removes it and the background after it slides down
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
			// Only the two slide animations carry this listener, so anything else reaching here is
			// menuDownAnimation.
			if (animation.equals(menuUpAnimation)) {
				vBottomMenu.setVisibility(View.VISIBLE);
				rlBackground.setVisibility(View.VISIBLE);
			} else {
				rlBackground.setVisibility(View.INVISIBLE);
				vBottomMenu.setVisibility(View.INVISIBLE);
				root.removeView(vBottomMenu);
				root.removeView(rlBackground);
			}
			animRun = false;
		}
	};

	/**
	 * True from the start to the end of either slide; the fades have no listener and do not affect
	 * it.
	 */
	private boolean animRun;
}
