package yuku.perekammp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

/**
 * BroadcastReceiver#peekService as Android answers it: the binder of a running, bound service
 * (here the one bindService connects to, see TestSupport.createBoundService), else null.
 * Robolectric's own answer is always null. Registered in robolectric.properties.
 */
@Implements(BroadcastReceiver.class)
public class ShadowPeekService extends ShadowBroadcastReceiver {
	@Implementation protected IBinder peekService(Context myContext, Intent service) {
		final ShadowInstrumentation instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
		final Object data = ReflectionHelpers.callInstanceMethod(instrumentation, "getServiceConnectionDataWrapper", ReflectionHelpers.ClassParameter.from(Intent.class, service));
		return data == null ? null : ReflectionHelpers.getField(data, "binderForBindService");
	}
}
