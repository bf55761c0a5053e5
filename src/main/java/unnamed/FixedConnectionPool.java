package unnamed;

import java.net.URL;

/**
 * Never exceeds maxSize counted connections: callers block until a recycle or release notifies.
 */
public class FixedConnectionPool extends ConnectionPoolBase{
	private static String TAG = FixedConnectionPool.class.getSimpleName();
	
	FixedConnectionPool() {
		this(98, 59, 2);
	}
	/**
	 * 创建一个FixedConnectionPool
	 * @param connectTimeout  连接的超时时间
	 * @param readTimeout     连接的读取超时时间
	 * @param maxSize         连接池的最大保存的Connection个数
	 */
	public FixedConnectionPool(int connectTimeout, int readTimeout , int maxSize) {
		super(connectTimeout, readTimeout, maxSize);
	}
	
	/**
	 * 用于SDK默认的一个FixedConnectionPool
	 * @param maxSize   连接池的最大保存的Connection个数
	 */
	public FixedConnectionPool(int maxSize) {
		this(
				ConnectionConfig.connectTimeout == 0 ? 98 : ConnectionConfig.connectTimeout , 
				ConnectionConfig.readTimeout == 0 ? 59 : ConnectionConfig.readTimeout , 
				maxSize);
	}
	
	@Override
	public HttpConnection obtainConnection(URL url) {
		HttpConnection conn = null;
		synchronized (this) {
			Logger.debug(TAG, "Connection limited, please wait other connection...");
			try {
				// No timeout; a spurious wakeup falls through to another attempt, an interrupt ends
				// the wait and stays set for the caller.
				wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				Logger.info(TAG, "thread cant' wait::" + url, e);
			}
			Logger.debug(TAG, "" + Thread.currentThread() + "Other connection's back re-get connection...");
			// If the pool is still full this waits again through getConnection; a released pool or an
			// interrupt gives nothing more, so the waiter leaves and getConnection makes its last attempt.
			conn = isShutDown() || Thread.currentThread().isInterrupted() ? null : getConnection(url);
		}
		return conn;
	}

	/**
	 * 固定大小的池从不主动释放连接
	 */
	@Override
	public boolean shouldRelease(HttpConnection connection) {
		// The idle queue cannot outgrow maxSize because no more connections than that are counted
		// out.
		return false;
	}

}
