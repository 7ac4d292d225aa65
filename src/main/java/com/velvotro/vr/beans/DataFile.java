/*
 * Holds one file-list entry: its text, an icon type and a date.
 */
package com.velvotro.vr.beans;

import com.velvotro.vr.R;

public class DataFile {

	/**
	 * The type values are drawable resource ids, so a type doubles as the entry's icon.
	 */
	public static int TYPE_FOLDER = R.drawable.folder;
	public static int TYPE_SOUND = R.drawable.note;
	public static int TYPE_BACK = R.drawable.back;

	public String text;
	public int type;
	public long date;

}
