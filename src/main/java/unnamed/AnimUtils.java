/*
 * Holds shared TimeInterpolator instances for animations, plus two helpers that interpolate
 * linearly between a start value and an end value.
 */
package unnamed;

import android.animation.TimeInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

public class AnimUtils {
    public static final TimeInterpolator linearInterpolator = new LinearInterpolator();

    public static final TimeInterpolator slowStartInterpolator = new AccelerateInterpolator();

    public static final TimeInterpolator smoothStepInterpolator = new SmoothStepInterpolator();

    public static final TimeInterpolator bounceOutInterpolator = new BounceInterpolator();

    public static final TimeInterpolator decelerateInterpolator = new DecelerateInterpolator();


    /**
     * An amountEnd of 0 gives startValue and 1 gives endValue; values outside 0..1 extrapolate
     * past the ends.
     */
    public static float lerp(float startValue, float endValue, float amountEnd) {
        return startValue + (endValue - startValue) * amountEnd;
    }

    public static int lerpInt(int startValue, int endValue, float amountEnd) {
        // Only the offset is rounded, for example lerpInt(0, 10, 0.25f) adds Math.round(2.5f) = 3.
        return startValue + Math.round(amountEnd * (endValue - startValue));
    }

}
