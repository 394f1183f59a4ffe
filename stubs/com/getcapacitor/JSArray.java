// Stand-in for Capacitor's JSArray: a JSON array over Android's org.json.
package com.getcapacitor;

import org.json.JSONArray;

public class JSArray extends JSONArray {}
