/*
 * Stand-in for GeckoView's GeckoRuntimeSettings (the browser engine is not served by any registry
 * reached here): keeps the settings the app sets.
 */
package org.mozilla.geckoview;

public class GeckoRuntimeSettings {
    boolean consoleOutput;
    boolean extensionsProcessEnabled;

    public static class Builder {
        private final GeckoRuntimeSettings settings = new GeckoRuntimeSettings();

        public Builder consoleOutput(boolean enabled) { settings.consoleOutput = enabled; return this; }

        public Builder extensionsProcessEnabled(boolean enabled) {
            settings.extensionsProcessEnabled = enabled;
            return this;
        }

        public GeckoRuntimeSettings build() { return settings; }
    }
}
