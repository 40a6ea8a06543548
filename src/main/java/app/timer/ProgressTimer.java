/*
 * Drives a repeating 36-second progress cycle on an Android Handler. start resets the clock and
 * posts TickTask, but only when the listener has a device. Each tick reports progress in
 * hundredths of a percent (0 to 9999), calls onComplete when a cycle fills, and reposts itself
 * every 250 ms until stop removes it.
 */
package app.timer;

import android.os.Handler;

import app.profile.Profile;

public class ProgressTimer {

    protected long startTime;
    protected ProgressListener listener;
    protected Handler handler;
    protected TickTask tickTask;

    public ProgressTimer(ProgressListener listener) {
        if (listener == null)
            throw new NullPointerException("Null not allowed for callback.");

        this.listener = listener;
        // A Handler created this way is bound to the constructing thread's Looper, so the
        // constructor must run on a thread that has one.
        this.handler = new Handler();
        this.tickTask = new TickTask();
    }

    public void start() {
        // Stopping first keeps repeated start calls from queuing a second tick chain.
        stop();

        startTime = System.currentTimeMillis();
        // startTime is still reset even when no tick is posted.
        if (listener.getDevice() == null) return;

        handler.post(tickTask);
    }

    public void stop() {
        if (handler != null) {
            handler.removeCallbacks(tickTask);
        }
    }

    public interface ProgressListener {

        void onProgress(int progress);

        void onComplete();

        Profile getDevice();
    }

    class TickTask implements Runnable {
        @Override
        public void run() {
            // Calc progress.
            long elapsed = System.currentTimeMillis() - startTime;
            // Example: 18,000 ms elapsed gives 5000, which is half the 36,000 ms cycle also used
            // by TimeSlots.
            int progress = (int)(elapsed * 10000 / 36000L);
            if (progress >= 10000) {
                listener.onComplete();
                // Report the overshoot past the full cycle and restart it.
                listener.onProgress(progress - 10000);
                // The new cycle is timed from now, so the reported overshoot is not carried into
                // its timing.
                startTime = System.currentTimeMillis();
            } else {
                listener.onProgress(progress);
            }

            handler.postDelayed(this, 250);
        }
    }
}
