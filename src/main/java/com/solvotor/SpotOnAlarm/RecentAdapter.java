/*
 * Feeds a list view with GetRecent items. Each row comes from the playlistitem layout and shows
 * the track name, its first artist and the album's first cover, loaded by Picasso at 300 by 300.
 * Besides the BaseAdapter methods, it lets the caller read a row's track name, uri, cover url and
 * first artist by position.
 */
package com.solvotor.SpotOnAlarm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

public class RecentAdapter extends BaseAdapter {

    private final Context mCont;
    private final List<GetRecent.ItemsBean> songItem;

    RecentAdapter(Context mCont, List<GetRecent.ItemsBean> songItem) {
        this.mCont = mCont;
        this.songItem = songItem;
    }

    @Override
    public int getCount() {
        return songItem.size();
    }

    @Override
    public Object getItem(int i) {
        return songItem.get(i);
    }

    String getName(int i) {
        return songItem.get(i).getTrack().getName();
    }

    String getURI(int i) {
        return songItem.get(i).getTrack().getUri();
    }

    String getCoverUrl(int i) {
        // Expects at least one album image; get(0) picks the first.
        return songItem.get(i).getTrack().getAlbum().getImages().get(0).getUrl();
    }

    String getArtist(int i) {
        return songItem.get(i).getTrack().getArtists().get(0).getName();
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        LayoutInflater layoutInflater = (LayoutInflater) mCont.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        GetRecent.ItemsBean item = (GetRecent.ItemsBean) getItem(i);

        // A recycled row view is reused and only refilled; a new one is inflated only when none is
        // passed in.
        if (view == null) {
            //inflejtamo novi view iz item layouta
            assert layoutInflater != null;
            view = layoutInflater.inflate(R.layout.playlistitem, viewGroup, false);
        }
        //handlujem view elemente i popunjavam sa sadrzajem
        ImageView ivKaver = view.findViewById(R.id.ivCover);
        // Views are looked up again on every call, since no holder is kept.
        TextView tvImePlayliste = view.findViewById(R.id.txtImePlayliste);
        TextView tvBrojPjesama = view.findViewById(R.id.txtBrojPjesama);
        tvImePlayliste.setText(item.getTrack().getName());
        tvBrojPjesama.setText(item.getTrack().getArtists().get(0).getName());
        Picasso.with(mCont).load(item.getTrack().getAlbum().getImages().get(0).getUrl()).resize(300, 300).into(ivKaver);

        return view;
    }
}
