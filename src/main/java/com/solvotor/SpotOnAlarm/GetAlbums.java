package com.solvotor.SpotOnAlarm;

import java.util.List;

/**
 * The user's saved albums from the Web API (GET /v1/me/albums), read with Gson.
 */
public class GetAlbums {

    private List<ItemsBeanX> items;

    public List<ItemsBeanX> getItems() {
        return items;
    }

    public static class ItemsBeanX {
        private AlbumBean album;

        public AlbumBean getAlbum() {
            return album;
        }

        public static class AlbumBean {
            private String name;
            private String uri;
            private List<ImagesBean> images;
            private List<ArtistsBean> artists;

            public String getName() {
                return name;
            }

            public String getUri() {
                return uri;
            }

            public List<ImagesBean> getImages() {
                return images;
            }

            public List<ArtistsBean> getArtists() {
                return artists;
            }

            public static class ImagesBean {
                private String url;

                public String getUrl() {
                    return url;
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
