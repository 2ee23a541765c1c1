package com.dev.app.nawal.zoghbi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every audio screen: sets the content view through the subclass's hook, shows the
 * action bar with Up to the parent screen, and hands the toolbar colours to the subclass once
 * its own onCreate has built its views.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Sets the screen's layout; called from onCreate before the subclass looks up its views. */
	protected abstract void setContentView();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (isToolbarEnabled() && actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Runs once, after the subclass's onCreate has built the controls that the colours tint.
		onToolbarSwatchReady(ThemeUtils.getThemeColor(this, R.attr.colorPrimary), -1);
	}

	protected boolean isToolbarEnabled() {
		return false;
	}

	protected void setToolbarTitle(int titleResId) {
		setTitle(titleResId);
	}

	/** The action bar's background and text colours; -1 stands for none. */
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
	}

	public void onDelayedAdLoad() {
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics() {
		return getClass().getSimpleName();
	}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			try {
				Intent up = new Intent(this, Class.forName(getParentClassNamesArray()[0]));
				up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(up);
				finish();
				return true;
			} catch (ClassNotFoundException e) {
				return false;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/** Tells whether the screen's parent, the first class of getParentClassNamesArray(), exists. */
	public static class ActivityHelper {

		public ActivityHelper() {
		}

		public boolean isReachable(Context context, String style) {
			if (!(context instanceof AndromoActivity)) {
				return false;
			}
			String[] parents = ((AndromoActivity) context).getParentClassNamesArray();
			if (parents == null || parents.length == 0) {
				return false;
			}
			try {
				Class.forName(parents[0]);
				return true;
			} catch (ClassNotFoundException e) {
				return false;
			}
		}
	}
}
