/*
 * Stand-in for the statistics server (http://api.stats.example/api/log/app), which can't be had
 * here. It takes the SDK's uploads: a POST of records, one a line, with the headers appId and appKey
 * (refused with 401 when either is missing or empty); it keeps the lines and shows them on GET.
 * Run it on a port of this machine: java stubs/StatsServer.java 8090
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StatsServer {
	private final HttpServer server;
	private final List<String> lines = new CopyOnWriteArrayList<String>();

	/**
	 * @param port 0 picks a free port
	 */
	public StatsServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/api/log/app", this::handle);
		server.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/log/app";
	}

	public List<String> getLines() {
		return lines;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		int code = 200;
		byte[] body = new byte[0];
		if ("POST".equals(exchange.getRequestMethod())) {
			String appId = exchange.getRequestHeaders().getFirst("appId");
			String appKey = exchange.getRequestHeaders().getFirst("appKey");
			if (appId == null || appId.isEmpty() || appKey == null || appKey.isEmpty()) {
				code = 401;
			} else {
				for (String line : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
					if (!line.isEmpty()) {
						lines.add(line);
					}
				}
			}
		} else {
			body = String.join("\n", lines).getBytes(StandardCharsets.UTF_8);
		}
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	public static void main(String[] args) throws IOException {
		StatsServer server = new StatsServer(Integer.parseInt(args[0]));
		System.out.println("StatsServer: POST and GET " + server.getUrl());
	}
}
