package com.solvotor.SpotOnAlarm;

import java.util.List;

/**
 * A category's playlists from the Web API (GET /v1/browse/categories/{id}/playlists), read with
 * Gson. Each has the shape of one of the user's playlists (MojaPlaylista).
 */
public class GetSleepPL {

    private PlaylistsBean playlists;

    public PlaylistsBean getPlaylists() {
        return playlists;
    }

    public static class PlaylistsBean {
        private List<ItemsBean> items;

        public List<ItemsBean> getItems() {
            return items;
        }

        public static class ItemsBean extends MojaPlaylista.ItemsBean {
        }
    }
}
