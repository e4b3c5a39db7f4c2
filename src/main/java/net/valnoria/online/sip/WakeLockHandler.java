package net.valnoria.online.sip;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

/**
 * Turns the screen off while the phone is held to the ear (proximity wake lock).
 */
class WakeLockHandler {

    private PowerManager.WakeLock mWakeLock;

    void enableProximityScreenOff(Context context) {
        // The proximity wake lock is public from Lollipop.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            if (pm == null || !pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) return;
            mWakeLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "MOB_CAB:proximity");
            mWakeLock.setReferenceCounted(false);
        }
        if (!mWakeLock.isHeld()) mWakeLock.acquire();
    }

    /**
     * With waitForNoProximity the screen comes back only once the phone leaves the ear.
     */
    void disableProximityScreenOff(boolean waitForNoProximity) {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release(waitForNoProximity ? PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY : 0);
        }
    }
}
