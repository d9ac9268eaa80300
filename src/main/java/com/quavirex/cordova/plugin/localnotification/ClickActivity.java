/*
 * Builds the tapped notification from its options with an unmodified Builder, then reports the tap
 * to the page's JavaScript as a "click" document event through LocalNotification.
 */
package com.quavirex.cordova.plugin.localnotification;

import com.quavirex.cordova.plugin.notification.AbstractClickActivity;
import com.quavirex.cordova.plugin.notification.Builder;
import com.quavirex.cordova.plugin.notification.Notification;

/**
 * Started when the notification is tapped: opens the app.
 */
public class ClickActivity extends AbstractClickActivity {

    @Override
    public Notification buildNotification(Builder builder) {
        return builder.build();
    }

    @Override
    public void onClick(Notification notification) {
        LocalNotification.fireEvent("click", notification);
    }
}
