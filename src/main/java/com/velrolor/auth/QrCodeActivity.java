/*
 * Shows a QR code carrying threshold sync info for a freshly generated random key id. It then
 * polls the security engine once a second until the sync private key for that id can be read, and
 * closes itself when it can. onCreate creates keyId and starts createQRCode on a background pool.
 * The bitmap is set on the UI thread, which then starts the polling task. The volatile
 * isContinueCheck flag is shared between the UI thread and the poller; the back button and
 * onDestroy clear it to stop the polling.
 */
package com.velrolor.auth;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mining.app.zxing.encoding.EncodingHandler;
import com.velrolor.Olym_UnionSign_SecurityEngine;
import com.velrolor.SecurityEngine;
import com.velrolor.SecurityEngineException;
import com.velrolor.auth.base.OlymApplication;
import com.velrolor.auth.bean.PrvKeySysncBean;
import com.velrolor.auth.cipher.CryptUtils;
import com.velrolor.auth.utils.Base64;
import com.velrolor.auth.utils.ThreadPoolUtils;

public class QrCodeActivity extends BaseActivity implements View.OnClickListener {

    private ImageView qrCodeImageView;
    private TextView qrCodeTextView;

    /**
     * A random 16-character id set in onCreate that ties the QR payload to the later
     * getThresholdSyncPrivate lookup.
     */
    private String keyId = ""; //对应私钥。

    /**
     * volatile because the UI thread writes it while the pool thread reads it in the polling loop.
     */
    private volatile boolean isContinueCheck = true;//检查是否导出成功。
    private String loginUrl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code);

        // Must be set before createQRCode, which reads it on another thread.
        keyId = CryptUtils.getStringRandom(16);
        qrCodeImageView = (ImageView) findViewById(R.id.qr_code_imageview);
        qrCodeTextView = (TextView) findViewById(R.id.qr_code_textview);

        TextView titleTextView = (TextView) findViewById(R.id.textview_title);
        titleTextView.setText(getResources().getString(R.string.person_sysc_prvkey_text));

        Button backBut = (Button) findViewById(R.id.button_back);
        backBut.setVisibility(View.VISIBLE);
        backBut.setOnClickListener(this);

        String appName = getResources().getString(R.string.app_name);
        String qacodeStr = String.format(getResources().getString(R.string.qr_code_text), appName);
        qrCodeTextView.setText(qacodeStr);

        loginUrl = getIntent().getStringExtra("stUri");

        createQRCode();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.button_back) { //关闭。
            // Stop the poll before finishing so no further engine reads run.
            isContinueCheck = false;
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Leaving by the system back key or any other way also ends the polling loop.
        isContinueCheck = false;
        super.onDestroy();
    }

    private void createQRCode() {
        ThreadPoolUtils.getInstance().runAsync(new Runnable() {
            @Override
            public void run() {
                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                // The QR code is a square half the screen width, e.g. 1080 px wide gives 540×540
                // px.
                int width = wm.getDefaultDisplay().getWidth();
                Bitmap QR_logo = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
                String deviceId = OlymApplication.DeviceId;
                try {
                    byte[] syncInfo = Olym_UnionSign_SecurityEngine.getInstance().getThresholdSyncInfo(keyId);
                    String base64string = Base64.encode(syncInfo, syncInfo.length);
                    PrvKeySysncBean prvKeySysncBean = new PrvKeySysncBean();
                    prvKeySysncBean.setSm2PrvKey(base64string);
                    prvKeySysncBean.setDestMachine(deviceId);

                    Gson gson = new GsonBuilder().disableHtmlEscaping().create();
                    final Bitmap bitmap = EncodingHandler.createQRCode(gson.toJson(prvKeySysncBean), width / 2, width / 2, QR_logo);

                    // If the bitmap is null, nothing is shown and polling never starts.
                    if (bitmap != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                qrCodeImageView.setImageBitmap(bitmap);
                                // Polling starts only after the code is on screen.
                                checkIsPrvKeyExitSuccess();
                            }
                        });
                    }
                } catch (SecurityEngineException e) {
                    // An engine failure is only logged, leaving no QR code and no polling.
                    e.printStackTrace();
                }
            }
        });
    }

    private void checkIsPrvKeyExitSuccess() { //检查是否导出密钥。
        ThreadPoolUtils.getInstance().runAsync(new Runnable() {
            @Override
            public void run() {
                // Loops until a read succeeds or the flag is cleared; each failed read throws
                // SecurityEngineException, is logged, and is followed by a one-second wait.
                while (isContinueCheck) {
                    try {
                        // Logs in to the local device before every read attempt.
                        SecurityEngine.getInstance().LoginLocalDevice(1, "", "");
                        String syncPrivate = Olym_UnionSign_SecurityEngine.getInstance().getThresholdSyncPrivate(keyId);
                        String keyType = SecurityEngine.getInstance().GetPrivateStringAttribute(syncPrivate, 5); //获取私钥属性attrId=5

                        Olym_UnionSign_SecurityEngine.UnionKeyType unionKeyType;

                        //用上面获取到的值对比UnionKeyType中的各个枚举
                        if (keyType.equals("1")) {
                            unionKeyType = Olym_UnionSign_SecurityEngine.UnionKeyType.SM9_LITE_KEY;
                        } else if (keyType.equals("2")) {
                            unionKeyType = Olym_UnionSign_SecurityEngine.UnionKeyType.SM9_PCS_KEY;
                        } else if (keyType.equals("4")) {
                            unionKeyType = Olym_UnionSign_SecurityEngine.UnionKeyType.SM2_PCS_KEY;
                        }

                        // finish must run on the UI thread because this loop runs on a pool
                        // thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        });

                        // Cleared here as well, so the later clear in onDestroy only repeats it.
                        isContinueCheck = false;

                        break;
                    } catch (SecurityEngineException e) {
                        e.printStackTrace();
                    }

                    try {
                        // Waits one second between attempts; an interruption is only logged, so
                        // the loop goes on.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
