/*
 * Stand-in for Google Play services' exception of the same name (thrown when Play services are
 * in need of an update the user can make).
 */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
