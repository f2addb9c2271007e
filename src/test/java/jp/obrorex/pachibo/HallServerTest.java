/*
 * Robolectric tests run the hall database search screen (HallServer) against the stub AppServer,
 * going calendar, then HallLocal, then HallServer. Each screen is built from the intent its
 * predecessor started. The tests cover the location search, the keyword, near-hall and
 * prefecture-and-city searches, the reply parser on empty and "null" input, and the limited-use
 * gate that leads to a purchase. AppServer is reset before each test and the test purchase is
 * cleared after it, so no test sees another's requests or purchase. Results go back up the chain
 * through receiveResult, using intents peeked before next() consumes them.
 */
package jp.obrorex.pachibo;

import static jp.obrorex.pachibo.StartApp.findView;
import static jp.obrorex.pachibo.StartApp.text;
import static jp.obrorex.pachibo.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.AppServer;

/** J11: the hall database (HallServer) reached from the calendar's hall button. */
@RunWith(RobolectricTestRunner.class)
public class HallServerTest {

	@Before
	public void setUp() {
		AppServer.reset();
	}

	@After
	public void tearDown() {
		BillingClient.registerPurchaseForTest(null);
	}

	/** The activity the given one started last, built as Android would start it. */
	static <T extends Activity> T next(Activity from, Class<T> cls) {
		// Consumes the started intent, so a second call sees the next one; callers who also need
		// it as a request must peek it first.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// setup() runs the activity through create, start and resume, as a real start would.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	static String info(Activity server) {
		return ((TextView) server.findViewById(R.id.info)).getText().toString();
	}

	/** Taps row n of the list of the dialog shown last. */
	static void tapDialogRow(int n) {
		// Takes the first ListView in the latest AlertDialog's window and clicks row n with a view
		// freshly made by the adapter.
		ListView list = findView(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), ListView.class);
		list.performItemClick(list.getAdapter().getView(n, null, list), n, n);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void locationSearchRegistersTheTappedHall() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Location search needs these permissions and an enabled network provider before the gps
		// tap can get a fix.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLocationEnabled(true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

		Activity calendar = StartApp.launch();
		calendar.findViewById(R.id.hall).performClick();
		HallLocal local = next(calendar, HallLocal.class);
		local.findViewById(R.id.server).performClick();
		// Peeked rather than taken, so next() can still build HallServer and the same intent can
		// later serve as the request in receiveResult.
		Intent toServer = shadowOf(local).peekNextStartedActivity();
		HallServer server = next(local, HallServer.class);

		ViewPager pager = server.findViewById(R.id.viewpager);
		pager.findViewWithTag(0).findViewById(R.id.gps).performClick();
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(35.6915);
		here.setLongitude(139.7020);
		here.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(here);
		// The search answers asynchronously, so the test polls until the info line ends with its
		// count suffix.
		waitFor(() -> info(server).endsWith("件"));

		assertEquals("周囲の検索 20件", info(server));
		ListView list = server.findViewById(R.id.list);
		View first = list.getChildAt(0);
		assertEquals("パーラーあおぞら新宿東口", text(first, R.id.name));
		list.performItemClick(first, 0, 0);
		assertTrue(server.isFinishing());

		// Delivering the server's result registers the tapped hall, so it heads HallLocal's first
		// page with its address.
		shadowOf(local).receiveResult(toServer, shadowOf(server).getResultCode(), shadowOf(server).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		ListView byDate = ((ViewPager) local.findViewById(R.id.viewpager)).findViewWithTag(0);
		assertEquals("パーラーあおぞら新宿東口", text(byDate.getChildAt(0), R.id.name));
		assertEquals("東京都新宿区新宿3-21-4", text(byDate.getChildAt(0), R.id.address));
		waitFor(() -> !AppServer.requests("hall").isEmpty());
		// Registering also reports to the stub's "hall" endpoint, and its first request carries
		// the tapped hall's id 130001.
		assertEquals("130001", AppServer.requests("hall").get(0).params.get("id"));
	}

