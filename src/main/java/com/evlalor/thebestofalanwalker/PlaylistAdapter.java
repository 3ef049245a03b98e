/*
 * Binds a Playlist to a RecyclerView. Each row is inflated from the layout resource given at
 * construction and shows its track's title, in bold for the current track, plus a state icon whose
 * image level encodes the player state. Tap and long-press handlers are attached once per holder
 * in onCreateViewHolder and look up the row's position only when the event happens. setPlaylist
 * swaps the data and redraws every row.
 */
package com.evlalor.thebestofalanwalker;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per track of a playlist, marking the current track and the player state. A tap on a
 * row reports its position, a long press opens the context menu the listener builds for it.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    public interface TrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackContextMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * Not final because setPlaylist replaces it; a null playlist gives an empty list rather than
     * an error.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener,
            TrackContextMenuListener menuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Refreshes every row, since the old and new playlists are not compared.
        notifyDataSetChanged();
    }

    /** The track at position, or null. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = inflater.inflate(rowLayoutRes, parent, false);
        // An anonymous subclass because RecyclerView.ViewHolder is abstract; the holder carries
        // only the row view, which onBindViewHolder searches by id.
        final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(row) { };
        // A row that is being removed reports RecyclerView.NO_POSITION, which the listeners ignore.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, not captured here, because a holder is
                // recycled for other positions.
                clickListener.onTrackClick(holder.getAdapterPosition());
            }
        });
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // Binding only happens when getItemCount is above zero, which needs a non-null playlist,
        // so playlist is not null here; item may still be null, which leaves the title empty.
        boolean current = playlist.isCurrentIndex(position);
        TextView title = (TextView) holder.itemView.findViewById(R.id.row_title);
        title.setText(item != null ? item.title : null);
        title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // Level 0 shows nothing; the current track shows its player state (drawable/row_state).
        ImageView state = (ImageView) holder.itemView.findViewById(R.id.row_state);
        // Example: with a player state whose ordinal is 2, the current row gets level 3; other
        // rows, and the current row with a null state, get 0.
        state.setImageLevel(current && playlist.playerState != null ? playlist.playerState.ordinal() + 1 : 0);
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }
}
