/*
 * Lists the recordings folder on external storage as a browsable list of subfolders and .3gp, .mp3
 * and .wav files, and routes taps to playback, a context menu of file actions or an options menu.
 * onCreate reads preferences, tries to create and enter the recordings folder, wires the list and
 * its adapter, then calls update. update rebuilds the list from currentPath and runs again on
 * resume and after each navigation, rename or delete. currentPath is the shared state: click
 * handlers move it, and the context-menu actions build file paths from it. mPlayIntent is set by a
 * click or long click on a file and is later started by the Play context entry.
 */
package com.velvotro.vr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvotro.vr.analytics.Analyticator;
import com.velvotro.vr.beans.DataFile;
import com.velvotro.vr.update.UpdateModule;
import com.google.ads.AdView;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import de.madvertise.android.sdk.MadvertiseView;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

public class ChooseFileActivity extends Activity implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		MadvertiseView.MadvertiseViewCallbackListener {

	/**
	 * Renders DataFile entries as rows with an icon, a name and an optional date, using the
	 * activity's typeface and reading the show_date preference for every row it builds.
	 */
	private class ChooseFileAdapter extends ArrayAdapter<DataFile> {

		/**
		 * Fetched through the outer activity when the adapter is constructed, so the adapter can
		 * only be built once the activity exists, as it is in onCreate.
		 */
		final LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		/**
		 * Holds the same list object that is handed to ArrayAdapter, so position lookups here and
		 * ArrayAdapter's own clear() work on one list.
		 */
		private List<DataFile> items;

		public ChooseFileAdapter(final Context context, final int textViewResourceId, final List<DataFile> files) {
			super(context, textViewResourceId, files);
			this.items = files;
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			View row = convertView;

			// With show_date off, a recycled row can be reused, because its date view was already
			// removed on first use. With show_date on, a fresh row is inflated every time, because
			// a recycled row may have lost its date view to removeView below.
			if (!ChooseFileActivity.this.mSharedPreferences.getBoolean("show_date", false)) {
				if (row == null) {
					row = this.vi.inflate(R.layout.filechooser_row, null);
				}
			} else {
				row = this.vi.inflate(R.layout.filechooser_row, null);
			}
			final DataFile dataFile = this.items.get(position);
			if (dataFile != null) {
				final TextView tv = (TextView) row.findViewById(R.id.row_path);
				final TextView date = (TextView) row.findViewById(R.id.row_date);
				final ImageView iv = (ImageView) row.findViewById(R.id.row_image);
				final LinearLayout ll = (LinearLayout) row.findViewById(R.id.row_linlay);
				if (tv != null) {
					tv.setText(dataFile.text);
					tv.setTypeface(ChooseFileActivity.this.mTypeface);
				}
				// date is null on a recycled row whose date view was already removed, so that case
				// is skipped.
				if (date != null) {
					if (!ChooseFileActivity.this.mSharedPreferences.getBoolean("show_date", false) || dataFile.type == DataFile.TYPE_BACK) {
						ll.removeView(date);
					} else {
						try {
							final Calendar cal = Calendar.getInstance();
							cal.setTimeInMillis(dataFile.date);
							// The pattern comes from the date_format_american preference,
							// defaulting to MM/dd/yyyy. SimpleDateFormat throws on a pattern it
							// cannot parse; the empty catch then leaves the date text as the
							// layout or a recycled row had it.
							final SimpleDateFormat format = new SimpleDateFormat(ChooseFileActivity.this.mSharedPreferences.getString(
									"date_format_american", "MM/dd/yyyy"));
							date.setText(format.format(cal.getTime()));
							date.setTypeface(ChooseFileActivity.this.mTypeface);
						} catch (final Exception e) {

						}
					}
				}

				// The back entry gets the back arrow with a 2px left inset and never shows a date;
				// folders and sounds get a 17px inset and their own icon below.
				if (dataFile.type == DataFile.TYPE_BACK) {
					iv.setImageDrawable(getResources().getDrawable(R.drawable.back));
					iv.setPadding(2, 0, 0, 0);
					ll.removeView(date);
				} else {
					iv.setPadding(17, 0, 0, 0);
				}
				if (dataFile.type == DataFile.TYPE_FOLDER) {
					iv.setImageDrawable(getResources().getDrawable(R.drawable.folder));
				}
				if (dataFile.type == DataFile.TYPE_SOUND) {
					iv.setImageDrawable(getResources().getDrawable(R.drawable.note));
				}

			}
			return row;
		}

