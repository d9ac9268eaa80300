/*
 * Builds and posts a weather notification for the device's location once a trigger broadcast
 * fires. The constructor starts a Google Play services client connection. onConnected then finds a
 * location, trying the fused API, then the device provider, then values cached in shared
 * preferences. It names that location through the Geocoder, fetches a forecast on a background
 * task, loads the icon and translated labels, and renders a custom RemoteViews notification. The
 * broadcast's PendingResult stays open until onConnected or onConnectionFailed calls finish, so
 * the receiver outlives the asynchronous connection.
 */
package com.quavirex.cordova.plugin.notification;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Icon;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.quavirex.cordova.plugin.localnotification.ClickActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Asynchronous task executed when a trigger is activated. Gets
 * the location and sends a request to the forecast API to pull the weather forecast.
 */
public class NotificationExecutor implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, Runnable {

    private static final String TAG = "NotificationExecutor";
    public static String NOTIFICATION_ID = "notification-id";
    public static String NOTIFICATION = "notification";
    /**
     * Used both for Geocoder lookups and for the translated condition labels loaded by
     * ConditionsResourceLoader.
     */
    @Nullable
    private final Locale locale;
    /**
     * CELSIUS selects the Celsius getters in getCurrentTemp and generateForecastText. FAHRENHEIT
     * or null selects the Fahrenheit getters.
     */
    @Nullable
    private final TemperatureUnits temperatureUnits;
    private Context context;
    private GoogleApiClient googleApiClient;
    private Intent intent;
    /**
     * Obtained from goAsync by the receiver. It is finished at the end of onConnected or in
     * onConnectionFailed so the broadcast can complete.
     */
    private BroadcastReceiver.PendingResult asyncResult;
    /**
     * Preferences file used as the location fallback: name, lat, lng, id and timeoffset are read
     * from it, and sendExtra is written to it.
     */
    private static final String SHARED_PREFS = "LocationSettings"; //cache
    /**
     * Stores the trigger data and starts connecting at once. The rest of the work is driven by the
     * connection callbacks.
     */
    public NotificationExecutor(Context context, Intent intent, BroadcastReceiver.PendingResult asyncResult,
                         @Nullable Locale locale, @Nullable TemperatureUnits temperatureUnits) {
        this.context = context;
        this.intent = intent;
        this.asyncResult = asyncResult;
        this.locale = locale;
        this.temperatureUnits = temperatureUnits;
        googleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        googleApiClient.connect();
    }