	@Test
	public void keywordNearAndAddressSearches() throws Exception {
		Activity calendar = StartApp.launch();
		calendar.findViewById(R.id.hall).performClick();
		HallLocal local = next(calendar, HallLocal.class);
		local.findViewById(R.id.server).performClick();
		HallServer server = next(local, HallServer.class);
		ViewPager pager = server.findViewById(R.id.viewpager);
		ListView list = server.findViewById(R.id.list);

		server.findViewById(R.id.tab1).performClick();
		((EditText) server.findViewById(R.id.edit)).setText("池袋");
		pager.findViewWithTag(1).findViewById(R.id.search).performClick();
		waitFor(() -> info(server).startsWith("池袋の検索結果"));
		assertEquals("池袋の検索結果 2件", info(server));
		assertEquals("プラザ虹色池袋西口", text(list.getChildAt(0), R.id.name));
		// On first launch the city list may come after a search's reply: the halls shown stay.
		StartApp.user().edit().remove("city_version").commit();
		// Removing city_version makes fetchCityList fetch again; the wait ends once a version is
		// stored.
		server.fetchCityList();
		waitFor(() -> StartApp.user().getInt("city_version", 0) != 0);

		// The near button of row 0 searches around that hall, so the info line names it.
		list.getChildAt(0).findViewById(R.id.near).performClick();
		waitFor(() -> info(server).startsWith("プラザ虹色池袋西口の周辺"));
		assertEquals("パーラーふくろう池袋", text(list.getChildAt(0), R.id.name));
		assertEquals("ホール月光高田馬場", text(list.getChildAt(1), R.id.name));

		server.findViewById(R.id.tab2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		pager.findViewWithTag(2).findViewById(R.id.prefecture).performClick();
		// Row 12 of the first dialog picks the prefecture, and row 1 of the city dialog that
		// follows picks the city, which the city field then shows.
		tapDialogRow(12);
		tapDialogRow(1);
		waitFor(() -> info(server).startsWith("豊島区の検索"));
		assertEquals("豊島区の検索 2件", info(server));
		assertEquals("パーラーふくろう池袋", text(list.getChildAt(1), R.id.name));
		assertEquals("豊島区", ((TextView) pager.findViewWithTag(2).findViewById(R.id.city)).getText().toString());

		// A failed request ("") empties the list, adapter told; a hall id "null" reads as 0.
		server.onStringResult(0, 0, "");
		assertEquals(0, list.getCount());
		// A well-formed reply keeps the current search's label and reports a count of 1.
		server.onStringResult(0, 0, "<html><head></head>Success,1,null,,ホールX,住所</html>");
		assertEquals("豊島区の検索 1件", info(server));
	}

	@Test
	public void trialGateGreysRowsAndItsUpgradeReachesThePurchase() throws Exception {
		Activity calendar = StartApp.launch();
		// hall_database is set in the default preferences before any screen opens, so the search
		// results below come up under the trial gate.
		PreferenceManager.getDefaultSharedPreferences(calendar).edit().putInt("hall_database", 10).commit();
		calendar.findViewById(R.id.hall).performClick();
		Intent toLocal = shadowOf(calendar).peekNextStartedActivity();
		HallLocal local = next(calendar, HallLocal.class);
		local.findViewById(R.id.server).performClick();
		Intent toServer = shadowOf(local).peekNextStartedActivity();
		HallServer server = next(local, HallServer.class);
		server.findViewById(R.id.tab1).performClick();
		((EditText) server.findViewById(R.id.edit)).setText("新宿");
		((ViewPager) server.findViewById(R.id.viewpager)).findViewWithTag(1).findViewById(R.id.search).performClick();
		waitFor(() -> info(server).startsWith("新宿の検索結果"));

		ListView list = server.findViewById(R.id.list);
		// Rows under the gate draw their names in opaque grey.
		assertEquals(0xFF808080, ((TextView) list.getChildAt(0).findViewById(R.id.name)).getCurrentTextColor());
		list.performItemClick(list.getChildAt(0), 0, 0);
		AlertDialog gate = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("データベースの使用に制限がかかっています。プレミアムバージョンへのアップグレードが必要です。",
				shadowOf(gate).getMessage().toString());
		gate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(server.isFinishing());
		// Accepting the gate closes the search screen without registering the hall, so no slot is
		// taken.
		assertTrue(!calendar.getSharedPreferences("user", 0).contains("halllist1_id"));

		// A test purchase is registered before the results travel back, so the upgrade flow ends
		// with premium enabled.
		BillingClient.registerPurchaseForTest("premium_version");
		shadowOf(local).receiveResult(toServer, shadowOf(server).getResultCode(), shadowOf(server).getResultIntent());
		// HallLocal finishes on the result from the server, and its own result is then passed on
		// to the calendar.
		assertTrue(local.isFinishing());
		shadowOf(calendar).receiveResult(toLocal, shadowOf(local).getResultCode(), shadowOf(local).getResultIntent());
		assertTrue(AppUtils.isPremium(calendar));
	}
}
