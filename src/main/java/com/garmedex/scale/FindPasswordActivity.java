/*
 * Sends a password-recovery request for an email address. The Confirm button becomes active only
 * while the email field has text, and both the button and the Enter key lead to findPw. findPw
 * checks the address format and then runs FindPwByEmailTask, which posts the request off the main
 * thread and reports the server's message. A successful reply shows a dialog whose button closes
 * the screen; a failure shows a toast and keeps the screen open.
 */
package com.garmedex.scale;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.garmedex.scale.model.ImpData;
import com.garmedex.scale.model.Respond;
import com.garmedex.scale.tools.AndroidUtil;
import com.garmedex.scale.tools.DialogMrg;
import com.garmedex.scale.tools.JsonUtil;
import com.garmedex.scale.tools.ToastUtil;
import com.garmedex.scale.tools.UIUtil;
import com.garmedex.scale.tools.UrlFormat;

import java.util.HashMap;
import java.util.Map;

public class FindPasswordActivity extends BaseActivity {

	private EditText etEmail;
	private Button btConfirm;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btConfirm:
			findPw();
			break;
		case R.id.ibBack:
			finishThisActivity();
			break;
		}
	}

	/**
	 * Enables or disables Confirm by swapping its background, click listener and clickable state
	 * together as the email text changes.
	 */
	private TextWatcher textWatcher = new TextWatcher() {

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
			// This watcher is attached only to the email field, so s is that field's text.
			if (s.toString().equals("")) {
				btConfirm.setBackgroundResource(R.drawable.bg_corner_light_red_solid);
				btConfirm.setOnClickListener(null);
				btConfirm.setClickable(false);
			} else {
				btConfirm.setBackgroundResource(R.drawable.selector_continue_btn);
				btConfirm.setOnClickListener(FindPasswordActivity.this);
				btConfirm.setClickable(true);
			}
		}

	};

	@Override
	public void initView() {
		setContentView(R.layout.activity_find_password);
		findViewById(R.id.ibBack).setOnClickListener(this);
		findViewById(R.id.ibMore).setVisibility(View.GONE);
		UIUtil.setText(this, R.id.tvTitle, "找回密码");
		UIUtil.setTypeface(this, new int[]{R.id.tvNote});
		
		etEmail = (EditText) findViewById(R.id.etEmail);
		etEmail.setTypeface(getTypeface());
		etEmail.addTextChangedListener(textWatcher);
		
		etEmail.setOnKeyListener(onKeyListener);
		
		btConfirm = (Button) findViewById(R.id.btConfirm);
		btConfirm.setTypeface(getTypeface());
	}
	
	/**
	 * Lets the keyboard's Enter key submit without pressing Confirm.
	 */
	private View.OnKeyListener onKeyListener = new View.OnKeyListener() {
		
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Acting only on ACTION_UP sends one request per key press instead of one on press and
			// one on release.
			if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
				findPw();
			}
			// Returning false leaves the key event unconsumed, so the field still handles it
			// normally.
			return false;
		}
	};

	/**
	 * Shared by the button and the Enter key, so the Enter path also gets the format check even
	 * when Confirm is disabled.
	 */
	private void findPw() {
		if (!AndroidUtil.isEmail(etEmail.getEditableText().toString())) {
			ToastUtil.show(R.string.email_invalid);
		} else
			runTask(new FindPwByEmailTask(), etEmail.getEditableText().toString());
	}

	@Override
	public void initData() {
		// A username passed in the intent pre-fills the field, which also triggers the watcher and
		// enables Confirm.
		String username = getIntent().getStringExtra("username");
		if (username != null) {
			etEmail.setText(username);
			// Puts the cursor after the pre-filled text.
			etEmail.setSelection(etEmail.length());
		}
	}

	@Override
	public void changeFont() {

	}

	/**
	 * Takes the email as its only parameter; the loading dialog opened before the request is
	 * dismissed before the reply is examined.
	 */
	private class FindPwByEmailTask extends AsyncTask<String, Void, Respond> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			DialogMrg.getInstance().showLoadingDialog(getContext());
		}

		@Override
		protected Respond doInBackground(String... params) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("service", "User_Info.findPasswordByEmail");
			// The address that passed the check.
			map.put("email", params[0]);
			return UrlFormat.post(map, false, false);
		}

		@Override
		protected void onPostExecute(Respond result) {
			super.onPostExecute(result);
			DialogMrg.getInstance().dismiss();
			ImpData impData = JsonUtil.handleRepond(result);
			// The success message stays on screen until the user taps it, and only then does the
			// activity finish.
			if (impData.isSuccess()) {
				DialogMrg.getInstance().showMessageDialog(getContext(),
						impData.getMsg(), "确定", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finishThisActivity();
							}
						});
			} else
				ToastUtil.show(impData.getMsg());
		}

	}

}
