package com.velvotro.vr.phonestate;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class PhoneStateService extends Service {

	private ALPhoneStateListener listener;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// PhoneStateReceiver starts this service; the start registers the listener as a bind does.
		onBind(intent);
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The listener registers on the first start or bind only. The null check stops a second
		// registration, and returning null gives binders no interface.
		if (listener == null) {
			listener = new ALPhoneStateListener();
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			telephonyManager.listen(listener,
					PhoneStateListener.LISTEN_CALL_STATE);
		}
		// we do not bind anything
		return null;
	}
}
