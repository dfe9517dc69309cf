package com.norridex.media.gus.azmi;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of an audio screen's list: one row per track of a {@link Playlist}, in the row layout
 * the screen gives (with the views R.id.row_title and R.id.row_description), the current track's
 * row activated. A tap on a row goes to the screen's {@link RowClickListener}; a long press opens
 * the row's context menu, which the screen's {@link ContextMenuListener} fills.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface RowClickListener {
        /** A row was tapped; position is RecyclerView.NO_POSITION (-1) when the row is gone. */
        void onRowClick(int position);
    }

    public interface ContextMenuListener {
        /** A row's context menu opens: the screen adds its items (their ids carry the position). */
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final RowClickListener rowClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    private Playlist playlist;

    public AudioListAdapter(Context context, RowClickListener rowClickListener, ContextMenuListener contextMenuListener,
                            Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.rowClickListener = rowClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /** Shows another playlist (or another instance of the same one). */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track of a row, or null for a position that has none. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        if (holder.description != null) {
            boolean hasDescription = item.description != null && item.description.length() > 0;
            holder.description.setText(hasDescription ? item.description : "");
            holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
        }
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (rowClickListener != null) {
                rowClickListener.onRowClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) {
                contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
