/*
 * Turns a ringing phone-state broadcast into message 1 on VideoPlayer's shared message handler;
 * any other state sends nothing.
 */
package com.mibetro.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Tells the player of an incoming call (message 1).
 */
public class PhoneStateReceiver extends BroadcastReceiver {
	private VideoPlayer player = null;

	public PhoneStateReceiver(VideoPlayer player) {
		this.player = player;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing state extra is null, which the constant-first equals turns into false rather
		// than an exception.
		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
			VideoPlayer.getMessageHandler().sendEmptyMessage(1);
		}
	}
}
