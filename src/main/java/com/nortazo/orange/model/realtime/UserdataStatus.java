/*
 * A serializable holder whose JSON keys are snake_case through Gson's @SerializedName. action has
 * no annotation, so it keeps its field name and is read as a UserdataStatusActionEnum constant.
 */
package com.nortazo.orange.model.realtime;

import com.google.gson.annotations.SerializedName;
import java.io.Serializable;

/**
 * The last change of one kind of user data, with the device that made it.
 */
public class UserdataStatus implements Serializable {
    @SerializedName("user_id")
    private String userId;
    private UserdataStatusActionEnum action;
    @SerializedName("device_id")
    private String deviceId;
    /**
     * Boxed, so a missing updated_time stays null rather than 0, and callers must check before
     * unboxing.
     */
    @SerializedName("updated_time")
    private Long updatedTime;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public UserdataStatusActionEnum getAction() {
        return action;
    }

    public void setAction(UserdataStatusActionEnum action) {
        this.action = action;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public Long getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(Long updatedTime) {
        this.updatedTime = updatedTime;
    }
}
