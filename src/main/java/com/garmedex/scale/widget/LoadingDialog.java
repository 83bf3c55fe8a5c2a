/*
 * Shows a loading dialog whose icon cycles through the six ICONS drawables with a flip-out,
 * flip-in animation, plus an optional message. Builder.create() inflates the layout, applies the
 * activity typeface, sets the message and hands the icon view to the dialog. show() then starts
 * the fade-out, and the shared listener keeps the cycle going until the dialog is dismissed, when
 * dismiss() stops the running animation.
 */
package com.garmedex.scale.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmedex.scale.BaseActivity;
import com.garmedex.scale.R;
import com.garmedex.scale.tools.FontManager;

/**
 * 自定义对话框
 */

public class LoadingDialog extends Dialog {

	
	public final static int[] ICONS={R.drawable.baby_car,R.drawable.feeding_bottle,R.drawable.knife_and_fork,R.drawable.nipple,R.drawable.paper,R.drawable.pregnant};
	
	public LoadingDialog(Context context) {
		super(context);
		init(context);
	}

	public LoadingDialog(Context context, int theme) {
		super(context, theme);
		init(context);
	}

	/**
	 * Builder.create() sets this dialog's icon. show and dismiss use it, so create must have run
	 * first.
	 */
	private ImageView ivIcon;
	private Animation flip_fade_in,flip_fade_out;
	/**
	 * Index into ICONS of the icon on screen; it persists across show calls, so a reshown dialog
	 * resumes where it stopped.
	 */
	private int iconIndex=0;
	
	/**
	 * Runs from the constructors; the listener field is already set by then, because field
	 * initializers run before the constructor body.
	 */
	private void init(Context context){
		flip_fade_in = AnimationUtils.loadAnimation(context, R.anim.flip_fade_in);
		flip_fade_in.setAnimationListener(listener);
		flip_fade_in.setInterpolator(new AccelerateInterpolator());
		flip_fade_out = AnimationUtils.loadAnimation(context, R.anim.flip_fade_out);
		flip_fade_out.setAnimationListener(listener);
		flip_fade_out.setInterpolator(new AccelerateInterpolator());
	}
	
	@Override
	public void dismiss() {
		ivIcon.clearAnimation();
		super.dismiss();
	}
	
	@Override
	public void show() {
		ivIcon.setImageResource(ICONS[iconIndex]);
		// The cycle opens by fading out the current icon, after which the listener advances to the
		// next one.
		ivIcon.startAnimation(flip_fade_out);
		super.show();
	}
	
	/**
	 * End of fade-out advances to the next icon and fades it in; end of fade-in waits 300ms and
	 * fades out again, so the cycle repeats while the dialog is showing.
	 */
	private Animation.AnimationListener listener=new Animation.AnimationListener() {
		
		@Override
		public void onAnimationStart(Animation animation) {
			
		}
		
		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			// Ends the cycle once the dialog is hidden, since dismiss only clears the running
			// animation.
			if (!isShowing()) {
				return;
			}
			if(animation.equals(flip_fade_out)){
				iconIndex++;
				if(iconIndex>=ICONS.length){
					iconIndex=0;
				}
				ivIcon.setImageResource(ICONS[iconIndex]);
				ivIcon.startAnimation(flip_fade_in);
			}else{
				// The Handler binds to the calling thread's looper; the 300ms pause holds the
				// fully shown icon before it fades out.
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						ivIcon.startAnimation(flip_fade_out);
					}
				}, 300);
			}
		}
	};
	
	/**================Builder
	 */
	public static class Builder {

		private Context context;
		private String message;
		/**
		 * Text view of the most recently created dialog; setTvMessage does nothing until create
		 * has run.
		 */
		private TextView mTvMessage;

		public Builder(Context context) {
			this.context = context;
		}

		/**
		 * Set the Dialog message from String
		 * 
		 * @return
		 */
		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		/**
		 * Set the Dialog message from resource
		 * 
		 * @param message
		 * @return
		 */
		public Builder setMessage(int message) {
			this.message = (String) context.getText(message);
			return this;
		}

		public void setTvMessage(String content) {
			if (null != mTvMessage) {
				mTvMessage.setText(content);
			}
		}

		/**
		 * The context must be a BaseActivity, because the font step casts it. Each call builds a
		 * new dialog, and the builder keeps only the last one's message view.
		 */
		public LoadingDialog create() {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// instantiate the dialog with the custom Theme
			final LoadingDialog dialog = new LoadingDialog(context,
					R.style.customDialog);
			View layout = inflater.inflate(R.layout.loading_dialog_layout, null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			FontManager.changeFonts((ViewGroup) layout, (BaseActivity) context,
					((BaseActivity) context).getTypeface());
			mTvMessage = ((TextView) layout.findViewById(R.id.tvMessage));
			// Without a message, the layout's own text stays.
			if (message != null) {
				mTvMessage.setText(message);
			}
			dialog.ivIcon=((ImageView)layout.findViewById(R.id.ivIcon));
			dialog.setContentView(layout);
			return dialog;
		}

	}
}
