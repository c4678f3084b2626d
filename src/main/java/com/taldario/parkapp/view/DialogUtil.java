/*
 * Builds and shows a two-button AlertDialog in one call and returns it, so the caller can dismiss
 * it later.
 */
package com.taldario.parkapp.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 通用对话框
 */
public class DialogUtil {

	/**
	 * 显示带确定/取消两个按钮的提示框. A null listener just closes the dialog.
	 */
	public static AlertDialog showUsuDialog(Context context, String message,
			String okText, String cancelText,
			DialogInterface.OnClickListener okListener,
			DialogInterface.OnClickListener cancelListener) {
		AlertDialog dialog = new AlertDialog.Builder(context)
				.setMessage(message)
				.setPositiveButton(okText, okListener)
				.setNegativeButton(cancelText, cancelListener).create();
		// show() runs before the return, so the returned dialog is already on screen.
		dialog.show();
		return dialog;
	}
}
