/*
 * Creates the process-wide GeckoView runtime once, starts a session through BridgeHost wired to
 * the native plugin, and shows that session full screen. It installs delegates that decide how the
 * page's permission, file and dialog requests are answered. File inputs are routed to the system
 * document picker: onFilePrompt stores the prompt and its unfinished result in two fields, which
 * onActivityResult or completeFilePrompt later consume and clear. Storage access is checked or
 * requested on startup, and once that is settled the page is told the library folder is ready,
 * with retries until the bridge accepts the event. Intents from launch and from onNewIntent both
 * go to the plugin's share queue.
 */
package com.obrarex.goodyess;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.obrarex.goodyess.bridge.BridgeHost;

import java.util.ArrayList;
import java.util.Arrays;

import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoRuntimeSettings;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoSession.PromptDelegate.FilePrompt;
import org.mozilla.geckoview.GeckoSession.PromptDelegate.PromptResponse;
import org.mozilla.geckoview.GeckoView;

/**
 * Hosts the GeckoView session started by {@link BridgeHost} and answers its
 * permission, file and dialog prompts.
 */
public class MainActivity extends AppCompatActivity {

    private static final String TAG = "GoodYess";

    /**
     * Request codes that route results: REQUEST_STORAGE to onRequestPermissionsResult and
     * REQUEST_PICK_DOCUMENT to onActivityResult.
     */
    private static final int REQUEST_STORAGE = 1001;
    private static final int REQUEST_PICK_DOCUMENT = 1002;

    // Shared by every instance of this activity in the process.
    private static GeckoRuntime sRuntime;

    /**
     * Owned by this activity and closed in onDestroy, while the static runtime outlives it.
     */
    private GeckoSession session;
    /**
     * Kept in a field so postLibraryReady can post events to the page after onCreate has returned.
     */
    private BridgeHost bridge;

    // Pending <input type=file> request from the page, completed once the
    // document picker returns.
    private FilePrompt pendingFilePrompt;
    /**
     * Non-null only while a picker is open; every path that completes it clears both fields first.
     */
    private GeckoResult<PromptResponse> pendingFileResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the first onCreate in the process builds the runtime, and recreated activities, for
        // example after a configuration change, reuse it; consoleOutput forwards the page's
        // console messages to logcat.
        if (sRuntime == null) {
            GeckoRuntimeSettings settings = new GeckoRuntimeSettings.Builder()
                    .consoleOutput(true)
                    .extensionsProcessEnabled(true)
                    .build();
            sRuntime = GeckoRuntime.create(getApplicationContext(), settings);
        }

        // attach runs before the plugin is handed to BridgeHost and before bridge.start opens the
        // session.
        GoodYessNativePlugin plugin = new GoodYessNativePlugin();
        plugin.attach(this, this);

        bridge = new BridgeHost(this, plugin);
        // bridge.start creates the session on the shared runtime, and it must run before the view
        // below is given that session.
        session = bridge.start(sRuntime);

        GeckoView geckoView = new GeckoView(this);
        geckoView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        geckoView.setSession(session);
        // Warm cream shown behind the page until it paints.
        geckoView.setBackgroundColor(0xFFF2E3BC);
        setContentView(geckoView);

        // Title changes are only logged; no other content events are handled.
        session.setContentDelegate(new GeckoSession.ContentDelegate() {
            @Override
            public void onTitleChange(@NonNull GeckoSession gs, @Nullable String title) {
                Log.i(TAG, "title: " + title);
            }
        });

        session.setPermissionDelegate(new GeckoSession.PermissionDelegate() {
            // Android permission requests from Gecko are granted as they come.
            @Override
            public void onAndroidPermissionsRequest(@NonNull GeckoSession gs,
                                                    @Nullable String[] permissions,
                                                    @NonNull Callback callback) {
                callback.grant();
            }

            // Allow the autoplay permission types and deny all others.
            @NonNull
            @Override
            public GeckoResult<Integer> onContentPermissionRequest(@NonNull GeckoSession gs,
                                                                   @NonNull ContentPermission permission) {
                int verdict = ContentPermission.VALUE_DENY;
                if (permission.permission == PERMISSION_AUTOPLAY_AUDIBLE
                        || permission.permission == PERMISSION_AUTOPLAY_INAUDIBLE) {
                    verdict = ContentPermission.VALUE_ALLOW;
                }
                return GeckoResult.fromValue(verdict);
            }
        });

