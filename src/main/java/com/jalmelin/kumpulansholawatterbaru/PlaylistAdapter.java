/*
 * Shows a Playlist in a RecyclerView. The row count and row contents come straight from the
 * Playlist the adapter holds, so the rows follow its tracks and its cursor. A row's state icon
 * reads the playlist's playbackState only at the current index, and the adapter does not watch for
 * changes, so a notify call is needed before the rows show a new cursor or state. Taps and long
 * presses are not handled here but passed by adapter position to the two listeners given at
 * construction.
 */
package com.jalmelin.kumpulansholawatterbaru;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Lists a playlist's tracks, one row each with its title and description; the current track's row
 * also shows whether it plays or is paused. A tap and a long press go to the screen's listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    /** Told the adapter position of a tapped row. */
    public interface ItemClickListener {
        /**
         * The position comes from getAdapterPosition and can be RecyclerView.NO_POSITION (-1)
         * during a layout change; getItem returns null for it.
         */
        void onItemClick(int position);
    }

    /** Fills the context menu of a long-pressed row. */
    public interface ContextMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * Inflated for every row; the layout must hold views with the ids row_title, row_description
     * and row_state that the holder looks up.
     */
    private final int rowLayout;
    /**
     * Not final because setPlaylist swaps it; while it is null the list shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
                           ContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is rebound because the new playlist may differ in size, order and current
        // track.
        notifyDataSetChanged();
    }

    /** The track at position, or null. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");
        // Only the current track's row takes the playlist's state, and every other row counts as
        // Stopped. Example: with current index 2 and state Paused, row 2 shows the pause icon and
        // rows 0, 1 and 3 hide theirs.
        AudioService.PlaybackState state = playlist.isCurrentIndex(position)
                ? playlist.playbackState : AudioService.PlaybackState.Stopped;
        if (state == AudioService.PlaybackState.Stopped) {
            // Rows are recycled, so the visibility is set on every bind in both branches; GONE
            // also frees the icon's space.
            holder.state.setVisibility(View.GONE);
        } else {
            holder.state.setImageResource(state == AudioService.PlaybackState.Paused
                    ? R.drawable.ic_pause_black_24dp : R.drawable.ic_play_arrow_black_24dp);
            holder.state.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Inner class, not static, so it reaches the adapter's listeners.
     */
    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;
        final ImageView state;

        TrackViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (ImageView) row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateTrackMenu(menu, getAdapterPosition());
        }
    }
}
