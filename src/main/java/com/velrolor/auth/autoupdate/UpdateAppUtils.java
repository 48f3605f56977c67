/*
 * Checks for a newer app version on a pool thread. It posts the package name to the user's IBC
 * server address plus the version path and requires respCode 1. It then stores the reported
 * version, download URL and check time in preferences and compares that version with the installed
 * one. A newer version opens a dialog on the UI thread whose download button opens the URL. An
 * equal or older version gives an up-to-date toast, and any exception gives a check-failed toast.
 */
package com.velrolor.auth.autoupdate;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Log;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.velrolor.auth.R;
import com.velrolor.auth.constant.OlymConstant;
import com.velrolor.auth.helper.HttpRequestHelper;
import com.velrolor.auth.helper.UserCenter;
import com.velrolor.auth.utils.ResourceUtils;
import com.velrolor.auth.utils.ShowToast;
import com.velrolor.auth.utils.SpTools;
import com.velrolor.auth.utils.ThreadPoolUtils;
import com.velrolor.auth.view.dialog.OlymDialog;

import org.json.JSONObject;

/**
 * 检查新版本：向IBC服务器查询最新版本，有新版本时提示下载
 */
public class UpdateAppUtils {
    private static final String TAG = "UpdateAppUtils";
    public static final String App_Version_SubURL = "/restfulApi/MyIBC/getAppVersion";

    public static void checkAppNewVersion(final Activity activity) {
        Log.i(TAG, "checkAppNewVersion Method");
        // The server address is read on the calling thread, at the moment of the call, not when
        // the request runs.
        final String url = UserCenter.getInstance().getUserIbcServer() + App_Version_SubURL;
        ThreadPoolUtils.getInstance().runAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject request = new JSONObject();
                    request.put("packageName", activity.getPackageName());
                    JSONObject answer = new JSONObject(HttpRequestHelper.doPost(url, request.toString()));
                    // Any code other than 1 becomes an exception, so it ends in the same failure
                    // toast as network or JSON errors.
                    if (answer.getInt("respCode") != 1) {
                        throw new IllegalStateException("respCode " + answer.getInt("respCode"));
                    }
                    final String newVersion = answer.getString("versionName");
                    final String downloadUrl = answer.getString("downloadUrl");
                    String current = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
                    // Saved before the comparison, so these values are stored even if a version
                    // string later fails to parse.
                    SpTools.putString(activity, OlymConstant.Share_Default_Config_APP_Version, newVersion);
                    SpTools.putString(activity, OlymConstant.Share_New_Version_APP_Path_String, downloadUrl);
                    SpTools.putString(activity, OlymConstant.Share_Preference_Last_Check_App_Time_String,
                            String.valueOf(System.currentTimeMillis()));
                    // Only a strictly greater server version shows the dialog.
                    if (compareVersion(newVersion, current) > 0) {
                        // The dialog must be built on the UI thread, so it is posted there from
                        // the pool thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showUpdateDialog(activity, newVersion, downloadUrl);
                            }
                        });
                    } else {
                        ShowToast.show(activity, ResourceUtils.getString(R.string.update_is_newest_string));
                    }
                } catch (Exception e) {
                    Log.e(TAG, "checkAppNewVersion Method: " + e);
                    ShowToast.show(activity, ResourceUtils.getString(R.string.update_check_failed_string));
                }
            }
        });
    }

    /**
     * The cancel button has no callback. The download button dismisses the dialog and sends an
     * ACTION_VIEW intent for downloadUrl, which the system hands to an app able to open it.
     */
    private static void showUpdateDialog(final Activity activity, String newVersion, final String downloadUrl) {
        OlymDialog.showMessageDialog(activity, ResourceUtils.getString(R.string.check_update_text),
                String.format(ResourceUtils.getString(R.string.update_new_version_string), newVersion), true,
                ResourceUtils.getString(R.string.dialog_cancel_text), null,
                ResourceUtils.getString(R.string.update_download_text), new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)));
                    }
                });
    }

    /**
     * 按点分的数字逐段比较版本号
     */
    private static int compareVersion(String a, String b) {
        // Segments are compared as integers. For example, "1.10" against "1.9.3" returns 1 at the
        // second segment because 10 > 9. A missing segment counts as 0, so "2.0" equals "2". A
        // non-numeric segment throws NumberFormatException, which checkAppNewVersion turns into
        // the failure toast.
        String[] pa = a.split("\\."), pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int va = i < pa.length ? Integer.parseInt(pa[i].trim()) : 0;
            int vb = i < pb.length ? Integer.parseInt(pb[i].trim()) : 0;
            if (va != vb) {
                return va < vb ? -1 : 1;
            }
        }
        return 0;
    }
}
