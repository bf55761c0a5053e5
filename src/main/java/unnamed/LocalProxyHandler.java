/*
 * Serves one proxied request per client socket. After reading the request line and headers, it
 * either tunnels a CONNECT or sends the request upstream over a pooled HttpConnection in origin
 * form, adding the X-MAA headers from ConnectionConfig. The response status and headers are
 * relayed with Connection: close, and the body is copied according to its framing. The upstream
 * connection then goes back to the pool, closed unless it can carry another request. Each answered
 * request yields a StatsStatus holding the bytes sent and the elapsed milliseconds.
 */
package unnamed;

import cn.com.telnotor.maasdk.FWMobService;
import cn.com.telnotor.maasdk.MAAException;
import cn.com.telnotor.maasdk.client.http.HttpMethod;

import java.io.BufferedInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * 本地代理处理器: 每个客户端连接处理一个请求, 经连接池转发到源站, 然后关闭连接
 * One request per client socket: CONNECT is tunnelled, any other method is forwarded over a
 * pooled connection; the answer says Connection: close.
 */
public class LocalProxyHandler implements ProxyRequestHandler {
	private static final String TAG = LocalProxyHandler.class.getSimpleName();

	/**
	 * @param service 所服务的FWMobService; the handler reads its settings from ConnectionConfig
	 */
	public LocalProxyHandler(FWMobService service) {
	}

	@Override
	public void handle(Socket client) {
		long start = System.currentTimeMillis();
		try {
			InputStream in = new BufferedInputStream(client.getInputStream());
			// Counts every byte sent to the client, including the status line and headers, for the
			// stats record.
			CountingOutputStream out = new CountingOutputStream(client.getOutputStream());
			String line = StreamUtil.readLine(in);
			// Group 2 of the request pattern is the target. A null line, when the client closed
			// early, or a line that doesn't match gets 400.
			String target = line == null ? null : TextUtil.findGroup(HttpMethod.PATTERN_REQUEST, line, 2);
			if (target == null) {
				Logger.warn(TAG, "bad request line: " + line);
				answer(out, "400 Bad Request");
				return;
			}
			HttpMethod method = HttpMethod.getMethodByName(TextUtil.findGroup(HttpMethod.PATTERN_REQUEST, line, 1));
			// Group 3 is the minor digit, so a request ending in HTTP/1.0 is passed upstream as
			// HTTP/1.0.
			String version = "HTTP/1." + TextUtil.findGroup(HttpMethod.PATTERN_REQUEST, line, 3);
			List<String> headers = readHeaders(in);
			// Only codes above zero are recorded. forward returns 0 when it failed after the
			// response had already started.
			int code = method == HttpMethod.CONNECT ? tunnel(client, in, out, target)
					: forward(in, out, method, target, version, headers);
			if (code > 0) {
				StatisticsManager.saveStatus(new StatsStatus(target, method.name(), code, out.count,
						System.currentTimeMillis() - start));
			}
		} catch (IOException e) {
			Logger.debug(TAG, "handle error", e);
		} finally {
			closeQuietly(client);
		}
	}

