/*
 * Pool variant that never makes a caller wait. When the base getConnection finds connectionCount
 * at maxSize, obtainConnection opens an extra connection anyway, so the number of open connections
 * can rise above maxSize. On recycle, shouldRelease keeps a connection only while fewer than
 * maxSize are idle, so maxSize caps the idle connections kept.
 */
package unnamed;

import java.io.IOException;
import java.net.URL;

public class CachedConnectionPool extends ConnectionPoolBase{
	
	private static String TAG = CachedConnectionPool.class.getSimpleName();
	
	CachedConnectionPool() {
		this(98, 59 , 2);
	}
	/**
	 * 创建一个CachedConnectionPool
	 * @param connectTimeout  连接的超时时间
	 * @param readTimeout     连接的读取超时时间
	 * @param maxSize         连接池的最大保存的Connection个数
	 */
	public CachedConnectionPool(int connectTimeout, int readTimeout,int maxSize) {
		super(connectTimeout, readTimeout, maxSize);
	}
	/**
	 * 用于SDK默认的一个CachedConnectionPool
	 * @param maxSize   连接池的最大保存的Connection个数
	 */
	public CachedConnectionPool(int maxSize) {
		// A config timeout of 0 counts as unset and falls back to 98 for connect and 59 for read.
		this(
				ConnectionConfig.connectTimeout == 0 ? 98 : ConnectionConfig.connectTimeout , 
				ConnectionConfig.readTimeout == 0 ? 59 : ConnectionConfig.readTimeout , 
				maxSize);
	}
	@Override
	public HttpConnection obtainConnection(URL url) {
		HttpConnection conn = null;
		synchronized (this) {
			//返回一个新的connection
			try {
				// Counted like any other, so the recycle that closes it gives the slot back.
				connectionCount.incrementAndGet();
				// If this constructor throws, conn stays null and the counter is taken back;
				// getConnection then makes its own last attempt.
				conn = new HttpConnection(url);
				conn.setConnectTimeout(connectTimeout);
				conn.setReadTimeout(readTimeout);
			} catch (IOException e1) {
				decrementCount();
				Logger.debug(TAG, "get exceed connection io error::" + url, e1);
			}
			
			Logger.debug(TAG, "can't get connection from pool, generate a new pool::" + conn);
		}
		return conn;
	}

	@Override
	public boolean shouldRelease(HttpConnection connection) {
		synchronized (this) {
			
			// Example with maxSize 10: with 9 idle the connection is kept and the idle count
			// becomes 10; with 10 idle it is closed.
			if(this.idleConnections.size() < this.maxSize) 
			{
				return false;
			}
      
			return true;
		}
	}
}
