/*
 * Runs a bound service that owns one MediaPlayer for playback and one recorder for capture. The
 * recorder is a MediaRecorder writing 3GP or a WavRecorder, chosen by the record_as_wav
 * preference. Callers bind through LocalBinder to get the service object, then call the prepare,
 * start, pause, stop and release methods. Those methods return false rather than throw when the
 * needed player or recorder is absent. onStartCommand must run before the prepare and path
 * methods, because it loads the preferences they read and starts the tracker that onDestroy
 * dispatches and stops. Every path passes through sanitizePath, which places it under external
 * storage with an audio extension.
 */
package com.velvotro.vr;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.velvotro.vr.analytics.Analyticator;
import com.velvotro.vr.recorder.WavRecorder;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.io.IOException;

public class RecordService extends Service {

	private static final String TAG = "RecordService";

	private final IBinder mBinder = new LocalBinder();
	private MediaRecorder mMediaRecorder;
	private MediaPlayer mMediaPlayer;

	private WavRecorder mWavRecorder;
	/**
	 * Each prepareRecord sets this flag, and startRecord, stopRecord and release read it to pick
	 * which recorder they drive.
	 */
	private boolean mRecordAsWav;

	/**
	 * sanitizePath appends this extension when a path ends in none of .wav, .3gp or .mp3, and the
	 * value it last chose stays here.
	 */
	private String mFileFormat = ".3gp";

	private final GoogleAnalyticsTracker mTracker = GoogleAnalyticsTracker
			.getInstance();

