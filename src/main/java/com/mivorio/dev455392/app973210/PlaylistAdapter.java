/*
 * Binds each track of a Playlist to one inflated row, a TextView, showing its title in bold and in
 * the activated state when the playlist marks it current. Listeners are attached once per holder
 * in onCreateViewHolder and read the holder's adapter position when the event happens, so a
 * recycled row reports the track it shows now. setPlaylist swaps the list and redraws every row,
 * and a null playlist shows no rows.
 */
package com.mivorio.dev455392.app973210;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, with the current track marked. A tap reports the
 * row's index, and a long press opens the row's context menu, filled by the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int index);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    static final class RowHolder extends RecyclerView.ViewHolder {
        RowHolder(View row) {
            super(row);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * Not final because setPlaylist replaces it; null stands for an empty list, which getItemCount
     * and getItem both guard against.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
            ContextMenuListener menuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws all rows, since the new list may differ in both size and content.
        notifyDataSetChanged();
    }

    /** The track of a row, or null when the row has none. */
    public Object getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; the layout's root
        // must be a TextView, as onBindViewHolder casts it.
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than captured at creation, since the
                // holder is reused for other rows.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
                menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Only called for positions below getItemCount, which is zero when playlist is null, so
        // playlist is not null here.
        AudioItem track = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        TextView row = (TextView) holder.itemView;
        // A missing track shows an empty row, not a title left over from a recycled view.
        row.setText(track != null ? track.title : "");
        row.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // Typeface and activated state are set on every bind, current or not, so a recycled row
        // never keeps another row's highlight.
        row.setActivated(current);
    }
}
