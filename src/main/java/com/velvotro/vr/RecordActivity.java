/*
 * Records audio into a named file on external storage, or plays back a file passed in through the
 * starting intent. All media work is done by a bound RecordService: onStart starts and binds it,
 * and in playback mode onServiceConnected starts playing and sizes the seek bar. The play, record
 * and pause flags, the button views and an mm:ss counter sit in static fields. These are shared by
 * the activity, the static completion listener and a background counter thread, which posts to a
 * Handler instead of setting views itself. Cancel deletes a new recording and finishes, and OK
 * finishes and releases the service.
 */
package com.velvotro.vr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velvotro.vr.analytics.Analyticator;
import com.google.ads.AdView;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import de.madvertise.android.sdk.MadvertiseView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * RecordActivity 
 * Record activity, is used to record a file or to play back a file given with an intent
 */
public class RecordActivity extends Activity implements MadvertiseView.MadvertiseViewCallbackListener {
	/*	
	 *	constants 
	 */

	// logging
	private static final String TAG = RecordActivity.class.getSimpleName();

	/**
	 * Request code for the speech recognizer launched by the speech-to-text button;
	 * onActivityResult only acts on results carrying this code.
	 */
	private static final int VOICE_RECOGNITION_REQUEST_CODE = 10; 
	
	/*
	 *	private variables 
	 */

	private Dialog dialog;
	/**
	 * Default shared preferences, read for record_as_wav, default_name_format, installVersionKey
	 * and voted; the vote buttons write voted.
	 */
	private SharedPreferences mSharedPreferences;
	
	// buttons
	private static ImageButton mPlayPauseButton;
	/**
	 * These views are static so that the static completion listener and resetCounter can reach
	 * them; they refer to the views of the most recently created instance.
	 */
	private static ImageButton mRecordButton;
	private static ImageButton mStopButton;
	private static TextView mTime;
	private static SeekBar mSeekBar;
	private ImageButton mSpeechToTextButton;


	// states
	private static boolean mIsPlaying = false;
	/**
	 * Shared with the completion listener. mIsPausing is true only while playback is paused, and
	 * it makes play() resume instead of preparing the file again.
	 */
	private static boolean mIsRecording = false;
	private static boolean mIsPausing = false;


	/**
	 * True when the intent carried a non-empty "path" extra or a data Uri. It selects playback
	 * mode: the seek bar is shown, the record button is removed and playback starts once the
	 * service connects.
	 */
	private boolean mPlayAudioFile;

	// counter; the flags are volatile because the counter thread polls them in a loop
	private static String mCountString = "00:00";
	/**
	 * Setting mRunThread false ends the counter thread's loop; setting mCount false only stops the
	 * ticks while the thread keeps looping.
	 */
	private static volatile boolean mRunThread = true;
	private static volatile boolean mCount;
	/**
	 * The one counter thread that is currently running; startCounter interrupts and joins it
	 * before starting a new one.
	 */
	private static Thread mCountThread;

