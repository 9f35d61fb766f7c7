/*
 * Binds a Playlist to RecyclerView rows. getItemCount and onBindViewHolder read the shared
 * playlist field, and setPlaylist swaps it and redraws every row. Each ViewHolder is inflated once
 * and wires tap and long press to the two listeners, passing the row's adapter position. Bold type
 * and the state icon come from the playlist's isCurrentIndex and playerState, so a new current
 * track or player state shows only after the adapter is told to rebind.
 */
package com.raldedor.lantunan.adzan.bossarpon;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per track: title and description, the current track in bold with an icon for the
 * player's state. A tap plays the row; a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

   public interface ItemClickListener {
      void onItemClick(int position);
   }

   public interface ItemContextMenuListener {
      void onCreateItemContextMenu(ContextMenu menu, int position);
   }

   private final LayoutInflater inflater;
   private final ItemClickListener clickListener;
   private final ItemContextMenuListener contextMenuListener;
   /**
    * Package-private and may be null. onBindViewHolder reads it without a check, which holds
    * because a null playlist yields no rows to bind.
    */
   Playlist playlist;

   public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextMenuListener contextMenuListener, Playlist playlist) {
      this.inflater = LayoutInflater.from(context);
      this.clickListener = clickListener;
      this.contextMenuListener = contextMenuListener;
      this.playlist = playlist;
   }

   public void setPlaylist(Playlist playlist) {
      this.playlist = playlist;
      // Every row is rebound, since the new playlist may differ in size, order and current track.
      this.notifyDataSetChanged();
   }

   @Override
   public int getItemCount() {
      return this.playlist != null ? this.playlist.size() : 0;
   }

   @Override
   public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      // attachToRoot is false because RecyclerView attaches the row itself; parent is passed so
      // the row's layout params resolve.
      return new ViewHolder(this.inflater.inflate(R.layout.playlist_item, parent, false));
   }

   @Override
   public void onBindViewHolder(ViewHolder holder, int position) {
      AudioItem item = this.playlist.getItem(position);
      boolean current = this.playlist.isCurrentIndex(position);
      holder.title.setText(item.title);
      holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
      holder.description.setText(item.description);
      // GONE rather than INVISIBLE, so a row whose description is null or empty shrinks to its
      // title.
      holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
      AudioService.State state = this.playlist.playerState;
      // A null state counts as stopped. Only the current row of a playing or paused player shows
      // an icon, and the play icon stands for any state other than Paused.
      if(current && state != null && state != AudioService.State.Stopped) {
         holder.state.setImageResource(state == AudioService.State.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
         holder.state.setContentDescription(state.name());
         holder.state.setVisibility(View.VISIBLE);
      } else {
         // Holders are reused, so a row that once showed the icon must clear it; INVISIBLE keeps
         // the icon's space in the layout.
         holder.state.setImageDrawable(null);
         holder.state.setContentDescription(null);
         holder.state.setVisibility(View.INVISIBLE);
      }
   }

   class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
      final TextView title;
      final TextView description;
      final ImageView state;

      ViewHolder(View view) {
         super(view);
         this.title = (TextView)view.findViewById(R.id.playlist_item_title);
         this.description = (TextView)view.findViewById(R.id.playlist_item_description);
         this.state = (ImageView)view.findViewById(R.id.playlist_item_state);
         view.setOnClickListener(this);
         view.setOnCreateContextMenuListener(this);
      }

      @Override
      public void onClick(View v) {
         // The position is read at tap time, not kept from binding, so it follows inserts and
         // removals made since.
         PlaylistAdapter.this.clickListener.onItemClick(this.getAdapterPosition());
      }

      @Override
      public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
         PlaylistAdapter.this.contextMenuListener.onCreateItemContextMenu(menu, this.getAdapterPosition());
      }
   }
}
