/*
 * Only static methods; the private constructor blocks instances, and getPlayerType ignores its
 * context.
 */
package com.dev.app.nawal.zoghbi;

import android.content.Context;

/** The player settings; there is no setting yet, so every screen plays by streaming. */
public final class PodcastPreferences {

	private PodcastPreferences() {
	}

	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
