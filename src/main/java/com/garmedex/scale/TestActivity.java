/*
 * Shows the test layout, loads no data, and closes itself with the reverse animation when the back
 * button is tapped.
 */
package com.garmedex.scale;

import android.view.View;

/**
 * Developer test screen opened by MainActivity's test button; it only has a way back.
 */
public class TestActivity extends BaseActivity {

	@Override
	public void initView() {
		setContentView(R.layout.activity_test);
		findViewById(R.id.ibBack).setOnClickListener(this);
	}

	@Override
	public void initData() {

	}

	@Override
	public void changeFont() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibBack:
			finishThisActivity();
			break;
		}
	}
}
