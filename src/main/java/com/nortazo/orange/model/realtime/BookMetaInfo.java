package com.nortazo.orange.model.realtime;

import com.google.gson.annotations.SerializedName;
import java.io.Serializable;

/**
 * Information on a book kept in the realtime database (book_info/bookId); id is the node's key.
 */
public class BookMetaInfo implements Serializable {
    private String id;
    @SerializedName("is_vip")
    private boolean vip;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isVip() {
        return vip;
    }

    public void setVip(boolean vip) {
        this.vip = vip;
    }
}
