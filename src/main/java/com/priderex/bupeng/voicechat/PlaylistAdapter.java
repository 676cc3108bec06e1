package com.priderex.bupeng.voicechat;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of an audio screen's playlist. A row (the screen's row layout) shows its track's title
 * in R.id.row_title and is activated while its track is the current one. A tap goes to the
 * screen's ItemClickListener. A long-press builds the context menu through the screen's
 * ContextMenuListener, then adds the cache actions that apply to the row, which the audio
 * screens handle in onContextItemSelected (group = action, item id = position); a screen that
 * handles none clears cacheActions.
 */
final class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    /** Told the position of a tapped row. */
    interface ItemClickListener
    {
        void onItemClick(int position);
    }

    /** Fills the context menu of a long-pressed row. */
    interface ContextMenuListener
    {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    // Context menu groups of the cache actions
    private static final int ACTION_DOWNLOAD_AND_PLAY = 11;
    private static final int ACTION_PRECACHE = 12;
    private static final int ACTION_CANCEL_PRECACHE = 13;
    private static final int ACTION_PLAY = 14;
    private static final int ACTION_RESUME = 15;
    private static final int ACTION_PAUSE = 16;
    private static final int ACTION_STOP = 17;
    private static final int ACTION_RESTART = 18;
    private static final int ACTION_DELETE_CACHED_COPY = 19;
    /** The cache file that the audio screens make current, and AudioService plays from. */
    private static final String CACHE_FILE = "audio_cache.dat";

    private final LayoutInflater inflater;
    private final ContextMenuListener menuListener;
    private final ItemClickListener clickListener;
    private final int rowLayout;
    private Playlist playlist;
    /** Whether a long-press menu gets the cache actions. */
    boolean cacheActions = true;

    PlaylistAdapter(Context context, ContextMenuListener menuListener, ItemClickListener clickListener,
                    Playlist playlist, int rowLayout)
    {
        inflater = LayoutInflater.from(context);
        this.menuListener = menuListener;
        this.clickListener = clickListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** @return The track at position, or null. */
    AudioItem getItem(int position)
    {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount()
    {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        // getItem is not null here, because RecyclerView binds only positions below getItemCount.
        holder.title.setText(getItem(position).title);
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    /**
     * Adds the cache actions of a downloadable track: download (and play) it, cancel its download
     * or delete its copy, by its state in the cache; and play it, or pause, resume, stop or
     * restart it while it is the current track.
     */
    private void addCacheActions(ContextMenu menu, int position)
    {
        AudioItem item = getItem(position);

        // Only downloadable tracks get cache actions, and none at all when the screen cleared
        // cacheActions.
        if (!cacheActions || item == null || !item.isDownloadable()) {
            return;
        }

        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        // With no cache open, the track counts as not cached, so only the download actions are
        // offered.
        CacheItem.CacheState state = (cache != null) ? cache.getStatus(item.url) : CacheItem.CacheState.NONE;

        // A queued or downloading track offers only cancel, a cached one only delete, and any
        // other both download actions.
        if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
            menu.add(ACTION_CANCEL_PRECACHE, position, 0, R.string.audio_context_menu_cancel_download);
        } else if (cache != null && cache.isCached(item.url)) {
            menu.add(ACTION_DELETE_CACHED_COPY, position, 0, R.string.audio_context_menu_delete_cached_copy);
        } else {
            menu.add(ACTION_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(ACTION_PRECACHE, position, 0, R.string.audio_context_menu_download);
        }

        // Only the current row shows the player's state. Any other row counts as stopped and
        // offers play.
        AudioService.State playback = playlist.isCurrentIndex(position) ?
                playlist.playbackState : AudioService.State.Stopped;

        if (playback == AudioService.State.Stopped) {
            menu.add(ACTION_PLAY, position, 0, R.string.audio_context_menu_play);
        } else {
            // Paused offers resume, and any other non-stopped state offers pause.
            if (playback == AudioService.State.Paused) {
                menu.add(ACTION_RESUME, position, 0, R.string.audio_context_menu_resume);
            } else {
                menu.add(ACTION_PAUSE, position, 0, R.string.audio_context_menu_pause);
            }

            menu.add(ACTION_STOP, position, 0, R.string.audio_context_menu_stop);
            menu.add(ACTION_RESTART, position, 0, R.string.audio_context_menu_restart);
        }
    }

    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;

        RowHolder(View row)
        {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // getAdapterPosition can be NO_POSITION (-1) while a layout is pending, and the
            // listener receives it as it is.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            int position = getAdapterPosition();

            // The screen's own menu items come first, then the cache actions.
            menuListener.onCreateItemContextMenu(menu, position);
            addCacheActions(menu, position);
        }
    }
}
