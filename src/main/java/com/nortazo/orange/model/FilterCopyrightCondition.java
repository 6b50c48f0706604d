package com.nortazo.orange.model;

import com.google.gson.annotations.SerializedName;

public class FilterCopyrightCondition {
    @SerializedName("app_version")
    private String appVersion;
    /**
     * Stays false when the JSON omits filter_enable.
     */
    @SerializedName("filter_enable")
    private boolean filterEnable;

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public boolean isFilterEnable() {
        return filterEnable;
    }

    public void setFilterEnable(boolean filterEnable) {
        this.filterEnable = filterEnable;
    }
}
