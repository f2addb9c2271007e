/*
 * Robolectric tests drive the hall list screen (HallLocal) from the calendar and from the result
 * editor, then check what it writes to the "user" preferences and what it hands back as its
 * result. Halls and machines are seeded through HallLocal.registerHall and
 * MachineLocal.saveMachine before StartApp.launch opens the calendar. Each screen is then entered
 * with follow or built by Robolectric from the intent its caller started. Pickers are driven by
 * hand: the started intent is taken from the caller's shadow, the picker is built from that same
 * intent, and its result intent goes back through receiveResult. The small helpers reach list
 * pages by their tag, pick rows of the app's list chooser and answer the latest AlertDialog.
 */
package jp.obrorex.pachibo;

import static jp.obrorex.pachibo.StartApp.app;
import static jp.obrorex.pachibo.StartApp.follow;
import static jp.obrorex.pachibo.StartApp.idle;
import static jp.obrorex.pachibo.StartApp.shown;
import static jp.obrorex.pachibo.StartApp.storeStyle;
import static jp.obrorex.pachibo.StartApp.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Every test calls storeStyle() before seeding halls or launching, so each one starts from the
 * same stored state.
 */
@RunWith(RobolectricTestRunner.class)
public class HallLocalTest {

	/** The list shown on the given page of the screen's ViewPager. */
	static ListView page(Activity activity, int tab) {
		// A page's list carries its page index as its view tag, so this finds only pages the
		// ViewPager has already built; findViewWithTag gives null for any other page.
		return (ListView) ((ViewPager) activity.findViewById(R.id.viewpager)).findViewWithTag(tab);
	}

	/** Picks an entry of the shown ActionMenuDialog (the app's list chooser). */
	static void choose(FragmentActivity activity, int position) {
		// Callers pass the chooser's row position; the entries' order is fixed by the dialog,
		// which is why each call site notes the entry it means.
		AnalysisTest.tap((ListView) shown(activity, ActionMenuDialog.class).getDialog().findViewById(R.id.list), position);
	}

	/** Types into the latest AlertDialog's EditText and presses its positive button. */
	static void typeAndOk(String text) {
		// The cast on the next line only holds for dialogs whose custom view is itself an
		// EditText, as with the create and rename prompts, not for a field nested inside a layout.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Running the main looper here lets toasts, finish() and list refreshes take effect before
		// the caller asserts.
		idle();
	}

	/**
	 * Takes a DialogInterface button constant; the tests use BUTTON_POSITIVE to confirm deletions.
	 */
	static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	/**
	 * Collects each row's R.id.name text in list order; tests compare its toString, e.g. "[a, b]".
	 */
	static List<String> names(Activity activity, int tab) {
		return AnalysisTest.rows(page(activity, tab), R.id.name);
	}

	@Test
	public void hallsFromTheCalendar() throws Exception {
		storeStyle();
		Activity calendar = StartApp.launch();
		HallLocal halls = follow(calendar, R.id.hall, HallLocal.class);
		// first run: the tutorial veil over a copy of the screen
		assertEquals(View.VISIBLE, halls.findViewById(R.id.black).getVisibility());
		// While the veil is up the layout holds a single child, the copy of the screen drawn under
		// the veil.
		assertEquals(1, ((LinearLayout) halls.findViewById(R.id.layout)).getChildCount());
		halls.findViewById(R.id.black).performClick();
		assertEquals(View.INVISIBLE, halls.findViewById(R.id.black).getVisibility());

		halls.findViewById(R.id.create).performClick();
		// An empty name is refused with a toast and the screen stays open, as the next two
		// assertions check.
		typeAndOk("");
		assertEquals("名前がないホールを作成出来ません。", ShadowToast.getTextOfLatestToast());
		assertFalse(halls.isFinishing());
		halls.findViewById(R.id.create).performClick();
		typeAndOk("駅前店");
		// a created hall is handed back and the screen closes
		assertTrue(halls.isFinishing());
		// The first hall made on the device gets id 500000, the same id hallSlotsAndIds gets from
		// allocateHallId.
		assertEquals(500000, shadowOf(halls).getResultIntent().getIntExtra("hall", 0));

		halls = follow(calendar, R.id.hall, HallLocal.class);
		// The veil stays hidden on a second visit, so its dismissal is remembered across screen
		// instances.
		assertEquals(View.INVISIBLE, halls.findViewById(R.id.black).getVisibility());
		assertEquals("[駅前店]", names(halls, 0).toString());
		assertEquals(View.GONE, halls.findViewById(R.id.balloon0).getVisibility());

		AnalysisTest.tap(page(halls, 0), 0);
		choose(halls, 2); // 名前変更
		typeAndOk("駅前本店");
		assertEquals("[駅前本店]", names(halls, 0).toString());

		AnalysisTest.tap(page(halls, 0), 0);
		choose(halls, 4); // 外部サイト
		Intent web = shadowOf(halls).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		// The hall name is passed through Uri.encode while the fixed prefix is not, so the
		// expected string mixes raw and encoded text.
		assertEquals("https://www.google.co.jp/search?q=パチンコ " + Uri.encode("駅前本店"), web.getData().toString());

		AnalysisTest.tap(page(halls, 0), 0);
		choose(halls, 3); // 削除
		press(DialogInterface.BUTTON_POSITIVE);
		// Deleting the only hall empties the list and removes its slot key halllist1_id, so the
		// slot is free for reuse.
		assertEquals("[]", names(halls, 0).toString());
		assertFalse(user().contains("halllist1_id"));
	}

