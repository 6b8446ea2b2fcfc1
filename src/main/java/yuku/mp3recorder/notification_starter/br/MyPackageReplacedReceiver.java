package yuku.mp3recorder.notification_starter.br;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import yuku.mp3recorder.notification_starter.notif.NotifLogic;

/**
 * Broadcast to detect if your app is updated.
 */
public class MyPackageReplacedReceiver extends BroadcastReceiver {
    public static final String TAG = MyPackageReplacedReceiver.class.getSimpleName();

    /**
     * Every matching broadcast is logged in full, then NotifLogic.displayWhenAppropriate(context) is called; nothing from
     * the intent is passed on.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "@@onReceive intent=" + intent.toString());

        NotifLogic.displayWhenAppropriate(context);
    }
}
