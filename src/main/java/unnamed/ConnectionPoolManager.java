/*
 * Holds one process-wide pool chosen by network type. setNetType rebuilds the pool only when the
 * type changes, releasing the old pool first. getConnection and recycle go to whichever pool is
 * current: with no pool, getConnection returns null and recycle closes the connection. A
 * connection obtained before a rebuild is recycled into the new pool.
 */
package unnamed;

import cn.com.telnotor.maasdk.client.NetType;

import java.net.URL;

/**
 * 管理全局连接池,并根据网络类型重建连接池
 */
public class ConnectionPoolManager {
	private static final String TAG = ConnectionPoolManager.class.getSimpleName();
	private static NetType netType = null;
	/**
	 * volatile so that the unsynchronised getConnection and recycle see the latest pool.
	 */
	private static volatile ConnectionPoolBase pool = null;
	
	/**
	 * 关闭连接池,停止向连接池回收的Connection
	 */
	public static void shutdown() {
		if (pool != null) {
			pool.release();
		}
		netType = null;
		pool = null;
	}
	
	/**
	 * 根据当前网络类型重建连接池
	 */
	private static void rebuildPool() {
		if (pool != null) {
			pool.release();
		}
		Logger.debug(TAG, "initConnectionPoolImp----  nettype is " + netType);
		// Faster network types get a CachedConnectionPool of 10, the GPRS-class types get a
		// FixedConnectionPool of 2, and every other type, NA included, gets a FixedConnectionPool
		// of 5.
		switch (netType) {
			case WIFI:
			case HSDPA:
			case HSPAP:
			case EVDO_B:
			case LTE:
				pool = new CachedConnectionPool(10);
				break;
			case GPRS:
			case EDGE:
			case CDMA1X:
			case RTT1X:
			case IDEN:
				pool = new FixedConnectionPool(2);
				break;
			default:
				pool = new FixedConnectionPool(5);
		}
	}
	
	/**
	 * 设置网络类型,会根据网络类型重建连接池
	 * @param nt
	 */
	public static synchronized void setNetType(NetType nt) {
		if (nt == null) {
			// Null is mapped to NA so that the switch in rebuildPool always receives a value.
			nt = NetType.NA;
		}
		if (netType != nt ) {
			netType = nt;
			rebuildPool();
		}
	}
	
	public static HttpConnection getConnection(URL url) {
		if (pool != null) {
			return pool.getConnection(url);
		}else {
			return null;
		}
	}
	
	public static void recycle(HttpConnection conn) {
		if(pool != null) {
			pool.recycle(conn);
		}else {
			if (conn != null) conn.close();
		}
	}
	
}
