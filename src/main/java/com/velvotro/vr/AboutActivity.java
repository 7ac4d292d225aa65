/*
 * Shows the about screen. onCreate loads the about layout, gives five of its text views one font
 * from the app's assets, and wires two image buttons. Each button logs an analytics event and then
 * opens an outside target through an ACTION_VIEW intent: one a website, one a market search.
 * onResume starts the shared tracker and records the page view, and onPause dispatches queued hits
 * and stops it, so the button events fall inside a started session.
 */
package com.velvotro.vr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velvotro.vr.analytics.Analyticator;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class AboutActivity extends Activity {

	/**
	 * getInstance returns the same tracker object that RecordService holds, so starting and
	 * stopping it here acts on that shared object.
	 */
	private final GoogleAnalyticsTracker mTracker = GoogleAnalyticsTracker
			.getInstance();

	private ImageButton mVelvotroButton;
	private ImageButton mMarketButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		TextView about2 = (TextView) findViewById(R.id.about2);
		TextView about3 = (TextView) findViewById(R.id.about3);
		TextView velvotro = (TextView) findViewById(R.id.about_andlabsby);
		TextView andlabsinfo = (TextView) findViewById(R.id.about_andlabsinfo);
		TextView toptext = (TextView) findViewById(R.id.about_toptext);

		// One Typeface is built and set on all five views, so the asset is read once per onCreate
		// rather than once per view.
		Typeface typeFace = Typeface.createFromAsset(getAssets(),
				"COOLVETI.TTF");

		about2.setTypeface(typeFace);
		about3.setTypeface(typeFace);
		velvotro.setTypeface(typeFace);
		andlabsinfo.setTypeface(typeFace);
		toptext.setTypeface(typeFace);

		mVelvotroButton = (ImageButton) findViewById(R.id.velvotro_button);
		mMarketButton = (ImageButton) findViewById(R.id.market_button);

		mVelvotroButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// The value 1 counts one click. The event is queued before the intent leaves this
				// screen, and the dispatch in onPause sends it.
				mTracker.trackEvent(
						Analyticator.ABOUT_EVENT,
						Analyticator.CALLED_EXTERNAL_WEBSITE,
						"called vendor.example", 1);
				Intent i = new Intent(Intent.ACTION_VIEW, Uri
						.parse("http://www.vendor.example"));
				startActivity(i);
			}
		});

		mMarketButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				mTracker.trackEvent(
						Analyticator.ABOUT_EVENT,
						Analyticator.CALLED_EXTERNAL_APP,
						"called vendor in android market", 1);
				// startActivity throws ActivityNotFoundException if no app on the device handles
				// the market: scheme.
				Intent i = new Intent(Intent.ACTION_VIEW, Uri
						.parse("market://search?q=pub:\"Sample Developer\""));
				startActivity(i);
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// dispatch runs before stop so the hits queued on this screen are sent while the tracker
		// is still running.
		mTracker.dispatch();
		mTracker.stop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mTracker.start(Analyticator.ANALYTICS_ID, this);
		mTracker.trackPageView(Analyticator.ABOUT_PAGEVIEW);
	}
}
