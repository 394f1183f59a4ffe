// Stand-in for Capacitor's Bridge: creates and loads the registered plugins and runs their methods
// by name, the way the web page's calls arrive. Only what this app and its start call.
package com.getcapacitor;

import android.webkit.WebView;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Bridge {

  private final BridgeActivity activity;
  private final WebView webView;
  private final Map<String, Plugin> plugins = new LinkedHashMap<>();
  private final Map<Integer, Runnable> permissionResults = new HashMap<>();
  private int nextRequestCode = 1;

  Bridge(BridgeActivity activity, WebView webView, List<Class<? extends Plugin>> pluginClasses) {
    this.activity = activity;
    this.webView = webView;
    for (Class<? extends Plugin> pluginClass : pluginClasses) {
      try {
        Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
        plugin.bridge = this;
        plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
        plugin.load();
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("cannot create " + pluginClass.getName(), e);
      }
    }
  }

  public WebView getWebView() {
    return webView;
  }

  BridgeActivity getActivity() {
    return activity;
  }

  /** Runs the @PluginMethod [methodName] of the plugin named [pluginName]; unknown ones reject the call. */
  public void callPluginMethod(String pluginName, String methodName, PluginCall call) {
    run(plugins.get(pluginName), methodName, PluginMethod.class, call);
  }

  /** Asks Android for the permissions through the activity; [onResult] runs when the answer comes. */
  void requestPermissions(String[] permissions, Runnable onResult) {
    int requestCode = nextRequestCode++;
    permissionResults.put(requestCode, onResult);
    activity.requestPermissions(permissions, requestCode);
  }

  void onRequestPermissionsResult(int requestCode) {
    Runnable onResult = permissionResults.remove(requestCode);
    if (onResult != null) onResult.run();
  }

  void onDestroy() {
    for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
  }

  static void run(Plugin plugin, String name, Class<? extends Annotation> mark, PluginCall call) {
    if (plugin != null) {
      for (Method method : plugin.getClass().getDeclaredMethods()) {
        if (!method.getName().equals(name) || !method.isAnnotationPresent(mark)) continue;
        try {
          method.setAccessible(true);
          method.invoke(plugin, call);
        } catch (InvocationTargetException e) {
          throw new RuntimeException(e.getCause());
        } catch (IllegalAccessException e) {
          throw new IllegalStateException(e);
        }
        return;
      }
    }
    call.reject("\"" + name + "\" is not implemented on android");
  }
}
