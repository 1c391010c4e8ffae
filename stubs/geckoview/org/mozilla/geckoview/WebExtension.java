/*
 * Stand-in for GeckoView's WebExtension (the browser engine is not served by any registry reached
 * here). Besides what the app calls, it plays the page's side: connectNative opens a port as the
 * extension page's browser.runtime.connectNative would, a message sent from the page reaches the
 * port's delegate, and what native posts on the port is kept for the page to read.
 */
package org.mozilla.geckoview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class WebExtension {
    public final String id;
    public final String location;
    public final boolean isBuiltIn = true;
    public final MetaData metaData;
    final Map<String, MessageDelegate> delegates = new HashMap<>();

    WebExtension(String id, String location, String version, String baseUrl) {
        this.id = id;
        this.location = location;
        this.metaData = new MetaData(version, baseUrl);
    }

    public static class MetaData {
        public final String version;
        public final boolean enabled = true;
        public final String baseUrl;

        MetaData(String version, String baseUrl) {
            this.version = version;
            this.baseUrl = baseUrl;
        }
    }

    public void setMessageDelegate(MessageDelegate delegate, String nativeApp) {
        delegates.put(nativeApp, delegate);
    }

    public interface MessageDelegate {
        default GeckoResult<Object> onMessage(String nativeApp, Object message, MessageSender sender) {
            return null;
        }

        default void onConnect(Port port) {}
    }

    public interface PortDelegate {
        default void onPortMessage(Object message, Port port) {}

        default void onDisconnect(Port port) {}
    }

    public static class MessageSender {
        public final WebExtension webExtension;
        public final String url;

        MessageSender(WebExtension webExtension, String url) {
            this.webExtension = webExtension;
            this.url = url;
        }
    }

    /** A session's registrations; the page side reaches the extension's own delegate instead. */
    public static class SessionController {
        public void setMessageDelegate(WebExtension ext, MessageDelegate delegate, String nativeApp) {}
    }

    public static class Port {
        public final String name;
        public final MessageSender sender;
        private PortDelegate delegate;
        private final List<Object> posted = new ArrayList<>();

        Port(String name, MessageSender sender) {
            this.name = name;
            this.sender = sender;
        }

        public void setDelegate(PortDelegate delegate) { this.delegate = delegate; }

        /** Native to page: kept for the page to read. */
        public void postMessage(JSONObject message) {
            synchronized (posted) { posted.add(message); }
        }

        /** Page side: what native has posted on this port so far. */
        public List<Object> received() {
            synchronized (posted) { return new ArrayList<>(posted); }
        }

        /** Page side: the page's port.postMessage. */
        public void sendFromPage(Object message) {
            if (delegate != null) delegate.onPortMessage(message, this);
        }

        /** Page side: the page closes its end. */
        public void disconnectFromPage() {
            if (delegate != null) delegate.onDisconnect(this);
        }
    }

    private MessageDelegate delegate(String nativeApp) {
        MessageDelegate d = delegates.get(nativeApp);
        if (d == null) throw new IllegalStateException("no message delegate for " + nativeApp);
        return d;
    }

    /** Page side: browser.runtime.connectNative(nativeApp) from the page at pageUrl. */
    public Port connectNative(String nativeApp, String pageUrl) {
        Port port = new Port(nativeApp, new MessageSender(this, pageUrl));
        delegate(nativeApp).onConnect(port);
        return port;
    }

    /** Page side: browser.runtime.sendNativeMessage(nativeApp, message). */
    public GeckoResult<Object> sendNativeMessage(String nativeApp, Object message, String pageUrl) {
        return delegate(nativeApp).onMessage(nativeApp, message, new MessageSender(this, pageUrl));
    }
}
