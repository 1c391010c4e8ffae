/*
 * Stand-in for GeckoView's GeckoSession (the browser engine is not served by any registry reached
 * here). loadUri reads a page of an installed built-in extension from the app's assets and reports
 * its <title> to the content delegate; nothing is rendered or run. The page's side is played
 * through connectNative and sendNativeMessage (as the loaded page would call them) and through the
 * delegate getters, with which a caller raises the prompts that the page would raise.
 */
package org.mozilla.geckoview;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays a browser session with no engine: open only records the runtime, and loadUri matches the
 * URI against each installed extension's base URL (the last match wins), reads that asset, and
 * passes its first trimmed <title> text to the content delegate, with nothing rendered and load
 * failures only logged.
 */
public class GeckoSession {
    private static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL);

    private final WebExtension.SessionController extensionController = new WebExtension.SessionController();
    private GeckoRuntime runtime;
    private boolean open;
    private String currentUri;
    private WebExtension currentExtension;
    private ContentDelegate contentDelegate;
    private PermissionDelegate permissionDelegate;
    private PromptDelegate promptDelegate;

    /**
     * The settings are ignored in this stub, so private mode chosen through them has no effect,
     * unlike GeckoView, which applies them to the session.
     */
    public GeckoSession(GeckoSessionSettings settings) {}

    public void open(GeckoRuntime runtime) {
        this.runtime = runtime;
        this.open = true;
    }

    public boolean isOpen() { return open; }

    public void close() { open = false; }

    public WebExtension.SessionController getWebExtensionController() { return extensionController; }

    /** Loads a page of an installed extension (by its baseUrl) or of the app's assets. */
    public void loadUri(String uri) {
        if (!open) throw new IllegalStateException("session is not open");
        currentUri = uri;
        currentExtension = null;
        String asset = uri;
        for (WebExtension ext : runtime.getWebExtensionController().installed) {
            if (uri.startsWith(ext.metaData.baseUrl)) {
                currentExtension = ext;
                asset = ext.location + uri.substring(ext.metaData.baseUrl.length());
            }
        }
        try {
            Matcher m = TITLE.matcher(WebExtensionController.readAsset(runtime.context, asset));
            if (m.find() && contentDelegate != null) contentDelegate.onTitleChange(this, m.group(1).trim());
        } catch (Exception e) {
            Log.e("GeckoSession", "cannot load " + uri, e);
        }
    }

    public String getCurrentUri() { return currentUri; }

    /** Page side: the loaded extension page's browser.runtime.connectNative(nativeApp). */
    public WebExtension.Port connectNative(String nativeApp) {
        // GeckoSession has no such page-side call; here it forwards to the extension that the last
        // loadUri matched, and it throws after a plain asset was loaded.
        if (currentExtension == null) throw new IllegalStateException("no extension page loaded");
        return currentExtension.connectNative(nativeApp, currentUri);
    }

    /** Page side: the loaded extension page's browser.runtime.sendNativeMessage. */
    public GeckoResult<Object> sendNativeMessage(String nativeApp, Object message) {
        if (currentExtension == null) throw new IllegalStateException("no extension page loaded");
        return currentExtension.sendNativeMessage(nativeApp, message, currentUri);
    }

    public void setContentDelegate(ContentDelegate delegate) { contentDelegate = delegate; }

    public void setPermissionDelegate(PermissionDelegate delegate) { permissionDelegate = delegate; }

    public PermissionDelegate getPermissionDelegate() { return permissionDelegate; }

    public void setPromptDelegate(PromptDelegate delegate) { promptDelegate = delegate; }

    public PromptDelegate getPromptDelegate() { return promptDelegate; }

    public interface ContentDelegate {
        default void onTitleChange(GeckoSession session, String title) {}
    }

    public interface PermissionDelegate {
        int PERMISSION_AUTOPLAY_INAUDIBLE = 4;
        int PERMISSION_AUTOPLAY_AUDIBLE = 5;

        interface Callback {
            void grant();

            void reject();
        }

        class ContentPermission {
            public static final int VALUE_ALLOW = 1;
            public static final int VALUE_DENY = 2;

            public final String uri;
            public final int permission;

            public ContentPermission(String uri, int permission) {
                this.uri = uri;
                this.permission = permission;
            }
        }

        default void onAndroidPermissionsRequest(GeckoSession session, String[] permissions, Callback callback) {
            callback.reject();
        }

        default GeckoResult<Integer> onContentPermissionRequest(GeckoSession session, ContentPermission permission) {
            return null;
        }
    }

    public interface PromptDelegate {
        /** The answer to a prompt: the confirmed value, or none when dismissed. */
        class PromptResponse {
            public final boolean dismissed;
            public final Object value;

            PromptResponse(boolean dismissed, Object value) {
                this.dismissed = dismissed;
                this.value = value;
            }
        }

        class BasePrompt {
            public final String title;

            BasePrompt(String title) { this.title = title; }

            public PromptResponse dismiss() { return new PromptResponse(true, null); }
        }

        class FilePrompt extends BasePrompt {
            public final int type;
            public final String[] mimeTypes;

            public FilePrompt(String title, int type, String[] mimeTypes) {
                super(title);
                this.type = type;
                this.mimeTypes = mimeTypes;
            }

            public PromptResponse confirm(Context context, Uri uri) { return new PromptResponse(false, uri); }
        }

        class AlertPrompt extends BasePrompt {
            public final String message;

            public AlertPrompt(String title, String message) {
                super(title);
                this.message = message;
            }
        }

        class ButtonPrompt extends BasePrompt {
            public final String message;

            public ButtonPrompt(String title, String message) {
                super(title);
                this.message = message;
            }
        }

        class TextPrompt extends BasePrompt {
            public final String message;
            public final String defaultValue;

            public TextPrompt(String title, String message, String defaultValue) {
                super(title);
                this.message = message;
                this.defaultValue = defaultValue;
            }
        }

        default GeckoResult<PromptResponse> onFilePrompt(GeckoSession session, FilePrompt prompt) { return null; }

        default GeckoResult<PromptResponse> onAlertPrompt(GeckoSession session, AlertPrompt prompt) { return null; }

        default GeckoResult<PromptResponse> onButtonPrompt(GeckoSession session, ButtonPrompt prompt) { return null; }

        default GeckoResult<PromptResponse> onTextPrompt(GeckoSession session, TextPrompt prompt) { return null; }
    }
}
