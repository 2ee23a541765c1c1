/*
 * Binds a Playlist to RecyclerView rows, one row per item, using the layout given at construction.
 * The screen owns both listeners and the playlist. setPlaylist swaps the list and redraws every
 * row, and a null playlist shows as an empty list. Each row asks its holder for its position at
 * the moment it is tapped or long-pressed, so the listener gets the row's current position, not
 * the one it was bound at.
 */
package com.dev.app.nawal.zoghbi;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist: title and description, the current track in bold with a
 * play or pause mark. Taps and long presses go back to the screen with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	/**
	 * Any layout works if it has views with the ids android.R.id.text1 and text2, which Row looks
	 * up.
	 */
	private final int rowLayoutResId;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
			Playlist playlist, int rowLayoutResId) {
		inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutResId = rowLayoutResId;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final Row row = new Row(inflater.inflate(rowLayoutResId, parent, false));
		row.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getAdapterPosition gives RecyclerView.NO_POSITION (-1) while the adapter's data
				// is changing, and the listener receives that value as it is.
				clickListener.onItemClick(row.getAdapterPosition());
			}
		});
		// Rows build their own context menu: no screen registers the list for one.
		row.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				menuListener.onCreateContextMenu(menu, row.getAdapterPosition());
			}
		});
		return row;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		Row row = (Row) holder;
		AudioItem item = playlist.getItem(position);
		boolean current = playlist.isCurrentIndex(position);
		// Only the current index gets a mark, and only while Playing or Paused; any other state
		// leaves the row bold with no icon.
		int mark = 0;
		if (current && playlist.playbackState == AudioService.PlaybackState.Playing) {
			mark = android.R.drawable.ic_media_play;
		} else if (current && playlist.playbackState == AudioService.PlaybackState.Paused) {
			mark = android.R.drawable.ic_media_pause;
		}
		row.title.setText(item.title);
		row.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		// Passing 0 clears any icon a recycled row still shows from an earlier binding.
		row.title.setCompoundDrawablesWithIntrinsicBounds(mark, 0, 0, 0);
		row.description.setText(item.description);
		// A null or empty description hides its view, so the title stands alone.
		row.description.setVisibility(item.description == null || item.description.length() == 0 ? View.GONE : View.VISIBLE);
	}

	static class Row extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;

		Row(View itemView) {
			super(itemView);
			title = itemView.findViewById(android.R.id.text1);
			description = itemView.findViewById(android.R.id.text2);
		}
	}
}
