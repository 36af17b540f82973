/*
 * Robolectric unit tests that check the animation, spacing, theming and canvas helpers only
 * through their observable results. Each test builds its own objects. The animation test advances
 * time by idling the main looper rather than waiting in real time.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorListener;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

	@Test
	public void lerpAndInterpolators() {
		assertEquals(7.5f, AnimUtils.lerp(5, 10, 0.5f), 0f);
		// A factor of 2 gives 15, so the factor is not clamped to 0..1 and lerp extrapolates past
		// the end value.
		assertEquals(15f, AnimUtils.lerp(5, 10, 2f), 0f);
		// 10 * 0.25 = 2.5 is expected as 3, and 10 - 2.5 = 7.5 is expected as 8, so exact halves
		// round upwards in both directions.
		assertEquals(3, AnimUtils.lerpInt(0, 10, 0.25f));
		assertEquals(8, AnimUtils.lerpInt(10, 0, 0.25f));
		// 0.15625 is 3t² - 2t³ at t = 0.25 (0.1875 - 0.03125), the smoothstep curve; at 0.5 that
		// curve gives exactly 0.5.
		assertEquals(0.15625f, AnimUtils.smoothStepInterpolator.getInterpolation(0.25f), 1e-6f);
		assertEquals(0.5f, AnimUtils.smoothStepInterpolator.getInterpolation(0.5f), 1e-6f);
		assertEquals(0.25f, AnimUtils.slowStartInterpolator.getInterpolation(0.5f), 1e-6f);
		assertEquals(1f, AnimUtils.bounceOutInterpolator.getInterpolation(1f), 1e-3f);
		assertTrue(AnimUtils.bounceOutInterpolator.getInterpolation(0.5f) > 0.5f);
	}

	@Test
	public void startAndEndFollowTheLayoutDirection() {
		SpacingHelper spacing = new SpacingHelper();
		spacing.setRelative(5, 9);
		assertEquals(5, spacing.getStart());
		assertEquals(9, spacing.getEnd());
		assertEquals(5, spacing.getLeft());
		// Passing true switches to right-to-left: start and end keep their values while left and
		// right swap, so left now reads the end value 9.
		spacing.setDirection(true);
		assertEquals(5, spacing.getStart());
		assertEquals(9, spacing.getEnd());
		assertEquals(9, spacing.getLeft());
		assertEquals(5, spacing.getRight());

		SpacingHelper absolute = new SpacingHelper();
		absolute.setAbsolute(3, 4);
		// Values set as absolute stay on their physical sides when the direction flips, so start
		// now reads the right value 4.
		absolute.setDirection(true);
		assertEquals(3, absolute.getLeft());
		assertEquals(4, absolute.getStart());
	}

	@Test
	public void sequenceReportsOneStartAndOneEnd() {
		int[] calls = new int[2];
		View first = new View(RuntimeEnvironment.getApplication());
		View second = new View(RuntimeEnvironment.getApplication());
		AnimationSequence sequence = new AnimationSequence()
				.addAnimator(ViewCompat.animate(first).alpha(0f))
				.addAnimator(ViewCompat.animate(second).translationX(40f))
				.setDuration(100)
				.setListener(new ViewPropertyAnimatorListener() {
					public void onAnimationStart(View view) { calls[0]++; }
					public void onAnimationEnd(View view) { calls[1]++; }
					public void onAnimationCancel(View view) { }
				});
		sequence.start();
		// A second start while the sequence is running must not restart it or fire the listener
		// again, as the counts of one below require.
		sequence.start();
		// 500 ms of looper time is well past the 100 ms duration, so every animator has reached
		// its end value before the checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(1, calls[0]);
		assertEquals(1, calls[1]);
		assertEquals(0f, first.getAlpha(), 0f);
		assertEquals(40f, second.getTranslationX(), 0f);
		assertTrue(!sequence.started);

		// without a listener the sequence also ends, and can be started again
		AnimationSequence plain = new AnimationSequence()
				.addAnimator(ViewCompat.animate(new View(RuntimeEnvironment.getApplication())).alpha(0f)).setDuration(100);
		plain.start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(!plain.started);
	}

	@Test
	public void themedContextDefaultsToAppCompatLight() {
		// A theme resource id of 0 falls back to the AppCompat light theme, checked both by its id
		// and by isLightTheme resolving to a non-zero value.
		ThemedContextWrapper context = new ThemedContextWrapper(RuntimeEnvironment.getApplication(), 0);
		TypedValue value = new TypedValue();
		assertTrue(context.getTheme().resolveAttribute(androidx.appcompat.R.attr.isLightTheme, value, true));
		assertEquals(androidx.appcompat.R.style.Theme_AppCompat_Light, context.getThemeResId());
		assertTrue(value.data != 0);
	}

	@Test
	public void alphaLayerIsSaved() {
		Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
		int before = canvas.getSaveCount();
		// Exactly one save level is expected for the layer, so a single restore undoes it.
		CanvasCompat.saveAlphaLayer(canvas, 0, 0, 10, 10, 128);
		assertEquals(before + 1, canvas.getSaveCount());
	}
}
