/*
 * Handles a trigger broadcast by checking the network, location permission and location
 * availability. It then parses the notification options and hands the work to a
 * NotificationExecutor on a new thread. goAsync keeps the broadcast alive until the executor
 * finishes its PendingResult. Options arrive as a JSON string whose "data" field is itself a JSON
 * string carrying the language and temperature units.
 */
package com.quavirex.cordova.plugin.notification;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import java.util.Locale;

import org.json.JSONObject;

public class TriggerReceiver extends AbstractTriggerReceiver {

    private static final String TAG = "TriggerReceiver";
    /**
     * Intent extra key holding the options JSON.
     */
    private static final String OPTIONS = "NOTIFICATION_OPTIONS";

    @Override
    public void onTrigger(Context context, Intent intent) {
        if(!Utils.isNetworkActive(context)) {
            Log.i(TAG, "Network inactive. No notification will be shown.");
        } else {

            boolean locationPermissionGranted = false;
            // Either fine or coarse permission counts as granted.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationPermissionGranted = true;
            }
            // && binds tighter than ||, so a last accessed location alone is enough, even with
            // location services off or permission denied.
            if (Utils.isLocationEnabled(context) && locationPermissionGranted || Utils.isLastAccessedLocationAvailable(context)) {
                // goAsync must be called before the receiver's callback returns. The executor
                // finishes this PendingResult when its work ends.
                BroadcastReceiver.PendingResult asyncResult = goAsync();
                String sentOptions = intent.getStringExtra(OPTIONS);
                // Defaults to English and Celsius when no options are sent or parsing fails early.
                Settings settings = new Settings();
                if(!Utils.isNullOrEmpty(sentOptions)) {
                    Log.d(TAG, "Options sent: " + sentOptions);
                    settings.parse(sentOptions);
                }
                // Notify the user
                Thread thread = new Thread(new NotificationExecutor(context, intent, asyncResult, settings.getLocale(), settings.getTemperatureUnits()));
                thread.start();
            }
            else {
                Log.i(TAG, "Location not available. No notification will be shown.");
            }
        }
    }

    @Override
    public Notification buildNotification(Builder builder) {
        return builder.build();
    }

    private static class Settings {

        private Locale locale = Locale.ENGLISH;
        private TemperatureUnits temperatureUnits = TemperatureUnits.CELSIUS;

        private Locale getLocale() {
            return locale;
        }

        private TemperatureUnits getTemperatureUnits() { return temperatureUnits; }

        private void parse(String sentOptions) {
            try {
                JSONObject json = new JSONObject(sentOptions);
                // getString throws if "data" is missing, which leaves both defaults. For example,
                // {"data":"{\"language\":\"es\",\"tempUnits\":\"C\"}"} gives Spanish and Celsius.
                final String dataStr = json.getString("data");
                json = new JSONObject(dataStr);
                String lang = json.optString("language");
                if(!Utils.isNullOrEmpty(lang)) {
                    locale = new Locale(lang);
                }
                String units = json.optString("tempUnits");
                // Once options parse, any value other than C, including a missing tempUnits,
                // selects Fahrenheit. This differs from the Celsius default used when no options
                // are sent.
                if("C".equalsIgnoreCase(units)) {
                    temperatureUnits = TemperatureUnits.CELSIUS;
                } else {
                    temperatureUnits = TemperatureUnits.FAHRENHEIT;
                }
            } catch(Exception e) {
                Log.e(TAG, "Error parsing options: " + e.getMessage(), e);
            }
        }
    }

}
