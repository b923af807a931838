/*
 * Drives the login, register, forgot-password and bind-phone screens through Robolectric, with the
 * app's HTTP base URL pointed at the test API server. Each test opens an activity, types into
 * views by id and taps buttons. After every tap and text change it idles the main looper, and
 * after asynchronous replies it waits for views or dialogs to appear. Verification codes are read
 * back from the api fixture with sentCode. A private post helper calls the API directly, both to
 * set up accounts and to check what the app did to the server. Saved credentials are checked
 * through PreferencesUtil.
 */
package com.pridato.home.login;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.pridato.home.AppTestCase;
import com.pridato.home.R;
import com.pridato.home.custom.LoginEditText;
import com.pridato.home.main.Main2Activity;
import com.pridato.home.main.ShownDialogs;
import com.pridato.home.util.HttpUtil;
import com.pridato.home.util.PreferencesUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The login, register, forgot-password and bind-phone screens against the stand-in API. */
public class LoginActivityTest extends AppTestCase {

    /**
     * Eleven digits. The validation test uses a ten-digit variant, "1380013800", to hit the
     * wrong-number hint.
     */
    private static final String PHONE = "13800138000";
    private ActivityController<? extends Activity> screen;
    private Activity a;

    @Before
    public void pointAtApi() {
        HttpUtil.updateBaseUrl(api.baseUrl()); // what the page's Android.setApiBaseUrl does
    }

    @After
    public void closeScreen() {
        if (screen != null) screen.pause().stop().destroy(); // stops the code countdown timers
    }

    /**
     * setup() runs the activity through create, start and resume, so its views exist when this
     * returns.
     */
    private Activity open(Class<? extends Activity> cls) {
        screen = Robolectric.buildActivity(cls).setup();
        a = screen.get();
        return a;
    }

