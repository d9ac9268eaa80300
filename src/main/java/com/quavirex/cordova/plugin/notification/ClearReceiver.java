/*
 * Handles a cleared notification by calling clear() on it and doing nothing else.
 */
package com.quavirex.cordova.plugin.notification;

public class ClearReceiver extends AbstractClearReceiver  {

    /**
     * Called when a notification is cleared.
     *
     * @param notification the cleared notification
     */
    @Override
    public void onClear(Notification notification) {
        notification.clear();
    }

}
