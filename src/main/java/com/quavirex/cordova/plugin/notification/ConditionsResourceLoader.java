/*
 * Picks the display labels and icon for a weather condition key at a given position. get() first
 * decides whether it is day or night by checking if the current time lies between today's official
 * sunrise and sunset. It then reads a mapping object from the bundled www/js/bundle.js asset and
 * takes a translation key and icon file name from the condition's entry. Labels come from a
 * per-language JSON asset and the icon from the image assets. Read and parse failures are logged
 * and leave the matching Result field null.
 */
package com.quavirex.cordova.plugin.notification;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.util.Log;

import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class ConditionsResourceLoader {

    private static final String TAG = "ConditionResourceLoader";

    private final String        conditions;
    private final Context       context;
    private final double        latitude;
    private final double        longitude;
    private final Locale        locale;

    /**
     * Only the two coordinates are copied out of the Location, so it must not be null, and later
     * changes to it are not seen.
     */
    public ConditionsResourceLoader(Context context, Locale locale, String conditions, Location
            location) {
        this.context = context;
        this.locale = locale;
        this.conditions = conditions;
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
    }

    public ConditionsResourceLoader(Context context, Locale locale, String conditions, double
            latitude, double longitude) {
        this.context = context;
        this.locale = locale;
        this.conditions = conditions;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public Result get() {
        boolean isDay = isDay();
        return loadResources(isDay);
    }

    /**
     * Both bounds are inclusive and are computed for today's date in the device's default time
     * zone. For example, with sunrise at 06:12 and sunset at 18:47, 18:47 exactly counts as day,
     * 18:48 counts as night, and so does any time after midnight and before sunrise.
     */
    private boolean isDay() {
        Calendar now = Calendar.getInstance(TimeZone.getDefault());
        SunriseSunsetCalculator calculator = new SunriseSunsetCalculator(new com.luckycatlabs
                .sunrisesunset.dto.Location(latitude, longitude), now.getTimeZone());

        Calendar sunrise = calculator.getOfficialSunriseCalendarForDate(now);
        Calendar sunset = calculator.getOfficialSunsetCalendarForDate(now);

        return now.compareTo(sunrise) >= 0 && now.compareTo(sunset) <= 0;
    }

    private Result loadResources(boolean isDay) {
        Result result = new Result();

        JSONObject jsonMapping = loadJSMapping();

        if (jsonMapping != null) {
            try {
                // getJSONObject throws when the condition key is absent, so an unknown condition
                // jumps to the catch and get() returns an empty Result.
                JSONObject conditionsJSON = jsonMapping.getJSONObject(conditions);

                // "name-key" may be an object with "day" and "night" keys, or a plain string used
                // at any hour. getString throws if the object lacks the variant that is needed.
                JSONObject i18NKeyJSON = conditionsJSON.optJSONObject("name-key");
                String i18NKey = null;
                if (i18NKeyJSON != null) {
                    if (isDay) {
                        i18NKey = i18NKeyJSON.getString("day");
                    } else {
                        i18NKey = i18NKeyJSON.getString("night");
                    }
                } else {
                    String i18NKeyString = conditionsJSON.optString("name-key");
                    if (!Utils.isNullOrEmpty(i18NKeyString)) {
                        i18NKey = i18NKeyString;
                    }
                }

                // The min and max labels are loaded only when a name key was found, and
                // getI18NLabel parses the language text again on each of the three calls.
                if (!Utils.isNullOrEmpty(i18NKey)) {
                    String i18NJSON = loadI18NJSONAsset();
                    result.setI18NLabel(getI18NLabel(i18NJSON, i18NKey));
                    result.setI18NMin(getI18NLabel(i18NJSON, "min"));
                    result.setI18NMax(getI18NLabel(i18NJSON, "max"));
                }

                // Labels already set above stay in the Result even if "daily" is missing and this
                // line throws.
                JSONObject dailyJSON = conditionsJSON.getJSONObject("daily");

                String dailyJSONPNG = dailyJSON.optString("day");

                String pngFileName = null;
                // A non-empty "day" entry means there are separate day and night icons; otherwise
                // "mixed" serves at any hour. For example, with {"day":"a.png"} and no "night"
                // entry, optString returns "" at night, so no bitmap is loaded.
                if (!Utils.isNullOrEmpty(dailyJSONPNG)) {
                    if (isDay) {
                        pngFileName = dailyJSON.optString("day");
                    } else {
                        pngFileName = dailyJSON.optString("night");
                    }
                } else {
                    String mixed = dailyJSON.optString("mixed");
                    if (!Utils.isNullOrEmpty(mixed)) {
                        pngFileName = mixed;
                    }
                }

                if(!Utils.isNullOrEmpty(pngFileName)) {
                    result.setBitmap(getBitmapFromAsset(pngFileName));

                }
            } catch (JSONException e) {
                Log.e(TAG, "Error parsing JS mapping: " + e.getMessage(), e);
            }
        }

        return result;
    }

    private Bitmap getBitmapFromAsset(String filename) {

        InputStream is = null;
        Bitmap bitmap = null;
        try {
            is = context.getAssets().open("www/img/daily-icons/" + filename);
            // decodeStream returns null for data it cannot decode, and a missing file is only
            // logged, so callers must accept a null bitmap.
            bitmap = BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            Log.e(TAG, "Error reading bitmap file: " + e.getMessage(), e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }

        return bitmap;
    }

    private String getSunriseSunset() {
        SunriseSunsetCalculator calculator = new SunriseSunsetCalculator(new com.luckycatlabs
                .sunrisesunset.dto.Location(25.0, 39.0), TimeZone.getDefault());
        return calculator.getOfficialSunsetCalendarForDate(Calendar
                .getInstance(TimeZone.getDefault())).getTime().toString();
    }

    /**
     * Returns null on any read or parse error. When no line mentions CONDITION_IMG, the text is
     * just "{}", which gives an empty object.
     */
    private JSONObject loadJSMapping() {
        JSONObject json = null;
        InputStream is = null;

        try {

            is = context.getAssets().open("www/js/bundle.js");

            BufferedReader br = new BufferedReader(new InputStreamReader(is));

            StringBuilder result = new StringBuilder(1024);

            String output;

            // Braces are added around the captured lines so they form one object, and the lines
            // are joined with no separator.
            result.append("{");

            boolean varFound = false;

            // collect the body of the CONDITION_IMG object literal from the bundle
            while ((output = br.readLine()) != null) {

                // The marker line itself is never appended. Capture stops at the next line
                // containing "};", which is also left out. For example, the lines "const
                // CONDITION_IMG = {", "sunny: {...}," and "};" yield "{sunny: {...},}". A later
                // marker line would start capture again.
                if (output.contains("CONDITION_IMG")) {
                    varFound = true;
                } else {
                    if (output.contains("};")) {
                        varFound = false;
                    }

                    if (varFound) {
                        result.append(output);
                    }
                }
            }

            result.append("}");

            json = new JSONObject(result.toString());

        } catch (Exception e) {
            Log.e(TAG, "Error reading JS file: " + e.getMessage(), e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }

        return json;

    }

    /**
     * Returns null when the language text is null or empty, is not valid JSON, or lacks the key.
     */
    private String getI18NLabel(String i18NJSON, String key) {
        String label = null;

        if (!Utils.isNullOrEmpty(i18NJSON)) {
            try {
                JSONObject jsonObject = new JSONObject(i18NJSON);
                label = jsonObject.getString(key);
            } catch (Exception e) {
                Log.e(TAG, "Error parsing language JSON: " + e.getMessage(), e);
            }
        }

        return label;
    }

    private String loadI18NJSONAsset() {
        String json = null;
        InputStream is = null;
        try {
            is = context.getAssets().open("www/i18n/lang-" + locale.getLanguage() + ".json");

            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            json = new String(buffer, "UTF-8");
        } catch (IOException e) {
            Log.e(TAG, "Error reading JSON file: " + e.getMessage(), e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }

        return json;
    }


    /**
     * Plain holder for what get() found; any field can be null when its lookup failed or was
     * skipped.
     */
    public static class Result {
        private Bitmap bitmap;
        private String i18NLabel;
        private String i18NMin;
        private String i18NMax;

        public Bitmap getBitmap() {
            return bitmap;
        }

        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public String getI18NLabel() {
            return i18NLabel;
        }

        public void setI18NLabel(String i18NLabel) {
            this.i18NLabel = i18NLabel;
        }

        public String getI18NMin() {
            return i18NMin;
        }

        public void setI18NMin(String i18NMin) {
            this.i18NMin = i18NMin;
        }

        public String getI18NMax() {
            return i18NMax;
        }

        public void setI18NMax(String i18NMax) {
            this.i18NMax = i18NMax;
        }
    }
}
