/*
 * Checks the launch path once per process. The first QuizActivity started from the launcher intent
 * finishes and starts the load screen, while a second start in the same process stays on the quiz
 * screen.
 */
package talnotec.cueBrain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void launcherStartsQuizWhichForwardsLiteToLoadScreenOncePerProcess() throws Exception {
		// Starts a fresh back end for this test's app.
		BackEnd.start();
		// Fixes the process id, so both starts below count as the same process.
		ShadowProcess.setPid(4321);
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(QuizActivity.class.getName(), launch.getComponent().getClassName());

		QuizActivity quiz = Robolectric.buildActivity(QuizActivity.class, launch).setup().get();
		// Runs the main looper's pending messages before the check, so work the activity posted
		// during setup has happened.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(quiz.isFinishing());
		Intent next = shadowOf(quiz).getNextStartedActivity();
		assertEquals(PickCueCardsToLoadActivity.class.getName(), next.getComponent().getClassName());

		// a second start in the same process stays on the quiz screen
		QuizActivity again = Robolectric.buildActivity(QuizActivity.class, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(!again.isFinishing());
	}
}
