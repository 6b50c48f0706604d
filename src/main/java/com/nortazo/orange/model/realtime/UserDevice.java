/*
 * Holds one device a user is signed in on, as Gson reads and writes it. Fields with
 * @SerializedName map to snake_case JSON keys, while platform has no annotation and keeps its
 * field name.
 */
package com.nortazo.orange.model.realtime;

import com.google.gson.annotations.SerializedName;
import java.io.Serializable;

public class UserDevice implements Serializable {
    @SerializedName("user_id")
    private String userId;
    @SerializedName("device_id")
    private String deviceId;
    @SerializedName("device_name")
    private String deviceName;
    private Platform platform;
    @SerializedName("updated_time")
    private Long updatedTime;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public Platform getPlatform() {
        return platform;
    }

    public void setPlatform(Platform platform) {
        this.platform = platform;
    }

    public Long getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(Long updatedTime) {
        this.updatedTime = updatedTime;
    }
}
