/*
 * These tests cover the Wi-Fi transfer screen together with its HTTP server service. openConnected
 * fakes a Wi-Fi connection, binds a service that reports three fixed addresses and opens the
 * activity. Robolectric only records the start intent, so openConnected passes that intent to the
 * bound service's onStartCommand by hand. The tests then read the instruction text, the server
 * status, the notification and whether port 7112 still accepts connections. The After method
 * destroys any remaining service so its socket does not carry over to the next test.
 */
package yuku.perekammp3.ac;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.hiqrecorder.free.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

import yuku.perekammp3.TestSupport;
import yuku.perekammp3.sv.HttpdService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static yuku.perekammp3.TestSupport.app;
import static yuku.perekammp3.TestSupport.idleMain;

@RunWith(RobolectricTestRunner.class)
public class WifiServerActivityTest {
	/** The service on a device whose network interfaces have these addresses. */
	public static class ThreeAddressHttpdService extends HttpdService {
		/**
		 * The first address becomes the main instruction and the other two go under other
		 * addresses.
		 */
		@Override public List<String> getIpAddresses() {
			return Arrays.asList("192.168.1.5", "10.0.0.7", "172.16.0.9");
		}
	}

	/**
	 * Set by openConnected; the stop test destroys it itself and clears it so the After method
	 * does not destroy it again.
	 */
	HttpdService service;

	@After public void stopServer() {
		if (service != null) service.onDestroy();
	}

	static void setWifi(boolean enabled, String ssid) {
		final WifiManager wm = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
		wm.setWifiEnabled(enabled);
		final WifiInfo info = ShadowWifiInfo.newInstance();
		// With a null ssid the shadow keeps its default SSID, which the unknown-SSID test expects
		// to give the generic instruction.
		if (ssid != null) shadowOf(info).setSSID(ssid);
		shadowOf(wm).setConnectionInfo(info);
	}

	ActivityController<WifiServerActivity> openConnected(String ssid) {
		setWifi(true, ssid);
		service = TestSupport.createBoundService(ThreeAddressHttpdService.class, HttpdService.createIntent());
		final ActivityController<WifiServerActivity> c = Robolectric.buildActivity(WifiServerActivity.class, WifiServerActivity.createIntent()).setup();
		// The activity must have asked for HttpdService; the intent then goes to the bound
		// instance, the one the tests inspect.
		final Intent started = shadowOf(app()).getNextStartedService();
		assertEquals(HttpdService.class.getName(), started.getComponent().getClassName());
		service.onStartCommand(started, 0, 1);
		idleMain();
		return c;
	}

	static String text(WifiServerActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test public void connectedScreenStartsTheServerAndShowsTheAddresses() {
		final WifiServerActivity a = openConnected("HomeNet").get();

		assertEquals(HttpdService.HttpdStatus.RUNNING, service.getStatus());
		assertEquals("1. Connect your computer to the Wi-Fi network \"HomeNet\".", text(a, R.id.tInstructions1));
		assertEquals("2. Open a web browser on the computer.", text(a, R.id.tInstructions2));
		// The port 7112 is appended to the first address.
		assertEquals("3. Go to http://192.168.1.5:7112", text(a, R.id.tInstructions3));
		// The remaining addresses are joined with a newline.
		assertEquals("Other addresses: http://10.0.0.7:7112\nhttp://172.16.0.9:7112", text(a, R.id.tOtherAddresses));
	}

	@Test public void unknownSsidGetsTheGenericInstruction() {
		final WifiServerActivity a = openConnected(null).get();

		assertEquals("1. Connect your computer to the same Wi-Fi network as this device.", text(a, R.id.tInstructions1));
		assertEquals("3. Go to http://192.168.1.5:7112", text(a, R.id.tInstructions3));
	}

	@Test public void notConnectedOffersWifiSettingsAndCloses() {
		setWifi(false, "HomeNet");
		final WifiServerActivity a = Robolectric.buildActivity(WifiServerActivity.class, WifiServerActivity.createIntent()).setup().get();

		// With Wi-Fi off no service start is requested.
		assertNull(shadowOf(app()).getNextStartedService());
		final MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
		assertEquals("Wi-Fi is not connected. Connect to a Wi-Fi network first.", d.getContentView().getText().toString());
		d.getActionButton(DialogAction.POSITIVE).performClick();
		idleMain();

		// The positive button opens the system Wi-Fi settings and the screen finishes.
		assertEquals("android.settings.WIFI_SETTINGS", shadowOf(a).getNextStartedActivity().getAction());
		assertTrue(a.isFinishing());
	}

	@Test public void stopStopsTheServerAndClosesTheScreen() throws Exception {
		final ActivityController<WifiServerActivity> c = openConnected("HomeNet");
		final NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification("httpd", 1));

		c.get().findViewById(R.id.bStop).performClick();
		// The stop button asks the system to stop the service and finishes the screen.
		assertEquals(HttpdService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
		assertTrue(c.get().isFinishing());
		c.pause().stop().destroy();
		// stopped and unbound: the system destroys the service
		service.onDestroy();
		service = null;

		assertNull(shadowOf(nm).getNotification("httpd", 1));
		// A refused connection on loopback proves the socket was closed; a successful connection
		// fails the test.
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), 7112)) {
			fail("server still listening");
		} catch (ConnectException expected) {
		}
	}

	@Test public void busyPortShowsTheError() throws Exception {
		// Holding port 7112 on loopback makes the server's bind fail, giving ERROR status, the
		// error text and an empty address line; try-with-resources frees the port afterwards.
		try (ServerSocket busy = new ServerSocket(7112, 1, InetAddress.getLoopbackAddress())) {
			final WifiServerActivity a = openConnected("HomeNet").get();

			assertEquals(HttpdService.HttpdStatus.ERROR, service.getStatus());
			assertEquals("The Wi-Fi transfer server could not be started.", text(a, R.id.tInstructions1));
			assertEquals("", text(a, R.id.tInstructions3));
		}
	}
}
