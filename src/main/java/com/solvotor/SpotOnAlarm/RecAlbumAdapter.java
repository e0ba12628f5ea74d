/*
 * Shows albums from a list of GetAlbums items in a RecyclerView. Each row is built from the
 * playlistitem layout with the album name, its first artist and its first cover image, which
 * Picasso loads at 300 by 300 pixels. A tap is forwarded to the caller's OnItemClickListener with
 * the row position. The caller can then read that row's album uri, name and cover url through the
 * getPl accessors.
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

public class RecAlbumAdapter extends RecyclerView.Adapter<RecAlbumAdapter.MyViewHolder> {

    private final List<GetAlbums.ItemsBeanX> albumi;
    private final Context cont;
    private final AdapterView.OnItemClickListener onItemClickListener;

    RecAlbumAdapter(List<GetAlbums.ItemsBeanX> albumi, Context cont, AdapterView.OnItemClickListener onItemClickListener) {
        this.albumi = albumi;
        this.cont = cont;
        this.onItemClickListener = onItemClickListener;
    }

    String getPlUri(int i) {
        return albumi.get(i).getAlbum().getUri();
    }

    String getPlIme(int i) {
        return albumi.get(i).getAlbum().getName();
    }

    String getPlCoverUrl(int i) {
        // Takes the first image only and expects the album to have at least one; an empty list
        // makes get(0) throw.
        return albumi.get(i).getAlbum().getImages().get(0).getUrl();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.playlistitem, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        holder.imePL.setText(albumi.get(position).getAlbum().getName());
        holder.brojPjesama.setText(albumi.get(position).getAlbum().getArtists().get(0).getName());
        Picasso.with(cont).load(albumi.get(position).getAlbum().getImages().get(0).getUrl()).resize(300, 300).into(holder.cover);
    }

    @Override
    public int getItemCount() {
        // A null list shows as zero rows.
        return (albumi != null) ? albumi.size() : 0;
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
            // The parent is passed as null and the id is the row view's own id; getAdapterPosition
            // gives -1 if the row is already gone from the adapter.
            onItemClickListener.onItemClick(null, view, getAdapterPosition(), view.getId());
            // Rebinds the tapped row, running onBindViewHolder for it again.
            notifyItemChanged(getAdapterPosition());
        }
    }
}
