/*
 * Lists playlists from MojaPlaylista items in a RecyclerView. Each row shows the playlist name, a
 * song count from its tracks total and the first cover, or a stock image when the playlist has
 * none. The row layout depends on the context's class. Taps go to the caller's listener with the
 * row position, after which the getPl accessors give that row's uri, name and cover url.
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

public class RecPlAdapter extends RecyclerView.Adapter<RecPlAdapter.MyViewHolder> {

    private final List<MojaPlaylista.ItemsBean> mojaPlaylistas;
    private final Context cont;
    private final AdapterView.OnItemClickListener onItemClickListener;

    RecPlAdapter(List<MojaPlaylista.ItemsBean> mojaPlaylistas, Context cont, AdapterView.OnItemClickListener onItemClickListener) {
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

    String getPlCoverUrl(int i) {
        // An empty image list prints as "[]", so a playlist without images yields "nemaCover"
        // instead of a url.
        if (mojaPlaylistas.get(i).getImages().toString().equals("[]")) {
            return "nemaCover";
        } else {
            return mojaPlaylistas.get(i).getImages().get(0).getUrl();
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // The choice goes by the context's simple class name: exactly "MainActivity" gets
        // hor_pl_item, and any other context, a subclass included, gets playlistitem.
        if (cont.getClass().getSimpleName().equals("MainActivity")) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.hor_pl_item, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.playlistitem, parent, false);
        }
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        holder.imePL.setText(mojaPlaylistas.get(position).getName());
        // The songs string resource is formatted with the playlist's tracks total as its argument,
        // for example 12.
        holder.brojPjesama.setText(cont.getString(R.string.songs, mojaPlaylistas.get(position).getTracks().getTotal()));
        if (!mojaPlaylistas.get(position).getImages().toString().equals("[]")) {
            Picasso.with(cont).load(mojaPlaylistas.get(position).getImages().get(0).getUrl()).resize(300, 300).into(holder.cover);
        } else {
            // Setting the stock image also replaces any cover a recycled row still showed.
            holder.cover.setImageResource(R.drawable.no_cover);
        }
    }

    @Override
    public int getItemCount() {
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
            // Passes the fixed id 55 rather than the view's id, so a listener can tell these
            // clicks from those of the other adapters.
            onItemClickListener.onItemClick(null, view, getAdapterPosition(), 55);
            notifyItemChanged(getAdapterPosition());
        }

    }
}
