/*
 * Runs a thread that beeps until it is stopped. stopTone sets the flag and interrupts the thread,
 * which ends the loop whether it is sleeping or about to check the flag. The generator is released
 * on the way out.
 */
package net.valnoria.online.sip;

import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * Plays a short warning beep every periodSeconds until stopTone, on its own thread.
 */
class TonePlayer extends Thread {

    private static final int TONE_MS = 200;

    private final int mPeriodSeconds;
    private volatile boolean mStopped;

    TonePlayer(int periodSeconds) {
        mPeriodSeconds = periodSeconds;
    }

    void stopTone() {
        mStopped = true;
        interrupt();
    }

    @Override
    public void run() {
        ToneGenerator tone;
        try {
            // Plays at half volume on the voice-call stream; if the generator cannot be created,
            // the thread ends with no beep.
            tone = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME / 2);
        } catch (RuntimeException e) {
            return;
        }
        try {
            while (!mStopped) {
                tone.startTone(ToneGenerator.TONE_PROP_BEEP2, TONE_MS);
                // startTone returns at once, so a beep starts every period plus 200 ms, for
                // example every 10.2 s for a period of 10.
                Thread.sleep(mPeriodSeconds * 1000L + TONE_MS);
            }
        } catch (InterruptedException e) {
            // stopTone
        } finally {
            tone.release();
        }
    }
}
