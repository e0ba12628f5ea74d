package com.solvotor.SpotOnAlarm;

import java.util.List;

/**
 * The user's saved tracks from the Web API (GET /v1/me/tracks), read with Gson.
 */
public class GetSavedSongs {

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
