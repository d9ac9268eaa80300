/*
 * Passes every broadcast straight to the subclass's onTrigger, without filtering by action or
 * extras. buildNotification lets the subclass decide how a Builder becomes the Notification it
 * shows.
 */
package com.quavirex.cordova.plugin.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the broadcast of the app's alarm.
 */
public abstract class AbstractTriggerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // This call is synchronous, so all of onTrigger's work runs inside onReceive, on the main
        // thread for a manifest receiver.
        onTrigger(context, intent);
    }

    /**
     * Called when the alarm fires.
     *
     * @param context the receiver's context
     * @param intent  the broadcast, with the options under NOTIFICATION_OPTIONS
     */
    abstract public void onTrigger(Context context, Intent intent);

    /**
     * @param builder notification builder to use when displaying a notification
     * @return the built notification
     */
    abstract public Notification buildNotification(Builder builder);
}
