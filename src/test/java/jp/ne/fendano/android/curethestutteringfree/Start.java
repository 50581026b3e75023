/*
 * Runs the main activity under Robolectric from a plain main method: JUnitCore runs the nested
 * Screen test, printing each failure's trace and exiting 1 if any test failed. Screen launches the
 * activity, advances the main looper in four 750 ms steps and prints the visible view tree after
 * each, reports a showing dialog, then draws the decor view into a PNG file.
 */
package jp.ne.fendano.android.curethestutteringfree;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start (see README): launches the app under Robolectric as Android would, lets it run for a
 * few seconds, prints what the screen shows and saves a screenshot to target/screen.png.
 */
public class Start {

	/**
	 * Exit status 0 only when every test passed, so scripts can act on the result.
	 */
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Screen.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/**
	 * Native graphics mode is needed so drawing the decor view puts real pixels into the bitmap.
	 */
	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Screen {
		@Test
		public void launch() throws Exception {
			Activity a = Robolectric.buildActivity(CurethestutteringActivity.class).setup().get();
			// Prints snapshots after 750, 1500, 2250 and 3000 ms of looper time.
			for (int t = 1; t <= 4; t++) {
				ShadowLooper.idleMainLooper(750, TimeUnit.MILLISECONDS);
				System.out.println("after " + t * 750 + " ms:");
				print(a.getWindow().getDecorView());
			}
			// The latest dialog may be null when none was created; the printed title comes from
			// the string resource, not from the dialog.
			Dialog prompt = ShadowDialog.getLatestDialog();
			if (prompt != null && prompt.isShowing()) {
				System.out.println("dialog: " + a.getString(R.string.free_alert1));
			}
			View root = a.getWindow().getDecorView();
			// The bitmap takes the decor view's laid-out size, so layout must have run before
			// drawing.
			Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(shot));
			// FileOutputStream throws if the target directory does not exist; try-with-resources
			// closes the file even when compress fails.
			try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
				shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screenshot: target/screen.png");
		}

		/**
		 * Skips an invisible view together with its whole subtree. TextViews, buttons included,
		 * print their text and a disabled mark; ImageViews with an id print their drawable's
		 * resource name; other views print only when their id is in the app's own package.
		 */
		private static void print(View v) {
			if (v.getVisibility() != View.VISIBLE) {
				return;
			}
			String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
			if (v instanceof TextView) {
				System.out.println("  " + v.getClass().getSimpleName() + " " + id + ": \"" + ((TextView) v).getText() + "\""
						+ (v.isEnabled() ? "" : " (disabled)"));
			} else if (v instanceof ImageView && !id.isEmpty()) {
				System.out.println("  ImageView " + id + ": " + v.getResources().getResourceEntryName(ScreensTest.imageOf((ImageView) v)));
			} else if (!id.isEmpty() && v.getResources().getResourcePackageName(v.getId()).equals(v.getContext().getPackageName())) {
				System.out.println("  " + v.getClass().getSimpleName() + " " + id);
			}
			for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
