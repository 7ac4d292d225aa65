// Stand-in for the styled-dialog library (not on Maven Central): hands title, description, icon,
// header colour, positive text and callback on to material-dialogs' MaterialDialog.Builder, with
// the header colour as the dialog's background behind the icon. Style and icon animation are not
// drawn.
package com.github.javiersantos.materialstyleddialogs;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.github.javiersantos.materialstyleddialogs.enums.Style;
import com.mikepenz.iconics.IconicsDrawable;

public class MaterialStyledDialog {

	public static class Builder {

		private final MaterialDialog.Builder mBuilder;

		public Builder(Context context) {
			mBuilder = new MaterialDialog.Builder(context).theme(Theme.DARK);
		}

		public Builder setTitle(int titleRes) {
			mBuilder.title(titleRes);
			return this;
		}

		public Builder setDescription(int descriptionRes) {
			mBuilder.content(descriptionRes);
			return this;
		}

		public Builder setStyle(Style style) {
			return this;
		}

		public Builder withIconAnimation(boolean animate) {
			return this;
		}

		public Builder setPositiveText(int textRes) {
			mBuilder.positiveText(textRes);
			return this;
		}

		public Builder onPositive(MaterialDialog.SingleButtonCallback callback) {
			mBuilder.onPositive(callback);
			return this;
		}

		public Builder setIcon(Drawable icon) {
			// The styled dialog draws its icon at header size; MaterialDialog takes the icon's own size.
			if (icon instanceof IconicsDrawable) {
				((IconicsDrawable) icon).sizeDp(48);
			}
			mBuilder.icon(icon);
			return this;
		}

		public Builder setHeaderColor(int colorRes) {
			mBuilder.backgroundColorRes(colorRes);
			return this;
		}

		public MaterialDialog show() {
			return mBuilder.show();
		}
	}
}
