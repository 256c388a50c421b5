// Stand-in for Google Play services' GooglePlayServicesRepairableException: the outside SDK is not
// available here. Only caught by the SDK; nothing here throws it.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
