package com.obrarex.goodyess;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoView;
import org.mozilla.geckoview.WebExtension;

/**
 * Plays the bundled page's side through the GeckoView stand-in: opens the native port as the
 * page's connectNative("goodyess") does, sends messages on it and reads the replies back.
 */
final class Page {
    final GeckoSession session;
    final WebExtension.Port port;
    private int nextId = 1;

    Page(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        session = ((GeckoView) content.getChildAt(0)).getSession();
        port = session.connectNative("goodyess");
    }

    /** Sends {type:"call",id,method,args} and returns the reply. */
    JSONObject call(String method, Object... args) throws Exception {
        int id = nextId++;
        port.sendFromPage(new JSONObject().put("type", "call").put("id", id).put("method", method)
                .put("args", args(args)));
        return reply(id);
    }

    /** The value of a call that must succeed. */
    JSONObject value(String method, Object... args) throws Exception {
        JSONObject reply = call(method, args);
        if (!reply.getBoolean("ok")) fail(method + " failed: " + reply.opt("error"));
        return reply.getJSONObject("value");
    }

    /** Waits, running the main looper, for the reply with this id. */
    JSONObject reply(int id) throws Exception {
        return await(m -> m.optBoolean("__goodyessReply") && m.optInt("id", -1) == id, "reply " + id);
    }

    JSONObject await(java.util.function.Predicate<JSONObject> match, String what) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Object m : port.received()) {
                if (match.test((JSONObject) m)) return (JSONObject) m;
            }
        }
        throw new AssertionError("no " + what + " in " + port.received());
    }

    static JSONObject args(Object... kv) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }
}
