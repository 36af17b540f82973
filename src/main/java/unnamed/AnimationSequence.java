package unnamed;

import android.view.View;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.Iterator;

public class AnimationSequence {
    public Interpolator interpolator;
    public ViewAnimatorListener listener;
    public boolean started;
    public long duration = -1;
    public final ArrayList<ViewAnimator> animators = new ArrayList<>();
    public final ViewAnimatorListenerAdapter internalListener = new ViewAnimatorListenerAdapter() {
        public int endCount = 0;
        public boolean startNotified = false;

        @Override
        public void onAnimationEnd(View view) {
            endCount++;
            if (endCount == animators.size()) {
                if (listener != null) {
                    listener.onAnimationEnd(null);
                }
                resetState();
            }
        }

        @Override
        public void onAnimationStart(View view) {
            if (startNotified) {
                return;
            }
            startNotified = true;
            if (listener != null) {
                listener.onAnimationStart(null);
            }
        }
        
        public void resetState() {
            endCount = 0;
            startNotified = false;
            AnimationSequence.this.reset();
        }
    };

    public void cancel() {
        if (started) {
            Iterator<ViewAnimator> it = animators.iterator();
            while (it.hasNext()) {
                it.next().cancel();
            }
            started = false;
        }
    }

    public void reset() {
        started = false;
    }

    public AnimationSequence addAnimator(ViewAnimator animator) {
        if (!started) {
            animators.add(animator);
        }
        return this;
    }

    public AnimationSequence playSequentially(ViewAnimator first, ViewAnimator second) {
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

    public AnimationSequence setListener(ViewAnimatorListener listener) {
        if (!started) {
            this.listener = listener;
        }
        return this;
    }

    public void start() {
        if (started) {
            return;
        }
        for (ViewAnimator animator : animators) {
            if (duration >= 0) {
                animator.setDuration(duration);
            }
            if (interpolator != null) {
                animator.setInterpolator(interpolator);
            }
            if (listener != null) {
                animator.setListener(internalListener);
            }
            animator.start();
        }
        started = true;
    }
}
