/*
 * Stand-in for GeckoView's WebExtensionController (the browser engine is not served by any
 * registry reached here): installs a built-in extension from the app's assets after checking its
 * manifest.json, and keeps the installed extensions.
 */
package org.mozilla.geckoview;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public class WebExtensionController {
    static final String ASSETS = "resource://android/assets/";

    private final GeckoRuntime runtime;
    final List<WebExtension> installed = new ArrayList<>();

    WebExtensionController(GeckoRuntime runtime) { this.runtime = runtime; }

    public interface ExtensionProcessDelegate {
        default void onDisabledProcessSpawning() {}
    }

    // No extension process is modelled: spawning is never disabled, and tabs need no activation.
    public void setExtensionProcessDelegate(ExtensionProcessDelegate delegate) {}

    public void enableExtensionProcessSpawning() {}

    public void setTabActive(GeckoSession session, boolean active) {}

    /**
     * Installs the extension whose manifest.json lies at the assets location; fails when it is
     * missing or names another id.
     */
    public GeckoResult<WebExtension> ensureBuiltIn(String location, String id) {
        GeckoResult<WebExtension> result = new GeckoResult<>();
        try {
            JSONObject manifest = new JSONObject(readAsset(runtime.context, location + "manifest.json"));
            JSONObject gecko = manifest.optJSONObject("browser_specific_settings");
            String declared = gecko == null ? null : gecko.getJSONObject("gecko").optString("id", null);
            if (!id.equals(declared)) {
                throw new IllegalArgumentException("extension id " + declared + " is not " + id);
            }
            WebExtension ext = new WebExtension(id, location, manifest.optString("version"),
                    "moz-extension://" + UUID.randomUUID() + "/");
            installed.add(ext);
            result.complete(ext);
        } catch (Exception e) {
            result.completeExceptionally(e);
        }
        return result;
    }

    /** The text of a resource://android/assets/ URI, read from the app's assets. */
    static String readAsset(Context context, String uri) throws IOException {
        if (!uri.startsWith(ASSETS)) throw new IOException("not an assets uri: " + uri);
        try (InputStream in = context.getAssets().open(uri.substring(ASSETS.length()))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            int n;
            while ((n = in.read(b)) > 0) out.write(b, 0, n);
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
