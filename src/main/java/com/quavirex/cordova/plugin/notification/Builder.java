/*
 * Holds a context and an options object. Each build makes a new Notification from the same two
 * references, with no null check.
 */
package com.quavirex.cordova.plugin.notification;

import android.content.Context;

import org.json.JSONObject;

/**
 * Builds a notification from the options that the app sent with it.
 */
public class Builder {

    private final Context context;
    private final JSONObject options;

    public Builder(Context context, JSONObject options) {
        this.context = context;
        this.options = options;
    }

    public Notification build() {
        return new Notification(context, options);
    }
}
