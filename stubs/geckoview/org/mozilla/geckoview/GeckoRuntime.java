/*
 * Stand-in for GeckoView's GeckoRuntime (the browser engine is not served by any registry reached
 * here): holds the app's context, from which built-in extensions and their pages are read out of
 * the app's assets, and the extension controller.
 */
package org.mozilla.geckoview;

import android.content.Context;

public class GeckoRuntime {
    final Context context;
    private final WebExtensionController controller;

    private GeckoRuntime(Context context) {
        this.context = context;
        this.controller = new WebExtensionController(this);
    }

    public static GeckoRuntime create(Context context, GeckoRuntimeSettings settings) {
        return new GeckoRuntime(context);
    }

    public WebExtensionController getWebExtensionController() { return controller; }
}