    /**
     * Runs once the client connects. It always ends by disconnecting and finishing asyncResult,
     * because any exception from the forecast step is caught before those calls.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Get the last known location
        Location location = getLastKnownLocation();
        String locationName;
        float latitude;
        float longitude;
        // Try to get the location's name using the Geocoder
        if (location != null) {
            Log.d(TAG, "Location resolved to: " + location.getLatitude() + " (lat) and " + location.getLongitude() + " (lon)");
            // The name is null when no Geocoder exists or no address part is found. In that case
            // no forecast is requested, even though coordinates are known.
            locationName = getLocationName(location);
            // Narrowed to float, the same type the fallback branch reads from preferences.
            // PullForecastTask widens both back to double.
            latitude=(float) location.getLatitude();
            longitude=(float) location.getLongitude();
            if (locationName != null) {
                Log.d(TAG, "Location name resolved to: " + locationName);
            }
        }else{
            // Fall back to the cached location
            SharedPreferences myPrefs = context
                    .getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = myPrefs.edit();
            // Missing keys give a null name and 0,0 coordinates. A null name skips the forecast
            // below, so those zeros never reach the forecast request.
            locationName  = myPrefs.getString("name", null);
            latitude  = myPrefs.getFloat("lat", 0);
            longitude  = myPrefs.getFloat("lng", 0);
            // Re-serialises the cached fields as a JSON-like string. For example, name Madrid, lat
            // 40.4, lng -3.7, id 7 and timeoffset 3600 give {"name": "Madrid", "lat": 40.4, "lng":
            // -3.7, "id": 7, "timeoffset": 3600}.
            String dictionary=String.format("{\"name\": \"%s\", \"lat\": %s, \"lng\": %s, \"id\": %s, \"timeoffset\": %s}",
                    locationName,latitude,longitude,myPrefs.getLong("id", 0) ,myPrefs.getLong("timeoffset", 0));
            editor.putString("sendExtra", dictionary);
            // apply commits the edit asynchronously, so this thread does not wait for the disk
            // write.
            editor.apply();
        }

        if (locationName != null) {//send to the forecast calculator module
            Log.d(TAG, "Location name resolved to: " + locationName);
            try {
                PullForecastTask task = new PullForecastTask(latitude, longitude);
                // execute runs doInBackground on the AsyncTask executor with no arguments; the
                // task ignores its String parameters.
                AsyncTask<String, Void, ForecastSummary> result = task.execute();
                // get() blocks this thread, which is the main thread, until doInBackground returns
                // or 5 seconds pass. A null result or the TimeoutException caught below means the
                // forecast request failed.
                ForecastSummary forecastSummary = result.get(5, TimeUnit.SECONDS);
                // If we could get the forecast, show the notification
                if (forecastSummary != null) {
                    Log.d(TAG, "Forecast summary: " + forecastSummary);
                    //here goes the internacionalization
                    ConditionsResourceLoader conditionsResourceLoader = new ConditionsResourceLoader(context, locale, forecastSummary.getConditions(),latitude,longitude);
                    ConditionsResourceLoader.Result loadedResources = conditionsResourceLoader.get();
                    // Only the bitmap and the label gate the notification. The min and max words
                    // are passed on without a null check.
                    if (loadedResources != null && loadedResources.getBitmap() != null && loadedResources.getI18NLabel() != null) {
                        showNotification(locationName, forecastSummary, loadedResources.getBitmap(),loadedResources.getI18NLabel(),
                                loadedResources.getI18NMin(),loadedResources.getI18NMax());
                    }
                }
            }catch (Exception e) {
                // Logging here instead of rethrowing lets the disconnect and finish below still
                // run after a timeout or loader failure.
                Log.e(TAG, "Exception while getting the forecast: " + e.getMessage(), e);
            }
        }

        // Runs whether or not a notification was posted. finish() then releases the broadcast kept
        // alive by goAsync.
        googleApiClient.disconnect();
        asyncResult.finish();
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    /**
     * GoogleApiClient connection failed
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // The null check covers a caller that passes no PendingResult.
        if (this.asyncResult != null) {
            this.asyncResult.finish();
        }
    }

    @Override
    public void run() {

    }

    /**
     * Get the place name from the location using the Geocoder
     */
    private String getLocationName(Location location) {
        String locationName = null;

        // With no Geocoder backend the method returns null, and onConnected then skips the
        // forecast.
        if (!Geocoder.isPresent()) {
            Log.i(TAG, "Geocoder not available on this device. Perhaps Google Play Services app is not installed. No notification will be shown.");
        } else {
            try {
                Geocoder geocoder = new Geocoder(context, locale);
                // Requests at most one address. getFromLocation does network I/O, and any
                // exception it throws is caught below, leaving the name null.
                List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (addresses.size() > 0) {
                    locationName = getLocationNameFromAddress(addresses.get(0));
                }
            } catch (Exception e) {
                Log.e(TAG, "Geocoder exception: " + e.getMessage(), e);
            }
        }

        return locationName;
    }

    /**
     * An empty city string also maps to null, because an empty builder returns null instead of "".
     */
    public String getLocationNameFromAddress(Address address) {
        StringBuilder locationNameBuilder = new StringBuilder();
        // Prefer city for the location text
        String city = getCityNameFromAddress(address);
        if (city != null) {
            locationNameBuilder.append(city);
        }
        return locationNameBuilder.length() > 0 ? locationNameBuilder.toString() : null;
    }

