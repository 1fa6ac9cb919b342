// Stand-in for cn.dreamtobe.percentsmoothhandler.SmoothHandler of the percent smooth handler
// library. loopSmooth(percent) moves the target's percent towards the value in small steps posted
// on the main looper; commitPercent(percent) is the target reporting a percent it was set to,
// which stops a running move unless this handler set it itself.
package cn.dreamtobe.percentsmoothhandler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import java.lang.ref.WeakReference;

public class SmoothHandler extends Handler {

    private static final int MSG_STEP = 1;
    // Time between two steps, about one frame.
    private static final long STEP_DELAY_MS = 16;
    // Time a move over the whole range (0 to 1) takes; shorter moves take a share of it.
    private static final long FULL_RANGE_DURATION_MS = 1000;

    private final WeakReference<ISmoothTarget> targetReference;

    private float startPercent;
    private float endPercent;
    private long startTime;
    private long duration;
    private boolean stepping = false;

    public SmoothHandler(final WeakReference<ISmoothTarget> targetReference) {
        super(Looper.getMainLooper());
        this.targetReference = targetReference;
    }

    /**
     * The target reports the percent it now shows. A percent set from outside ends the move.
     */
    public void commitPercent(final float percent) {
        if (!stepping) {
            removeMessages(MSG_STEP);
        }
    }

    /**
     * Moves the target's percent from its present value to the given one over time.
     */
    public void loopSmooth(final float percent) {
        final ISmoothTarget target = targetReference.get();
        removeMessages(MSG_STEP);
        if (target == null) {
            return;
        }
        startPercent = target.getPercent();
        endPercent = percent;
        startTime = SystemClock.uptimeMillis();
        duration = (long) (Math.abs(endPercent - startPercent) * FULL_RANGE_DURATION_MS);
        sendEmptyMessage(MSG_STEP);
    }

    @Override
    public void handleMessage(final Message msg) {
        if (msg.what != MSG_STEP) {
            return;
        }
        final ISmoothTarget target = targetReference.get();
        if (target == null) {
            return;
        }
        final long elapsed = SystemClock.uptimeMillis() - startTime;
        final boolean last = duration <= 0 || elapsed >= duration;
        final float percent = last ? endPercent
                : startPercent + (endPercent - startPercent) * elapsed / duration;
        stepping = true;
        try {
            target.setPercent(percent);
        } finally {
            stepping = false;
        }
        if (!last) {
            sendEmptyMessageDelayed(MSG_STEP, STEP_DELAY_MS);
        }
    }
}
