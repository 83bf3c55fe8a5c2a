/*
 * Shows a WebView with a 3dp horizontal progress bar pinned to the top of the visible area. The
 * bar is driven by a timed animation rather than by the real load percentage. When a load reports
 * 0%, the old animation is stopped and a new ProgressRunnable is submitted to
 * BaseActivity.executorService. The runnable counts up and posts each value through the handler to
 * the thread that built the view, where updateProgress applies it. The counter holds at 70 until
 * the chrome client reports 100, then runs to the end quickly and hides the bar.
 */
package com.garmedex.scale.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

import com.garmedex.scale.BaseActivity;
import com.garmedex.scale.R;
import com.garmedex.scale.tools.AndroidUtil;

public class ProgressWebView extends WebView {

	private ProgressRunnable runnable;
	/**
	 * Set from the chrome-client callback and read by the background runnable, so it is volatile.
	 */
	private volatile boolean finish;
	private ProgressBar progressbar;

	public ProgressWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		progressbar = new ProgressBar(context, null,
				android.R.attr.progressBarStyleHorizontal);
		progressbar.setLayoutParams(new AbsoluteLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, AndroidUtil.dpToPx(3, getContext()), 0, 0));
		progressbar.setProgressDrawable(getResources().getDrawable(
				R.drawable.barcolor)); // 设置进度条颜色样式
		addView(progressbar);
		setWebChromeClient(new WebChromeClient());
	}

	/**
	 * Receives the counter values from the background thread and applies them on the thread that
	 * created the view.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				updateProgress(msg.arg1);
				break;
			default:
				break;
			}
		}
	};

	public class WebChromeClient extends android.webkit.WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// A new load stops the running animation through its flag before starting a fresh one,
			// so two counters never drive the bar at once.
			if(newProgress == 0){
				if(runnable!=null){
					runnable.stop = true;
				}
				runnable = new ProgressRunnable();
				BaseActivity.executorService.submit(runnable);
				finish = false;
			}
			if(newProgress == 100){
				finish = true;
				
			}
			super.onProgressChanged(view, newProgress);

		}
	}

	private class ProgressRunnable implements Runnable{
		
		public volatile boolean stop;

		@Override
		public void run() {
			int i = 0;
			while(i <=100){
				if(stop){
					break;
				}
				// Holds at 70 until the page reports 100; only then does the count continue.
				if(i>=70){
					if(!finish)continue;
				}
				ProgressWebView.this.send(i);
				// At 30 ms per step, reaching 70 takes about 2.1 seconds; after finishing, each
				// remaining step takes 5 ms.
				int time = 30;
				if(finish){
					time = 5;
				}
				try {
					Thread.sleep(time);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				i++;
			}
			
		}
		
	}
	
	private void send(int num) {
		Message msg = new Message();
		msg.what = 0;
		msg.arg1 = num;
		handler.sendMessage(msg);
	}

	

	public void updateProgress(int newProgress) {
		// Reaching 100 hides the bar; the next load's first value below 100 shows it again.
		if (newProgress == 100) {
			progressbar.setVisibility(GONE);
		} else {
			if (progressbar.getVisibility() == GONE)
				progressbar.setVisibility(VISIBLE);
			progressbar.setProgress(newProgress);
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// Moves the bar to the current scroll offset so that it stays at the top of the visible
		// area instead of scrolling away with the content.
		AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) progressbar
				.getLayoutParams();
		lp.x = l;
		lp.y = t;
		progressbar.setLayoutParams(lp);
		super.onScrollChanged(l, t, oldl, oldt);
	}
}
