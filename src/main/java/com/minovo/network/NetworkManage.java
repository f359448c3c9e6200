/*
 * Reports whether a network is connected before login. When none is, it shows a dialog whose
 * positive button opens the system wireless settings screen, and reports false. The class holds no
 * state and is used only through its static method.
 */
package com.minovo.network;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.minovo.R;

/**
 * 登录前检查网络是否可用
 */
public class NetworkManage {

	private NetworkManage() {
	}

	/**
	 * 有已连接的网络时返回true；否则提示用户，可转到系统的无线设置，返回false
	 */
	public static boolean networkChecking(final Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A null active network means there is no network at all; one that exists but is not yet
		// connected is treated the same way.
		if (info != null && info.isConnected()) {
			return true;
		}
		new AlertDialog.Builder(context)
				.setTitle(R.string.setNetworkTitle)
				.setMessage(R.string.setNetworkMessage)
				.setPositiveButton(R.string.setNetworkPositive, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// 与NetworkSetting的systemNetworkSetting按钮打开同一个系统界面
						Intent intent = new Intent();
						intent.setClassName("com.android.settings", "com.android.settings.WirelessSettings");
						context.startActivity(intent);
					}
				})
				.setNegativeButton(R.string.setNetworkNegative, null)
				.show();
		// Returns while the dialog is still showing, so the result never depends on the user's
		// choice.
		return false;
	}
}
