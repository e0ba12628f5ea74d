package com.solvotor.SpotOnAlarm;

import java.util.List;

/**
 * A track search from the Web API (GET /v1/search?type=track), read with Gson. Its track item
 * is also the track of a saved song (GetSavedSongs) and of a played one (GetRecent).
 */
public class SongResp {

    private TracksBean tracks;

    public TracksBean getTracks() {
        return tracks;
    }

    public static class TracksBean {
        private List<ItemsBean> items;

        public List<ItemsBean> getItems() {
            return items;
        }

        public static class ItemsBean {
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
                private List<MojaPlaylista.ItemsBean.ImagesBean> images;

                public List<MojaPlaylista.ItemsBean.ImagesBean> getImages() {
                    return images;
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
