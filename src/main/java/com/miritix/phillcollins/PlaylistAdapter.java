package com.miritix.phillcollins;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks as rows: title, description, and on the current track a play, pause or
 * stop marker that follows the playlist's playback state. A tap plays the row, a long press opens
 * the screen's context menu for it.
 */
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /** Told when a row is tapped. */
    interface ItemClickListener {
        /** @param index  the row's position, -1 for a row without one */
        void onItemClick(int index);
    }

    /** Fills the context menu of a long-pressed row. */
    interface ContextMenuListener {
        /** @param itemIndex  the row's position, -1 for a row without one */
        void onCreateItemContextMenu(ContextMenu contextMenu, int itemIndex);
    }

    /** The views of one row. */
    static final class RowHolder extends RecyclerView.ViewHolder {
        final ImageView marker;
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            marker = (ImageView) row.findViewById(R.id.row_marker);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * May be null; the list then shows no rows.
     */
    private Playlist playlist;

    /**
     * @param context  the screen
     * @param clickListener  told of taps
     * @param contextMenuListener  fills the rows' context menus
     * @param playlist  the tracks shown; may be null
     * @param rowLayout  the layout of a row, with row_marker, row_title and row_description
     */
    PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener contextMenuListener,
                    Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /** Shows another playlist. */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since nothing says which tracks changed.
        notifyDataSetChanged();
    }

    /** The track of a row, or null when there is no such row. */
    AudioItem getItem(int position) {
        if (playlist == null || !playlist.hasItem(position)) {
            return null;
        }
        return playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The listeners are made once per holder and read the position when used, so rebinding a
        // recycled row needs no new ones.
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getAdapterPosition is -1 (NO_POSITION) while the row is being removed or laid
                // out again.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        final AudioItem item = getItem(position);
        final String title = item == null ? "" :
                             item.title != null && item.title.length() > 0 ? item.title : item.uri;
        holder.title.setText(title);
        final String description = item != null ? item.description : null;
        holder.description.setText(description);
        // GONE so a row without a description takes no room for it.
        holder.description.setVisibility(description != null && description.length() > 0 ?
                                         View.VISIBLE : View.GONE);
        // Only the current track has a marker, showing what the player does with it.
        final boolean current = playlist != null && position == playlist.getCurrentIndex();
        // Set on every bind: a recycled row otherwise keeps the state of the row it showed before.
        holder.itemView.setActivated(current);
        if (!current) {
            // INVISIBLE, not GONE, keeps the marker's room so every row lays out alike.
            holder.marker.setVisibility(View.INVISIBLE);
            return;
        }
        final AudioService.PlaybackState state = playlist.playbackState;
        // A track still preparing shows play, as it is about to play.
        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
            holder.marker.setImageResource(R.drawable.ic_play_arrow_black_24dp);
        } else if (state == AudioService.PlaybackState.Paused) {
            holder.marker.setImageResource(R.drawable.ic_pause_black_24dp);
        } else {
            // Stopped, and any other state, shows stop.
            holder.marker.setImageResource(R.drawable.ic_stop_black_24dp);
        }
        holder.marker.setVisibility(View.VISIBLE);
    }
}
