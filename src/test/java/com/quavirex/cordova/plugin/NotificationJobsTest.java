/*
 * Robolectric tests that run the plugin's jobs end to end. Each test prepares permissions, a
 * device or cached location, or a forecast server. It then sends the trigger broadcast, drains the
 * main looper and inspects what happened: the notification posted as id 1, its inflated view, the
 * started activity or the JavaScript sent to a mock web view. The forecast server starts once per
 * class, and setUp points the HTTP proxy back at it before every test.
 */
package com.quavirex.cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavirex.cordova.plugin.localnotification.ClickActivity;
import com.quavirex.cordova.plugin.localnotification.LocalNotification;
import com.quavirex.cordova.plugin.notification.ConditionsResourceLoader;
import com.quavirex.cordova.plugin.notification.TriggerReceiver;
import com.sun.net.httpserver.HttpServer;

import forecast.ForecastServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CordovaWebView;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The jobs from their starts: the alarm's broadcast, a tap on the notification and its dismissal.
 * Only the host's part is set here: permissions, the device's location and address, the forecast
 * server's stand-in (reached through Java's HTTP proxy setting) and Cordova's web view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NotificationJobsTest.QuitoGeocoder.class)
public class NotificationJobsTest {

    /**
     * The device's Geocoder, which names every location Quito.
     */
    @Implements(Geocoder.class)
    public static class QuitoGeocoder {
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        /**
         * Every coordinate gives one Address whose locality is Quito. So a "Quito" label comes
         * from the device position, while "Madrid" in the cache test comes from the cached name.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.ROOT);
            address.setLocality("Quito");
            return Collections.singletonList(address);
        }
    }

    /**
     * The data field is itself a JSON string nested in the options, holding language and
     * temperature unit. Both sets use id 1, which the tests read back from the
     * NotificationManager.
     */
    private static final String OPTIONS_ES_F = "{\"id\":1,\"data\":\"{\\\"language\\\":\\\"es\\\",\\\"tempUnits\\\":\\\"F\\\"}\"}";
    private static final String OPTIONS_EN_C = "{\"id\":1,\"data\":\"{\\\"language\\\":\\\"en\\\",\\\"tempUnits\\\":\\\"C\\\"}\"}";

    private static HttpServer forecastServer;
    private Application app;
    private NotificationManager notificationManager;
    private SharedPreferences locationSettings;

    @BeforeClass
    public static void startForecastServer() throws Exception {
        forecastServer = ForecastServer.start(0);
    }

    @AfterClass
    public static void stopForecastServer() {
        forecastServer.stop(0);
    }

    @Before
    public void setUp() {
        // This runs before every test because the stale and slow server test repoints the proxy,
        // and system properties outlive a test.
        useForecastServer(forecastServer);
        app = RuntimeEnvironment.getApplication();
        notificationManager = app.getSystemService(NotificationManager.class);
        locationSettings = app.getSharedPreferences("LocationSettings", Context.MODE_PRIVATE);
    }

    @Test
    public void alarmPostsTodaysForecastForTheDevicesLocation() {
        grantAndLocateDevice(-0.2, -78.5);

        trigger(OPTIONS_ES_F);

        View view = postedView();
        assertEquals("Quito", text(view, R.id.location));
        // Spanish labels and Fahrenheit values follow OPTIONS_ES_F. The numbers come from the
        // forecast server's place nearest the device's coordinates.
        assertEquals("Nublado, Mín: 48° Máx: 66°", text(view, R.id.forecast_text));
        assertEquals("57°", text(view, R.id.current_temp));
        assertTrue(text(view, R.id.current_time).matches("\\d\\d:\\d\\d"));
        BitmapDrawable icon = (BitmapDrawable) ((ImageView) view.findViewById(R.id.conditions_icon)).getDrawable();
        // One pixel's colour at 32,32 identifies which conditions icon was drawn.
        assertEquals(0xFF90A4AE, icon.getBitmap().getPixel(32, 32));
    }

    @Test
    public void nothingIsPostedWithoutNetworkOrAnyLocation() {
        trigger(OPTIONS_EN_C);
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());

        grantAndLocateDevice(-0.2, -78.5);
        // Clearing only the active network keeps the device location, so this step checks the
        // network requirement on its own.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        trigger(OPTIONS_EN_C);
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
    }

    @Test
    public void cachedLocationIsUsedAndHandedOnWithoutPermission() {
        // Only the cached location exists here, since no permission is granted and no device fix
        // is set. The extra id and timeoffset keys must survive into the JSON handed on.
        locationSettings.edit().putString("name", "Madrid").putFloat("lat", 40.4f).putFloat("lng", -3.7f)
                .putLong("id", 7).putLong("timeoffset", 3600).apply();

        trigger(OPTIONS_EN_C);

        View view = postedView();
        assertEquals("Madrid", text(view, R.id.location));
        // Both Clear and Clear night are accepted, because the night form depends on the hour at
        // which the test runs. English and Celsius follow OPTIONS_EN_C.
        assertTrue(text(view, R.id.forecast_text).matches("Clear( night)?, Min: 15° Max: 28°"));
        // The cached values come back as one JSON string under sendExtra. This is the value the
        // tap test expects the click to pass on as the "location" extra.
        assertEquals("{\"name\": \"Madrid\", \"lat\": 40.4, \"lng\": -3.7, \"id\": 7, \"timeoffset\": 3600}",
                locationSettings.getString("sendExtra", null));
    }

