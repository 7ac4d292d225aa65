/*
 * Exercises the recorder screen and the RecordService behind it under Robolectric, covering
 * playback, recording, naming and paths. setUp starts the service through AppHost, creates the
 * recordings folder and gives every shadow media source a fixed length. Tests launch
 * RecordActivity with an intent, press its buttons while idling the main looper, and read the
 * service's private player and recorder by reflection. The screen keeps its state in static fields
 * and runs counter threads. The After method therefore resets those fields and joins the threads,
 * so one test cannot leak into the next.
 */
package com.velvotro.vr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class RecordActivityTest {

	/**
	 * 125400 ms is 2 minutes and 5.4 seconds, which the seek bar turns into a maximum of 125 + 1 =
	 * 126.
	 */
	private static final int DURATION = 125400;

	private RecordService mService;
	private File mFolder;
	private SharedPreferences mPreferences;

	@Before
	public void setUp() {
		mService = AppHost.startRecordService();
		mFolder = new File(Environment.getExternalStorageDirectory(), ChooseFileActivity.TARGET_FOLDER_NAME);
		assertTrue(mFolder.mkdirs());
		mPreferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// Every data source reports this duration and no preparation delay, so even empty files
		// prepare and report a length.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
	}

	/** The recorder screen keeps its state in static fields; its counter threads end with mRunThread. */
	@After
	public void resetRecorderStatics() throws InterruptedException {
		// Setting mRunThread to false is what lets the counter threads leave their loop, so the
		// joins below can return. The other flags are cleared so the next test does not start in a
		// playing, recording or pausing state.
		for (final String flag : new String[] { "mIsPlaying", "mIsRecording", "mIsPausing", "mRunThread", "mCount" }) {
			ReflectionHelpers.setStaticField(RecordActivity.class, flag, false);
		}
		ReflectionHelpers.setStaticField(RecordActivity.class, "mSeconds", -1);
		ReflectionHelpers.setStaticField(RecordActivity.class, "mMinutes", 0);
		for (final Thread thread : countThreads()) {
			thread.join();
		}
	}

	private static List<Thread> countThreads() {
		// Counter threads are found by thread name across the whole JVM, since the test holds no
		// reference to them.
		return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().equals("AL VR CountThread"))
				.collect(Collectors.toList());
	}

	private RecordActivity launch(Intent intent) {
		final RecordActivity activity = Robolectric.buildActivity(RecordActivity.class, intent).setup().get();
		// Idling runs the work posted during setup, such as the service connection callback,
		// before the test inspects anything.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private MediaPlayer player() {
		// Reads the service's private player field. It is null when no player is held, as after
		// stop.
		return ReflectionHelpers.getField(mService, "mMediaPlayer");
	}

	private ShadowMediaPlayer.State playerState() {
		return shadowOf(player()).getState();
	}

	private static void click(RecordActivity activity, int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int image(RecordActivity activity, int id) {
		// Identifies the button's current image by the drawable resource it was created from.
		return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static String time(RecordActivity activity) {
		return ((TextView) activity.findViewById(R.id.new_record_time)).getText().toString();
	}

	/** Runs the main looper until the counter shows this text or the time is up. */
	private static boolean awaitTime(RecordActivity activity, String text) throws InterruptedException {
		// Polls for up to three seconds, because the counter is driven by a separate thread rather
		// than by the test.
		for (final long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (time(activity).equals(text)) {
				return true;
			}
		}
		return false;
	}

	private static void setName(RecordActivity activity, String name) {
		((EditText) activity.findViewById(R.id.new_record_name)).setText(name);
	}

	@Test
	public void playsATappedRecordingUntilItsEnd() throws Exception {
		assertTrue(new File(mFolder, "memo.3gp").createNewFile());
		final ChooseFileActivity chooser = Robolectric.setupActivity(ChooseFileActivity.class);
		((ListView) chooser.findViewById(R.id.files)).performItemClick(null, 1, 1);
		final RecordActivity activity = launch(shadowOf(chooser).getNextStartedActivity());

		assertEquals(ShadowMediaPlayer.State.STARTED, playerState());
		assertEquals(DataSource.toDataSource(new File(mFolder, "memo.3gp").getAbsolutePath()), shadowOf(player()).getDataSource());
		assertFalse(player().isLooping());
		assertEquals("memo.3gp", ((EditText) activity.findViewById(R.id.new_record_name)).getText().toString());
		// When opened with a path, the screen shows no record button and fills the name field with
		// the file's name.
		assertNull(activity.findViewById(R.id.record_button));
		// DURATION / 1000 + 1 = 125 + 1 = 126, so the bar is measured in whole seconds.
		assertEquals(DURATION / 1000 + 1, ((SeekBar) activity.findViewById(R.id.recorder_seekbar)).getMax());
		assertTrue(awaitTime(activity, "00:01"));

		// Advancing the looper clock by the whole duration reaches the end of playback. Without
		// looping, the player returns to IDLE, the counter shows 00:00, and play and stop show
		// their idle images.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
		assertEquals(ShadowMediaPlayer.State.IDLE, playerState());
		assertEquals("00:00", time(activity));
		assertEquals(R.drawable.cm_play, image(activity, R.id.play_record_button));
		assertEquals(R.drawable.stop_inactive, image(activity, R.id.stop_record_button));
	}

	@Test
	public void pausesResumesStopsAndPlaysAgainInALoop() throws Exception {
		// With repeat_playback on, the player loops. The play button toggles between pause and
		// resume, stop drops the player to null, and pressing play afterwards creates a new player
		// and shows the pause image.
		mPreferences.edit().putBoolean("repeat_playback", true).commit();
		assertTrue(new File(mFolder, "memo.3gp").createNewFile());
		final RecordActivity activity = launch(new Intent().putExtra("path", new File(mFolder, "memo.3gp").getAbsolutePath()));
		assertEquals(ShadowMediaPlayer.State.STARTED, playerState());
		assertTrue(player().isLooping());

		click(activity, R.id.play_record_button);
		assertEquals(ShadowMediaPlayer.State.PAUSED, playerState());
		click(activity, R.id.play_record_button);
		assertEquals(ShadowMediaPlayer.State.STARTED, playerState());
		click(activity, R.id.play_record_button);
		assertEquals(ShadowMediaPlayer.State.PAUSED, playerState());
		click(activity, R.id.stop_record_button);
		assertNull(player());
		click(activity, R.id.play_record_button);
		assertEquals(ShadowMediaPlayer.State.STARTED, playerState());
		assertEquals(R.drawable.pause, image(activity, R.id.play_record_button));
	}

	@Test
	public void opensAnAudioFileFromAnotherApp() throws Exception {
		assertTrue(new File(mFolder, "memo.wav").createNewFile());
		// resolveActivity must choose RecordActivity for a VIEW of an audio file URI. The screen
		// then plays that file's path.
		final Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(mFolder, "memo.wav")), "audio/*");
		assertEquals(RecordActivity.class.getName(),
				RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name);
		launch(view);
		assertEquals(ShadowMediaPlayer.State.STARTED, playerState());
		assertEquals(DataSource.toDataSource(new File(mFolder, "memo.wav").getAbsolutePath()), shadowOf(player()).getDataSource());
	}

	/** A player that refuses to prepare its file. */
	@Implements(MediaPlayer.class)
	public static class UnpreparablePlayer extends ShadowMediaPlayer {
		@Implementation
		protected void prepare() {
			throw new IllegalStateException("not prepared");
		}
	}

	@Test
	@Config(shadows = UnpreparablePlayer.class)
	public void reportsAFileThatCannotBePrepared() throws Exception {
		assertTrue(new File(mFolder, "memo.3gp").createNewFile());
		// Sanitizing maps this path onto external storage, to the file created above. The failed
		// prepare gives the error toast and leaves the play image in place.
		final RecordActivity activity = launch(new Intent().putExtra("path", "/alvoicerecorder/memo.3gp"));
		assertEquals("Error while playing file please send us feedback", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.cm_play, image(activity, R.id.play_record_button));
	}

	@Test
	public void seekBarAndCounterShowMinutesAndSeconds() throws Exception {
		assertTrue(new File(mFolder, "memo.3gp").createNewFile());
		final RecordActivity activity = launch(new Intent().putExtra("path", "/alvoicerecorder/memo.3gp"));
		final SeekBar seekBar = (SeekBar) activity.findViewById(R.id.recorder_seekbar);
		// Dragging to 125 seconds shows 125 / 60 = 2 minutes and 125 % 60 = 5 seconds, that is
		// 02:05. After idling, the player has moved to 125 × 1000 = 125000 ms.
		seekBar.setProgress(125);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 125, true);
		assertEquals("02:05", time(activity));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(125000, player().getCurrentPosition());

		// Moving back to 119 seconds shows 01:59, and because playback continues the counter
		// reaches 02:00 within the polling time.
		seekBar.setProgress(119);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 119, true);
		assertEquals("01:59", time(activity));
		assertTrue(awaitTime(activity, "02:00"));
	}

	@Test
	public void recordsA3gpUnderTheNextFreeNameAndKeepsItOnOk() throws Exception {
		// record1.3gp already exists, so the proposed default name moves on to record2.
		assertTrue(new File(mFolder, "record1.3gp").createNewFile());
		final RecordActivity activity = launch(new Intent());
		assertEquals("record2", ((EditText) activity.findViewById(R.id.new_record_name)).getText().toString());

		click(activity, R.id.record_button);
		final MediaRecorder recorder = ReflectionHelpers.getField(mService, "mMediaRecorder");
		final File record = new File(mFolder, "record2.3gp");
		assertEquals(record.getAbsolutePath(), shadowOf(recorder).getOutputPath());
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
		assertEquals(R.drawable.record_active, image(activity, R.id.record_button));
		// createNewFile succeeding shows the shadow recorder wrote no file. The file is created
		// here so that playback and the final existence check have one.
		assertTrue(record.createNewFile());
		click(activity, R.id.stop_record_button);
		assertEquals(R.drawable.cm_record, image(activity, R.id.record_button));

		click(activity, R.id.play_record_button);
		assertEquals(DataSource.toDataSource(record.getAbsolutePath()), shadowOf(player()).getDataSource());
		// Playing back after a recording runs exactly one counter thread.
		assertEquals(1, countThreads().size());
		// Pressing record again leaves the service holding the same recorder object. OK then
		// finishes the screen and keeps the file.
		click(activity, R.id.record_button);
		assertTrue(recorder == ReflectionHelpers.getField(mService, "mMediaRecorder"));
		click(activity, R.id.ok_record_button);
		assertTrue(activity.isFinishing());
		assertTrue(record.exists());
	}

	@Test
	public void cancelDeletesTheNewRecording() throws Exception {
		final RecordActivity activity = launch(new Intent());
		click(activity, R.id.record_button);
		// The file is created by hand so that cancel has a recording on disk to delete.
		assertTrue(new File(mFolder, "record1.3gp").createNewFile());
		click(activity, R.id.cancel_record_button);
		assertTrue(activity.isFinishing());
		assertFalse(new File(mFolder, "record1.3gp").exists());
	}

	@Test
	public void refusesEmptyNamesAndNamesWithSeparators() throws Exception {
		final RecordActivity activity = launch(new Intent());
		// Empty names, and names containing - _ \ : ; , or ., are each refused with the filename
		// error toast before any recorder is created.
		for (final String name : new String[] { "", "a-b", "a_b", "a\\b", "a:b", "a;b", "a,b", "a.b" }) {
			setName(activity, name);
			click(activity, R.id.record_button);
			assertEquals(name, activity.getString(R.string.filename_error), ShadowToast.getTextOfLatestToast());
			assertNull(name, ReflectionHelpers.getField(mService, "mMediaRecorder"));
		}
	}

	@Test
	public void namesNewRecordingsByDateWhenAsked() throws Exception {
		// The pattern MMddyyyyhhmmss gives 2 + 2 + 4 + 2 + 2 + 2 = 14 digits.
		mPreferences.edit().putString("default_name_format", "MMddyyyyhhmmss").commit();
		final RecordActivity activity = launch(new Intent());
		assertTrue(((EditText) activity.findViewById(R.id.new_record_name)).getText().toString().matches("\\d{14}"));
	}

	@Test
	public void recordsAWavFileWithAMatchingHeader() throws Exception {
		// record_as_wav makes the service record WAV at 22050 Hz. The source hands out 3000 bytes
		// counting upward and then reports 0 bytes read. It is synchronized because the recorder's
		// background thread reads it.
		mPreferences.edit().putBoolean("record_as_wav", true).putString("sample_rate", "22050 Hz").commit();
		final byte[] samples = new byte[3000];
		for (int i = 0; i < samples.length; i++) {
			samples[i] = (byte) i;
		}
		final ByteBuffer source = ByteBuffer.wrap(samples);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public synchronized int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				final int read = Math.min(size, source.remaining());
				source.get(data, offset, read);
				return read;
			}
		});
		final RecordActivity activity = launch(new Intent());
		setName(activity, "memo");
		click(activity, R.id.record_button);
		// Waits until the source is drained; stop then joins the writer thread, so all 3000 bytes
		// reach the file.
		while (source.hasRemaining()) {
			Thread.sleep(10);
		}
		click(activity, R.id.stop_record_button);

		final byte[] wav = Files.readAllBytes(new File(mFolder, "memo.wav").toPath());
		final ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF", new String(wav, 0, 4));
		// The RIFF size is 36 + 3000 = 3036: the header bytes that follow the size field, plus the
		// data.
		assertEquals(36 + samples.length, header.getInt(4));
		assertEquals("WAVEfmt ", new String(wav, 8, 8));
		// Offsets 20 to 34 hold PCM format 1, 2 channels, 22050 Hz, a byte rate of 22050 × 2
		// channels × 2 bytes = 88200, a 4-byte block and 16 bits per sample.
		assertEquals(1, header.getShort(20));
		assertEquals(2, header.getShort(22));
		assertEquals(22050, header.getInt(24));
		assertEquals(22050 * 2 * 2, header.getInt(28));
		assertEquals(4, header.getShort(32));
		assertEquals(16, header.getShort(34));
		assertEquals("data", new String(wav, 36, 4));
		// The data size of 3000 sits at offset 40, and the samples follow byte for byte from
		// offset 44.
		assertEquals(samples.length, header.getInt(40));
		assertTrue(Arrays.equals(samples, Arrays.copyOfRange(wav, 44, wav.length)));
	}

	@Test
	public void choosesTheWavSampleRateFromThePreference() throws Exception {
		mPreferences.edit().putBoolean("record_as_wav", true).commit();
		for (final String rate : new String[] { "11025 Hz", "22050 Hz", "44100 Hz", "8000 Hz" }) {
			mPreferences.edit().putString("sample_rate", rate).commit();
			// prepareRecord already writes the header, so offset 24 can be read without recording.
			// Each prepare is followed by a release before the next rate writes rate.wav again.
			assertTrue(mService.prepareRecord("/alvoicerecorder/rate"));
			final byte[] wav = Files.readAllBytes(new File(mFolder, "rate.wav").toPath());
			mService.release();
			// 8000 Hz is not one of the offered entries, so the header is expected to hold 11025.
			// For the other rates the first five characters parse to the rate, for example "22050
			// Hz" to 22050.
			final int expected = rate.equals("8000 Hz") ? 11025 : Integer.parseInt(rate.substring(0, 5));
			assertEquals(rate, expected, ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN).getInt(24));
		}
	}

	@Test
	public void sanitizesPathsOntoExternalStorageWithTheChosenExtension() throws Exception {
		final String root = Environment.getExternalStorageDirectory().getAbsolutePath();
		final ChooseFileActivity chooser = Robolectric.setupActivity(ChooseFileActivity.class);
		// Relative and absolute paths both land under external storage, and a missing extension
		// becomes .3gp. Known extensions are kept in any letter case, and a path already under the
		// root is not prefixed twice. With record_as_wav on, both the service and the chooser add
		// .wav instead.
		assertEquals(root + "/a/b.3gp", mService.sanitizePath("a/b"));
		assertEquals(root + "/a/b.mp3", mService.sanitizePath("/a/b.mp3"));
		assertEquals(root + "/a/b.wav", mService.sanitizePath(root + "/a/b.wav"));
		assertEquals(root + "/a/B.WAV", mService.sanitizePath("/a/B.WAV"));
		assertEquals(root + "/a/b.3gp", chooser.sanitizePath("a/b"));
		assertEquals(root + "/a/B.WAV", chooser.sanitizePath("/a/B.WAV"));
		mPreferences.edit().putBoolean("record_as_wav", true).commit();
		assertEquals(root + "/a/b.wav", mService.sanitizePath("/a/b"));
		assertEquals(root + "/a/b.wav", chooser.sanitizePath("/a/b"));
	}

	@Test
	public void namesTheRecordingBySpeech() throws Exception {
		// Without an app resolving RECOGNIZE_SPEECH, the speech button is hidden. Once one is
		// registered, pressing the button asks for a result with the stt prompt, and the first
		// result returned becomes the name.
		assertEquals(View.GONE, launch(new Intent()).findViewById(R.id.stt).getVisibility());
		final Intent recognize = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(recognize, new ResolveInfo());
		final RecordActivity activity = launch(new Intent());
		click(activity, R.id.stt);
		final Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
		assertEquals(activity.getString(R.string.stt_text), asked.getStringExtra(RecognizerIntent.EXTRA_PROMPT));
		shadowOf(activity).receiveResult(asked, RecordActivity.RESULT_OK,
				new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("shopping", "shop"))));
		assertEquals("shopping", ((EditText) activity.findViewById(R.id.new_record_name)).getText().toString());
	}

	@Test
	public void opensItsOwnHelpAndThePreferencesFromTheMenu() throws Exception {
		final RecordActivity activity = launch(new Intent());
		activity.onOptionsItemSelected(AppHost.menuItem(activity, R.string.help));
		final AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
		// The recorder's help dialog reuses the chooser help layout ids but shows the record_help1
		// text.
		assertEquals(activity.getString(R.string.record_help1), ((TextView) help.findViewById(R.id.choose_file_help1)).getText().toString());
		help.findViewById(R.id.choose_file_ok).performClick();
		assertFalse(help.isShowing());
		activity.onOptionsItemSelected(AppHost.menuItem(activity, R.string.preferences));
		assertEquals(PreferencesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
