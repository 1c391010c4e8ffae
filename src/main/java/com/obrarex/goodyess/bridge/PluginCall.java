package com.obrarex.goodyess.bridge;

import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Minimal PluginCall look-alike: typed getters over the call's JSON args, plus resolve / reject.
 *
 * The dispatcher sets a reply sink before the method runs; the first resolve or reject settles
 * the call and delivers the reply envelope.
 */
public class PluginCall {

    private final int id;
    private final JSONObject args;

    private boolean settled;
    private boolean ok;
    // Settled value is kept as its native type (JSON value or String) and put into the reply as is.
    private Object value;
    private String error;

    // Sink the dispatcher installs: called with the reply envelope when settled.
    private Consumer<JSObject> postSettle;

    public PluginCall(int id, JSONObject args) {
        this.id = id;
        // A null args object becomes an empty one, so no getter needs a null check.
        this.args = args == null ? new JSONObject() : args;
    }

    public int getId() { return id; }

    // ---- getters ----

    public String getString(String option) { return getString(option, null); }

    public String getString(String option, String def) {
        if (this.args.has(option) && !this.args.isNull(option)) {
            // optString coerces numbers and booleans to text, for example 5 reads as "5".
            String v = this.args.optString(option, def);
            if (v != null) return v;
        }
        return def;
    }

    public int getInt(String option, int def) {
        // Numeric strings and doubles are coerced, for example "12" reads as 12 and 3.9 reads as
        // 3. A missing or non-numeric value gives def.
        return this.args.optInt(option, def);
    }

    public boolean getBoolean(String option, boolean def) {
        return this.args.optBoolean(option, def);
    }

    /** Returns the option value as a JSONObject, or null if missing/not an object. */
    public JSONObject getObject(String option) {
        return this.args.optJSONObject(option);
    }

    public JSONArray getArray(String option) {
        return this.args.optJSONArray(option);
    }

    public boolean has(String option) {
        return this.args.has(option) && !this.args.isNull(option);
    }

    // ---- resolve / reject (the dispatcher delivers the reply envelope) ----

    public void resolve(String value) { settle(true, value, null); }

    public void resolve(JSObject value) { settle(true, value, null); }

    /**
     * Resolves with an empty object, not null.
     */
    public void resolve() { settle(true, new JSObject(), null); }

    public void reject(String message) { settle(false, null, message); }

    public void reject(String message, Throwable cause) {
        // For example, ("save failed", an exception whose message is "disk full") gives "save
        // failed (disk full)". A null cause or null message adds nothing.
        settle(false, null,
            message + (cause != null && cause.getMessage() != null
                ? " (" + cause.getMessage() + ")" : ""));
    }

    /**
     * The first settle wins and later resolve or reject calls are no-ops. The sink is cleared so
     * the reply is delivered exactly once. It runs while this call's lock is held.
     */
    private synchronized void settle(boolean ok, Object value, String error) {
        if (this.settled) return;
        this.settled = true;
        this.ok = ok;
        this.value = value;
        this.error = error;
        Consumer<JSObject> sink = this.postSettle;
        this.postSettle = null;
        if (sink != null) sink.accept(buildReply());
    }

    public synchronized boolean isSettled() { return this.settled; }

    /** Dispatcher hook: deliver the reply when (if) this call settles. If it already settled, the
     *  reply is delivered immediately. */
    public synchronized void onSettled(Consumer<JSObject> sink) {
        // This covers a call that settled before the dispatcher installed its sink.
        if (this.settled) {
            sink.accept(buildReply());
        } else {
            this.postSettle = sink;
        }
    }

    private JSObject buildReply() {
        JSObject r = new JSObject();
        try {
            r.put("__goodyessReply", true);
            r.put("id", this.id);
            r.put("ok", this.ok);
            // value is put raw so it stays a real JSON value; null maps to JSON null
            r.put("value", this.value == null ? JSONObject.NULL : this.value);
            r.put("error", this.error == null ? JSONObject.NULL : this.error);
        } catch (Exception ignored) {}

        return r;
    }

}
