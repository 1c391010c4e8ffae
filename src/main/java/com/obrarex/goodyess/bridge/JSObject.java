/*
 * JSONObject subclass whose put overloads swallow JSONException and return this so calls chain,
 * with defaulting getters, a key-by-key copy constructor and a varargs array factory.
 */
package com.obrarex.goodyess.bridge;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
    public JSObject() {}
    public JSObject(String s) throws JSONException { super(s); }
    
    /**
     * Copies entry by entry, reusing each value rather than cloning it, so nested objects stay
     * shared with o; a null o gives an empty object.
     */
    public JSObject(JSONObject o) {
        if (o != null) {
            Iterator<String> it = o.keys();
            while (it.hasNext()) {
                String k = it.next();
                try { this.put(k, o.get(k)); } catch (JSONException ignored) {}
            }
        }
    }
    
    public String getString(String k, String def) {
        // Missing and JSON-null keys both return def before optString is consulted.
        if (!this.has(k) || this.isNull(k)) return def;
        String v = super.optString(k, def);
        return v != null ? v : def;
    }
    
    /**
     * These forward to the opt methods, so a missing key or an uncoercible value yields def.
     */
    public int getInteger(String k, int def) { return super.optInt(k, def); }
    public double getDouble(String k, double def) { return super.optDouble(k, def); }
    public boolean getBool(String k, boolean def) { return super.optBoolean(k, def); }
    
    /**
     * A failed put is dropped silently and the object stays unchanged; a null v removes k, as in
     * org.json.
     */
    @Override public JSObject put(String k, Object v) {
        try { super.put(k, v); } catch (JSONException ignored) {}
        return this;
    }
    
    @Override public JSObject put(String k, boolean v) {
        try { super.put(k, v); } catch (JSONException ignored) {}
        return this;
    }
    
    @Override public JSObject put(String k, int v) {
        try { super.put(k, v); } catch (JSONException ignored) {}
        return this;
    }
    
    @Override public JSObject put(String k, long v) {
        try { super.put(k, v); } catch (JSONException ignored) {}
        return this;
    }
    
    /**
     * A NaN or infinite v makes super.put throw, so such a value is simply not stored.
     */
    @Override public JSObject put(String k, double v) {
        try { super.put(k, v); } catch (JSONException ignored) {}
        return this;
    }
    
    public static JSObject fromJSONObject(JSONObject o) {
        return new JSObject(o);
    }
    
    /**
     * A null varargs array gives an empty JSONArray.
     */
    public static JSONArray arrayOf(Object ...xs) {
        JSONArray a = new JSONArray();
        if (xs != null) for (Object x : xs) a.put(x);
        return a;
    }
}
