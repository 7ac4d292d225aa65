/*
 * Checks under Robolectric that a phone-state broadcast starts PhoneStateService, and that the
 * running service logs a ringing call state exactly once.
 */
package com.velvotro.vr.phonestate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PhoneStateTest {

	@Test
	public void logsCallStatesOnceAPhoneStateBroadcastStartedTheService() {
		final Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		// Delivers the queued broadcast on the main looper, so the service start it causes can be
		// checked next.
		shadowOf(Looper.getMainLooper()).idle();
		final Intent started = shadowOf(app).getNextStartedService();
		assertEquals(PhoneStateService.class.getName(), started.getComponent().getClassName());
		// Starts one service instance twice; the count of exactly one below checks that a repeated
		// start does not log each state twice.
		Robolectric.buildService(PhoneStateService.class, started).create().startCommand(0, 1).startCommand(0, 2);

		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ShadowLog.getLogsForTag("ALPhoneStateListener").stream().filter(log -> log.msg.equals("ringing")).count());
	}
}
