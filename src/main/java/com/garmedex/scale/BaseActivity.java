/*
 * Subclasses fill in the three hooks and one onClick, which setOnClick attaches to every view it
 * is given. Screen changes go through startNewActivity and finishThisActivity so each move plays
 * its slide animation, and network tasks go through runTask.
 */
package com.garmedex.scale;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.garmedex.scale.model.Respond;
import com.garmedex.scale.tools.ApiUtil;
import com.garmedex.scale.tools.ToastUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of every screen: onCreate runs initView (which sets the content view), then changeFont,
 * then initData. Also holds the shared task pool and the common start/finish helpers.
 */
public abstract class BaseActivity extends FragmentActivity implements View.OnClickListener {

	/** 共享线程池: AsyncTask 与后台 Runnable 都在这里运行 (含长轮询, 故不设上限) */
	public static ExecutorService executorService = Executors.newCachedThreadPool();

	/**
	 * super.onCreate comes first, and initView runs before the other hooks, so changeFont and
	 * initData can use views that only exist after setContentView.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		changeFont();
		initData();
	}

	/** 设置布局并找到控件 */
	public abstract void initView();

	/** 设置字体(及部分点击事件) */
	public abstract void changeFont();

	/** 读取参数、启动任务 */
	public abstract void initData();

	/**
	 * Returns the activity itself, so inner AsyncTask classes can get it where this would mean the
	 * task.
	 */
	public Context getContext() {
		return this;
	}

	/**
	 * Requires the application object to be a FamilleApplication; adapters reach the shared
	 * typeface here through their BaseActivity context.
	 */
	public Typeface getTypeface() {
		return ((FamilleApplication) getApplication()).typeface;
	}

	public void showToast(String msg) {
		ToastUtil.show(msg);
	}

	/**
	 * The animation is set only after startActivity succeeds; when no activity matches the intent,
	 * the error is logged and the current screen stays.
	 */
	public void startNewActivity(Intent intent) {
		try {
			startActivity(intent);
			overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Set right after finish, so the closing screen uses the reverse animation pair.
	 */
	public void finishThisActivity() {
		finish();
		overridePendingTransition(R.anim.activity_finish_below, R.anim.activity_finish_above);
	}

	public void runTask(AsyncTask<String, Void, Respond> task, String... params) {
		ApiUtil.runTask(task, params);
	}

	/**
	 * Each id must exist in the current content view, so call this after initView; a missing id
	 * gives a NullPointerException.
	 */
	public void setOnClick(int... ids) {
		for (int id : ids) {
			findViewById(id).setOnClickListener(this);
		}
	}

	public void setOnClick(View... views) {
		for (View v : views) {
			v.setOnClickListener(this);
		}
	}
}
