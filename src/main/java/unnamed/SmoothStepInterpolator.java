package unnamed;

import android.view.animation.Interpolator;

/**
 * Smoothstep easing: 3t² - 2t³, flat at both ends.
 */
public class SmoothStepInterpolator implements Interpolator {
    @Override
    public float getInterpolation(float input) {
        return input * input * (3 - 2 * input);
    }
}
