/*
 * Shows a playlist's tracks in a RecyclerView and builds the per-row context menu. The playlist
 * can be replaced at any time, and a null playlist shows as an empty list. While attached to a
 * RecyclerView, the adapter binds to the download cache service. The menu reads that service's
 * cache state for a row together with the playlist's player state. Taps and long presses are
 * forwarded by position to the two listener interfaces, and the screen acts on the chosen entries.
 */
package com.welreria.developer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: title, description and, on the current track, the player state. A tap plays
 * the row; a long press opens its context menu, made by the screen and completed here with the
 * download and playback entries that apply to the row (handled in the screen's
 * onContextItemSelected by group id, with the row position as item id).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * Receives the holder's adapter position at tap time, which RecyclerView reports as
     * NO_POSITION while the row is being removed.
     */
    public interface ItemClickListener {
        void onItemClick(int index);
    }

    /**
     * Called before the adapter adds its own entries, so the screen's entries come first in the
     * menu.
     */
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutResId;
    private Playlist playlist;
    /**
     * True only when bindService succeeded; unbindService on a connection that was never bound
     * throws IllegalArgumentException.
     */
    private boolean cacheBound;
    /** The download records, for the download entries of the context menu. */
    private AudioCacheService cacheService;
    /**
     * Keeps the service only when the binder is a ServiceBinder; because that binder holds the
     * service weakly, cacheService can still end up null.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof ServiceBinder) {
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayoutResId) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    /**
     * Every row is rebound because the new playlist may differ at any position.
     */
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
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Flag 0: the cache service is not created for the list; it connects once the screen
        // starts it.
        cacheBound = context.bindService(new Intent(context, AudioCacheService.class), cacheConnection, 0);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        if (cacheBound) {
            context.unbindService(cacheConnection);
            cacheBound = false;
        }
        // Cleared here as well, because unbinding does not call onServiceDisconnected.
        cacheService = null;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(rowLayoutResId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at event time rather than captured at creation, since a
                // holder is rebound to other positions as the list scrolls.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                int position = holder.getAdapterPosition();
                menuListener.onCreateItemContextMenu(menu, position);
                addItemActions(menu, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // An untitled track shows its URI instead, both when the title is null and when it is
        // empty.
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        holder.description.setText(item.description);
        // Hiding the empty description, instead of leaving it blank, removes its space from the
        // row.
        holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        boolean current = playlist.isCurrentTrack(position);
        holder.itemView.setSelected(current);
        if (current) {
            int stateRes;
            // Any other player state, Stopped included, just marks the row as the current track.
            switch (playlist.playerState) {
            case Playing:
                stateRes = R.string.audio_track_state_playing;
                break;
            case Paused:
                stateRes = R.string.audio_track_state_paused;
                break;
            case Preparing:
                stateRes = R.string.audio_track_state_preparing;
                break;
            default:
                stateRes = R.string.audio_track_state_current;
                break;
            }
            holder.state.setText(stateRes);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            // Must be hidden explicitly, since a reused holder may still show the state of the row
            // it last displayed.
            holder.state.setVisibility(View.GONE);
        }
    }

    /**
     * Adds the entries of groups 11-19 for the row: download entries for a downloadable track by
     * its cache state, playback entries by the player state of the current track (or by the
     * cache state that a played track was left in).
     */
    private void addItemActions(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        // With no connected service, a null URI or an unknown URI, the row is treated as having no
        // cache entry, with state NONE.
        CacheItem cacheItem = cacheService != null && item.uri != null && cacheService.isKnown(item.uri) ? cacheService.getCacheItem(item.uri) : null;
        CacheItem.CacheState cacheState = cacheItem != null ? cacheItem.state : CacheItem.CacheState.NONE;
        boolean live = item.streamType.isLive();
        if (item.isDownloadable() && !live) {
            // Example: a finished download offers only delete (group 19), a queued one only cancel
            // (13), and anything else both download entries (11 and 12).
            if (cacheItem != null && (cacheItem.downloaded || cacheState == CacheItem.CacheState.DOWNLOADED)) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            } else if (cacheState == CacheItem.CacheState.QUEUED) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
        // Rows other than the current track always count as Stopped, whatever the player is doing.
        AudioService.PlayerState state = playlist.isCurrentTrack(position) ? playlist.playerState : AudioService.PlayerState.Stopped;
        // Example: a non-current row whose cache state is PAUSED gets resume (15) and reset
        // position (18), but no stop entry.
        boolean leftPlayed = cacheState == CacheItem.CacheState.PAUSED || cacheState == CacheItem.CacheState.STOPPED;
        if (state == AudioService.PlayerState.Playing) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        } else if (state == AudioService.PlayerState.Paused || (state == AudioService.PlayerState.Stopped && leftPlayed)) {
            menu.add(15, position, 0, R.string.audio_context_menu_resume);
        } else if (state == AudioService.PlayerState.Stopped) {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        // Since non-current rows count as Stopped, only the current track can offer stop.
        if (state != AudioService.PlayerState.Stopped) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        // Live streams never offer a position reset.
        if (!live && (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Paused || leftPlayed)) {
            menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
        }
    }

    /**
     * Looks up the three text views once per inflated row, so binding does no view searches.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView state;

        public ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            state = (TextView) itemView.findViewById(R.id.row_state);
        }
    }
}
