package com.obrarex.goodyess.bridge;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoSessionSettings;
import org.mozilla.geckoview.WebExtension;
import org.mozilla.geckoview.WebExtensionController;

/**
 * The bridge host.
 *
 * Owns one GeckoSession that hosts a built-in extension's page; the extension opens a native
 * port, and we forward incoming app commands to {@link MethodDispatcher} and post replies back
 * over the port. Events the native side raises go out over the same port via {@link #postEvent}.
 */
public class BridgeHost {

    private static final String TAG = "GoodYessBridge";

    private static final String EXTENSION_LOCATION = "resource://android/assets/bridge/";

    // The id of the bundled built-in extension.
    private static final String EXTENSION_ID = "goodyess-bridge@obrarex.com";

    // App-defined native application name the message delegates are registered under.
    private static final String APP_NAME = "goodyess";

    // Entry page loaded inside the session once the extension is ready.
    private static final String ENTRY_PAGE = "www/index.html";

    private final Activity activity;
    private final MethodDispatcher dispatcher;
    private final Handler main;

    private GeckoRuntime runtime;
    private GeckoSession session;
    private WebExtension.Port port;

    // id -> accumulated chunks for a call being streamed in pieces. Keyed by call id.
    // Only ever touched from the port-message handler.
    private final Map<Integer, StringBuilder> inbound = new HashMap<>();

    /**
     * The dispatcher indexes the plugin's methods once, here. The log reports how many commands
     * the page can reach.
     */
    public BridgeHost(Activity activity, Object plugin) {
        this.activity = activity;
        this.dispatcher = new MethodDispatcher(plugin);
        this.main = new Handler(Looper.getMainLooper());
        Log.i(TAG, "dispatch surface: " + dispatcher.commandNames().size() + " methods");
    }

    /**
     * Create the session and open it on the runtime. The caller must install the GeckoView on it
     * (GeckoView.setSession) and then call installExtension.
     */
    public GeckoSession start(GeckoRuntime runtime) {
        // Kept so installExtension can reach the runtime's extension controller. start must run
        // before installExtension.
        this.runtime = runtime;

        GeckoSessionSettings settings = new GeckoSessionSettings.Builder()
            .usePrivateMode(false)
            .build();
        GeckoSession s = new GeckoSession(settings);

        // The session is opened before it is returned, so the caller can attach it to a view
        // straight away.
        s.open(runtime);
        this.session = s;
        return s;
    }

    /**
     * Install the built-in extension and, once it is ready, load its entry page into the session.
     */
    public void installExtension() {
        WebExtensionController controller = runtime.getWebExtensionController();

        // The delegate is installed before spawning is enabled, so its callback is in place from
        // the start.
        controller.setExtensionProcessDelegate(new WebExtensionController.ExtensionProcessDelegate() {
            @Override
            public void onDisabledProcessSpawning() {
                Log.e(TAG, "extension process spawning was disabled");
            }
        });
        controller.enableExtensionProcessSpawning();

        // An install failure is only logged. The session then stays open with no entry page
        // loaded.
        controller.ensureBuiltIn(EXTENSION_LOCATION, EXTENSION_ID)
            .accept(
                this::onExtensionReady,
                e -> Log.e(TAG, "extension install failed", e)
            );
    }

    private void onExtensionReady(WebExtension ext) {
        Log.i(TAG, "extension ready: version=" + ext.metaData.version
            + " builtin=" + ext.isBuiltIn + " enabled=" + ext.metaData.enabled
            + " baseUrl=" + ext.metaData.baseUrl);

        // The delegate is registered on the extension and on this session's controller. A
        // connectNative from either context reaches onConnect, and both registrations write the
        // same port field.
        ext.setMessageDelegate(new ExtensionMessageDelegate(), APP_NAME);
        session.getWebExtensionController()
            .setMessageDelegate(ext, new ExtensionMessageDelegate(), APP_NAME);
        
        // A setTabActive failure is only logged, and the entry page still loads.
        markTabActive();

        // The entry page is resolved against the extension's own baseUrl.
        String entryUrl = ext.metaData.baseUrl + ENTRY_PAGE;
        Log.i(TAG, "loading " + entryUrl);
        session.loadUri(entryUrl);
    }
    
    private void markTabActive() {
        try {
            runtime.getWebExtensionController().setTabActive(session, true);
        } catch (Throwable t) {
            Log.w(TAG, "setTabActive failed: " + t);
        }
    }

