package com.solvotor.SpotOnAlarm;

import java.util.List;

/**
 * The user's saved albums from the Web API (GET /v1/me/albums), read with Gson. Images and
 * artists are the Web API's image and artist objects, as in MojaPlaylista and SongResp.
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
            private List<MojaPlaylista.ItemsBean.ImagesBean> images;
            private List<SongResp.TracksBean.ItemsBean.ArtistsBean> artists;

            public String getName() {
                return name;
            }

            public String getUri() {
                return uri;
            }

            public List<MojaPlaylista.ItemsBean.ImagesBean> getImages() {
                return images;
            }

            public List<SongResp.TracksBean.ItemsBean.ArtistsBean> getArtists() {
                return artists;
            }
        }
    }
}
