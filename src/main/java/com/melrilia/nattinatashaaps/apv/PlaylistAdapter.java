/*
 * A RecyclerView adapter over a Playlist it does not own: the row count and row contents are read
 * straight from the playlist. The playlist's current index and its playbackState choose which row
 * gets an icon, and which icon. Row taps and long-press menus are forwarded to the two listeners
 * as adapter positions. Changes inside the playlist are not observed, so the screen must call
 * setPlaylist or one of the adapter's notify methods to redraw.
 */
package com.melrilia.nattinatashaaps.apv;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each, with a play/pause mark on the current track.
 * Row taps and row context menus are handed to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /** Told the position of a tapped row. */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /** Fills the context menu of the row at the given position. */
    public interface ItemContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView descriptionView;
        final ImageView stateView;

        ViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.row_title);
            descriptionView = itemView.findViewById(R.id.row_description);
            stateView = itemView.findViewById(R.id.row_state);
            itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while an update is
                    // pending, so listeners may receive -1; getItem(-1) then returns null.
                    clickListener.onItemClick(getAdapterPosition());
                }
            });
            itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                    menuListener.onCreateContextMenu(menu, getAdapterPosition());
                }
            });
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * Changed only through setPlaylist; when it is null the list shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
                           ItemContextMenuListener menuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the new list may differ in size and order.
        notifyDataSetChanged();
    }

    /** Returns the item at the position, or null for no playlist or a bad position. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // A null or empty title shows the fixed no-title string instead of a blank row.
        if (TextUtils.isEmpty(item.title)) {
            holder.titleView.setText(R.string.track_has_no_title);
        } else {
            holder.titleView.setText(item.title);
        }
        if (TextUtils.isEmpty(item.description)) {
            // GONE lets the title take the freed space. Holders are reused, so VISIBLE has to be
            // set again whenever there is text.
            holder.descriptionView.setVisibility(View.GONE);
        } else {
            holder.descriptionView.setText(item.description);
            holder.descriptionView.setVisibility(View.VISIBLE);
        }

        // 0 means no icon: only the current row gets one, and only while playing, preparing or
        // paused.
        int icon = 0;
        if (position == playlist.getCurrentIndex()) {
            switch (playlist.playbackState) {
                // Preparing shows the play mark as well; any other state leaves icon at 0.
                case Playing:
                case Preparing:
                    icon = R.drawable.ic_play_arrow_black_24dp;
                    break;
                case Paused:
                    icon = R.drawable.ic_pause_black_24dp;
                    break;
            }
        }
        if (icon != 0) {
            holder.stateView.setImageResource(icon);
            holder.stateView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so text lines up across rows, and
            // it hides an icon left over from a reused holder.
            holder.stateView.setVisibility(View.INVISIBLE);
        }
    }
}
