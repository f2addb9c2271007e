/*
 * Exercises the local machine list, MachineLocal: reaching it from the calendar, creating machines
 * through MachineEditDialog or a plain name prompt, filtering by kind, renaming, web search,
 * deleting, per-machine memos, and returning a pick to GameResult. It also checks the static
 * helpers that allocate ids, tell slot ids from pachinko ids, and save machines into numbered
 * "machinelistN_id" slots. HallLocalTest and StartApp helpers do the navigation; rowsWithKind and
 * createInDialog add kind-aware reading and creation. Tests seed the preferences they need
 * themselves.
 */
package jp.obrorex.pachibo;

import static jp.obrorex.pachibo.HallLocalTest.choose;
import static jp.obrorex.pachibo.HallLocalTest.names;
import static jp.obrorex.pachibo.HallLocalTest.page;
import static jp.obrorex.pachibo.HallLocalTest.press;
import static jp.obrorex.pachibo.HallLocalTest.typeAndOk;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MachineLocalTest {

	/** Name and kind icon of each row on a page. */
	static List<String> rowsWithKind(Activity activity, int tab) {
		ListView list = page(activity, tab);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// The kind is read back from the icon's source resource: R.drawable.slot counts as
			// slot, any other drawable as pachinko.
			int icon = shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
			out.add(((TextView) row.findViewById(R.id.name)).getText() + (icon == R.drawable.slot ? "(S)" : "(P)"));
		}
		return out;
	}

	/** Creates a machine through the create button's MachineEditDialog (style 0). */
	static void createInDialog(MachineLocal machines, String title, boolean slot) {
		machines.findViewById(R.id.create).performClick();
		idle();
		MachineEditDialog edit = shown(machines, MachineEditDialog.class);
		// The fragment's dialog is an AlertDialog, so its positive button can be pressed directly.
		AlertDialog dialog = (AlertDialog) edit.getDialog();
		dialog.findViewById(R.id.title).performClick();
		typeAndOk(title);
		// Tapping the title opens a text prompt; the assertion proves the typed name was copied
		// back into the edit dialog.
		assertEquals(title, ((TextView) dialog.findViewById(R.id.title)).getText().toString());
		// Pachinko is the default kind, so only a slot machine needs the extra click.
		if (slot) dialog.findViewById(R.id.slot).performClick();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void machinesFromTheCalendar() throws Exception {
		storeStyle();
		Activity calendar = StartApp.launch();
		MachineLocal machines = follow(calendar, R.id.machine, MachineLocal.class);
		// On arrival the black overlay is showing with its pachinko hint invisible; one tap on it
		// hides it before the list is used.
		assertEquals(View.VISIBLE, machines.findViewById(R.id.black).getVisibility());
		LinearLayout overlay = machines.findViewById(R.id.layout);
		assertEquals(View.INVISIBLE, overlay.getChildAt(0).findViewById(R.id.pachinko).getVisibility());
		machines.findViewById(R.id.black).performClick();
		assertEquals(View.INVISIBLE, machines.findViewById(R.id.black).getVisibility());

		createInDialog(machines, "海物語", false);
		createInDialog(machines, "北斗", true);
		// 北斗, created second, lists above 海物語.
		assertEquals("[北斗(S), 海物語(P)]", rowsWithKind(machines, 0).toString());
		assertEquals(View.GONE, machines.findViewById(R.id.balloon0).getVisibility());

		// kind filter: pachinko off, then slot off brings pachinko back
		machines.findViewById(R.id.pachinko).performClick();
		assertEquals("[北斗]", names(machines, 0).toString());
		machines.findViewById(R.id.slot).performClick();
		assertEquals("[海物語]", names(machines, 0).toString());
		// Slot is turned back on so both kinds show again for the steps below.
		machines.findViewById(R.id.slot).performClick();

		// With both kinds showing, row 1 is 海物語; a tap opens the action menu whose items choose
		// picks by position.
		AnalysisTest.tap(page(machines, 0), 1);
		choose(machines, 1); // 名前変更
		typeAndOk("大海物語");
		assertEquals("[北斗, 大海物語]", names(machines, 0).toString());

		AnalysisTest.tap(page(machines, 0), 1);
		choose(machines, 3); // 解析サイト
		Intent web = shadowOf(machines).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		// The query is the encoded name followed by an unencoded space and 解析.
		assertEquals("https://www.google.co.jp/search?q=" + Uri.encode("大海物語") + " 解析", web.getData().toString());

		// Row 0 is 北斗; delete waits for a positive confirmation, leaving only the renamed machine.
		AnalysisTest.tap(page(machines, 0), 0);
		choose(machines, 2); // 削除
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("[大海物語]", names(machines, 0).toString());
	}

	@Test
	public void machineMemos() throws Exception {
		storeStyle();
		// Saved directly with empty maker and comment, so the list has a single row at position 0.
		MachineLocal.saveMachine(app(), 90000, "北斗", "", "");
		Activity calendar = StartApp.launch();
		MachineLocal machines = follow(calendar, R.id.machine, MachineLocal.class);
		AnalysisTest.tap(page(machines, 0), 0);
		choose(machines, 0); // メモ
		Dialog list = shown(machines, MachineMemoListDialog.class).getDialog();
		// The memo list's title adds the machine's name.
		assertEquals("メモ - 北斗", ((TextView) list.findViewById(R.id.title)).getText().toString());

		list.findViewById(R.id.create).performClick();
		idle();
		Dialog edit = shown(machines, MachineMemoListDialog.MemoEditDialog.class).getDialog();
		// Opened from one machine's menu, the memo editor hides its machine switch.
		assertEquals(View.GONE, edit.findViewById(R.id.machine_switch).getVisibility());
		((EditText) edit.findViewById(R.id.memo)).setText("設定6の挙動");
		edit.findViewById(R.id.ok).performClick();
		idle();
		ListView rows = list.findViewById(R.id.list);
		assertEquals("[設定6の挙動]", AnalysisTest.rows(rows, R.id.memo).toString());

		// an edit is saved only once the text field was tapped
		AnalysisTest.tap(rows, 0);
		edit = shown(machines, MachineMemoListDialog.MemoEditDialog.class).getDialog();
		((EditText) edit.findViewById(R.id.memo)).setText("ignored");
		edit.findViewById(R.id.ok).performClick();
		idle();
		assertEquals("[設定6の挙動]", AnalysisTest.rows(rows, R.id.memo).toString());
		AnalysisTest.tap(rows, 0);
		edit = shown(machines, MachineMemoListDialog.MemoEditDialog.class).getDialog();
		edit.findViewById(R.id.memo).performClick();
		((EditText) edit.findViewById(R.id.memo)).setText("設定1の挙動");
		edit.findViewById(R.id.ok).performClick();
		idle();
		assertEquals("[設定1の挙動]", AnalysisTest.rows(rows, R.id.memo).toString());

		// The long-press is fired through the listener with a freshly built row; item 1 of the
		// alert list that follows is delete, which then needs confirming.
		rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getAdapter().getView(0, null, rows), 0, 0);
		idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 削除
		idle();
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("[]", AnalysisTest.rows(rows, R.id.memo).toString());
	}

	@Test
	public void oneKindStylesCreateByName() throws Exception {
		// パチンコのみ
		user().edit().putInt("style", 1).putBoolean("pachinko", true).putBoolean("slot", false).commit();
		Activity calendar = StartApp.launch();
		MachineLocal machines = follow(calendar, R.id.machine, MachineLocal.class);
		// With only pachinko in the style the pachinko filter button is gone, and create asks for
		// a name in a text prompt rather than MachineEditDialog.
		assertEquals(View.GONE, machines.findViewById(R.id.pachinko).getVisibility());
		machines.findViewById(R.id.create).performClick();
		// An empty name is refused with a toast and nothing is listed.
		typeAndOk("");
		assertEquals("名前がない機種を作成出来ません。", ShadowToast.getTextOfLatestToast());
		machines.findViewById(R.id.create).performClick();
		typeAndOk("海物語");
		assertEquals("[海物語]", names(machines, 0).toString());
		// The first pachinko machine gets id 80000 and lands in list slot 1.
		assertEquals(80000, user().getInt("machinelist1_id", 0));

		// スロットのみ
		user().edit().putInt("style", 2).putBoolean("pachinko", false).putBoolean("slot", true).commit();
		// follow opens a fresh MachineLocal, which picks up the changed style.
		machines = follow(calendar, R.id.machine, MachineLocal.class);
		machines.findViewById(R.id.create).performClick();
		typeAndOk("北斗");
		assertEquals("[北斗]", names(machines, 0).toString());
		// The first slot machine gets id 90000 and, with slot 1 taken, lands in list slot 2.
		assertEquals(90000, user().getInt("machinelist2_id", 0));
	}

	@Test
	public void machinePickedForAResult() throws Exception {
		storeStyle();
		MachineLocal.saveMachine(app(), 80000, "海物語", "", "");
		Activity calendar = StartApp.launch();
		GameResult result = follow(calendar, R.id.create, GameResult.class);
		result.findViewById(R.id.machine).performClick();
		// The machine button starts MachineLocal for a result; built from that intent,
		// MachineLocal finishes on a row tap instead of opening the action menu.
		Intent pick = shadowOf(result).getNextStartedActivityForResult().intent;
		MachineLocal machines = Robolectric.buildActivity(MachineLocal.class, pick).setup().get();
		idle();
		AnalysisTest.tap(page(machines, 0), 0);
		assertTrue(machines.isFinishing());
		// The result intent is passed back by hand so GameResult can show the chosen name.
		shadowOf(result).receiveResult(pick, Activity.RESULT_OK, shadowOf(machines).getResultIntent());
		assertEquals("海物語", ((TextView) result.findViewById(R.id.machine)).getText().toString());
	}

	@Test
	public void machineSlotsIdsAndKinds() throws Exception {
		SharedPreferences u = user();
		// Pachinko ids count up from 80000 and slot ids from 90000, each call taking the next one.
		assertEquals(80000, MachineLocal.allocateMachineId(app(), true, "海物語"));
		assertEquals(80001, MachineLocal.allocateMachineId(app(), true, "大海物語"));
		assertEquals(90000, MachineLocal.allocateMachineId(app(), false, "北斗"));
		// isSlotId bounds: 10000 through 79999 and 90000 count as slot, while 9999, 80000 and
		// 89999 do not.
		int[] ids = { 9999, 10000, 79999, 80000, 89999, 90000 };
		boolean[] slot = { false, true, true, false, false, true };
		for (int i = 0; i < ids.length; i++) assertEquals("id " + ids[i], slot[i], MachineLocal.isSlotId(ids[i]));

		MachineLocal.saveMachine(app(), 80000, "海物語2", "三洋", "甘"); // known id: same slot
		// Resaving a known id updates its name, maker and comment in place and takes no new slot.
		assertEquals(80000, u.getInt("machinelist1_id", 0));
		assertFalse(u.contains("machinelist4_id"));
		assertEquals("海物語2|三洋|甘", u.getString("machine80000_name", "") + "|" + u.getString("machine80000_maker", "")
				+ "|" + u.getString("machine80000_comment", ""));

		u.edit().remove("machinelist2_id").commit();
		MachineLocal.saveMachine(app(), 12345, "ジャグラー", "", "");
		// A new id, 12345 here, takes the freed slot 2.
		assertEquals(12345, u.getInt("machinelist2_id", 0));
		SharedPreferences.Editor e = u.edit();
		// Fills each empty slot from 1 to 899 with a filler id of 1 so no slot is free.
		for (int i = 1; i < 900; i++) if (!u.contains("machinelist" + i + "_id")) e.putInt("machinelist" + i + "_id", 1);
		e.commit();
		MachineLocal.saveMachine(app(), 12346, "番長", "", "");
		// With every slot taken the name is still saved, but the toast reports the limit and no
		// slot holds the new id.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("登録最大数になっているため"));
		assertEquals("番長", u.getString("machine12346_name", ""));
		for (int i = 1; i < 900; i++) assertTrue(u.getInt("machinelist" + i + "_id", 0) != 12346);
	}

	@Test
	public void usesCountedAndBothOrders() throws Exception {
		storeStyle();
		MachineLocal.saveMachine(app(), 5001, "海物語", "", "");
		MachineLocal.saveMachine(app(), 20001, "北斗", "", "");
		Activity calendar = StartApp.launch();
		// idleFor runs main-looper tasks posted with delays of up to one second before any result
		// is saved.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// results with no machine count no use anywhere
		HallLocalTest.saveResult(calendar, 0, 0);
		HallLocalTest.saveResult(calendar, 0, 0);
		HallLocalTest.saveResult(calendar, 0, 5001);
		MachineLocal machines = follow(calendar, R.id.machine, MachineLocal.class);
		machines.findViewById(R.id.black).performClick();
		createInDialog(machines, "番長", false); // slot 3, the newest
		// A newly created machine's use count starts at 0.
		assertEquals(0, user().getInt("machinelist3_count", 0));
		assertEquals("[番長, 海物語, 北斗]", names(machines, 0).toString());
		// Tab 1 sorts by uses: 海物語 has one, 番長 (slot 3) and 北斗 (slot 2) none, so 番長 comes before
		// 北斗.
		machines.findViewById(R.id.tab1).performClick();
		idle();
		// by uses; equal counts put the higher slot first
		assertEquals("[海物語, 番長, 北斗]", names(machines, 1).toString());
	}
}
