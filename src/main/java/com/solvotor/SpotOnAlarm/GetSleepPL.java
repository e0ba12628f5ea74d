package com.solvotor.SpotOnAlarm;

import java.util.List;

/**
 * A category's playlists from the Web API (GET /v1/browse/categories/{id}/playlists), read with
 * Gson.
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

            public static class TracksBean {
                private int total;

                public int getTotal() {
                    return total;
                }
            }
        }
    }
}
