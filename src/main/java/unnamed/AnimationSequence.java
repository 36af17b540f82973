/*
 * Groups several ViewPropertyAnimatorCompat animators so they start together with a shared
 * duration, interpolator and one outer listener that gets a single start and a single end callback
 * for the whole group. start applies the shared settings, attaches internalListener to each
 * animator and marks the group started. internalListener counts end callbacks and, once the count
 * equals the number of animators, notifies the outer listener and clears started. While started,
 * the setters and addAnimator ignore their arguments.
 */
package unnamed;

import android.view.View;
import android.view.animation.Interpolator;

import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.core.view.ViewPropertyAnimatorListener;
import androidx.core.view.ViewPropertyAnimatorListenerAdapter;

import java.util.ArrayList;
import java.util.Iterator;

public class AnimationSequence {
    public Interpolator interpolator;
    public ViewPropertyAnimatorListener listener;
    public boolean started;
    /**
     * -1 means each animator keeps its own duration, since start applies only values of zero or
     * more.
     */
    public long duration = -1;
    public final ArrayList<ViewPropertyAnimatorCompat> animators = new ArrayList<>();
    public final ViewPropertyAnimatorListenerAdapter internalListener = new ViewPropertyAnimatorListenerAdapter() {
        public int endCount = 0;
        public boolean startNotified = false;

        @Override
        public void onAnimationEnd(View view) {
            endCount++;
            // Each animator reports its own end; the outer end fires only when the count reaches
            // animators.size(), e.g. the third end for three animators, and passes null because no
            // single view applies.
            if (endCount == animators.size()) {
                if (listener != null) {
                    listener.onAnimationEnd(null);
                }
                resetState();
            }
        }

        @Override
        public void onAnimationStart(View view) {
            // Only the first animator to start triggers the outer start callback in a run.
            if (startNotified) {
                return;
            }
            startNotified = true;
            if (listener != null) {
                listener.onAnimationStart(null);
            }
        }
        
        // Clears the counters and the started flag so the same group can be started again.
        public void resetState() {
            endCount = 0;
            startNotified = false;
            AnimationSequence.this.reset();
        }
    };

    /**
     * Does nothing unless started; each animator is cancelled in list order.
     */
    public void cancel() {
        if (started) {
            Iterator<ViewPropertyAnimatorCompat> it = animators.iterator();
            while (it.hasNext()) {
                it.next().cancel();
            }
            started = false;
        }
    }

    public void reset() {
        started = false;
    }

    public AnimationSequence addAnimator(ViewPropertyAnimatorCompat animator) {
        if (!started) {
            animators.add(animator);
        }
        return this;
    }

    /**
     * Adds both animators without checking started; the second's delay is taken from the first's
     * duration at call time, e.g. 300 ms gives a 300 ms delay, and start does not recompute it.
     */
    public AnimationSequence playSequentially(ViewPropertyAnimatorCompat first, ViewPropertyAnimatorCompat second) {
        animators.add(first);
        second.setStartDelay(first.getDuration());
        animators.add(second);
        return this;
    }

    public AnimationSequence setDuration(long duration) {
        if (!started) {
            this.duration = duration;
        }
        return this;
    }

    public AnimationSequence setInterpolator(Interpolator interpolator) {
        if (!started) {
            this.interpolator = interpolator;
        }
        return this;
    }

    public AnimationSequence setListener(ViewPropertyAnimatorListener listener) {
        if (!started) {
            this.listener = listener;
        }
        return this;
    }

    /**
     * A second call while running returns at once.
     */
    public void start() {
        if (started) {
            return;
        }
        for (ViewPropertyAnimatorCompat animator : animators) {
            if (duration >= 0) {
                animator.setDuration(duration);
            }
            if (interpolator != null) {
                animator.setInterpolator(interpolator);
            }
            // also without a listener: internalListener ends the sequence when all animators are done
            animator.setListener(internalListener);
            animator.start();
        }
        started = true;
    }
}
