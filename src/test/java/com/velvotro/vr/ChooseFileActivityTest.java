/*
 * Drives the file chooser screen under Robolectric against a real folder on the shadow external
 * storage. Each test starts RecordService through AppHost and creates files in the recordings
 * folder. It then launches ChooseFileActivity and acts through its list, context menu and options
 * menu. It checks the list texts, the started intents, toasts, files on disk and preferences. The
 * context-menu helpers take the latest AlertDialog as the menu on screen. The update tests point
 * the update_url preference at a local HTTP server before launching.
 */
package com.velvotro.vr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ChooseFileActivityTest {

	private File mFolder;
	private SharedPreferences mPreferences;

	@Before
	public void setUp() {
		// RecordService has to be created and bound before any activity starts, as AppHost
		// arranges. The same call also mounts external storage and installs the test media store.
		AppHost.startRecordService();
		mFolder = new File(Environment.getExternalStorageDirectory(), ChooseFileActivity.TARGET_FOLDER_NAME);
		mPreferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private static String path(ChooseFileActivity activity) {
		return ((TextView) activity.findViewById(R.id.path)).getText().toString();
	}

	/**
	 * Every mkdirs and createNewFile call is asserted, so the folder must not exist yet and each
	 * name must be new. A test can therefore call this only once, before anything else creates the
	 * folder.
	 */
	private ChooseFileActivity launchWith(String... names) throws Exception {
		assertTrue(mFolder.mkdirs());
		for (final String name : names) {
			assertTrue(new File(mFolder, name).createNewFile());
		}
		return Robolectric.setupActivity(ChooseFileActivity.class);
	}

	/** Long-presses the row at this position and picks the context-menu entry with this title. */
	private static void contextItem(ChooseFileActivity activity, int position, int titleRes) {
		final ListView files = (ListView) activity.findViewById(R.id.files);
		// Posted main-looper work runs first so the list has laid-out child views. getChildAt
		// counts visible rows, and position 0 is the back entry.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(files.showContextMenuForChild(files.getChildAt(position)));
		choose(activity, titleRes);
	}

	/** Picks the entry with this title from the context menu on screen. */
	private static void choose(ChooseFileActivity activity, int titleRes) {
		// The entries of this dialog are matched by the title text they display, not by menu id.
		final AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		final ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (items.getItem(i).toString().equals(activity.getString(titleRes))) {
				shadowOf(menu).clickOnItem(i);
				return;
			}
		}
		// Reached only when no entry matched, so a missing menu entry is reported with its title
		// instead of failing later on a null click.
		fail("no context entry " + activity.getString(titleRes));
	}

	private static void pick(ChooseFileActivity activity, int titleRes) {
		// menuItem returns null for an entry that is not offered. onOptionsItemSelected must also
		// report that it handled the item.
		assertTrue(activity.onOptionsItemSelected(AppHost.menuItem(activity, titleRes)));
	}

	@Test
	public void browsesTheRecordingsFolder() throws Exception {
		assertTrue(new File(mFolder, "b").mkdirs());
		for (final String name : new String[] { "z.3gp", "a.wav", "c.mp3", "A.mp3", "notes.txt" }) {
			assertTrue(new File(mFolder, name).createNewFile());
		}
		final ActivityController<ChooseFileActivity> controller = Robolectric.buildActivity(ChooseFileActivity.class).setup();
		final ChooseFileActivity activity = controller.get();
		final ListView files = (ListView) activity.findViewById(R.id.files);

		assertEquals(mFolder.getAbsolutePath(), path(activity));
		// The folder holds a subfolder, four recordings and notes.txt. The expected list leaves
		// out the text file, starts with the back entry and puts the folder before the files in
		// the order given.
		assertEquals(Arrays.asList("/..", "b", "A.mp3", "c.mp3", "a.wav", "z.3gp"), AppHost.entries(activity));
		// Position 1 is folder b, so tapping it descends into b, which shows only the back entry.
		// Tapping position 0 then returns to the parent folder.
		files.performItemClick(null, 1, 1);
		assertEquals(new File(mFolder, "b").getAbsolutePath(), path(activity));
		assertEquals(Arrays.asList("/.."), AppHost.entries(activity));
		files.performItemClick(null, 0, 0);
		assertEquals(mFolder.getAbsolutePath(), path(activity));

		// A file created after launch is expected to appear after a pause and resume, so resuming
		// must read the folder again.
		assertTrue(new File(mFolder, "new.3gp").createNewFile());
		controller.pause().resume();
		assertTrue(AppHost.entries(activity).contains("new.3gp"));
	}

	@Test
	public void tapOffersPlayInTheContextMenuWhenOptionsAreShown() throws Exception {
		mPreferences.edit().putBoolean("show_options", true).commit();
		final ChooseFileActivity activity = launchWith("memo.3gp");
		final ListView files = (ListView) activity.findViewById(R.id.files);
		shadowOf(Looper.getMainLooper()).idle();
		// With show_options on, tapping a recording starts nothing by itself. The play entry of
		// the menu it opens starts RecordActivity with the file's absolute path in the path extra.
		files.performItemClick(files.getChildAt(1), 1, 1);
		assertNull(shadowOf(activity).peekNextStartedActivity());
		choose(activity, R.string.play);
		final Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals(RecordActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(new File(mFolder, "memo.3gp").getAbsolutePath(), play.getStringExtra("path"));
	}

	@Test
	public void showsDatesInTheChosenPatternButNotOnTheBackEntry() throws Exception {
		// With a day-first pattern, the row shows the file's modification day formatted with that
		// same pattern. The back entry at row 0 has no date view at all.
		mPreferences.edit().putBoolean("show_date", true).putString("date_format_american", "dd.MM.yyyy").commit();
		assertTrue(mFolder.mkdirs());
		final File memo = new File(mFolder, "memo.3gp");
		assertTrue(memo.createNewFile());
		assertTrue(memo.setLastModified(new SimpleDateFormat("dd.MM.yyyy").parse("24.12.2009").getTime()));
		final ChooseFileActivity activity = Robolectric.setupActivity(ChooseFileActivity.class);
		final ListAdapter rows = ((ListView) activity.findViewById(R.id.files)).getAdapter();
		assertNull(rows.getView(0, null, null).findViewById(R.id.row_date));
		assertEquals("24.12.2009", ((TextView) rows.getView(1, null, null).findViewById(R.id.row_date)).getText().toString());

		// The same adapter drops the date view once show_date is turned off. This shows the
		// preference is read again when rows are built, not only at launch.
		mPreferences.edit().putBoolean("show_date", false).commit();
		assertNull(rows.getView(1, null, null).findViewById(R.id.row_date));
	}

	@Test
	public void toastsWhenTheFolderCannotBeMade() throws Exception {
		// A path under a regular file can never become a folder, so creating the recordings folder
		// fails. A toast asks for the card to be mounted, and the path line still shows the
		// intended location.
		final File notAFolder = File.createTempFile("storage", ".txt");
		ShadowEnvironment.setExternalStorageDirectory(new File(notAFolder, "sdcard").toPath());
		final ChooseFileActivity activity = Robolectric.setupActivity(ChooseFileActivity.class);
		assertEquals("Your SD Card might not be mounted. Please do so.", ShadowToast.getTextOfLatestToast());
		assertEquals(new File(notAFolder, "sdcard").getAbsolutePath(), path(activity));
	}

	@Test
	public void collapsesTheAdWhenNoneLoads() throws Exception {
		final ChooseFileActivity activity = launchWith();
		final View madView = activity.findViewById(R.id.madad);
		assertEquals(View.GONE, madView.getVisibility());
		assertEquals(0, madView.getLayoutParams().height);
	}

	private static void rename(AlertDialog dialog, String name) {
		((EditText) dialog.findViewById(R.id.renameEditText)).setText(name);
		((Button) dialog.findViewById(R.id.renameButton)).performClick();
	}

	@Test
	public void renamesARecording() throws Exception {
		// memo.3gp and old.3gp exist at launch, while b and b/x.3gp are added afterwards. The list
		// has not been reread yet, so memo.3gp is still at position 1.
		final ChooseFileActivity activity = launchWith("memo.3gp", "old.3gp");
		assertTrue(new File(mFolder, "b").mkdir());
		assertTrue(new File(mFolder, "b/x.3gp").createNewFile());
		contextItem(activity, 1, R.string.rename);
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Renaming to a name that is already taken keeps the dialog open and leaves the file as it
		// was. A free name renames the file, keeps the .3gp extension and rereads the list, which
		// now also shows folder b.
		rename(dialog, "old");
		assertTrue(dialog.isShowing());
		assertTrue(new File(mFolder, "memo.3gp").exists());
		rename(dialog, "talk");
		assertTrue(new File(mFolder, "talk.3gp").exists());
		assertEquals(Arrays.asList("/..", "b", "old.3gp", "talk.3gp"), AppHost.entries(activity));
		assertEquals(4, ((ListView) activity.findViewById(R.id.files)).getCount());

		((ListView) activity.findViewById(R.id.files)).performItemClick(null, 1, 1);
		contextItem(activity, 1, R.string.rename);
		rename(ShadowAlertDialog.getLatestAlertDialog(), "y");
		assertTrue(new File(mFolder, "b/y.3gp").exists());
	}

	@Test
	public void deletesARecording() throws Exception {
		final ChooseFileActivity activity = launchWith("memo.3gp");
		// Deleting removes the file from disk and from the list, leaving only the back entry.
		contextItem(activity, 1, R.string.delete);
		assertFalse(new File(mFolder, "memo.3gp").exists());
		assertEquals(Arrays.asList("/.."), AppHost.entries(activity));
	}

	@Test
	public void sendsARecording() throws Exception {
		final ChooseFileActivity activity = launchWith("memo.3gp");
		contextItem(activity, 1, R.string.send_file);
		final Intent chooser = shadowOf(activity).getNextStartedActivity();
		// The started intent is a chooser that wraps ACTION_SEND. Its stream extra is the
		// recording's file URI.
		final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.parse("file://" + new File(mFolder, "memo.3gp")), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void setsARecordingAsRingtone() throws Exception {
		assertTrue(mFolder.mkdirs());
		// The file gets real content so its bytes can be read back through the media store row
		// that the app creates.
		Files.write(new File(mFolder, "memo.3gp").toPath(), "memo".getBytes());
		final ChooseFileActivity activity = Robolectric.setupActivity(ChooseFileActivity.class);
		contextItem(activity, 1, R.string.set_ringtone);
		// Setting the ringtone inserts the file into the test media store and makes that row's URI
		// the default ringtone. The type and the bytes are then served by that provider.
		final Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE);
		assertEquals("audio/3gpp", activity.getContentResolver().getType(ringtone));
		try (InputStream in = activity.getContentResolver().openInputStream(ringtone)) {
			assertEquals("memo", new String(in.readAllBytes()));
		}
		assertEquals(activity.getString(R.string.ringtone_set), ShadowToast.getTextOfLatestToast());
		// The test media store refuses a second row for the same _data. A repeated set must
		// therefore find and reuse the existing row, which leaves the ringtone URI unchanged.
		contextItem(activity, 1, R.string.set_ringtone);
		assertEquals(ringtone, RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void opensPreferencesAboutHelpAndFeedbackFromTheMenu() throws Exception {
		final ChooseFileActivity activity = launchWith();
		pick(activity, R.string.preferences);
		assertEquals(PreferencesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		pick(activity, R.string.about);
		assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// Help opens a dialog showing the chooser help text, and its OK button closes it.
		pick(activity, R.string.help);
		final AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.choose_file_help1), ((TextView) help.findViewById(R.id.choose_file_help1)).getText().toString());
		help.findViewById(R.id.choose_file_ok).performClick();
		assertFalse(help.isShowing());

		pick(activity, R.string.feedback);
		// Feedback also goes through a chooser, which wraps an ACTION_SEND intent carrying an
		// address in EXTRA_EMAIL.
		final Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("feedback@recorder.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	@Test
	public void offersTheVoteOnceOnAFreshInstall() throws Exception {
		final ChooseFileActivity activity = launchWith();
		// Launching with empty preferences stores 14 under installVersionKey and offers the vote
		// entry.
		assertEquals(14, mPreferences.getInt("installVersionKey", 0));
		pick(activity, R.string.vote);
		// Even the dislike answer shows the thank-you toast and sets voted. After that, a newly
		// launched activity offers no vote entry.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dislike_button).performClick();
		assertEquals(activity.getString(R.string.thx_for_voting), ShadowToast.getTextOfLatestToast());
		assertTrue(mPreferences.getBoolean("voted", false));
		assertNull(AppHost.menuItem(Robolectric.setupActivity(ChooseFileActivity.class), R.string.vote));
	}

	@Test
	public void offersTheMarketOnlyWhenAMarketAppResolves() throws Exception {
		// When no app resolves the market details intent, that menu entry is left out. Once a
		// ResolveInfo is registered for it, the details entry and the ad-free entry each open
		// their market URI.
		assertNull(AppHost.menuItem(launchWith(), R.string.goto_market));
		final Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.velvotro.vr"));
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(market, new ResolveInfo());
		final ChooseFileActivity activity = Robolectric.setupActivity(ChooseFileActivity.class);
		pick(activity, R.string.goto_market);
		assertEquals(market.getData(), shadowOf(activity).getNextStartedActivity().getData());
		pick(activity, R.string.get_ad_free);
		assertEquals(Uri.parse("market://details?id=com.velvotro.vraf"), shadowOf(activity).getNextStartedActivity().getData());
	}

	private HttpServer serve(byte[] body) throws Exception {
		// Port 0 takes any free port on the loopback address. The port actually bound goes into
		// update_url, so the activity's update check fetches this body.
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/update2.txt", exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		mPreferences.edit().putString("update_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/update2.txt").commit();
		return server;
	}

	@Test
	public void showsTheUpdateDialogWhenTheServerSaysTrue() throws Exception {
		// The body is the stub update file. The dialog's positive button then opens a store page.
		final HttpServer server = serve(Files.readAllBytes(Paths.get("stubs/update-server/update2.txt")));
		try {
			final ChooseFileActivity activity = launchWith();
			final MaterialDialog dialog = AppHost.awaitUpdateDialog(10000);
			assertEquals(activity.getString(R.string.update_title), dialog.getTitleView().getText().toString());
			dialog.getActionButton(DialogAction.POSITIVE).performClick();
			assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.velvotro.voicerecorder"),
					shadowOf(activity).getNextStartedActivity().getData());
		} finally {
			// The server is stopped in finally so that a failed assertion does not leave the port
			// bound for later tests.
			server.stop(0);
		}
	}

	@Test
	public void showsNoUpdateDialogForAnyOtherAnswer() throws Exception {
		// A bare true line is not an answer that shows the dialog, so none appears within 1.5
		// seconds.
		final HttpServer server = serve("true\n".getBytes());
		try {
			launchWith();
			assertNull(AppHost.awaitUpdateDialog(1500));
		} finally {
			server.stop(0);
		}
	}
}
