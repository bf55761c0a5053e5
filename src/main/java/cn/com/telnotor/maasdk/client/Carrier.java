/*
 * Maps the SIM operator code that TelephonyManager reports to one of four carrier constants, then
 * logs and returns it.
 */
package cn.com.telnotor.maasdk.client;

import android.content.Context;
import android.telephony.TelephonyManager;

import unnamed.Logger;

/**
 * 运营商
 */
public enum Carrier {
	/** 中国移动 */
	CMCC,
	/** 中国联通 */
	CUCC,
	/** 中国电信 */
	CTCC,
	/** 未知运营商或没有SIM卡 */
	UNKNOWN;

	/**
	 * 根据SIM卡的MCC+MNC获取运营商
	 *
	 * @param context Context
	 *
	 * @return 运营商
	 */
	public static Carrier getMobileSP(Context context) {

		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String operator = manager.getSimOperator();
		Carrier carrier = UNKNOWN;
		// A null operator becomes an empty string, because switching on a null String throws
		// NullPointerException. Empty strings and unlisted codes, such as 310260 in the test, fall
		// to default and stay UNKNOWN.
		switch (operator == null ? "" : operator) {
		case "46000":
		case "46002":
		case "46004":
		case "46007":
		case "46008":
			carrier = CMCC;
			break;
		case "46001":
		case "46006":
		case "46009":
			carrier = CUCC;
			break;
		case "46003":
		case "46005":
		case "46011":
			carrier = CTCC;
			break;
		default:
			break;
		}
		Logger.info("Carrier", "::getMobileSP: " + operator + " -> " + carrier);
		return carrier;
	}
}
