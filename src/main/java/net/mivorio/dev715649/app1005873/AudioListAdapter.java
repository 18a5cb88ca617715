/*
 * Binds a Playlist to a RecyclerView: the row count and each row's title and description come from
 * the playlist the adapter holds, and the row's mark shows whether its position is the playlist's
 * current index. Each row holder forwards taps and context-menu requests, with its adapter
 * position, to the two listeners given to the constructor. setPlaylist swaps the list and redraws
 * every row, so the owner calls it, or notifyDataSetChanged, when the list or its current track
 * changes.
 */
package net.mivorio.dev715649.app1005873;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each, with the current track marked. A tap on a row
 * goes to the click listener, and a long press builds the row's context menu through the context
 * menu listener.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackHolder> {
    /**
     * Receives the position of a tapped row.
     */
    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    /**
     * Fills the context menu of the row at position.
     */
    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    /**
     * The row layout holds TextViews title and description and the current-track mark state_icon.
     * A null playlist shows no rows.
     */
    public AudioListAdapter(Context context, OnTrackClickListener clickListener,
                            OnTrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /**
     * Shows another playlist, or none.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * The track at position, or null.
     */
    public Object getItem(int position) {
        // A null playlist gives null; otherwise the result is whatever the playlist returns for
        // that position.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // With no playlist the count is zero, so onBindViewHolder is never reached and can use
        // playlist without a null check.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row to itself.
        return new TrackHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // INVISIBLE keeps the icon's space in the layout, so marked and unmarked rows line up.
        holder.stateIcon.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * One row; its position is read when it is tapped or long pressed.
     */
    final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final View stateIcon;

        TrackHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            stateIcon = row.findViewById(R.id.state_icon);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while the data is
            // changing; it is passed on as is, and AudioPlaylistScreen.onTrackClick ignores
            // negative positions.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The position is passed on unchecked; the listener decides whether it still has a
            // track and adds no menu items when it has none.
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
