/*
 * Acts as a pass-through activity opened from a notification tap. onCreate brings the app's own
 * launcher activity forward, marks the launch as coming from a notification and passes on any
 * pending location saved in shared preferences. onResume then closes this activity, so it never
 * stays on screen. Subclasses decide how notifications are built and what a click does.
 */
package com.quavirex.cordova.plugin.notification;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

public abstract class AbstractClickActivity extends Activity {

    private static final String SHARED_PREFS = "LocationSettings";
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        launchApp();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume follows onCreate, so this runs straight after the launch and takes the activity
        // off the back stack.
        finish();
    }

    public void launchApp() {
        Context context = getApplicationContext();
        String pkgName = context.getPackageName();

        Intent intent = context.getPackageManager()
                .getLaunchIntentForPackage(pkgName);

        // These flags bring an already running instance forward instead of stacking a new copy on
        // top.
        intent.addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        );

        // mark the launch as coming from a notification
        intent.putExtra("REAL_WEATHER_APP_NOTIFICATION_LAUNCHER", true);

        // pass on a pending location stored under "sendExtra", then drop it
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREFS,
                MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        // The key is removed after it is copied, so a stored location is handed over on one launch
        // only.
        if (settings.contains("sendExtra")) {
            intent.putExtra("location", settings.getString("sendExtra", null));
            editor.remove("sendExtra");
            editor.apply();
        }


        // finally launch the app!
        context.startActivity(intent);
    }

    /**
     * You'll need to implement this in your own app, configuring the
     * notification you need to send
     *
     * @param builder notification builder to use when displaying a notification
     * @return the built notification
     */
    abstract public Notification buildNotification(Builder builder);

    abstract public void onClick(Notification notification);
}
