/*
 * Keeps the web view that Cordova hands the plugin in a static field. Code outside the plugin
 * instance, such as the receivers, can then raise document events in the page through the static
 * fireEvent.
 */
package com.quavirex.cordova.plugin.localnotification;

import com.quavirex.cordova.plugin.notification.Notification;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;

/**
 * The Cordova plugin, loaded at app start. It keeps the web view that Cordova gives it, through
 * which notification events reach the app's JavaScript.
 */
public class LocalNotification extends CordovaPlugin {

    /**
     * All instances share this field, and the latest initialize overwrites it. An initialize with
     * a null web view makes later events drop again.
     */
    private static CordovaWebView cordovaWebView = null;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        cordovaWebView = webView;
    }

    /**
     * Fire the event on the app's document, with the notification's options. Before Cordova gave
     * the plugin a web view, the event is dropped.
     *
     * @param event        the event's name, such as "clear"
     * @param notification the notification it is about
     */
    public static void fireEvent(String event, Notification notification) {
        if (cordovaWebView == null) {
            return;
        }
        // Notification.toString gives the options as JSON, so the page's event object looks like
        // {"id":1,...}.
        cordovaWebView.sendJavascript("cordova.fireDocumentEvent('" + event + "', " + notification + ");");
    }
}
