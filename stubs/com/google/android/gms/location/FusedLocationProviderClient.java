// Replaces Google Play services' FusedLocationProviderClient (not served here): hands the request on
// to Android's LocationManager, GPS provider, at the request's interval on the given looper. Without
// the location permission Android throws SecurityException, as the real client does.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {

  private final LocationManager locationManager;
  private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

  FusedLocationProviderClient(Context context) {
    locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
  }

  public synchronized void requestLocationUpdates(
      LocationRequest request, LocationCallback callback, Looper looper) {
    LocationListener listener =
        location -> callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
    locationManager.requestLocationUpdates(
        LocationManager.GPS_PROVIDER, request.intervalMillis, 0f, listener, looper);
    listeners.put(callback, listener);
  }

  public synchronized void removeLocationUpdates(LocationCallback callback) {
    LocationListener listener = listeners.remove(callback);
    if (listener != null) locationManager.removeUpdates(listener);
  }
}
