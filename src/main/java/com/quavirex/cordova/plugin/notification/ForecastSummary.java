/*
 * Holds one forecast as strings, exactly as ForecastClient read them from JSON, with no parsing or
 * unit conversion. Setters return the instance, so a summary can be filled in one chained
 * expression, and toString lists every field for logging.
 */
package com.quavirex.cordova.plugin.notification;

public class ForecastSummary {

    /**
     * Each field stays null until its setter is called. Nothing checks that the minimum is below
     * the maximum or that the Celsius and Fahrenheit values agree.
     */
    private String minTempCelsius;
    private String minTempFahrenheit;
    private String maxTempCelsius;
    private String maxTempFahrenheit;
    private String currentTempCelsius;
    private String currentTempFahrenheit;
    private String conditions;

    public ForecastSummary() {
    }

    public String getMinTempCelsius() {
        return minTempCelsius;
    }

    /**
     * Each setter overwrites its field and returns this, so calls can be chained in any order.
     */
    public ForecastSummary setMinTempCelsius(String minTempCelsius) {
        this.minTempCelsius = minTempCelsius;
        return this;
    }

    public String getMinTempFahrenheit() {
        return minTempFahrenheit;
    }

    public ForecastSummary setMinTempFahrenheit(String minTempFahrenheit) {
        this.minTempFahrenheit = minTempFahrenheit;
        return this;
    }

    public String getMaxTempCelsius() {
        return maxTempCelsius;
    }

    public ForecastSummary setMaxTempCelsius(String maxTempCelsius) {
        this.maxTempCelsius = maxTempCelsius;
        return this;
    }

    public String getMaxTempFahrenheit() {
        return maxTempFahrenheit;
    }

    public ForecastSummary setMaxTempFahrenheit(String maxTempFahrenheit) {
        this.maxTempFahrenheit = maxTempFahrenheit;
        return this;
    }

    public String getCurrentTempCelsius() {
        return currentTempCelsius;
    }

    public ForecastSummary setCurrentTempCelsius(String currentTempCelsius) {
        this.currentTempCelsius = currentTempCelsius;
        return this;
    }

    public String getCurrentTempFahrenheit() {
        return currentTempFahrenheit;
    }

    public ForecastSummary setCurrentTempFahrenheit(String currentTempFahrenheit) {
        this.currentTempFahrenheit = currentTempFahrenheit;
        return this;
    }

    public String getConditions() {
        return conditions;
    }

    public ForecastSummary setConditions(String conditions) {
        this.conditions = conditions;
        return this;
    }

    @Override
    public String toString() {
        // Values are quoted as stored, and unset fields print as the text null, for example
        // minTempCelsius='null'.
        return "ForecastSummary{" +
                "minTempCelsius='" + minTempCelsius + '\'' +
                ", minTempFahrenheit='" + minTempFahrenheit + '\'' +
                ", maxTempCelsius='" + maxTempCelsius + '\'' +
                ", maxTempFahrenheit='" + maxTempFahrenheit + '\'' +
                ", currentTempCelsius='" + currentTempCelsius + '\'' +
                ", currentTempFahrenheit='" + currentTempFahrenheit + '\'' +
                ", conditions='" + conditions + '\'' +
                '}';
    }
}