		/**
		 * Appends straight to the list passed to the constructor rather than going through
		 * ArrayAdapter.add, so the adapter and its creator share one backing list. The list view
		 * is notified as ArrayAdapter.add would, so its item count follows the adapter's.
		 */
		@Override
		public void add(final DataFile dataFile) {
			this.items.add(dataFile);
			notifyDataSetChanged();
		}

	}

	/**
	 * Options-menu and context-menu ids share values, for example 10 for both new record and
	 * delete. That is harmless because each set is dispatched by its own callback.
	 */
	private static final int MENU_NEW_RECORD = 10;

	private static final int CONTEXT_DELETE = 10;

	private static final int MENU_ABOUT = 20;

	private static final int MENU_FEEDBACK = 30;

	private static final int CONTEXT_SEND_EMAIL = 20;

	private static final int CONTEXT_RENAME = 30;

	private static final int MENU_RATE = 40;

	private static final int CONTEXT_SET_RINGTONE = 40;
	private static final int CONTEXT_PLAY = 50;

	private static final int MENU_FEATURELIST = 50;

	private static final int MENU_AD_FREE = 60;

	private static final int MENU_PREFERENCES = 70;

	private static final int MENU_HELP = 80;
	private static final int MENU_VOTE = 90;

	private static final String TAG = ChooseFileActivity.class.getSimpleName();
	/**
	 * Subfolder under the external storage root where the listing starts and recordings are
	 * expected.
	 */
	public static final String TARGET_FOLDER_NAME = "alvoicerecorder";

	/**
	 * Returns true when at least one activity resolves the intent under MATCH_DEFAULT_ONLY. The
	 * options menu uses it to hide store entries, so startActivity is never called for an intent
	 * nothing can handle.
	 */
	public static boolean isIntentAvailable(final Context context, final Intent intent) {
		final PackageManager packageManager = context.getPackageManager();
		final List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return resolveInfo.size() > 0;
	}

	/**
	 * Ad-view callbacks that need no handling here are left empty.
	 */
	@Override
	public void onAdClicked() {}

	private SharedPreferences mSharedPreferences;
	/**
	 * Starts as .3gp, becomes .wav in onCreate when record_as_wav is set (default true there), and
	 * is rewritten by sanitizePath on every rename.
	 */
	private String mFileFormat = ".3gp";
	/**
	 * Starts at the storage root; onCreate appends TARGET_FOLDER_NAME only when that folder exists
	 * or can be created.
	 */
	private String currentPath = Environment.getExternalStorageDirectory().getAbsolutePath();
	private TextView mPathTextView = null;
	private ListView mFilesListView = null;
	private FileFilter mFileFilter = null;
	private ChooseFileAdapter mFileListAdapter = null;
	/**
	 * Built by the last click or long click on a file, carrying its canonical path under the extra
	 * "path".
	 */
	private Intent mPlayIntent;
	private LayoutInflater mInflater;
	private Typeface mTypeface;
	/**
	 * Rename dialog, kept in a field so the rename button's listener can dismiss it.
	 */
	private AlertDialog dialog;
	private final GoogleAnalyticsTracker mTracker = GoogleAnalyticsTracker.getInstance();
	/**
	 * Shared by the vote and help dialogs; each call to showVoting or showHelp replaces it, and
	 * the button listeners dismiss whichever was shown last.
	 */
	private AlertDialog mGlobalDialog;

	private MadvertiseView mMadView;

	private AdView mAdView;

	@Override
	public void onApplicationPause() {

	}

