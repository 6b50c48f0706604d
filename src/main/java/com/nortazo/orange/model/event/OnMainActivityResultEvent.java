package com.nortazo.orange.model.event;

import android.content.Intent;

/**
 * An activity result handed on to the screens that wait for it.
 */
public class OnMainActivityResultEvent {
    private int requestCode;
    private int resultCode;
    private Intent data;

    public OnMainActivityResultEvent(int requestCode, int resultCode, Intent data) {
        this.requestCode = requestCode;
        this.resultCode = resultCode;
        this.data = data;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public int getResultCode() {
        return resultCode;
    }

    public Intent getData() {
        return data;
    }
}
