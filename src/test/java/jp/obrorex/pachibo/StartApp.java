package jp.obrorex.pachibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import stubserver.StubServers;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric, its host here: launches the launcher activity named by the
 * manifest, with the stand-in servers of stubs/server running, and writes a screenshot of its
 * window to target/screenshot.png. Its static helpers are shared by the other test classes.
 * Run it with: mvn -B -ntp test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartApp {

	/** Starts the launcher activity as Android would, and lets its main looper run. */
	static Activity launch() throws ClassNotFoundException {
		StubServers.startAll();
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(cls, intent).setup().windowFocusChanged(true).get();
		idle();
		return activity;
	}

	/** Runs what is due on the main looper. */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds (background replies post back to it); fails after 30 s. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(20);
			idle();
		}
	}

	/** The application context. */
	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The app's "user" SharedPreferences, where it keeps its records. */
	static SharedPreferences user() {
		return app().getSharedPreferences("user", Context.MODE_PRIVATE);
	}

	/** The style the first-launch prompt stores for "パチンコ＆スロット", so the prompt stays away. */
	static void storeStyle() {
		user().edit().putInt("style", 0).putBoolean("pachinko", true).putBoolean("slot", true).commit();
	}

	/** Builds the activity the given one started last, asserting its class, and idles. */
	static <T extends Activity> ActivityController<T> followController(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		ActivityController<T> next = Robolectric.buildActivity(cls, intent).setup();
		idle();
		return next;
	}

	/** Starts the activity the given one started last, as Android would, asserting its class. */
	static <T extends Activity> T follow(Activity from, Class<T> cls) {
		return followController(from, cls).get();
	}

	/** Taps a button and starts the activity it asked for (its class not checked). */
	static <T extends Activity> T follow(Activity from, int buttonId, Class<T> cls) {
		from.findViewById(buttonId).performClick();
		idle();
		T next = Robolectric.buildActivity(cls, shadowOf(from).getNextStartedActivity()).setup().get();
		idle();
		return next;
	}

	/** After idling, the fragment of this class the activity added last (the dialog on show), or null. */
	static <T extends Fragment> T shown(FragmentActivity activity, Class<T> cls) {
		idle();
		T found = null;
		for (Fragment f : activity.getSupportFragmentManager().getFragments())
			if (cls.isInstance(f)) found = cls.cast(f);
		return found;
	}

	/** The text of the TextView with this id under the view. */
	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The first view of this class under the view (itself included), depth first, or null. */
	static <V extends View> V findView(View view, Class<V> cls) {
		if (cls.isInstance(view)) return cls.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				V found = findView(((ViewGroup) view).getChildAt(i), cls);
				if (found != null) return found;
			}
		return null;
	}

	@Test
	public void start() throws Exception {
		Activity activity = launch();
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
