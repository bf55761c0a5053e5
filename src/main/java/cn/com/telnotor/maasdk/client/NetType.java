/*
 * Detects the current network type from Android's ConnectivityManager. WIFI is found by the type
 * name; every other connected network is classified by its mobile subtype code. NONET covers no
 * connection, and NA covers unknown or unmatched subtypes. The method logs what it finds through
 * Logger.
 */
package cn.com.telnotor.maasdk.client;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.telephony.TelephonyManager;

import java.util.Locale;

import unnamed.Logger;

/**
 * 网路类型
 */
public enum NetType {
	/** wifi网络 */
	WIFI, 
	/** 2G网络 */
	GPRS,
	/** 2G网络 */
	EDGE, 
	/** 2G网络 */
	CDMA1X, 
	/** 3G网络 */
	UMTS,
	/** 3G网络 */
	EVDO_0, 
	/** 3G网络 */
	EVDO_A, 
	/** 3G网络 */
	EVDO_B,
	/** 3G网络 */
	HSUPA,
	/** 3G网络 */
	HSDPA,
	/** 3G网络 */
	HSPA,
	/** 4G网络 */
	LTE,
	/** 2.5G网络 */
	RTT1X,
	/** 2.5G网络 */
	IDEN,
	/** 3.5G网络 */
	EHRPD,
	/** 3.5G网络 */
	HSPAP,
	/** 未知类型 */
	NA,
	/** 没有网络 */
	NONET, 
	/** 3G网络 */
	TDSCDMA;

	/**
	 * Subtype codes matched against NetworkInfo.getSubtype().
	 */
	public static final int NETWORK_TYPE_LTE     = 13;		       // 4G
	/**
	 * Local constants used as switch cases alongside the TelephonyManager constants; each one maps
	 * to the enum value it names.
	 */
	public static final int NETWORK_TYPE_EHRPD   = 14;		       // 3G
	public static final int NETWORK_TYPE_HSPAP   = 15;	 	       // 3G
	public static final int NETWORK_TYPE_TD_SCDMA = 17; 		   // 3G
 	
 	/**
	 * 根据上下文环境获取网络类型
	 *
	 * @param context Context
	 *
	 * @return 网络类型
	 */
	public static NetType getNetWorkType(Context context) {
		
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo can return null when there is no active network; the check below
		// then leaves the result as NONET.
		NetworkInfo networkInfo = manager.getActiveNetworkInfo();
		NetType netType = NONET;
		if (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected()) {
			State state = networkInfo.getState();
			// Returns NONET early when the state is not CONNECTED, which also skips the closing
			// log line.
			if (state != State.CONNECTED) {
				return netType;
			}
			// Locale.ENGLISH keeps the upper-casing the same on every device locale, so "wifi"
			// always becomes "WIFI".
			String ntName = networkInfo.getTypeName().toUpperCase(Locale.ENGLISH);
			if (ntName.equals("WIFI")) {
				netType = WIFI;
			} else {
				Logger.info("NetType",
				        "::getNetWorkState :net work type: " + networkInfo.getType() + " work type: "
				                + networkInfo.getSubtype() + " name = " + networkInfo.getTypeName() + " subname = "
				                + networkInfo.getSubtypeName());
				// Any non-WIFI network, including non-mobile types, is classified by subtype
				// alone. For example, subtype 13 (NETWORK_TYPE_LTE) gives LTE.
				switch (networkInfo.getSubtype()) {
				case TelephonyManager.NETWORK_TYPE_GPRS:
					netType = GPRS;
					break;
				case TelephonyManager.NETWORK_TYPE_EDGE:
					netType = EDGE;
					break;
				case TelephonyManager.NETWORK_TYPE_CDMA:
					netType = CDMA1X;
					break;
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
					netType = EVDO_0;
					break;
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
					netType = EVDO_A;
					break;
				case TelephonyManager.NETWORK_TYPE_EVDO_B:
					netType = EVDO_B;
					break;
				case TelephonyManager.NETWORK_TYPE_UMTS:
					netType = UMTS;
					break;
				case TelephonyManager.NETWORK_TYPE_HSUPA:
					netType = HSUPA;
					break;
				case TelephonyManager.NETWORK_TYPE_HSPA:
					netType = HSPA;
					break;
				case TelephonyManager.NETWORK_TYPE_HSDPA:
					netType = HSDPA;
					break;
				case TelephonyManager.NETWORK_TYPE_1xRTT:
					netType = RTT1X;
					break;
				case TelephonyManager.NETWORK_TYPE_IDEN:
					netType = IDEN;
					break;
				case TelephonyManager.NETWORK_TYPE_UNKNOWN:
					netType = NA;
					break;
				case NETWORK_TYPE_TD_SCDMA:
					netType = TDSCDMA;
					break;
				case NETWORK_TYPE_LTE:
					netType = LTE;
					break;
				case NETWORK_TYPE_EHRPD:
					netType = EHRPD;
					break;
				case NETWORK_TYPE_HSPAP:
					netType = HSPAP;
					break;
				// Subtype codes not listed above, such as newer radio types, fall back to NA
				// rather than NONET.
				default:
					netType = NA;
					break;
				}
			}
		}
		Logger.info("NetType", "::getNetWorkState: " + netType);
		return netType;
	}
}
