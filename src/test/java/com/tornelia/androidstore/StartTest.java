/*
 * Robolectric tests of the splash screen. When left alone, it must fill its progress bar to 100,
 * then start Login and finish. It must start nothing if the user backs out and the activity is
 * destroyed before the bar fills.
 */
package com.tornelia.androidstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashFillsTheBarThenHandsOverToLogin() throws Exception {
		Start start = Robolectric.buildActivity(Start.class).setup().get();
		ShadowActivity shadow = shadowOf(start);
		RunningStore.idleUntil(() -> shadow.peekNextStartedActivity() != null);

		ProgressBar bar = (ProgressBar) start.findViewById(R.id.progressBar1);
		assertEquals(100, bar.getProgress());
		Intent next = shadow.getNextStartedActivity();
		assertEquals(Login.class.getName(), next.getComponent().getClassName());
		assertEquals(true, start.isFinishing());
	}

	@Test
	public void leavingTheSplashOpensNothing() throws Exception {
		ActivityController<Start> controller = Robolectric.buildActivity(Start.class).setup();
		Start start = controller.get();
		start.onBackPressed();
		controller.pause().stop().destroy();

		ProgressBar bar = (ProgressBar) start.findViewById(R.id.progressBar1);
		RunningStore.idleUntil(() -> bar.getProgress() == 100);
		// The extra wait and looper drain give a late hand-over time to post, so a null here means
		// none was queued.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(start).getNextStartedActivity());
	}
}
