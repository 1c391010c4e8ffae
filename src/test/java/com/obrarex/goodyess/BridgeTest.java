package com.obrarex.goodyess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    /** Job 1: the app starts, installs the bundled extension and loads its page. */
    @Test
    public void startLoadsTheBundledPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Page page = new Page(activity);
        assertTrue(page.session.isOpen());
        assertTrue(page.session.getCurrentUri().endsWith("/www/index.html"));
        assertTrue(logged("GoodYessBridge", "extension ready: version=1.0 builtin=true"));
        assertTrue(logged("GoodYess", "title: GoodYess"));
    }

    /** Job 2: calls over the port are answered; unknown ones as unimplemented; pieces joined. */
    @Test
    public void pageCallsNativeOverThePort() throws Exception {
        Page page = new Page(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertTrue(page.value("goodyessRoot").getString("root").endsWith("GoodYess"));

        JSONObject unknown = page.call("noSuchMethod");
        assertFalse(unknown.getBoolean("ok"));
        assertEquals("unimplemented:noSuchMethod", unknown.getString("error"));

        String args = "{\"path\":\"" + page.value("goodyessRoot").getString("root") + "\"}";
        page.port.sendFromPage(new JSONObject().put("type", "call").put("id", 50)
                .put("method", "isUnderGoodyess").put("data", args.substring(0, 5)).put("last", false));
        page.port.sendFromPage(new JSONObject().put("type", "call").put("id", 50)
                .put("method", "isUnderGoodyess").put("data", args.substring(5)).put("last", true));
        assertTrue(page.reply(50).getJSONObject("value").getBoolean("result"));
    }
}
