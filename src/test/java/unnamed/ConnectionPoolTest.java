/*
 * Checks the pools' contract on loopback addresses. One test shows an idle connection is handed
 * out again until its peer closes, after which the pool gives out a new one. The others show that
 * a cached pool lends past its size but closes the extras on recycle, and that release closes idle
 * connections and wakes a thread waiting on a full fixed pool.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The pools' rules for handing out, recycling and releasing connections.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionPoolTest {

	@Test
	public void idleConnectionWhosePeerClosedIsNotHandedOut() throws Exception {
		try (ServerSocket origin = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			URL url = new URL("http://127.0.0.1:" + origin.getLocalPort() + "/");
			ConnectionPoolBase pool = new CachedConnectionPool(5, 5, 2);
			HttpConnection conn = pool.getConnection(url);
			// Forces the lazy connect, so the origin has a socket to accept and the pool's probe
			// reads a real stream.
			conn.getOutputStream();
			Socket peer = origin.accept();
			pool.recycle(conn);
			assertSame(conn, pool.getConnection(url));

			pool.recycle(conn);
			peer.close();
			// Gives the peer's close time to arrive before the pool probes the idle socket.
			Thread.sleep(100);
			HttpConnection next = pool.getConnection(url);
			assertNotSame(conn, next);
			assertFalse(conn.isAvailable());
		}
	}

	@Test
	public void cachedPoolHandsOutPastMaxSizeAndClosesExtrasOnRecycle() throws Exception {
		// Nothing listens on port 9 and no stream is ever requested, so these sockets stay
		// unconnected.
		URL url = new URL("http://127.0.0.1:9/");
		ConnectionPoolBase pool = new CachedConnectionPool(5, 5, 1);
		HttpConnection first = pool.getConnection(url);
		HttpConnection extra = pool.getConnection(url);
		assertNotNull(extra);
		assertNotSame(first, extra);

		pool.recycle(first);
		pool.recycle(extra);
		assertTrue(first.isAvailable());
		assertFalse(extra.isAvailable());
	}

	@Test
	public void releaseClosesIdleConnectionsAndWakesWaiters() throws Exception {
		final URL url = new URL("http://127.0.0.1:9/");
		ConnectionPoolBase withIdle = new FixedConnectionPool(5, 5, 2);
		HttpConnection idle = withIdle.getConnection(url);
		withIdle.recycle(idle);
		withIdle.release();
		assertFalse(idle.isAvailable());

		final ConnectionPoolBase full = new FixedConnectionPool(5, 5, 1);
		full.getConnection(url);
		final AtomicReference<HttpConnection> got = new AtomicReference<HttpConnection>();
		Thread waiter = new Thread(() -> got.set(full.getConnection(url)));
		waiter.start();
		long deadline = System.currentTimeMillis() + 5000;
		// Polls until the waiter blocks on the full pool, giving up after five seconds instead of
		// hanging.
		while (waiter.getState() != Thread.State.WAITING && System.currentTimeMillis() < deadline) {
			Thread.sleep(10);
		}
		assertSame(Thread.State.WAITING, waiter.getState());
		full.release();
		waiter.join(5000);
		assertFalse(waiter.isAlive());
		// What the woken waiter got is closed on recycle, since the pool is released.
		full.recycle(got.get());
		assertFalse(got.get().isAvailable());
	}
}
