package jp.co.drabenix.vegefru;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

/**
 * The host's part of a run: starts the stand-ins, points the app's settings at them, and plays
 * what the device does between activities (it starts the activity that the app asked for).
 */
public final class Host {

	/** Game screens this host opened: their timer keeps ticking, so a new run pauses them. */
	private static final List<ActivityController<?>> games = new ArrayList<ActivityController<?>>();

	private Host() {
	}

	/** Starts the stand-in server, gives each stand-in its endpoints, and resets the engine. */
	public static String setUp() throws Exception {
		for (ActivityController<?> game : games) {
			game.pause();
		}
		games.clear();
		String base = StandInServer.start();
		standin.Engine.reset(base);
		standin.GameServer.install();
		standin.PlatformServer.install();
		standin.KpiServer.install();
		standin.PaymentServer.install();
		BillingHost.install();
		return base;
	}

	/** Starts SplashActivity as the launcher does, lets the 1 s splash pass; returns the next activity. */
	public static <T extends Activity> T launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
		idle(Duration.ofMillis(1000));
		return follow(splash);
	}

	/**
	 * The activity that the given one started last, created and resumed as the device would: in
	 * the screen orientation that the manifest declares for it.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T follow(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null) {
			return null;
		}
		try {
			Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
			ActivityInfo info = from.getPackageManager().getActivityInfo(next.getComponent(), 0);
			if (info.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
				RuntimeEnvironment.setQualifiers("+land");
			}
			ActivityController<T> controller = Robolectric.buildActivity(type, next).setup();
			if (controller.get() instanceof VegefruActivity) {
				games.add(controller);
			}
			return controller.get();
		} catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Destroys a game screen that this host opened, as the device does with a finished one. */
	public static void destroy(Activity game) {
		for (ActivityController<?> controller : games) {
			if (controller.get() == game) {
				controller.pause().stop().destroy();
				games.remove(controller);
				return;
			}
		}
	}

	/** Runs what the main looper has due, and what falls due within the given time. */
	public static void idle(Duration duration) {
		shadowOf(Looper.getMainLooper()).idleFor(duration);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
