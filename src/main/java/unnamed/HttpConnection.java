/*
 * Wraps one keep-alive socket to an origin host and port, which the connection pool hands out and
 * takes back. The socket is created unconnected and gets its streams on the first stream request.
 * The pool uses isAvailable, isReadable, canBeReused and the busy flag to decide whether an idle
 * connection may carry the next request.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * 到源站(URL的主机和端口, 默认80)的一条keep-alive连接, 由连接池分配和回收
 * The socket is connected on first use, so the timeouts set after construction apply.
 */
public class HttpConnection {
	private final String host;
	private final int port;
	private final Socket socket;
	/**
	 * 连接超时与读取超时(秒)
	 */
	private int connectTimeout;
	private int readTimeout;
	private volatile boolean busy;
	private InputStream in;
	private OutputStream out;

	public HttpConnection(URL url) throws IOException {
		host = url.getHost();
		port = portOf(url);
		socket = new Socket();
		socket.setKeepAlive(true);
	}

	private static int portOf(URL url) {
		return url.getPort() == -1 ? 80 : url.getPort();
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	private synchronized void connect() throws IOException {
		// in is set only after a successful connect, so it marks the connected state and makes
		// repeat calls no-ops. synchronized stops two threads from connecting the same socket.
		if (in != null) {
			return;
		}
		try {
			// Seconds become milliseconds, and 0 means no limit for both the connect and
			// SO_TIMEOUT.
			socket.connect(new InetSocketAddress(host, port), connectTimeout * 1000);
			socket.setSoTimeout(readTimeout * 1000);
			in = new BufferedInputStream(socket.getInputStream());
			out = new BufferedOutputStream(socket.getOutputStream());
		} catch (IOException e) {
			// A failed connection is closed, so isAvailable reports it.
			close();
			throw e;
		}
	}

	public InputStream getInputStream() throws IOException {
		connect();
		return in;
	}

	public OutputStream getOutputStream() throws IOException {
		connect();
		return out;
	}

	/**
	 * 未关闭且未出现I/O错误
	 */
	public boolean isAvailable() {
		return !socket.isClosed();
	}

	/**
	 * 空闲连接的对端没有关闭它, 也没有发来多余的数据
	 */
	public synchronized boolean isReadable() {
		if (busy || socket.isClosed()) {
			return false;
		}
		if (in == null) {
			// A socket that was never connected has nothing to probe, so it counts as usable.
			return true;
		}
		try {
			// A 1 ms timeout turns the read into a poll: timing out means nothing is pending and
			// the peer is still there.
			socket.setSoTimeout(1);
			// -1: the peer closed it; a byte: stray data. Either way it can't carry a request.
			in.read();
			return false;
		} catch (SocketTimeoutException e) {
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			try {
				// The normal read timeout comes back whatever the probe found, so the next request
				// doesn't inherit 1 ms.
				socket.setSoTimeout(readTimeout * 1000);
			} catch (IOException e) {
				// closed meanwhile: isAvailable tells
			}
		}
	}

	/**
	 * 同一主机和端口的请求可以复用此连接
	 */
	public boolean canBeReused(URL url) {
		return host.equalsIgnoreCase(url.getHost()) && port == portOf(url);
	}

	public void markBusy() {
		busy = true;
	}

	public void markIdle() {
		busy = false;
	}

	public void close() {
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
	}

	@Override
	public String toString() {
		return "HttpConnection[" + host + ":" + port + ", local " + socket.getLocalPort() + "]";
	}
}
