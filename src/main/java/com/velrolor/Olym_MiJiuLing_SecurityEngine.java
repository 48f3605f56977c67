/*
 * Handles the scan-to-login step and a local key export. doAuthWithData reads the scanned JSON and
 * signs its rand with the given account's private key through the cipher engine. It hashes the
 * device id, adds the key type and a certificate if one exists, and POSTs this JSON to the listed
 * URLs in turn until one answers; the callback is then told success or failure. doProxyPost logs
 * an account into the local device and, when asked, exports its private key to a .pfx file on
 * external storage.
 */
package com.velrolor;

import android.os.Environment;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.velrolor.api.SecEngineException;
import com.velrolor.auth.utils.HttpRequest;
import com.velrolor.auth.bean.ScanAfterBean;
import com.velrolor.auth.bean.ScanGetJsonBean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 扫码登录（密久令）：对站点的随机数签名并回传，以及私钥下载
 */
public class Olym_MiJiuLing_SecurityEngine {
    public static String TAG = "Olym_MiJiuLing_SecurityEngine";
    private static Olym_MiJiuLing_SecurityEngine olymMiJiuLingSecurityEngine = null;

    /**
     * Results of doAuthWithData. Both methods are called on the thread that called doAuthWithData,
     * because nothing here switches threads.
     */
    public interface MijiuLingAuthCallBack {
        void doAuthSuccess();

        void doAuthFaile(String message);
    }

    public static Olym_MiJiuLing_SecurityEngine getInstance() {
        if (olymMiJiuLingSecurityEngine == null) {
            synchronized (Olym_MiJiuLing_SecurityEngine.class) {
                olymMiJiuLingSecurityEngine = new Olym_MiJiuLing_SecurityEngine();
            }
        }
        return olymMiJiuLingSecurityEngine;
    }

    /**
     * 用账号私钥签名扫码得到的rand，组装ScanAfterBean后POST到站点的url（逗号分隔，依次尝试），
     * 按站点返回的 {"code":0,"message":...} 回调。
     */
    public void doAuthWithData(String json, String account, String deviceId, MijiuLingAuthCallBack callBack) {
        Log.i(TAG, "doAuthWithData Method");
        Gson gson = new Gson();
        ScanGetJsonBean scanGetJsonBean = gson.fromJson(json, ScanGetJsonBean.class);
        String message;
        try {
            Olym_UnionSign_SecurityEngine unionSign = Olym_UnionSign_SecurityEngine.getInstance();
            // The key type is read before signing and sent back as keytype.
            String keyType = unionSign.getPrivateTypeStringAttribute(account);
            byte[] rand = scanGetJsonBean.getRand().getBytes("UTF-8");
            // 用account的私钥签名（flag 2：仅输出SIGNDATA），不是最后登录的账号
            byte[] signature = Olym_Cipher_SecurityEngine.getInstance().cryptSignHashDataEx2(account, rand, rand.length, 2, 0);
            byte[] did = deviceId.getBytes("UTF-8");
            ScanAfterBean scanAfterBean = new ScanAfterBean();
            scanAfterBean.setSid(account);
            scanAfterBean.setVer(scanGetJsonBean.getVer());
            scanAfterBean.setAlg("SM2");
            scanAfterBean.setRand(scanGetJsonBean.getRand());
            scanAfterBean.setResp(android.util.Base64.encodeToString(signature, android.util.Base64.NO_WRAP));
            scanAfterBean.setDid(deviceId);
            scanAfterBean.setHashtype(scanGetJsonBean.getHashtype());
            // hashtype为空时did按SM3计算，其他取值按java.security的摘要算法名计算
            byte[] didHash = "".equals(scanGetJsonBean.getHashtype()) || "SM3".equalsIgnoreCase(scanGetJsonBean.getHashtype())
                    ? Olym_Cipher_SecurityEngine.getInstance().GenHashData(did, did.length)
                    : java.security.MessageDigest.getInstance(scanGetJsonBean.getHashtype()).digest(did);
            // The signature and the did hash are both sent as Base64 with NO_WRAP, so neither
            // value carries line breaks inside the JSON.
            scanAfterBean.setDidhash(android.util.Base64.encodeToString(didHash, android.util.Base64.NO_WRAP));
            scanAfterBean.setKeytype(keyType);
            try {
                scanAfterBean.setCert(unionSign.getCertContent());
            } catch (SecEngineException e) {
                // 没有申请过证书的账号不带证书扩展信息
                Log.i(TAG, "doAuthWithData no certificate: " + e.getStatus());
            }
            String content = gson.toJson(scanAfterBean);
            // message stays null until a URL fails with IOException. After that it holds the most
            // recent such error, which is reported if no URL answers.
            message = null;
            for (String url : scanGetJsonBean.getUrl().trim().split("\\s*,\\s*")) {
                try {
                    JsonObject answer = gson.fromJson(new String(HttpRequest.post(url, content), "UTF-8"), JsonObject.class);
                    // A code of 0 counts as success. Any other code is reported as a refusal with
                    // the server's message, and no further URL is tried.
                    if (answer.get("code").getAsInt() == 0) {
                        callBack.doAuthSuccess();
                        return;
                    }
                    callBack.doAuthFaile(answer.get("message").getAsString());
                    return;
                } catch (IOException e) {
                    message = e.getMessage();
                }
            }
        } catch (SecurityEngineException e) {
            // Engine failures are rewrapped so the callback gets the readable text that
            // SecEngineException gives for the status.
            message = new SecEngineException(e.getStatus()).getMessage();
        } catch (Exception e) {
            // Any other failure, such as unparsable JSON, an unknown hashtype or a field missing
            // from the server answer, is reported by its toString.
            message = e.toString();
        }
        callBack.doAuthFaile(message);
    }

    /**
     * 用password登录uid的私钥；fromSDCard时导出到外部存储的 uid.pfx（同一口令保护）。返回引擎结果码（0为成功）。
     */
    public String doProxyPost(String uid, String password, boolean fromSDCard) throws IOException {
        try {
            Log.i(TAG, "doProxyPost Method");
            // A wrong password throws here and the method returns its status, so the export below
            // runs only after a successful login.
            SecurityEngine.getInstance().LoginLocalDevice(0, uid, password);
            if (fromSDCard) {
                File keyFile = new File(Environment.getExternalStorageDirectory(), uid + ".pfx");
                // 先打开一次目标文件：写不了时在这里抛 IOException
                new FileOutputStream(keyFile).close();
                // The same password is used both as the wrap-key bytes and as the password of the
                // exported file.
                byte[] wrapKey = password.getBytes("UTF-8");
                SecurityEngine.getInstance().ExportPrivateKeyData(uid, wrapKey, wrapKey.length, keyFile.getPath(), password);
            }
            // Returns "0" on success; otherwise it returns the engine status as a decimal string,
            // for example "-2002".
            return "0";
        } catch (SecurityEngineException e) {
            return String.valueOf(e.getStatus());
        }
    }
}
