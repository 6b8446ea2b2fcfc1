/*
 * Checks whether the device is on a Wi-Fi network or hosting a hotspot, and if so starts and binds
 * the HTTP server service and shows the addresses where it can be reached; otherwise it shows a
 * dialog that offers Wi-Fi settings and then closes the screen. onCreate works out the Wi-Fi state
 * and keeps the network name in currentSsid, the service connection fills the service field, and
 * refreshDisplay reads both to fill the four text views. Two receivers, one for server status and
 * one for connectivity changes, re-run refreshDisplay, and onDestroy releases the binding and
 * receivers only if onCreate set them up.
 */
package yuku.perekammp3.ac;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.hiqrecorder.free.R;

import java.lang.reflect.Method;
import java.util.List;

import kotlin.Pair;

import yuku.afw.App;
import yuku.perekammp3.ac.base.BaseActivity;
import yuku.perekammp3.sv.HttpdService;
import yuku.perekammp3.tracking.Tracker;
import yuku.perekammp3.util.AppLog;

public class WifiServerActivity extends BaseActivity {
	static final String TAG = WifiServerActivity.class.getSimpleName();

	TextView tInstructions1, tInstructions2, tInstructions3, tOtherAddresses;
	Button bStop;

	/**
	 * Null until the binding connects and again after it is lost; refreshDisplay blanks every text
	 * view while it is null.
	 */
	HttpdService service;
	/**
	 * Set only on the path that binds the service and registers both receivers, so onDestroy never
	 * unregisters anything on the Wi-Fi-off dialog path.
	 */
	boolean bindingNeedsCleanup;
	String currentSsid;
	
	public static Intent createIntent() {
		return new Intent(App.context, WifiServerActivity.class);
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wifi_server);

		Tracker.trackEvent("httpd_screen_open");

		bStop = (Button) findViewById(R.id.bStop);
		tInstructions1 = (TextView) findViewById(R.id.tInstructions1);
		tInstructions2 = (TextView) findViewById(R.id.tInstructions2);
		tInstructions3 = (TextView) findViewById(R.id.tInstructions3);
		tOtherAddresses = (TextView) findViewById(R.id.tOtherAddresses);

		bStop.setOnClickListener(bStop_click);

		WifiManager wmgr = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
		int wifiOn; // 0 = off, 1 = wifi on, 2 = wifi ap on
		// Hotspot state is checked only when normal Wi-Fi is off, so if both were on the result is
		// 1.
		if (!wmgr.isWifiEnabled()) {
			if (WifiManagerReflections.isWifiApEnabled(wmgr)) {
				wifiOn = 2;
			} else {
				wifiOn = 0;
			}
		} else {
			wifiOn = 1;
		}

		AppLog.d(TAG, "wifiOn: " + wifiOn);

		boolean wifiConnected = false;
		if (wifiOn != 0) {
			WifiInfo connectionInfo = wmgr.getConnectionInfo();
			AppLog.d(TAG, "connectionInfo: " + connectionInfo);

			if (connectionInfo == null) {
				wifiConnected = false;
			} else {
				if (wifiOn == 1) { // wifi on
					String ssid = connectionInfo.getSSID();

					AppLog.d(TAG, "ssid: " + ssid);

					// An empty SSID, "0x", or "<unknown ssid>" counts as not connected, except
					// that from Android O on "<unknown ssid>" is accepted and refreshDisplay then
					// shows the instruction text without a network name.
					if (TextUtils.isEmpty(ssid) || (ssid.equals("<unknown ssid>") && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) || "0x".equalsIgnoreCase(ssid)) {
						wifiConnected = false;
					} else {
						wifiConnected = true;
						currentSsid = ssid;
					}
				} else { // wifi ap mode
					// In hotspot mode the name comes from the hotspot configuration; a null
					// result, also returned when the reflected method is unavailable, counts as
					// not connected.
					WifiConfiguration wc = WifiManagerReflections.getWifiApConfiguration(wmgr);
					AppLog.d(TAG, "wc: " + wc);
					if (wc == null) {
						wifiConnected = false;
					} else {
						wifiConnected = true;
						currentSsid = wc.SSID;
					}
				}
			}
		}

		AppLog.d(TAG, "wifiConnected: " + wifiConnected);

		Tracker.trackEvent("httpd_wifi_status", new Pair<>("wifiConnected", wifiConnected));

		if (wifiConnected) {
			// The service is started as well as bound, so it keeps running after unbindService in
			// onDestroy until bStop stops it.
			startService(HttpdService.createIntent());
			bindService(HttpdService.createIntent(), sc, BIND_AUTO_CREATE);

			// Server status arrives through the app's local broadcast manager, while connectivity
			// changes are system broadcasts registered on the activity itself.
			yuku.perekammp3.App.getLbm().registerReceiver(wifiServerStatusChangeReceiver, new IntentFilter(HttpdService.ACTION_STATUS_CHANGED));
			registerReceiver(networkChangeReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

			bindingNeedsCleanup = true;
		} else {
			MaterialDialog.Builder b = new MaterialDialog.Builder(this);
			b.content(R.string.wifi_server_wifi_not_on);
			b.positiveText(R.string.ok);
			// If no activity handles the Wi-Fi settings intent, the exception is swallowed and the
			// dialog just closes.
			b.onPositive((dialog, which) -> {
				Intent intent = new Intent("android.settings.WIFI_SETTINGS");
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// whatever
				}
			});
			// Any dismissal, including after OK, finishes the activity.
			b.dismissListener(dialog -> finish());
			b.show();
		}

