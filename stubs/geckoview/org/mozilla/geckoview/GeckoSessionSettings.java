/*
 * Stand-in for GeckoView's GeckoSessionSettings (the browser engine is not served by any registry
 * reached here): keeps the settings the app sets.
 */
package org.mozilla.geckoview;

public class GeckoSessionSettings {
    boolean usePrivateMode;

    public static class Builder {
        private final GeckoSessionSettings settings = new GeckoSessionSettings();

        public Builder usePrivateMode(boolean flag) { settings.usePrivateMode = flag; return this; }

        public GeckoSessionSettings build() { return settings; }
    }
}
