/*
 * The contract for serving one accepted client socket, which AcceptThread calls on a worker
 * thread.
 */
package unnamed;

import java.net.Socket;

/**
 * 处理本地代理收到的一个客户端连接
 */
public interface ProxyRequestHandler {
	void handle(Socket client);
}
