package jp.obrorex.pachibo;

import static jp.obrorex.pachibo.StartApp.follow;
import static jp.obrorex.pachibo.StartApp.idle;
import static jp.obrorex.pachibo.StartApp.shown;
import static jp.obrorex.pachibo.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J24: the upgrade purchase against a store that never takes money, and the start-up re-check. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

	/**
	 * Clears the registered purchase after every test, so the next launch's start-up re-check
	 * finds the store empty unless that test registers one again.
	 */
	@After
	public void emptyStore() {
		// Passing null means the store lists no purchase; the tests use the same call in finally
		// blocks to undo a temporary registration.
		BillingClient.registerPurchaseForTest(null);
	}

	/** The button with this text under the view, or null. */
	static Button button(View view, String text) {
		// Depth-first search: the view itself is checked first, then each child in order, so the
		// first matching button in layout order is returned.
		if (view instanceof Button && text.equals(((Button) view).getText().toString())) return (Button) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				// The recursion reaches nested layouts such as dialog button bars; a subtree that
				// finds nothing returns null and the loop goes on to the next child.
				Button b = button(((ViewGroup) view).getChildAt(i), text);
				if (b != null) return b;
			}
		return null;
	}

	/** Opens the calendar's option sheet and returns its button with this text (null when not listed). */
	static Button optionSheet(Activity calendar, String text) {
		// The option button opens a HallPickerDialog fragment; the button is looked up in that
		// dialog's decor view, so a hidden or absent label gives null rather than an exception.
		calendar.findViewById(R.id.option).performClick();
		DialogFragment sheet = shown((FragmentActivity) calendar, HallPickerDialog.class);
		return button(sheet.getDialog().getWindow().getDecorView(), text);
	}

	/** Display options, then the colour-set list, then its "カスタム" button. */
	static void tapCustomColour(FragmentActivity calendar) {
		// Each step waits for the looper, because the next view exists only after the previous
		// click's dialog or sub-list has been laid out.
		calendar.findViewById(R.id.display).performClick();
		DialogFragment display = shown(calendar, DisplayOptionsDialog.class);
		display.getDialog().findViewById(R.id.color).performClick();
		idle();
		calendar.findViewById(R.id.custom).performClick();
		idle();
	}

	static SharedPreferences defaults(Activity activity) {
		return PreferenceManager.getDefaultSharedPreferences(activity);
	}

	/**
	 * Three different upgrade entries each start one purchase flow; because the store never takes
	 * money, the premium flag stays false at the end.
	 */
	@Test
	public void upgradeFromEachEntryEndsUnpaid() throws Exception {
		FragmentActivity calendar = (FragmentActivity) StartApp.launch();
		SharedPreferences prefs = defaults(calendar);
		// the start-up re-check ran: the store listed no purchase
		assertTrue(prefs.contains("premium_version"));
		// Baseline of the static counter, so the later +1, +2 and +3 checks count only this test's
		// flows.
		int flows = BillingClient.purchaseFlowCountForTest();

		optionSheet(calendar, "アップグレード").performClick();
		idle();
		assertEquals(flows + 1, BillingClient.purchaseFlowCountForTest());

		// Without premium, the custom colour set shows an upgrade-required AlertDialog; its
		// positive button is the second entry.
		tapCustomColour(calendar);
		AlertDialog required = ShadowAlertDialog.getLatestAlertDialog();
		required.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(flows + 2, BillingClient.purchaseFlowCountForTest());

		// the machine database after ten registrations in the trial: restricted
		prefs.edit().putInt("machine_database", 10).commit();
		calendar.findViewById(R.id.machine).performClick();
		// The started intent is kept before follow() creates the child activity, because
		// receiveResult needs the same intent to route the result back.
		Intent toLocal = shadowOf(calendar).peekNextStartedActivity();
		MachineLocal local = follow(calendar, MachineLocal.class);
		local.findViewById(R.id.server).performClick();
		Intent toServer = shadowOf(local).peekNextStartedActivity();
		MachineServer server = follow(local, MachineServer.class);
		server.findViewById(R.id.pachinko).performClick();
		server.findViewById(R.id.slot).performClick();
		// The title list is the pager page tagged with position 0, after the pachinko and slot
		// toggles have been tapped.
		ListView titles = (ListView) ((ViewPager) server.findViewById(R.id.viewpager)).findViewWithTag(0);
		// The list fills asynchronously, so the item click waits until at least one row exists.
		waitFor(() -> titles.getCount() > 0);
		titles.performItemClick(null, 0, 0);
		AlertDialog restricted = ShadowAlertDialog.getLatestAlertDialog();
		// The restriction dialog must be a new dialog and not the earlier upgrade request, and its
		// message must contain 制限.
		assertTrue(restricted != required && shadowOf(restricted).getMessage().toString().contains("制限"));
		restricted.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Results are handed back by hand from server to local, then from local to calendar; the
		// calendar starts the third purchase flow only when it receives local's result.
		shadowOf(local).receiveResult(toServer, shadowOf(server).getResultCode(), shadowOf(server).getResultIntent());
		shadowOf(calendar).receiveResult(toLocal, shadowOf(local).getResultCode(), shadowOf(local).getResultIntent());
		idle();
		assertEquals(flows + 3, BillingClient.purchaseFlowCountForTest());

		assertFalse(prefs.getBoolean("premium_version", true));
		// A failed purchase leaves the upgrade entry listed in the option sheet.
		assertNotNull(optionSheet(calendar, "アップグレード"));
	}

	@Test
	public void registeredPurchaseTurnsPremiumOnAtStart() throws Exception {
		// Registered before launch, so the start-up re-check sees the purchase and stores premium
		// as true.
		BillingClient.registerPurchaseForTest("premium_version");
		FragmentActivity calendar = (FragmentActivity) StartApp.launch();
		assertTrue(defaults(calendar).getBoolean("premium_version", false));
		assertNull(optionSheet(calendar, "アップグレード"));
		// the custom colour set opens its base-set menu instead of the upgrade request
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		tapCustomColour(calendar);
		assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
		assertNotNull(shown(calendar, ActionMenuDialog.class));
	}

	@Test
	public void recheckKeepsPremiumForItsWindowThenFollowsTheStore() throws Exception {
		BillingClient.registerPurchaseForTest("premium_version");
		SharedPreferences prefs = defaults(StartApp.launch());
		assertTrue(prefs.getBoolean("premium_version", false));

		// the store no longer lists it (refunded); the check time is kept in 0.1 s units, and the
		// window is 24 * 3600 of them (2.4 h)
		BillingClient.registerPurchaseForTest(null);
		// The first launch stored the time of its check; the test moves it back rather than
		// advancing the clock.
		long checked = prefs.getLong("check_paid_premium_version", 0);
		// 2 * 36000 tenths of a second is 72000 units (2 h), below the 86400-unit window, so the
		// next launch does not ask the store and premium stays true.
		prefs.edit().putLong("check_paid_premium_version", checked - 2 * 36000L).commit();
		StartApp.launch();
		assertTrue("checked 2 h ago: no re-check", prefs.getBoolean("premium_version", false));

		// 3 * 36000 = 108000 units (3 h) exceeds 86400, so the launch re-checks, finds no purchase
		// and sets premium to false.
		prefs.edit().putLong("check_paid_premium_version", checked - 3 * 36000L).commit();
		StartApp.launch();
		assertFalse("checked 3 h ago: re-checked, unpaid", prefs.getBoolean("premium_version", true));
	}
}
