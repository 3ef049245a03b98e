package com.evlalor.thebestofalanwalker;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.ViewGroup;

/** One row per track of a playlist, marking the current track and the player state. */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    public interface TrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    // SKELETON(ui): bodies to be written.
    public PlaylistAdapter(Context context, TrackClickListener clickListener,
            TrackContextMenuListener menuListener, Playlist playlist, int rowLayoutRes) { }

    public void setPlaylist(Playlist playlist) { throw new UnsupportedOperationException(); }
    public AudioItem getItem(int position) { throw new UnsupportedOperationException(); }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) { throw new UnsupportedOperationException(); }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { throw new UnsupportedOperationException(); }

    @Override
    public int getItemCount() { throw new UnsupportedOperationException(); }
}
