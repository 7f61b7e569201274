package jp.co.drabenix.vegefru;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README: mvn -q test -Dtest=Start): starts SplashActivity on the stand-ins as the
 * launcher does, lets the 1 s splash pass, and shows what a user sees: the activity reached,
 * its visible texts and a screenshot under the build directory. It runs alone in its JVM, so it
 * may draw with the native graphics (text included) that the tests' sandbox does not use.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Host.setUp();
		Activity activity = Host.launch();
		Host.idle();
		if (activity == null) {
			System.out.println("No activity was opened after the splash.");
			return;
		}
		System.out.println("Activity: " + activity.getClass().getName());
		View root = activity.getWindow().getDecorView();
		print(root);
		File shot = new File(buildDir(), "start.png");
		try {
			Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
					Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			FileOutputStream out = new FileOutputStream(shot);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("Screenshot: " + shot.getAbsolutePath());
		} catch (RuntimeException e) {
			System.out.println("Screenshot failed: " + e);
		}
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	/** The build directory: the parent of the directory the test classes are in. */
	private static File buildDir() throws Exception {
		File file = new File(Start.class.getResource("Start.class").toURI());
		for (int i = 0; i < 6; i++) {
			file = file.getParentFile();
		}
		return file;
	}
}
