// Replaces Google Play services' Priority (not served here): the one priority this app asks for.
package com.google.android.gms.location;

public final class Priority {

  public static final int PRIORITY_HIGH_ACCURACY = 100;

  private Priority() {}
}