	/**
	 * Runs when playback finishes. It clears all three flags, lets the counter thread leave its
	 * loop, restores the idle button images, has the service reset its player and zeroes the
	 * counter and seek bar. It needs mRecordService, which is set only in onServiceConnected.
	 */
	public static MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {
			// disable both
			mIsPlaying = false;
			mIsPausing = false;
			mIsRecording = false;
			mRunThread = false;

			// set buttons
			setButtonImageDrawable(mStopButton, R.drawable.stop_inactive);
			setButtonImageDrawable(mRecordButton, R.drawable.cm_record);
			mRecordButton.setClickable(true);
			setButtonImageDrawable(mPlayPauseButton, R.drawable.cm_play);

			mRecordService.resetMediaPlayer();
			resetCounter();
			// reset seekbar
			mSeekBar.setProgress(0);
		}
	};

	/**
	 * Counter fields. The thread increments mSeconds before formatting it, so counting from -1
	 * shows 00:00 on the first tick, while counting from 0 (as play and record set it) shows
	 * 00:01.
	 */
	private static int mMinutes = 0;
	private static int mSeconds = -1;

	private EditText mRecordName;
	private ImageButton mCancelButton;
	private ImageButton mOkButton;
	/**
	 * The file to play: the "path" extra, or the data Uri's path when one is given. After record()
	 * it becomes "/alvoicerecorder/<name>", with no storage root or extension, and is passed to
	 * the service in that form.
	 */
	private String mPath;
	private Uri mDataUri;
	private TextView mTopText;
	private TextView mVelvotroInfo;
	private TextView mVelvotroBy;
	private Typeface mTypeface;
	private PowerManager.WakeLock mWakeLock;
	// INTERNET Ad 
	private MadvertiseView mMadView;
	private AdView mAdView;

	private int mOutputFormat = MediaRecorder.OutputFormat.THREE_GPP;

	private final GoogleAnalyticsTracker mTracker = GoogleAnalyticsTracker.getInstance();

	// Menu
	private static final int MENU_FEEDBACK = 10;
	private static final int MENU_ABOUT = 20;
	private static final int MENU_RATE = 30;
	private static final int MENU_AD_FREE = 40;
	private static final int MENU_PREFERENCES = 50;
	private static final int MENU_HELP = 60;
	private static final int MENU_VOTE = 70;

	private boolean mRecordAsWav = false;

	/**
	 * True between onServiceConnected and onServiceDisconnected; play() does nothing while it is
	 * false.
	 */
	private boolean mServiceBound = false;
	/*
	 *  service for recording/playing
	 */
	private static RecordService mRecordService;

	private int mPlayedSeconds = 0;

	/*
	 *  called when first created
	 */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.recorder);
		
		// The preferences must load before the naming block below, which reads
		// default_name_format.
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		mRecordAsWav = mSharedPreferences.getBoolean("record_as_wav", false);
		
		Intent intent = getIntent();
		mPath = intent.getStringExtra("path");
		// A data Uri takes precedence over the "path" extra: mPath is replaced by the Uri's path.
		if(intent.getData() != null) { 
			mDataUri = intent.getData();
			mPath = mDataUri.getPath();
			Log.d(TAG, "Path = " + mPath);
		}
		// Example: a "path" extra of "" with no data Uri leaves mPlayAudioFile false, so the
		// activity opens in record mode.
		if((mPath != null && !mPath.equals("")) || mDataUri != null) {
			mPlayAudioFile = true;
		}

		// find all buttons on screen
		mStopButton = (ImageButton) findViewById(R.id.stop_record_button);
		mPlayPauseButton = (ImageButton) findViewById(R.id.play_record_button);
		mRecordButton = (ImageButton) findViewById(R.id.record_button);
		mCancelButton = (ImageButton) findViewById(R.id.cancel_record_button);
		mOkButton = (ImageButton) findViewById(R.id.ok_record_button);
		mRecordName = (EditText) findViewById(R.id.new_record_name);

		mTime = (TextView) findViewById(R.id.new_record_time); 
		mTopText = (TextView) findViewById(R.id.recorder_toptext);
		mVelvotroInfo = (TextView) findViewById(R.id.recorder_andlabsinfo);
		mVelvotroBy = (TextView) findViewById(R.id.recorder_andlabsby);
		mSeekBar = (SeekBar) findViewById(R.id.recorder_seekbar);
		mSpeechToTextButton = (ImageButton) findViewById(R.id.stt);

		// The asset typeface is also kept in mTypeface for the toasts and dialogs built later.
		mTypeface = Typeface.createFromAsset(getAssets(), "COOLVETI.TTF");
		mTopText.setTypeface(mTypeface);
		mVelvotroInfo.setTypeface(mTypeface);
		mRecordName.setTypeface(mTypeface);
		mVelvotroBy.setTypeface(mTypeface);
		mTime.setTypeface(mTypeface);

		// INTERNET Ad
		mMadView = (MadvertiseView)findViewById(R.id.madad);
		// The second ad view stays hidden until onLoaded reports a successful load.
		mMadView.setVisibility(View.GONE);
		mMadView.setMadvertiseViewCallbackListener(this);

		mAdView = (AdView)findViewById(R.id.ad);



		// In record mode the seek bar is hidden, and the speech button is hidden too when no
		// installed activity handles ACTION_RECOGNIZE_SPEECH.
		if(!mPlayAudioFile) {
			// hide unused views
			mSeekBar.setVisibility(View.GONE);

			// Check to see if a recognition activity is present
			PackageManager pm = getPackageManager();
			List<ResolveInfo> activities = pm.queryIntentActivities(
					new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
			if (activities.size() == 0) {
				mSpeechToTextButton.setVisibility(View.GONE);
			}
		} else {
			// In playback mode the seek bar counts whole seconds; its maximum is set in
			// onServiceConnected.
			mSpeechToTextButton.setVisibility(View.GONE);
			// if seekbar dragged, jump to position selected
			mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onStopTrackingTouch(SeekBar seekBar) {}
				public void onStartTrackingTouch(SeekBar seekBar) {}

				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// Only drags by the user seek. The one-step-per-second updates from the
					// handler arrive with fromUser false, so they do not feed back into a seek.
					if (fromUser) {
						if (mRecordService != null) {
							// Progress is in seconds and the service takes milliseconds, so 42
							// becomes 42000.
							mRecordService.jumpToPosition( 
									seekBar.getProgress() * 1000);
						}
						// check right progress value
						int progressValue = seekBar.getProgress();
						// Rewrites the shared counter fields so the counter thread continues from
						// the dragged position. Example: progress 125 gives 2 minutes and 5
						// seconds, shown as "02:05".
						mSeconds = progressValue % 60;
						mMinutes = progressValue / 60;
						if (mMinutes < 10) {
							mCountString = "0" + mMinutes + ":";
						} else {
							// From ten minutes upward there is no padding, so 12 minutes gives
							// "12:".
							mCountString = mMinutes + ":";
						}

						if (mSeconds < 10) {
							mCountString += "0" +  mSeconds;
						} else {
							mCountString += mSeconds;
						}
						mTime.setText(mCountString);
					}
				}
			});
		}

		// get actual record number
		if (mSharedPreferences.getString("default_name_format", "recordx").equals("recordx")) {
			// Looks for the first free number: i starts at 1 and goes up while the sanitized file
			// exists. With record1 and record2 present the name becomes "record3". sanitizePath
			// adds the extension chosen by record_as_wav, so only files with the current extension
			// count as taken.
			int i = 1;
			File newNameFile = new File(sanitizePath("/alvoicerecorder/record" + i) );
			while (newNameFile.exists()) {
				i = i+1;
				newNameFile = new File(sanitizePath("/alvoicerecorder/record" + i));
			}
			mRecordName.setText("record" + i);
		} else {
			// Any other value of default_name_format is used as a SimpleDateFormat pattern and
			// applied to the current time to give the default name.
			SimpleDateFormat sdf = 
				new SimpleDateFormat(mSharedPreferences.getString("default_name_format", "MMddyyyyhhmmss"));
			mRecordName.setText(sdf.format(Calendar.getInstance().getTime()));
		}

		// -----  define listeners for buttons ------ //

		// for stopping play or record
		mStopButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				stop();
			}

		});

		// for (re)starting play
		mPlayPauseButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Pauses only while playing without recording and without already being paused.
				// While recording the click does nothing, because the outer test passes but
				// !mIsRecording fails. When paused or idle the click goes to play(), which resumes
				// or starts playback.
				if ((mIsPlaying || mIsRecording) && !mIsPausing) {
					if (!mIsRecording) {
						if (!mIsPausing) {
							pause();
						}
					}
				} else { 
					play();	
				}

			}

		});

		mRecordButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				record();
			}

		});

		// ----- cancel, accept ------ //

		mCancelButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				cancel();
			}

		});

		mOkButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				ok();
			}
		});

		// Launches the free-form recognizer with a prompt; the spoken text comes back through
		// onActivityResult.
		mSpeechToTextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

				// Display an hint to the user about what he should say.
				intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.stt_text));

				startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
			}
		});
		// play the selected audio file
		if(mPlayAudioFile) { 
			// The service is not bound yet at this point, so this play() call returns without
			// effect; onServiceConnected calls play() again once the service is available.
			LinearLayout ll = (LinearLayout) findViewById(R.id.record_buttons_linearlayout);
			ll.removeView(mRecordButton);
			mRecordName.setText(new File(mPath).getName());
			mRecordName.setEnabled(false);
			play();
		}
	}


	@Override
	protected void onPause() {
		super.onPause();
		// Analytics are flushed and stopped on every pause and restarted in onResume.
		mTracker.dispatch();
		mTracker.stop();
	}

	@Override
	protected void onResume() {		
		super.onResume();
		mTracker.start("UA-00000000-0", this);
		mTracker.trackPageView(Analyticator.RECORDER_PAGEVIEW);
		// Any paused playback resumes when the activity comes back, including playback the user
		// paused before leaving.
		if(mIsPausing) {
			play();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Teardown happens only when the activity is finishing: it stops the media, ends the
		// counter thread, unbinds and stops the service.
		if(isFinishing()) {
			stop();
			mRunThread = false;
			unbindService(mConnection);
			stopService(new Intent(getApplicationContext(), 
					RecordService.class));
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// start recording service
		Intent bindIntent = new Intent(getApplicationContext(), RecordService.class);
		// Starting the service before binding keeps it alive apart from the binding until
		// stopService runs in onStop.
		startService(bindIntent);
		// bind activity to service
		bindService(bindIntent, mConnection, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops any recording or playback that is still active when the activity is destroyed.
		if(mIsRecording || mIsPlaying) {
			stop();
		}
	}
	
	/**
	 * mRecordService is static, so the static completion listener can use it after this callback
	 * has set it.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// we bound to the local service so cast IBinder to LocalBinder
			RecordService.LocalBinder binder = (RecordService.LocalBinder) service;
			mRecordService = binder.getService();
			mServiceBound = true;
			// Playback begins here because the call in onCreate ran before binding. The duration
			// is read after play() has prepared the file; 65400 ms gives a seek bar maximum of 65
			// + 1 = 66.
			if(mPlayAudioFile) {
				play();
				mSeekBar.setMax(mRecordService.getAudioDuration()/1000 + 1);
			}
			Log.d(TAG, "Service Connected");
		}

		public void onServiceDisconnected(ComponentName className) {
			mRecordService = null;
			mServiceBound = false;
			Log.d(TAG, "Service Disonnected");
		}
	};

	/*
	 * for counting seconds
	 * handler for counter thread
	 */
	private Handler handler = new Handler() {
		// Runs on the thread that created the handler. Message 1 copies mCountString into the time
		// view and message 2 moves the seek bar one second forward; the counter thread sends both
		// on each tick.
		@Override
		public void handleMessage(Message message) {
			if (message.what == 1) {
				// update counter
				mTime.setText(mCountString);
			} else if (message.what == 2) {
				// update seekbar progress
				mSeekBar.setProgress(mSeekBar.getProgress() + 1);
			}
		}
	};

	/**
	 * Does nothing unless mPath is set and the service is bound. A paused player is resumed and
	 * the counter continues. Otherwise the file is prepared and started, and the && means
	 * startPlay runs only if preparePlay succeeded; the counter then restarts from zero. The
	 * record_inactive image set here is what record() checks to refuse recording during playback.
	 */
	private void play() {		
		if(mPath != null) {
			if(mServiceBound) { 
				if(mIsPausing) {
					mRecordService.startPlay();
					mIsPausing = false;
					continueCounter();
					setButtonImageDrawable(mStopButton, R.drawable.cm_stop);
					setButtonImageDrawable(mRecordButton, R.drawable.record_inactive);
					setButtonImageDrawable(mPlayPauseButton, R.drawable.pause);
				} else if(mRecordService.preparePlay(mPath) && mRecordService.startPlay()) {
					mIsPlaying = true;
					mSeconds = 0;
					mMinutes = 0;
					startCounter();
					setButtonImageDrawable(mStopButton, R.drawable.cm_stop);
					setButtonImageDrawable(mRecordButton, R.drawable.record_inactive);
					setButtonImageDrawable(mPlayPauseButton, R.drawable.pause);
				} else {
					mTracker.trackPageView("/playstacktrace" + ":" + 
					"couldnt prepare and play media player");
					TextView toastView = new TextView(this);
					toastView.setTypeface(mTypeface);
					toastView.setText(
					"Error while playing file please send us feedback");
					toastView.setTextColor(Color.WHITE);
					toastView.setBackgroundDrawable(getResources().
							getDrawable(android.R.drawable.toast_frame));
					Toast toast = Toast.makeText(this, 
					"Error while playing file please send us feedback", 
					Toast.LENGTH_LONG);
					toast.setView(toastView);
					toast.show();
				}
			}
		}
	}

	/**
	 * Needs a bound service. Clearing mCount freezes the counter without ending its thread, and
	 * mIsPausing makes the next play() resume.
	 */
	private void pause() {
		mTracker.trackEvent(Analyticator.RECORDER_EVENT, Analyticator.CLICKED_BUTTON, "pause button clicked" , 1);
		mRecordService.pausePlay();
		pauseCounter();
		setButtonImageDrawable(mPlayPauseButton, R.drawable.cm_play);
		mIsPausing = true;
	}

	/**
	 * Does nothing when idle. In the playing branch any exception thrown by stopPlay is swallowed
	 * before the flags are cleared, so flags and buttons then stay as they were. The recording
	 * branch is not wrapped.
	 */
	private void stop() {
		if(mIsPlaying) {
			try { 
				mTracker.trackEvent(Analyticator.RECORDER_EVENT, Analyticator.CLICKED_BUTTON, "stopped playing after " + mCountString , 1);
				mRecordService.stopPlay();
				mIsPlaying = false;
				mIsPausing = false;
				mIsRecording = false;
				setButtonImageDrawable(mPlayPauseButton, R.drawable.cm_play);
				setButtonImageDrawable(mRecordButton, R.drawable.cm_record);
				resetCounter();
				setButtonImageDrawable(mStopButton, R.drawable.stop_inactive);
			} catch (Exception e)  {
				// service !?
			}
		} else if (mIsRecording) {
			mTracker.trackEvent(Analyticator.RECORDER_EVENT, Analyticator.CLICKED_BUTTON, "stopped recording after " + mCountString , 1);
			mRecordService.stopRecord();
			mIsRecording = false;
			mIsPlaying = false;
			setButtonImageDrawable(mPlayPauseButton, R.drawable.cm_play);
			setButtonImageDrawable(mRecordButton, R.drawable.cm_record);
			resetCounter();
			setButtonImageDrawable(mStopButton, R.drawable.stop_inactive);
		}
	}

	private void record() {
		// Recording starts only when not already recording. The drawable comparison is a second
		// condition that also blocks the call while the button shows record_inactive (playback).
		if(!(mIsRecording || mRecordButton.getDrawable().getConstantState().equals(
				getResources().getDrawable(R.drawable.record_inactive).getConstantState() 
		))) {
			// Order matters: the name is checked, mPath is set, the recorder is prepared and then
			// started. The counter and buttons change only once startRecord reports success.
			mTracker.trackEvent(Analyticator.RECORDER_EVENT, Analyticator.CLICKED_BUTTON, "started new record" , 1);
			try {
				// check name and allow only correct ones
				String filename = checkNameInput();	
				// global mPath
				String pathWithoutFileName =
					"/alvoicerecorder";

				mPath = pathWithoutFileName + "/" + filename;
				// A false result from prepareRecord shows the overwrite message and leaves
				// recording not started.
				if (!mRecordService.prepareRecord(mPath)) {
					TextView toastView = new TextView(this);
					toastView.setTypeface(mTypeface);
					toastView.setText("The existing file " + filename + 
					" had been overwritten.");
					toastView.setTextColor(Color.WHITE);
					toastView.setBackgroundDrawable(getResources().
							getDrawable(android.R.drawable.toast_frame));
					Toast toast = Toast.makeText(
							this,
							"The existing file " + filename + 
							" had been overwritten.",
							Toast.LENGTH_LONG);
					toast.setView(toastView);
					toast.show();
				} else {
					if(mRecordService.startRecord()) {
						mIsRecording = true;
						mSeconds = 0;
						mMinutes = 0;
						startCounter();
						setButtonImageDrawable(mRecordButton, R.drawable.record_active);
						setButtonImageDrawable(mStopButton, R.drawable.cm_stop);
					}
				}
			} catch (IOException e) {
				// The toast shows the exception's own message.
				Log.e(TAG, "IOException", e);
				mTracker.trackPageView("/recordstacktrace" + ": " + Log.getStackTraceString(e));
				TextView toastView = new TextView(this);
				toastView.setTypeface(mTypeface);
				toastView.setText(e.getMessage());
				toastView.setTextColor(Color.WHITE);
				toastView.setBackgroundDrawable(getResources().
						getDrawable(android.R.drawable.toast_frame));
				Toast toast = Toast.makeText(
						getApplicationContext(), 
						e.getMessage(), 
						Toast.LENGTH_LONG);
				toast.setView(toastView);
				toast.show();
			} catch (IllegalStateException e) {
				// The custom view shows the literal text set here; it replaces the view
				// Toast.makeText built from filename_error.
				Log.e(TAG, "IllegalStateException", e);
				mTracker.trackPageView("/recordstacktrace" + ": " + Log.getStackTraceString(e));
				TextView toastView = new TextView(this);
				toastView.setTypeface(mTypeface);
				toastView.setText(
				"There had been problems preparing the media racorder. Please contact us via the menu.");
				toastView.setTextColor(Color.WHITE);
				toastView.setBackgroundDrawable(getResources().
						getDrawable(android.R.drawable.toast_frame));
				Toast toast = Toast.makeText(
						getApplicationContext(),
						R.string.filename_error,
						Toast.LENGTH_LONG);
				toast.setView(toastView);
				toast.show();
			} catch (Exception e) {
				Log.e(TAG, "Exception", e);
				mTracker.trackPageView("/recordstacktrace" + ": " + Log.getStackTraceString(e));
				TextView toastView = new TextView(this);
				toastView.setTypeface(mTypeface);
				toastView.setText(
						R.string.filename_error);
				toastView.setTextColor(Color.WHITE);
				toastView.setBackgroundDrawable(getResources().
						getDrawable(android.R.drawable.toast_frame));
				Toast toast = Toast.makeText(
						getApplicationContext(),
						R.string.filename_error,
						Toast.LENGTH_LONG);
				toast.setView(toastView);
				toast.show();
			}
		}
	}

	/*
	 *  start counting
	 */
	private void startCounter() {
		// The loop sleeps only inside the mCount branch. Each tick adds one second, carries at 60
		// seconds into minutes, formats mm:ss and posts both handler messages.
		Runnable countRunnable = new Runnable() {
			public void run() {
				while (mRunThread) {
					if (mCount) {
						mSeconds += 1;
						if (mSeconds > 59) {
							mSeconds = 0;
							mMinutes += 1;
						}

						if (mMinutes < 10) {
							mCountString = "0" + mMinutes + ":";
						} else {
							mCountString = mMinutes + ":";
						}

						if (mSeconds < 10) {
							mCountString += "0" +  mSeconds;
						} else {
							mCountString += mSeconds;
						}
						handler.sendEmptyMessage(1);
						handler.sendEmptyMessage(2);
						try { 
							// An interrupt during sleep ends the sleep early and sets the
							// interrupt flag again. The loop then re-reads mRunThread, which
							// startCounter has already set to false before interrupting, so the
							// thread leaves the loop.
							Thread.sleep(1000);
							if (Thread.interrupted()) {
								throw new InterruptedException();
							}
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
						}
					}
				}
			}
		};
		// No thread is started unless a recording or playback has actually begun. The previous
		// thread is ended first, so only one thread counts the static counters at a time.
		if (mIsRecording || mIsPlaying) {
			// The join blocks the calling thread only until the old thread wakes from its current
			// sleep and sees mRunThread false.
			if (mCountThread != null) {
				mRunThread = false;
				mCountThread.interrupt();
				try {
					mCountThread.join();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			// Both flags are set only after the join, so the old thread cannot read them as true
			// and keep running.
			mCount = true;
			mRunThread = true;
			mCountThread = 
				new Thread(countRunnable, "AL VR CountThread");
			mCountThread.start();
		}
	}

	/*
	 *  pause counter
	 */
	private void pauseCounter() {
		mCount = false;
	}

	/*
	 *  continue counting
	 */
	private void continueCounter() {
		mCount = true;
	}

	/*
	 *  set counter to zero
	 */
	private static void resetCounter() {
		// Static so the completion listener can call it. The -1 makes a later tick start at 00:00,
		// and clearing mCount stops ticking while leaving the thread looping.
		mMinutes = 0;
		mSeconds = -1;		// start at 0.0 -1
		mCountString = "00:00";
		mTime.setText("00:00");
		mCount = false;
	}

	/*
	 *  for cancel button, stop, delete a new recording and finish
	 */
	private void cancel() {
		// Stops any active recording or playback before deciding what to delete; stop() resets the
		// counter a second time.
		mTracker.trackEvent(Analyticator.RECORDER_EVENT, Analyticator.CLICKED_BUTTON, "canceled recording/playing" , 1);
		resetCounter();
		if (mIsRecording) {
			stop();
		} else if (mIsPlaying) {
			stop();
		}
		// Only a file that record() has set in mPath is deleted; a file opened for playback is
		// kept.
		if(!mPlayAudioFile) { 
			// delete audio file
			mRecordService.deleteAudioFile(mPath);
		}
		finish();		
	}

	/*
	 *  for okay button, stop and finish
	 */
	private void ok() {
		// finish() only schedules the activity's end, so stop() and release() still run afterwards
		// in this call.
		mTracker.trackEvent(Analyticator.RECORDER_EVENT, Analyticator.CLICKED_BUTTON, "accepted recording/playing" , 1);
		resetCounter();
		finish();
		stop();
		// release service
		mRecordService.release();
	}

	/*
	 *  changes button image
	 */
	private static void setButtonImageDrawable(ImageButton button, int drawableId) {
		// Static so the completion listener can set button images without an instance.
		button.setImageResource(drawableId);
	}

	/*
	 *  return checked user new filename, throws if not allowed
	 */
	private String checkNameInput() {
		// Rejects an empty name or one containing any of - _ \ : ; , . by throwing. For example
		// "my.note" fails while "my note" passes. The returned name has no extension; the service
		// is given it through mPath.
		String record_name = mRecordName.getText().toString();
		if (record_name.equals("") || 
				record_name.contains("-") || 
				record_name.contains("_") || 
				record_name.contains("\\") || 
				record_name.contains(":") || 
				record_name.contains(";") || 
				record_name.contains(",") || 
				record_name.contains(".")
		) {
			// wrong format
			throw new RuntimeException("entered name was not appropriate");
		}

		return record_name;
	}

	/* Creates the menu items */
	public boolean onCreateOptionsMenu(Menu menu) {
		// The market intent is checked with ChooseFileActivity.isIntentAvailable, and both the
		// ad-free and rate items are added only when that call reports true.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.velvotro.vr"));
		if(ChooseFileActivity.isIntentAvailable(this, intent)) { 
			menu.add(0, MENU_AD_FREE, 0, R.string.get_ad_free).setIcon(android.R.drawable.ic_menu_add);
		}
		// The vote item appears only when installVersionKey equals 14 and neither vote button has
		// yet stored voted = true.
		if(mSharedPreferences.getInt("installVersionKey", 0) == 14 && 
				!mSharedPreferences.getBoolean("voted", false)) {
			menu.add(0, MENU_VOTE, 0, R.string.vote).setIcon(android.R.drawable.star_big_on);
		}
		if(ChooseFileActivity.isIntentAvailable(this, intent)) {
			menu.add(0, MENU_RATE, 0, R.string.goto_market).setIcon(android.R.drawable.btn_star);
		}
		menu.add(0, MENU_PREFERENCES, 0, R.string.preferences).setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(0, MENU_HELP, 0, R.string.help).setIcon(android.R.drawable.ic_menu_help);
		menu.add(0, MENU_ABOUT, 0, R.string.about).setIcon(android.R.drawable.ic_dialog_info);
		menu.add(0, MENU_FEEDBACK, 0, R.string.feedback).setIcon(android.R.drawable.ic_dialog_email);
		return true;
	}

	/* Handles item selections */
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each case logs an analytics event and then acts, returning true. Unknown ids return
		// false so the default handling runs.
		switch (item.getItemId()) {
		case MENU_FEEDBACK:
			mTracker.trackEvent(Analyticator.RECORDER_EVENT, 
					Analyticator.CONTEXT_MENU_CLICKED, 
					"called mail app for feedback", 
					1);
			// Opens a chooser for any app that handles ACTION_SEND, with the recipient and subject
			// filled in.
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("plain/text");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, 
					new String[] {"feedback@recorder.example"});
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Feedback AL Voice Recorder");
			startActivity(Intent.createChooser(emailIntent, getResources().
					getString(R.string.choose)));
			return true;
		case MENU_ABOUT:
			mTracker.trackEvent(Analyticator.RECORDER_EVENT,
					Analyticator.CONTEXT_MENU_CLICKED, 
					"called about activity", 
					1);
			Intent intent = new Intent(this, AboutActivity.class);
			startActivity(intent);
			return true;
		case MENU_RATE:
			mTracker.trackEvent(Analyticator.RECORDER_EVENT,
					Analyticator.CONTEXT_MENU_CLICKED, 
					"called android market for rating", 
					1);
			Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.velvotro.vr"));
			startActivity(marketIntent);
			return true;
		case MENU_AD_FREE:
			mTracker.trackEvent(Analyticator.RECORDER_EVENT,
					Analyticator.CONTEXT_MENU_CLICKED, 
					"called android market for upgrade", 
					1);
			// The upgrade item opens the market page of a different package from the one the rate
			// item opens.
			Intent upgradeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.velvotro.vraf"));
			startActivity(upgradeIntent);
			return true;
		case MENU_PREFERENCES:
			mTracker.trackEvent(Analyticator.RECORDER_EVENT,
					Analyticator.CONTEXT_MENU_CLICKED, 
					"opened preferences", 
					1);
			Intent preferencesIntent = new Intent(this, PreferencesActivity.class);
			startActivity(preferencesIntent);
			return true;
		case MENU_HELP:
			mTracker.trackEvent(Analyticator.RECORDER_EVENT,
					Analyticator.CONTEXT_MENU_CLICKED, 
					"help", 
					1);
			showHelp();
			return true;
		case MENU_VOTE: 
			mTracker.trackEvent(Analyticator.RECORDER_EVENT,
					Analyticator.CONTEXT_MENU_CLICKED, 
					"vote", 1);
			showVoting();
			return true;
		}
		return false;
	}


    /**
     * The vote dialog, kept in a field so both vote buttons can dismiss it; the help dialog uses
     * the separate dialog field.
     */
    Dialog mDialog;
    /**
     * Both buttons dismiss the dialog, log their own page name, thank the user and store voted =
     * true. Once stored, the vote item is not added again when the menu is built.
     */
    private void showVoting() {
        View voteView = LayoutInflater.from(this).inflate(R.layout.vote, null);
        TextView headerText = (TextView) voteView.findViewById(R.id.vote_header);
        headerText.setTypeface(mTypeface);
        Button likeButton = (Button) voteView.findViewById(R.id.like_button);
        likeButton.setTypeface(mTypeface);
        likeButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		mDialog.dismiss();
        		mTracker.trackPageView("/like");
        		showVoteToast();
        		SharedPreferences.Editor editor = mSharedPreferences.edit();
        		editor.putBoolean("voted", true);
        		editor.commit();
        	}
        });
        Button dislikeButton = (Button) voteView.findViewById(R.id.dislike_button);
        dislikeButton.setTypeface(mTypeface);
        dislikeButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		mDialog.dismiss();
        		mTracker.trackPageView("/dislike");
        		showVoteToast();
        		SharedPreferences.Editor editor = mSharedPreferences.edit();
        		editor.putBoolean("voted", true);
        		editor.commit();
        	}
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(RecordActivity.this);
        builder.setView(voteView);
        mDialog = builder.create();
        mDialog.show();
    }

	private void showVoteToast() {
		showToast(R.string.thx_for_voting);
	}

	/**
	 * The custom TextView replaces the toast's default view, so the text appears in the activity's
	 * typeface; the same pattern is written inline elsewhere in this class.
	 */
	private void showToast(int resId) {
		TextView toastView = new TextView(this);
		toastView.setTypeface(mTypeface);
		toastView.setText(resId);
		toastView.setTextColor(Color.WHITE);
		toastView.setBackgroundDrawable(getResources().
				getDrawable(android.R.drawable.toast_frame));
		Toast toast = Toast.makeText(
				this,
				resId,
				Toast.LENGTH_LONG);
		toast.setView(toastView);
		toast.show();
	}

	/**
	 * Reuses the choose_file_help layout and fills it with this screen's help text; OK dismisses
	 * the dialog and logs a page view.
	 */
	private void showHelp() {
		View helpView = LayoutInflater.from(this).inflate(R.layout.choose_file_help, null);
		TextView helpText = (TextView) helpView.findViewById(R.id.choose_file_help1);
		helpText.setTypeface(mTypeface);
		helpText.setText(R.string.record_help1);
		Button okButton = (Button) helpView.findViewById(R.id.choose_file_ok);
		okButton.setTypeface(mTypeface);
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				mTracker.trackPageView("/record_help");
			}
		});
		AlertDialog.Builder builder = new AlertDialog.Builder(RecordActivity.this);
		builder.setView(helpView);
		this.dialog = builder.create();
		this.dialog.show();
	}

	/**
	 * Makes the path absolute on external storage, adding a leading slash
	 * and the record file extension if missing.
	 *
	 * @param filePath
	 * @return
	 */
	public String sanitizePath(String filePath) {
		// Example: "alvoicerecorder/record1" becomes "/alvoicerecorder/record1.3gp" (".wav" when
		// record_as_wav is set) and is then prefixed with the external storage root. record_as_wav
		// is read afresh from preferences on each call instead of from mRecordAsWav.
		if (!filePath.startsWith("/"))
			filePath = "/" + filePath;
		if (!filePath.endsWith(".wav") && !filePath.endsWith(".3gp") && !filePath.endsWith(".mp3") ) {
			String fileFormat = ".3gp";
			if(mSharedPreferences.getBoolean("record_as_wav", false)) { 
				fileFormat = ".wav";
			} 
			filePath += fileFormat; 
		}
		return Environment.getExternalStorageDirectory().getAbsolutePath() + filePath;
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful recognizer result is used, and the first, most likely match becomes
		// the record name; an empty list leaves the name unchanged.
		if (requestCode == VOICE_RECOGNITION_REQUEST_CODE && resultCode == RESULT_OK) {
			// Populate the wordsList with the String values the recognition engine thought it heard
			ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			if (matches.size() != 0) {
				mRecordName.setText(matches.get(0));
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * On success the other ad view is hidden and collapsed to zero size, if visible, and this one
	 * is shown. On failure only this view is hidden and collapsed, leaving the other ad in place.
	 */
	public void onLoaded(boolean success, MadvertiseView madView) {
		if (success) {
			Log.d(getClass().getSimpleName(), "MadAd Received");
			if(mAdView.getVisibility() == AdView.VISIBLE) {
				mAdView.setVisibility(View.GONE);
				mAdView.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
			}
			mMadView.setVisibility(View.VISIBLE);
		} else {
			Log.d(getClass().getSimpleName(), "No MadAd Received");
			mMadView.setVisibility(View.GONE);
			mMadView.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
		}
	}

	/**
	 * The remaining listener callbacks are required by the interface and do nothing here.
	 */
	public void onApplicationPause() {

	}

	public void onApplicationResume() {

	}

	public void onAdClicked() {

	}

	public void onError(Exception e) {

	}

	public void onIllegalHttpStatusCode(int statusCode, String status) {

	}
}
