/*
 * Lists playlists from GetSleepPL items in a RecyclerView, always with the hor_pl_item row. Each
 * row shows the playlist name, a song count from its tracks total and the first cover, or a stock
 * image when there is none. Taps hand the row position to the caller's listener, which can then
 * read the playlist uri and name. No cover accessor is offered here.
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

public class RecSleepPlAdapter extends RecyclerView.Adapter<RecSleepPlAdapter.MyViewHolder> {

    private final List<GetSleepPL.PlaylistsBean.ItemsBean> mojaPlaylistas;
    private final Context cont;
    private final AdapterView.OnItemClickListener onItemClickListener;

    RecSleepPlAdapter(List<GetSleepPL.PlaylistsBean.ItemsBean> mojaPlaylistas, Context cont, AdapterView.OnItemClickListener onItemClickListener) {
        this.mojaPlaylistas = mojaPlaylistas;
        this.cont = cont;
        this.onItemClickListener = onItemClickListener;
    }

    String getPlUri(int i) {
        return mojaPlaylistas.get(i).getUri();
    }

    String getPlIme(int i) {
        return mojaPlaylistas.get(i).getName();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.hor_pl_item, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        holder.imePL.setText(mojaPlaylistas.get(position).getName());
        holder.brojPjesama.setText(cont.getString(R.string.songs, mojaPlaylistas.get(position).getTracks().getTotal()));
        // An empty image list prints as "[]", so such a playlist gets the no_cover drawable
        // instead of a Picasso load; this also replaces any image a recycled row still showed.
        if (!mojaPlaylistas.get(position).getImages().toString().equals("[]")) {
            Picasso.with(cont).load(mojaPlaylistas.get(position).getImages().get(0).getUrl()).resize(300, 300).into(holder.cover);
        } else {
            holder.cover.setImageResource(R.drawable.no_cover);
        }
    }

    @Override
    public int getItemCount() {
        // A null list shows as zero rows.
        return (mojaPlaylistas != null) ? mojaPlaylistas.size() : 0;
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
            // The fixed id 77 goes to the listener in place of a view id, marking the click as
            // coming from this adapter.
            onItemClickListener.onItemClick(null, view, getAdapterPosition(), 77);
            notifyItemChanged(getAdapterPosition());
        }

    }
}