		// With service still null this only clears the texts; onServiceConnected calls it again
		// once the binding is ready.
		refreshDisplay();
	}

	@Override protected void onDestroy() {
		super.onDestroy();

		if (bindingNeedsCleanup) {
			unbindService(sc);
			yuku.perekammp3.App.getLbm().unregisterReceiver(wifiServerStatusChangeReceiver);
			unregisterReceiver(networkChangeReceiver);
		}
	}

	final ServiceConnection sc = new ServiceConnection() {
		@Override public void onServiceConnected(ComponentName cn, IBinder binder) {
			service = HttpdService.getService(binder);
			refreshDisplay();
		}

		@Override public void onServiceDisconnected(ComponentName cn) {
			service = null;
		}
	};

	final BroadcastReceiver wifiServerStatusChangeReceiver = new BroadcastReceiver() {
		@Override public void onReceive(Context context, Intent intent) {
			refreshDisplay();
		}
	};

	final BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
		@Override public void onReceive(Context context, Intent intent) {
			refreshDisplay();
		}
	};

	void refreshDisplay() {
		if (service == null) {
			tInstructions1.setText("");
			tInstructions2.setText("");
			tInstructions3.setText("");
			tOtherAddresses.setText("");
			return;
		}

		// Each non-running status sets one message and clears the other three views, so
		// instructions left from an earlier RUNNING state disappear.
		switch (service.getStatus()) {
			case NOT_STARTED:
				tInstructions1.setText(R.string.wifi_server_not_started_yet);
				tInstructions2.setText("");
				tInstructions3.setText("");
				tOtherAddresses.setText("");
				break;
			case ERROR:
				tInstructions1.setText(R.string.wifi_server_error_message);
				tInstructions2.setText("");
				tInstructions3.setText("");
				tOtherAddresses.setText("");
				break;
			case STOPPED:
				tInstructions1.setText(R.string.wifi_server_stopped);
				tInstructions2.setText("");
				tInstructions3.setText("");
				tOtherAddresses.setText("");
				break;
			case RUNNING:
				List<String> ipAddresses = service.getIpAddresses();

				// Running with no addresses is shown like an error, since there is no URL to
				// offer.
				if (ipAddresses.size() == 0) {
					tInstructions1.setText(R.string.wifi_server_error_message);
					tInstructions2.setText("");
					tInstructions3.setText("");
					tOtherAddresses.setText("");
				} else {
					String bestAddress = ipAddresses.get(0);

					if ("<unknown ssid>".equals(currentSsid)) {
						tInstructions1.setText(R.string.wifi_server_instructions_1_with_unknown_ssid);
					} else {
						tInstructions1.setText(getString(R.string.wifi_server_instructions_1, currentSsid));
					}
					tInstructions2.setText(R.string.wifi_server_instructions_2);
					tInstructions3.setText(getString(R.string.wifi_server_instructions_3, "http://" + bestAddress + ":7112"));

					if (ipAddresses.size() == 1) {
						tOtherAddresses.setText("");
					} else {
						String formattedAddresses = "http://" + TextUtils.join(":7112\nhttp://", ipAddresses.subList(1, ipAddresses.size())) + ":7112";
						tOtherAddresses.setText(getString(R.string.wifi_server_alternative_addresses, formattedAddresses));
					}
				}
				break;
		}
	}

	final View.OnClickListener bStop_click = v -> {
		stopService(HttpdService.createIntent());
		finish();
	};

	/**
	 * Looks up two WifiManager methods by name once, when the class is first used; if a lookup
	 * throws, that field and any after it stay null, and the wrappers then return false or null
	 * without invoking.
	 */
	static class WifiManagerReflections {
		static Method isWifiApEnabled, getWifiApConfiguration;

		static {
			try {
				isWifiApEnabled = WifiManager.class.getDeclaredMethod("isWifiApEnabled");
				isWifiApEnabled.setAccessible(true);

				getWifiApConfiguration = WifiManager.class.getDeclaredMethod("getWifiApConfiguration");
				getWifiApConfiguration.setAccessible(true);
			} catch (NoSuchMethodException e) {
				AppLog.e(TAG, "a reflected method is not found", e);
			}
		}

		/**
		 * Reflection invocation for {@link WifiManager#isWifiApEnabled()}
		 */
		public static boolean isWifiApEnabled(WifiManager wmgr) {
			if (isWifiApEnabled == null) return false;

			try {
				// Any exception from invoke is logged and treated as hotspot off.
				return ((Boolean) isWifiApEnabled.invoke(wmgr));
			} catch (Exception e) {
				AppLog.e(TAG, "isWifiApEnabled invocation error", e);
				return false;
			}
		}

		/**
		 * Reflection invocation for {@link WifiManager#getWifiApConfiguration()}
		 */
		public static WifiConfiguration getWifiApConfiguration(WifiManager wmgr) {
			if (getWifiApConfiguration == null) return null;

			try {
				// Failures give null, which onCreate treats as not connected.
				return (WifiConfiguration) getWifiApConfiguration.invoke(wmgr);
			} catch (Exception e) {
				AppLog.e(TAG, "getWifiApConfiguration invocation error", e);
				return null;
			}
		}

	}
}
