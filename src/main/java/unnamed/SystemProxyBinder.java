/*
 * Announces the local proxy, or its removal, by broadcasting PROXY_CHANGE with a ProxyInfo extra
 * through the application context.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Proxy;
import android.net.ProxyInfo;

/**
 * 通过PROXY_CHANGE广播把本地代理告知WebView
 * Tells the app's WebView of the local proxy through the PROXY_CHANGE broadcast.
 */
public class SystemProxyBinder {
	private static final String TAG = SystemProxyBinder.class.getSimpleName();

	public static void bind(Context context, String host, int port) {
		send(context, ProxyInfo.buildDirectProxy(host, port));
	}

	/**
	 * 不带代理信息的广播表示不再使用代理
	 */
	public static void unbind(Context context, String host, int port) {
		// Sends a null ProxyInfo extra, which the service test checks on the second broadcast.
		send(context, null);
	}

	private static void send(Context context, ProxyInfo info) {
		Logger.debug(TAG, "PROXY_CHANGE: " + info);
		Intent intent = new Intent(Proxy.PROXY_CHANGE_ACTION);
		intent.putExtra(Proxy.EXTRA_PROXY_INFO, info);
		context.getApplicationContext().sendBroadcast(intent);
	}
}
