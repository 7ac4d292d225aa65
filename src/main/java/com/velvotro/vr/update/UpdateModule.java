/*
 * Asks a remote endpoint whether an update exists and shows UpdateDialog if the reply says so.
 * checkForUpdate enqueues the request on OkHttp's background threads and returns at once. The
 * callback reads the whole body as text, and showUpdateDialog then moves the work to the UI
 * thread. Below API 15 nothing is requested.
 */
package com.velvotro.vr.update;

import android.app.Activity;
import android.os.Build;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.io.Reader;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class UpdateModule {

    private final Activity mActivity;
    private final OkHttpClient mClient;

    public UpdateModule(Activity activity) {
        mActivity = activity;
        mClient = new OkHttpClient();
    }

    public void checkForUpdate() throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            // The update_url preference can override the endpoint; when that preference is not
            // set, the built-in default is used.
            String url = PreferenceManager.getDefaultSharedPreferences(mActivity)
                    .getString("update_url", "http://updates.example/update2.txt");
            Request request = new Request.Builder().url(url).build();
            mClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    ResponseBody body = response.body();
                    Reader reader = body.charStream();

                    // Builds the reply one character at a time until read returns -1, so the whole
                    // body is compared, not just its first line.
                    String answer = "";
                    try {
                        for (int ch; (ch = reader.read()) != -1; )
                            answer += (char) ch;
                    } finally {
                        // Closing happens in finally, so the reader and body are released even if
                        // reading throws.
                        reader.close();
                        body.close();
                    }

                    // The server answers "true" when an update is available
                    if (answer.equalsIgnoreCase("true"))
                        showUpdateDialog();
                }
            });
        }
    }

    private void showUpdateDialog() {
        // OkHttp calls onResponse off the main thread, so the dialog is posted to the activity's
        // UI thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new UpdateDialog(mActivity).show();
            }
        });
    }
}