        // Queue anything shared through the launching intent, on first creation only: an activity
        // recreated after a configuration change still holds the intent the page has already had.
        if (savedInstanceState == null) GoodYessNativePlugin.queueFromIntent(getIntent());

        // Each prompt is answered with a GeckoResult, so returning one that is completed later
        // lets the page wait on the picker without blocking.
        session.setPromptDelegate(new GeckoSession.PromptDelegate() {
            @Nullable
            @Override
            public GeckoResult<PromptResponse> onFilePrompt(@NonNull GeckoSession gs,
                                                            @NonNull FilePrompt filePrompt) {
                // Completed later by onActivityResult once the picker returns.
                GeckoResult<PromptResponse> result = new GeckoResult<>();
                // Stored so onActivityResult can pair the picker's answer with this prompt; a new
                // prompt replaces whatever was stored.
                pendingFilePrompt = filePrompt;
                pendingFileResult = result;
                launchFilePicker(filePrompt);
                return result;
            }

            // Alert, button and text prompts are dismissed without showing any UI.
            @NonNull
            @Override
            public GeckoResult<PromptResponse> onAlertPrompt(@NonNull GeckoSession gs,
                                                             @NonNull AlertPrompt alertPrompt) {
                return GeckoResult.fromValue(alertPrompt.dismiss());
            }

            @NonNull
            @Override
            public GeckoResult<PromptResponse> onButtonPrompt(@NonNull GeckoSession gs,
                                                              @NonNull ButtonPrompt buttonPrompt) {
                return GeckoResult.fromValue(buttonPrompt.dismiss());
            }

            @NonNull
            @Override
            public GeckoResult<PromptResponse> onTextPrompt(@NonNull GeckoSession gs,
                                                            @NonNull TextPrompt textPrompt) {
                return GeckoResult.fromValue(textPrompt.dismiss());
            }
        });

