/*
 * Temperature scale that selects which ForecastSummary getters fill the notification.
 */
package com.quavirex.cordova.plugin.notification;

public enum TemperatureUnits {

    CELSIUS,
    FAHRENHEIT

}
