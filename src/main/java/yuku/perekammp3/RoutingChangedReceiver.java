/*
 * Fills the routing info dialog with the recording input's product name and device type, read from
 * the service. RekamActivity calls it once directly with a null intent, then registers it for
 * routing-change broadcasts until the dialog is dismissed.
 */
package yuku.perekammp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.afollestad.materialdialogs.MaterialDialog;
import com.hiqrecorder.free.R;

import yuku.perekammp3.sv.RecordService;
import yuku.perekammp3.util.TemplateKt;

class RoutingChangedReceiver extends BroadcastReceiver {
	RoutingChangedReceiver(RekamActivity activity, RecordService rs, MaterialDialog dialog) {
		this.activity = activity;
		this.rs = rs;
		this.dialog = dialog;
	}

	final RekamActivity activity;
	final RecordService rs;
	final MaterialDialog dialog;
	@Override public void onReceive(final Context context, final Intent intent) {
		final String routingProductName = rs.getRoutingProductName();

		final CharSequence content;
		final int routingType = rs.getRoutingType();
		// A routing type of 0 is shown as the nothing message, without a product name.
		if (routingType == 0) {
			content = TemplateKt.expand(activity, R.string.record_routing_info_nothing);
		} else {
			final String readableType;
			{
				String names[] = {"UNKNOWN", "BUILTIN_EARPIECE", "BUILTIN_SPEAKER", "WIRED_HEADSET", "WIRED_HEADPHONES", "LINE_ANALOG", "LINE_DIGITAL", "BLUETOOTH_SCO", "BLUETOOTH_A2DP", "HDMI", "HDMI_ARC", "USB_DEVICE", "USB_ACCESSORY", "DOCK", "FM", "BUILTIN_MIC", "FM_TUNER", "TV_TUNER", "TELEPHONY", "AUX_LINE", "IP", "BUS", "USB_HEADSET"};
				// Types inside the name table show its name; any other value, including a negative
				// one, is shown as its number.
				if (routingType >= 0 && routingType < names.length) {
					readableType = names[routingType];
				} else {
					readableType = routingType + "";
				}
			}
			String prod = routingProductName == null? "": routingProductName;
			content = prod + "\n\n" + TemplateKt.expand(activity, R.string.record_routing_info_type, readableType);
		}
		dialog.setContent(content);
	}
}
