/*
 * Runs the camera preview and decodes QR codes from it. The camera opens only once a surface
 * exists and camera permission is granted, from whichever of surfaceCreated, onResume or the
 * permission result sees both; onPause releases it. Frames arrive one at a time through a one-shot
 * callback, which is re-armed after each miss or rejected code. A code with the scan-login prefix
 * is parsed into ScanGetJsonBean, passed as JSON to SubmitDataActivity, and this screen closes.
 */
package com.velrolor.auth;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.velrolor.auth.base.CommonFunction;
import com.velrolor.auth.base.IActivity;
import com.velrolor.auth.base.OlymApplication;
import com.velrolor.auth.bean.ScanGetJsonBean;
import com.velrolor.auth.utils.ShowToast;

import java.io.IOException;
import java.util.Collections;

/**
 * 扫码主页面：相机预览帧交给zxing识别，扫码登录的内容解析后进入SubmitDataActivity。
 * StartPageActivity 带来的深链接（extra "uri"）按扫到的内容处理。
 */
public class MipcaActivityCapture extends BaseActivity implements IActivity, SurfaceHolder.Callback,
        Camera.PreviewCallback, View.OnClickListener {
    /**
     * 扫码登录内容的前缀，ScanGetJsonBean.ParseFromURL 跳过这20个字符
     */
    public static final String Scan_Login_Prefix = "velrolorauth://scan?";
    private static final int Camera_Permission = 1;
    private SurfaceView previewSurfaceView;
    private Camera camera;
    /**
     * Tracks whether the preview surface is alive. surfaceCreated sets it and surfaceDestroyed
     * clears it, and onResume and the permission result check it before opening the camera.
     */
    private boolean hasSurface;
    /**
     * One reader is reused for every frame. initData limits it to QR codes, and it is reset after
     * each attempt.
     */
    private MultiFormatReader multiFormatReader = new MultiFormatReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OlymApplication.addActivity(this);
        initView();
        initData();
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_capture);
        previewSurfaceView = (SurfaceView) findViewById(R.id.preview_view);
        TextView titleTextView = (TextView) findViewById(R.id.textview_title);
        titleTextView.setText(getResources().getString(R.string.capture_title_text));
        findViewById(R.id.button_setting).setOnClickListener(this);
        findViewById(R.id.button_qrcode).setOnClickListener(this);
    }

    @Override
    public void initData() {
        multiFormatReader.setHints(Collections.singletonMap(DecodeHintType.POSSIBLE_FORMATS,
                Collections.singletonList(BarcodeFormat.QR_CODE)));
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Asking for permission does not open the camera. onRequestPermissionsResult opens it
            // once permission is granted and the surface exists.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, Camera_Permission);
        }
        String uri = getIntent().getStringExtra(StartPageActivity.Uri);
        if (uri != null) {
            // A link from StartPageActivity takes the same path as a scanned code, so a link
            // without the login prefix only shows the refusal toast.
            handleDecode(uri);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_setting:
                CommonFunction.startActivity(this, SetActivity.class, true);
                break;
            case R.id.button_qrcode:
                startActivity(new Intent(this, QrCodeActivity.class));
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        SurfaceHolder surfaceHolder = previewSurfaceView.getHolder();
        if (hasSurface) {
            initCamera(surfaceHolder);
        } else {
            // With no surface yet, surfaceCreated opens the camera later.
            surfaceHolder.addCallback(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releasing here frees the camera for other apps; onResume reopens it if the surface is
        // still alive.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == Camera_Permission && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED && hasSurface) {
            initCamera(previewSurfaceView.getHolder());
        }
    }

    private void initCamera(SurfaceHolder surfaceHolder) {
        // Guards against opening the camera twice or without permission; all three callers rely on
        // this check.
        if (camera != null || ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            camera = Camera.open();
            camera.setPreviewDisplay(surfaceHolder);
            // Rotates only the on-screen preview for portrait use; the frames passed to
            // onPreviewFrame are not rotated.
            camera.setDisplayOrientation(90);
            // The one-shot callback delivers a single frame, so decoding never overlaps. Each miss
            // or rejected code asks for the next frame.
            camera.setOneShotPreviewCallback(this);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            // 相机被占用或不存在
            e.printStackTrace();
            ShowToast.show(this, getResources().getString(R.string.camera_open_error));
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Opens the camera only on the first creation after a destroy, so repeated callbacks do
        // not reopen it.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared so that the next onResume waits for surfaceCreated rather than using a dead
        // holder.
        hasSurface = false;
    }

    /**
     * 预览帧（NV21，前面是亮度数据）整帧识别；识别不到就再要下一帧
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The frame size comes from the camera parameters. The luminance source reads width x
        // height bytes from the start of the NV21 buffer, so 640 x 480 uses the first 307200
        // bytes.
        Camera.Size size = camera.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            String text = multiFormatReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))).getText();
            handleDecode(text);
        } catch (ReaderException e) {
            camera.setOneShotPreviewCallback(this);
        } finally {
            // Clears the reader's per-decode state whether or not a code was found.
            multiFormatReader.reset();
        }
    }

    /**
     * 扫码登录内容进入提交页面，其他内容提示后继续扫描
     */
    private void handleDecode(String text) {
        if (text.startsWith(Scan_Login_Prefix)) {
            ScanGetJsonBean scanGetJsonBean = new ScanGetJsonBean();
            // ParseFromURL fills the bean from the text after the prefix. The bean is sent as JSON
            // because SubmitDataActivity reads it back from a string extra.
            scanGetJsonBean.ParseFromURL(text, this);
            Intent intent = new Intent(this, SubmitDataActivity.class);
            intent.putExtra(SubmitDataActivity.Submit_Data_String, new Gson().toJson(scanGetJsonBean));
            startActivity(intent);
            // The scanner closes once a login code is handed over. No further frame is requested,
            // so the camera stays idle until onPause releases it.
            finish();
        } else {
            ShowToast.show(this, getResources().getString(R.string.scan_refuse_text));
            // camera is null when the text came from the deep link in initData, so in that case
            // nothing is re-armed.
            if (camera != null) {
                camera.setOneShotPreviewCallback(this);
            }
        }
    }
}
