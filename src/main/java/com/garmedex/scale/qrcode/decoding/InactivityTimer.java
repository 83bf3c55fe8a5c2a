/*
 * Finishes an activity after five minutes without a call to onActivity. Each onActivity cancels
 * the pending task and schedules a new one on a single daemon thread, and that task posts finish
 * to the UI thread. shutdown cancels the task and stops the executor, after which onActivity
 * schedules nothing.
 */
package com.garmedex.scale.qrcode.decoding;

import android.app.Activity;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Closes the scan screen after five minutes without a scan, so the camera is not left running.
 */
public final class InactivityTimer {

	private static final int INACTIVITY_DELAY_SECONDS = 5 * 60;

	private final ScheduledExecutorService inactivityTimer = Executors
			.newSingleThreadScheduledExecutor(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable runnable) {
					Thread thread = new Thread(runnable);
					// Daemon, so the timer thread never keeps the process alive.
					thread.setDaemon(true);
					return thread;
				}
			});
	private final Activity activity;
	private ScheduledFuture<?> inactivityFuture;

	public InactivityTimer(Activity activity) {
		this.activity = activity;
		onActivity();
	}

	/**
	 * Starts the five minutes again.
	 */
	public synchronized void onActivity() {
		cancel();
		// schedule would throw after shutdown; this check turns later onActivity calls into
		// no-ops.
		if (!inactivityTimer.isShutdown()) {
			inactivityFuture = inactivityTimer.schedule(new Runnable() {
				@Override
				public void run() {
					// finish must run on the UI thread, not on the timer thread.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							activity.finish();
						}
					});
				}
			}, INACTIVITY_DELAY_SECONDS, TimeUnit.SECONDS);
		}
	}

	/**
	 * Not synchronized itself; it is called only from the synchronized methods.
	 */
	private void cancel() {
		if (inactivityFuture != null) {
			inactivityFuture.cancel(true);
			inactivityFuture = null;
		}
	}

	public synchronized void shutdown() {
		cancel();
		inactivityTimer.shutdownNow();
	}
}
