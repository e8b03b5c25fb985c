/*
 * Binds a Playlist to a RecyclerView. getItemCount and onBindViewHolder read the playlist field,
 * which setPlaylist can replace or set to null. Each row's description and context menu come from
 * the audio cache entry for the track's url and from the playlist's current track and playback
 * state. Row listeners are made once per holder in onCreateViewHolder and look up the holder's
 * position when they fire. A local broadcast receiver is registered while the RecyclerView is
 * attached to a window, and it redraws every row when the audio cache reports a change.
 */
package com.selvario.kou.exo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each from the given row layout (title and description, the
 * current track in bold, and the state of its download). A tap on a row and the row's context
 * menu go to the screen; the menu also offers the download and player items (groups 11 to 19)
 * that apply to the row, and the rows are redrawn when the audio cache changes.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {
    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * Action suffixes: onAttachedToRecyclerView puts the AudioCache broadcast prefix before each
     * one to build the filter, so the receiver hears all five.
     */
    private static final String[] CACHE_BROADCASTS = {"STATUS_CHANGE", "DOWNLOADED", "DELETED", "LOADED", "ERROR"};

    private final Context context;
    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    /**
     * Layout inflated for every row; it must hold TextViews with the ids android.R.id.text1 and
     * text2, which TrackHolder looks up.
     */
    private final int rowLayoutRes;
    /**
     * May be null, and then the list shows no rows and getItem returns null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
            OnTrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Replacing the playlist can change every position, so all rows are redrawn.
        notifyDataSetChanged();
    }

    // The AudioItem at a position, or null
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final TrackHolder holder = new TrackHolder(inflater.inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read when the tap happens, not when the holder was made, so it
                // stays correct after rows move.
                clickListener.onTrackClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                int position = holder.getAdapterPosition();
                // The screen's items go first, then addPlayerItems appends the download and player
                // items for the same position.
                contextMenuListener.onCreateTrackContextMenu(menu, position);
                addPlayerItems(menu, position);
            }
        });
        return holder;
    }

    // The download, play, pause, stop, rewind and delete items that apply to the row
    private void addPlayerItems(ContextMenu menu, int position) {
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item == null) {
            return;
        }
        CacheItem.CacheState cacheState = cacheItem(item).state;
        boolean downloading = cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING;
        if (item.isDownloadable() && !item.source.isLive()) {
            // Downloaded wins over queued or downloading, so a track shows one download choice:
            // delete, cancel, or the two download items.
            if (cacheItem(item).downloaded) {
                // The item id is the row position, so the group names the action and the id names
                // the track.
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            } else if (downloading) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
        // Only the current track uses the playlist's playback state, and every other row counts as
        // stopped and gets just Play. For example, the current track when Paused gives Resume,
        // Stop and Rewind, and when Playing gives Pause, Stop and Rewind.
        AudioService.PlaybackState state = playlist.isCurrentTrack(position) ? playlist.playbackState : AudioService.PlaybackState.Stopped;
        if (state == AudioService.PlaybackState.Paused) {
            menu.add(15, position, 0, R.string.audio_context_menu_resume);
        } else if (state == AudioService.PlaybackState.Stopped) {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        if (state == AudioService.PlaybackState.Playing) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        if (state != AudioService.PlaybackState.Stopped) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        }
    }

    private static CacheItem cacheItem(AudioItem item) {
        // Looks up the shared cache map on every call. When there is no map, the track is treated
        // as an empty cache entry.
        AudioCacheMap cache = AudioCacheService.getCacheMap(CacheSettings.CACHE_FILE);
        return cache != null ? cache.getCacheItem(item.url) : CacheItem.empty();
    }

    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent is not examined, so any cache change redraws every row.
            notifyDataSetChanged();
        }
    };

    /**
     * Kept so that onDetachedFromRecyclerView can remove the same listener it added.
     */
    private View.OnAttachStateChangeListener attachListener;

    // The rows follow the cache while the list is on the screen
    @Override
    public void onAttachedToRecyclerView(RecyclerView list) {
        final IntentFilter filter = new IntentFilter();
        for (String broadcast : CACHE_BROADCASTS) {
            filter.addAction("com.selvario.kou.exo.AudioCache.broadcast." + broadcast);
        }
        // The category lets broadcasts that add CATEGORY_DEFAULT match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        attachListener = new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                LocalBroadcastManager.getInstance(context).registerReceiver(cacheReceiver, filter);
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(cacheReceiver);
            }
        };
        list.addOnAttachStateChangeListener(attachListener);
        // The attach callback fires only on later attaches, so a list that is already on the
        // screen is registered here at once.
        if (ViewCompat.isAttachedToWindow(list)) {
            LocalBroadcastManager.getInstance(context).registerReceiver(cacheReceiver, filter);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView list) {
        list.removeOnAttachStateChangeListener(attachListener);
        attachListener = null;
        // Unregisters whatever the window state is, so the receiver does not outlive the adapter's
        // link to this list.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(cacheReceiver);
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // Bold marks the current track. The typeface is set both ways because holders are reused
        // for other rows.
        holder.title.setTypeface(null, playlist.isCurrentTrack(position) ? Typeface.BOLD : Typeface.NORMAL);
        CacheItem.CacheState state = cacheItem(item).state;
        // A downloaded track gets the downloaded text and a queued or downloading track gets the
        // downloading text, each formatted with the description; any other state shows the plain
        // description.
        holder.description.setText(cacheItem(item).downloaded ? context.getString(R.string.cache_state_downloaded, item.description)
                : state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING
                ? context.getString(R.string.cache_state_downloading, item.description) : item.description);
    }

    static class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        TrackHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(android.R.id.text1);
            description = (TextView) row.findViewById(android.R.id.text2);
        }
    }
}
