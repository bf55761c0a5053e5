/*
 * Tests statistics from three sides. A request through the running proxy should leave a record in
 * the "maa" database; an instance with its own "upload" database sends to a local StatsServer; and
 * static saveStatus calls follow the on/off switch. The private static instance and uploadThread
 * are read by reflection, and each test calls cache.flush() before reading storage. tearDown stops
 * the service and turns default statistics off, so the next test starts with them off.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import cn.com.telnotor.maasdk.FWMobService;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StatsServer;

/**
 * Statistics: saved for each proxied request, stored in SQLite, uploaded to the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		FWMobService.stopService();
		StatisticsManager.setDefaultEnabled(false);
	}

	/**
	 * The field is looked up on StatisticsManager; for a static field the owner is null.
	 */
	private static Object field(Object owner, String name) throws Exception {
		Field field = StatisticsManager.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/**
	 * Opens a fresh StatsStorage on the named database and returns the values of up to 100 oldest
	 * records in the map's order.
	 */
	private List<String> stored(String database) {
		return new ArrayList<String>(new StatsStorage(app, database).readOldest(100).values());
	}

	@Test
	public void proxiedRequestIsStoredAndStopEndsUploadThread() throws Exception {
		HttpServer origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		origin.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("ok".getBytes());
			exchange.close();
		});
		origin.start();
		Networks.setWifi();
		FWMobService.startService(app, "demo-app");
		String url = "http://127.0.0.1:" + origin.getAddress().getPort() + "/page";
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection(FWMobService.getHttpProxy());
		assertEquals(200, conn.getResponseCode());
		conn.getInputStream().readAllBytes();
		origin.stop(0);

		StatisticsManager manager = (StatisticsManager) field(null, "instance");
		List<String> records = new ArrayList<String>();
		// Polls every 20 ms for up to 5 seconds, flushing the cache on each pass, because the
		// record is saved on the proxy's side after the answer has been read here.
		for (long deadline = System.currentTimeMillis() + 5000; records.isEmpty() && System.currentTimeMillis() < deadline;) {
			Thread.sleep(20);
			manager.cache.flush();
			records = stored("maa");
		}
		assertEquals(1, records.size());
		assertTrue(records.get(0), records.get(0).contains("\t" + url + "\tGET\t200\t"));

		Thread upload = (Thread) field(manager, "uploadThread");
		assertTrue(upload.isAlive());
		// stopService is expected to end the upload thread; join waits up to 5 seconds for it.
		FWMobService.stopService();
		upload.join(5000);
		assertFalse(upload.isAlive());
	}

	@Test
	public void uploadSendsStoredRecordsAndKeepsThemWhenRefused() throws Exception {
		StatsServer server = new StatsServer(0);
		try {
			// A separate "upload" database keeps these records apart from "maa".
			StatisticsManager manager = new StatisticsManager(app, "upload");
			manager.setUploadUrl(server.getUrl());
			// StatsServer answers 401 to empty appId and appKey, so after this upload both records
			// must still be stored.
			manager.setAppCredentials("", "");
			manager.saveRecord("first");
			manager.saveRecord("second");
			manager.cache.flush();
			manager.sender.upload();
			assertEquals(List.of("first", "second"), stored("upload"));

			manager.setAppCredentials("demo-app", "com.example");
			// Turning upload on sends records in the background; the loop waits up to 5 seconds
			// for storage to empty.
			manager.setUploadEnabled(true);
			for (long deadline = System.currentTimeMillis() + 5000; !stored("upload").isEmpty()
					&& System.currentTimeMillis() < deadline;) {
				Thread.sleep(20);
			}
			// Turned off before the checks so no further upload runs during them.
			manager.setUploadEnabled(false);
			assertEquals(List.of("first", "second"), server.getLines());
			assertEquals(List.of(), stored("upload"));

			// A port with nothing listening makes the upload fail, and the test expects the record
			// to be kept.
			ServerSocket closed = new ServerSocket(0);
			closed.close();
			manager.setUploadUrl("http://127.0.0.1:" + closed.getLocalPort() + "/api/log/app");
			manager.saveRecord("third");
			manager.cache.flush();
			manager.sender.upload();
			assertEquals(List.of("third"), stored("upload"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void saveStatusKeepsNothingWhileOffAndSkipsUploadUrl() throws Exception {
		// While default statistics are off, this status is dropped; a status whose URL is the
		// statistics upload address is expected to be skipped too, leaving only the 404 record.
		StatisticsManager.init(app);
		StatisticsManager.saveStatus(new StatsStatus("http://a.example/", "GET", 200, 10, 5));
		StatisticsManager.setDefaultEnabled(true);
		StatisticsManager.saveStatus(new StatsStatus("http://api.stats.example/api/log/app", "POST", 200, 10, 5));
		StatisticsManager.saveStatus(new StatsStatus("http://b.example/", "GET", 404, 10, 5));
		((StatisticsManager) field(null, "instance")).cache.flush();

		List<String> records = stored("maa");
		assertEquals(1, records.size());
		assertTrue(records.get(0), records.get(0).contains("\thttp://b.example/\tGET\t404\t"));
	}
}
