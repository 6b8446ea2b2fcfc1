// Stand-in for the carrier store licence shim, which this store build does not use: it does nothing and never grants.
package yuku.mp3recorder.smartpass;

import android.content.Intent;

public class SmartpassShim {
	public void setActivityIntent(final Intent intent) {
	}

	public void setTerminator(final Terminator terminator) {
	}

	public void onCreate() {
	}

	public void unbind() {
	}
}
