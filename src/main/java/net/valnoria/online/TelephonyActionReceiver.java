/*
 * Tracks the device's call state from phone-state broadcasts and remembers whether a call has
 * ended since the last one began. A single instance holds the last seen state; registerReceiver
 * creates it and registers it on the application context, and unregisterReceiver drops it.
 * getPhoneCallEndNotification reads the instance's flag and returns false while no instance is
 * registered, so the flag is lost on unregistering.
 */
package net.valnoria.online;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;

public class TelephonyActionReceiver extends BroadcastReceiver {
    private static final int PHONE_STATE_IDLE = 0;
    private static final int PHONE_STATE_RINGING = 1;
    private static final int PHONE_STATE_OFFHOOK = 2;

    private static TelephonyActionReceiver sInstance;
    private int mLastState = PHONE_STATE_IDLE;
    /**
     * The flag is set when the state goes from off-hook to idle and cleared only by the next
     * off-hook, so reading it does not reset it.
     */
    private boolean mPendingPhoneCallEndNotification;

    public static void registerReceiver(Context context) {
        // A second call is ignored while an instance exists, so the receiver is never registered
        // twice.
        if (sInstance == null) {
            sInstance = new TelephonyActionReceiver();

            IntentFilter filter = new IntentFilter();
            filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            context.getApplicationContext().registerReceiver(sInstance, filter);
        }
    }

    public static void unregisterReceiver(Context context) {

        if (sInstance != null) {
            context.getApplicationContext().unregisterReceiver(sInstance);
            sInstance = null;
        }
    }

    public static boolean getPhoneCallEndNotification() {

        if (null == sInstance)
            return false;

        return sInstance.mPendingPhoneCallEndNotification;
    }

    private TelephonyActionReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        if (null == action || !action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED))
            return;

        if (!intent.hasExtra(TelephonyManager.EXTRA_STATE))
            return;

        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

        if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            // Only idle after off-hook counts as a call end. A call that rings and goes idle
            // unanswered passes through ringing instead, so it leaves the flag unchanged.
            if (PHONE_STATE_OFFHOOK == mLastState) {
                mPendingPhoneCallEndNotification = true;
            }

            mLastState = PHONE_STATE_IDLE;
        } else if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            mLastState = PHONE_STATE_RINGING;
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            mPendingPhoneCallEndNotification = false;
            mLastState = PHONE_STATE_OFFHOOK;
        }
    }
}
