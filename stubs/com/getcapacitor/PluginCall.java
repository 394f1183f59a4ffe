// Stand-in for Capacitor's PluginCall: the arguments of one call from the page and its outcome,
// handed to whoever made the call as (data, null) on resolve or (null, message) on reject.
package com.getcapacitor;

import java.util.function.BiConsumer;

public class PluginCall {

  private final JSObject data;
  private final BiConsumer<JSObject, String> outcome;

  public PluginCall(JSObject data, BiConsumer<JSObject, String> outcome) {
    this.data = data;
    this.outcome = outcome;
  }

  public String getString(String name) {
    Object value = data.opt(name);
    return value instanceof String ? (String) value : null;
  }

  public Integer getInt(String name) {
    Object value = data.opt(name);
    return value instanceof Integer ? (Integer) value : null;
  }

  public Double getDouble(String name) {
    Object value = data.opt(name);
    return value instanceof Number ? ((Number) value).doubleValue() : null;
  }

  public Boolean getBoolean(String name) {
    Object value = data.opt(name);
    return value instanceof Boolean ? (Boolean) value : null;
  }

  public void resolve() {
    resolve(new JSObject());
  }

  public void resolve(JSObject result) {
    outcome.accept(result, null);
  }

  public void reject(String message) {
    outcome.accept(null, message);
  }
}
