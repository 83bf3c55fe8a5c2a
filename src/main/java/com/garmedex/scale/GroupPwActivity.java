/*
 * Shows a small edit panel over a blurred background, in one of three modes picked by the
 * "changeType" intent extra: rename the group ("name"), change its password ("change_pw"), or show
 * the password read-only (any other value). In the first two modes, confirming puts the new value
 * and the caller's "position" into a RESULT_OK intent, finishes, and starts an AsyncTask that
 * posts the value through UrlFormat.post. Password changes first need a length check and a
 * confirmation bottom menu. All six animations share one listener that keeps the animRun flag and
 * adds or removes the menu and shadow views as they finish.
 */
package com.garmedex.scale;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmedex.scale.model.Respond;
import com.garmedex.scale.tools.ToastUtil;
import com.garmedex.scale.tools.UIUtil;
import com.garmedex.scale.tools.UrlFormat;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class GroupPwActivity extends BaseActivity implements View.OnClickListener{

	private RelativeLayout root;
	private View rlPw;
	private EditText etPw;
	
	private Animation scaleInAnimation;
	private Animation scaleOutAnimation;
	private Animation menuDownAnimation;
	private Animation menuUpAnimation;
	private Animation fadeInAnimation;
	private Animation fadeOutAnimation;
	
	/**
	 * Set true when any of the six animations starts and false when any one ends; showMenu and
	 * hideMenu do nothing while it is true.
	 */
	private boolean animRun;
	
	private View shadow;
	private View bottomMenu;
	
	/**
	 * Null or an unknown value falls through to the read-only path in initView and to a plain
	 * close in onClick.
	 */
	private String changeType;
	
	
	
	
	@Override
	public void initView() {
		setContentView(R.layout.activity_group_pw);
		changeType=getIntent().getStringExtra("changeType");
		// Builds the bottom menu and shadow but leaves them detached; showMenu attaches them to
		// root only when a confirmation is needed.
		initBottomMenu();
		
		root=(RelativeLayout)findViewById(R.id.root);
		
		ImageView iv=(ImageView)findViewById(R.id.iv);
		// ARGB_8888 keeps full colour for the background image, and it is not kept in the memory
		// cache.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.bitmapConfig(Bitmap.Config.ARGB_8888)
		.cacheInMemory(false)
		.build();
		ImageLoader.getInstance().displayImage("my_group_blur", iv, options);
		
		findViewById(R.id.view).setOnClickListener(this);
		rlPw=findViewById(R.id.rlPw);
		rlPw.setOnClickListener(this);
		
		ImageView ivIcon=(ImageView)findViewById(R.id.ivIcon);
		
		
		TextView tvGroupName=(TextView)findViewById(R.id.tvGroupName);
		tvGroupName.setTypeface(getTypeface());
		
		Button btConfirm=(Button)findViewById(R.id.btConfirm);
		btConfirm.setTypeface(getTypeface());
		btConfirm.setOnClickListener(this);
		
		etPw=(EditText)findViewById(R.id.etPw);
		etPw.setTypeface(getTypeface());
		
		// A tap on the area around the field focuses it and opens the keyboard after 300 ms (see
		// onClick).
		findViewById(R.id.rlHolderOfPw).setOnClickListener(this);
		
		// With a null changeType none of these branches run, so the panel keeps its layout
		// defaults.
		if(changeType!=null){
			if(changeType.equals("name")){
				tvGroupName.setText("修改家庭群名字");
				ivIcon.setImageResource(R.drawable.family_number);
				etPw.setText(getIntent().getStringExtra("name"));
				etPw.setSelection(etPw.length());
				etPw.setHint("输入新名字");
				etPw.setInputType(InputType.TYPE_CLASS_TEXT);
			}else if(changeType.equals("change_pw")){
				tvGroupName.setText(getIntent().getStringExtra("groupname"));
				etPw.setText(getIntent().getStringExtra("password"));
				etPw.setSelection(etPw.length());
				etPw.setHint("输入新密码");
				
			}else{
				tvGroupName.setText(getIntent().getStringExtra("groupname"));
				ivIcon.setImageResource(R.drawable.passwd2);
				etPw.setText(getIntent().getStringExtra("password"));
				etPw.setFocusable(false);
				etPw.setFocusableInTouchMode(false);
				findViewById(R.id.line2).setVisibility(View.INVISIBLE);
			}
		}

		
	}

	@Override
	public void changeFont() {
		
	}
	
	@Override
	public void initData() {
		scaleInAnimation=AnimationUtils.loadAnimation(this, R.anim.scale_in);
		scaleInAnimation.setAnimationListener(animationListener);
		scaleOutAnimation=AnimationUtils.loadAnimation(this, R.anim.scale_out);
		scaleOutAnimation.setAnimationListener(animationListener);
		
		menuDownAnimation=AnimationUtils.loadAnimation(this, R.anim.menu_down);
		menuDownAnimation.setAnimationListener(animationListener);
		menuUpAnimation=AnimationUtils.loadAnimation(this, R.anim.menu_up);
		menuUpAnimation.setAnimationListener(animationListener);
		
		fadeInAnimation=AnimationUtils.loadAnimation(this, R.anim.menu_bg_fade_in);
		fadeInAnimation.setAnimationListener(animationListener);
		fadeOutAnimation=AnimationUtils.loadAnimation(this, R.anim.menu_bg_fade_out);
		fadeOutAnimation.setAnimationListener(animationListener);
		
		// rlPw stays hidden until scaleInAnimation ends, and the scale-in starts 200 ms later;
		// rlPw is set in initView, so initView must run before this.
		rlPw.setVisibility(View.INVISIBLE);
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				rlPw.startAnimation(scaleInAnimation);
			}
		}, 200);
		
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		
		// A tap outside the panel closes without setting a result, so the caller sees no change.
		case R.id.view:
			finish();
			overridePendingTransition(0, R.anim.fadeout);
			break;
			
		case R.id.btConfirm:
			// The result holds the edited name and the caller's "position" (-1 if the extra is
			// missing); the server update starts after finish, so the caller gets the new name
			// without waiting for the request.
			if ("name".equals(changeType)) {
				Intent data=new Intent();
				data.putExtra("groupname", etPw.getEditableText().toString());
				data.putExtra("position", getIntent().getIntExtra("position", -1));
				setResult(RESULT_OK, data);
				
				finish();
				overridePendingTransition(0, R.anim.fadeout);
				runTask(new ChangeGroupNameTask(), "");
			}else if("change_pw".equals(changeType)){
				// For example "123" is refused with a toast and the panel stays open, while "1234"
				// opens the confirmation menu; nothing is sent until btPositive is tapped.
				if(etPw.length()<4){
					ToastUtil.show(R.string.password_can_not_less_4);
					break;
				}
			
				showMenu();
				
				
				
			}else{
				finish();
				overridePendingTransition(0, R.anim.fadeout);
			}
			
			break;

		case R.id.rlHolderOfPw:
			etPw.requestFocus();
			// The keyboard is requested 300 ms after focus. The call runs on the Timer's thread,
			// not the UI thread, and then cancels the timer so its thread ends.
			Timer timer=new Timer();
			timer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					InputMethodManager inputManager = (InputMethodManager) 
							getSystemService(INPUT_METHOD_SERVICE);  
					
					inputManager.showSoftInput(etPw, 0);  
					timer.cancel();
				}
			},300);
			
			break;
			
		// btPositive belongs to the bottom menu, so it can only be reached after the length check;
		// it returns "new_password" with "position" and then posts the change.
		case R.id.btPositive:
			hideMenu();
			Intent data=new Intent();
			data.putExtra("new_password", etPw.getEditableText().toString());
			data.putExtra("position", getIntent().getIntExtra("position", -1));
			
			setResult(RESULT_OK, data);
			
			finish();
			overridePendingTransition(0, R.anim.fadeout);
			runTask(new ChangeGroupPwTask(), "");
			
			break;
			
		// Cancel, or a tap on the dimmed shadow, only hides the menu; the typed password stays in
		// the field.
		case R.id.btNegative:
		case R.id.shadow:
			hideMenu();
			break;
		}
	}
	
	private Animation.AnimationListener animationListener=new Animation.AnimationListener() {
		
		@Override
		public void onAnimationStart(Animation animation) {
			animRun=true;
		}
		
		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			// The animation that ended decides which view changes visibility, so one listener can
			// serve all six animations.
			if (animation.equals(scaleInAnimation)) {
				rlPw.setVisibility(View.VISIBLE);
				if(changeType!=null&&(changeType.equals("name")||changeType.equals("change_pw"))){
					UIUtil.showKeyboard(getContext(), etPw, 100);
				}
				
			}else if(animation.equals(menuUpAnimation)){
				
				bottomMenu.setVisibility(View.VISIBLE);
			}else if (animation.equals(menuDownAnimation)) {
				bottomMenu.setVisibility(View.INVISIBLE);
				// The menu is detached after sliding down so that the next showMenu can call
				// addView again; Android refuses to add a view that still has a parent.
				root.removeView(bottomMenu);
			
			}else if (animation.equals(fadeInAnimation)) {
				shadow.setVisibility(View.VISIBLE);
			}else if (animation.equals(fadeOutAnimation)) {
				shadow.setVisibility(View.INVISIBLE);
				// The shadow is detached for the same reason as bottomMenu above.
				root.removeView(shadow);
			
			}
			animRun=false;
		}
	};
	
	private void showMenu(){
		
		if(!animRun){
			// The shadow is added first and the menu second, so the menu sits above the shadow and
			// gets its taps.
			root.addView(shadow);
			RelativeLayout.LayoutParams p=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			root.addView(bottomMenu,p);
			bottomMenu.startAnimation(menuUpAnimation);
			shadow.startAnimation(fadeInAnimation);
		}
	
	}

	private void hideMenu(){
		if(!animRun){
			// Both views stay attached until their animations end; the listener then hides and
			// removes them.
			bottomMenu.startAnimation(menuDownAnimation);
			shadow.startAnimation(fadeOutAnimation);
		}
	}
	
	private void initBottomMenu(){
		bottomMenu=View.inflate(this,R.layout.pw_bottom_menu, null);
		bottomMenu.setVisibility(View.INVISIBLE);
		bottomMenu.setOnClickListener(this);
		
		TextView tvMenutitle=(TextView)bottomMenu.findViewById(R.id.tvMenutitle);
		tvMenutitle.setText("确定修改密码？");
		tvMenutitle.setTypeface(getTypeface());
		
		Button btPositive=(Button)bottomMenu.findViewById(R.id.btPositive);
		btPositive.setText("确定");
		btPositive.setTypeface(getTypeface());	
		btPositive.setOnClickListener(this);
		
		Button btNegative=(Button)bottomMenu.findViewById(R.id.btNegative);
		btNegative.setText("取消");
		btNegative.setTypeface(getTypeface());
		btNegative.setOnClickListener(this);
		
		shadow=View.inflate(this, R.layout.shadow, null);
		shadow.setOnClickListener(this);
		shadow.setVisibility(View.INVISIBLE);
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK  && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Back closes the confirmation menu first if it is showing, and only otherwise closes
            // the activity; either way the key is consumed.
            if(bottomMenu.getVisibility()==View.VISIBLE){
            	hideMenu();
            }else{
            	finish();
    			overridePendingTransition(0, R.anim.fadeout);
            }
            
            return true;
        }else{
        	return super.onKeyDown(keyCode, event);
        }
		
	}

	private class ChangeGroupNameTask extends AsyncTask<String, Void, Respond> {

		@Override
		protected Respond doInBackground(String... params) {
			Map<String, String> map=new HashMap<String, String>();
			// group_id falls back to 0 if the extra is missing; the service name comes from a
			// string resource and UrlFormat.post's Respond is returned.
			map.put("group_id", String.valueOf(getIntent().getIntExtra("group_id", 0)));
			map.put("new_group_name", etPw.getEditableText().toString());
			map.put("service", getResources().getString(R.string.change_group_name));
			return UrlFormat.post(map);
		}
	}
	
	private class ChangeGroupPwTask extends AsyncTask<String, Void, Respond> {

		@Override
		protected Respond doInBackground(String... params) {
			Map<String, String> map=new HashMap<String, String>();
			map.put("group_id", String.valueOf(getIntent().getIntExtra("group_id", 0)));
			// Reads the field's current text, which is the password that passed the length check
			// and was confirmed.
			map.put("new_group_pwd", etPw.getEditableText().toString());
			map.put("service", getResources().getString(R.string.change_group_password));
			return UrlFormat.post(map);
		}
	}
}
