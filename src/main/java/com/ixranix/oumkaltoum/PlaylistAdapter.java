/*
 * Turns a Playlist into RecyclerView rows. Each ViewHolder keeps the row's title, description and
 * state views, so binding needs no further lookups. onCreateViewHolder attaches the click and
 * context-menu handlers once per holder. Each handler asks for the holder's adapter position when
 * the event fires, because the holder is recycled across positions. onBindViewHolder fills a row
 * and picks the marker from the playlist's player state. setPlaylist swaps the data and redraws
 * every row.
 */
package com.ixranix.oumkaltoum;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each (title, description and a marker on the current track
 * while it plays, is paused or is preparing), and hands row clicks and context menus to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    /**
     * Looked up once, when the row is inflated. Bind then only sets text and images.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView state;

        ViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (ImageView) row.findViewById(R.id.row_state);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * Not final so setPlaylist can swap it. While it is null the adapter has zero rows, so
     * onBindViewHolder is never reached with a null playlist.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /** null shows no rows. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws all rows, because the new list can differ in length and content everywhere.
        notifyDataSetChanged();
    }

    /** The item at position, or null. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time, not captured at creation. It can be
                // RecyclerView.NO_POSITION (-1) while the row is being removed or laid out.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                menuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Only called for positions below getItemCount, so the playlist is set here and the item
        // comes from it.
        final AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Starts at 0 on every bind, so a recycled holder drops the icon it showed for its
        // previous position.
        int marker = 0;
        // The check is by row index. When the same track appears in two rows, only the row that
        // was started gets the marker.
        if (playlist.isCurrentIndex(position)) {
            switch (playlist.playerState) {
                case Playing:
                    marker = android.R.drawable.ic_media_play;
                    break;
                case Paused:
                    marker = android.R.drawable.ic_media_pause;
                    break;
                case Preparing:
                    marker = android.R.drawable.ic_popup_sync;
                    break;
                // Other states, such as stopped, leave no marker even on the current row.
                default:
                    break;
            }
        }
        holder.state.setImageResource(marker);
        // INVISIBLE rather than GONE keeps the icon's space, so titles stay aligned whether or not
        // a row is marked.
        holder.state.setVisibility(marker != 0 ? View.VISIBLE : View.INVISIBLE);
    }
}
