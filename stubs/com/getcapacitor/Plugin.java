// Stand-in for Capacitor's Plugin base class: only the members this app calls.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

public class Plugin {

  Bridge bridge;

  public void load() {}

  protected void handleOnDestroy() {}

  public Bridge getBridge() {
    return bridge;
  }

  public Context getContext() {
    return bridge.getActivity();
  }

  public Activity getActivity() {
    return bridge.getActivity();
  }

  /** GRANTED when Android has granted every permission of the alias's @Permission. */
  public PermissionState getPermissionState(String alias) {
    for (String permission : permissionsFor(alias)) {
      if (getContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
        return PermissionState.DENIED;
      }
    }
    return PermissionState.GRANTED;
  }

  /** Asks for the alias's permissions; the answer runs the @PermissionCallback [callbackName] with [call]. */
  protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
    bridge.requestPermissions(
        permissionsFor(alias), () -> Bridge.run(this, callbackName, PermissionCallback.class, call));
  }

  private String[] permissionsFor(String alias) {
    for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
      if (permission.alias().equals(alias)) return permission.strings();
    }
    return new String[0];
  }
}