	@Test
	public void hallMemosWithAMachinePickedInMachineLocal() throws Exception {
		storeStyle();
		// Seeding one hall and one machine gives each list exactly one row, so row 0 is known in
		// both screens.
		HallLocal.registerHall(app(), 500000, "駅前店", "");
		MachineLocal.saveMachine(app(), 80000, "海物語", "", "");
		Activity calendar = StartApp.launch();
		HallLocal halls = follow(calendar, R.id.hall, HallLocal.class);
		AnalysisTest.tap(page(halls, 0), 0);
		choose(halls, 1); // メモ
		MemoDialog memos = shown(halls, MemoDialog.class);
		Dialog list = memos.getDialog();
		assertEquals("メモ - 駅前店", ((TextView) list.findViewById(R.id.title)).getText().toString());

		list.findViewById(R.id.create).performClick();
		idle();
		Dialog edit = shown(halls, MemoDialog.MemoEditDialog.class).getDialog();
		((EditText) edit.findViewById(R.id.memo)).setText("北側が甘い");
		// Switching the machine on enables the machine field, whose tap starts MachineLocal for a
		// result.
		edit.findViewById(R.id.machine_switch).performClick();
		edit.findViewById(R.id.machine).performClick();
		idle();
		Intent pick = shadowOf(halls).getNextStartedActivityForResult().intent;
		// The picker intent carries the extra "result" set to 1; MachineLocal is built from that
		// same intent, so a tapped row becomes its result intent.
		assertEquals(1, pick.getIntExtra("result", 0));
		MachineLocal machines = Robolectric.buildActivity(MachineLocal.class, pick).setup().get();
		idle();
		AnalysisTest.tap(page(machines, 0), 0);
		// The result is handed back by hand with the original intent, so the memo editor sees the
		// request it started.
		shadowOf(halls).receiveResult(pick, Activity.RESULT_OK, shadowOf(machines).getResultIntent());
		idle();
		assertEquals("海物語", ((TextView) edit.findViewById(R.id.machine)).getText().toString());
		edit.findViewById(R.id.ok).performClick();
		idle();
		ListView rows = list.findViewById(R.id.list);
		// AnalysisTest.rows joins a row's memo and machine texts with "|".
		assertEquals("[北側が甘い|海物語]", AnalysisTest.rows(rows, R.id.memo, R.id.machine).toString());

		AnalysisTest.tap(rows, 0); // edit
		edit = shown(halls, MemoDialog.MemoEditDialog.class).getDialog();
		edit.findViewById(R.id.memo).performClick();
		((EditText) edit.findViewById(R.id.memo)).setText("南側が甘い");
		// Pressing the switch again drops the machine, so the row's machine text comes back empty.
		edit.findViewById(R.id.machine_switch).performClick(); // drop the machine
		edit.findViewById(R.id.ok).performClick();
		idle();
		assertEquals("[南側が甘い|]", AnalysisTest.rows(rows, R.id.memo, R.id.machine).toString());

		// The long-click listener is called directly with a freshly made row view; item 1 of the
		// menu it opens is the delete entry, which still asks for confirmation.
		rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getAdapter().getView(0, null, rows), 0, 0);
		idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 削除
		idle();
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("[]", AnalysisTest.rows(rows, R.id.memo).toString());
	}

	@Test
	public void hallSavingsSnapshotShownInTheList() throws Exception {
		storeStyle();
		HallLocal.registerHall(app(), 500000, "駅前店", "");
		Activity calendar = StartApp.launch();
		HallLocal halls = follow(calendar, R.id.hall, HallLocal.class);
		// The savings column stays hidden while no hall has savings stored.
		assertEquals(View.GONE, halls.findViewById(R.id.savings).getVisibility());
		AnalysisTest.tap(page(halls, 0), 0);
		choose(halls, 0); // 貯玉・貯メダル
		Dialog savings = shown(halls, SavingsDialog.class).getDialog();

		savings.findViewById(R.id.pachi).performClick();
		idle();
		Dialog amount = shown(halls, AmountDialog.class).getDialog();
		amount.findViewById(R.id.key10000).performClick();
		amount.findViewById(R.id.ok).performClick();
		idle();
		assertEquals("10,000", ((TextView) savings.findViewById(R.id.pachi)).getText().toString());

		savings.findViewById(R.id.pachi_mode).performClick();
		idle();
		ConversionListDialog rates = shown(halls, ConversionListDialog.class);
		ListView rateList = rates.getDialog().findViewById(R.id.list);
		// Row 1 of the rate list must be 4.00 for the conversion below to give 2500.
		assertEquals("4.00", AnalysisTest.rows(rateList, R.id.name).get(1));
		AnalysisTest.tap(rateList, 1);
		// 10,000 yen at 4.00 yen a ball
		assertEquals("2500", ((TextView) savings.findViewById(R.id.pachi)).getText().toString());
		assertEquals("玉", ((TextView) savings.findViewById(R.id.pachi_mode)).getText().toString());
		assertEquals("10,000円", ((TextView) savings.findViewById(R.id.pachi_info2)).getText().toString());

		savings.findViewById(R.id.ok).performClick();
		idle();
		// The stored amount is the yen value 10000, not the 2500 balls, and the rate is kept per
		// hall as hundredths: 4.00 becomes 400.
		assertEquals(10000, user().getInt("savings500000_0_pachi", 0));
		assertEquals(400, user().getInt("hall500000_recovery_conversion_pachi", 0));
		assertEquals(View.VISIBLE, halls.findViewById(R.id.savings).getVisibility());
		// The list row now shows the pachinko savings, and the slot savings stay empty.
		assertEquals("[10,000|]", AnalysisTest.rows(page(halls, 0), R.id.savings_pachi, R.id.savings_slot).toString());
	}

	@Test
	public void hallPickedForAResult() throws Exception {
		storeStyle();
		HallLocal.registerHall(app(), 500000, "駅前店", "");
		HallLocal.registerHall(app(), 500001, "郊外店", "");
		Activity calendar = StartApp.launch();
		GameResult result = follow(calendar, R.id.create, GameResult.class);
		result.findViewById(R.id.hall).performClick();
		// The same intent is used to build HallLocal and later to return its result, so the
		// request matches what GameResult started.
		Intent pick = shadowOf(result).getNextStartedActivityForResult().intent;
		HallLocal halls = Robolectric.buildActivity(HallLocal.class, pick).setup().get();
		idle();
		// Of the two seeded halls, row 1 is 駅前店, the one registered first, so that is the hall the
		// tap below hands back.
		assertEquals("[郊外店, 駅前店]", names(halls, 0).toString());
		AnalysisTest.tap(page(halls, 0), 1);
		// When it is opened for a result, a row tap ends the screen at once instead of opening the
		// chooser.
		assertTrue(halls.isFinishing());
		shadowOf(result).receiveResult(pick, Activity.RESULT_OK, shadowOf(halls).getResultIntent());
		assertEquals("駅前店", ((TextView) result.findViewById(R.id.hall)).getText().toString());
	}

	/** Saves a new result from the calendar's create button, with the hall and machine GameResult starts with. */
	static void saveResult(Activity calendar, int hall, int machine) {
		user().edit().putInt("cash_hall_id", hall).putInt("cash_machine_id", machine).commit();
		GameResult result = follow(calendar, R.id.create, GameResult.class);
		result.findViewById(R.id.save).performClick();
		idle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the clock moves on
	}

	@Test
	public void hallSlotsAndIds() throws Exception {
		storeStyle();
		SharedPreferences u = user();
		// allocateHallId takes slot 1 for id 500000, so the registration of 1234 lands in slot 2.
		assertEquals(500000, HallLocal.allocateHallId(app(), "駅前店"));
		HallLocal.registerHall(app(), 1234, "郊外店", "埼玉県");
		HallLocal.registerHall(app(), 500000, "駅前本店", "");   // known id: same slot, new name
		assertEquals(500000, u.getInt("halllist1_id", 0));
		assertEquals(1234, u.getInt("halllist2_id", 0));
		assertFalse(u.contains("halllist3_id"));
		assertEquals("駅前本店", u.getString("hall500000_name", ""));

		// the next hall made on the device takes the next id; only database halls get "near"
		Activity calendar = StartApp.launch();
		HallLocal halls = follow(calendar, R.id.hall, HallLocal.class);
		halls.findViewById(R.id.create).performClick();
		typeAndOk("新店");
		// The next hall made on the device takes 500001, one past the id already given out.
		assertEquals(500001, shadowOf(halls).getResultIntent().getIntExtra("hall", 0));
		halls = follow(calendar, R.id.hall, HallLocal.class);
		ListView list = page(halls, 0);
		assertEquals("[新店|, 郊外店|埼玉県, 駅前本店|]", AnalysisTest.rows(list, R.id.name, R.id.address).toString());
		assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.near).getVisibility());
		assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.near).getVisibility());

		// a freed slot is reused; a full list (599) keeps the name but adds no slot
		u.edit().remove("halllist2_id").commit();
		HallLocal.registerHall(app(), 2000, "北口店", "");
		assertEquals(2000, u.getInt("halllist2_id", 0));
		SharedPreferences.Editor e = u.edit();
		// Fills every empty slot from 1 to 599 with a distinct id 10000+i, so the list is full
		// before 南口店 is registered.
		for (int i = 1; i < 600; i++) if (!u.contains("halllist" + i + "_id")) e.putInt("halllist" + i + "_id", 10000 + i);
		e.commit();
		HallLocal.registerHall(app(), 3000, "南口店", "");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("登録最大数になっているため"));
		assertEquals("南口店", u.getString("hall3000_name", ""));
		// No slot anywhere holds 3000, so a full list stores the name without taking any slot.
		for (int i = 1; i < 600; i++) assertTrue(u.getInt("halllist" + i + "_id", 0) != 3000);
	}

	@Test
	public void visitsCountedAndBothOrders() throws Exception {
		storeStyle();
		HallLocal.registerHall(app(), 1001, "駅前店", "");
		HallLocal.registerHall(app(), 1002, "郊外店", "");
		Activity calendar = StartApp.launch();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// results with no hall count no visit anywhere
		saveResult(calendar, 0, 0);
		saveResult(calendar, 0, 0);
		saveResult(calendar, 1001, 0);
		HallLocal halls = follow(calendar, R.id.hall, HallLocal.class);
		halls.findViewById(R.id.black).performClick();
		halls.findViewById(R.id.create).performClick();
		typeAndOk("新店"); // slot 3, the newest
		// A hall created after those results starts with a visit count of 0.
		assertEquals(0, user().getInt("halllist3_count", 0));
		halls = follow(calendar, R.id.hall, HallLocal.class);
		assertEquals("[新店, 駅前店, 郊外店]", names(halls, 0).toString());
		halls.findViewById(R.id.tab1).performClick();
		idle();
		// Tapping tab1 moves the ViewPager to page 1, the list ordered by visits.
		assertEquals(1, ((ViewPager) halls.findViewById(R.id.viewpager)).getCurrentItem());
		// by visits; equal counts put the higher slot first
		assertEquals("[駅前店, 新店, 郊外店]", names(halls, 1).toString());
	}
}
