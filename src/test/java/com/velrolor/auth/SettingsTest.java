/*
 * Robolectric tests of the settings screen, a settings row view, and the About screen with its
 * update check against a StandInServer. Each test starts from a newly registered, logged-in
 * account made by PatternLockerTest. Only the update tests start the server, which the @After
 * method stops if the field still holds it. Started activities are read through nextStarted, and
 * the update check waits with ScanLoginTest.until for a new dialog or a toast.
 */
package com.velrolor.auth;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrolor.auth.constant.LockerType;
import com.velrolor.auth.helper.UserCenter;
import com.velrolor.auth.view.base.SettingLinearLayout;
import com.velrolor.standin.AppVersionHandler;
import com.velrolor.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private String account;
    private StandInServer server;

    @Before
    public void login() throws Exception {
        account = PatternLockerTest.loginNewAccount(PatternLockerTest.PASSWORD);
    }

    @After
    public void stopServer() {
        // aboutShowsVersionAndChecksUpdateAgainstServer stops the server itself and sets the field
        // to null, and this check relies on that to avoid a second stop.
        if (server != null) server.stop();
    }

    private static Intent nextStarted() {
        // Reads from the application's shadow, so starts made by any activity are seen there; it
        // gives null when no start is left to take.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void settingsShowAccountAndOpenPatternAboutAndExit() {
        SetActivity activity = Robolectric.buildActivity(SetActivity.class).setup().get();
        // The account row is found first, then the content text view inside it, since each setting
        // row holds its own view with that id.
        TextView content = activity.findViewById(R.id.persion_account_layout).findViewById(R.id.setting_content_textview);
        assertEquals(account, content.getText().toString());

        activity.findViewById(R.id.account_change_pass_layout).performClick();
        // With no pattern stored, a confirm dialog comes first, and confirming it opens the
        // pattern screen in SET mode; the default 0 would fail the compare if the extra were
        // missing.
        PatternLockerTest.confirmLatestDialog();
        Intent set = nextStarted();
        assertEquals(PatternLockerActivity.class.getName(), set.getComponent().getClassName());
        assertEquals(LockerType.SET.getValue(), set.getIntExtra(PatternLockerActivity.Setting_Type, 0));

        PatternLockerTest.setPattern(PatternLockerTest.PATTERN);
        // Once a pattern is stored, the same row opens the pattern screen in MODIFY mode with no
        // dialog in between.
        activity.findViewById(R.id.account_change_pass_layout).performClick();
        assertEquals(LockerType.MODIFY.getValue(), nextStarted().getIntExtra(PatternLockerActivity.Setting_Type, 0));

        activity.findViewById(R.id.person_update_version_layout).performClick();
        assertEquals(AboutUsActivity.class.getName(), nextStarted().getComponent().getClassName());

        activity.findViewById(R.id.account_exits).performClick();
        // Logging out also asks for confirmation; after it, the settings screen finishes and
        // LoginActivity starts.
        PatternLockerTest.confirmLatestDialog();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // Account and password are checked after PatternLockerTest.reload(), so they must be gone
        // from what reload leaves in UserCenter, not only from the screen.
        PatternLockerTest.reload();
        assertNull(UserCenter.getInstance().getUserAccount());
        assertNull(UserCenter.getInstance().getUserPassword());
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void settingItemWithoutHeaderImageKeepsTitleSizeAndTakesLayoutClicks() {
        // An empty attribute set means no header image is configured for the item.
        SettingLinearLayout item = new SettingLinearLayout(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build());
        TextView title = item.findViewById(R.id.setting_title_textview);
        assertEquals(RuntimeEnvironment.getApplication().getResources().getDimension(R.dimen.setting_item_title_size), title.getTextSize(), 0.5f);
        // A one-element array lets the lambda record the click.
        boolean[] clicked = {false};
        item.layoutOnclickListener(v -> clicked[0] = true);
        // performClick on the item itself must reach the listener set through
        // layoutOnclickListener.
        item.performClick();
        assertTrue(clicked[0]);
    }

    /** clicks the update row and waits for its answer: a new dialog or a toast */
    private void checkUpdate(AboutUsActivity activity) throws Exception {
        // The latest dialog is remembered and toasts are reset, so an old dialog or toast cannot
        // end the wait; a new dialog is told apart by identity.
        Dialog before = ShadowDialog.getLatestDialog();
        ShadowToast.reset();
        activity.findViewById(R.id.check_update_layout).performClick();
        ScanLoginTest.until(() -> ShadowDialog.getLatestDialog() != before || ShadowToast.getTextOfLatestToast() != null);
    }

    @Test
    public void updateCheckAnswersAfterKeySyncLeftWithBackKey() throws Exception {
        server = StandInServer.start();
        UserCenter.getInstance().setUserIbcServer(server.baseUrl());
        // 1.0.0 equals the version the About test expects the app to show, so the check must
        // answer that no update exists.
        AppVersionHandler.setNewestVersion("1.0.0");
        MipcaActivityCapture capture = Robolectric.buildActivity(MipcaActivityCapture.class).setup().get();
        // The key-sync screen is opened from the scanner's button, and the wait on its QR image
        // makes sure it is fully shown before it is left with the back key.
        capture.findViewById(R.id.button_qrcode).performClick();
        QrCodeActivity sync = Robolectric.buildActivity(QrCodeActivity.class, nextStarted()).setup().get();
        ImageView qr = sync.findViewById(R.id.qr_code_imageview);
        ScanLoginTest.until(() -> qr.getDrawable() != null);
        sync.onBackPressed();
        assertTrue(sync.isFinishing());
        try {
            // The update check runs after the sync screen was left, and it must still answer with
            // its toast.
            capture.findViewById(R.id.button_setting).performClick();
            SetActivity settings = Robolectric.buildActivity(SetActivity.class, nextStarted()).setup().get();
            settings.findViewById(R.id.person_update_version_layout).performClick();
            checkUpdate(Robolectric.buildActivity(AboutUsActivity.class, nextStarted()).setup().get());
            assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());
        } finally {
            // the toolbar button of the left screen ends its poll
            sync.findViewById(R.id.button_back).performClick();
        }
    }

    @Test
    public void aboutShowsVersionAndChecksUpdateAgainstServer() throws Exception {
        server = StandInServer.start();
        UserCenter.getInstance().setUserIbcServer(server.baseUrl());
        AboutUsActivity activity = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        // aboutAppTextview is read directly as a field; its text is the app's name and version on
        // two lines.
        assertEquals("扫码认证\n版本 1.0.0", activity.aboutAppTextview.getText().toString());

        AppVersionHandler.setNewestVersion("1.2.0");
        // 1.2.0 is newer than 1.0.0, so the check must show a dialog; its positive button must
        // open the APK URL built from the server base, the package name and the version.
        checkUpdate(activity);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets any start posted by the button's handler run before it is
        // read.
        ShadowLooper.idleMainLooper();
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(server.baseUrl() + "/download/com.velrolor.auth-1.2.0.apk", view.getDataString());

        AppVersionHandler.setNewestVersion("1.0.0");
        checkUpdate(activity);
        assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());

        // With the server stopped, the request fails; the field is set to null so the @After
        // method does not stop it twice.
        server.stop();
        server = null;
        checkUpdate(activity);
        assertEquals("检查更新失败", ShadowToast.getTextOfLatestToast());
    }
}
