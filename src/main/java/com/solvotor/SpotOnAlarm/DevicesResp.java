package com.solvotor.SpotOnAlarm;

import java.util.List;

/**
 * The user's playback devices from the Web API (GET /v1/me/player/devices), read with Gson.
 */
public class DevicesResp {

    private List<DevicesBean> devices;

    public List<DevicesBean> getDevices() {
        return devices;
    }

    public static class DevicesBean {
        private String id;
        private String name;
        private String type;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }
    }
}
