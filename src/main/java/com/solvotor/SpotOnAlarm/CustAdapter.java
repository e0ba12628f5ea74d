/*
 * Shows a list of track items as rows of the playlistitem layout. Each row has the track name, the
 * first artist's name and the first album image, loaded by Picasso. Besides the standard adapter
 * methods, three package-level getters give the combined name and artist string, the URI and the
 * cover URL for a position. A click handler uses these to read the selected track without touching
 * the rows.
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

class CustAdapter extends BaseAdapter {
    private final Context mCont;
    /**
     * Kept as the list passed in, so changes to the caller's list appear on the next getCount or
     * getView call.
     */
    private final List<SongResp.TracksBean.ItemsBean> songItem;

    CustAdapter(Context mCont, List<SongResp.TracksBean.ItemsBean> songItem) {
        this.mCont = mCont;
        this.songItem =  songItem;
    }

    @Override
    public int getCount() {
        return songItem.size();
    }

    @Override
    public Object getItem(int position) {
        return songItem.get(position);
    }

    String getName(int position){
        // Joins the track name and the first artist with the platform line separator, for example
        // "Song" + "\n" + "Band". FindSong splits on the same separator to get the two parts back.
        // The track must have at least one artist.
        return songItem.get(position).getName() + System.lineSeparator() + songItem.get(position).getArtists().get(0).getName();
    }

    String getURI(int position){
        return  songItem.get(position).getUri();
    }

    String getCoverUrl(int position){
        // Uses the first entry of the album's image list as the cover.
        return  songItem.get(position).getAlbum().getImages().get(0).getUrl();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mCont.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        SongResp.TracksBean.ItemsBean r = (SongResp.TracksBean.ItemsBean) getItem(position);
        // A recycled row is filled again as it is, and a new row is inflated only when none is
        // offered. Passing false keeps the parent's layout params without attaching the row,
        // because the list attaches it itself.
        if (convertView == null) {
            assert inflater != null;
            convertView  = inflater.inflate(R.layout.playlistitem, parent, false);
        }
        final ImageView ivKaver  = convertView.findViewById(R.id.ivCover);
        TextView tvImePlayliste  = convertView.findViewById(R.id.txtImePlayliste);
        TextView tvBrojPjesama =  convertView.findViewById(R.id.txtBrojPjesama);
        tvImePlayliste.setText(r.getName());
        tvBrojPjesama.setText(r.getArtists().get(0).getName());
        // Picasso loads the image off the UI thread and resizes it to 300x300 before setting it
        // into this recycled view.
        Picasso.with(mCont).load(r.getAlbum().getImages().get(0).getUrl()).resize(300,300).into(ivKaver);

        return convertView;
    }
}
