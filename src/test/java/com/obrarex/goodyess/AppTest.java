/*
 * Checks, through Robolectric, the services MainActivity offers the page beyond the file library:
 * clipboard, pending open requests, the auth token, the auth page, diagnostics and logging, the
 * file picker, and permission and prompt answers. Most tests build the activity with start() and
 * drive it through a Page, whose value() sends a call over the native port and fails the test
 * unless the reply is ok. The file picker and prompt tests instead fetch the session's delegates
 * and call them directly, reading each GeckoResult with poll(). Started activities are not
 * launched but recorded by Robolectric, and the tests read them back from that record.
 */
package com.obrarex.goodyess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoSession.PermissionDelegate;
import org.mozilla.geckoview.GeckoSession.PromptDelegate;
import org.mozilla.geckoview.GeckoSession.PromptDelegate.PromptResponse;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Jobs 12 to 14 and 17 to 20: the app's other services to the page. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * setup() runs a new MainActivity through its start-up lifecycle, and the Page connects its
     * own port, so each call gives a separate activity and port.
     */
    private static Page start() {
        return new Page(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    @Test
    public void clipboardReadsBackWhatWasWritten() throws Exception {
        Page page = start();
        // The text mixes a middle dot and a CJK character, so the round trip also shows that
        // non-ASCII text comes back unchanged.
        page.value("clipboardWrite", "text", "good · 好");
        assertEquals("good · 好", page.value("clipboardRead").getString("text"));
    }

    @Test
    public void openRequestsFromLaunchAndNewIntentsAreTakenInOrderOnce() throws Exception {
        // The launch link carries a percent-encoded path query, and the assertions below expect it
        // decoded to a space in both value and name.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("goodyess://open?path=/sdcard/Unit%201.gys"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, link).setup();
        Page page = new Page(controller.get());
        Intent openWith = new Intent(Intent.ACTION_VIEW, Uri.parse("content://docs/document/9"))
                .putExtra(Intent.EXTRA_TITLE, "lesson.gys");
        // The same content intent is delivered twice, yet only two requests are expected in all,
        // so the repeat must add no second entry.
        controller.newIntent(openWith);
        controller.newIntent(openWith);

        // takePendingOpen drains the queue: requests come back oldest first, and a second call
        // right after returns an empty array.
        JSONArray requests = page.value("takePendingOpen").getJSONArray("requests");
        assertEquals(2, requests.length());
        JSONObject first = requests.getJSONObject(0);
        assertEquals("file", first.getString("kind"));
        assertEquals("/sdcard/Unit 1.gys", first.getString("value"));
        // For a file link the name is the last segment of the decoded path.
        assertEquals("Unit 1.gys", first.getString("name"));
        JSONObject second = requests.getJSONObject(1);
        assertEquals("content", second.getString("kind"));
        assertEquals("content://docs/document/9", second.getString("value"));
        // For a content URI the name comes from EXTRA_TITLE rather than from the URI itself.
        assertEquals("lesson.gys", second.getString("name"));
        assertEquals(0, page.value("takePendingOpen").getJSONArray("requests").length());
    }

    @Test
    public void authTokenIsKeptInPrivatePreferences() throws Exception {
        Page page = start();
        page.value("setAuthToken", "token", "t-1");
        assertEquals("t-1", page.value("getAuthToken").getString("token"));
        // Reads the private preferences file directly to show the token is stored under the key
        // token, not just held in memory.
        assertEquals("t-1", RuntimeEnvironment.getApplication()
                .getSharedPreferences("goodyess_auth", Context.MODE_PRIVATE).getString("token", null));
        page.value("clearAuthToken");
        assertFalse(page.value("getAuthToken").has("token"));
        page.value("setAuthToken", "token", "t-2");
        // Setting an empty token is expected to act like a clear, so afterwards getAuthToken has
        // no token key at all.
        page.value("setAuthToken", "token", "");
        assertFalse(page.value("getAuthToken").has("token"));
    }

    @Test
    public void authPageOpensOnlyTheSiteOverHttps() throws Exception {
        Page page = start();
        assertTrue(page.value("openAuthPage", "url", "https://www.appsite.example/account").getBoolean("ok"));
        // The next recorded activity is the browser intent for the accepted URL.
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.appsite.example/account", browser.getDataString());
        // Each refused URL fails a different check: plain http, a host that only starts with the
        // site's name, and the site's name appearing only in the query.
        for (String url : new String[] {"http://www.appsite.example/", "https://appsite.example.evil.test/",
                "https://evil.test/?appsite.example"}) {
            assertEquals("not_obrarex_url", page.value("openAuthPage", "url", url).getString("error"));
        }
        // None of the refused URLs may start an activity, so nothing is left in the record.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void diagnosticsReportMemoryAndVersion() throws Exception {
        Page page = start();
        JSONObject diag = page.value("diag");
        assertEquals("1.0", diag.getString("versionName"));
        assertTrue(diag.getLong("maxHeap") > 0 && diag.has("availMem") && diag.has("largeHeap"));
        page.value("log", "tag", "page", "message", "hello");
        // The page's log call is expected under the GoodYess tag, with the page's tag in brackets
        // before the message.
        assertTrue(ShadowLog.getLogsForTag("GoodYess").stream().anyMatch(l -> l.msg.equals("[page] hello")));
    }

    @Test
    public void fileInputGoesThroughTheDocumentPicker() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        GeckoSession session = new Page(activity).session;
        PromptDelegate prompts = session.getPromptDelegate();
        // The accepted types mix MIME types with a bare .gys extension, which is expected to be
        // dropped from EXTRA_MIME_TYPES.
        GeckoResult<PromptResponse> picked = prompts.onFilePrompt(session, new PromptDelegate.FilePrompt(
                "lesson", 1, new String[] {"application/octet-stream", ".gys", "audio/*"}));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertArrayEquals(new String[] {"application/octet-stream", "audio/*"},
                picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        Uri chosen = Uri.parse("content://docs/document/3");
        // Feeding the picker result back completes the pending GeckoResult, so poll() now gives a
        // response whose value is the chosen URI.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(chosen));
        assertEquals(chosen, picked.poll().value);

        GeckoResult<PromptResponse> cancelled =
                prompts.onFilePrompt(session, new PromptDelegate.FilePrompt("any", 1, null));
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertFalse(picker.hasExtra(Intent.EXTRA_MIME_TYPES));
        // A cancelled pick must dismiss the prompt rather than leave its result pending.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.poll().dismissed);
    }

    @Test
    public void pagePromptsAreAnswered() {
        GeckoSession session = start().session;
        PermissionDelegate permissions = session.getPermissionDelegate();
        // Permission types 0 through 8 are tried, and only types 4 and 5 are expected to be
        // answered 1, the rest 2.
        for (int type = 0; type <= 8; type++) {
            int expected = type == 4 || type == 5 ? 1 : 2;
            assertEquals(expected, (int) permissions.onContentPermissionRequest(session,
                    new PermissionDelegate.ContentPermission("moz-extension://x/", type)).poll());
        }
        // A one-element array lets the anonymous callback record the grant, since a captured local
        // must be effectively final.
        boolean[] granted = {false};
        permissions.onAndroidPermissionsRequest(session, new String[] {Manifest.permission.RECORD_AUDIO},
                new PermissionDelegate.Callback() {
                    @Override public void grant() { granted[0] = true; }
                    @Override public void reject() { }
                });
        assertTrue(granted[0]);

        PromptDelegate prompts = session.getPromptDelegate();
        // Alert, button and text prompts must each come back already dismissed, so poll() has a
        // result without any user input.
        assertTrue(prompts.onAlertPrompt(session, new PromptDelegate.AlertPrompt("t", "m")).poll().dismissed);
        assertTrue(prompts.onButtonPrompt(session, new PromptDelegate.ButtonPrompt("t", "m")).poll().dismissed);
        assertTrue(prompts.onTextPrompt(session, new PromptDelegate.TextPrompt("t", "m", "d")).poll().dismissed);
    }
}
