/*
 * Checks which screen the splash StartPageActivity opens after its delay: the login screen when
 * nothing is saved, and the scanner once an account and password are saved in UserCenter and
 * loaded again.
 */
package com.velrolor.auth;

import android.content.Intent;

import com.velrolor.auth.helper.UserCenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartPageTest {

    private String launchAndWait() {
        StartPageActivity activity = Robolectric.buildActivity(StartPageActivity.class).setup().get();
        // Nothing has started after 1 s of looper time but something has after 2 s, so the splash
        // delay lies between the two; if nothing has started by then, next is null and the call
        // below throws.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next.getComponent().getClassName();
    }

    @Test
    public void splashOpensLoginWithNothingSavedAndScannerOnceAnAccountIsSaved() {
        assertEquals(LoginActivity.class.getName(), launchAndWait());

        UserCenter.getInstance().setUserAccount("13800000001");
        UserCenter.getInstance().setUserPassword("secret-1");
        UserCenter.getInstance().saveData();
        UserCenter.getInstance().loadData(org.robolectric.RuntimeEnvironment.getApplication());
        assertEquals(MipcaActivityCapture.class.getName(), launchAndWait());
    }
}
