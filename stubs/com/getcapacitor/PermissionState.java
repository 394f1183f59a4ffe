// Stand-in for Capacitor's PermissionState: the states this app tells apart.
package com.getcapacitor;

public enum PermissionState {
  GRANTED,
  DENIED
}