	@Override
	public void onApplicationResume() {

	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		// The first start stores the installed version code, which the vote entry checks.
		if (!mSharedPreferences.contains("installVersionKey")) {
			try {
				final SharedPreferences.Editor editor = mSharedPreferences.edit();
				editor.putInt("installVersionKey", getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
				editor.commit();
			} catch (final PackageManager.NameNotFoundException e) {
				Log.e(TAG, "installed version not found", e);
			}
		}

		if (mSharedPreferences.getBoolean("record_as_wav", true)) {
			mFileFormat = ".wav";
		}

		// A stored value containing "true" is reset to the default pattern before getView ever
		// hands it to SimpleDateFormat.
		if (mSharedPreferences.getString("date_format_american", "MM/dd/yyyy").contains("true")) {
			final SharedPreferences.Editor editor = mSharedPreferences.edit();
			editor.putString("date_format_american", "MM/dd/yyyy");
			editor.commit();
		}

		// When the folder is missing and mkdirs fails, a toast is shown and the listing stays at
		// the storage root; otherwise currentPath moves into the folder.
		final File directory = new File(currentPath + "/" + TARGET_FOLDER_NAME);
		if (!directory.exists() && !directory.mkdirs()) {
			// A custom TextView is set as the toast's view so the message takes the toast frame
			// and white text.
			final TextView toastView = new TextView(this);
			toastView.setTypeface(mTypeface);
			toastView.setText("Your SD Card might not be mounted. Please do so.");
			toastView.setTextColor(Color.WHITE);
			toastView.setBackgroundDrawable(this.getResources().getDrawable(android.R.drawable.toast_frame));

			final Toast toast = Toast.makeText(ChooseFileActivity.this, "Your SD Card might not be mounted. Please do so.", Toast.LENGTH_SHORT);
			toast.setView(toastView);
			toast.show();
		} else {
			currentPath += "/" + TARGET_FOLDER_NAME;
		}

		try {
			// Accepts every directory and any file whose lower-cased name ends in .3gp, .mp3 or
			// .wav, so "Memo.WAV" passes and "notes.txt" is hidden.
			mFileFilter = new FileFilter() {
				@Override
				public boolean accept(final File f) {
					return f.isDirectory() || f.getName().toLowerCase().endsWith(".3gp") || f.getName().toLowerCase().endsWith(".mp3")
							|| f.getName().toLowerCase().endsWith(".wav");
				}
			};
		} catch (final Exception e) {
			final TextView toastView = new TextView(this);
			toastView.setTypeface(mTypeface);
			toastView.setText("The file could not be created");
			toastView.setTextColor(Color.WHITE);
			toastView.setBackgroundDrawable(this.getResources().getDrawable(android.R.drawable.toast_frame));

			final Toast toast = Toast.makeText(ChooseFileActivity.this, "The file could not be created", Toast.LENGTH_SHORT);
			toast.setView(toastView);
			toast.show();
		}

		setContentView(R.layout.filechooser);

		// The MadvertiseView stays hidden until onLoaded reports a received ad.
		mMadView = (MadvertiseView) findViewById(R.id.madad);
		mMadView.setVisibility(View.GONE);
		mMadView.setMadvertiseViewCallbackListener(this);
		mAdView = (AdView) findViewById(R.id.ad);

		mPathTextView = (TextView) findViewById(R.id.path);
		mFilesListView = (ListView) findViewById(R.id.files);
		// Starts empty; update fills it a few lines below.
		mFileListAdapter = new ChooseFileAdapter(this, R.layout.filechooser_row, new ArrayList<DataFile>());
		mFilesListView.setAdapter(mFileListAdapter);
		registerForContextMenu(mFilesListView);
		mFilesListView.setOnItemClickListener(this);
		mFilesListView.setOnItemLongClickListener(this);
		mInflater = LayoutInflater.from(this);

		// Loaded after the toasts above, so those toasts get a null typeface and fall back to the
		// default font, while rows and dialogs use this one.
		mTypeface = Typeface.createFromAsset(getAssets(), "COOLVETI.TTF");

		mPathTextView.setTypeface(mTypeface);

		update();

		final Button newRecordButton = (Button) findViewById(R.id.new_record);
		newRecordButton.setTypeface(mTypeface);
		newRecordButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(final View v) {
				mTracker.trackEvent(Analyticator.CHOOSE_FILE_EVENT, Analyticator.CALLED_INTERNAL_ACTIVITY, "called record activity", 1);
				startRecord();

			}

		});

