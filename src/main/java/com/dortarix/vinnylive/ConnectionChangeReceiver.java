/*
 * Reports network changes as short toasts. onReceive classifies the active network with
 * ConnectionDetect and shows a message only for a loss (0) or a switch to 2G/3G (2); Wi-Fi and
 * other links pass without a message. ConnectionDetect is static, so it can also be called without
 * a receiver.
 */
package com.dortarix.vinnylive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.widget.Toast;

/**
 * Watches the network while a live screen is showing. ConnectionDetect gives 0 for no usable
 * network, 1 for Wi-Fi, 2 for 2G/3G and 3 for any other connected link.
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Every registration replays the last broadcast; only real changes are reported.
		if (isInitialStickyBroadcast()) {
			return;
		}
		switch (ConnectionDetect(context)) {
		case 0:
			Toast.makeText(context, "网络已断开", Toast.LENGTH_SHORT).show();
			break;
		case 2:
			Toast.makeText(context, "已切换到移动网络", Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}
	}

	public static int ConnectionDetect(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager is treated like having no active network, so the method
		// returns 0 instead of failing.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return 0;
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return 1;
		}
		// Only the mobile subtypes listed below count as 2G/3G (2). Any other mobile subtype, such
		// as LTE, falls through to 3, as does a connected link that is neither Wi-Fi nor mobile,
		// such as Ethernet.
		if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
			switch (info.getSubtype()) {
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_IDEN:
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_EHRPD:
			case TelephonyManager.NETWORK_TYPE_HSPAP:
				return 2;
			default:
				break;
			}
		}
		return 3;
	}
}
