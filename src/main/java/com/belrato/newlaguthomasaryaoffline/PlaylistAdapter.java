/*
 * Binds a Playlist to a RecyclerView. The item count and each row's content come from the playlist
 * held in a field, which setPlaylist swaps before redrawing every row. Each TrackHolder registers
 * itself as its row's click and context-menu listener. It forwards the holder's current adapter
 * position to the two listeners given to the constructor, so the owner decides what a tap or a
 * menu does.
 */
package com.belrato.newlaguthomasaryaoffline;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The playlist's tracks as rows of title and description, the current track in bold. A tap plays
 * the row's track and a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

	public interface TrackClickListener {
		void onTrackClick(int position);
	}

	public interface ContextMenuListener {
		void populateContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final TrackClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayoutId;
	/**
	 * May be null: getItemCount then reports 0, so onBindViewHolder, which reads it without a
	 * check, is not reached.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, TrackClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayoutId) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// The whole list may differ from the last one, so every row is invalidated rather than a
		// range.
		notifyDataSetChanged();
	}

	/**
	 * Returns null rather than throwing for a null playlist or a position that isValidIndex
	 * rejects, such as -1 from getAdapterPosition while the layout is changing.
	 */
	public Object getItem(int position) {
		return (playlist != null && playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return (playlist != null) ? playlist.size() : 0;
	}

	@Override
	public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The parent is passed so the row layout's parameters apply, and attachToRoot is false
		// because RecyclerView attaches the row itself.
		return new TrackHolder(inflater.inflate(rowLayoutId, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		// Both typefaces are set explicitly because holders are recycled; a row once bound as the
		// current track would otherwise stay bold.
		holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
		holder.description.setText(item.description);
		// An empty description is hidden so the title row leaves no blank line; the description
		// must not be null here.
		holder.description.setVisibility(item.description.length() > 0 ? View.VISIBLE : View.GONE);
	}

	class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		TrackHolder(View itemView) {
			super(itemView);
			title = (TextView) itemView.findViewById(R.id.row_title);
			description = (TextView) itemView.findViewById(R.id.row_description);
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// The position is read at click time, not saved at bind time, so moves since binding
			// are reflected; it may be -1 and is passed on unchanged.
			clickListener.onTrackClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			menuListener.populateContextMenu(menu, getAdapterPosition());
		}
	}
}
