/*
 * JSONArray whose getString returns null for out-of-range or JSON-null slots instead of throwing,
 * plus chainable putObject.
 */
package com.obrarex.goodyess.bridge;

import org.json.JSONArray;

public class JSArray extends JSONArray {
    @Override
    public String getString(int i) {
        if (i < 0 || i >= length() || isNull(i)) return null;
        return optString(i, null);
    }
    
    public JSArray putObject(JSObject o) {
        this.put(o);
        return this;
    }
}
