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
        private TrackBean track;

        public TrackBean getTrack() {
            return track;
        }

        public static class TrackBean {
            private String name;
            private String uri;
            private AlbumBean album;
            private List<ArtistsBean> artists;

            public String getName() {
                return name;
            }

            public String getUri() {
                return uri;
            }

            public AlbumBean getAlbum() {
                return album;
            }

            public List<ArtistsBean> getArtists() {
                return artists;
            }

            public static class AlbumBean {
                private List<ImagesBean> images;

                public List<ImagesBean> getImages() {
                    return images;
                }

                public static class ImagesBean {
                    private String url;

                    public String getUrl() {
                        return url;
                    }
                }
            }

            public static class ArtistsBean {
                private String name;

                public String getName() {
                    return name;
                }
            }
        }
    }
}
