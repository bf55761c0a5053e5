/*
 * The default start callback, which sets the service's sdkStarted flag when SdkManager.start
 * finishes.
 */
package unnamed;

import cn.com.telnotor.maasdk.FWMobService;

/**
 * SDK启动结果回调
 */
public class SdkCallback {
	/**
	 * SDK已启动
	 */
	public void onStarted() {
		FWMobService.sdkStarted = true;
	}
}
