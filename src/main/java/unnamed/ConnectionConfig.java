/*
 * Process-wide request settings live in volatile statics, so handler threads see what the service
 * thread last wrote. The static initializer runs reset so every field starts at its default, and
 * calling reset later restores those defaults.
 */
package unnamed;

import cn.com.telnotor.maasdk.client.Carrier;
import cn.com.telnotor.maasdk.client.CompressionLevel;
import cn.com.telnotor.maasdk.client.MAAHeaderCompressionType;
import cn.com.telnotor.maasdk.client.NetType;

/**
 * 连接配置: FWMobService存入的设置, 由LocalProxyHandler随请求转发
 * Static settings that FWMobService stores and LocalProxyHandler hands on upstream.
 */
public class ConnectionConfig {
	public static volatile CompressionLevel compressionLevel;
	public static volatile MAAHeaderCompressionType headerCompressionType;
	public static volatile NetType netType;
	public static volatile Carrier carrier;
	public static volatile String screenSize;
	/**
	 * 连接超时与读取超时(秒), 0表示连接池使用默认值98与59
	 */
	public static volatile int connectTimeout;
	/**
	 * Uses the same unit and the same zero rule as connectTimeout.
	 */
	public static volatile int readTimeout;

	static {
		reset();
	}

	public static NetType getNetType() {
		return netType;
	}

	/**
	 * 恢复所有默认设置
	 */
	public static void reset() {
		compressionLevel = CompressionLevel.O;
		headerCompressionType = MAAHeaderCompressionType.N;
		netType = NetType.NA;
		carrier = Carrier.UNKNOWN;
		screenSize = "NA";
		connectTimeout = 0;
		readTimeout = 0;
	}
}