	private SharedPreferences mSharedPreferences;

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "Received start id " + startId + ": " + intent);

		mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		mTracker.start(Analyticator.ANALYTICS_ID, this);
		// START_STICKY asks the system to recreate the service after it is killed and call
		// onStartCommand again, possibly with a null intent.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mTracker.dispatch();
		mTracker.stop();
	}

	public boolean preparePlay(String path) {
		// A player left by a failed prepare or by the end of a file is released before it is
		// replaced.
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
		}
		mMediaPlayer = new MediaPlayer();

		String actualPath = sanitizePath(path);

		// A data-source or prepare failure returns false, and the unprepared player stays in
		// mMediaPlayer.
		try {
			mMediaPlayer.setDataSource(actualPath);
		} catch (IllegalStateException e) {
			mTracker.trackPageView("/playstacktrace datasource");
			return false;
		} catch (IllegalArgumentException e) {
			mTracker.trackPageView("/playstacktrace datasource");
			return false;

		} catch (IOException e) {
			mTracker.trackPageView("/playstacktrace datasource");
			return false;
		}

		try {
			mMediaPlayer.prepare();
		} catch (IllegalStateException e) {
			mTracker.trackPageView("/playstacktrace prepare");
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			mTracker.trackPageView("/playstacktrace prepare");
			e.printStackTrace();
			return false;
		}
		// Looping follows the repeat_playback preference as it stands at prepare time, so a later
		// change takes effect only at the next preparePlay.
		mMediaPlayer.setLooping(mSharedPreferences.getBoolean(
				"repeat_playback", false));
		return true;
	}

	public boolean prepareRecord(String path) throws IOException {
		String state = Environment.getExternalStorageState();
		// Only a mounted, writable card passes. States such as read-only or shared reject the call
		// before any recorder is touched.
		if (!state.equals(Environment.MEDIA_MOUNTED)) {
			throw new IOException("SD Card is not mounted.  It is " + state
					+ ".");
		}

		// The recorders of an earlier prepareRecord are released before new ones replace them.
		if (mMediaRecorder != null) {
			mMediaRecorder.release();
		}
		if (mWavRecorder != null) {
			mWavRecorder.release();
		}
		mMediaRecorder = new MediaRecorder();
		mRecordAsWav = mSharedPreferences.getBoolean("record_as_wav", false);

		if (mRecordAsWav) {
			// The rate defaults to 11025 Hz, and the preference is matched by substring. "22050
			// Hz" gives 22050, "44100 Hz" gives 44100, and any other text keeps 11025.
			int sampleRate = 11025;

			String sampleRateString = mSharedPreferences.getString(
					"sample_rate", "11025 Hz");
			if (sampleRateString.contains("22050")) {
				sampleRate = 22050;
			} else if (sampleRateString.contains("44100")) {
				sampleRate = 44100;
			}

			mWavRecorder = new WavRecorder(true, 0, sampleRate,
					AudioFormat.CHANNEL_CONFIGURATION_STEREO,
					AudioFormat.ENCODING_PCM_16BIT);
		}

		String actualPath = sanitizePath(path);

		// Make sure the directory we plan to store the recording in exists
		File directory = new File(actualPath).getParentFile();
		// The short-circuit skips mkdirs when the directory already exists. mkdirs also creates
		// missing parents, and a false return from it means the directory could not be made.
		if (!directory.exists() && !directory.mkdirs()) {
			throw new IOException("Path to file could not be created.");
		}

		if (mRecordAsWav) {
			mWavRecorder.setOutputFile(actualPath);
			mWavRecorder.prepare();
		} else {
			// MediaRecorder needs this order: source, output format, encoder, file, then prepare.
			// Calling these out of order throws IllegalStateException.
			mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
			mMediaRecorder
					.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			mMediaRecorder
					.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
			mMediaRecorder.setOutputFile(actualPath);
			mMediaRecorder.prepare();
		}
		return true;
	}

	public boolean startPlay() {
		boolean rc;
		if (mMediaPlayer != null) {
			mMediaPlayer.start();
			mMediaPlayer
					.setOnCompletionListener(RecordActivity.completionListener);
			rc = true;
		} else {
			rc = false;
		}
		return rc;
	}

	public boolean startRecord() {
		boolean rc;
		if (mRecordAsWav) {
			if (mWavRecorder != null) {
				mWavRecorder.start();
				rc = true;
			} else {
				rc = false;
			}
		} else {
			if (mMediaRecorder != null) {
				mMediaRecorder.start();
				rc = true;
			} else {
				rc = false;
			}
		}
		return rc;
	}

	public boolean stopPlay() {
		boolean rc = false;
		if (mMediaPlayer != null) {
			try {
				// On success the player is released and nulled, so startPlay, pausePlay and the
				// position getters treat it as absent. If stop throws, the player is kept and
				// false is returned.
				mMediaPlayer.stop();
				mMediaPlayer.release();
				mMediaPlayer = null;
				rc = true;
			} catch (RuntimeException e) {
				mTracker.trackPageView("/runtime exception stopPlay()");
			}

		}
		return rc;
	}

	public boolean stopRecord() {
		boolean rc;
		if (mRecordAsWav) {
			if (mWavRecorder != null) {
				mWavRecorder.stop();
				rc = true;
			} else {
				rc = false;
			}
		} else {
			if (mMediaRecorder != null) {
				try {
					// stop throws a RuntimeException when no valid audio was captured, such as
					// right after start. The first catch takes its IllegalStateException subtype,
					// thrown for a recorder that was not started.
					mMediaRecorder.stop();
					rc = true;
				} catch (IllegalStateException e) {
					e.printStackTrace();
					rc = false;
					return rc;
				} catch (RuntimeException e) {
					mTracker.trackPageView("/runtime exception stopPlay()");
					return false;
				}

			} else {
				rc = false;
			}
		}
		return rc;
	}

	public boolean pausePlay() {
		boolean rc;
		if (mMediaPlayer != null) {
			// An already paused or finished player gives false, so the caller can tell whether
			// anything changed.
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.pause();
				rc = true;
			} else {
				rc = false;
			}
		} else {
			rc = false;
		}
		return rc;
	}

	public void release() {
		// Only the recorder of the kind last prepared is released. The player is released and
		// nulled in either case.
		if (mRecordAsWav) {
			if (mWavRecorder != null) {
				mWavRecorder.release();
			}
		} else {
			if (mMediaRecorder != null) {
				mMediaRecorder.release();
			}
		}
		if (mMediaPlayer != null) {

			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	public void resetMediaPlayer() {
		if (mMediaPlayer != null) {
			try {
				// reset returns the player to its idle state without releasing it, so it needs a
				// new data source and prepare before it can play again.
				mMediaPlayer.reset();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}

	public void deleteAudioFile(String path) {
		if (path != null) {
			// The path is sanitized the same way as for recording, so the name passed here must
			// resolve to the same full path, extension included.
			String actualPath = sanitizePath(path);
			try {
				File f = new File(actualPath);
				if (f.exists()) {
					f.delete();
				}
			} catch (Exception e) {
				Log.e(TAG, "e", e);
			}

		}

	}

	public int getAudioDuration() {
		// With no player this gives 0, while MediaPlayer itself reports -1 when a duration is not
		// available.
		return mMediaPlayer != null ? mMediaPlayer.getDuration() : 0;
	}

	public int getCurrentAudioPosition() {
		return mMediaPlayer != null ? mMediaPlayer.getCurrentPosition() : 0;
	}

	public void jumpToPosition(int msec) {
		if (mMediaPlayer != null) {
			try {
				mMediaPlayer.seekTo(msec);
			} catch (IllegalStateException ex) {
				mTracker.trackPageView("/state exception jumpToPosition()");
			}
		}
	}

	/**
	 * 
	 * Forces path to start in the external storage directory and end with
	 * the user preference file format
	 * 
	 */
	public String sanitizePath(String path) {
		// Example with external storage at /mnt/sdcard and WAV off: "rec/a" becomes "/rec/a", then
		// "/rec/a.3gp", then "/mnt/sdcard/rec/a.3gp". "/mnt/sdcard/x.wav" passes through
		// unchanged. A null path throws NullPointerException here.
		if (!path.startsWith("/")) {
			path = "/" + path;
		}

		if (!(path.toLowerCase().endsWith(".wav") || path.toLowerCase().endsWith(".3gp") || path
				.toLowerCase().endsWith(".mp3"))) {
			if (mSharedPreferences.getBoolean("record_as_wav", false)) {
				mFileFormat = ".wav";
			} else {
				mFileFormat = ".3gp";
			}
			path += mFileFormat;
		}

		if (!path.startsWith(Environment.getExternalStorageDirectory()
				.getAbsolutePath())) {
			path = Environment.getExternalStorageDirectory().getAbsolutePath()
					+ path;
		}

		return path;
	}

	public class LocalBinder extends Binder {
		/**
		 * This returns the running service itself, so a client in the same process calls its
		 * methods directly.
		 */
		public RecordService getService() {
			return RecordService.this;
		}
	}

}
