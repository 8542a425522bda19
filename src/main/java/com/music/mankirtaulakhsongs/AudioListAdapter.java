/*
 * Shows a Playlist's tracks as RecyclerView rows with title and description, with the playlist's
 * current track in bold. Row taps and context-menu creation go to the two listeners, along with
 * the row's adapter position. A null playlist gives an empty list, and replacing it through
 * setPlaylist redraws every row.
 */
package com.music.mankirtaulakhsongs;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: a tap plays the track, a long press opens the row's context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener menuListener;
    private Playlist playlist;

    public AudioListAdapter(Context context, OnItemClickListener clickListener,
            OnItemContextMenuListener menuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound because nothing says which positions changed, and the bold current
        // row may have moved.
        notifyDataSetChanged();
    }

    Object getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Only reached while getItemCount is above zero, so playlist is not null here.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // The current track stands out in bold.
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
    }

    final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        /**
         * The listeners are set once per holder, not on each bind, because the holder reads its
         * position when the event happens.
         */
        ViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.item_title);
            description = (TextView) row.findViewById(R.id.item_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The listener gets the position RecyclerView reports at tap time, which is -1
            // (NO_POSITION) while the row is being removed or the data has just changed.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