    /**
     * Post an unsolicited event to the page-side bridge. Returns false if no port is connected
     * yet or the post failed.
     */
    public boolean postEvent(String eventName, JSONObject detail) {
        // The field is read once into a local, so a disconnect that nulls it between the check and
        // the post cannot affect this call.
        WebExtension.Port p = port;
        if (p == null) return false;
        JSObject msg = new JSObject();
        try {
            msg.put("__goodyessEvent", true);
            msg.put("name", eventName);
            // A null detail is sent as JSON null, so the "detail" key is always present.
            msg.put("detail", detail == null ? JSONObject.NULL : detail);
            p.postMessage(msg);
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "event post failed: " + eventName, t);
            return false;
        }
    }

    // -- extension -> app delegate ---------------------------------------------------------

    /**
     * Reply to a one-shot native message. Calls are only served over the connectNative port
     * (see {@link #handleMessage}); this reply just tells the sender to use that instead, so a
     * stray one-shot still gets answered instead of hanging.
     */
    private static JSONObject oneShotAck() {
        JSObject msg = new JSObject();

        try {
            msg.put("__goodyessReply", true);
            msg.put("ok", false);
            msg.put("error", "use_connectNative_port");
            msg.put("value", JSONObject.NULL);
        } catch (Exception ignored) {
        }

        return msg;
    }

    // -- port -> app dispatch --------------------------------------------------------------


    /**
     * Tracks the connected native port. Each call is dispatched on its own thread, and replies
     * are marshalled back to the main loop through the handler so port#postMessage happens there.
     */
    private final class ExtensionMessageDelegate implements WebExtension.MessageDelegate {

        @Override
        public GeckoResult<Object> onMessage(String nativeApp, Object message, WebExtension.MessageSender sender) {

            Log.w(TAG, "one-shot native message from " + sender.url
                + "; replies on this path do not reach JS");

            // One-shot messages always get ok=false and never run a command.
            return GeckoResult.fromValue(oneShotAck());

        }

        @Override
        public void onConnect(WebExtension.Port p) {
            Log.i(TAG, "port connected: " + p.name);
            // A newly connected port replaces the previous one. Events always go to the latest
            // port only.
            BridgeHost.this.port = p;
            p.setDelegate(new WebExtension.PortDelegate() {
                @Override
                public void onPortMessage(Object message, WebExtension.Port port) {
                    handleMessage(message, port);
                }

                @Override
                public void onDisconnect(WebExtension.Port port) {
                    Log.i(TAG, "port disconnected: " + port.name);
                    // The field is cleared only if the closing port is still the current one. An
                    // older port closing after a newer one connected must not drop the newer one.
                    if (BridgeHost.this.port == port) BridgeHost.this.port = null;
                }
            });
        }
    }

    private void handleMessage(Object message, WebExtension.Port port) {
        // Non-JSON messages carry no id, so they are dropped without a reply.
        if (!(message instanceof JSONObject)) {
            Log.w(TAG, "port message was not JSON: " + message);
            return;
        }
        
        JSONObject msg = (JSONObject) message;
        String type = msg.optString("type");
        // Only "call" messages are served. Every other type is ignored.
        if (!"call".equals(type)) return;
    
        final int id = msg.optInt("id", -1);
        final String method = msg.optString("method", "");
        // A call with no id or no method cannot be answered by id, so it is dropped without a
        // reply.
        if (id < 0 || method.isEmpty()) return;
    
        final JSONObject args;
        String data = msg.optString("data", null);

        // Content too large to ship as a single message: it arrived in pieces.
        // Buffer until the "last" flag comes through, then parse the reassembled blob below.
        if (data != null) {
            StringBuilder buf = inbound.get(id);
            if (buf == null) {
                // Chunks sharing an id are concatenated in arrival order.
                buf = new StringBuilder(data.length() * 2);
                inbound.put(id, buf);
            }
            buf.append(data);
            
            // A missing "last" flag counts as true, so a single-piece "data" message is parsed at
            // once.
            if (!msg.optBoolean("last", true)) return;
            // The buffer is removed before parsing, so a parse failure leaves no stale chunks
            // behind for this id.
            inbound.remove(id);
            try {
                args = new JSONObject(buf.toString());
            } catch (Exception e) {
                post(port, errorReply(id, "bad chunked json: " + e));
                return;
            }
        } else {
            // args may be null here. PluginCall substitutes an empty object.
            args = msg.optJSONObject("args");
        }

        // Each call runs on its own thread so a slow method never blocks the port handler. Replies
        // hop back to the main looper before posting.
        new Thread(() -> {
            try {
                dispatcher.dispatch(id, method, args, reply ->
                    main.post(() -> post(port, reply))
                );
            } catch (Throwable t) {
                Log.e(TAG, "dispatch failed for " + method, t);
                // The reply is built before posting because the lambda needs an effectively final
                // value.
                JSObject err = errorReply(id, "dispatch failed: " + t);
                main.post(() -> post(port, err));
            }
        }, "goodyess-bridge-" + method).start();
    }

    private static JSObject errorReply(int id, String error) {
        JSObject r = new JSObject();
        try {
            r.put("__goodyessReply", true);
            r.put("id", id);
            r.put("ok", false);
            r.put("value", JSONObject.NULL);
            r.put("error", error);
        } catch (Exception ignored) {}
        return r;
    }

    /**
     * Post errors are logged and swallowed, so a closed port never throws back into dispatch or
     * event code.
     */
    private void post(WebExtension.Port p, JSObject message) {
        try {
            // Prefer the port that delivered the call; fall back to the current port.
            if (p != null) p.postMessage(message);
            else if (port != null) port.postMessage(message);
        } catch (Throwable t) {
            Log.w(TAG, "reply dropped: " + t);
        }
    }

    /** True if {@code method} is routed here. */
    public boolean knows(String method) {
        return dispatcher.knows(method);
    }
}