    /**
     * Get the city name from the Geocoder address
     */
    private String getCityNameFromAddress(Address address) {
        // Takes the first non-null of locality, admin area, thoroughfare and sub-admin area. For
        // example, an address with no locality but admin area X returns X. If all four are null,
        // the result is null.
        String cityName = address.getLocality();
        if (cityName == null) {
            cityName = address.getAdminArea();
            if (cityName == null) {
                cityName = address.getThoroughfare();
                if (cityName == null) {
                    cityName = address.getSubAdminArea();
                }
            }
        }
        return cityName;
    }
    /**
     * Get the last know location. If it's null, try to get it from the LocationManager.
     */
    private Location getLastKnownLocation() {
        // First try to get the location from the Fused Locations API
        Location location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        // The fused API needs a connected client, which holds because the only caller is
        // onConnected. If the fused API returns null, the code falls back to
        // Utils.getDeviceProvidedLocation.
        if (location == null) {
            // Otherwise try to get it from the LocationManager
            location = Utils.getDeviceProvidedLocation(context);
        }
        return location;
    }

    /**
     * Create and show the notification.
     */
    private void showNotification(String location,
                                  ForecastSummary forecastSummary, final Bitmap bitmap, String i18NLabel,
                                                                String i18NMin, String i18NMax) {
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent per target and replaces
        // its extras each time. Tapping the notification opens ClickActivity.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, ClickActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        // Dismissing the notification hands the trigger's options on to the ClearReceiver.
        PendingIntent deletePendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, com.quavirex.cordova.plugin.localnotification.ClearReceiver.class).putExtras(intent), PendingIntent.FLAG_UPDATE_CURRENT);
        //Debe existir un archivo en platforms/android/res/layout con el nombre notification_view.xml
        int notificationLayout = context.getResources().getIdentifier("notification_view", "layout", context.getPackageName());
        RemoteViews contentView = new RemoteViews(context.getPackageName(), notificationLayout);

        int conditionsIcon = context.getResources().getIdentifier("conditions_icon", "id", context.getPackageName());
        contentView.setImageViewBitmap(conditionsIcon, bitmap);
        int locationId = context.getResources().getIdentifier("location", "id", context.getPackageName());
        contentView.setTextViewText(locationId, location);
        int forecast_text = context.getResources().getIdentifier("forecast_text", "id", context.getPackageName());
        // Html.fromHtml turns the <b> tags built by generateForecastText into bold spans.
        contentView.setTextViewText(forecast_text, Html.fromHtml(generateForecastText(i18NLabel,i18NMin,i18NMax,  forecastSummary)));
        int current_temp = context.getResources().getIdentifier("current_temp", "id", context.getPackageName());
        contentView.setTextViewText(current_temp, getCurrentTemp(forecastSummary)+"°");
        int current_time = context.getResources().getIdentifier("current_time", "id", context.getPackageName());
        contentView.setTextViewText(current_time, getCurrentTime());

        android.app.Notification notification;
        // This drawable is the small icon only below Android M. On M and later the current
        // temperature is drawn into the small icon instead.
        int icon_logo = context.getResources().getIdentifier("ic_logo_white", "drawable", context.getPackageName());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(icon_logo)
                    .setContent(contentView)
                    .setAutoCancel(true)
                    .setContentIntent(resultPendingIntent)
                    .setDeleteIntent(deletePendingIntent)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            notification = builder.build();
        }else {
            // setSmallIcon(Icon) needs API 23, so this branch uses the framework builder with the
            // bitmap from getTaskbarIcon.
            android.app.Notification.Builder builder = new android.app.Notification.Builder(context)
                    .setSmallIcon(getTaskbarIcon(getCurrentTemp(forecastSummary)+"°"))
                    .setContent(contentView)
                    .setAutoCancel(true)
                    .setContentIntent(resultPendingIntent)
                    .setDeleteIntent(deletePendingIntent)
                    .setVisibility(android.app.Notification.VISIBILITY_PUBLIC);
            notification = builder.build();
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 1 means each new forecast replaces the previous notification instead of
        // stacking.
        notificationManager.notify(1, notification);
    }
    private String getCurrentTime() {
        // Produces 24-hour time in the default zone, for example 14:05. Locale.ENGLISH keeps ASCII
        // digits whatever the device locale.
        DateFormat df = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        df.setTimeZone(TimeZone.getDefault());
        return df.format(new Date());
    }

    private String getCurrentTemp(ForecastSummary forecastSummary) {
        String temp;
        if (temperatureUnits == TemperatureUnits.CELSIUS) {
            temp = forecastSummary.getCurrentTempCelsius();
        } else {
            temp = forecastSummary.getCurrentTempFahrenheit();
        }
        return temp;
    }
    /**
     * Generate the HTML string with the notification current and forecast text
     */
    private String generateForecastText(String label, String min, String max,
                                        ForecastSummary forecastSummary) {
        String minTemp;
        String maxTemp;
        if (temperatureUnits == TemperatureUnits.CELSIUS) {
            minTemp = forecastSummary.getMinTempCelsius();
            maxTemp = forecastSummary.getMaxTempCelsius();
        } else {
            minTemp = forecastSummary.getMinTempFahrenheit();
            maxTemp = forecastSummary.getMaxTempFahrenheit();
        }
        // For example, label Sunny, min Min, max Max and temperatures 12 and 20 give "Sunny, Min:
        // <b> 12°</b> Max: <b> 20°</b>".
        return label + ", " + min + ": <b> " + minTemp
                + "°</b> " + max + ": <b> " + maxTemp + "°</b>";
    }
    /**
     * Draws the text in white on a transparent 24dp square bitmap. It stretches or squeezes the
     * text horizontally to fill the width minus 2dp on each side.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private Icon getTaskbarIcon(String title){
        Bitmap.Config conf = Bitmap.Config.ARGB_8888; // see other conf types

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // At density 2.0 this is 48 px, so the bitmap is 48 by 48.
        int width_px =  Math.round(24 * metrics.density);
        int height_px = Math.round(24 * metrics.density);
        Bitmap bmp = Bitmap.createBitmap(width_px, height_px, conf); // this creates a MUTABLE bitmap
        Canvas canvas = new Canvas(bmp);

        // initialize paint tool for text.
        Paint tpaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tpaint.setColor(Color.WHITE);
        // 44 px at density 2.0, so the text nearly fills the 24dp height.
        int text_size = Math.round(22 * metrics.density);//22dp
        tpaint.setTextSize(text_size);//22dp

        Rect bounds = new Rect();
        // Bounds are measured before the scale is set, so the ratio below uses the unscaled text
        // width.
        tpaint.getTextBounds(title, 0, title.length(), bounds);

        // For example, at density 2.0 with text 80 px wide the ratio is (48 - 8) / 80 = 0.5,
        // squeezing the text to 40 px.
        float xScale = (width_px - 4 * metrics.density) / bounds.width();

        tpaint.setTextScaleX(xScale);//24dp total with 2dp padding

        // x is the 2dp left pad and the baseline sits 4dp below the measured text height. At
        // density 2.0 with text 30 px high, that is x 4 and y 38.
        canvas.drawText(title, 2*metrics.density, bounds.height() + 4*metrics.density, tpaint);
        return Icon.createWithBitmap(bmp);
    }
    /**
     * Task for getting the forecast asynchronously
     */
    private class PullForecastTask extends AsyncTask<String, Void, ForecastSummary> {
        /**
         * Coordinates are fixed at construction time.
         */
        private double lat;
        private double lon;

        private PullForecastTask(double lat, double lon) {
            this.lat = lat;
            this.lon = lon;
        }
        @Override
        protected ForecastSummary doInBackground(String... strings) {
            // Returns null on any exception from ForecastClient, and onConnected treats null as no
            // forecast.
            ForecastSummary forecastSummary = null;
            try {
                ForecastClient forecastClient = new ForecastClient(lat, lon);
                forecastSummary = forecastClient.getForecastSummary();
            } catch (Exception e) {
                Log.e(TAG, "Error while getting the forecast in an async task: " + e.getMessage(), e);
            }
            return forecastSummary;
        }
    }


}
