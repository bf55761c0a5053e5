/*
 * Places a made-up active network into the ConnectivityManager shadow, so that code reading the
 * active NetworkInfo sees the given type, subtype and connection state.
 */
package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Sets the active network that Robolectric's ConnectivityManager reports.
 */
final class Networks {
	static void set(int type, int subtype, boolean connected) {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The connected flag sets both the detailed state and the state, and the network is always
		// marked available.
		NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? DetailedState.CONNECTED : DetailedState.DISCONNECTED,
				type, subtype, true, connected ? State.CONNECTED : State.DISCONNECTED);
		// Robolectric leaves the type name null, where a device names it.
		ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
		// This replaces whatever network was active before, so the last call wins.
		shadowOf(manager).setActiveNetworkInfo(info);
	}

	static void setWifi() {
		set(ConnectivityManager.TYPE_WIFI, 0, true);
	}
}
