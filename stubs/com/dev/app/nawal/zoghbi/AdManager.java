/*
 * Stand-in for the ad service, which is not part of this build: it shows no ads and leaves
 * each screen's ad container empty and hidden.
 */
package com.dev.app.nawal.zoghbi;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {

	private AdManager() {
	}

	public static void attach(Activity activity, LinearLayout container) {
		if (container != null) {
			container.setVisibility(View.GONE);
		}
	}

	public static void refresh() {
	}
}
