/*
 * Binds a shared Playlist to RecyclerView rows inflated from the given layout. The row count and
 * each row's text are read from the playlist when rows are bound, so a change to the playlist
 * shows only after setPlaylist or a notify call. Taps and context menus are passed to the
 * listeners together with the row's current adapter position.
 */
package com.mivorio.dev794332.app951380;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: title, description and a marker for the current track, which shows
 * whether it plays. A tap selects the track; each row builds its own context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
	public interface ItemClickListener
	{
		void onTrackSelected(int position);
	}

	public interface ContextMenuListener
	{
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayout;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
			Playlist playlist, int rowLayout)
	{
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// A full refresh, since the new playlist may differ in both length and content.
		notifyDataSetChanged();
	}

	public Object getItem(int position)
	{
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount()
	{
		// With no playlist the list is empty, so onBindViewHolder is never reached without a
		// playlist.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new RowHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position)
	{
		final AudioItem item = playlist.getItem(position);
		// Falls back to the track's address when the title is null or empty.
		holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.url);
		holder.description.setText(item.description);
		String marker = "";
		// Non-current rows get an empty marker; this matters because a reused row may still show a
		// marker from its previous position.
		if (playlist.isCurrentIndex(position)) {
			// Playing and Preparing share the first marker, and any other state shows the second
			// one.
			marker = playlist.playbackState == AudioService.PlaybackState.Playing
					|| playlist.playbackState == AudioService.PlaybackState.Preparing ? "\u25B6" : "\u2022";
		}
		holder.marker.setText(marker);
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;
		final TextView description;
		final TextView marker;

		RowHolder(View row)
		{
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			marker = (TextView) row.findViewById(R.id.row_marker);
			// The holder itself listens for clicks and menus on its row, so no new listener is
			// made on each bind.
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view)
		{
			if (clickListener != null) {
				// During a layout change getAdapterPosition() can return RecyclerView.NO_POSITION,
				// which is -1, and that value reaches the listener as is.
				clickListener.onTrackSelected(getAdapterPosition());
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
		{
			if (menuListener != null) {
				menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
			}
		}
	}
}
