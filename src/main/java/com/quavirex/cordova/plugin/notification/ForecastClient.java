/*
 * Fetches a forecast for fixed coordinates over HTTP and reduces it to a ForecastSummary.
 * pullForecast returns the raw response body. getForecastSummary takes the current temperatures
 * from the first "detailed" entry, and the conditions and min/max temperatures from the "summary"
 * entry whose "time" equals today's date in UTC. The result is null when the request fails, when
 * the JSON lacks an expected field, or when no entry matches today.
 */
package com.quavirex.cordova.plugin.notification;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class ForecastClient {

    private static final String TAG = "ForecastClient";

    private final double lat;
    private final double lon;

    public ForecastClient(double latitude, double longitude) {
        this.lat = latitude;
        this.lon = longitude;
    }

    /**
     * This is a blocking network call, so on Android it has to run off the main thread.
     */
    public ForecastSummary getForecastSummary() {
        ForecastSummary forecastSummary = null;

        String forecast = pullForecast();

        if (forecast != null) {
            try {
                JSONObject json = new JSONObject(forecast);

                // "data" is read as text and parsed again as a JSON object holding the "summary"
                // and "detailed" arrays.
                String data = json.getString("data");

                JSONObject dataJson = new JSONObject(data);

                JSONArray summary = dataJson.getJSONArray("summary");
                JSONArray detailed = dataJson.getJSONArray("detailed");

                // An empty "detailed" array throws here, and the catch then leaves the result
                // null.
                JSONObject currentJSON = detailed.getJSONObject(0);
                JSONObject temperatureJSON = currentJSON.getJSONObject("temperature");
                String currentTempCelsius = temperatureJSON.getString("celsius");
                String currentTempFahrenheit = temperatureJSON.getString("fahrenheit");

                // Matching uses the UTC date, not the local one. At 00:30 on the 5th in UTC+2 it
                // is still the 4th in UTC, so the 4th's entry is chosen. Only the first matching
                // entry is used.
                String today = getCurrentDateUTC();
                JSONObject dailySummary;
                for (int i = 0; i < summary.length(); i++) {
                    dailySummary = summary.getJSONObject(i);
                    if (today.equals(dailySummary.getString("time"))) {
                        String conditions = dailySummary.getString("conditions");

                        JSONObject minTemperature = dailySummary.getJSONObject("minTemperature");
                        String minTempCelsius = minTemperature.getString("celsius");
                        String minTempFahrenheit = minTemperature.getString("fahrenheit");

                        JSONObject maxTemperature = dailySummary.getJSONObject("maxTemperature");
                        String maxTempCelsius = maxTemperature.getString("celsius");
                        String maxTempFahrenheit = maxTemperature.getString("fahrenheit");

                        forecastSummary = new ForecastSummary();
                        forecastSummary.setCurrentTempCelsius(currentTempCelsius)
                                .setCurrentTempFahrenheit(currentTempFahrenheit)
                                .setMinTempCelsius(minTempCelsius)
                                .setMinTempFahrenheit(minTempFahrenheit)
                                .setMaxTempCelsius(maxTempCelsius)
                                .setMaxTempFahrenheit(maxTempFahrenheit)
                                .setConditions(conditions);
                        break;
                    }
                }

            } catch (Exception e) {
                Log.e(TAG, "Error while parsing the forecast in JSON: " + e.getMessage(), e);
            }
        }

        return forecastSummary;
    }

    private String pullForecast() {
        HttpURLConnection conn = null;
        String forecastResult = null;

        try {
            // Coordinates are appended with Double's default text form, so 48.1 and 11.5 become
            // lat=48.1&lon=11.5.
            URL url = new URL("http://forecast.example/api/get/currentForecast?lat=" + this.lat + "&lon=" + this.lon);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json");

            // Any status other than 200 is logged and gives null. Body lines are joined without
            // newlines, which JSON parsing tolerates.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder result = new StringBuilder();

                String output;

                while ((output = br.readLine()) != null) {
                    result.append(output);
                }
                forecastResult = result.toString();
            } else {
                Log.e(TAG, "HTTP error: " + conn.getResponseCode() + ". Could not load forecast");
            }

        } catch (Exception e) {
            Log.e(TAG, "Network error while getting the forecast: " + e.getMessage(), e);
        } finally {
            // disconnect runs on every path, including when reading throws.
            if (conn != null) {
                conn.disconnect();
            }
        }

        return forecastResult;
    }

    private String getCurrentDateUTC() {
        // Locale.ENGLISH keeps ASCII digits whatever the device locale, so the text can match the
        // response's yyyy-MM-dd values. A new formatter per call avoids sharing a
        // SimpleDateFormat, which is not thread-safe.
        SimpleDateFormat simpleDateFormat = new  SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return simpleDateFormat.format(new Date());
    }
}
