package com.velvotro.vr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.velvotro.vr.beans.DataFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app in its host, Robolectric, doing only the host's part: external storage mounted,
 * a media store that takes a legacy app's file paths, RecordService created, started and bound the
 * way Android would (Robolectric creates no service on bindService), then the launcher
 * ChooseFileActivity through its lifecycle, printing what its screen shows.
 * Run it with: mvn -q test -Dtest=AppHost [-Dupdate_url=...]
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

	/** The device's media store as a pre-Q app sees it: a row names its file in _data, one row a file. */
	public static class LegacyMediaStore extends ContentProvider {
		private final List<ContentValues> mRows = new ArrayList<ContentValues>();

		public boolean onCreate() {
			return true;
		}

		public Uri insert(Uri uri, ContentValues values) {
			if (id(values.getAsString(MediaStore.MediaColumns.DATA)) > 0) {
				return null;
			}
			mRows.add(values);
			return ContentUris.withAppendedId(uri, mRows.size());
		}

		private int id(String data) {
			for (int i = 0; i < mRows.size(); i++) {
				if (mRows.get(i).getAsString(MediaStore.MediaColumns.DATA).equals(data)) {
					return i + 1;
				}
			}
			return 0;
		}

		private ContentValues row(Uri uri) {
			return mRows.get((int) ContentUris.parseId(uri) - 1);
		}

		public String getType(Uri uri) {
			return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE);
		}

		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open(new File(row(uri).getAsString(MediaStore.MediaColumns.DATA)),
					ParcelFileDescriptor.MODE_READ_ONLY);
		}

		/** Answers the app's one lookup, _id by "_data=?". */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			final MatrixCursor cursor = new MatrixCursor(projection);
			if (id(args[0]) > 0) {
				cursor.addRow(new Object[] { id(args[0]) });
			}
			return cursor;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}
	}

	public static RecordService startRecordService() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
		final Application app = RuntimeEnvironment.getApplication();
		final RecordService service = Robolectric.buildService(RecordService.class).create().startCommand(0, 1).get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RecordService.class),
				service.onBind(null));
		return service;
	}

	/** The options-menu entry with this title, as the window builds the menu, or null when not offered. */
	public static MenuItem menuItem(Activity activity, int titleRes) {
		final Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().equals(activity.getString(titleRes))) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	/** The texts of the file list's entries, top to bottom. */
	public static List<String> entries(ChooseFileActivity activity) {
		final ListView files = (ListView) activity.findViewById(R.id.files);
		final List<String> texts = new ArrayList<String>();
		for (int i = 0; i < files.getAdapter().getCount(); i++) {
			texts.add(((DataFile) files.getItemAtPosition(i)).text);
		}
		return texts;
	}

	/** Runs the main looper until the update check's dialog shows or the time is up. */
	public static MaterialDialog awaitUpdateDialog(long millis) throws InterruptedException {
		for (final long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
			final Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog instanceof MaterialDialog) {
				return (MaterialDialog) dialog;
			}
		}
		return null;
	}

	@Test
	public void start() throws InterruptedException {
		final String updateUrl = System.getProperty("update_url");
		if (updateUrl != null) {
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
					.putString("update_url", updateUrl).commit();
		}
		startRecordService();
		final ChooseFileActivity activity = Robolectric.setupActivity(ChooseFileActivity.class);
		System.out.println(((TextView) activity.findViewById(R.id.path)).getText());
		for (final String entry : entries(activity)) {
			System.out.println("  " + entry);
		}
		final MaterialDialog update = awaitUpdateDialog(2000);
		if (update != null) {
			System.out.println("[" + update.getTitleView().getText() + "] " + update.getContentView().getText() + " ("
					+ update.getActionButton(DialogAction.POSITIVE).getText() + ")");
		}
	}
}
