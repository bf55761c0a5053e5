/*
 * Tests the SDK's local HTTP proxy end to end under Robolectric. Each test starts an in-process
 * origin on a free loopback port, sets a Wi-Fi network and starts FWMobService, then sends
 * requests to the proxy, either through HttpURLConnection with the service's Proxy or as raw bytes
 * to its port. The origin's serve handler records every request in received, and the tests then
 * check its method, headers, body and client port; matching ports show which requests shared one
 * upstream connection. Requests to /slow block on slowRelease, so a test can keep upstream
 * connections busy, and tearDown releases that latch before stopping anything.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.telnotor.maasdk.FWMobService;
import cn.com.telnotor.maasdk.client.CompressionLevel;
import cn.com.telnotor.maasdk.client.MAAHeaderCompressionType;
import cn.com.telnotor.maasdk.client.NetType;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's requests through the local proxy, to an origin server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalProxyHandlerTest {
	private HttpServer origin;
	/** What the origin received: method, path, X-MAA-Compression, X-MAA-Header-Compression, client port, body. */
	private final List<String[]> received = new CopyOnWriteArrayList<String[]>();
	/**
	 * Starts closed, and only a test or tearDown counts it down; every /slow request waits on it
	 * for up to 10 seconds, and once it is open later /slow requests pass straight through.
	 */
	private final CountDownLatch slowRelease = new CountDownLatch(1);

	@Before
	public void setUp() throws IOException {
		// Port 0 takes any free port, and a backlog of 0 uses the system default.
		origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool gives each exchange its own thread, so one /slow request blocked in serve
		// does not hold up the others and the pool test can see two requests in flight at once.
		origin.setExecutor(Executors.newCachedThreadPool());
		origin.createContext("/", this::serve);
		origin.start();
		// The network is set before startService, so the service starts with Wi-Fi as the active
		// network rather than Robolectric's default.
		Networks.setWifi();
		FWMobService.startService(RuntimeEnvironment.getApplication(), "demo-app");
	}

	@After
	public void tearDown() {
		// Released first so a /slow handler that is still waiting returns at once, instead of
		// holding its thread for up to 10 seconds while the service and origin shut down.
		slowRelease.countDown();
		FWMobService.stopService();
		origin.stop(0);
	}

	/**
	 * Records the request before answering, so for /slow the entry already counts in received
	 * while the answer is held. The X-Origin header echoes the path, which lets fetch show which
	 * request the origin answered.
	 */
	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		// The port is the remote port of the connection the origin saw, which is the proxy's
		// upstream socket; getFirst gives null when a header is absent.
		received.add(new String[] { exchange.getRequestMethod(), path,
				exchange.getRequestHeaders().getFirst("X-MAA-Compression"),
				exchange.getRequestHeaders().getFirst("X-MAA-Header-Compression"),
				String.valueOf(exchange.getRemoteAddress().getPort()), body });
		if (path.equals("/slow")) {
			try {
				slowRelease.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		// getPath drops the query, so GET /a?x=1 is answered with "body of /a", while POST /echo
		// with "posted text" is answered with "posted text".
		byte[] answer = (path.equals("/echo") ? body : "body of " + path).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("X-Origin", path);
		int code = path.equals("/missing") ? 404 : 200;
		if (exchange.getRequestMethod().equals("HEAD")) {
			// A length of -1 tells the server there is no body, as HEAD requires, so nothing is
			// written.
			exchange.sendResponseHeaders(code, -1);
		} else {
			// 0: chunked
			exchange.sendResponseHeaders(code, path.equals("/chunked") ? 0 : answer.length);
			// The whole answer is written in one call; with length 0 the server frames it in
			// chunks, so the proxy has to relay chunked encoding.
			exchange.getResponseBody().write(answer);
		}
		exchange.close();
	}

	/**
	 * The URL is absolute because a request sent to a proxy carries the full URL in its request
	 * line.
	 */
	private String url(String path) {
		return "http://127.0.0.1:" + origin.getAddress().getPort() + path;
	}

	/** @return the status code, the X-Origin header and the body, as one line */
	private String fetch(String method, String url, String body) throws IOException {
		// Opening through the service's Proxy makes HttpURLConnection send the request to the
		// local proxy instead of connecting to the origin itself.
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection(FWMobService.getHttpProxy());
		conn.setRequestMethod(method);
		if (body != null) {
			conn.setDoOutput(true);
			conn.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		}
		int code = conn.getResponseCode();
		// For codes of 400 and above getInputStream throws, so the body comes from getErrorStream;
		// that can be null, which gives "".
		InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
		String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		conn.disconnect();
		// For example "200 /a body of /a"; when the proxy itself answers with no X-Origin header,
		// getHeaderField gives null and the line reads "502 null ".
		return code + " " + conn.getHeaderField("X-Origin") + " " + text;
	}

	@Test
	public void relaysRequestsAndResponsesOverOnePooledConnection() throws IOException {
		// The proxy closes the client's socket only after it recycled the upstream connection, so
		// reading to the end makes the next request find it in the pool.
		for (int i = 0; i < 2; i++) {
			// Each pass opens a fresh client socket and sends a raw HTTP/1.1 request with an
			// absolute URL; readAllBytes returns only when the proxy closes the socket.
			try (Socket socket = new Socket("127.0.0.1", FWMobService.getPort())) {
				socket.getOutputStream().write(("GET " + url("/c") + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
				assertTrue(new String(socket.getInputStream().readAllBytes(), StandardCharsets.US_ASCII).endsWith("body of /c"));
			}
		}
		// Consecutive requests to one origin share one upstream connection.
		assertEquals(received.get(0)[4], received.get(1)[4]);
		// Cleared so that the checks below see only the six fetch requests, with the POST at index
		// 2.
		received.clear();

		// After these setters, the test expects every request reaching the origin to carry "H" in
		// X-MAA-Compression and "M" in X-MAA-Header-Compression.
		FWMobService.setCompressionLevel(CompressionLevel.H);
		FWMobService.setHttpHeaderCompressionType(MAAHeaderCompressionType.M);

		assertEquals("200 /a body of /a", fetch("GET", url("/a?x=1"), null));
		assertEquals("200 /b body of /b", fetch("GET", url("/b"), null));
		assertEquals("200 /echo posted text", fetch("POST", url("/echo"), "posted text"));
		// HEAD gets no body, so the line ends in the space before an empty text.
		assertEquals("200 /a ", fetch("HEAD", url("/a"), null));
		assertEquals("200 /chunked body of /chunked", fetch("GET", url("/chunked"), null));
		assertEquals("404 /missing body of /missing", fetch("GET", url("/missing"), null));

		// Index 2 is the third request after the clear, the POST to /echo; the origin must have
		// received the posted body unchanged.
		assertEquals("posted text", received.get(2)[5]);
		for (String[] request : received) {
			assertEquals("H", request[2]);
			assertEquals("M", request[3]);
		}
	}

	@Test
	public void answersBadGatewayAndBadRequest() throws IOException {
		// A free loopback port is bound and closed again, leaving nothing listening there; the
		// proxy's upstream connect fails and the test expects 502 with no X-Origin header and an
		// empty body.
		ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		int deadPort = closed.getLocalPort();
		closed.close();
		assertEquals("502 null ", fetch("GET", "http://127.0.0.1:" + deadPort + "/", null));

		try (Socket socket = new Socket("127.0.0.1", FWMobService.getPort())) {
			// An unknown method and no Host header; the test expects the proxy to answer with a
			// 400 status line.
			socket.getOutputStream().write("BREW /pot HTTP/1.1\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			assertEquals("HTTP/1.1 400 Bad Request", readLine(socket));
		}
	}

	@Test
	public void connectTunnelsBothWays() throws Exception {
		// The echo server accepts a single connection and copies whatever it reads back to the
		// sender until the peer closes.
		try (ServerSocket echo = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			new Thread(() -> {
				try (Socket s = echo.accept()) {
					// Closing the sockets at the end of the test raises IOException here, and the
					// thread then ends.
					s.getInputStream().transferTo(s.getOutputStream());
				} catch (IOException e) {
					// the test ended
				}
			}).start();
			try (Socket socket = new Socket("127.0.0.1", FWMobService.getPort())) {
				OutputStream out = socket.getOutputStream();
				// CONNECT names host:port; after the 200 line and a blank line, the test expects
				// bytes to pass unchanged in both directions.
				out.write(("CONNECT 127.0.0.1:" + echo.getLocalPort() + " HTTP/1.1\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
				// One reader serves the whole exchange, because a BufferedReader may read past the
				// header lines and a second reader would lose the bytes buffered in the first.
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
				assertEquals("HTTP/1.1 200 Connection established", in.readLine());
				assertEquals("", in.readLine());
				// Autoflush is on, so each println goes out at once and makes a full round trip
				// through the tunnel and the echo server.
				PrintWriter writer = new PrintWriter(out, true);
				writer.println("ping");
				assertEquals("ping", in.readLine());
				writer.println("pong");
				assertEquals("pong", in.readLine());
			}
		}
	}

	/**
	 * Creates a new reader on every call, so it only suits a single read: anything it buffers past
	 * the first line is lost.
	 */
	private static String readLine(Socket socket) throws IOException {
		return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII)).readLine();
	}

	@Test
	public void slowNetworkPoolMakesTheThirdRequestWait() throws Exception {
		// The test expects that, with GPRS as the network type, the proxy keeps at most two
		// upstream connections to one origin.
		FWMobService.setMockNetType(NetType.GPRS);
		ExecutorService clients = Executors.newFixedThreadPool(3);
		List<Future<String>> answers = new CopyOnWriteArrayList<Future<String>>();
		for (int i = 0; i < 3; i++) {
			// Three concurrent fetches of /slow; each request that reaches the origin blocks there
			// until slowRelease opens.
			answers.add(clients.submit(() -> fetch("GET", url("/slow"), null)));
		}
		// Waits until two requests arrive or 5 seconds pass, then 300 ms more, so a third request
		// let through by the proxy would have time to show up and fail the check.
		long deadline = System.currentTimeMillis() + 5000;
		while (received.size() < 2 && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
		}
		Thread.sleep(300);
		// The pool of 2 is used up: the third request waits for a recycled connection.
		assertEquals(2, received.size());

		// Frees the two held requests so their connections return to the pool; the third request
		// then goes out on one of them, and it does not block because the latch is already open.
		slowRelease.countDown();
		for (Future<String> answer : answers) {
			assertEquals("200 /slow body of /slow", answer.get(10, TimeUnit.SECONDS));
		}
		assertEquals(3, received.size());
		// The third request's client port must match one of the first two, meaning it reused a
		// pooled connection rather than opening a new one.
		assertTrue(received.get(2)[4].equals(received.get(0)[4]) || received.get(2)[4].equals(received.get(1)[4]));
		clients.shutdown();
	}
}