		// An IOException from the update check is only printed, so the activity still finishes
		// starting.
		try {
			new UpdateModule(this).checkForUpdate();
		} catch (final IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Sets the path label, lists the filtered entries of currentPath, sorts them, then refills the
	 * adapter with a "/.." entry first and one DataFile per file before scrolling back to the top.
	 */
	private void update() {
		mPathTextView.setText(currentPath);

		// listFiles returns null when currentPath is not a readable directory; the list then holds
		// only the back entry.
		final File[] files = new File(currentPath).listFiles(mFileFilter);
		if (files != null) {
			// Sorts into four groups: names without these suffixes (folders) first, then .mp3,
			// then .wav, then .3gp, each group ordered by lower-cased name. The suffix checks are
			// case-sensitive, so "A.WAV" sorts among folders. Example: [b.3gp, music, a.wav,
			// c.mp3] becomes music, c.mp3, a.wav, b.3gp.
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(final File f1, final File f2) {
					if (f1.getName().endsWith(".3gp")) {
						if (f2.getName().endsWith(".3gp")) {
							return f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
						} else {
							return 1;
						}
					} else {
						if (f2.getName().endsWith(".3gp")) {
							return -1;
						} else {
							if (f1.getName().endsWith(".wav")) {
								if (f2.getName().endsWith(".wav")) {
									return f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
								} else {
									return 1;
								}
							} else {
								if (f2.getName().endsWith(".wav")) {
									return -1;
								} else {
									if (f1.getName().endsWith(".mp3")) {
										if (f2.getName().endsWith(".mp3")) {
											return f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
										} else {
											return 1;
										}
									} else {
										if (f2.getName().endsWith(".mp3")) {
											return -1;
										} else {
											return f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
										}
									}
								}

							}
						}
					}
				}
			});
		}

		// ArrayAdapter.clear empties the shared items list, so the rows added below replace the
		// old listing instead of being appended to it.
		mFileListAdapter.clear();

		final DataFile back = new DataFile();
		// The name "/.." makes the click handlers resolve currentPath plus "/.." canonically to
		// the parent; for example, <storage>/alvoicerecorder becomes <storage>.
		back.text = "/..";
		back.type = DataFile.TYPE_BACK;
		mFileListAdapter.add(back);

		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				final DataFile dataFile = new DataFile();
				final String fileName = files[i].getName();
				dataFile.text = fileName;
				dataFile.date = files[i].lastModified();

