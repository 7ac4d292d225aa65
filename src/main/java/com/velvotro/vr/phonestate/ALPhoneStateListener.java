/*
 * Logs call-state changes from the telephony service at debug level, one message per known state.
 * The incoming number is not used, and any other state value falls through the switch without
 * logging.
 */
package com.velvotro.vr.phonestate;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

public class ALPhoneStateListener extends PhoneStateListener {

	private static String TAG = ALPhoneStateListener.class.getSimpleName();

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		super.onCallStateChanged(state, incomingNumber);

		switch (state) {
		case TelephonyManager.CALL_STATE_IDLE:
			Log.d(TAG, "not calling");
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK:
			Log.d(TAG, "calling");
			break;
		case TelephonyManager.CALL_STATE_RINGING:
			Log.d(TAG, "ringing");
			break;
		}
	}
}
