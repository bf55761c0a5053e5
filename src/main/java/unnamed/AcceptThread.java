/*
 * Runs the local proxy's accept loop. It fetches the service's server socket and request handler
 * once, then gives each accepted client to the handler, either on the supplied executor or on a
 * new thread per connection.
 */
package unnamed;

import cn.com.telnotor.maasdk.FWMobService;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Executor;

/**
 * 循环接收客户端连接, 每个连接交给代理处理器在单独的线程中处理
 * Accepts on the service's server socket until it is closed or running is cleared.
 */
public class AcceptThread extends Thread {
	private static final String TAG = AcceptThread.class.getSimpleName();

	/**
	 * Another thread clears this to stop the loop. A thread blocked in accept only sees the change
	 * after accept returns or throws, which is why closing the socket is the usual way to end it.
	 */
	public volatile boolean running = true;

	private final FWMobService service;
	/**
	 * null: 每个连接新建一个线程
	 */
	private final Executor executor;

	public AcceptThread(FWMobService service, Executor executor) {
		this.service = service;
		this.executor = executor;
	}

	@Override
	public void run() {
		ServerSocket serverSocket = FWMobService.getServerSocket(service);
		final ProxyRequestHandler handler = FWMobService.getProxyHandler(service);
		while (running) {
			try {
				// Final so the anonymous task can capture it, and each iteration captures its own
				// socket.
				final Socket client = serverSocket.accept();
				Runnable task = new Runnable() {
					@Override
					public void run() {
						handler.handle(client);
					}
				};
				if (executor != null) {
					executor.execute(task);
				} else {
					new Thread(task, "MaaSDKProxyHandler").start();
				}
			} catch (IOException e) {
				// Closing the server socket ends the loop quietly.
				if (serverSocket.isClosed()) {
					break;
				}
				// Any accept failure while the socket is still open is logged, and the loop tries
				// again.
				Logger.warn(TAG, "accept error", e);
			}
		}
		Logger.debug(TAG, "accept loop ended");
	}
}
