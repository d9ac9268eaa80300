/*
 * Wraps the options JSON and the context it was built with. clear cancels the posted notification
 * whose id is the options' "id", and toString returns the options as JSON text for events.
 */
package com.quavirex.cordova.plugin.notification;

import android.app.NotificationManager;
import android.content.Context;

import org.json.JSONObject;

/**
 * A notification of the plugin, made from the options that the app sent with it.
 */
public class Notification {

    private final Context context;
    private final JSONObject options;

    Notification(Context context, JSONObject options) {
        this.context = context;
        this.options = options;
    }

    /**
     * Remove the notification from the status bar, by the id in its options.
     */
    public void clear() {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // optInt gives 0 when "id" is missing or not a number, so such options cancel the
        // notification with id 0.
        notificationManager.cancel(options.optInt("id"));
    }

    /**
     * The options as JSON.
     */
    @Override
    public String toString() {
        return options.toString();
    }
}
