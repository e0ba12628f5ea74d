package com.solvotor.SpotOnAlarm;

import java.util.List;

/**
 * The recently played tracks from the Web API (GET /v1/me/player/recently-played), read with Gson.
 */
public class GetRecent {

    private List<ItemsBean> items;

    public List<ItemsBean> getItems() {
        return items;
    }

    public static class ItemsBean {
        private SongResp.TracksBean.ItemsBean track;

        public SongResp.TracksBean.ItemsBean getTrack() {
            return track;
        }
    }
}
