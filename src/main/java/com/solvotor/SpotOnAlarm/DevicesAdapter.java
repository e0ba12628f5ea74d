/*
 * Lists playback devices in the same row layout used for tracks. Each row shows the device name
 * and its type, with a fixed connect icon in place of a cover. getDevName and getID let a click
 * handler read the name and id at a position. The list is kept as passed in, and a position must
 * be below getCount.
 */
package com.solvotor.SpotOnAlarm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

class DevicesAdapter extends BaseAdapter{
    private final Context mCont;
    private final List<DevicesResp.DevicesBean> deviceItem;

    DevicesAdapter(Context mCont, List<DevicesResp.DevicesBean> deviceItem) {
        this.mCont = mCont;
        this.deviceItem =  deviceItem;
    }

    @Override
    public int getCount() {
        return deviceItem.size();
    }

    @Override
    public Object getItem(int position) {
        return deviceItem.get(position);
    }

    /**
     * Returns the same name that getView writes into the first text field of a row.
     */
    String getDevName(int position){
        return deviceItem.get(position).getName();
    }

    String getID(int position){
        return  deviceItem.get(position).getId();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mCont.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        DevicesResp.DevicesBean r = (DevicesResp.DevicesBean) getItem(position);
        if (convertView == null) {
            assert inflater != null;
            // Reuses the track row layout, so the field names refer to playlists even though they
            // hold device data.
            convertView  = inflater.inflate(R.layout.playlistitem, parent, false);
        }
        final ImageView ivKaver  = convertView.findViewById(R.id.ivCover);
        TextView tvImePlayliste  = convertView.findViewById(R.id.txtImePlayliste);
        TextView tvBrojPjesama =  convertView.findViewById(R.id.txtBrojPjesama);
        tvImePlayliste.setText(r.getName());
        tvBrojPjesama.setText(r.getType());
        // CENTER draws the icon at its own size with no scaling. The icon is set on every bind, so
        // a recycled row never keeps another image.
        ivKaver.setScaleType(ImageView.ScaleType.CENTER);
        ivKaver.setImageResource(R.drawable.ic_connect);

        return convertView;
    }
}
