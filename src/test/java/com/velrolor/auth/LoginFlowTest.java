/*
 * Drives the auth activities end to end under Robolectric: registration, phone and mail login, the
 * SMS code step, password reset, server settings, the country picker, the wheel widget and refused
 * inputs. Network and engine work runs on worker threads that post back to the main looper, so
 * until() idles that looper and polls a condition for up to ten seconds. Verification codes are
 * read back from the SecurityEngine log tag instead of typed by hand. Screen hops are checked
 * through the next started Intent, which a test then passes to the next activity it builds.
 */
package com.velrolor.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velrolor.auth.constant.OlymConstant;
import com.velrolor.auth.helper.UserCenter;
import com.velrolor.auth.utils.PreferenceUtil;
import com.velrolor.auth.view.wheelview.WheelAdapter;
import com.velrolor.auth.view.wheelview.WheelView;
import com.velrolor.standin.IbcServiceHandler;
import com.velrolor.standin.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {
    /**
     * One password shared by register and login, so an account registered in a test can log in
     * with it.
     */
    private static final String PASSWORD = "passw0rd-1";

    /** the app starts at its splash, which sets up the engine and the device serial */
    @Before
    public void launch() {
        // Runs before every test, so each starts after the splash activity's setup has run.
        Robolectric.buildActivity(StartPageActivity.class).setup();
    }

    /** Runs the main looper until cond holds (the pool's threads post back). */
    private static void until(BooleanSupplier cond) throws InterruptedException {
        // A ten-second wall-clock deadline; when it passes the test fails with "timed out" instead
        // of hanging.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Idling first lets callbacks posted by worker threads run before the condition is
            // read; the short sleep gives those threads time to post more.
            ShadowLooper.idleMainLooper();
            if (cond.getAsBoolean()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    private static String newPhone() {
        // Pads a number below 100000000 to eight digits, e.g. 4821 gives 13900004821, so each run
        // uses an eleven-digit number that is unlikely to be registered already.
        return "139" + String.format("%08d", new Random().nextInt(100000000));
    }

    /** the verification code the engine stand-in sent, read from its log */
    private static String codeFor(String account) {
        String code = null;
        // Keeps the last matching entry, so after a resend the newest code wins; the code is the
        // text after the final space, and null is returned if nothing was logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SecurityEngine")) {
            if (item.msg.startsWith("verify code for " + account + ": ")) {
                code = item.msg.substring(item.msg.lastIndexOf(' ') + 1);
            }
        }
        return code;
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void click(Activity a, int id) {
        // performClick runs the click listener at once on the test thread; results posted from
        // worker threads still need until().
        a.findViewById(id).performClick();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static String next(Activity a) {
        // peek leaves the Intent queued, so a test can still take it with getNextStartedActivity;
        // null means nothing was started yet.
        Intent intent = shadowOf(a).peekNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private RegisterAccountActivity register(String phone) throws InterruptedException {
        // setup takes the activity through create, start and resume, so its views are ready to be
        // filled.
        RegisterAccountActivity a = Robolectric.buildActivity(RegisterAccountActivity.class).setup().get();
        type(a, R.id.rg_mobilephone_number, phone);
        type(a, R.id.rg_enter_newpassword, PASSWORD);
        click(a, R.id.rg_button_get_code);
        Button getCode = a.findViewById(R.id.rg_button_get_code);
        // The code button text ending in " S" and a logged code for this phone both have to appear
        // before the code can be typed.
        until(() -> getCode.getText().toString().endsWith(" S") && codeFor(phone) != null);
        type(a, R.id.rg_enter_code, codeFor(phone));
        click(a, R.id.rg_confirm);
        // Registration counts as done only once the activity finishes itself.
        until(a::isFinishing);
        return a;
    }

    /**
     * Does not wait for the outcome; callers poll with until(), except where a refusal is shown at
     * once.
     */
    private LoginActivity login(String account, String password) {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(a, R.id.edit_account, account);
        type(a, R.id.edit_password, password);
        click(a, R.id.login_button);
        return a;
    }

    @Test
    public void registerPhoneThenSameNumberOffersLogin() throws Exception {
        String phone = newPhone();
        register(phone);

        RegisterAccountActivity again = Robolectric.buildActivity(RegisterAccountActivity.class).setup().get();
        type(again, R.id.rg_mobilephone_number, phone);
        type(again, R.id.rg_enter_newpassword, PASSWORD);
        click(again, R.id.rg_button_get_code);
        // Requesting a code for a number already registered shows an alert instead of sending a
        // code.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the positive button run before the started Intent is read.
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(again).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        // Building LoginActivity with that Intent must prefill the account field with the
        // registered number.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        assertEquals(phone, ((EditText) login.findViewById(R.id.edit_account)).getText().toString());
    }

    @Test
    public void phoneLoginGoesThroughSmsStepToFirstPattern() throws Exception {
        String phone = newPhone();
        register(phone);
        LoginActivity a = login(phone, PASSWORD);
        // Even after the password check passes, a phone login goes to RegisterActivity for the SMS
        // code.
        until(() -> next(a) != null);
        Intent sms = shadowOf(a).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), sms.getComponent().getClassName());

        RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class, sms).setup().get();
        Button resend = r.findViewById(R.id.register_get_code);
        // Waits for the button text to end in " S", then records the code so the resend can be
        // told apart from it.
        until(() -> resend.getText().toString().endsWith(" S"));
        String first = codeFor(phone);
        resend.performClick();
        // Polls until the log shows a different code, so the code typed below is the newest one.
        until(() -> !first.equals(codeFor(phone)));
        type(r, R.id.edit_code, codeFor(phone));
        click(r, R.id.valid_code_button);
        until(() -> next(r) != null);
        Intent pattern = shadowOf(r).getNextStartedActivity();
        assertEquals(PatternLockerActivity.class.getName(), pattern.getComponent().getClassName());
        // The first_set_finger_code extra must be true on the way to the pattern screen after the
        // SMS step.
        assertTrue(pattern.getBooleanExtra("first_set_finger_code", false));
    }

    @Test
    public void emailLoginDownloadsKeyAndIbcKeyTypeDecidesUnionSigning() throws Exception {
        // The server is stopped in the finally block even when an assertion fails.
        StandInServer server = StandInServer.start();
        try {
            String mail = "u" + newPhone() + "@example.org";
            // Login for this test talks to the local server through the IBC server kept by
            // UserCenter.
            UserCenter.getInstance().setUserIbcServer(server.baseUrl());
            // a new mail account is registered and confirmed with the mailed code
            LoginActivity first = login(mail, PASSWORD);
            // A new mail account first goes to RegisterActivity, where the code logged for the
            // mail address confirms it.
            until(() -> next(first) != null);
            RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class,
                    shadowOf(first).getNextStartedActivity()).setup().get();
            type(r, R.id.edit_code, codeFor(mail));
            click(r, R.id.valid_code_button);
            until(() -> next(r) != null);
            // Takes the started Intent off the queue without checking it.
            shadowOf(r).getNextStartedActivity();

            // The confirmed account now goes straight to the pattern screen, with union signing
            // off and the account saved in preferences.
            LoginActivity plain = login(mail, PASSWORD);
            until(() -> next(plain) != null);
            assertEquals(PatternLockerActivity.class.getName(), shadowOf(plain).getNextStartedActivity().getComponent().getClassName());
            assertFalse(UserCenter.getInstance().isNeedUnionSign());
            assertEquals(mail, PreferenceUtil.getPreference(plain)
                    .getString(OlymConstant.Share_Preference_Login_User_Account));

            IbcServiceHandler.setAccount(mail, 1, "http://127.0.0.1:9");
            LoginActivity union = login(mail, PASSWORD);
            until(() -> next(union) != null);
            // next() only peeks, so the same Intent was just seen by until().
            assertEquals(PatternLockerActivity.class.getName(), next(union));
            assertTrue(UserCenter.getInstance().isNeedUnionSign());
            assertEquals("https://127.0.0.1:9", UserCenter.getInstance().getUserSignServer());
        } finally {
            server.stop();
        }
    }

    @Test
    public void forgotPasswordResetsAndNewPasswordLogsIn() throws Exception {
        String phone = newPhone();
        register(phone);
        ForgetPasswordActivity f = Robolectric.buildActivity(ForgetPasswordActivity.class).setup().get();
        type(f, R.id.account_number, phone);
        // The next button leads to RestPasswordActivity for a reset code.
        click(f, R.id.next_button);
        until(() -> next(f) != null);
        Intent reset = shadowOf(f).getNextStartedActivity();
        assertEquals(RestPasswordActivity.class.getName(), reset.getComponent().getClassName());

        RestPasswordActivity r = Robolectric.buildActivity(RestPasswordActivity.class, reset).setup().get();
        // The newest code logged for the phone is the one the reset step accepts.
        type(r, R.id.enter_code, codeFor(phone));
        type(r, R.id.enter_newpassword, "newpass-22");
        click(r, R.id.confirm);
        until(r::isFinishing);
        // Success shows the reset toast and finishes with RESULT_OK for the caller.
        assertEquals(str(R.string.password_reset_success), toast());
        assertEquals(Activity.RESULT_OK, shadowOf(r).getResultCode());

        LoginActivity a = login(phone, "newpass-22");
        until(() -> next(a) != null);
        // Reaching the SMS step with the new password shows it was accepted; a refused password
        // starts nothing.
        assertEquals(RegisterActivity.class.getName(), next(a));
    }

    @Test
    public void serverSettingsKeptByUserCenter() {
        ServerConfigActivity a = Robolectric.buildActivity(ServerConfigActivity.class).setup().get();
        type(a, R.id.edit_ibc_server_edittext, "ibc.example.org:8443");
        type(a, R.id.edit_verify_sign_server_edittext, "sign.example.org");
        click(a, R.id.confirm);
        // Confirming finishes at once, so no polling is needed here.
        assertTrue(a.isFinishing());
        assertEquals("https://ibc.example.org:8443", UserCenter.getInstance().getUserIbcServer());
        assertEquals("https://sign.example.org", UserCenter.getInstance().getUserSignServer());
    }

    @Test
    public void chosenCountryCodeReachesLogin() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.country_code_button);
        // The country button starts CountryActivity; its result comes back only when receiveResult
        // passes it to LoginActivity.
        Intent pick = shadowOf(login).getNextStartedActivity();
        CountryActivity c = Robolectric.buildActivity(CountryActivity.class, pick).setup().get();
        ListView list = c.findViewById(R.id.country_code_listView);
        // Clicking row 1 selects +852 and finishes the picker.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertTrue(c.isFinishing());
        shadowOf(login).receiveResult(pick, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        assertEquals("+852", ((TextView) login.findViewById(R.id.country_code_button)).getText().toString());

        // with the key server host the code is cleared in the engine, and the button still shows it
        ServerConfigActivity s = Robolectric.buildActivity(ServerConfigActivity.class).setup().get();
        type(s, R.id.edit_ibc_server_edittext, "www.keyserver.example");
        type(s, R.id.edit_verify_sign_server_edittext, "sign.example.org");
        click(s, R.id.confirm);
        // The same LoginActivity is used again after the server change.
        click(login, R.id.country_code_button);
        Intent again = shadowOf(login).getNextStartedActivity();
        CountryActivity c2 = Robolectric.buildActivity(CountryActivity.class, again).setup().get();
        ListView list2 = c2.findViewById(R.id.country_code_listView);
        // Row 2 this time, so the button must move on to +853.
        list2.performItemClick(list2.getAdapter().getView(2, null, list2), 2, 2);
        shadowOf(login).receiveResult(again, shadowOf(c2).getResultCode(), shadowOf(c2).getResultIntent());
        assertEquals("+853", ((TextView) login.findViewById(R.id.country_code_button)).getText().toString());
    }

    @Test
    public void wheelFlingSettlesOnAnItem() throws Exception {
        WheelView wheel = new WheelView(RuntimeEnvironment.getApplication());
        wheel.setAdapter(new WheelAdapter<String>() {
            public int getItemsCount() { return 20; }
            public String getItem(int index) { return "item " + index; }
            // substring(5) skips the five characters of "item ", e.g. "item 7" gives 7.
            public int indexOf(String o) { return Integer.parseInt(o.substring(5)); }
        });
        wheel.setCyclic(false);
        // An array so the listener lambda can write it; -1 means no selection reported yet.
        int[] selected = {-1};
        wheel.setOnItemSelectedListener(index -> selected[0] = index);
        long t = SystemClock.uptimeMillis();
        // Four points 10 ms apart moving up by 180 px in total: down at 600, moves at 560 and 500,
        // up at 420.
        float[] ys = {600, 560, 500, 420};
        for (int i = 0; i < ys.length; i++) {
            // First event is a down, last an up, and those between are moves.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            wheel.onTouchEvent(MotionEvent.obtain(t, t + i * 10, action, 100, ys[i], 0));
        }
        // The selection is reported only once the wheel has settled, which happens on the looper,
        // so it is polled.
        until(() -> selected[0] >= 0);
        // The upward drag must move the wheel off item 0, and the reported item must be the
        // current one.
        assertTrue(selected[0] > 0);
        assertEquals(selected[0], wheel.getCurrentItem());
    }

    @Test
    public void refusals() throws Exception {
        PreferenceUtil prefs = PreferenceUtil.getPreference(RuntimeEnvironment.getApplication());
        // empty fields
        LoginActivity empty = login("", "");
        // Empty fields are refused at once with a toast, and no activity is started.
        assertEquals(str(R.string.login_account_password_not_null), toast());
        assertNull(next(empty));
        // the account field left empty gets its label back
        EditText accountField = empty.findViewById(R.id.edit_account);
        // Moving focus from the empty account field to the password field must leave the account
        // hint as the field's label.
        accountField.requestFocus();
        empty.findViewById(R.id.edit_password).requestFocus();
        assertEquals(str(R.string.login_account_hint), ((FloatLabelLayout) accountField.getParent()).getLabel().getText().toString());

        // wrong password
        String phone = newPhone();
        // The account must exist, so the refusal below comes from the password alone.
        register(phone);
        // Clears earlier toasts so until() waits for a toast from this login, not from before.
        ShadowToast.reset();
        LoginActivity wrong = login(phone, "not-the-password");
        until(() -> toast() != null);
        assertNull(next(wrong));

        // wrong code at the SMS step
        LoginActivity right = login(phone, PASSWORD);
        until(() -> next(right) != null);
        RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class,
                shadowOf(right).getNextStartedActivity()).setup().get();
        ShadowToast.reset();
        // Chooses a code that surely differs from the logged one: 000000, or 111111 if 000000
        // happens to be the real code.
        type(r, R.id.edit_code, "000000".equals(codeFor(phone)) ? "111111" : "000000");
        click(r, R.id.valid_code_button);
        until(() -> toast() != null);
        assertNull(next(r));
        // A refused code must leave no login account saved in preferences.
        assertNull(prefs.getString(OlymConstant.Share_Preference_Login_User_Account));

        // empty IBC server
        String before = UserCenter.getInstance().getUserIbcServer();
        // The IBC server kept before is compared below to show an empty entry changes nothing.
        ServerConfigActivity s = Robolectric.buildActivity(ServerConfigActivity.class).setup().get();
        type(s, R.id.edit_ibc_server_edittext, "");
        type(s, R.id.edit_verify_sign_server_edittext, "sign.example.org");
        click(s, R.id.confirm);
        // Runs posted work so the toast from the refused confirm is shown before it is read.
        ShadowLooper.idleMainLooper();
        assertEquals(str(R.string.server_config_no_empty), toast());
        assertFalse(s.isFinishing());
        assertEquals(before, UserCenter.getInstance().getUserIbcServer());
    }
}
