package com.obrarex.goodyess.bridge;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Reflection dispatch over a target's public methods that take a single {@link PluginCall}.
 *
 * Those methods are indexed by name, and an incoming command is routed by name. The method is
 * invoked on the caller's thread; the reply is delivered through the call's settle sink when the
 * method resolves or rejects it.
 */
public class MethodDispatcher {

    private final Map<String, Method> methods = new HashMap<>();
    private final Object target;
    private final Class<?> callType;

    public MethodDispatcher(Object target) {
        this.target = target;
        this.callType = PluginCall.class;
        // index every public(PluginCall)-shaped method by its name
        for (Method m : target.getClass().getMethods()) {
            if (m.getParameterCount() != 1) continue;
            // The parameter type must be PluginCall or a subclass of it.
            if (!callType.isAssignableFrom(m.getParameterTypes()[0])) continue;
            if (!Modifier.isPublic(m.getModifiers())) continue;
            methods.put(m.getName(), m);
        }
    }

    public boolean knows(String name) {
        return methods.containsKey(name);
    }

    /** The command surface (every PluginCall-shaped method). */
    public Set<String> commandNames() {
        return Collections.unmodifiableSet(methods.keySet());
    }

    /**
     * Dispatch a command. The reply is delivered immediately for calls settled before return, and
     * when the PluginCall settles otherwise. Unknown methods get an "unimplemented" reply.
     *
     * @param id     call id, echoed back in the reply
     * @param args   the JSON args object delivered by the port message
     * @param reply  sink; called with the reply envelope (must be safe to call off-thread)
     */
    public void dispatch(int id, String method, JSONObject args, Consumer<JSObject> reply) {

        Method m = methods.get(method);
        if (m == null) {
            // An unknown method is answered at once on the calling thread. No PluginCall is
            // created.
            reply.accept(unimplemented(id, method));
            return;
        }

        PluginCall call = new PluginCall(id, args);
        // Install the settle sink BEFORE invoking, so a resolve/reject fired synchronously inside
        // the method is delivered instead of being latched with no listener.
        call.onSettled(reply);
        try {
            // Reflection wraps the method's own exception, so getCause reports the real error.
            // reject does nothing if the method already settled the call.
            m.invoke(target, call);
        } catch (Throwable t) {
            call.reject("native error: " + (t.getCause() != null ? t.getCause() : t));
        }
    }

    private static JSObject unimplemented(int id, String method) {
        JSObject o = new JSObject();
        try {
            o.put("__goodyessReply", true);
            o.put("id", id);
            o.put("ok", false);
            o.put("value", JSONObject.NULL);
            o.put("error", "unimplemented:" + method);
        } catch (Exception ignored) {}
        return o;
    }
}
