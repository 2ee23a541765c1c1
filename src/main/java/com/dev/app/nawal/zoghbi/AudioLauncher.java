/*
 * Launcher activity that builds a ListView in code, fills it with the resolved titles, and starts
 * the matching screen on tap. SCREENS and TITLES are parallel arrays whose shared index is the row
 * position, so an entry added to one must go at the same position in the other.
 */
package com.dev.app.nawal.zoghbi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The program's start: lists the audio screens by their titles and opens the one tapped. */
public class AudioLauncher extends AppCompatActivity implements AdapterView.OnItemClickListener {

	/**
	 * The rows appear on screen in this array's order.
	 */
	static final Class<?>[] SCREENS = {
			Audio469240.class,
			Audio469241.class,
			Audio469243.class,
			Audio469244.class,
			Audio469245.class,
			Audio469246.class,
			Audio469247.class,
			Audio469248.class,
			Audio469249.class,
			Audio469250.class,
	};
	static final int[] TITLES = {
			R.string.Audio469240_activity_title,
			R.string.Audio469241_activity_title,
			R.string.Audio469243_activity_title,
			R.string.Audio469244_activity_title,
			R.string.Audio469245_activity_title,
			R.string.Audio469246_activity_title,
			R.string.Audio469247_activity_title,
			R.string.Audio469248_activity_title,
			R.string.Audio469249_activity_title,
			R.string.Audio469250_activity_title,
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String[] titles = new String[TITLES.length];
		for (int i = 0; i < TITLES.length; i++) {
			// Titles are resolved once at creation, so the list shows them in the current locale.
			titles[i] = getString(TITLES[i]);
		}
		ListView list = new ListView(this);
		list.setId(android.R.id.list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position comes from the adapter built from TITLES, so it stays within SCREENS only while
		// the two arrays have equal length.
		startActivity(new Intent(this, SCREENS[position]));
	}
}
