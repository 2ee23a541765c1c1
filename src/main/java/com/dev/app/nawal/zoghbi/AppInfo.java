package com.dev.app.nawal.zoghbi;

import android.content.Context;

/** The app's label, as the share text names it. */
public final class AppInfo {

	private AppInfo() {
	}

	public static int getLabelResId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	public static String getAppName(Context context, int labelResId) {
		return labelResId != 0 ? context.getString(labelResId)
				: context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
