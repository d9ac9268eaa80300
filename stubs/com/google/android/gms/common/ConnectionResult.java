// Stand-in for the Google Play services client, which needs the Google Play services app: see README.
package com.google.android.gms.common;

/**
 * Why a connection failed. The stand-in never fails to connect.
 */
public class ConnectionResult {
}
