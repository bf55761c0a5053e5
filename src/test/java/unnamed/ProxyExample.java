/*
 * Sends one request through the SDK's local proxy to the address the caller gives and prints the
 * status and body. The service is stopped in finally, so a failed request does not leave it
 * running for later Robolectric tests.
 */
package unnamed;

import cn.com.telnotor.maasdk.FWMobService;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * 示例: 扮演一个应用, 启动服务, 经本地代理获取 -Durl 给出的地址, 打印状态与内容, 然后停止服务
 * An example, not a test and not in the default run (see the README):
 * mvn -q test -Dtest=ProxyExample -Durl=http://127.0.0.1:8000/
 */
@RunWith(RobolectricTestRunner.class)
public class ProxyExample {

	@Test
	public void fetchThroughProxy() throws Exception {
		// Robolectric's default network has no type name, where a device's has one.
		Networks.setWifi();
		FWMobService.startService(RuntimeEnvironment.getApplication(), "example-app");
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(System.getProperty("url", "http://127.0.0.1:8000/"))
					.openConnection(FWMobService.getHttpProxy());
			int code = conn.getResponseCode();
			System.out.println("status: " + code + " " + conn.getResponseMessage());
			// For codes of 400 and above the body comes from getErrorStream, which may be null and
			// then prints an empty line.
			InputStream body = code < 400 ? conn.getInputStream() : conn.getErrorStream();
			System.out.println(body == null ? "" : new String(body.readAllBytes(), StandardCharsets.UTF_8));
		} finally {
			FWMobService.stopService();
		}
	}
}