        // Runs before installExtension. When permission is already settled, this can reach
        // postLibraryReady at once, which simply retries until the bridge takes the event.
        requestStoragePermission();
        bridge.installExtension();
    }

    // ---- library folder -------------------------------------------------

    private void ensureLibraryFolder() {
        try {
            // If libraryDir returns null or throws, there is no folder, so no event is posted.
            if (GoodYessNativePlugin.libraryDir(this) != null) {
                notifyLibraryReady();
            }
        } catch (Throwable ignored) {
            // No library folder available; nothing to announce.
        }
    }

    // Tells the page the library folder is ready, retrying until the bridge
    // accepts the event.
    private void notifyLibraryReady() {
        postLibraryReady(0);
    }

    /**
     * Attempt 0 posts at once, and each failure reschedules 500 ms later, so attempts 0 through 20
     * cover about 10 seconds before the warning. The bridge field is read fresh each time, and a
     * null bridge counts as a failure.
     */
    private void postLibraryReady(int attempt) {
        BridgeHost currentBridge = bridge;
        if (currentBridge != null && currentBridge.postEvent("goodyess-library-ready", null)) {
            return;
        }
        if (attempt >= 20) { // bridge never connected within ~10s; give up quietly
            Log.w(TAG, "library-ready not delivered: bridge never connected");
            return;
        }
        // The delay runs on the main looper, so every retry and every postEvent call happens on
        // the UI thread.
        new Handler(getMainLooper()).postDelayed(
                () -> postLibraryReady(attempt + 1), 500);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Reached whether or not the user granted storage access; ensureLibraryFolder leaves the
        // outcome to libraryDir.
        if (requestCode == REQUEST_STORAGE) {
            ensureLibraryFolder();
        }
    }

    // ---- file prompt / document picker ----------------------------------

    private void launchFilePicker(FilePrompt filePrompt) {
        Log.i(TAG, "file prompt: type=" + filePrompt.type
                + " mime=" + Arrays.toString(filePrompt.mimeTypes));

        // A finishing activity should not start a picker, so the prompt is dismissed at once
        // rather than left pending.
        if (isFinishing()) {
            completeFilePrompt(filePrompt.dismiss());
            return;
        }

        // Try ACTION_OPEN_DOCUMENT first, then fall back to ACTION_GET_CONTENT.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // The wildcard type lets EXTRA_MIME_TYPES, when present, do the narrowing.
        intent.setType("*/*");
        ArrayList<String> mimeTypes = new ArrayList<>();
        // Keep only MIME type entries; the accept list may also carry file
        // extensions such as ".mp3".
        if (filePrompt.mimeTypes != null) {
            for (String mimeType : filePrompt.mimeTypes) {
                if (mimeType != null && mimeType.indexOf('/') > 0
                        && !mimeType.startsWith(".")) {
                    mimeTypes.add(mimeType);
                }
            }
        }
        // With no usable types, the extra is left out and the picker offers every file.
        if (!mimeTypes.isEmpty()) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toArray(new String[0]));
        }

        if (startPicker(intent, filePrompt)) {
            return;
        }

        // ACTION_GET_CONTENT is tried only when no app handles ACTION_OPEN_DOCUMENT, and it reuses
        // the same MIME filter.
        Intent fallback = new Intent(Intent.ACTION_GET_CONTENT);
        fallback.addCategory(Intent.CATEGORY_OPENABLE);
        fallback.setType("*/*");
        if (!mimeTypes.isEmpty()) {
            fallback.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toArray(new String[0]));
        }
        if (!startPicker(fallback, filePrompt)) {
            Log.w(TAG, "no document picker on this device");
            // With neither picker available, the prompt is dismissed so the page's file input does
            // not wait forever.
            completeFilePrompt(filePrompt.dismiss());
        }
    }

    /**
     * Returns false only when no activity can handle the intent; on success, the answer arrives in
     * onActivityResult under REQUEST_PICK_DOCUMENT.
     */
    private boolean startPicker(Intent intent, FilePrompt filePrompt) {
        try {
            startActivityForResult(intent, REQUEST_PICK_DOCUMENT);
            return true;
        } catch (ActivityNotFoundException ignored) {
            Log.i(TAG, "no handler for " + intent.getAction() + ", trying next");
            return false;
        }
    }

    /**
     * The fields are cleared before completing, so a later onActivityResult finds nothing pending
     * and returns without completing the result a second time.
     */
    private void completeFilePrompt(PromptResponse response) {
        GeckoResult<PromptResponse> result = pendingFileResult;
        pendingFilePrompt = null;
        pendingFileResult = null;
        if (result != null) {
            result.complete(response);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes are left to the superclass call above.
        if (requestCode != REQUEST_PICK_DOCUMENT) {
            return;
        }

        FilePrompt filePrompt = pendingFilePrompt;
        GeckoResult<PromptResponse> result = pendingFileResult;
        pendingFilePrompt = null;
        pendingFileResult = null;
        // Null here means the prompt was already completed, for example by completeFilePrompt, so
        // there is nothing to answer.
        if (filePrompt == null || result == null) {
            return;
        }

        // A cancelled picker, or a reply without data, yields no URI and dismisses the prompt.
        Uri uri = (resultCode == RESULT_OK && data != null) ? data.getData() : null;
        if (uri == null) {
            result.complete(filePrompt.dismiss());
            return;
        }

        try {
            // A persistable read grant keeps the URI readable after this activity restarts, when
            // the provider allows one.
            getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException ignored) {
            // Not every provider grants a persistable permission.
        }

        Log.i(TAG, "file prompt resolved: " + uri);
        // confirm hands the single chosen URI to the page's file input.
        result.complete(filePrompt.confirm(this, uri));
    }

    // ---- lifecycle ------------------------------------------------------

    // Below Android 13 the library folder needs the legacy storage permissions.
    private void requestStoragePermission() {
        // From Android 13 (TIRAMISU) these two permissions are not requested, so the folder check
        // runs straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ensureLibraryFolder();
            return;
        }
        if (checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            ensureLibraryFolder();
            return;
        }
        // The answer arrives in onRequestPermissionsResult under REQUEST_STORAGE, which then runs
        // the folder check.
        requestPermissions(new String[]{
                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        }, REQUEST_STORAGE);
    }

    @Override
    protected void onNewIntent(@NonNull Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newer intent, and queueing it lets content shared
        // while the activity is already running reach the plugin too.
        setIntent(intent);
        GoodYessNativePlugin.queueFromIntent(intent);
    }

    @Override
    protected void onDestroy() {
        // Only the session is closed here; the static runtime stays alive for the next instance in
        // the process.
        if (session != null) {
            session.close();
            session = null;
        }
        super.onDestroy();
    }
}