    @Test
    public void nothingIsPostedWhenTheForecastHasNoEntryForTodayFailsOrIsLate() throws Exception {
        grantAndLocateDevice(-0.2, -78.5);
        // The handler answers every path with a forecast whose only summary entry is dated
        // 2000-01-01, so there is no entry for today.
        HttpServer staleServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        staleServer.createContext("/", exchange -> {
            byte[] body = ("{\"data\": \"{\\\"summary\\\": [{\\\"time\\\": \\\"2000-01-01\\\", \\\"conditions\\\": \\\"cloudy\\\", "
                    + "\\\"minTemperature\\\": {\\\"celsius\\\": 1, \\\"fahrenheit\\\": 34}, \\\"maxTemperature\\\": "
                    + "{\\\"celsius\\\": 2, \\\"fahrenheit\\\": 36}}], \\\"detailed\\\": [{\\\"temperature\\\": "
                    + "{\\\"celsius\\\": 1, \\\"fahrenheit\\\": 34}}]}\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        staleServer.start();
        useForecastServer(staleServer);
        trigger(OPTIONS_EN_C);
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());

        // With the server stopped, the request through the proxy fails, and that must post nothing
        // either.
        staleServer.stop(0);
        trigger(OPTIONS_EN_C);
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());

        HttpServer slowServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slowServer.createContext("/", exchange -> {
            try {
                // A 7-second sleep outlasts the 6-second bound below, so the trigger returns in
                // time only if it abandons the request first.
                Thread.sleep(7000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.close();
        });
        slowServer.start();
        useForecastServer(slowServer);
        long start = System.nanoTime();
        trigger(OPTIONS_EN_C);
        assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(6));
        slowServer.stop(0);
    }

    @Test
    public void conditionsLabelFollowsDayAndNightAtTheLocation() {
        // labelAtLocalHour changes the default time zone, so the finally block restores it for
        // later tests.
        TimeZone timeZone = TimeZone.getDefault();
        try {
            assertEquals("Clear", labelAtLocalHour(12));
            assertEquals("Clear night", labelAtLocalHour(0));
        } finally {
            TimeZone.setDefault(timeZone);
        }
    }

    @Test
    public void tappingTheNotificationOpensTheAppWithTheCachedLocation() {
        ComponentName launcher = new ComponentName(app, "com.quavirex.app.MainActivity");
        // This registers a MAIN/LAUNCHER activity in the package manager, giving the click
        // something to start.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        grantAndLocateDevice(-0.2, -78.5);
        // The started activity must receive this value as its "location" extra, and the click must
        // remove the key.
        locationSettings.edit().putString("sendExtra", "{\"name\": \"Quito\"}").apply();
        trigger(OPTIONS_EN_C);

        // The content intent's saved Intent is what a tap would start, so building ClickActivity
        // with it and running setup replays the tap.
        Intent tap = shadowOf(posted().contentIntent).getSavedIntent();
        ActivityController<ClickActivity> activity = Robolectric.buildActivity(ClickActivity.class, tap).setup();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(launcher, started.getComponent());
        assertTrue(started.getBooleanExtra("REAL_WEATHER_APP_NOTIFICATION_LAUNCHER", false));
        assertEquals("{\"name\": \"Quito\"}", started.getStringExtra("location"));
        assertFalse(locationSettings.contains("sendExtra"));
        assertTrue(activity.get().isFinishing());
    }

    @Test
    public void dismissingTheNotificationClearsItAndTellsTheApp() throws Exception {
        grantAndLocateDevice(-0.2, -78.5);
        // A null web view makes fireEvent drop events, so this first pass checks only that the
        // delete intent cancels notification 1.
        new LocalNotification().initialize(null, null);
        trigger(OPTIONS_EN_C);
        posted().deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notificationManager).getNotification(1));

        CordovaWebView webView = mock(CordovaWebView.class);
        // privateInitialize ends in initialize, so the mock becomes the static web view that
        // fireEvent uses.
        new LocalNotification().privateInitialize("LocalNotification", null, webView, null);
        trigger(OPTIONS_EN_C);
        posted().deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        // The JavaScript must name the clear event and carry the options JSON from
        // Notification.toString.
        verify(webView).sendJavascript(argThat(js -> js.contains("'clear'") && js.contains("\"id\":1")
                && js.contains("tempUnits")));
        assertNull(shadowOf(notificationManager).getNotification(1));
    }

    private String labelAtLocalHour(int hour) {
        // The offset picks a zone, from -12 to 11 hours, whose local hour is the requested one
        // right now. Requesting hour 0 at 15 UTC gives floorMod(0-15+12, 24)-12 = 9, so GMT+09:00
        // and 15+9 = 24, which is hour 0.
        int offset = Math.floorMod(hour - ZonedDateTime.now(ZoneOffset.UTC).getHour() + 12, 24) - 12;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
        return new ConditionsResourceLoader(app, Locale.ENGLISH, "clear", 0, offset * 15).get().getI18NLabel();
    }

    private static void useForecastServer(HttpServer server) {
        // Java's built-in HTTP client reads these JVM-wide properties, so plain http requests to
        // any host go to the given local server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    private void grantAndLocateDevice(double latitude, double longitude) {
        // The fix is stamped with the current time, so Utils.getDeviceProvidedLocation picks it as
        // the newest.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    private void trigger(String options) {
        // This explicit intent reaches TriggerReceiver with the options under the key the
        // receivers read. Idling the main looper then runs onReceive and anything it posted, such
        // as GoogleApiClient's onConnected.
        app.sendBroadcast(new Intent(app, TriggerReceiver.class).putExtra("NOTIFICATION_OPTIONS", options));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification posted() {
        Notification notification = shadowOf(notificationManager).getNotification(1);
        assertNotNull(notification);
        return notification;
    }

    private View postedView() {
        return posted().contentView.apply(app, new FrameLayout(app));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
