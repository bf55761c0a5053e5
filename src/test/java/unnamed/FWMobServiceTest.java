/*
 * Robolectric tests of the static service facade. Starting binds a loopback port, sets
 * http.proxyHost and http.proxyPort, and broadcasts PROXY_CHANGE; stopping undoes all three, and a
 * later start works again. Other tests check that a missing context or code changes nothing, that
 * log levels filter Logger output, and that net type and carrier follow the shadowed network and
 * SIM operator.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Proxy;
import android.net.ProxyInfo;
import android.telephony.TelephonyManager;

import cn.com.telnotor.logger.FWLogLevel;
import cn.com.telnotor.maasdk.FWMobService;
import cn.com.telnotor.maasdk.client.Carrier;
import cn.com.telnotor.maasdk.client.NetType;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FWMobServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		// Service and Logger state are static, so without this one test's running proxy or log
		// level would leak into the next.
		FWMobService.stopService();
		Logger.setLevel(FWLogLevel.INFO);
	}

	@Test
	public void startBindsProxyAndStopUnbindsIt() throws Exception {
		Networks.setWifi();
		FWMobService.startService(app, "demo-app");

		assertTrue(FWMobService.isRunning());
		int port = FWMobService.getPort();
		assertTrue(port > 0);
		// Connecting proves the port really listens, not just that a number was stored.
		new Socket("127.0.0.1", port).close();
		assertEquals(new InetSocketAddress("127.0.0.1", port), FWMobService.getHttpProxy().address());
		assertEquals("127.0.0.1", System.getProperty("http.proxyHost"));
		assertEquals(String.valueOf(port), System.getProperty("http.proxyPort"));
		// The first PROXY_CHANGE broadcast must carry the loopback host and the same port.
		ProxyInfo info = proxyChanges().get(0).getParcelableExtra(Proxy.EXTRA_PROXY_INFO);
		assertEquals("127.0.0.1", info.getHost());
		assertEquals(port, info.getPort());
		assertEquals(NetType.WIFI, FWMobService.getNetType());

		FWMobService.stopService();
		assertFalse(FWMobService.isRunning());
		// Checks that the port actually stops accepting, not only that isRunning turned false.
		assertTrue(refusesConnections(port));
		assertNull(System.getProperty("http.proxyHost"));
		assertNull(System.getProperty("http.proxyPort"));
		// The second broadcast has no ProxyInfo, which is how unbinding is announced.
		assertNull(proxyChanges().get(1).getParcelableExtra(Proxy.EXTRA_PROXY_INFO));

		// A start after stop must open a fresh, working listener.
		FWMobService.startService(app, "demo-app");
		assertTrue(FWMobService.isRunning());
		new Socket("127.0.0.1", FWMobService.getPort()).close();
	}

	/**
	 * A socket closed while its accept thread blocks goes on listening until that thread wakes.
	 */
	private static boolean refusesConnections(int port) throws Exception {
		// Retries every 20 ms for up to 2 s. A ConnectException means nothing listens any more,
		// and running out of time returns false.
		for (long deadline = System.currentTimeMillis() + 2000; System.currentTimeMillis() < deadline; Thread.sleep(20)) {
			try {
				new Socket("127.0.0.1", port).close();
			} catch (ConnectException expected) {
				return true;
			}
		}
		return false;
	}

	private List<Intent> proxyChanges() {
		List<Intent> changes = new ArrayList<Intent>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (Proxy.PROXY_CHANGE_ACTION.equals(intent.getAction())) {
				changes.add(intent);
			}
		}
		return changes;
	}

	@Test
	public void startWithoutContextOrCodeChangesNothing() {
		// Each call lacks one required argument, and both must leave the running flag, the
		// instance and the proxy property untouched.
		FWMobService.startService(null, "x");
		FWMobService.startService(app, null);

		assertFalse(FWMobService.isRunning());
		assertNull(FWMobService.service);
		assertNull(System.getProperty("http.proxyHost"));
	}

	@Test
	public void logLevelFiltersLogger() {
		FWMobService.setLogLevel(FWLogLevel.WARN);
		assertEquals(FWLogLevel.WARN, FWMobService.getLogLevel());
		Logger.info("LevelTest", "below warn");
		Logger.warn("LevelTest", "warn");
		FWMobService.enableDebug(true);
		assertEquals(FWLogLevel.VERBOSE, FWMobService.getLogLevel());
		Logger.verbose("LevelTest", "verbose");
		FWMobService.enableDebug(false);
		// After enableDebug(false) even error is filtered, so only warn and verbose reach the log.
		// The earlier info was dropped under WARN.
		Logger.error("LevelTest", "disabled");

		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LevelTest")) {
			messages.add(item.msg);
		}
		assertEquals(List.of("warn", "verbose"), messages);
	}

	@Test
	public void netTypeAndAvailabilityFollowActiveNetwork() {
		// A Wi-Fi network that isn't connected must give NONET and report unavailable.
		Networks.set(ConnectivityManager.TYPE_WIFI, 0, false);
		assertFalse(FWMobService.isNetworkAvailable(app));
		assertEquals(NetType.NONET, NetType.getNetWorkType(app));

		Networks.setWifi();
		assertTrue(FWMobService.isNetworkAvailable(app));
		assertEquals(NetType.WIFI, NetType.getNetWorkType(app));

		// Pairs of a telephony subtype and the expected NetType ordinal, where subtype 99 is
		// expected to map to NA.
		int[][] mobile = { { TelephonyManager.NETWORK_TYPE_GPRS, NetType.GPRS.ordinal() },
				{ TelephonyManager.NETWORK_TYPE_LTE, NetType.LTE.ordinal() },
				{ NetType.NETWORK_TYPE_TD_SCDMA, NetType.TDSCDMA.ordinal() }, { 99, NetType.NA.ordinal() } };
		for (int[] pair : mobile) {
			Networks.set(ConnectivityManager.TYPE_MOBILE, pair[0], true);
			// The ordinal indexes back into NetType.values(), which lets one int array hold both
			// sides of each pair.
			assertEquals(NetType.values()[pair[1]], NetType.getNetWorkType(app));
		}
	}

	@Test
	public void carrierFollowsSimOperator() {
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// The last case is a code outside the switch and must fall back to UNKNOWN.
		String[][] cases = { { "46000", "CMCC" }, { "46001", "CUCC" }, { "46011", "CTCC" },
				{ "310260", "UNKNOWN" } };
		for (String[] pair : cases) {
			shadowOf(telephony).setSimOperator(pair[0]);
			// The operator string is the assertion message, so a failure names its case.
			assertEquals(pair[0], Carrier.valueOf(pair[1]), Carrier.getMobileSP(app));
		}
	}
}
