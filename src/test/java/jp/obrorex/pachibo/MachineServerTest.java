/*
 * Drives the online machine database screen, MachineServer, against the stub AppServer. It opens
 * from the calendar through MachineLocal's server button and lists titles fetched in one "all"
 * request. The tests cover kind filtering, keyword search and the letter index, and hand a tapped
 * title back to MachineLocal, which lists it and reports its id in a "machine" request. setUp
 * resets the stub before each test so request counts start from zero. openMachineServer returns
 * the local screen, the server screen and the intent that started it, the last needed to deliver
 * the result.
 */
package jp.obrorex.pachibo;

import static jp.obrorex.pachibo.HallServerTest.next;
import static jp.obrorex.pachibo.StartApp.text;
import static jp.obrorex.pachibo.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.AppServer;

/** J13: the machine database (MachineServer) reached from the calendar's machine button. */
@RunWith(RobolectricTestRunner.class)
public class MachineServerTest {

	@Before
	public void setUp() {
		AppServer.reset();
	}

	/** Taps row n of the list dialog (ActionMenuDialog) the activity shows last. */
	static void chooseFromMenu(FragmentActivity activity, int n) {
		ActionMenuDialog menu = null;
		// The last ActionMenuDialog found among the fragments is used.
		for (Fragment f : activity.getSupportFragmentManager().getFragments())
			if (f instanceof ActionMenuDialog) menu = (ActionMenuDialog) f;
		ListView list = menu.getDialog().findViewById(R.id.list);
		list.performItemClick(list.getAdapter().getView(n, null, list), n, n);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** From the start, with the first-launch style "パチンコ＆スロット", opens MachineLocal and MachineServer. */
	static Object[] openMachineServer() throws Exception {
		FragmentActivity calendar = (FragmentActivity) StartApp.launch();
		// Row 0 of the first-launch menu chooses the style with both kinds.
		chooseFromMenu(calendar, 0);
		calendar.findViewById(R.id.machine).performClick();
		MachineLocal local = next(calendar, MachineLocal.class);
		local.findViewById(R.id.server).performClick();
		// Peeked rather than taken, so next() can still build MachineServer from the same intent
		// while the test keeps it for receiveResult.
		Intent toServer = shadowOf(local).peekNextStartedActivity();
		MachineServer server = next(local, MachineServer.class);
		// Titles arrive from a background request; waiting for exactly one "all" request and a
		// filled machine list keeps rows from being read before they are posted.
		waitFor(() -> AppServer.requests("all").size() == 1 && !server.machines.isEmpty());
		shadowOf(Looper.getMainLooper()).idle();
		return new Object[] { local, server, toServer };
	}

	static ListView page(Activity server, int n) {
		// Each ViewPager page is tagged with its index, so the tag finds tab n's list.
		return ((ViewPager) server.findViewById(R.id.viewpager)).findViewWithTag(n);
	}

	static int icon(View row) {
		return shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void allTitlesAndATapRegistersTheMachine() throws Exception {
		Object[] screens = openMachineServer();
		MachineLocal local = (MachineLocal) screens[0];
		MachineServer server = (MachineServer) screens[1];
		Intent toServer = (Intent) screens[2];

		ListView newest = page(server, 0);
		assertEquals("SドラゴンキングII", text(newest.getChildAt(0), R.id.name));
		assertEquals("ツバサ電子", text(newest.getChildAt(0), R.id.maker));
		newest.performItemClick(newest.getChildAt(0), 0, 0);
		// A tap hands the machine back and closes the server screen.
		assertTrue(server.isFinishing());

		// The server's result code and intent are delivered to MachineLocal by hand.
		shadowOf(local).receiveResult(toServer, shadowOf(server).getResultCode(), shadowOf(server).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		View row = page(local, 0).getChildAt(0);
		assertEquals("SドラゴンキングII", text(row, R.id.name));
		assertEquals(R.drawable.slot, icon(row));
		// Registration sends a "machine" request in the background whose id parameter is the
		// tapped title's id.
		waitFor(() -> !AppServer.requests("machine").isEmpty());
		assertEquals("20021", AppServer.requests("machine").get(0).params.get("id"));
	}

	@Test
	public void keywordLetterIndexAndKindFilter() throws Exception {
		MachineServer server = (MachineServer) openMachineServer()[1];
		TextView message = server.findViewById(R.id.message);

		// Kinds: slot ids (10000..79999) carry the slot icon; unticking slot leaves pachinko only.
		assertEquals(R.drawable.slot, icon(page(server, 0).getChildAt(0)));
		server.findViewById(R.id.slot).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Pヴァルキリーの剣", text(page(server, 0).getChildAt(0), R.id.name));

		// A keyword whose only hit is a slot machine says where the hit is.
		((EditText) server.findViewById(R.id.edit)).setText("あらびあん");
		server.findViewById(R.id.search).performClick();
		// With slot still unticked the only hit is hidden, so the message appears after the
		// "search" reply says where the hit is instead of listing it.
		waitFor(() -> AppServer.requests("search").size() == 1 && message.getVisibility() == View.VISIBLE);
		assertEquals("スロットに1件のヒットがあります。", message.getText().toString());
		// Ticking slot again lists the hit.
		server.findViewById(R.id.slot).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Sアラビアンナイト", text(page(server, 0).getChildAt(0), R.id.name));

		// The letter index: a tap on ア lists its titles right under the header.
		server.findViewById(R.id.tab2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView letters = page(server, 2);
		assertEquals("ア", text(letters.getChildAt(0), R.id.name));
		letters.performItemClick(letters.getChildAt(0), 0, 0);
		// The tapped letter goes out as the request body; the list grows from one row per letter
		// in ServerUrls.alphabets by one, the single title inserted under ア.
		waitFor(() -> AppServer.requests("alphabet").size() == 1 && letters.getCount() == ServerUrls.alphabets.length + 1);
		assertEquals("ア", AppServer.requests("alphabet").get(0).data());
		assertEquals("Sアラビアンナイト", text(letters.getChildAt(1), R.id.name));
		assertEquals("イ", text(letters.getChildAt(2), R.id.name));

		// A failed request (HttpPoster hands on "") empties the lists with the machines and says so.
		server.onStringResult(1, 0, "");
		assertEquals(0, page(server, 0).getCount());
		assertEquals("通信エラーが発生しました。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
