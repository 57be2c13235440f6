/*
 * Backs a RecyclerView with a Playlist and holds no rows of its own, so swapping the playlist
 * rebinds everything. Binding reads each row's item and asks the playlist for the current index
 * and player state to pick the row's icon. RowHolder forwards taps and context-menu requests to
 * the two listeners, passing the holder's adapter position.
 */
package com.prirodex.walii;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a Playlist, in its order, so a row position is the playlist index. A tap goes to
 * the AdapterClickListener and a long press builds the row's context menu through the
 * AdapterItemListener. The current row shows whether the player plays or pauses it.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface AdapterItemListener {
        /**
         * Fills the context menu of the row at the position (-1 when the row is no longer bound).
         */
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    public interface AdapterClickListener {
        /**
         * The row at the position was tapped (-1 when the row is no longer bound).
         */
        void onItemClick(int position);
    }

    private final LayoutInflater inflater;
    private final AdapterItemListener itemListener;
    private final AdapterClickListener clickListener;
    private final int rowLayout;
    /**
     * May be null, which the count and getItem turn into an empty list.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, AdapterItemListener itemListener, AdapterClickListener clickListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.itemListener = itemListener;
        this.clickListener = clickListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full refresh, since the old and new playlists share no row identity the adapter could
        // diff.
        notifyDataSetChanged();
    }

    /**
     * The item of the row, or null for an invalid position.
     */
    public AudioItem getItem(int position) {
        return this.playlist != null ? this.playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return this.playlist != null ? this.playlist.getCount() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(this.inflater.inflate(this.rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // RecyclerView binds only positions below getItemCount, which is 0 without a playlist, so
        // the playlist is set here.
        AudioItem item = this.playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        int stateIcon = getStateIcon(position);
        // The icon is cleared explicitly because a recycled holder may still show the previous
        // row's icon.
        if (stateIcon != 0) {
            holder.state.setImageResource(stateIcon);
        } else {
            holder.state.setImageDrawable(null);
        }
    }

    /**
     * Only the current row has a state icon: play while the player prepares or plays it, pause
     * while it is paused, none once stopped.
     */
    private int getStateIcon(int position) {
        if (!this.playlist.isCurrentIndex(position)) {
            return 0;
        }
        // Any other player state, such as stopped, falls to the default and shows no icon.
        switch (this.playlist.playerState) {
            case Preparing:
            case Playing:
                return android.R.drawable.ic_media_play;
            case Paused:
                return android.R.drawable.ic_media_pause;
            default:
                return 0;
        }
    }

    /**
     * An inner, non-static class, so its handlers can reach the adapter's listeners.
     */
    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final ImageView state;
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            this.state = (ImageView) row.findViewById(R.id.row_state);
            this.title = (TextView) row.findViewById(R.id.row_title);
            this.description = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives RecyclerView.NO_POSITION (-1) while the row is unbound or
            // pending a layout, which listeners must handle.
            AudioListAdapter.this.clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            AudioListAdapter.this.itemListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
