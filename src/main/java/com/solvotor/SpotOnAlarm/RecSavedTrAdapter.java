/*
 * Lists tracks from GetSavedSongs items in a RecyclerView. Each playlistitem row shows the track
 * name, its first artist and its album's first cover, which Picasso loads at 300 by 300. Taps
 * reach the caller's listener with the row position. The caller then reads that track's uri, name,
 * cover url and first artist through the accessors.
 */
package com.solvotor.SpotOnAlarm;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

public class RecSavedTrAdapter extends RecyclerView.Adapter<RecSavedTrAdapter.MyViewHolder> {

    private final List<GetSavedSongs.ItemsBean> pjesme;
    private final Context cont;
    private final AdapterView.OnItemClickListener onItemClickListener;

    RecSavedTrAdapter(List<GetSavedSongs.ItemsBean> pjesme, Context cont, AdapterView.OnItemClickListener onItemClickListener) {
        this.pjesme = pjesme;
        this.cont = cont;
        this.onItemClickListener = onItemClickListener;
    }

    String getPlUri(int i) {
        return pjesme.get(i).getTrack().getUri();
    }

    String getPlIme(int i) {
        return pjesme.get(i).getTrack().getName();
    }

    String getPlCoverUrl(int i) {
        // Takes the album's first image; a track whose album has none makes get(0) throw, both
        // here and when the row is bound.
        return pjesme.get(i).getTrack().getAlbum().getImages().get(0).getUrl();
    }

    String getIzvodjac(int i) {
        // Only the first listed artist is returned, matching the row's second line.
        return pjesme.get(i).getTrack().getArtists().get(0).getName();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.playlistitem, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        holder.imePL.setText(pjesme.get(position).getTrack().getName());
        holder.brojPjesama.setText(pjesme.get(position).getTrack().getArtists().get(0).getName());
        Picasso.with(cont).load(pjesme.get(position).getTrack().getAlbum().getImages().get(0).getUrl()).resize(300, 300).into(holder.cover);
    }

    @Override
    public int getItemCount() {
        // A null list shows as zero rows.
        return (pjesme != null) ? pjesme.size() : 0;
    }

    class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView imePL;
        private final TextView brojPjesama;
        private final ImageView cover;

        MyViewHolder(View view) {
            super(view);

            imePL = view.findViewById(R.id.txtImePlayliste);
            brojPjesama = view.findViewById(R.id.txtBrojPjesama);
            cover = view.findViewById(R.id.ivCover);

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Forwards the row position with a null parent and the row view's id, then rebinds the
            // tapped row.
            onItemClickListener.onItemClick(null, view, getAdapterPosition(), view.getId());
            notifyItemChanged(getAdapterPosition());
        }
    }
}
