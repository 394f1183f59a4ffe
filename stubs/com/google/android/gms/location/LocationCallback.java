// Replaces Google Play services' LocationCallback (not served here): receives each fix.
package com.google.android.gms.location;

public abstract class LocationCallback {

  public void onLocationResult(LocationResult result) {}
}
