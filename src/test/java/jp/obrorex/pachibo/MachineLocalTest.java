package jp.obrorex.pachibo;

import static jp.obrorex.pachibo.HallLocalTest.app;
import static jp.obrorex.pachibo.HallLocalTest.choose;
import static jp.obrorex.pachibo.HallLocalTest.follow;
import static jp.obrorex.pachibo.HallLocalTest.idle;
import static jp.obrorex.pachibo.HallLocalTest.names;
import static jp.obrorex.pachibo.HallLocalTest.page;
import static jp.obrorex.pachibo.HallLocalTest.press;
import static jp.obrorex.pachibo.HallLocalTest.shown;
import static jp.obrorex.pachibo.HallLocalTest.typeAndOk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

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
			int icon = shadowOf(((android.widget.ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
			out.add(((TextView) row.findViewById(R.id.name)).getText() + (icon == R.drawable.slot ? "(S)" : "(P)"));
		}
		return out;
	}

	/** Creates a machine through the create button's MachineEditDialog (style 0). */
	static void createInDialog(MachineLocal machines, String title, boolean slot) {
		machines.findViewById(R.id.create).performClick();
		idle();
		MachineEditDialog edit = shown(machines, MachineEditDialog.class);
		AlertDialog dialog = (AlertDialog) edit.getDialog();
		dialog.findViewById(R.id.title).performClick();
		typeAndOk(title);
		assertEquals(title, ((TextView) dialog.findViewById(R.id.title)).getText().toString());
		if (slot) dialog.findViewById(R.id.slot).performClick();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void machinesFromTheCalendar() throws Exception {
		HallLocalTest.styleBoth();
		Activity calendar = StartApp.launch();
		MachineLocal machines = follow(calendar, R.id.machine, MachineLocal.class);
		assertEquals(View.VISIBLE, machines.findViewById(R.id.black).getVisibility());
		LinearLayout overlay = machines.findViewById(R.id.layout);
		assertEquals(View.INVISIBLE, overlay.getChildAt(0).findViewById(R.id.pachinko).getVisibility());
		machines.findViewById(R.id.black).performClick();
		assertEquals(View.INVISIBLE, machines.findViewById(R.id.black).getVisibility());

		createInDialog(machines, "海物語", false);
		createInDialog(machines, "北斗", true);
		assertEquals("[北斗(S), 海物語(P)]", rowsWithKind(machines, 0).toString());
		assertEquals(View.GONE, machines.findViewById(R.id.balloon0).getVisibility());

		// kind filter: pachinko off, then slot off brings pachinko back
		machines.findViewById(R.id.pachinko).performClick();
		assertEquals("[北斗]", names(machines, 0).toString());
		machines.findViewById(R.id.slot).performClick();
		assertEquals("[海物語]", names(machines, 0).toString());
		machines.findViewById(R.id.slot).performClick();

		AnalysisTest.tap(page(machines, 0), 1);
		choose(machines, 1); // 名前変更
		typeAndOk("大海物語");
		assertEquals("[北斗, 大海物語]", names(machines, 0).toString());

		AnalysisTest.tap(page(machines, 0), 1);
		choose(machines, 3); // 解析サイト
		Intent web = shadowOf(machines).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("https://www.google.co.jp/search?q=" + android.net.Uri.encode("大海物語") + " 解析", web.getData().toString());

		AnalysisTest.tap(page(machines, 0), 0);
		choose(machines, 2); // 削除
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("[大海物語]", names(machines, 0).toString());
	}

	@Test
	public void machineMemos() throws Exception {
		HallLocalTest.styleBoth();
		MachineLocal.saveMachine(app(), 90000, "北斗", "", "");
		Activity calendar = StartApp.launch();
		MachineLocal machines = follow(calendar, R.id.machine, MachineLocal.class);
		AnalysisTest.tap(page(machines, 0), 0);
		choose(machines, 0); // メモ
		Dialog list = shown(machines, MemoListDialog2.class).getDialog();
		assertEquals("メモ - 北斗", ((TextView) list.findViewById(R.id.title)).getText().toString());

		list.findViewById(R.id.create).performClick();
		idle();
		Dialog edit = shown(machines, MemoListDialog2.MemoEditDialog.class).getDialog();
		assertEquals(View.GONE, edit.findViewById(R.id.machine_switch).getVisibility());
		((EditText) edit.findViewById(R.id.memo)).setText("設定6の挙動");
		edit.findViewById(R.id.ok).performClick();
		idle();
		ListView rows = list.findViewById(R.id.list);
		assertEquals("[設定6の挙動]", AnalysisTest.rows(rows, R.id.memo).toString());

		// an edit is saved only once the text field was tapped
		AnalysisTest.tap(rows, 0);
		edit = shown(machines, MemoListDialog2.MemoEditDialog.class).getDialog();
		((EditText) edit.findViewById(R.id.memo)).setText("ignored");
		edit.findViewById(R.id.ok).performClick();
		idle();
		assertEquals("[設定6の挙動]", AnalysisTest.rows(rows, R.id.memo).toString());
		AnalysisTest.tap(rows, 0);
		edit = shown(machines, MemoListDialog2.MemoEditDialog.class).getDialog();
		edit.findViewById(R.id.memo).performClick();
		((EditText) edit.findViewById(R.id.memo)).setText("設定1の挙動");
		edit.findViewById(R.id.ok).performClick();
		idle();
		assertEquals("[設定1の挙動]", AnalysisTest.rows(rows, R.id.memo).toString());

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
		AnalysisTest.prefs().edit().putInt("style", 1).putBoolean("pachinko", true).putBoolean("slot", false).commit();
		Activity calendar = StartApp.launch();
		MachineLocal machines = follow(calendar, R.id.machine, MachineLocal.class);
		assertEquals(View.GONE, machines.findViewById(R.id.pachinko).getVisibility());
		machines.findViewById(R.id.create).performClick();
		typeAndOk("");
		assertEquals("名前がない機種を作成出来ません。", ShadowToast.getTextOfLatestToast());
		machines.findViewById(R.id.create).performClick();
		typeAndOk("海物語");
		assertEquals("[海物語]", names(machines, 0).toString());
		assertEquals(80000, AnalysisTest.prefs().getInt("machinelist1_id", 0));

		// スロットのみ
		AnalysisTest.prefs().edit().putInt("style", 2).putBoolean("pachinko", false).putBoolean("slot", true).commit();
		machines = follow(calendar, R.id.machine, MachineLocal.class);
		machines.findViewById(R.id.create).performClick();
		typeAndOk("北斗");
		assertEquals("[北斗]", names(machines, 0).toString());
		assertEquals(90000, AnalysisTest.prefs().getInt("machinelist2_id", 0));
	}

	@Test
	public void machinePickedForAResult() throws Exception {
		HallLocalTest.styleBoth();
		MachineLocal.saveMachine(app(), 80000, "海物語", "", "");
		Activity calendar = StartApp.launch();
		GameResult result = follow(calendar, R.id.create, GameResult.class);
		result.findViewById(R.id.machine).performClick();
		Intent pick = shadowOf(result).getNextStartedActivityForResult().intent;
		MachineLocal machines = Robolectric.buildActivity(MachineLocal.class, pick).setup().get();
		idle();
		AnalysisTest.tap(page(machines, 0), 0);
		assertTrue(machines.isFinishing());
		shadowOf(result).receiveResult(pick, Activity.RESULT_OK, shadowOf(machines).getResultIntent());
		assertEquals("海物語", ((TextView) result.findViewById(R.id.machine)).getText().toString());
	}
}
