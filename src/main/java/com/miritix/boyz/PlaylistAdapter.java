/*
 * Turns a Playlist into RecyclerView rows inflated from a layout the caller chooses, reading each
 * item from the playlist when the row is bound. Each RowHolder looks up its three views once and
 * registers itself as its row's click and context-menu listener. It passes the row's current
 * adapter position to the listeners given to the constructor. A null playlist counts as an empty
 * list.
 */
package com.miritix.boyz;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of a playlist in display order: title, description and a marker on the current track
 * (the pause icon while paused, else the play icon). A tap goes to the ItemClickListener, a long
 * press builds the row's context menu through the ContextMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Gets the tapped row's adapter position, which is RecyclerView.NO_POSITION if the row is no
     * longer bound to an item.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Fills the long-pressed row's menu; the position follows the same rule as onItemClick.
     */
    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * Layout resource for every row; it must hold row_title, row_description and row_state views,
     * since RowHolder casts them to TextView, TextView and ImageView.
     */
    private final int rowLayoutRes;
    /**
     * Null means an empty list: getItemCount returns 0 and getItem returns null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /**
     * The adapter does not watch the playlist, so changes to its items, current index or playback
     * state show only after a notify call like this one, which rebinds every row.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // Falls back to the uri when the title is null or empty, e.g. title "" with uri "bell.ogg"
        // shows "bell.ogg"; no item shows blank text.
        String title = item == null ? "" : item.title != null && item.title.length() > 0 ? item.title : item.uri;
        holder.title.setText(title);
        String description = item != null ? item.description : null;
        holder.description.setText(description);
        // GONE rather than INVISIBLE, so a row without a description takes no space.
        holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        if (playlist.isCurrentIndex(position)) {
            holder.state.setImageResource(playlist.playbackState == AudioService.PlaybackState.Paused
                    ? R.drawable.ic_pause_black_24dp : R.drawable.ic_play_arrow_black_24dp);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            // Needed because holders are reused: a holder last bound to the current track would
            // otherwise keep its marker.
            holder.state.setVisibility(View.GONE);
        }
    }

    /**
     * Listeners are attached once per inflated row, and the position is read when the event
     * happens, so it stays right after rows move.
     */
    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (ImageView) row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // A null listener makes taps do nothing; long presses below follow the same rule.
            if (clickListener != null) {
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (menuListener != null) {
                menuListener.onCreateContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
