/*
 * First step of registration: collects an email and a password, checks both and passes them to
 * EditInfoActivity. The fields can be prefilled from intent extras, which also say whether the
 * password starts out visible. An eye button toggles password masking. The back key, the
 * back-to-login button and a rightward swipe all open LoginActivity and finish this screen.
 * Focusing a field shows its rule in the tips line.
 */
package com.garmedex.scale;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garmedex.scale.tools.DialogMrg;
import com.garmedex.scale.tools.FontManager;
import com.umeng.analytics.MobclickAgent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisterActivity extends BaseActivity implements View.OnClickListener,
		View.OnFocusChangeListener {
	private EditText etUsername, etPassword;
	private ImageButton ibEye;
	private boolean pwVisiable;
	private TextView tvTips;
	/**
	 * X position of the last touch-down, compared with the lift-off point to detect a swipe.
	 */
	float downX;

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(getContext());
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(getContext());
		// Closes any dialog shown through the shared dialog manager when the screen leaves the
		// foreground.
		DialogMrg.getInstance().dismiss();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void initView() {
		setContentView(R.layout.register);
		FontManager.changeFonts(
				FontManager.getContentView(RegisterActivity.this), this,
				getTypeface());
		ibEye = (ImageButton) findViewById(R.id.ibEye);
		ibEye.setOnClickListener(this);
		tvTips = (TextView) findViewById(R.id.tvTips);
		findViewById(R.id.btContinue).setOnClickListener(this);
		findViewById(R.id.btBackLogin).setOnClickListener(this);
		etUsername = (EditText) findViewById(R.id.etUsername);
		etUsername.setOnFocusChangeListener(this);
		// 是否存在正在注册的账号
		if (getIntent().getStringExtra("username") != null) {
			etUsername.setText(getIntent().getStringExtra("username"));
			etUsername.setSelection(etUsername.length());
		}
		etPassword = (EditText) findViewById(R.id.etPassword);
		etPassword.setOnFocusChangeListener(this);
		// 是否存在正在注册的账号
		if (getIntent().getStringExtra("password") != null) {
			etPassword.setText(getIntent().getStringExtra("password"));
		}
		pwVisiable = getIntent().getBooleanExtra("visiable", false);
		if (pwVisiable) {
			ibEye.setSelected(true);
			setPwIsvisiable(etPassword, true);
		}
		etPassword.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// While masked, the custom typeface is kept only for the empty field and the
				// default one is used once text is typed; in visible mode setPwIsvisiable has
				// already applied the custom typeface.
				if (!pwVisiable) {
					if (s.toString().equals("")) {
						etPassword.setTypeface(getTypeface());
					} else {
						etPassword.setTypeface(null);
					}
				}

			}
		});
	}

	/**
	 * 设置密码是否可见
	 * 
	 * @param etPw
	 * @param visiable
	 */
	public void setPwIsvisiable(EditText etPw, boolean visiable) {
		if (visiable) {
			etPw.setInputType(EditorInfo.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			etPw.setTypeface(getTypeface());
		} else {
			etPw.setInputType(EditorInfo.TYPE_CLASS_TEXT
					| EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
			etPw.setTypeface(null);
		}
		// Changing the input type can move the cursor, so it is put back at the end of the text.
		etPw.setSelection(etPw.length());
	}

	@Override
	public void initData() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btContinue:
			String check = "^[a-z0-9A-Z]([-|\\.]?[a-z0-9A-Z])+@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
			Pattern regex = Pattern.compile(check);
			Matcher matcher = regex.matcher(etUsername.getEditableText());
			if (!matcher.matches()) {
				showToast("请输入合法的邮箱地址");
				break;
			} else if (etPassword.length() < 6) {
				showToast("密码不能少于6位");
				break;
			} else {
				Intent intent = new Intent(getContext(), EditInfoActivity.class);
				intent.putExtra("username", etUsername.getEditableText()
						.toString());
				intent.putExtra("password", etPassword.getEditableText()
						.toString());
				startNewActivity(intent);
				// Finished so that going back from the next step does not return to this screen.
				finish();
			}
			break;
		case R.id.btBackLogin:
			startNewActivity(new Intent(getContext(), LoginActivity.class));
			// 当前activity销毁
			finish();
			break;
		case R.id.ibEye:
			ibEye.setSelected(!ibEye.isSelected());
			pwVisiable = ibEye.isSelected();
			setPwIsvisiable(etPassword, ibEye.isSelected());
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			break;
		case MotionEvent.ACTION_UP:
			float upX = event.getX();
			// Only a rightward drag of more than 150 pixels counts, and only touches not consumed
			// by child views reach this method; the event is still passed on to the superclass.
			if (upX - downX > 150) {
				startNewActivity(new Intent(getContext(), LoginActivity.class));
				// 当前activity销毁
				finish();
			}
			break;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Acts on the key-down of back and returns true, so the superclass does not handle the
		// key.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			startNewActivity(new Intent(getContext(), LoginActivity.class));
			// 当前activity销毁
			finish();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public void changeFont() {

	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Each field shows its own input rule when it gains focus; losing focus leaves the tip
		// unchanged.
		if (v == etUsername) {
			if (hasFocus)
				tvTips.setText(R.string.use_of_email);
		} else if (v == etPassword) {
			if (hasFocus)
				tvTips.setText(R.string.password_can_not_less_6);
		}
	}

}