	/**
	 * 转发一个绝对URL的请求
	 * @return 回应给客户端的状态码, 0表示没有回应
	 */
	private int forward(InputStream in, OutputStream out, HttpMethod method, String target, String version,
			List<String> headers) throws IOException {
		URL url;
		try {
			url = new URL(target);
		} catch (MalformedURLException e) {
			answer(out, "400 Bad Request");
			return 400;
		}
		// When no connection is available, for example before the pool exists, the client gets
		// 502.
		HttpConnection conn = ConnectionPoolManager.getConnection(url);
		if (conn == null) {
			answer(out, "502 Bad Gateway");
			return 502;
		}
		// finally reads this flag to decide whether the socket is closed before recycling. It
		// becomes true only after a complete, bounded response.
		boolean reusable = false;
		// Once the status line has gone to the client, a later error can no longer be reported as
		// 502.
		boolean responded = false;
		try {
			OutputStream up = conn.getOutputStream();
			String path = url.getFile().length() == 0 ? "/" : url.getFile();
			StreamUtil.writeLine(up, method.name() + " " + path + " " + version);
			// The client's Connection headers are dropped and replaced by keep-alive, so the
			// origin may leave the pooled socket open.
			writeHeaders(up, headers);
			StreamUtil.writeLine(up, "Connection: keep-alive");
			StreamUtil.writeLine(up, "X-MAA-Compression: " + ConnectionConfig.compressionLevel);
			StreamUtil.writeLine(up, "X-MAA-Header-Compression: " + ConnectionConfig.headerCompressionType);
			StreamUtil.writeLine(up, "X-MAA-Net: " + ConnectionConfig.getNetType());
			StreamUtil.writeLine(up, "X-MAA-Carrier: " + ConnectionConfig.carrier);
			StreamUtil.writeLine(up, "X-MAA-Screen: " + ConnectionConfig.screenSize);
			StreamUtil.writeLine(up, "");
			String length = headerValue(headers, "Content-Length");
			// The request body is copied by Content-Length only, and 0 bytes are copied when the
			// header is absent.
			StreamUtil.copyLimited(in, up, length == null ? 0 : Long.parseLong(length));

			InputStream upIn = conn.getInputStream();
			String statusText = StreamUtil.readLine(upIn);
			StatusLine status = StatusLine.parse(statusText);
			if (status == null) {
				throw new IOException("no status line: " + statusText);
			}
			List<String> responseHeaders = readHeaders(upIn);
			responded = true;
			StreamUtil.writeLine(out, statusText);
			writeHeaders(out, responseHeaders);
			StreamUtil.writeLine(out, "Connection: close");
			StreamUtil.writeLine(out, "");
			// Reuse needs three things: a bounded body, no Connection: close from the origin, and
			// a reply that isn't HTTP/1.0. For example, a chunked HTTP/1.1 reply with no close
			// header keeps the connection.
			reusable = relayBody(upIn, out, method, status.getCode(), responseHeaders)
					&& !"close".equalsIgnoreCase(headerValue(responseHeaders, "Connection"))
					&& status.getVersion() != HttpVersion.V10;
			out.flush();
			return status.getCode();
		} catch (IOException | MAAException | RuntimeException e) {
			// RuntimeExceptions, such as a malformed Content-Length or chunk size, are handled
			// like I/O failures.
			Logger.info(TAG, "forward error: " + target, e);
			if (responded) {
				return 0;
			}
			answer(out, "502 Bad Gateway");
			return 502;
		} finally {
			if (!reusable) {
				conn.close();
			}
			// The connection is recycled on every path, closed or not, so the pool always gets
			// back what it handed out.
			ConnectionPoolManager.recycle(conn);
		}
	}

	/**
	 * 按Content-Length、chunked或直到源站关闭转发响应体
	 * @return 响应体有边界, 连接还能承载下一个请求
	 */
	private static boolean relayBody(InputStream upIn, OutputStream out, HttpMethod method, int code,
			List<String> headers) throws IOException {
		String length = headerValue(headers, "Content-Length");
		// HEAD replies and 1xx, 204 and 304 responses carry no body, so nothing is read and the
		// socket stays reusable.
		if (method == HttpMethod.HEAD || code / 100 == 1 || code == 204 || code == 304) {
			return true;
		} else if ("chunked".equalsIgnoreCase(headerValue(headers, "Transfer-Encoding"))) {
			while (true) {
				String sizeLine = StreamUtil.readLine(upIn);
				StreamUtil.writeLine(out, sizeLine);
				int end = sizeLine.indexOf(';');
				// The size is the hex before any ';' extension, so 1a;x=y gives 26 bytes.
				long size = Long.parseLong((end < 0 ? sizeLine : sizeLine.substring(0, end)).trim(), 16);
				if (size == 0) {
					// The trailer, up to its empty line.
					writeHeaders(out, readHeaders(upIn));
					// readHeaders consumed the trailer's empty line without returning it, so it is
					// written here.
					StreamUtil.writeLine(out, "");
					return true;
				}
				StreamUtil.copyLimited(upIn, out, size);
				// Copies the CRLF that ends each chunk's data.
				StreamUtil.writeLine(out, StreamUtil.readLine(upIn));
			}
		} else if (length != null) {
			StreamUtil.copyLimited(upIn, out, Long.parseLong(length));
			return true;
		}
		// With neither length nor chunking, the body ends only when the origin closes, so the
		// socket can't be reused.
		StreamUtil.copy(upIn, out);
		return false;
	}

