// Replaces Google Play services' LocationRequest (not served here). It is handed on to
// LocationManager's GPS provider, which takes the interval alone: the GPS is the high-accuracy
// source, and its fixes come as they are made, so the minimum interval and the delay add nothing.
package com.google.android.gms.location;

public class LocationRequest {

  final long intervalMillis;

  private LocationRequest(long intervalMillis) {
    this.intervalMillis = intervalMillis;
  }

  public static class Builder {
    private final long intervalMillis;

    public Builder(int priority, long intervalMillis) {
      this.intervalMillis = intervalMillis;
    }

    public Builder setMinUpdateIntervalMillis(long millis) {
      return this;
    }

    public Builder setMaxUpdateDelayMillis(long millis) {
      return this;
    }

    public LocationRequest build() {
      return new LocationRequest(intervalMillis);
    }
  }
}
