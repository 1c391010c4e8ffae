/*
 * Shows a sign-in form built in code, posts the entered account and password as JSON on a
 * background thread, and hands the resulting token back through the static pending callback before
 * closing. buildUi creates every view and keeps references to the fields, buttons, spinner and
 * message line, so attemptLogin, setBusy and showMessage can change them later. attemptLogin
 * checks the input, locks the form with setBusy and calls postLogin off the UI thread. It then
 * returns to the UI thread to either deliver the token or show the text built by describe. The
 * caller must set pending before this screen starts; deliver clears it, and null means the user
 * backed out.
 */
package com.obrarex.goodyess;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Native sign-in screen. A token obtained from the login endpoint is handed
 * to {@link #pending}; backing out hands it null instead.
 */
public class LoginActivity extends Activity {

    /**
     * Endpoint that postLogin sends the JSON credentials to with a POST request.
     */
    private static final String LOGIN_URL =
            "https://www.lexibox.example/lexibox_app/api/auth/login.php";

    /**
     * Colors are packed ARGB ints with full alpha; BG is also the text color on the primary
     * button, so its label stands out against ACCENT.
     */
    private static final int BG = 0xFF0B0F14; // window background
    private static final int FG = 0xFFE8EEF5; // main text
    private static final int DIM = 0xFFA9B6C4; // muted text
    private static final int ACCENT = 0xFFF2C14E; // primary button
    private static final int ERR = 0xFFE2705F; // error text

    /**
     * The callback always runs on the UI thread, because deliver is only reached from
     * runOnUiThread or from onBackPressed.
     */
    public interface Result {
        void onToken(String token); // null = the user cancelled login
    }

    /**
     * Static so it can be set before this activity is started and outlives the instance. deliver
     * reads and clears it, so a second delivery finds null and calls nothing.
     */
    public static Result pending; // single outstanding request

    private EditText userBox;
    private EditText passBox;
    private Button signInBtn;
    private Button registerBtn;
    private ProgressBar spinner;
    private TextView msgBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is built entirely in code, and the view fields it fills must exist before any
        // click handler can run.
        setContentView(buildUi());
    }

    private View buildUi() {
        // The ScrollView lets the form scroll when the keyboard or a small screen leaves too
        // little height; fillViewport stretches the column to at least the visible height.
        final ScrollView scroller = new ScrollView(this);
        scroller.setBackgroundColor(BG);
        scroller.setFillViewport(true);

        final LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(28), dp(48), dp(28), dp(28));
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        // FrameLayout params are used because ScrollView lays out its single child the way a
        // FrameLayout does.
        scroller.addView(col, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        final TextView title = new TextView(this);
        title.setText("GoodYess");
        title.setTextColor(FG);
        title.setTextSize(24);
        title.setGravity(Gravity.CENTER);
        col.addView(title);

        final TextView note = new TextView(this);
        note.setText("登录 lexibox.example 账号\n本软件仅向付费会员开放");
        note.setTextColor(DIM);
        note.setTextSize(13);
        note.setGravity(Gravity.CENTER);
        note.setPadding(0, dp(12), 0, dp(28));
        col.addView(note);

        userBox = field("账号（邮箱或用户名）",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        col.addView(userBox);

        // Combining TYPE_CLASS_TEXT with the password variation makes the field mask what is
        // typed.
        passBox = field("密码",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        col.addView(passBox);

        msgBox = new TextView(this);
        msgBox.setTextColor(ERR);
        msgBox.setTextSize(12);
        msgBox.setGravity(Gravity.CENTER);
        msgBox.setPadding(0, dp(10), 0, 0);
        // Hidden until showMessage first runs; after that it stays visible, and each later message
        // replaces the text.
        msgBox.setVisibility(View.GONE);
        col.addView(msgBox);

        spinner = new ProgressBar(this);
        // Shown by setBusy while the sign-in button below it is hidden, so the two never appear
        // together.
        spinner.setVisibility(View.GONE);
        final LinearLayout.LayoutParams spLp =
                new LinearLayout.LayoutParams(dp(28), dp(28));
        spLp.topMargin = dp(14);
        col.addView(spinner, spLp);

        signInBtn = button("登 录", true);
        signInBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                attemptLogin();
            }
        });
        final LinearLayout.LayoutParams loginLp =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48));
        loginLp.topMargin = dp(20);
        col.addView(signInBtn, loginLp);

        registerBtn = button("还没有账号？前往注册", false);
        registerBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                openRegisterPage();
            }
        });
        final LinearLayout.LayoutParams regLp =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(44));
        regLp.topMargin = dp(8);
        col.addView(registerBtn, regLp);

        return scroller;
    }

    /**
     * Builds one single-line input in the dark style. It sets its own LinearLayout params with a
     * bottom margin, so an addView call without params keeps them.
     */
    private EditText field(String hint, int type) {
        final EditText f = new EditText(this);
        f.setHint(hint);
        f.setHintTextColor(DIM);
        f.setTextColor(FG);
        f.setTextSize(15);
        f.setInputType(type);
        f.setSingleLine(true);
        f.setBackgroundColor(0xFF16202B);
        f.setPadding(dp(14), dp(12), dp(14), dp(12));
        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dp(10);
        f.setLayoutParams(lp);
        return f;
    }

    /**
     * Primary buttons get the accent fill with background-colored text, and secondary ones get a
     * transparent background; setAllCaps(false) keeps the label exactly as passed.
     */
    private Button button(String text, boolean primary) {
        final Button b = new Button(this);
        b.setText(text);
        b.setAllCaps(false);
        b.setTextSize(15);
        if (primary) {
            b.setTextColor(BG);
            b.setBackgroundColor(ACCENT);
        } else {
            b.setTextColor(DIM);
            b.setBackgroundColor(0); // transparent
        }
        return b;
    }

    /**
     * Converts density-independent units to pixels using the screen density, rounded to the
     * nearest pixel; for example, at density 2.0 dp(28) gives 56, and at 1.5 dp(14) gives 21.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    // ---- login -----------------------------------------------------------

    private void attemptLogin() {
        // The account is trimmed, but the password is read as typed, so spaces in a password are
        // sent unchanged.
        final String email = userBox.getText().toString().trim();
        final String pass = passBox.getText().toString();
        if (email.isEmpty() || pass.isEmpty()) {
            showMessage("请填写账号和密码");
            return;
        }
        // Locking the form before the thread starts stops a second tap from starting a parallel
        // request.
        setBusy(true);
        // Network access runs on a plain thread because Android forbids it on the main thread. The
        // result is posted back with runOnUiThread, since views may only be touched there.
        new Thread(new Runnable() {
            @Override public void run() {
                final String[] out = postLogin(email, pass); // [token, error]
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        setBusy(false);
                        // postLogin always fills exactly one slot, so a null token always comes
                        // with a message to show.
                        if (out[0] != null) {
                            deliver(out[0]);
                        } else {
                            showMessage(out[1]);
                        }
                    }
                });
            }
        }).start();
    }

    /** @return {token, errorMessage} — exactly one of the two is non-null. */
    private String[] postLogin(String email, String password) {
        // Declared outside the try so the finally block can disconnect whatever connection was
        // opened, even when a later step throws.
        HttpURLConnection c = null;
        try {
            final JSONObject body = new JSONObject();
            body.put("email", email);
            body.put("password", password);

            c = (HttpURLConnection) new URL(LOGIN_URL).openConnection();
            c.setRequestMethod("POST");
            // A connect taking more than 10 seconds, or a read stalling for more than 15, throws
            // and ends in the catch below as the connection-failure message.
            c.setConnectTimeout(10000);
            c.setReadTimeout(15000);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            c.setRequestProperty("Accept", "application/json");

            final OutputStream os = c.getOutputStream();
            os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            // Closing the stream finishes the request body before getResponseCode waits for the
            // reply.
            os.close();

            final int code = c.getResponseCode();
            // Non-2xx replies are read from the error stream, so the server's JSON error body
            // still reaches describe. getErrorStream can return null, which leaves the body empty.
            final InputStream in =
                    (code >= 200 && code < 300) ? c.getInputStream() : c.getErrorStream();
            final StringBuilder sb = new StringBuilder();
            if (in != null) {
                final BufferedReader r =
                        new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                String line;
                while ((line = r.readLine()) != null) sb.append(line);
                r.close();
            }

            JSONObject json = null;
            try {
                // A body that is empty or is not JSON leaves json null, so describe falls back to
                // the HTTP status.
                json = new JSONObject(sb.toString());
            } catch (Throwable ignored) {
            }

            // The token may sit at the top level or inside "data".
            String token = (json != null) ? json.optString("token", null) : null;
            // An empty string or the literal text null counts as no token. For example, a body
            // whose only token sits inside a data object fails here, so data is checked and that
            // token is returned.
            if (token == null || token.isEmpty() || "null".equals(token)) {
                final JSONObject data = (json != null) ? json.optJSONObject("data") : null;
                if (data != null) token = data.optString("token", null);
            }

            if (token != null && !token.isEmpty() && !"null".equals(token)) {
                return new String[]{token, null};
            }
            return new String[]{null, describe(code, json)};
        } catch (Throwable t) {
            return new String[]{null, "无法连接 lexibox.example，请检查网络后重试。"};
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /** Maps the API's error codes, or else the HTTP status, to user-facing messages. */
    private String describe(int code, JSONObject json) {
        // An error field in the JSON takes priority over the status code; optString with a null
        // fallback returns null only when the key is absent.
        final String reason = (json != null) ? json.optString("error", null) : null;
        if (reason != null) {
            if ("invalid_credentials".equals(reason)) return "账号或密码不正确。";
            if ("missing email or password".equals(reason)
                    || "missing_email_or_password".equals(reason)) return "请填写账号和密码。";
            if ("method_not_allowed".equals(reason)) return "登录接口暂时不可用，请稍后重试。";
            if ("account_disabled".equals(reason) || "banned".equals(reason)) return "该账号已被停用。";
            // Any other reason is shown as it stands after the failure prefix.
            return "登录失败：" + reason;
        }
        // Without an error field, 401 maps to the bad-credentials message and any 5xx to a server
        // message; anything else, such as 404, shows the raw status in parentheses.
        if (code == 401) return "账号或密码不正确。";
        if (code >= 500) return "服务器暂时无法处理，请稍后重试。";
        return "登录失败（" + code + "）";
    }

    private void setBusy(boolean busy) {
        spinner.setVisibility(busy ? View.VISIBLE : View.GONE);
        // The sign-in button is hidden rather than disabled, so the spinner takes its visual place
        // and the button cannot be tapped again.
        signInBtn.setVisibility(busy ? View.GONE : View.VISIBLE);
        registerBtn.setEnabled(!busy);
        userBox.setEnabled(!busy);
        passBox.setEnabled(!busy);
    }

    private void showMessage(String text) {
        msgBox.setText(text);
        msgBox.setVisibility(View.VISIBLE);
    }

    // ---- registration ----------------------------------------------------

    private void openRegisterPage() {
        try {
            // Registration happens on the website in whatever app handles the URL; if none can,
            // startActivity throws and the catch shows a hint to visit it manually.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.lexibox.example/")));
            // Set only after startActivity succeeds, so the hint is waiting when the user comes
            // back.
            showMessage("请在浏览器中注册，完成后返回此处登录。");
        } catch (Throwable t) {
            showMessage("无法打开浏览器，请手动访问 lexibox.example 注册。");
        }
    }

    // ---- delivery --------------------------------------------------------

    private void deliver(String token) {
        // Reading and clearing the static before calling it means only the first delivery reaches
        // the callback. If back is pressed while a request is running, null is delivered now and
        // the late token finds pending already cleared.
        final Result cb = pending;
        pending = null;
        if (cb != null) cb.onToken(token);
        // finish runs whether or not a callback was set, so the screen always closes after a token
        // or a cancel.
        finish();
    }

    /**
     * super.onBackPressed is not called; deliver reports null and then its finish call closes the
     * activity.
     */
    @Override
    public void onBackPressed() {
        // Backing out of login counts as cancellation.
        deliver(null);
    }
}
