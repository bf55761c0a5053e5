/*
 * Captures one answered request, taking the net type, carrier and device model from shared state
 * at construction. It renders as one tab-separated line for storage and upload.
 */
package unnamed;

/**
 * 一个已回应请求的统计记录
 */
public class StatsStatus {
	final String url;
	final String method;
	final int code;
	final long bytes;
	final long elapsed;
	final String netType;
	final String carrier;
	final String brandModel;
	final long time;

	/**
	 * @param bytes   回应给客户端的字节数
	 * @param elapsed 耗时(毫秒)
	 */
	public StatsStatus(String url, String method, int code, long bytes, long elapsed) {
		this.url = url;
		this.method = method;
		this.code = code;
		this.bytes = bytes;
		this.elapsed = elapsed;
		// String.valueOf stores the text null instead of failing when a setting is null.
		this.netType = String.valueOf(ConnectionConfig.getNetType());
		this.carrier = String.valueOf(ConnectionConfig.carrier);
		this.brandModel = StatisticsManager.getBrandModel();
		this.time = System.currentTimeMillis();
	}

	/**
	 * 一行记录, 字段以制表符分隔
	 */
	@Override
	public String toString() {
		return time + "\t" + url + "\t" + method + "\t" + code + "\t" + bytes + "\t" + elapsed + "\t" + netType
				+ "\t" + carrier + "\t" + brandModel;
	}
}
