/*
 * Tells the user that an update is available, using a styled dialog with an animated Google Play
 * icon in a coloured header. UpdateModule creates it with its activity and calls show. Pressing
 * the positive button opens the store listing for a fixed package name through an ACTION_VIEW
 * intent.
 */
package com.velvotro.vr.update;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.velvotro.vr.R;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.github.javiersantos.materialstyleddialogs.enums.Style;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.material_design_iconic_typeface_library.MaterialDesignIconic;

public class UpdateDialog {

    private final Context mContext;

    /**
     * Package-private, so only this package creates it; UpdateModule passes its activity, which
     * later starts the store intent.
     */
    UpdateDialog(Context context) {
        mContext = context;
    }

    /**
     * Builds and displays the dialog in one chain; this must run on the UI thread, which is why
     * the caller posts it there.
     */
    public void show() {
        new MaterialStyledDialog.Builder(mContext)
                .setTitle(R.string.update_title)
                .setDescription(R.string.update_description)
                .setStyle(Style.HEADER_WITH_ICON)
                .withIconAnimation(true)
                .setPositiveText(R.string.update_call_to_action)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        final String appPackageName = "com.velvotro.voicerecorder";

                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
                        mContext.startActivity(intent);
                    }
                })
                .setIcon(new IconicsDrawable(mContext).icon(MaterialDesignIconic.Icon.gmi_google_play).color(Color.WHITE))
                .setHeaderColor(R.color.dialog_1)
                .show();
    }
}
