/*
 * Shared pool logic. getConnection first reuses an idle connection that is available, readable and
 * reusable for the URL. If none qualifies, it opens a new connection while connectionCount is
 * below maxSize, and otherwise hands the choice to the subclass's obtainConnection. recycle either
 * puts a connection back in idleConnections, or closes it and decrements the count when the pool
 * is shut down, the connection is unavailable or shouldRelease returns true. connectionCount
 * counts busy and idle connections together and is changed under the pool's monitor; release and
 * recycle both wake waiters on that monitor with notifyAll.
 */
package unnamed;

import java.io.IOException;
import java.net.URL;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 *   1. 怎么分配Connection,如果超过最大数量,如何处理
 *   2. 如何收回Connection,如果超出了池最长可保存的数量,如何处理
 *   3. shutdown将会怎么处理还没有进行和已经完成的请求
 * 
 */
public abstract class ConnectionPoolBase {
	private static String TAG = ConnectionPoolBase.class.getSimpleName();
	
	/**
	 * 当前使用的连接数量(Active + Free)
	 */
	protected AtomicInteger connectionCount = new AtomicInteger(0);
	/**
	 * 当前可以使用的空闲链接队列
	 */
	protected ConcurrentLinkedQueue<HttpConnection> idleConnections = new ConcurrentLinkedQueue<HttpConnection>();
	
	/**
	 * 连接的超时时间
	 */
	protected int connectTimeout = 0;
	/**
	 * 读取超时时间
	 */
	protected int readTimeout = 0;
	
	/**
	 * 池最长可以保存的Connection数量
	 */
	protected int maxSize = 0;
	
	/**
	 * volatile so that isShutDown, which is also read outside the monitor, sees the value written
	 * by release.
	 */
	private volatile boolean shutDown = false;
	
	public boolean isShutDown() {
		return shutDown;
	}

	public ConnectionPoolBase(int connectTimeout, int readTimeout, int maxSize) {
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
		this.maxSize = maxSize;
	}

	/**
	 * 关闭连接池,断开所有空闲连接
	 */
	public void release() {
		Logger.debug(TAG, "ConnectionPoolBase::release");
		// Set before taking the lock, so any recycle that gets the monitor afterwards closes its
		// connection instead of queueing it.
		shutDown = true;
		synchronized (this) {
			while (false == idleConnections.isEmpty()) {
				HttpConnection conn = idleConnections.poll();
				if (conn != null) {
					conn.close();
				}
			}
			// Wakes threads blocked in a subclass's wait() on this monitor so they can see the
			// shutdown.
			notifyAll();
		}
	}
	
	/**
	 * 因为connectionCount的非原子性,所以需要进行同步
	 */
	protected synchronized void decrementCount() {
		// The guard keeps the count from going below zero when decrements outnumber increments,
		// for example when null is recycled.
		if (connectionCount.get() > 0) {
			connectionCount.decrementAndGet();
		}
	}

	/**
	 * Must run with the monitor held. It drains the idle queue until one connection is usable for
	 * url. Each rejected connection is closed and uncounted, so a null result means the queue has
	 * been emptied.
	 */
	protected synchronized HttpConnection pollConnection(URL url) {
		HttpConnection c = null;
		while (idleConnections.size() > 0) {
			int size = idleConnections.size();
			
			c = idleConnections.poll();
			// A null poll while the size was positive is treated as a lost entry, and its slot is
			// given back.
			if (c == null && size > 0) {
				// 队列已被其他线程取空
				decrementCount();
			}else if (false == c.isAvailable()  
					|| false == c.isReadable() 
					|| false == c.canBeReused(url)) {
				c.close();
				decrementCount();
				Logger.info(TAG, "get a connection but can't use " +
						"(isAvalible:"+ c.isAvailable() +") " +
						"(isReadable:" + c.isReadable() + ") " +
						"(canBeReused:" + c.canBeReused(url) + ") ::" + 
						c + ", current url::" + url);
				
				c = null;
			}
			
			if ( c != null) {
				break;
			}
		}
		return c;
	}
	/**
	 * The monitor stays held while obtainConnection runs, so only a subclass that calls wait()
	 * lets other threads recycle. Example: maxSize 2, count 2 and no usable idle connection means
	 * the subclass is asked.
	 */
	public synchronized HttpConnection getConnection(URL url) {
		HttpConnection conn = pollConnection(url);
		
		if (conn == null ) {
			if (this.maxSize > connectionCount.get()) {
				//返回一个新的connection
				try {
					// The count goes up before construction to reserve the slot, and is taken back
					// if the constructor throws.
					connectionCount.incrementAndGet();
					conn = new HttpConnection(url);
					conn.setConnectTimeout(connectTimeout);
					conn.setReadTimeout(readTimeout);
					Logger.info(TAG, "pool is not full generate direct::" + conn);
				} catch (IOException e1) {
					decrementCount();
					Logger.debug(TAG, "new connection io error::" + url, e1);
				}
				
			} else {
				// The pool is full, so the subclass decides what happens; a null return means it
				// could not supply a connection.
				conn = obtainConnection(url);
			}
		}else {
			Logger.debug(TAG, "get reused connection::" + conn);
		}
		
		if (conn != null) {
			conn.markBusy();
		}else {
			Logger.error(TAG, "Error, shouldn't reach here::" + url);

			// This last attempt ignores maxSize, so the count can go above it; if construction
			// fails here too, null is returned.
			try {
				connectionCount.incrementAndGet();
				conn = new HttpConnection(url);
				conn.setConnectTimeout(connectTimeout);
				conn.setReadTimeout(readTimeout);
			} catch (IOException e1) {
				decrementCount();
				Logger.info(TAG, "new connection io error::" + url, e1);
			}
		}
		return conn;
	}
	
	/**
	 * 当没有canGet的Connection或已经超出这个Pool的最大最大Connection数量时,如果获取Connection
	 * @return 获取的Connection, 如果为null代表不能获得
	 */
	public abstract HttpConnection obtainConnection(URL url); 
	
	/**
	 * 是否应该释放当前的Connection,而不是加到Pool中
	 * @return true 应该立即释放  false  此时还能够加入pool中
	 */
	public abstract boolean shouldRelease(HttpConnection connection);
	
	/**
	 * 回收一个Connection,由用用层进行调用
	 * @param connection 被回收的Connection
	 */
	public void recycle(HttpConnection connection) {
		// Each call should pair with one getConnection. The kept path leaves the count unchanged,
		// the closed path decrements it, and a null argument also decrements it.
		synchronized (this) {
			if (connection == null) {
				decrementCount();
				Logger.debug(TAG, "recycle::a null connection, strange!");
			}else if(isShutDown() == true 
					|| false == connection.isAvailable() 
					|| shouldRelease(connection)) {
				 //被强制关闭了或者连接不再可用了
				
				Logger.warn(TAG, "recycle:: should be released " +
						"(isShutDown:" + isShutDown() + ") " +
						"(isAvalible:" + connection.isAvailable() + ") " +
						"(needReleaseByOtherCase:" + shouldRelease(connection) + ") connection::" + connection);
				connection.close();
				decrementCount();
			}else {
				connection.markIdle();
				this.idleConnections.add(connection);
				Logger.debug(TAG, "recycle::success and push to pool::" + connection);
			}
			// Waiters are woken whether the connection was kept or closed, since either outcome
			// frees room.
			notifyAll();
		}
	}

}
