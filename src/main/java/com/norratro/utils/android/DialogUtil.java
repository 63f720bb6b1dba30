package com.norratro.utils.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

public final class DialogUtil {
	private DialogUtil() {
	}

	/**
	 * The search key is swallowed, so it cannot close the dialog.
	 */
	public static void setInvalidSearchButton(AlertDialog.Builder builder) {
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return keyCode == KeyEvent.KEYCODE_SEARCH;
			}
		});
	}
}
