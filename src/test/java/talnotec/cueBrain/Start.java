/*
 * Runs the app from its manifest launcher intent through every activity that finishes and starts
 * another, then prints the visible texts of the last screen and saves its window as a PNG. start
 * builds each activity in turn. settle lets that screen's threads and handlers finish before start
 * checks whether the screen handed on. printTexts walks the final view tree.
 */
package talnotec.cueBrain;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowProcess;

/**
 * Starts the app: the launcher activity from the manifest, run as Android runs it, following the activities it
 * hands on to. Prints the visible texts of the screen that stays and writes its window to target/screen.png.
 * Run with: mvn -q test -Dtest=Start (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		// a process of its own, as Android gives the app (the Lite start forwards once per process)
		ShadowProcess.setPid((int) ProcessHandle.current().pid());
		android.content.Context app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = null;
		while (intent != null) {
			Class<?> cls = Class.forName(intent.getComponent().getClassName());
			activity = Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup().get();
			settle();
			// Only a finishing activity counts as handing on, so a screen that starts another but
			// stays open ends the loop and is the one reported.
			intent = activity.isFinishing() ? shadowOf(activity).getNextStartedActivity() : null;
		}
		System.out.println("Screen: " + activity.getClass().getName() + " \"" + activity.getTitle() + "\"");
		View root = activity.getWindow().getDecorView();
		printTexts(root);
		// The bitmap takes the size the decor view got during setup; native graphics mode makes
		// the drawing produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Window written to target/screen.png");
	}

	// lets the app's threads answer and its handlers run, as the main loop would
	private static void settle() throws InterruptedException {
		// Thirty rounds of 100 ms looper time and 100 ms real sleep give each screen about 3 s to
		// settle.
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			Thread.sleep(100);
		}
	}

	/**
	 * Skips hidden views together with their children, prints only non-empty texts, and walks
	 * groups depth first in child order.
	 */
	private static void printTexts(View v) {
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("  " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				printTexts(g.getChildAt(i));
			}
		}
	}
}
