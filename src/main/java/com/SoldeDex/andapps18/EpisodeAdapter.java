/*
 * Shows a Playlist's items as list rows built from the layout resource given to the constructor.
 * Each new holder gets click and context-menu listeners that pass the row's adapter position at
 * event time to the screen. Binding fills in the title, the date and the description, and takes
 * the status from the playlist's player state for the current index, or from the AudioSource for
 * other rows. setPlaylist and setAudioSource swap the data and redraw every row.
 */
package com.SoldeDex.andapps18;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * The episode list of a podcast screen: one row per playlist item with its title, date,
 * description and status (the player state for the current track, otherwise the cache status).
 * A tap opens the episode, a long press builds the episode's context menu; both go to the screen
 * through its listeners.
 */
public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.ViewHolder> {

    public interface EpisodeClickListener {
        /** position may be RecyclerView.NO_POSITION. */
        void onEpisodeClick(int position);
    }

    public interface EpisodeContextListener {
        /** Fills the row's context menu; position may be RecyclerView.NO_POSITION. */
        void onCreateEpisodeContextMenu(ContextMenu menu, int position);
    }

    /**
     * Holds the row's four text views, looked up once when the row is inflated so binding does no
     * view lookups.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView date;
        final TextView description;
        final TextView status;

        ViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title_text);
            date = (TextView) row.findViewById(R.id.date_text);
            description = (TextView) row.findViewById(R.id.description_text);
            status = (TextView) row.findViewById(R.id.status_text);
        }
    }

    private final Context context;
    private final EpisodeClickListener clickListener;
    private final EpisodeContextListener contextListener;
    /**
     * The layout must contain title_text, date_text, description_text and status_text, or the
     * holder's fields end up null.
     */
    private final int rowLayout;
    /**
     * May be null, in which case the list shows no rows.
     */
    private Playlist playlist;
    private AudioSource audioSource;

    public EpisodeAdapter(Context context, EpisodeClickListener clickListener,
            EpisodeContextListener contextListener, Playlist playlist, AudioSource audioSource,
            int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.audioSource = audioSource;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The source of the rows' cache status; null detaches it. */
    public void setAudioSource(AudioSource audioSource) {
        this.audioSource = audioSource;
        notifyDataSetChanged();
    }

    /** The AudioItem at position, or null. */
    public Object getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View row = LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false);
        final ViewHolder holder = new ViewHolder(row);
        // The listeners are set once per holder and read the position only when fired, so a
        // recycled row reports the item it shows now.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onEpisodeClick(holder.getAdapterPosition());
            }
        });
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextListener.onCreateEpisodeContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Returns early when there is no playlist or no item at this position.
        AudioItem item = (AudioItem) getItem(position);
        if (item == null) {
            return;
        }
        // Falls back to the URI for an untitled episode; an empty title has length 0, and a null
        // title would throw here.
        holder.title.setText(item.title.length() > 0 ? item.title : item.uri);

        // A date DateParser can read is shown as an abbreviated relative span to the minute; any
        // other text is shown as it is.
        Date date = DateParser.parse(item.date);
        if (date != null) {
            holder.date.setText(DateUtils.getRelativeTimeSpanString(date.getTime(),
                    System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
                    DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH));
        } else {
            holder.date.setText(item.date);
        }

        holder.description.setText(item.description);
        // GONE, not INVISIBLE, so an empty description takes up no space in the row.
        holder.description.setVisibility(item.description.length() > 0 ? View.VISIBLE : View.GONE);

        holder.status.setText(statusText(item, position));
    }

    /** The player state for the playlist's current track while it plays, otherwise the cache status. */
    private String statusText(AudioItem item, int position) {
        // Only the current track shows player state; a current track in any other state falls
        // through to its cache status.
        if (position == playlist.getCurrentIndex()) {
            if (playlist.playerState == AudioService.PlayerState.Playing) {
                return CacheItem.CacheStatus.PLAYING.getLabel(context);
            }
            if (playlist.playerState == AudioService.PlayerState.Paused) {
                return CacheItem.CacheStatus.PAUSED.getLabel(context);
            }
            if (playlist.playerState == AudioService.PlayerState.Preparing) {
                return context.getString(R.string.buffering);
            }
        }
        // Rows show no status while no AudioSource is attached.
        return audioSource == null ? "" : audioSource.getStatus(item.uri).getLabel(context);
    }
}
