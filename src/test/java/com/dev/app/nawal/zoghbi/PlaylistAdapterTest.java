/*
 * Binds the adapter to a RecyclerView in a plain activity and lays it out at 480 by 800 pixels so
 * all three rows are created. It then checks how the current track's row differs from the others,
 * and that a tap and a long press reach their callbacks with the row's position. The playlist
 * comes from AudioServiceTest.songs, so row i reads "Song i".
 */
package com.dev.app.nawal.zoghbi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

	@Test
	public void rowsShowTheTracksMarkTheCurrentOneAndReportTapsAndLongPresses() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final List<String> calls = new ArrayList<String>();
		Playlist playlist = AudioServiceTest.songs("audio/track1.wav", "audio/track2.wav", "audio/track3.wav");
		// Index 1, together with the Playing state, is what marks row 1 as current: bold text with
		// a drawable on its left.
		playlist.setCurrentIndex(1);
		playlist.playbackState = AudioService.PlaybackState.Playing;
		RecyclerView list = new RecyclerView(activity);
		list.setLayoutManager(new LinearLayoutManager(activity));
		list.setAdapter(new PlaylistAdapter(activity, position -> calls.add("click " + position),
				(ContextMenu menu, int position) -> calls.add("menu " + position), playlist, R.layout.audio_list_row_audio469240));
		activity.setContentView(list);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);

		assertEquals(3, list.getChildCount());
		TextView current = list.getChildAt(1).findViewById(android.R.id.text1);
		TextView other = list.getChildAt(2).findViewById(android.R.id.text1);
		assertEquals("Song 1", current.getText().toString());
		assertEquals(Typeface.BOLD, current.getTypeface().getStyle());
		// Index 0 of getCompoundDrawables is the left drawable.
		assertNotNull(current.getCompoundDrawables()[0]);
		// A row that sets no typeface counts as normal, so null is accepted.
		assertTrue(other.getTypeface() == null || other.getTypeface().getStyle() == Typeface.NORMAL);
		assertNull(other.getCompoundDrawables()[0]);

		list.getChildAt(2).performClick();
		// The long press goes to the context-menu callback, not the click one, still with the
		// row's position.
		list.getChildAt(0).performLongClick();
		assertEquals("[click 2, menu 0]", calls.toString());
		// Position 3 is one past the last track, and getItem returns null for it instead of
		// throwing.
		assertNull(((PlaylistAdapter) list.getAdapter()).getItem(3));
	}
}