    /**
     * Idling after the click lets work the click posted to the main looper run before the test
     * asserts on it.
     */
    private void tap(int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /**
     * LoginEditText wraps an EditText, so the text goes to the inner field. Any other id must be a
     * plain EditText, or the cast throws.
     */
    private void type(int id, String text) {
        View v = a.findViewById(id);
        (v instanceof LoginEditText ? ((LoginEditText) v).getEditText() : (EditText) v).setText(text);
        idle();
    }

    /**
     * Returns once a view with this id is in the current activity, for example after a fragment
     * for the next step has been added.
     */
    private void waitForView(int id) {
        waitFor(() -> a.findViewById(id) != null);
    }

    /** Registers an account on the stand-in the way the app does, and returns the reply's data. */
    private JSONObject registerOnApi(String password) throws Exception {
        // Sends the code request first, so that the api fixture has a code for this phone to hand
        // back through sentCode.
        post("user/sendCodeRequest", "{\"phone\":\"" + PHONE + "\"}");
        String code = api.sentCode(PHONE);
        return post("user/sendRegisterRequest", "{\"phone\":\"" + PHONE + "\",\"code\":\"" + code
                + "\",\"password\":\"" + password + "\"}").getJSONObject("data");
    }

    /**
     * Posts JSON straight to the API, bypassing the app, and returns the parsed reply.
     * HttpURLConnection's getInputStream throws an IOException on an error status, which fails the
     * test.
     */
    private JSONObject post(String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(api.baseUrl() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Waits for the activity to start another one, then requires that one to be Main2Activity and
     * the login activity to be finishing.
     */
    private void assertOpensMain() {
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(Main2Activity.class.getName(), next.getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void registerSavesTheUserAndOpensMain() throws Exception {
        open(LoginActivity.class);
        tap(R.id.select_reg_btn);
        type(R.id.reg_account_edit, PHONE);
        tap(R.id.reg_get_code_btn);
        waitForView(R.id.code_edit);
        type(R.id.code_edit, api.sentCode(PHONE));
        waitForView(R.id.set_pswd_edit);

        type(R.id.set_pswd_edit, "12345"); // too short: refused before any request
        tap(R.id.set_pswd_complete_btn);
        // The dialog means the five-character password was refused on the device. The next attempt
        // with "secret123" is the one that reaches the API.
        assertTrue(ShownDialogs.shows("请输入6-20位密码"));
        type(R.id.set_pswd_edit, "secret123");
        tap(R.id.set_pswd_complete_btn);

        assertOpensMain();
        // Logging in directly returns the account's token and uid, and the test expects these to
        // equal what the app saved during registration.
        JSONObject user = post("user/accountLogin", "{\"phone\":\"" + PHONE + "\",\"password\":\"secret123\"}")
                .getJSONObject("data");
        assertEquals(user.getString("token"), PreferencesUtil.load("userToken"));
        assertEquals(user.getString("uid"), PreferencesUtil.load("userid"));
        assertEquals(PHONE, PreferencesUtil.load("account"));
    }

    @Test
    public void forgotPasswordSetsTheNewOneAndGoesBackToLogin() throws Exception {
        // The account is made on the API before the screen opens, so the forgot-password flow
        // finds an existing phone.
        registerOnApi("oldpass1");
        open(LoginActivity.class);
        tap(R.id.select_login_btn);
        tap(R.id.forget_pswd_text);
        type(R.id.forget_account_edit, PHONE);
        tap(R.id.forget_get_code_btn);
        waitForView(R.id.code_edit);
        type(R.id.code_edit, api.sentCode(PHONE));
        waitForView(R.id.set_pswd_edit);
        // The password screen shows the new-password title when reached from forgot-password
        // rather than from register.
        assertEquals("设置新密码", ((TextView) a.findViewById(R.id.pswd_text_view)).getText().toString());
        type(R.id.set_pswd_edit, "newpass1");
        tap(R.id.set_pswd_complete_btn);

        FragmentManager fm = ((LoginActivity) a).getSupportFragmentManager();
        // Completing the reset leaves exactly one back-stack entry, the LoginFragment.
        waitFor(() -> fm.getBackStackEntryCount() == 1);
        assertEquals(LoginFragment.class.getName(), fm.getBackStackEntryAt(0).getName());
        // An errno of "0" when logging in with the new password shows that the server stored the
        // reset.
        assertEquals("0", post("user/accountLogin", "{\"phone\":\"" + PHONE + "\",\"password\":\"newpass1\"}")
                .getString("errno"));
    }

    @Test
    public void loginRefusesAWrongPasswordThenSavesTheUser() throws Exception {
        JSONObject user = registerOnApi("secret123");
        open(LoginActivity.class);
        tap(R.id.select_login_btn);
        type(R.id.login_account_edit, PHONE);
        type(R.id.login_pswd_edit, "wrongpass");
        tap(R.id.login_btn);
        waitFor(() -> ShownDialogs.shows("账号或密码错误"));
        // Once the error dialog is shown, no activity has been started, so a failed login stays on
        // the screen.
        assertNull(shadowOf(a).peekNextStartedActivity());

        type(R.id.login_pswd_edit, "secret123");
        tap(R.id.login_btn);
        assertOpensMain();
        assertEquals(user.getString("token"), PreferencesUtil.load("userToken"));
        assertEquals(PHONE, PreferencesUtil.load("account"));
    }

    @Test
    public void inputMistakesShowAHintAndSendNothing() {
        open(LoginActivity.class);
        tap(R.id.select_reg_btn);
        tap(R.id.reg_get_code_btn);
        assertTrue(ShownDialogs.shows("请输入手机号"));
        type(R.id.reg_account_edit, "1380013800");
        tap(R.id.reg_get_code_btn);
        assertTrue(ShownDialogs.shows("请输入正确的手机号"));

        // Clears Robolectric's record of shown dialogs, so the checks that follow look only at
        // hints raised after this point.
        ShadowDialog.reset();
        tap(R.id.select_login_btn);
        tap(R.id.login_btn);
        assertTrue(ShownDialogs.shows("请输入手机号"));
        type(R.id.login_account_edit, "abc");
        tap(R.id.login_btn);
        assertTrue(ShownDialogs.shows("请输入正确的手机号"));
        type(R.id.login_account_edit, PHONE);
        // One password one character below the 6-character minimum and one character above the
        // 20-character maximum. The password itself is the assertion message.
        for (String password : new String[]{"12345", "123456789012345678901"}) {
            ShadowDialog.reset();
            type(R.id.login_pswd_edit, password);
            tap(R.id.login_btn);
            assertTrue(password, ShownDialogs.shows("请输入6-20位密码"));
        }

        ShadowDialog.reset();
        tap(R.id.forget_pswd_text);
        type(R.id.forget_account_edit, "12345");
        tap(R.id.forget_get_code_btn);
        assertTrue(ShownDialogs.shows("请输入正确的手机号"));
        // None of the taps above reached the API, so every check runs before a request is sent.
        assertTrue(api.requests().isEmpty());
    }

    /** Asks a code for a new account on the register screen and waits for the code screen. */
    private void toTheCodeScreen() {
        open(LoginActivity.class);
        tap(R.id.select_reg_btn);
        type(R.id.reg_account_edit, PHONE);
        tap(R.id.reg_get_code_btn);
        waitForView(R.id.code_edit);
    }

    private String resendText() {
        return ((Button) a.findViewById(R.id.resend_code_btn)).getText().toString();
    }

    @Test
    public void resendSendsAnotherCodeAndCountsFromSixtyAgain() throws Exception {
        toTheCodeScreen();
        // Reaches the private countDown field of InputCodeFragment by reflection. Renaming that
        // field breaks this test.
        Field countDown = InputCodeFragment.class.getDeclaredField("countDown");
        countDown.setAccessible(true);
        countDown.setInt(((LoginActivity) a).getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof InputCodeFragment).findFirst().get(), 0); // a minute has passed
        // With the count at zero, the next tick restores the plain "重新发送" label, which enables
        // resending.
        waitFor(() -> resendText().equals("重新发送"));
        tap(R.id.resend_code_btn);
        waitFor(() -> resendText().startsWith("重新发送("));
        // The resend restarts the countdown at 60 seconds.
        assertEquals("重新发送(60s)", resendText());
        // Two code requests in total: the first from the register screen and the one from the
        // resend.
        waitFor(() -> api.requests().stream().filter(r -> r.startsWith("POST user/sendCodeRequest")).count() == 2);
    }

    @Test
    public void leavingTheCodeScreenWithACountdownTickQueuedIsQuiet() throws Exception {
        toTheCodeScreen();
        // Pausing and stopping first, then sleeping past one second, leaves a countdown tick
        // queued on the main looper for the destroy and idle that follow.
        screen.pause().stop();
        Thread.sleep(1100); // the countdown's next tick waits on the main looper
        screen.destroy();
        // Set to null so that @After does not destroy the activity a second time. The test passes
        // if the queued tick runs after destroy without throwing.
        screen = null;
        idle();
    }

    @Test
    public void bindPhoneChecksTheCodeAsABinding() {
        open(BindPhoneActivity.class);
        type(R.id.reg_account_edit, PHONE);
        tap(R.id.reg_get_code_btn);
        waitForView(R.id.code_edit);
        String code = api.sentCode(PHONE);
        type(R.id.code_edit, code);
        // The second request is the code check. Its body holds the phone and the code just typed.
        waitFor(() -> api.requests().size() == 2);
        assertTrue(api.requests().get(1).startsWith("POST user/checkBindCode {\"phone\":\"" + PHONE + "\",\"code\":\"" + code));
        idle();
        assertNull(a.findViewById(R.id.set_pswd_edit)); // a binding ends at the code check
    }
}
