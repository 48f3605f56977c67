package com.velrolor.auth;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.velrolor.Olym_Device_SecurityEngine;
import com.velrolor.Olym_UnionSign_SecurityEngine;
import com.velrolor.auth.base.OlymApplication;
import com.velrolor.auth.bean.PrvKeySysncBean;
import com.velrolor.auth.bean.ScanGetJsonBean;
import com.velrolor.auth.presenter.LoginPresenter;
import com.velrolor.auth.utils.IpUtils;
import com.velrolor.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// the JDK HttpsServer of the stand-in needs the JDK TLS stack: Conscrypt as first provider breaks its EC setup
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class ScanLoginTest {
    /**
     * Shared by every account made here; the same value is passed again to doAutoLoginDevice and
     * loginLocalDeviceMultiEx below, so those logins match the registrations.
     */
    private static final String PASSWORD = "scan-pass-1";
    private StandInServer site;
    /**
     * Set only by setUpAccount, so it stays null in tests that do not call it.
     */
    private String account;

    @Before
    public void setUp() throws Exception {
        site = StandInServer.start();
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // the phone is on Wi-Fi 127.0.0.5/8, so the site's 127.0.0.1 address is the inner one
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.netmask = 0xff;
        shadowOf(wifi).setDhcpInfo(dhcp);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.5"));
        shadowOf(wifi).setConnectionInfo(info);
    }

    @After
    public void tearDown() {
        site.stop();
    }

    /** runs the main looper until cond holds (the pool's threads post back), 30 s at most */
    static void until(BooleanSupplier cond) throws InterruptedException {
        // The deadline is in wall-clock milliseconds, so 30000 is 30 s. Each round advances the
        // main looper by 100 ms so posted and delayed messages run, then checks the condition,
        // then sleeps 10 ms to give pool threads real time. Because the check comes after idling,
        // even a condition that already holds costs one idle step.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            if (cond.getAsBoolean()) return;
            Thread.sleep(10);
        }
        // On timeout the latest toast text, null if none was shown, goes into the message to show
        // what the app last told the user.
        throw new AssertionError("timed out " + ShadowToast.getTextOfLatestToast());
    }

    /** a registered account with its key, logged in, as the app's user */
    private void setUpAccount() throws Exception {
        account = PatternLockerTest.loginNewAccount(PASSWORD);
    }

    private String siteText() throws Exception {
        try (InputStream in = new URL(site.baseUrl() + StandInServer.SITE_QRCODE_PATH).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        }
    }

    /** waits until the newest started activity is of the expected class, and takes it */
    private static Intent next(Activity a, Class<?> expected) throws InterruptedException {
        // Peeks rather than takes, so a start of another class stays where getNextStartedActivity
        // would return it and the wait runs into the 30 s timeout instead of skipping it; only a
        // matching intent is removed and returned.
        until(() -> {
            Intent intent = shadowOf(a).peekNextStartedActivity();
            return intent != null && intent.getComponent().getClassName().equals(expected.getName());
        });
        return shadowOf(a).getNextStartedActivity();
    }

    private static String rand(String text) {
        // Takes the text between "rand=" and "&hashtype", so rand must come before hashtype in the
        // query: for "...rand=ab12&hashtype=..." the start is just past the five characters of
        // "rand=" and the result is "ab12".
        return text.substring(text.indexOf("rand=") + 5, text.indexOf("&hashtype"));
    }

    private static String[] urls(String text) {
        ScanGetJsonBean bean = new ScanGetJsonBean();
        // Runs the app's own URL parser on the QR text, with null as its second argument, and
        // splits the comma-joined url field; the tests use indexes 0 and 1, so the site must list
        // at least two addresses.
        bean.ParseFromURL(text, null);
        return bean.getUrl().split(",");
    }

    @Test
    public void scannedQrOpensSubmitWithSiteUrls() throws Exception {
        String text = siteText();
        MipcaActivityCapture capture = Robolectric.buildActivity(MipcaActivityCapture.class).setup().get();
        SurfaceView preview = capture.findViewById(R.id.preview_view);
        // The fake surface holder never reports creation by itself, so every callback the capture
        // screen registered is called by hand before its camera field is read below.
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(preview)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);

        // The camera comes from the activity's private field named camera, and its preview size
        // fixes the frame geometry.
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // the QR image as an NV21 frame: luminance plane, then neutral chroma
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height, size.height);
        // NV21 layout is width*height luma bytes followed by width*height/2 interleaved chroma
        // bytes; for a 640x480 preview that is 307200 + 153600 = 460800. Every byte starts at 128,
        // neutral chroma, and the loop then overwrites only the luma plane.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        // The QR is a square of side size.height in the left part of each row: a dark module gives
        // luminance 0, and everything else, including every column at x >= size.height, gives 255.
        for (int y = 0; y < size.height; y++)
            for (int x = 0; x < size.width; x++)
                frame[y * size.width + x] = x < size.height && qr.get(x, y) ? 0 : (byte) 255;
        // Delivers the frame through the preview callback the activity set on the camera, as one
        // real preview frame would arrive.
        shadowOf(camera).invokePreviewCallback(frame);

        Intent submit = next(capture, SubmitDataActivity.class);
        // Decoding the extra back and comparing url with the site's addresses re-joined by commas
        // checks that none was lost, added or reordered.
        ScanGetJsonBean bean = new Gson().fromJson(submit.getStringExtra(SubmitDataActivity.Submit_Data_String), ScanGetJsonBean.class);
        String[] siteUrls = urls(text);
        assertEquals(String.join(",", siteUrls), bean.getUrl());
        SubmitDataActivity s = Robolectric.buildActivity(SubmitDataActivity.class, submit).setup().get();
        ListView list = s.findViewById(R.id.submit_url_listview);
        assertEquals(siteUrls[1], list.getAdapter().getItem(0)); // the inner 127.0.0.1 address first
        assertEquals(siteUrls[0], list.getAdapter().getItem(1));

        // spaces after the commas and an entry that is no URI: the list still opens, inner address first
        JsonObject spaced = JsonParser.parseString(submit.getStringExtra(SubmitDataActivity.Submit_Data_String)).getAsJsonObject();
        // The first entry has a space in its host and cannot be parsed as a URI, and the others
        // carry a leading space; the asserts need the inner address at index 0 and the other site
        // address at index 2, leaving index 1 unchecked.
        spaced.addProperty("url", "https://no such host/login, " + siteUrls[0] + ", " + siteUrls[1]);
        submit.putExtra(SubmitDataActivity.Submit_Data_String, spaced.toString());
        list = Robolectric.buildActivity(SubmitDataActivity.class, submit).setup().get().findViewById(R.id.submit_url_listview);
        assertEquals(siteUrls[1], list.getAdapter().getItem(0));
        assertEquals(siteUrls[0], list.getAdapter().getItem(2));

        // Wi-Fi on but not connected: the phone's address comes from its interfaces, not 0.0.0.0
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE))
                .setConnectionInfo(ShadowWifiInfo.newInstance());
        assertNotEquals("0.0.0.0", IpUtils.getIpAddress(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void deepLinkReachesSubmitForSetUpAccount() throws Exception {
        setUpAccount();
        String text = siteText();
        // The QR text becomes the data Uri of a VIEW intent aimed at JumpsFromActivity, so the
        // chain below starts where a link opened from outside the app would.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(text));
        view.setClass(RuntimeEnvironment.getApplication(), JumpsFromActivity.class);
        JumpsFromActivity jump = Robolectric.buildActivity(JumpsFromActivity.class, view).setup().get();
        // Each screen is built from the intent its predecessor started, so the QR text must be
        // carried across JumpsFromActivity, StartPageActivity and MipcaActivityCapture with no
        // camera involved.
        StartPageActivity start = Robolectric.buildActivity(StartPageActivity.class, next(jump, StartPageActivity.class)).setup().get();
        MipcaActivityCapture capture = Robolectric.buildActivity(MipcaActivityCapture.class, next(start, MipcaActivityCapture.class)).setup().get();
        Intent submit = next(capture, SubmitDataActivity.class);
        ScanGetJsonBean bean = new Gson().fromJson(submit.getStringExtra(SubmitDataActivity.Submit_Data_String), ScanGetJsonBean.class);
        assertEquals(String.join(",", urls(text)), bean.getUrl());
        // rand must survive the whole chain unchanged, not just the url list.
        assertEquals(rand(text), bean.getRand());
    }

    /**
     * Skips the camera: the QR text goes in as the StartPageActivity.Uri extra, the capture screen
     * is expected to start SubmitDataActivity with it, and the submit button is clicked at once.
     * The screen is returned so the caller can wait for what it starts next: AuthCompleteActivity,
     * the pattern check or a toast.
     */
    private SubmitDataActivity submit(String text) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MipcaActivityCapture.class).putExtra(StartPageActivity.Uri, text);
        MipcaActivityCapture capture = Robolectric.buildActivity(MipcaActivityCapture.class, intent).setup().get();
        SubmitDataActivity s = Robolectric.buildActivity(SubmitDataActivity.class, next(capture, SubmitDataActivity.class)).setup().get();
        s.findViewById(R.id.submit_Button).performClick();
        return s;
    }

    @Test
    public void submitLoggedInAfterPatternOrBesideAnotherLoginIsAcceptedAndStaleRandRefused() throws Exception {
        // other is logged in first and account second, so at the first submit account is the
        // latest login; other is used again near the end to log in after account.
        String other = PatternLockerTest.loginNewAccount(PASSWORD);
        setUpAccount();
        String text = siteText();
        SubmitDataActivity s = submit(text);
        AuthCompleteActivity done = Robolectric.buildActivity(AuthCompleteActivity.class, next(s, AuthCompleteActivity.class)).setup().get();
        // The site records each answer as a line in its log, and the log's own text serves as the
        // failure message.
        assertTrue(site.siteLog().toString(), site.siteLog().contains("accepted " + account + " " + rand(text)));
        done.findViewById(R.id.auth_complete_button).performClick();
        next(done, MipcaActivityCapture.class);

        // the success logged the device out: the next submit asks for the pattern, which logs in again
        PatternLockerTest.setPattern(PatternLockerTest.PATTERN);
        // A pattern is stored first so the second submit has one to check.
        String text2 = siteText();
        SubmitDataActivity again = submit(text2);
        // The pattern screen is started for a result, so it is taken with
        // getNextStartedActivityForResult; its request code must be 257.
        ShadowActivity.IntentForResult verify = shadowOf(again).getNextStartedActivityForResult();
        assertEquals(257, verify.requestCode);
        PatternLockerActivity locker = Robolectric.buildActivity(PatternLockerActivity.class, verify.intent).setup().get();
        PatternLockerTest.draw(locker, PatternLockerTest.PATTERN);
        assertEquals(PatternLockerActivity.ResultCode, shadowOf(locker).getResultCode());
        // Robolectric does not pass the locker's result back to a separately built activity, so it
        // is handed to the submit screen by hand; only after that does the submit go on to the
        // site.
        shadowOf(again).receiveResult(verify.intent, shadowOf(locker).getResultCode(), null);
        next(again, AuthCompleteActivity.class);
        assertTrue(site.siteLog().contains("accepted " + account + " " + rand(text2)));

        // The success above logged the device out, so account is logged in again directly, without
        // the pattern screen, before the stale request below is sent.
        new LoginPresenter().doAutoLoginDevice(account, PASSWORD);
        // Only rand is swapped for one the site never issued; the site refuses it, and the toast
        // must carry the same reason that ends the refusal line in the log.
        submit(text.replace("rand=" + rand(text), "rand=0badc0de"));
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("登录请求已失效，请刷新二维码", ShadowToast.getTextOfLatestToast());
        assertTrue(site.siteLog().contains("refused " + account + " 0badc0de 登录请求已失效，请刷新二维码"));

        // a second identity logged in last: the answer for account is still signed with account's key
        Olym_Device_SecurityEngine.getInstance().loginLocalDeviceMultiEx(other, PASSWORD, "", -1);
        String text3 = siteText();
        SubmitDataActivity third = submit(text3);
        next(third, AuthCompleteActivity.class);
        // The site accepting the answer under account is what shows that account's key signed it,
        // even with other logged in last.
        assertTrue(site.siteLog().toString(), site.siteLog().contains("accepted " + account + " " + rand(text3)));
    }

    /** the sync request the screen's QR code shows, once shown: keyId and token */
    private static String[] syncRequest(QrCodeActivity q) throws Exception {
        ImageView image = q.findViewById(R.id.qr_code_imageview);
        // The image view's drawable stays null until the screen has set its QR, so this waits for
        // it.
        until(() -> image.getDrawable() != null);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // ZXing reads the bitmap's ARGB pixels as luminance, binarizes them and decodes the QR
        // back to the JSON the screen encoded.
        String json = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        PrvKeySysncBean bean = new Gson().fromJson(json, PrvKeySysncBean.class);
        assertEquals(OlymApplication.DeviceId, bean.getDestMachine());
        // destMachine must be this device; sm2PrvKey holds Base64 text whose decoded form is split
        // at ':' into keyId at index 0 and token at index 1.
        return new String(java.util.Base64.getDecoder().decode(bean.getSm2PrvKey())).split(":");
    }

    @Test
    public void keySyncQrDecodesToThisDeviceAndLeftScreenStopsPolling() throws Exception {
        setUpAccount();
        QrCodeActivity q = Robolectric.buildActivity(QrCodeActivity.class).setup().get();
        // The engine is given the token from the QR, as another device would after scanning it,
        // and the screen is expected to see the finished sync and finish itself.
        Olym_UnionSign_SecurityEngine.getInstance().downloadPrivateKeyWithToken(account, syncRequest(q)[1], "",
                Olym_UnionSign_SecurityEngine.UnionKeyType.SM2_PCS_KEY);
        until(q::isFinishing);

        // left with the system back key: its poll ends, and a later sync for it is not taken
        ActivityController<QrCodeActivity> left = Robolectric.buildActivity(QrCodeActivity.class).setup();
        // A second screen is left with the back key and then driven through pause, stop and
        // destroy, as leaving it would do.
        String[] request = syncRequest(left.get());
        left.get().onBackPressed();
        left.pause().stop().destroy();
        // Real-time waits of 1.5 s, rather than looper idling, give the screen's poll thread time
        // to run: first to notice the screen is gone, then, after the sync, to show that it no
        // longer takes it.
        Thread.sleep(1500);
        Olym_UnionSign_SecurityEngine.getInstance().downloadPrivateKeyWithToken(account, request[1], "",
                Olym_UnionSign_SecurityEngine.UnionKeyType.SM2_PCS_KEY);
        Thread.sleep(1500);
        // After that sync, the engine's entry for keyId must still name account.
        assertEquals(account, Olym_UnionSign_SecurityEngine.getInstance().getThresholdSyncPrivate(request[0]));
    }
}
