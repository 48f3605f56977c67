/*
 * Exercises the device security engine and its LoginModel wrapper under Robolectric: registering
 * accounts, getting verify codes, downloading keys, logging in and out, resetting passwords,
 * deleting keys and refusing bad input. The calls never return verify codes. codeFor reads them
 * back from log lines tagged SecurityEngine, so each flow must request a code before reading it.
 * activatedPhone chains getVerifyCode and activeIdentityAndDownload to give a test a ready,
 * logged-in account. newPhone keeps accounts distinct, because every test shares the engine
 * singleton.
 */
package com.velrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velrolor.api.SecEngineException;
import com.velrolor.auth.base.OlymApplication;
import com.velrolor.auth.model.LoginModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class DeviceSecurityEngineTest {

    /**
     * Shared password used both when accounts are created and when tests log in;
     * passwordIsResetByCode expects it to stop working after the reset.
     */
    static final String PASSWORD = "Pass1234";
    /**
     * Counter mixed into newPhone so two calls made within the same microsecond still give
     * different numbers.
     */
    private static final AtomicInteger SEQ = new AtomicInteger();
    private final Olym_Device_SecurityEngine device = Olym_Device_SecurityEngine.getInstance();
    private final LoginModel loginModel = new LoginModel();

    static String newPhone() {
        // Builds an 11-digit number: "137" plus the low eight decimal digits of microseconds plus
        // the counter, zero-padded; for example, a sum of 123456789 becomes 23456789, giving
        // 13723456789.
        return "137" + String.format("%08d", (System.nanoTime() / 1000 + SEQ.incrementAndGet()) % 100000000L);
    }

    /** the last code the stand-in sent to the account (its SMS/mail is the log) */
    static String codeFor(String account) {
        // Every matching line is scanned and the last one wins, so a resent code replaces an
        // earlier one; null is returned when no code was logged for the account. The ": " ending
        // the prefix keeps account 1371 from matching lines for 13712.
        String code = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SecurityEngine")) {
            if (item.msg.startsWith("verify code for " + account + ": ")) {
                code = item.msg.substring(item.msg.lastIndexOf(' ') + 1);
            }
        }
        return code;
    }

    /** a phone number registered, activated and logged in as the login screen does it */
    static String activatedPhone() throws SecEngineException {
        String phone = newPhone();
        Olym_Device_SecurityEngine device = Olym_Device_SecurityEngine.getInstance();
        // The code must be requested here before activation, because codeFor only sees log lines
        // already written.
        device.getVerifyCode(phone, PASSWORD);
        device.activeIdentityAndDownload(phone, PASSWORD, codeFor(phone));
        return phone;
    }

    /**
     * Passes only if call throws SecEngineException with exactly this message; a normal return
     * fails with "accepted", and any other exception propagates out of the test.
     */
    private static void assertRefused(String message, Call call) {
        try {
            call.run();
            fail("accepted");
        } catch (SecEngineException e) {
            assertEquals(message, e.getMessage());
        }
    }

    /**
     * Lets the test lambdas throw the checked SecEngineException, which Runnable would not allow.
     */
    interface Call {
        void run() throws SecEngineException;
    }

    @Test
    public void engineStartsAndKeepsTheDeviceHash() throws Exception {
        device.initSecurityEngine(RuntimeEnvironment.getApplication());
        device.initSecurityEngineWithNtls(RuntimeEnvironment.getApplication());
        loginModel.setIbcServer("https://127.0.0.1:8443");
        loginModel.setInternationalCode("86");
        loginModel.setDeviceId("866123456789012");
        // Expected value: lowercase hex of SHA-256 over the device id's UTF-8 bytes, two digits
        // per byte and 64 characters in all, which the assertion ties to setDeviceId.
        byte[] sha = MessageDigest.getInstance("SHA-256").digest("866123456789012".getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        for (byte b : sha) {
            hex.append(String.format("%02x", b));
        }
        assertEquals(hex.toString(), OlymApplication.getImeiSha256());
    }

    @Test
    public void phoneIsRegisteredActivatedAndReported() throws Exception {
        String phone = newPhone();
        // One account traced through its statuses: 1 before registration, 3 after
        // RegisterMailIdEx, 0 once its key is downloaded with the code that registration logged.
        assertEquals(1, loginModel.getMemberStatus(phone));
        SecurityEngine.getInstance().RegisterMailIdEx(phone, PASSWORD, "");
        assertEquals(3, loginModel.getMemberStatus(phone));
        loginModel.downloadMobileKey(phone, PASSWORD, codeFor(phone));
        assertEquals(0, loginModel.getMemberStatus(phone));
        assertTrue(loginModel.isUserExit(phone));
        loginModel.reportDeviceSerialInfo(phone, "9f86d081884c7d65");
    }

    @Test
    public void mailAccountDownloadsItsKeyWithTheMailedCode() throws Exception {
        String mail = "u" + newPhone() + "@example.com";
        loginModel.registerMail(mail, PASSWORD);
        assertEquals(0, loginModel.getMemberStatus(mail));
        // Registration alone puts no key on the device; the mail only appears in enumUsers after
        // downloadPrivateKey with the mailed code.
        assertFalse(Arrays.asList(device.enumUsers()).contains(mail));
        device.downloadPrivateKey(mail, PASSWORD, "", -1, 1, "", codeFor(mail));
        assertTrue(Arrays.asList(device.enumUsers()).contains(mail));
        assertTrue(device.isUserLogined(mail));
    }

    @Test
    public void loginStateFollowsLoginAndLogout() throws Exception {
        String first = activatedPhone();
        String second = activatedPhone();
        // Clears the login state that the two activatedPhone calls left behind.
        loginModel.logoutDevice();
        assertFalse(device.isUserLogined(first));
        loginModel.loginLocalDevice(first, PASSWORD);
        // The Multi variant logs second in beside first, while the plain loginLocalDevice below is
        // expected to leave only second logged in.
        loginModel.loginLocalDeviceMulti(second, PASSWORD);
        assertTrue(device.isUserLogined(first) && device.isUserLogined(second));
        loginModel.loginLocalDevice(second, PASSWORD);
        assertFalse(device.isUserLogined(first));
        // A logout through the UnionSign engine is expected to show in the device engine's login
        // state too.
        Olym_UnionSign_SecurityEngine.getInstance().logoutLocalDevice(second);
        assertFalse(device.isUserLogined(second));
    }

    @Test
    public void passwordIsResetByCode() throws Exception {
        final String phone = activatedPhone();
        loginModel.forgetPass(phone);
        loginModel.restPassword(phone, "NewPass99", codeFor(phone));
        // After the reset the old password is refused and only the new one logs in.
        assertRefused("密码错误", () -> loginModel.loginLocalDevice(phone, PASSWORD));
        loginModel.loginLocalDevice(phone, "NewPass99");
        assertTrue(device.isUserLogined(phone));
    }

    @Test
    public void deletedKeyIsGone() throws Exception {
        final String phone = activatedPhone();
        loginModel.deletePrivateKey(phone);
        assertFalse(loginModel.isUserExit(phone));
        assertFalse(device.isUserLogined(phone));
        assertRefused("本机没有该账号的密钥", () -> loginModel.loginLocalDevice(phone, PASSWORD));
    }

    @Test
    public void wrongCodeWrongPasswordAndUnknownAccountAreRefused() throws Exception {
        final String phone = newPhone();
        device.getVerifyCode(phone, PASSWORD);
        // Builds a code that surely differs from the real one: add one and wrap at a million, so
        // 999999 becomes 0, printed as 000000 by %06d.
        final String wrong = String.format("%06d", (Integer.parseInt(codeFor(phone)) + 1) % 1000000);
        assertRefused("验证码错误或已失效", () -> loginModel.downloadMobileKey(phone, PASSWORD, wrong));
        final String active = activatedPhone();
        assertRefused("密码错误", () -> loginModel.loginLocalDevice(active, "Wrong999"));
        // getVerifyCode checks the password as well, not only the login.
        assertRefused("密码错误", () -> loginModel.getVerifyCode(active, "Wrong999"));
        final String unknown = newPhone();
        assertRefused("账号不存在", () -> loginModel.loginLocalDevice(unknown, PASSWORD));
        assertRefused("账号不存在", () -> loginModel.forgetPass(unknown));
    }
}
