/*
 * A singleton whose start does three things in order. It gives the connection pool manager the
 * current net type, then enables statistics and their upload. It calls the callback last, so
 * onStarted runs only after all three are done.
 */
package unnamed;

import android.content.Context;

/**
 * 启动SDK: 按网络类型建立连接池, 打开统计及其上传, 然后通知回调
 * Starts what nothing else starts: the connection pool and the statistics.
 */
public class SdkManager {
	private static final String TAG = SdkManager.class.getSimpleName();
	private static final SdkManager instance = new SdkManager();

	public static SdkManager getInstance() {
		return instance;
	}

	public void start(Context context, String applicationCode, SdkCallback callback) {
		Logger.info(TAG, "start: " + applicationCode);
		// Until the net type is applied the pool is null and no request gets a connection.
		ConnectionPoolManager.setNetType(ConnectionConfig.getNetType());
		StatisticsManager.setDefaultEnabled(true);
		StatisticsManager.setDefaultUploadEnabled(true);
		callback.onStarted();
	}
}
