/*
 * The adapter reads every row straight from its Playlist, so the row count and contents follow
 * that playlist; setPlaylist swaps it and redraws all rows. The state label combines two sources.
 * One is the playlist's current index and playbackState, which AudioService keeps up to date. The
 * other is the shared cache map registered under AudioService.CACHE_FILE. Each RowHolder looks up
 * its three text views once, then forwards taps and long presses by adapter position to the
 * listeners passed to the constructor.
 */
package com.mivorio.dev130378.app158040;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The radio screens' track list: one row (the screen's audio_list_row_radioNNNN layout with
 * R.id.audio_row_title, R.id.audio_row_description and R.id.audio_row_state: playing, paused, or
 * kept in the audio cache) per playlist item.
 * A tap plays the row (ItemClickListener), a long press opens the row menu (TrackMenuListener).
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface TrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final TrackMenuListener trackMenuListener;
    /**
     * This layout is inflated for every row. It may lack any of the three text views, and binding
     * then skips the missing ones.
     */
    private final int rowLayoutResId;
    /**
     * May be null; the list is then empty and getItem returns null.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener itemClickListener,
                            TrackMenuListener trackMenuListener, Playlist playlist, int rowLayoutResId) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.trackMenuListener = trackMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is redrawn, since the new playlist may differ in every row.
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
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(context).inflate(rowLayoutResId, parent, false);
        return new RowHolder(row);
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // A position with no item leaves the recycled row showing its previous content.
        if (item == null) {
            return;
        }
        if (holder.title != null) {
            holder.title.setText(item.title);
        }
        if (holder.description != null) {
            holder.description.setText(item.description);
            // A null or empty description collapses its view, so the row shows only the title.
            holder.description.setVisibility(item.description == null || item.description.isEmpty() ? View.GONE : View.VISIBLE);
        }
        if (holder.state != null) {
            // The current row is labelled only while playback is preparing, playing or paused;
            // once Stopped, it looks like any other row.
            boolean current = playlist.isCurrentIndex(position)
                    && playlist.playbackState != AudioService.PlaybackState.Stopped;
            // If no map is registered under CACHE_FILE, no row is marked as downloaded.
            AudioCacheMap cache = AudioCacheService.getCache(AudioService.CACHE_FILE);
            boolean downloaded = cache != null && cache.isCached(item.uri);
            // INVISIBLE rather than GONE keeps the row's layout the same whether or not a label
            // shows.
            holder.state.setVisibility(current || downloaded ? View.VISIBLE : View.INVISIBLE);
            if (current) {
                // Playback takes precedence over the cache label. A current track shows paused
                // only when Paused, and Preparing counts as playing.
                holder.state.setText(playlist.playbackState == AudioService.PlaybackState.Paused
                        ? R.string.audio_row_paused : R.string.audio_row_playing);
            } else if (downloaded) {
                holder.state.setText(R.string.audio_row_downloaded);
            }
        }
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.audio_row_title);
            description = (TextView) row.findViewById(R.id.audio_row_description);
            state = (TextView) row.findViewById(R.id.audio_row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The adapter position is NO_POSITION while the row is being removed or rebound, and
            // such taps are dropped.
            int position = getAdapterPosition();
            if (itemClickListener != null && position != RecyclerView.NO_POSITION) {
                itemClickListener.onItemClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Gives no menu when the row has no valid position or no listener was given.
            int position = getAdapterPosition();
            if (trackMenuListener != null && position != RecyclerView.NO_POSITION) {
                trackMenuListener.onCreateTrackMenu(menu, position);
            }
        }
    }
}
