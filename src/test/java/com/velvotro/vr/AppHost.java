package com.velvotro.vr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.velvotro.vr.beans.DataFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the app in its host, Robolectric, doing only the host's part: external storage mounted,
 * RecordService created, started and bound the way Android would (Robolectric creates no service
 * on bindService), then the launcher ChooseFileActivity through its lifecycle, printing what its
 * screen shows. Run it with: mvn -q test -Dtest=AppHost
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

	public static RecordService startRecordService() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final Application app = RuntimeEnvironment.getApplication();
		final RecordService service = Robolectric.buildService(RecordService.class).create().startCommand(0, 1).get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RecordService.class),
				service.onBind(null));
		return service;
	}

	@Test
	public void start() {
		startRecordService();
		final ChooseFileActivity activity = Robolectric.setupActivity(ChooseFileActivity.class);
		System.out.println(((TextView) activity.findViewById(R.id.path)).getText());
		final ListView files = (ListView) activity.findViewById(R.id.files);
		for (int i = 0; i < files.getCount(); i++) {
			System.out.println("  " + ((DataFile) files.getItemAtPosition(i)).text);
		}
	}
}
