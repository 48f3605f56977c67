/*
 * Process-wide singleton that holds at most one loading dialog; show is ignored while a dialog is
 * visible, and dismiss drops the reference so the next show builds a fresh dialog.
 */
package com.velrolor.auth.view.loading;

import android.app.Activity;

public class LoadingDialogUtil {

	private LoadingDialog dialog;
	private static LoadingDialogUtil mInstance;

	public static synchronized LoadingDialogUtil getInstance() {
		if (mInstance == null) {
			mInstance = new LoadingDialogUtil();
		}
		return mInstance;
	}

	public void show(String msg, Activity activity) {
		if (dialog != null && dialog.isShowing()) {
			return;
		}
		dialog = new LoadingDialog(activity);
		dialog.showDialog(msg);
	}

	public void dismiss() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		// Cleared even when nothing was showing, so the next show always creates a new dialog for
		// the given activity.
		dialog = null;
	}

}
