/*
 * Starts PhoneStateService for every broadcast it receives, whatever the action, so the call-state
 * listener gets registered. Repeated starts reach the one running service.
 */
package com.velvotro.vr.phonestate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PhoneStateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		Intent serviceIntent = new Intent(context, PhoneStateService.class);
		context.startService(serviceIntent);
	}

}
