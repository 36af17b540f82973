package com.cl.newt66y;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launcherStartsAndSkipOpensMainScreen() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
		assertEquals(MainActivity.class.getName(), info.activityInfo.name);

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.launchSkip(activity.findViewById(R.id.launch_skip));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainFragment.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