	/**
	 * CONNECT host:port: 建立隧道, 双向转发直到任一方关闭
	 */
	private int tunnel(final Socket client, InputStream in, final OutputStream out, String target)
			throws IOException {
		// lastIndexOf splits off the port after the final colon. With no colon at all, or a bad
		// port, a RuntimeException is thrown and the client gets 502.
		int colon = target.lastIndexOf(':');
		final Socket remote;
		try {
			remote = new Socket(target.substring(0, colon), Integer.parseInt(target.substring(colon + 1)));
		} catch (IOException | RuntimeException e) {
			Logger.info(TAG, "tunnel error: " + target, e);
			answer(out, "502 Bad Gateway");
			return 502;
		}
		// The 200 reply gets no Content-Length or Connection: close, because after it the socket
		// carries raw tunnel bytes.
		answer(out, "200 Connection established");
		final InputStream remoteIn = remote.getInputStream();
		// Origin-to-client bytes are copied on a separate thread, while this thread copies
		// client-to-origin.
		Thread back = new Thread(new Runnable() {
			@Override
			public void run() {
				pipe(remoteIn, out, client, remote);
			}
		}, "MaaSDKTunnel");
		back.start();
		// Blocks until the client side ends, so 200 is recorded only when the tunnel is over.
		pipe(in, remote.getOutputStream(), client, remote);
		return 200;
	}

	private static void pipe(InputStream in, OutputStream out, Socket a, Socket b) {
		try {
			StreamUtil.copy(in, out);
		} catch (IOException e) {
			Logger.verbose(TAG, "tunnel closed", e);
		} finally {
			// Whichever direction ends first closes both sockets, which unblocks the other
			// direction's read.
			closeQuietly(a);
			closeQuietly(b);
		}
	}

	/**
	 * 读取到空行为止的头部
	 */
	private static List<String> readHeaders(InputStream in) {
		List<String> headers = new ArrayList<String>();
		// Stops at the blank line that ends the header block, or at end of stream.
		for (String h = StreamUtil.readLine(in); h != null && h.length() > 0; h = StreamUtil.readLine(in)) {
			headers.add(h);
		}
		return headers;
	}

	private static String headerValue(List<String> headers, String name) {
		for (String h : headers) {
			int colon = h.indexOf(':');
			// colon > 0 skips lines that have no name. The first match wins, so with duplicate
			// Content-Length headers the earlier value is used.
			if (colon > 0 && h.substring(0, colon).trim().equalsIgnoreCase(name)) {
				return h.substring(colon + 1).trim();
			}
		}
		return null;
	}

	/**
	 * 写出头部, Connection与Proxy-Connection不转发
	 */
	private static void writeHeaders(OutputStream out, List<String> headers) {
		for (String h : headers) {
			int colon = h.indexOf(':');
			// A line without a colon is taken whole as the name, and it is still written unless it
			// equals an excluded name.
			String name = colon < 0 ? h : h.substring(0, colon).trim();
			if (!name.equalsIgnoreCase("Connection") && !name.equalsIgnoreCase("Proxy-Connection")) {
				StreamUtil.writeLine(out, h);
			}
		}
	}

	private static void answer(OutputStream out, String status) throws IOException {
		StreamUtil.writeLine(out, "HTTP/1.1 " + status);
		// Error answers add Content-Length: 0 and Connection: close, so the client doesn't wait
		// for a body.
		if (!status.startsWith("200")) {
			StreamUtil.writeLine(out, "Content-Length: 0");
			StreamUtil.writeLine(out, "Connection: close");
		}
		StreamUtil.writeLine(out, "");
		out.flush();
	}

	private static void closeQuietly(Socket socket) {
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
	}

	/**
	 * 统计回应给客户端的字节数
	 */
	private static class CountingOutputStream extends FilterOutputStream {
		long count;

		CountingOutputStream(OutputStream out) {
			super(out);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			// Passes the whole range in one call, instead of FilterOutputStream's byte-by-byte
			// default, and counts len once.
			out.write(b, off, len);
			count += len;
		}

		@Override
		public void write(int b) throws IOException {
			out.write(b);
			count++;
		}
	}
}
