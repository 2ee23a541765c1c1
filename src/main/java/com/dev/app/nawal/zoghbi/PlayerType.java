/*
 * Lists the one play mode, passed between components by its ordinal.
 */
package com.dev.app.nawal.zoghbi;

/** How the service plays; the PLAYER_TYPE extra is its ordinal, so STREAM stays first. */
public enum PlayerType {
	STREAM
}
