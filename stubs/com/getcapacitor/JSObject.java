// Stand-in for Capacitor's JSObject: a JSON object over Android's org.json.
package com.getcapacitor;

import org.json.JSONObject;

public class JSObject extends JSONObject {}
