/*
 * Checks the native messaging bridge between the bundled page and MainActivity: start-up and
 * extension install, calls answered over the port, calls split into pieces, malformed and one-shot
 * messages, and the timed library-ready event. Messages are built by hand and sent with
 * port.sendFromPage, then Page.reply runs the main looper until the reply with the matching id
 * arrives. logged() searches Robolectric's captured log lines for a fragment of text.
 */
package com.obrarex.goodyess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    /**
     * Matches by substring, so the expected text may be only part of a longer log message.
     */
    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    /** Job 1: the app starts, installs the bundled extension and loads its page. */
    @Test
    public void startLoadsTheBundledPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Page page = new Page(activity);
        assertTrue(page.session.isOpen());
        // The session is expected to sit on the page bundled in the extension, ending in
        // www/index.html.
        assertTrue(page.session.getCurrentUri().endsWith("/www/index.html"));
        assertTrue(logged("GoodYessBridge", "extension ready: version=1.0 builtin=true"));
        assertTrue(logged("GoodYess", "title: GoodYess"));
    }

    /** Job 2: calls over the port are answered; unknown ones as unimplemented; pieces joined. */
    @Test
    public void pageCallsNativeOverThePort() throws Exception {
        Page page = new Page(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertTrue(page.value("goodyessRoot").getString("root").endsWith("GoodYess"));

        // An unknown method still gets a reply, with ok false and an error made of unimplemented:
        // followed by the method name.
        JSONObject unknown = page.call("noSuchMethod");
        assertFalse(unknown.getBoolean("ok"));
        assertEquals("unimplemented:noSuchMethod", unknown.getString("error"));

        // The args JSON is cut after five characters, partway through the first key, so neither
        // piece parses alone; both pieces share id 50, and only the one marked last ends the
        // message.
        String args = "{\"path\":\"" + page.value("goodyessRoot").getString("root") + "\"}";
        page.port.sendFromPage(new JSONObject().put("type", "call").put("id", 50)
                .put("method", "isUnderGoodyess").put("data", args.substring(0, 5)).put("last", false));
        page.port.sendFromPage(new JSONObject().put("type", "call").put("id", 50)
                .put("method", "isUnderGoodyess").put("data", args.substring(5)).put("last", true));
        // Only after the last piece are the pieces joined and parsed and the call run, so the
        // single reply for id 50 carries the result.
        assertTrue(page.reply(50).getJSONObject("value").getBoolean("result"));
    }

    @Test
    public void badPiecesOneShotsAndThrowingMethodsAreAnswered() throws Exception {
        Page page = new Page(Robolectric.buildActivity(MainActivity.class).setup().get());
        // A piece marked last whose joined text is not valid JSON must still be answered, with a
        // bad chunked json error.
        page.port.sendFromPage(new JSONObject().put("type", "call").put("id", 9)
                .put("method", "log").put("data", "{\"tag\":").put("last", true));
        assertTrue(page.reply(9).getString("error").startsWith("bad chunked json"));

        // sendNativeMessage is a one-shot message outside the port, and its reply tells the page
        // to use the port instead.
        JSONObject oneShot = (JSONObject) page.session.sendNativeMessage("goodyess",
                new JSONObject().put("type", "call").put("id", 1).put("method", "log")).poll();
        assertFalse(oneShot.getBoolean("ok"));
        assertEquals("use_connectNative_port", oneShot.getString("error"));

        // Invalid base64 makes writeGys throw, and the bridge turns the exception into an error
        // reply that names its class.
        JSONObject thrown = page.call("writeGys", "path", "/tmp/x.gys", "data", "not base64!");
        assertTrue(thrown.getString("error").startsWith("native error: java.lang.IllegalArgumentException"));
    }

    /**
     * Counts library-ready events among every message received on the port so far, so a repeat
     * would show as a count above one.
     */
    private static long readyEvents(Page page) {
        return page.port.received().stream()
                .filter(m -> "goodyess-library-ready".equals(((JSONObject) m).optString("name"))).count();
    }

    /** Job 3: library-ready reaches the page once its port connects, retried for about 10 s. */
    @Test
    public void libraryReadyReachesThePageOnceItsPortConnects() {
        Page page = new Page(Robolectric.buildActivity(MainActivity.class).setup().get());
        // Half a second of looper time is enough for the event to reach a port that is already
        // connected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, readyEvents(page));
        // Running past the roughly ten-second retry window must not deliver the event a second
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(1, readyEvents(page));

        // No port is connected to this activity while its retries run out, so giving up is logged.
        MainActivity late = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(logged("GoodYess", "library-ready not delivered"));
        Page latePage = new Page(late);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A port that connects after the retries have stopped gets no library-ready event.
        assertEquals(0, readyEvents(latePage));
    }
}
