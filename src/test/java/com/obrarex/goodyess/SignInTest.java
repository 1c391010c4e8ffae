/*
 * Checks sign-in and the membership check against a local HTTPS server that AuthStandIn starts
 * from a key store and an accounts file. Before each test the server starts and a fresh activity
 * with a Page is built. The page's login call, with id 1, makes MainActivity start LoginActivity,
 * and the helpers find that screen's fields and buttons by walking its view tree in order. The
 * login call is answered only when sign-in succeeds or the screen is backed out of, so tests wait
 * on page.reply(1) afterwards. Tests that stop the server start it again, so that stop() has a
 * live server to stop.
 */
package com.obrarex.goodyess;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.AuthStandIn;

/** Jobs 15 and 16: sign-in and the membership check against the stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Local HTTPS server, replaced whenever a test stops and restarts it.
     */
    private HttpsServer standIn;
    private MainActivity main;
    private Page page;

    private static HttpsServer startStandIn() throws Exception {
        // The key store and accounts paths are relative to the working directory.
        return AuthStandIn.start("target/standin/server.p12", "stubs/server/accounts.txt");
    }

    @Before
    public void start() throws Exception {
        standIn = startStandIn();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = new Page(main);
    }

    @After
    public void stop() {
        // Zero delay closes the server at once, so the next test can start its own.
        standIn.stop(0);
    }

    /** Sends the page's login call (id 1) and builds the LoginActivity it starts. */
    private LoginActivity openLogin() throws Exception {
        // Only type, id and method are sent, with no args, and the reply to id 1 stays open until
        // the login screen ends.
        page.port.sendFromPage(new JSONObject().put("type", "call").put("id", 1).put("method", "login"));
        // Polls for up to ten seconds, idling the main looper each round so the call is handled
        // and the activity start is recorded.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(main).getNextStartedActivity();
            if (started != null) {
                assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
                // The recorded intent is passed on, so LoginActivity gets exactly what
                // MainActivity sent.
                return Robolectric.buildActivity(LoginActivity.class, started).setup().get();
            }
        }
        throw new AssertionError("LoginActivity not started");
    }

    /**
     * Collects matching views depth-first in child order into out, so index 0 is the first such
     * view in the layout.
     */
    private static <T extends View> List<T> views(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), type, out);
        }
        return out;
    }

    private static void signIn(LoginActivity login, String account, String password) {
        View root = login.findViewById(android.R.id.content);
        List<EditText> fields = views(root, EditText.class, new ArrayList<>());
        // The first field must have the plain text input class, with variation flags masked off;
        // the account goes there and the password goes in the second field.
        assertEquals(InputType.TYPE_CLASS_TEXT, fields.get(0).getInputType() & InputType.TYPE_MASK_CLASS);
        fields.get(0).setText(account);
        fields.get(1).setText(password);
        // The first button is the one that signs in.
        views(root, Button.class, new ArrayList<>()).get(0).performClick();
    }

    /** Waits, running the main looper, until the login screen shows this message. */
    private static void awaitMessage(LoginActivity login, String message) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (TextView t : views(login.findViewById(android.R.id.content), TextView.class, new ArrayList<>())) {
                // Only visible text views count, so a hidden view still holding old text does not
                // end the wait.
                if (t.getVisibility() == View.VISIBLE && message.contentEquals(t.getText())) return;
            }
        }
        throw new AssertionError("message not shown: " + message);
    }

    @Test
    public void signInHandsTheTokenToThePage() throws Exception {
        LoginActivity login = openLogin();
        // The account has spaces around it, and sign-in is still expected to succeed.
        signIn(login, " learner@lexibox.example ", "correct horse");
        JSONObject reply = page.reply(1);
        // The token must be 32 lowercase hex characters.
        assertTrue(reply.getJSONObject("value").getString("token").matches("[0-9a-f]{32}"));
        assertTrue(login.isFinishing());
    }

    @Test
    public void signInShowsItsMessagesBackOutAndRegister() throws Exception {
        LoginActivity login = openLogin();
        // An empty password is refused with a fill-in message.
        signIn(login, "learner@lexibox.example", "");
        awaitMessage(login, "请填写账号和密码");
        signIn(login, "learner@lexibox.example", "wrong");
        awaitMessage(login, "账号或密码不正确。");
        // With the server stopped the attempt cannot connect, and the message names the host.
        standIn.stop(0);
        signIn(login, "learner@lexibox.example", "correct horse");
        awaitMessage(login, "无法连接 lexibox.example，请检查网络后重试。");

        // The second button opens the site in a browser for registering.
        views(login.findViewById(android.R.id.content), Button.class, new ArrayList<>()).get(1).performClick();
        Intent site = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://www.lexibox.example/", site.getDataString());
        awaitMessage(login, "请在浏览器中注册，完成后返回此处登录。");

        // Backing out answers the pending login call with ok but no token, and finishes the
        // screen.
        login.onBackPressed();
        JSONObject reply = page.reply(1);
        assertTrue(reply.getBoolean("ok"));
        assertFalse(reply.getJSONObject("value").has("token"));
        assertTrue(login.isFinishing());
        // Restarted so the After step has a running server to stop.
        standIn = startStandIn();
    }

    @Test
    public void loginAnswersAreDescribed() throws Exception {
        List<Object[]> answers = new ArrayList<>();
        // The login path is rebound to a handler that replays queued status and body pairs, one
        // per request.
        standIn.removeContext(AuthStandIn.LOGIN_PATH);
        standIn.createContext(AuthStandIn.LOGIN_PATH, ex -> {
            Object[] next = answers.remove(0);
            byte[] body = ((String) next[1]).getBytes(UTF_8);
            // An empty body is sent with length -1, which tells HttpExchange there is no response
            // body.
            ex.sendResponseHeaders((Integer) next[0], body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        LoginActivity login = openLogin();
        // Each case pairs a status and body with the expected message: known error codes get their
        // own text, an unknown code is shown as-is, 401 and 503 have fixed texts even without
        // JSON, and the rest show the status.
        Object[][] cases = {
            {403, "{\"error\":\"account_disabled\"}", "该账号已被停用。"},
            {400, "{\"error\":\"missing_email_or_password\"}", "请填写账号和密码。"},
            {405, "{\"error\":\"method_not_allowed\"}", "登录接口暂时不可用，请稍后重试。"},
            {409, "{\"error\":\"rate_limited\"}", "登录失败：rate_limited"},
            {401, "", "账号或密码不正确。"},
            {503, "<html>busy</html>", "服务器暂时无法处理，请稍后重试。"},
            {404, "", "登录失败（404）"},
            {200, "{\"token\":\"null\"}", "登录失败（200）"},
        };
        for (Object[] c : cases) {
            answers.add(new Object[] {c[0], c[1]});
            signIn(login, "learner@lexibox.example", "any");
            awaitMessage(login, (String) c[2]);
        }
        // A token nested under data is also accepted and handed to the page.
        answers.add(new Object[] {200, "{\"data\":{\"token\":\"inside-data\"}}"});
        signIn(login, "learner@lexibox.example", "any");
        assertEquals("inside-data", page.reply(1).getJSONObject("value").getString("token"));
    }

    @Test
    public void membershipIsRefusedByTheStandIn() throws Exception {
        // By default the server refuses the token, so the call succeeds but carries ok false,
        // status 403 and no user.
        JSONObject refused = page.value("verifyMembership", "token", "t-1");
        assertFalse(refused.getBoolean("ok"));
        assertEquals(403, refused.getInt("httpStatus"));
        assertFalse(refused.has("user"));
        // With no token the check fails with no_token.
        assertEquals("no_token", page.value("verifyMembership").getString("error"));
        standIn.stop(0);
        // A stopped server is reported as a network error instead of an HTTP status.
        assertTrue(page.value("verifyMembership", "token", "t-1").getBoolean("networkError"));
        standIn = startStandIn();
    }

    @Test
    public void aPaidAnswerCarriesTheUser() throws Exception {
        standIn.removeContext(AuthStandIn.ME_PATH);
        // Replaces the membership endpoint with one that answers 200 and a member user.
        standIn.createContext(AuthStandIn.ME_PATH, ex -> {
            byte[] body = "{\"user\":{\"email\":\"learner@lexibox.example\",\"member\":true}}".getBytes(UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        JSONObject paid = page.value("verifyMembership", "token", "t-1");
        assertTrue(paid.getBoolean("ok"));
        // The user object from the body is passed through to the page.
        assertEquals("learner@lexibox.example", paid.getJSONObject("user").getString("email"));
    }
}
