/*
 * Holds one static keyguard lock so the lock screen can be disabled and later re-enabled through
 * the same object.
 */
package com.garmedex.scale.alarm;

import android.app.KeyguardManager;
import android.content.Context;

public class StaticKeyguardLock {
	private static KeyguardManager.KeyguardLock sLock = null;

	static void disabledKeyguard(Context context) {
		KeyguardManager km = (KeyguardManager) context
				.getSystemService(Context.KEYGUARD_SERVICE);
		if (sLock == null)
			sLock = km.newKeyguardLock("alarm");
		sLock.disableKeyguard();
	}

	static void enabledKeyguard() {
		if (sLock != null) {
			sLock.reenableKeyguard();
			// Clearing the field makes extra enable calls do nothing and gives the next disable a
			// fresh lock.
			sLock = null;
		}
	}
}
