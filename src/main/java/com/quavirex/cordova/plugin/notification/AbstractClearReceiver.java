/*
 * Rebuilds a dismissed notification from the JSON options carried in its delete intent's
 * NOTIFICATION_OPTIONS extra, then hands it to the subclass's onClear. A missing, empty or
 * unparseable extra is only logged, and onClear is then not called.
 */
package com.quavirex.cordova.plugin.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the delete intent of a dismissed notification.
 */
public abstract class AbstractClearReceiver extends BroadcastReceiver {

    private static final String TAG = "ClearReceiver";
    private static final String OPTIONS = "NOTIFICATION_OPTIONS";

    @Override
    public void onReceive(Context context, Intent intent) {
        String options = intent.getStringExtra(OPTIONS);
        if (Utils.isNullOrEmpty(options)) {
            Log.i(TAG, "No options sent. Nothing to clear.");
            return;
        }
        try {
            // Only the JSON parse error is caught here. A runtime exception thrown by onClear
            // still propagates out of onReceive.
            onClear(new Builder(context, new JSONObject(options)).build());
        } catch (JSONException e) {
            Log.e(TAG, "Error parsing options: " + e.getMessage(), e);
        }
    }

    /**
     * Called when a notification is cleared.
     *
     * @param notification the cleared notification
     */
    abstract public void onClear(Notification notification);
}
