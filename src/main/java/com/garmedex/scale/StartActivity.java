/*
 * Decides where the app opens. initData reads the stored login token and opens MainActivity when
 * it is non-empty, LoginActivity otherwise. It then finishes, so this screen never stays on the
 * back stack.
 */
package com.garmedex.scale;

import android.content.Intent;
import android.view.View;

import com.garmedex.scale.config.UserInfoMrg;

/**
 * Launcher, also opened by the weighing reminder: goes on to MainActivity when a login is stored,
 * to LoginActivity otherwise.
 */
public class StartActivity extends BaseActivity {

	@Override
	public void initView() {
		setContentView(R.layout.activity_start);
	}

	@Override
	public void initData() {
		// UserInfoMrg.init (FamilleApplication) restores the login only when a token is stored.
		String token = UserInfoMrg.getInstance().getLoginInfo().getToken();
		// A null or an empty token both count as logged out.
		if (token != null && !token.equals("")) {
			startNewActivity(new Intent(getContext(), MainActivity.class));
		} else {
			startNewActivity(new Intent(getContext(), LoginActivity.class));
		}
		finish();
	}

	@Override
	public void changeFont() {

	}

	@Override
	public void onClick(View v) {

	}
}
