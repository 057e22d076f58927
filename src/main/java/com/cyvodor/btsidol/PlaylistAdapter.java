/*
 * Binds a Playlist to RecyclerView rows and keeps them current. While attached, it listens on the
 * local broadcast manager for the audio cache's status actions and redraws every row on each one.
 * onBindViewHolder fills a row from its item and picks the status text from the player state or
 * the cache map. RowHolder sends taps to the screen's click listener. On a long press it first
 * asks the screen's menu listener for its entries, then appends the adapter's own.
 */
package com.cyvodor.btsidol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: each shows its track's title and description, the current track its play
 * state and the others their download state, redrawn as the cache changes. A tap plays the row;
 * a long press opens its menu, which holds the screen's own entries and the playback and download
 * entries (groups 11 to 19) that fit the row and its download state.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	/**
	 * Shadows the package's own ItemClickListener inside this class, so screens pass
	 * PlaylistAdapter.ItemClickListener here.
	 */
	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final Context context;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayout;
	private Playlist playlist;

	/**
	 * Any cache change redraws all rows, since the broadcast's extras are not read to find the row
	 * that changed.
	 */
	private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			notifyDataSetChanged();
		}
	};

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
			Playlist playlist, int rowLayout) {
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** @return the item of a row, or null */
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		// Registered on attach and removed on detach, so the receiver lives only while a
		// RecyclerView shows these rows.
		IntentFilter filter = new IntentFilter("com.example.btsidol.AudioCache.broadcast.STATUS_CHANGE");
		filter.addAction("com.example.btsidol.AudioCache.broadcast.DOWNLOADED");
		filter.addAction("com.example.btsidol.AudioCache.broadcast.DELETED");
		filter.addAction("com.example.btsidol.AudioCache.broadcast.LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(cacheReceiver, filter);
	}

	@Override
	public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(cacheReceiver);
	}

	/** @return the track's download state in the current cache map */
	private static CacheItem.CacheState cacheState(AudioItem item) {
		// Without a cache map, every track reads as NONE and its row shows no download text.
		AudioCacheMap cache = AudioCacheService.findMap(AudioService.CACHE_FILE);
		if (cache == null) return CacheItem.CacheState.NONE;
		// A cached file counts as DOWNLOADED whatever status the map records for it.
		return cache.isCached(item.uri) ? CacheItem.CacheState.DOWNLOADED : cache.getStatus(item.uri);
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// The current row shows the player state in place of its download state.
		int status = playlist.isCurrentIndex(position) ? stateText(playlist.playerState) : cacheText(cacheState(item));
		// 0 means no text, as for NONE.
		holder.status.setText(status != 0 ? context.getString(status) : "");
	}

	/**
	 * Any state not listed, Stopped included, shows the plain current-row text.
	 */
	private static int stateText(AudioService.PlaybackState state) {
		switch (state) {
			case Playing: return R.string.row_playing;
			case Paused: return R.string.row_paused;
			case Preparing: return R.string.row_preparing;
			default: return R.string.row_current;
		}
	}

	private static int cacheText(CacheItem.CacheState state) {
		switch (state) {
			case QUEUED:
			case DOWNLOADING: return R.string.row_downloading;
			case DOWNLOADED: return R.string.row_downloaded;
			case CANCELLED: return R.string.row_download_cancelled;
			case ERROR: return R.string.row_download_failed;
			default: return 0;
		}
	}

	/** Adds the playback and download entries of groups 11 to 19 that fit the row. */
	private void addPlaybackEntries(ContextMenu menu, int position) {
		// Each entry's group names the action and its item id carries the row position, so one
		// menu event tells both what to do and to which row.
		AudioItem item = playlist.getItem(position);
		boolean current = playlist.isCurrentIndex(position);
		// Only a playing current track gets Pause. A paused, preparing or stopped current track
		// gets Play in group 15, and any other row gets Play in group 14.
		if (current && playlist.playerState == AudioService.PlaybackState.Playing) {
			menu.add(16, position, 0, R.string.audio_context_menu_pause);
		} else {
			menu.add(current ? 15 : 14, position, 0, R.string.audio_context_menu_play);
		}
		// Stop appears for the current track in every state except Stopped.
		if (current && playlist.playerState != AudioService.PlaybackState.Stopped) {
			menu.add(17, position, 0, R.string.audio_context_menu_stop);
		}
		// Only cacheable tracks get download entries. A downloaded track offers delete, a queued
		// or downloading one offers cancel, and any other state offers download, either with or
		// without playing.
		if (item.isCacheable()) {
			CacheItem.CacheState state = cacheState(item);
			if (state == CacheItem.CacheState.DOWNLOADED) {
				menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
			} else if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			} else {
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
			}
		}
		// Reset progress is left out for live streams.
		if (!item.source.isLiveStream()) {
			menu.add(18, position, 0, R.string.audio_context_menu_reset_progress);
		}
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		final TextView status;

		RowHolder(View row) {
			super(row);
			title = row.findViewById(R.id.row_title);
			description = row.findViewById(R.id.row_description);
			status = row.findViewById(R.id.row_status);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition can be NO_POSITION (-1) while a layout is pending, and the
			// listener receives it unchanged.
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
			int position = getAdapterPosition();
			// The screen's entries go first and get the position even when it is invalid. The
			// adapter adds its own only for a real row of a set playlist.
			menuListener.onCreateItemContextMenu(menu, position);
			if (playlist != null && playlist.isValidIndex(position)) {
				addPlaybackEntries(menu, position);
			}
		}
	}
}
