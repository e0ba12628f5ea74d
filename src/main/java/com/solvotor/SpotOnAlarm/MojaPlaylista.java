/*
 * Gson fills these private fields by matching each name to a JSON key, so renaming one breaks
 * parsing; GetSleepPL's items extend ItemsBean and GetAlbums reuses ImagesBean.
 */
package com.solvotor.SpotOnAlarm;

import java.util.List;

/**
 * The user's playlists from the Web API (GET /v1/users/{id}/playlists), read with Gson.
 */
public class MojaPlaylista {

    /**
     * Gson leaves this null when the answer has no items key, as an error body would;
     * SleepFragment reads it only after a successful answer.
     */
    private List<ItemsBean> items;

    public List<ItemsBean> getItems() {
        return items;
    }

    public static class ItemsBean {
        private String name;
        private String uri;
        private List<ImagesBean> images;
        private TracksBean tracks;

        public String getName() {
            return name;
        }

        public String getUri() {
            return uri;
        }

        public List<ImagesBean> getImages() {
            return images;
        }

        public TracksBean getTracks() {
            return tracks;
        }

        public static class ImagesBean {
            private String url;

            public String getUrl() {
                return url;
            }
        }

        /**
         * Holds only the playlist's track count, not the tracks themselves.
         */
        public static class TracksBean {
            private int total;

            public int getTotal() {
                return total;
            }
        }
    }
}
