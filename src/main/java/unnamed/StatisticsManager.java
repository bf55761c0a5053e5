/*
 * Keeps app-wide defaults in static fields alongside one current instance. init builds a new
 * instance, stopping the previous one's upload first, and applies the defaults. Each setDefault*
 * method stores its value and also applies it to the instance when one exists. An instance has a
 * storage, a cache that saveRecord appends to and a sender, with cache and sender both built on
 * that storage. When enabled and uploadEnabled are both true, startUpload runs a single UploadTask
 * thread that flushes the cache and uploads every uploadInterval milliseconds.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

/**
 * 功能说明：cache 是用于存放单个app本地日志信息
 * sender：是用于上传日志信息
 * uploadTask：上传日志task
 * interval：上传日志的频率
 */
public class StatisticsManager {
	final static String TAG = StatisticsManager.class.getSimpleName();
	
	private static StatisticsManager instance = null;
	
	private static boolean initialEnabled = false;
	private static boolean initialUploadEnabled = false;
	/**
	 * 5 * 60 * 1000 = 300000 ms.
	 */
	private static long defaultInterval = 5 * 60 * 1000;	// 5min
	private static String defaultUploadUrl = "http://api.stats.example/api/log/app";
	private static String appId = null;
	private static String appKey = null;
	
	private static String brandModel = "";
	
	/**
	 * 创建统计实例并应用默认设置
	 * @param context
	 */
	public static synchronized void init(Context context) {
		if (context == null) {
			Logger.warn(TAG, "Please check parameters: context(" + context + ")");
			return;
		}
		
		// Without this, the old UploadTask would keep looping on the old instance's cache and
		// sender.
		if (instance != null)
			instance.stopUpload();
		instance = new StatisticsManager(context, "maa");
		// setEnabled runs while uploadEnabled is still false, so it starts nothing. If uploads are
		// enabled by default, setUploadEnabled starts the thread while uploadInterval is still 0,
		// and setUploadInterval then stops and restarts it with the real interval.
		instance.setEnabled(initialEnabled);
		instance.setUploadEnabled(initialUploadEnabled);
		instance.setUploadInterval(defaultInterval);
		instance.setUploadUrl(defaultUploadUrl);
		instance.setAppCredentials(appId, appKey);
	}
	
	/**
	 * 给声明默认的缓存状态
	 * 已初始化时同时作用于当前实例
	 * @param enabled
	 */
	public static void setDefaultEnabled(boolean enabled) {
		initialEnabled = enabled;
		if (instance != null)
			instance.setEnabled(enabled);
	}
	
	/**
	 * 指定上传状态
	 * 已初始化时同时作用于当前实例
	 * @param enabled
	 */
	public static void setDefaultUploadEnabled(boolean enabled) {
		initialUploadEnabled = enabled;
		if (instance != null)
			instance.setUploadEnabled(enabled);
	}
	
	public static String getBrandModel() {
		// The value is cached after the first success. If reading Build throws, it stays empty and
		// is retried on the next call.
		if (TextUtils.isEmpty(brandModel)) {
			try {
				brandModel = Build.BRAND + "_" + Build.MODEL;
			} catch(Exception e) {
				Logger.verbose(TAG, "Statistics getBrandModel", e);
			}
		}
		
		return brandModel;
	}
	
	public static void saveStatus(StatsStatus status) {
		// The status is dropped, with only a warning, when there is no instance or collection is
		// disabled.
		if (instance == null || !instance.enabled) {
			Logger.warn(TAG, "statistics is null");
			return;
		}
		if (status == null) {
			Logger.warn(TAG, "saveStatus:: status is null");
			return;
		}
		//不采集本地日志上传请求的状态日志
		if(status.url != null && status.url.equalsIgnoreCase(defaultUploadUrl)){
			Logger.warn(TAG, "url is upload url");
			return;
		}
		
		instance.saveRecord(status.toString());
	}
	
	/**
	 * 指定上传的appid和appkey
	 * 已初始化时同时作用于当前实例
	 * @param appId
	 * @param appKey
	 */
	public static void setDefaultAppCredentials(String appId, String appKey) {
		StatisticsManager.appId = appId;
		StatisticsManager.appKey = appKey;
		if (instance != null)
			instance.setAppCredentials(appId, appKey);
	}

	/**
	 * These three fields are volatile because the UploadTask thread reads them on every loop.
	 */
	volatile boolean enabled = true;
	volatile boolean uploadEnabled;
	volatile long uploadInterval;
	StatsSender sender;
	StatsCache cache;
	private StatsStorage storage;
	
	private Thread uploadThread;
	private UploadTask uploadTask;
	
	public StatisticsManager(Context context, String database) {
		storage = new StatsStorage(context, database);
		cache = new StatsCache(storage);
		sender = new StatsSender(storage);
	}

	/**
	 * 启动上传任务
	 */
	public void startUpload() {
		Logger.verbose(TAG, "startUploadTask: " + uploadInterval);
		if (!enabled || !uploadEnabled) {
			
			return;
		}
		//如果上传频率小于30秒，打印日志
		if (uploadInterval < 30 * 1000) {
			Logger.warn(TAG, "Upload interval maybe is too short!!!");
		}
		
		// At most one upload thread exists; a second call while it runs does nothing.
		if (uploadThread != null) { // 已经开启
			return;
		}
		
		uploadTask = new UploadTask(this);
		uploadThread = new Thread(uploadTask);
		uploadThread.start();
	}
	
	/**
	 * 关闭上传任务
	 */
	public void stopUpload() {
		if (uploadThread != null) {
			// The interrupt cuts the task's sleep short and the flag ends its loop at the next
			// check, but a flush or upload already in progress still finishes.
			uploadThread.interrupt();
			uploadTask.stop();
			uploadThread = null;
			uploadTask = null;
		}
	}
	
	/**
	 * 设置开始或停用
	 * @param enabled
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		
		if (enabled)
			startUpload();
		else
			stopUpload();
	}
	
	/**
	 * 设置上传Url
	 * @param uploadUrl
	 */
	public void setUploadUrl(String uploadUrl) {
		// An unchanged URL skips the restart; while the sender has no URL yet, the call always
		// goes on.
		if (sender.getUploadUrl() != null && sender.getUploadUrl().equals(uploadUrl))
			return;
		
		sender.setUploadUrl(uploadUrl);
		
		// Restarting picks up the new setting; startUpload does nothing if either flag is off.
		stopUpload();
		startUpload();
	}
	
	/**
	 * 设置上传的时间间隔
	 * @param interval
	 */
	public void setUploadInterval(long interval) {
		// An unchanged interval skips the restart.
		if (uploadInterval == interval)
			return;
		
		uploadInterval = interval;
		
		stopUpload();
		startUpload();
	}
	
	/**
	 * 设置开启或停用自动上传
	 * @param enabled
	 */
	public void setUploadEnabled(boolean enabled) {
		uploadEnabled = enabled;
		if (!uploadEnabled)
			stopUpload();
		else
			startUpload();
	}
	
	public void setAppCredentials(String appId, String appKey) {
		sender.setAppId(appId);
		sender.setAppKey(appKey);
	}
	/**
	 * 数据写入缓存
	 * @param data      数据
	 */
	public synchronized void saveRecord(String data) {
		// Checked under the lock so no record is added after collection has been turned off.
		if (!enabled) {
			return;
		}
		cache.add(data);
	}
}
