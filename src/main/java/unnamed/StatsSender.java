/*
 * Uploads stored stats in batches of up to 100 of the oldest records. Each batch is one POST whose
 * body has one record per line, with appId and appKey sent as request headers. A batch is deleted
 * only after an HTTP 200. The first refusal or I/O error ends the round and leaves the remaining
 * records for the next call.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * 上传统计记录: 每行一条POST到上传地址, 200后删除已发送的记录, 否则留到下一轮
 * Goes through HttpURLConnection, so while the service runs it passes the local proxy.
 */
public class StatsSender {
	private static final String TAG = StatsSender.class.getSimpleName();
	private static final int BATCH_SIZE = 100;

	private final StatsStorage storage;
	private volatile String uploadUrl;
	private volatile String appId;
	private volatile String appKey;

	public StatsSender(StatsStorage storage) {
		this.storage = storage;
	}

	public String getUploadUrl() {
		return uploadUrl;
	}

	public void setUploadUrl(String uploadUrl) {
		this.uploadUrl = uploadUrl;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public void upload() {
		try {
			// Storage is re-read after each deletion, so the loop ends when it is empty. For
			// example, 250 records take posts of 100, 100 and 50.
			for (Map<Long, String> batch = storage.readOldest(BATCH_SIZE); !batch.isEmpty();
					batch = storage.readOldest(BATCH_SIZE)) {
				int code = post(batch);
				if (code != HttpURLConnection.HTTP_OK) {
					Logger.warn(TAG, "upload refused: " + code);
					return;
				}
				storage.delete(batch.keySet());
			}
		} catch (IOException e) {
			Logger.warn(TAG, "upload failed: " + uploadUrl, e);
		}
	}

	private int post(Map<Long, String> batch) throws IOException {
		StringBuilder body = new StringBuilder();
		for (String record : batch.values()) {
			body.append(record).append('\n');
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(uploadUrl).openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("appId", appId);
			conn.setRequestProperty("appKey", appKey);
			OutputStream out = conn.getOutputStream();
			// The body is UTF-8, and closing the stream before getResponseCode completes the
			// request.
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			return conn.getResponseCode();
		} finally {
			conn.disconnect();
		}
	}
}
