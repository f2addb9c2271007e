/*
 * Robolectric tests of the ad banner area on four screens. With no purchase, each screen shows one
 * AdView, which pauses and resumes with its activity. With the premium purchase the area is gone.
 * A tap on the banner stores a timestamp and sends a report to the stub server.
 */
package jp.obrorex.pachibo;

import static jp.obrorex.pachibo.BillingTest.optionSheet;
import static jp.obrorex.pachibo.StartApp.follow;
import static jp.obrorex.pachibo.StartApp.followController;
import static jp.obrorex.pachibo.StartApp.idle;
import static jp.obrorex.pachibo.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.AppServer;

/** J25: the banner of the free version on the calendar, result, analysis and settings screens. */
@RunWith(RobolectricTestRunner.class)
public class AdBannerTest {

	/**
	 * Clears the registered purchase after each test, so that one test's premium state does not
	 * carry into the next.
	 */
	@After
	public void emptyStore() {
		BillingClient.registerPurchaseForTest(null);
	}

	/** The calendar and the result, analysis and settings screens opened from it. */
	static List<Activity> fourScreens() throws Exception {
		// Each screen after the calendar is opened by a tap on the calendar and then taken up with
		// follow from the calendar.
		List<Activity> screens = new ArrayList<Activity>();
		Activity calendar = StartApp.launch();
		screens.add(calendar);
		calendar.findViewById(R.id.create).performClick();
		screens.add(follow(calendar, GameResult.class));
		calendar.findViewById(R.id.analysis).performClick();
		screens.add(follow(calendar, Analysis.class));
		optionSheet(calendar, "設定").performClick();
		// Runs the main-looper work queued by the option sheet's click before Setting is followed.
		idle();
		screens.add(follow(calendar, Setting.class));
		return screens;
	}

	static AdView banner(Activity screen) {
		LinearLayout area = screen.findViewById(R.id.ad);
		// The screen's class name is the failure message, so a failing check names the screen.
		assertEquals(screen.getLocalClassName(), View.VISIBLE, area.getVisibility());
		assertEquals(1, area.getChildCount());
		return (AdView) area.getChildAt(0);
	}

	@Test
	public void freeVersionShowsTheBannerAndPausesIt() throws Exception {
		List<Activity> screens = fourScreens();
		for (Activity screen : screens)
			assertEquals("AD", banner(screen).getText().toString());

		// Opens Setting again through followController, which returns a controller that can drive
		// pause and resume.
		optionSheet(screens.get(0), "設定").performClick();
		ActivityController<Setting> setting = followController(screens.get(0), Setting.class);
		AdView ad = banner(setting.get());
		setting.pause();
		assertTrue(ad.isPausedForTest());
		setting.resume();
		assertFalse(ad.isPausedForTest());
	}

	@Test
	public void premiumHidesTheAdArea() throws Exception {
		BillingClient.registerPurchaseForTest("premium_version");
		for (Activity screen : fourScreens())
			assertEquals(screen.getLocalClassName(), View.GONE, screen.findViewById(R.id.ad).getVisibility());
	}

	@Test
	public void bannerClickRecordsAndReports() throws Exception {
		Activity calendar = StartApp.launch();
		long before = System.currentTimeMillis();
		banner(calendar).performClick();
		// The click stores the time under ad0 in the system preferences, so it can be no earlier
		// than the time taken before the click.
		assertTrue(calendar.getSharedPreferences("system", Activity.MODE_PRIVATE).getLong("ad0", 0) >= before);
		String did = AppUtils.getDeviceId(calendar);
		// waitFor keeps checking until an admob request to the stub server carries this device's
		// id as did.
		waitFor(() -> AppServer.requests("admob").stream().anyMatch(r -> did.equals(r.params.get("did"))));
	}
}
