/*
 * Logs in with e-mail and password. The login button checks the address format, then LoginTask
 * posts the credentials in the background while a loading dialog shows. On success it stores the
 * returned login info and counters in UserInfoMrg, then opens MainActivity and closes this screen.
 * The email field keeps the address that was sent, so the stored username matches the request even
 * if the text changes meanwhile. The eye button toggles password visibility, and its state goes on
 * to RegisterActivity.
 */
package com.garmedex.scale;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;

import com.garmedex.scale.config.UserInfoMrg;
import com.garmedex.scale.imp.IMP_SERVICE;
import com.garmedex.scale.model.ImpData;
import com.garmedex.scale.model.LoginInfo;
import com.garmedex.scale.model.Respond;
import com.garmedex.scale.tools.AndroidUtil;
import com.garmedex.scale.tools.DialogMrg;
import com.garmedex.scale.tools.FontManager;
import com.garmedex.scale.tools.JsonUtil;
import com.garmedex.scale.tools.ToastUtil;
import com.garmedex.scale.tools.UrlFormat;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * E-mail login. Prefilled from the extras "username" and "password" (EditInfoActivity sends them
 * when the address is already registered). Leads to MainActivity, RegisterActivity or
 * FindPasswordActivity.
 */
public class LoginActivity extends BaseActivity {
	private EditText etUsername, etPassword;
	private ImageButton ibEye;
	/**
	 * Written on the UI thread before LoginTask starts and read back in onPostExecute as the
	 * username to store.
	 */
	private String email;

	@Override
	public void initView() {
		setContentView(R.layout.activity_login);
		// Applies the shared typeface to every view of the inflated layout at once, so changeFont
		// has nothing left to do.
		FontManager.changeFonts(FontManager.getContentView(this), this, getTypeface());
		etUsername = (EditText) findViewById(R.id.etUsername);
		etPassword = (EditText) findViewById(R.id.etPassword);
		ibEye = (ImageButton) findViewById(R.id.ibEye);
		ibEye.setOnClickListener(this);
		findViewById(R.id.btLogin).setOnClickListener(this);
		findViewById(R.id.btFindPw).setOnClickListener(this);
		findViewById(R.id.btRegister).setOnClickListener(this);
	}

	@Override
	public void initData() {
		String username = getIntent().getStringExtra("username");
		if (username != null) {
			etUsername.setText(username);
			// Puts the cursor after the prefilled address, so typing continues at the end.
			etUsername.setSelection(etUsername.length());
		}
		String password = getIntent().getStringExtra("password");
		if (password != null) {
			etPassword.setText(password);
		}
	}

	@Override
	public void changeFont() {

	}

	/**
	 * Shows or hides the password, as RegisterActivity.setPwIsvisiable does.
	 */
	private void setPwIsvisiable(boolean visiable) {
		if (visiable) {
			// The typeface is set again after each input-type change; the hidden state goes back
			// to the default typeface with null.
			etPassword.setInputType(EditorInfo.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			etPassword.setTypeface(getTypeface());
		} else {
			etPassword.setInputType(EditorInfo.TYPE_CLASS_TEXT
					| EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
			etPassword.setTypeface(null);
		}
		// Puts the cursor back at the end after the input type changes.
		etPassword.setSelection(etPassword.length());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btLogin:
			email = etUsername.getEditableText().toString();
			// Only the address format is checked here; an empty or wrong password is left to the
			// server's reply.
			if (!AndroidUtil.isEmail(email)) {
				ToastUtil.show(R.string.email_invalid);
			} else {
				// params[0] is the address and params[1] the password, both read when the button
				// is tapped.
				runTask(new LoginTask(), email, etPassword.getEditableText().toString());
			}
			break;
		case R.id.btFindPw:
			// Login stays underneath: FindPasswordActivity only finishes itself.
			Intent find = new Intent(getContext(), FindPasswordActivity.class);
			find.putExtra("username", etUsername.getEditableText().toString());
			startNewActivity(find);
			break;
		case R.id.btRegister:
			// RegisterActivity comes back by starting a new LoginActivity.
			Intent register = new Intent(getContext(), RegisterActivity.class);
			register.putExtra("username", etUsername.getEditableText().toString());
			register.putExtra("password", etPassword.getEditableText().toString());
			// The eye's selected state equals the current visibility, so the register screen can
			// open with the password shown the same way.
			register.putExtra("visiable", ibEye.isSelected());
			startNewActivity(register);
			// This screen closes because RegisterActivity returns by starting a fresh
			// LoginActivity; finishing here keeps only one login screen on the stack.
			finish();
			break;
		case R.id.ibEye:
			ibEye.setSelected(!ibEye.isSelected());
			setPwIsvisiable(ibEye.isSelected());
			break;
		default:
			break;
		}
	}

	/**
	 * Posts the login and handles the reply on the UI thread. The dialog opened in onPreExecute is
	 * dismissed first in onPostExecute, whatever the outcome.
	 */
	private class LoginTask extends AsyncTask<String, Void, Respond> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			DialogMrg.getInstance().showLoadingDialog(getContext(), "登录中...");
		}

		@Override
		protected Respond doInBackground(String... params) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("service", IMP_SERVICE.User_Login_Email);
			map.put("email", params[0]);
			map.put("password", params[1]);
			// Blocking network call, kept off the UI thread by running in doInBackground.
			return UrlFormat.post(map, false, false);
		}

		@Override
		protected void onPostExecute(Respond result) {
			super.onPostExecute(result);
			DialogMrg.getInstance().dismiss();
			ImpData data = JsonUtil.handleRepond(result, "info");
			if (!data.isSuccess()) {
				// e.g. a wrong password: the server's message
				ToastUtil.show(data.getMsg());
				return;
			}
			try {
				// Parsed before anything is saved, so a reply that is not a JSON object reaches
				// the catch with nothing stored.
				JSONObject object = new JSONObject(data.getData());
				LoginInfo info = new Gson().fromJson(data.getData(), LoginInfo.class);
				// Overrides whatever Gson read for these two fields with the address typed and
				// "email".
				info.setUsername(email);
				info.setLogin_type("email");
				UserInfoMrg mrg = UserInfoMrg.getInstance();
				mrg.saveLoginInfo(info);
				// saveLoginInfo keeps no counters, UserInfoMrg.init reads them from these keys. Gson
				// fills fav_num and not_read_notice_num; the other three keys differ from the field
				// names, so they are read from the reply here.
				info.setScaleNum(object.optInt("scale_num", 0));
				info.setCubeNum(object.optInt("cube_num", 0));
				info.setGroupNum(object.optInt("group_num", 0));
				mrg.saveInt("scale_num", info.getScaleNum());
				mrg.saveInt("cube_num", info.getCubeNum());
				mrg.saveInt("group_num", info.getGroupNum());
				mrg.saveInt("fav_num", info.getFav_num());
				mrg.saveInt("not_read_notice_num", info.getNot_read_notice_num());
			} catch (JSONException e) {
				e.printStackTrace();
				// On a parse failure the method returns and the login screen stays open.
				ToastUtil.show("登录失败");
				return;
			}
			// Reached only after the login info and all five counters are saved; finish takes the
			// login screen off the stack.
			startNewActivity(new Intent(getContext(), MainActivity.class));
			finish();
		}
	}
}
