/*
 * Tests the pattern-lock screen in its set, modify, close and verify modes by drawing cells of a
 * 3x3 grid with synthetic touches. Before each test a new account is registered, activated and
 * logged in directly through SecurityEngine, UserCenter and LoginPresenter, without the login
 * screens. Helpers open the activity with a mode and a first-time flag, draw cells and return the
 * message shown, and reload UserCenter from storage so the saved lock state is read back. Tests
 * chain these steps: set a pattern, reload, then open another mode to check it.
 */
package com.velrolor.auth;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.github.ihsg.patternlocker.PatternLockerView;
import com.velrolor.SecurityEngine;
import com.velrolor.auth.constant.LockerType;
import com.velrolor.auth.helper.UserCenter;
import com.velrolor.auth.presenter.LoginPresenter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Random;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PatternLockerTest {
    static final String PASSWORD = "Pass-1234";
    /**
     * Cells are numbered row by row from 0 to 8; this pattern is the top row, then down the right
     * column.
     */
    static final int[] PATTERN = {0, 1, 2, 5, 8};

    @Before
    public void login() throws Exception {
        loginNewAccount(PASSWORD);
    }

    /** registers and activates a new number in the engine and logs it in as the app's user */
    static String loginNewAccount(String password) throws Exception {
        // An eleven-digit number starting with 139, the last eight digits random and zero-padded.
        String account = "139" + String.format("%08d", new Random().nextInt(100000000));
        SecurityEngine engine = SecurityEngine.getInstance();
        engine.RegisterMailIdEx(account, password, "");
        String code = null;
        // The code is the text after the final space in the last matching log entry.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SecurityEngine")) {
            if (item.msg.startsWith("verify code for " + account + ": ")) code = item.msg.substring(item.msg.lastIndexOf(' ') + 1);
        }
        engine.ActiveIdentityAndDownloadEx(account, password, code, 1);
        UserCenter.getInstance().setUserAccount(account);
        UserCenter.getInstance().setUserPassword(password);
        // saveData stores account and password, so reload() later reads them back.
        UserCenter.getInstance().saveData();
        // Logs the device in with the same account and password, as the login screen would.
        new LoginPresenter().doAutoLoginDevice(account, password);
        return account;
    }

    static ActivityController<PatternLockerActivity> open(LockerType type, boolean first) {
        // Mode and first-time flag travel as the extras PatternLockerActivity reads.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PatternLockerActivity.class)
                .putExtra(PatternLockerActivity.Setting_Type, type.getValue())
                .putExtra(PatternLockerActivity.FirstSetFingerCode, first);
        return Robolectric.buildActivity(PatternLockerActivity.class, intent).setup();
    }

    /** Draws the cells by touch, then lets the view clear itself. Returns the message shown. */
    static String draw(PatternLockerActivity activity, int... cells) {
        PatternLockerView view = activity.patternLockerView;
        // A cell's centre: column c % 3 and row c / 3, each plus half a cell, so on a 300x300 view
        // cell 5 is at (250, 150).
        float w = view.getWidth() / 3f, h = view.getHeight() / 3f;
        long t = SystemClock.uptimeMillis();
        // Runs one step past the last cell: the extra step repeats the last cell as ACTION_UP, so
        // n cells give n + 1 events 50 ms apart.
        for (int i = 0; i <= cells.length; i++) {
            int c = cells[Math.min(i, cells.length - 1)];
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == cells.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, action, (c % 3 + 0.5f) * w, (c / 3 + 0.5f) * h, 0));
        }
        // Read before idling, since the two seconds of idling below let the view clear itself.
        String msg = activity.textMsg.getText().toString();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        return msg;
    }

    static void setPattern(int... cells) {
        PatternLockerActivity activity = open(LockerType.SET, false).get();
        // Set mode needs the same drawing twice; the activity finishes once the second matches.
        draw(activity, cells);
        draw(activity, cells);
        assertTrue(activity.isFinishing());
    }

    static void reload() {
        UserCenter.getInstance().loadData(RuntimeEnvironment.getApplication());
    }

    static Intent nextStarted(Activity activity) {
        // Reads the application's shadow, which reports the latest start made through the
        // application.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static void confirmLatestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's submit button confirms it; idling runs what the click posts.
        dialog.findViewById(R.id.dialog_submit).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void firstPatternRefusesThreeDotsSavesTwoMatchingDrawingsAndOpensScanner() {
        PatternLockerActivity activity = open(LockerType.SET, true).get();
        // On a first setup the toolbar back button asks with a dialog instead of leaving the
        // screen.
        activity.findViewById(R.id.toolbar_left_btn).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());
        ShadowDialog.getLatestDialog().dismiss();

        // Three cells are refused, and the stored password is still the plain one at that point.
        assertEquals("至少连接4个点，请重新绘制", draw(activity, 0, 1, 2));
        assertEquals(PASSWORD, UserCenter.getInstance().getUserPassword());
        assertEquals("请再次绘制解锁图案", draw(activity, PATTERN));
        assertEquals("解锁图案设置成功", draw(activity, PATTERN));
        assertEquals(MipcaActivityCapture.class.getName(), nextStarted(activity).getComponent().getClassName());

        // After reload the lock is on and the stored password no longer equals the plain one.
        reload();
        assertTrue(UserCenter.getInstance().isUserPatternLockerNeeded());
        assertNotEquals(PASSWORD, UserCenter.getInstance().getUserPassword());
        PatternLockerActivity verify = open(LockerType.VERIFY, false).get();
        assertEquals("验证成功", draw(verify, PATTERN));
        // A matching pattern in verify mode finishes with ResultCode.
        assertEquals(PatternLockerActivity.ResultCode, shadowOf(verify).getResultCode());
        assertTrue(verify.isFinishing());
    }

    @Test
    public void modifyChecksOldPatternThenSetsNewOneAndCloseTurnsLockOffUntilSetAgain() {
        setPattern(PATTERN);
        int[] newPattern = {6, 3, 0, 4, 8};
        PatternLockerActivity modify = open(LockerType.MODIFY, false).get();
        // In modify mode a wrong old pattern shows tries left, here four after the first miss.
        assertEquals("图案错误，还可以尝试4次", draw(modify, newPattern));
        assertEquals("请绘制新的解锁图案", draw(modify, PATTERN));
        // The new pattern is drawn twice, the second drawing confirming the first.
        draw(modify, newPattern);
        assertEquals("解锁图案设置成功", draw(modify, newPattern));
        assertTrue(modify.isFinishing());

        reload();
        PatternLockerActivity close = open(LockerType.CLOSE, false).get();
        // Close mode checks against the new pattern, so the old one is refused.
        assertTrue(draw(close, PATTERN).startsWith("图案错误"));
        assertEquals("验证成功", draw(close, newPattern));
        assertTrue(close.isFinishing());
        // After a successful close the lock is saved as off.
        reload();
        assertFalse(UserCenter.getInstance().isUserPatternLockerNeeded());

        // turned on again: the pattern set now is the one that unlocks
        setPattern(PATTERN);
        reload();
        assertTrue(UserCenter.getInstance().isUserPatternLockerNeeded());
        assertEquals("验证成功", draw(open(LockerType.VERIFY, false).get(), PATTERN));
    }

    @Test
    public void verifyLogsOutAfterFiveWrongPatternsAndOnForgotPattern() throws Exception {
        setPattern(PATTERN);
        PatternLockerActivity verify = open(LockerType.VERIFY, false).get();
        // Four cells are enough to pass the length check, so each drawing counts as a wrong
        // pattern.
        for (int i = 0; i < 4; i++) {
            draw(verify, 3, 4, 5, 6);
        }
        assertFalse(verify.isFinishing());
        // The fifth miss shows zero tries left, sends the user to LoginActivity and clears the
        // password.
        assertEquals("图案错误，还可以尝试0次", draw(verify, 3, 4, 5, 6));
        assertEquals(LoginActivity.class.getName(), nextStarted(verify).getComponent().getClassName());
        assertNull(UserCenter.getInstance().getUserPassword());

        // A new account is logged in, since the logout above cleared the user.
        loginNewAccount(PASSWORD);
        setPattern(PATTERN);
        verify = open(LockerType.VERIFY, false).get();
        // The forgot-pattern button asks for confirmation; confirming logs out and starts
        // LoginActivity.
        verify.findViewById(R.id.btn_clean).performClick();
        confirmLatestDialog();
        assertEquals(LoginActivity.class.getName(), nextStarted(verify).getComponent().getClassName());
        // After reload no account remains stored.
        reload();
        assertNull(UserCenter.getInstance().getUserAccount());
    }
}
