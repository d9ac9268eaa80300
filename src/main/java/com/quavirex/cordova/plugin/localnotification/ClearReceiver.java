/*
 * Reacts to a cleared notification by first running the base clear handling and then reporting a
 * "clear" event for it through LocalNotification.
 */
package com.quavirex.cordova.plugin.localnotification;

import com.quavirex.cordova.plugin.notification.Notification;

public class ClearReceiver extends  com.quavirex.cordova.plugin.notification.ClearReceiver  {

    /**
     * Called when a notification is cleared.
     *
     * @param notification the cleared notification
     */
    @Override
    public void onClear(Notification notification) {
        super.onClear(notification);

        LocalNotification.fireEvent("clear", notification);
    }

}