				// The filter only lets through directories and these three suffixes, so every
				// entry that is not a sound is a directory.
				if (fileName.toLowerCase().endsWith(".3gp") || fileName.toLowerCase().endsWith(".mp3") || fileName.toLowerCase().endsWith(".wav")) {
					dataFile.type = DataFile.TYPE_SOUND;
				} else {
					dataFile.type = DataFile.TYPE_FOLDER;
				}
				mFileListAdapter.add(dataFile);
			}
		}

		mFilesListView.setSelection(0);
	}

	/**
	 * Resolves the clicked name against currentPath canonically. Directories, including the back
	 * entry, become the new currentPath and the list is rebuilt. For a file, a RecordActivity
	 * intent with its path is built and then started directly, or the context menu is opened when
	 * show_options is on.
	 */
	@Override
	public void onItemClick(final AdapterView parent, final View v, final int position, final long id) {
		final String filename = ((DataFile) mFilesListView.getItemAtPosition(position)).text;
		File clickedFile;
		try {
			clickedFile = new File(currentPath, filename).getCanonicalFile();
		} catch (final IOException e) {
			// A failing canonicalization is rethrown unchecked, because the listener signature
			// cannot declare IOException.
			throw new RuntimeException(e);
		}

		if (clickedFile.isDirectory()) {
			mTracker.trackEvent(Analyticator.CHOOSE_FILE_EVENT, Analyticator.CLICKED_LIST + "directory", "clicked directory in file explorer: " + filename, 1);
			currentPath = clickedFile.getAbsolutePath();
			update();

		} else {
			mTracker.trackEvent(Analyticator.CHOOSE_FILE_EVENT, Analyticator.CLICKED_LIST, "clicked audio file in file explorer: " + filename
					+ ", show_options is " + mSharedPreferences.getBoolean("show_options", false), 1);

			mPlayIntent = new Intent();
			mPlayIntent.putExtra("path", clickedFile.getAbsolutePath());
			mPlayIntent.setClass(this, RecordActivity.class);

			if (mSharedPreferences.getBoolean("show_options", false)) {
				// The context menu then includes Play, which starts the mPlayIntent prepared just
				// above.
				openContextMenu(v);
			} else {
				startActivity(mPlayIntent);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Mirrors onItemClick. Returning true for a directory consumes the long click after
	 * navigating, so no context menu appears. For a file it prepares mPlayIntent and returns
	 * false, letting the registered context menu open.
	 */
	@Override
	public boolean onItemLongClick(final AdapterView<?> parent, final View v, final int position, final long id) {
		Log.d(TAG, "item long clicked");

		final String filename = ((DataFile) mFilesListView.getItemAtPosition(position)).text;
		File clickedFile;
		try {
			clickedFile = new File(currentPath, filename).getCanonicalFile();
		} catch (final IOException e) {
			throw new RuntimeException(e);
		}

		if (clickedFile.isDirectory()) {
			mTracker.trackEvent(Analyticator.CHOOSE_FILE_EVENT, Analyticator.CLICKED_LIST + "directory", "clicked directory in file explorer: " + filename, 1);
			currentPath = clickedFile.getAbsolutePath();
			update();
			return true;
		} else {
			mTracker.trackEvent(Analyticator.CHOOSE_FILE_EVENT, Analyticator.CLICKED_LIST, "clicked audio file in file explorer: " + filename
					+ ", show_options is " + mSharedPreferences.getBoolean("show_options", false), 1);

			mPlayIntent = new Intent();
			mPlayIntent.putExtra("path", clickedFile.getAbsolutePath());
			mPlayIntent.setClass(this, RecordActivity.class);

			return false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The tracker is started here and stopped in onPause, so events are only tracked while the
		// screen is in front. The update refreshes the list after returning from recording or
		// preferences.
		mTracker.start(Analyticator.ANALYTICS_ID, this);
		mTracker.trackPageView("choosefile");
		update();

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Queued events are dispatched before the tracker stops.
		mTracker.dispatch();
		mTracker.stop();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		menu.add(0, MENU_NEW_RECORD, 0, R.string.new_record).setIcon(R.drawable.ic_btn_speak_now);
		// The vote entry appears only when the install version code stored in onCreate equals this
		// one value and no vote has been recorded yet.
		if (mSharedPreferences.getInt("installVersionKey", 0) == 14 && !mSharedPreferences.getBoolean("voted", false)) {
			menu.add(0, MENU_VOTE, 0, R.string.vote).setIcon(android.R.drawable.star_big_on);
		}
		// The same store intent gates both the ad-free and the rate entries.
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.velvotro.vr"));

		if (isIntentAvailable(this, intent)) {
			menu.add(0, MENU_AD_FREE, 0, R.string.get_ad_free).setIcon(android.R.drawable.ic_menu_add);
		}

		menu.add(0, MENU_PREFERENCES, 0, R.string.preferences).setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(0, MENU_HELP, 0, R.string.help).setIcon(android.R.drawable.ic_menu_help);
		if (isIntentAvailable(this, intent)) {
			menu.add(0, MENU_RATE, 0, R.string.goto_market).setIcon(android.R.drawable.btn_star);
		}
		menu.add(0, MENU_ABOUT, 0, R.string.about).setIcon(android.R.drawable.ic_dialog_info);
		menu.add(0, MENU_FEEDBACK, 0, R.string.feedback).setIcon(android.R.drawable.ic_dialog_email);

		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		Intent intent;
		// Each handled id logs an event and opens its screen or dialog; unknown ids return false.
		switch (item.getItemId()) {
		case MENU_NEW_RECORD:
			mTracker.trackEvent(Analyticator.CHOOSE_FILE_EVENT, Analyticator.CALLED_INTERNAL_ACTIVITY, "called record activity", 1);
			startRecord();
			return true;
		case MENU_ABOUT:
			mTracker.trackEvent(Analyticator.CHOOSE_FILE_EVENT, Analyticator.CALLED_INTERNAL_ACTIVITY, "called about activity", 1);

			intent = new Intent(this, AboutActivity.class);
			startActivity(intent);
			return true;
		case MENU_FEEDBACK:
			mTracker.trackEvent(Analyticator.CHOOSE_FILE_EVENT, Analyticator.CALLED_EXTERNAL_APP, "called android market for feedback", 1);
			sendFeedback();
			return true;
		case MENU_RATE:
			mTracker.trackEvent(Analyticator.CHOOSE_FILE_EVENT, Analyticator.CALLED_EXTERNAL_APP, "called android market for rating", 1);
			rate();
			return true;
		case MENU_AD_FREE:
			mTracker.trackEvent(Analyticator.CHOOSE_FILE_EVENT, Analyticator.CALLED_EXTERNAL_APP, "called android market for upgrade", 1);
			getAdfree();
			return true;
		case MENU_PREFERENCES:
			mTracker.trackEvent(Analyticator.CHOOSE_FILE_EVENT, Analyticator.CALLED_EXTERNAL_APP, "opened preferences", 1);
			intent = new Intent(this, PreferencesActivity.class);
			startActivity(intent);
			return true;
		case MENU_HELP:
			mTracker.trackEvent(Analyticator.CHOOSE_FILE_EVENT, Analyticator.CALLED_EXTERNAL_APP, "help", 1);
			showHelp();
			return true;
		case MENU_VOTE:
			mTracker.trackEvent(Analyticator.CHOOSE_FILE_EVENT, Analyticator.CALLED_EXTERNAL_APP, "vote", 1);
			showVoting();
			return true;
		}

		return false;
	}

	/**
	 * Opens a chooser so the user picks the mail app, with recipient and subject prefilled.
	 */
	private void sendFeedback() {
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "feedback@recorder.example" });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Feedback" + " AL Voice Recorder");
		startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.choose)));
	}

	private void rate() {
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.velvotro.vr"));
		startActivity(intent);
	}

	/**
	 * Opens the store page of a separate package id rather than this app's own page.
	 */
	private void getAdfree() {
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.velvotro.vraf"));
		startActivity(intent);
	}

	private void startRecord() {
		final Intent intent = new Intent(ChooseFileActivity.this, RecordActivity.class);
		startActivity(intent);
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// Play is offered only when show_options is on, the same case in which onItemClick opens
		// this menu after setting mPlayIntent.
		if (mSharedPreferences.getBoolean("show_options", false)) {
			menu.add(0, CONTEXT_PLAY, 0, R.string.play);
		}
		menu.add(0, CONTEXT_RENAME, 0, R.string.rename);
		menu.add(0, CONTEXT_SEND_EMAIL, 0, R.string.send_file);
		menu.add(0, CONTEXT_SET_RINGTONE, 0, R.string.set_ringtone);
		menu.add(0, CONTEXT_DELETE, 0, R.string.delete);
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// ArrayAdapter reports each item's position as its id, so cmi.id is used as the list
		// position. cmPath is a plain concatenation, not a canonical path.
		final String filename = ((DataFile) mFilesListView.getItemAtPosition((int) cmi.id)).text;
		final String cmPath = currentPath + "/" + filename;
		File file;
		switch (item.getItemId()) {
		case CONTEXT_RENAME:
			mTracker.trackEvent(Analyticator.CHOOSE_FILE_EVENT, Analyticator.CONTEXT_MENU_CLICKED, "called rename file", 1);

			final View view = mInflater.inflate(R.layout.rename, (ViewGroup) findViewById(R.id.rename_linlay));
			final EditText et = (EditText) view.findViewById(R.id.renameEditText);
			et.setText(filename);
			et.setTypeface(mTypeface);

			final Button button = (Button) view.findViewById(R.id.renameButton);
			button.setTypeface(mTypeface);
			button.setOnClickListener(new Button.OnClickListener() {

				@Override
				public void onClick(final View v) {
					// sanitizePath appends an extension when the typed name has none, and the file
					// stays in the folder on screen. For example, "memo" becomes
					// <current folder>/memo.3gp while record_as_wav is false.
					final File newNameFile = new File(currentPath + sanitizePath("/" + et.getText()).substring(Environment.getExternalStorageDirectory().getAbsolutePath().length()));

					final File old = new File(cmPath);

					// A name that another file holds, or a failed rename, keeps the dialog open, so
					// no file is overwritten.
					if (newNameFile.exists() && !newNameFile.equals(old) || !old.renameTo(newNameFile)) {
						return;
					}

					mTracker.trackEvent(Analyticator.CHOOSE_FILE_EVENT, Analyticator.CONTEXT_MENU_CLICKED, "renamed file: from '" + cmPath + "' to '" + newNameFile.getAbsolutePath() + "'", 1);
					// The dialog closes and the list is rebuilt so the new name shows, sorted into
					// its group.
					dialog.dismiss();
					update();
				}
			});

			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(view);
			dialog = builder.create();
			dialog.show();

			return true;

		case CONTEXT_DELETE:
			// The result of delete is not checked; the rebuilt list shows whether the file is
			// gone.
			file = new File(cmPath);
			if (file.exists()) {
				file.delete();
			}
			mTracker.trackEvent(Analyticator.CHOOSE_FILE_EVENT, Analyticator.CONTEXT_MENU_CLICKED, "deleted file: " + cmPath, 1);
			update();
			return true;
		case CONTEXT_SEND_EMAIL:
			mTracker.trackEvent(Analyticator.CHOOSE_FILE_EVENT, Analyticator.CONTEXT_MENU_CLICKED, "called mail app for sending file: " + cmPath, 1);
			final Intent mailintent = new Intent("android.intent.action.SEND");

			mailintent.setType("audio/3gpp");
			mailintent.putExtra(Intent.EXTRA_SUBJECT, filename + " by AL Voice Recorder");
			mailintent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + cmPath));
			startActivity(Intent.createChooser(mailintent, getResources().getString(R.string.choose)));
			return true;

		case CONTEXT_SET_RINGTONE:

			file = new File(cmPath);
			// Describes the file for the media store. The MIME type follows the lower-cased suffix
			// (.wav gives audio/x-wav, .mp3 gives audio/mpeg, anything else audio/3gpp), and the
			// row is flagged as a ringtone only.
			final ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, file.getName());
			values.put(MediaStore.MediaColumns.MIME_TYPE, file.getName().toLowerCase().endsWith(".wav") ? "audio/x-wav" : file.getName().toLowerCase().endsWith(".mp3") ? "audio/mpeg" : "audio/3gpp");
			values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
			values.put(MediaStore.Audio.Media.IS_ALARM, false);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);

			// Picks the media-store audio table matching the volume the path lives on.
			final Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
			Uri newUri = this.getContentResolver().insert(uri, values);
			// The media store refuses a second row for a file it already holds, e.g. when the same
			// file is set twice; that file's row becomes the ringtone then.
			if (newUri == null) {
				final Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.MediaColumns._ID },
						MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() }, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						newUri = ContentUris.withAppendedId(uri, cursor.getLong(0));
					}
					cursor.close();
				}
			}

			// Makes the inserted or found row the device's default ringtone; the toast below is
			// then shown.
			RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, newUri);

			final TextView toastView = new TextView(this);
			toastView.setTypeface(mTypeface);
			toastView.setText(R.string.ringtone_set);
			toastView.setTextColor(Color.WHITE);
			toastView.setBackgroundDrawable(this.getResources().getDrawable(android.R.drawable.toast_frame));

			final Toast toast = Toast.makeText(ChooseFileActivity.this, R.string.ringtone_set, Toast.LENGTH_LONG);
			toast.setView(toastView);
			toast.show();
			return true;
		case CONTEXT_PLAY:
			// Starts the intent prepared by the click that opened this menu.
			startActivity(mPlayIntent);
			return true;
		default:
			return false;
		}

	}

	/**
	 * Shows a like/dislike dialog. Either button dismisses it, logs a page view, thanks the user
	 * and stores voted=true, so onCreateOptionsMenu no longer adds the vote entry when it next
	 * builds the menu.
	 */
	private void showVoting() {
		final View voteView = mInflater.inflate(R.layout.vote, null);
		final TextView voteHeader = (TextView) voteView.findViewById(R.id.vote_header);
		voteHeader.setTypeface(mTypeface);

		final Button like = (Button) voteView.findViewById(R.id.like_button);
		like.setTypeface(mTypeface);
		like.setOnClickListener(new View.OnClickListener() {

			public void onClick(final View v) {
				mGlobalDialog.dismiss();
				mTracker.trackPageView("/like");
				showVoteToast();
				final SharedPreferences.Editor editor = mSharedPreferences.edit();
				editor.putBoolean("voted", true);
				editor.commit();
			}
		});

		final Button dislike = (Button) voteView.findViewById(R.id.dislike_button);
		dislike.setTypeface(mTypeface);
		dislike.setOnClickListener(new View.OnClickListener() {

			public void onClick(final View v) {
				mGlobalDialog.dismiss();

				mTracker.trackPageView("/dislike");
				showVoteToast();
				final SharedPreferences.Editor editor = mSharedPreferences.edit();
				editor.putBoolean("voted", true);
				editor.commit();
			}
		});

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(voteView);
		mGlobalDialog = builder.create();
		mGlobalDialog.show();

	}

	private void showVoteToast() {

		showToast(R.string.thx_for_voting);
	}

	/**
	 * Builds the same styled toast as elsewhere for a string resource; the TextView set as the
	 * view replaces makeText's default view.
	 */
	private void showToast(final int id) {
		final TextView toastView = new TextView(this);
		toastView.setTypeface(mTypeface);
		toastView.setText(id);
		toastView.setTextColor(Color.WHITE);
		toastView.setBackgroundDrawable(this.getResources().getDrawable(android.R.drawable.toast_frame));

		final Toast toast = Toast.makeText(ChooseFileActivity.this, id, Toast.LENGTH_LONG);
		toast.setView(toastView);
		toast.show();
	}

	/**
	 * Shows the help layout in mGlobalDialog; OK dismisses it and logs a page view.
	 */
	private void showHelp() {
		final View helpView = mInflater.inflate(R.layout.choose_file_help, null);

		final TextView help1 = (TextView) helpView.findViewById(R.id.choose_file_help1);
		help1.setTypeface(mTypeface);

		final Button ok = (Button) helpView.findViewById(R.id.choose_file_ok);
		ok.setTypeface(mTypeface);
		ok.setOnClickListener(new View.OnClickListener() {

			public void onClick(final View v) {
				mGlobalDialog.dismiss();
				mTracker.trackPageView("/choose_file_help");
			}
		});

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(helpView);
		mGlobalDialog = builder.create();
		mGlobalDialog.show();
	}

	/**
	 * Adds a leading "/" if missing and appends .wav or .3gp from "record_as_wav" (default false
	 * here) when no audio suffix, in any case, is present. The result is rooted at external
	 * storage, e.g. "a/b" becomes <storage>/a/b.3gp. It also overwrites mFileFormat.
	 */
	public String sanitizePath(String path) {
		if (!path.startsWith("/")) {
			path = "/" + path;
		}
		if (!path.toLowerCase().endsWith(".wav") && !path.toLowerCase().endsWith(".3gp") && !path.toLowerCase().endsWith(".mp3")) {
			if (mSharedPreferences.getBoolean("record_as_wav", false)) {
				mFileFormat = ".wav";
			} else {
				mFileFormat = ".3gp";
			}

			path += mFileFormat;
		}

		// The storage root is always prefixed, so callers pass paths relative to it; rename strips
		// it off again.
		return Environment.getExternalStorageDirectory().getAbsolutePath() + path;
	}

	/**
	 * On success, the other ad view is hidden and shrunk to zero size so the Madvertise ad takes
	 * its place. On failure, the Madvertise view is collapsed, leaving the other ad view as it
	 * was.
	 */
	@Override
	public void onLoaded(final boolean success, final MadvertiseView madView) {
		if (success) {
			Log.d(this.getClass().getSimpleName(), "MadAd Received");
			if (mAdView.getVisibility() == View.VISIBLE) {
				mAdView.setVisibility(View.GONE);
				mAdView.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
			}

			mMadView.setVisibility(View.VISIBLE);
		} else {
			Log.d(this.getClass().getSimpleName(), "No MadAd Received");
			mMadView.setVisibility(View.GONE);
			mMadView.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
		}

	}

	/**
	 * Errors and bad HTTP status codes from the ad view are ignored, so its visibility stays as
	 * last set.
	 */
	@Override
	public void onError(final Exception exception) {

	}

	@Override
	public void onIllegalHttpStatusCode(final int httpStatusCode, final String httpUrl) {

	}

}
