/*
 * Drives the calendar's transfer menu under Robolectric to check that Inherit backs up, restores,
 * exports and imports the user preferences through document URIs served from in-memory buffers.
 * launchPremium registers a store purchase before start-up so the calendar comes up premium.
 * openInherit walks the option sheet and menu, then builds Inherit from the intent the calendar
 * started. document makes a content URI whose write and read streams share one
 * ByteArrayOutputStream, so a later load reads what a save wrote. transfer answers Inherit's
 * picker request and polls the progress dialog until it finishes.
 */
package jp.obrorex.pachibo;

import static jp.obrorex.pachibo.StartApp.idle;
import static jp.obrorex.pachibo.StartApp.shown;
import static jp.obrorex.pachibo.StartApp.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.test.platform.app.InstrumentationRegistry;

import com.android.billingclient.api.BillingClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

/** J17: backup file save/restore and CSV export/import, through the calendar's transfer menu and Inherit. */
@RunWith(RobolectricTestRunner.class)
public class InheritTest {

	/**
	 * Runs after each test; the purchase is registered on the BillingClient class rather than an
	 * instance, so without this it would carry over into later tests.
	 */
	@After
	public void emptyStore() {
		BillingClient.registerPurchaseForTest(null);
	}

	/** The store lists the purchase; the calendar's own start-up re-check makes the app premium. */
	static FragmentActivity launchPremium() throws Exception {
		BillingClient.registerPurchaseForTest("premium_version");
		return (FragmentActivity) StartApp.launch();
	}

	/** Option sheet, "引き継ぎ＆データ", then the menu row for mode; builds the Inherit the calendar starts. */
	static FragmentActivity openInherit(FragmentActivity calendar, int mode) {
		calendar.findViewById(R.id.option).performClick();
		idle();
		// The "引き継ぎ＆データ" row is found by the numeric view id 5 rather than an R constant.
		shown(calendar, HallPickerDialog.class).getDialog().findViewById(5).performClick();
		idle();
		ListView list = shown(calendar, ActionMenuDialog.class).getDialog().findViewById(R.id.list);
		// performItemClick needs a row view, so the adapter builds one for position mode; position
		// and id are both mode, and the same value must come back as the "mode" extra.
		list.performItemClick(list.getAdapter().getView(mode, null, list), mode, mode);
		idle();
		// getNextStartedActivity takes the intent off the queue, so each openInherit call sees
		// only the Inherit it just caused.
		Intent intent = shadowOf(calendar).getNextStartedActivity();
		assertEquals(mode, intent.getIntExtra("mode", 0));
		// setup() runs the lifecycle up to resume, so Inherit has already asked for its document
		// picker when this returns; pickAction and transfer read that request.
		return Robolectric.buildActivity(Inherit.class, intent).setup().get();
	}

	/** A document as the picker hands it back: a content URI whose streams the ContentResolver serves from content. */
	static Uri document(Context context, String name, ByteArrayOutputStream content) {
		// The name follows "primary%3A" in an external-storage style document URI; different names
		// give different URIs, so the pcb and csv buffers stay apart.
		Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3A" + name);
		ShadowContentResolver resolver = shadowOf(context.getContentResolver());
		// Each open for writing resets the buffer and hands back that same buffer, so a second
		// save replaces the first instead of appending.
		resolver.registerOutputStreamSupplier(uri, () -> { content.reset(); return content; });
		// Each open for reading gets a fresh stream over a copy of the bytes at that moment, so a
		// file can be read more than once.
		resolver.registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(content.toByteArray()));
		return uri;
	}

	/** Picks uri in the document picker Inherit asked for, waits for the run, presses OK; the message shown. */
	static String transfer(FragmentActivity inherit, Uri uri) throws Exception {
		// peek leaves the request queued; its intent is needed because receiveResult matches the
		// answer to the request it belongs to.
		Intent pick = shadowOf(inherit).peekNextStartedActivityForResult().intent;
		shadowOf(inherit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		idle();
		Dialog dialog = shown(inherit, DataTransferDialog.class).getDialog();
		TextView ok = dialog.findViewById(R.id.ok);
		// The transfer runs off the main thread, so this polls up to 600 times at 50 ms, about 30
		// seconds, idling each round so posted UI updates land; the button reading "OK" marks the
		// end.
		for (int i = 0; i < 600 && !ok.getText().toString().equals("OK"); i++) {
			Thread.sleep(50);
			idle();
		}
		// Read before pressing OK, because the click dismisses the dialog.
		String message = ((TextView) dialog.findViewById(R.id.message)).getText().toString();
		ok.performClick();
		idle();
		assertTrue(inherit.isFinishing());
		return message;
	}

	static String pickAction(FragmentActivity inherit) {
		return shadowOf(inherit).peekNextStartedActivityForResult().intent.getAction();
	}

	static Map<String, Object> records(SharedPreferences prefs) {
		// Copied into a new map so clearing prefs later does not change the snapshot; "refresh" is
		// dropped so comparisons ignore that key.
		Map<String, Object> map = new HashMap<String, Object>(prefs.getAll());
		map.remove("refresh");
		return map;
	}

	@Test
	public void backupAndCsvRoundTripsOnWipedData() throws Exception {
		FragmentActivity calendar = launchPremium();
		Calendar now = Calendar.getInstance();
		// Calendar months are zero-based, hence the +1; the records are dated this month so the
		// calendar's monthly total at the end covers them.
		int y = now.get(Calendar.YEAR), m = now.get(Calendar.MONTH) + 1;
		// %02d pads the month, so the key dates match first_result and last_result, which are
		// built as y*10000 + m*100 + day.
		String day1 = String.format("item%d%02d01_", y, m), day2 = String.format("item%d%02d02_", y, m);
		SharedPreferences prefs = user();
		// Seeds one hall, one pachinko and one slot machine with their list slots and next-id
		// counters, and two results: day 1 invests 20000 and recovers 35000 (+15000), day 2
		// invests 10000 and recovers 0 (-10000).
		prefs.edit().putInt("halllist1_id", 500000).putString("hall500000_name", "ホールA").putInt("hall_user_id", 500001)
				.putInt("machinelist1_id", 80000).putString("machine80000_name", "海物語").putInt("pachi_user_id", 80001)
				.putInt("machinelist2_id", 90000).putString("machine90000_name", "ジャグラー").putInt("slot_user_id", 90001)
				.putInt(day1 + "count", 1).putInt(day1 + "0_type", 1).putInt(day1 + "0_hall_id", 500000)
				.putInt(day1 + "0_machine_id", 80000).putInt(day1 + "0_invest", 20000).putInt(day1 + "0_recovery", 35000)
				.putInt(day1 + "0_time", 105).putString(day1 + "0_memo", "朝から")
				.putInt(day2 + "count", 1).putInt(day2 + "0_type", 1).putInt(day2 + "0_hall_id", 500000)
				.putInt(day2 + "0_machine_id", 90000).putInt(day2 + "0_invest", 10000).putInt(day2 + "0_recovery", 0)
				.putInt(day2 + "0_time", 230).putString(day2 + "0_memo", "")
				.putInt("first_result", y * 10000 + m * 100 + 1).putInt("last_result", y * 10000 + m * 100 + 2).commit();
		Uri pcb = document(calendar, "pachibo.pcb", new ByteArrayOutputStream());
		Uri csv = document(calendar, "pachibo.csv", new ByteArrayOutputStream());

		// Backup to a .pcb file, wipe, restore: every entry comes back.
		FragmentActivity inherit = openInherit(calendar, 2);
		// Save modes ask the picker to create a document; load modes ask it to open one.
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, pickAction(inherit));
		assertEquals("保存しました。", transfer(inherit, pcb));
		// Taken after the backup ran, so anything the save itself wrote into prefs is part of what
		// the restore must reproduce.
		Map<String, Object> saved = records(prefs);
		prefs.edit().clear().commit();
		inherit = openInherit(calendar, 3);
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, pickAction(inherit));
		assertEquals("読み込みました。", transfer(inherit, pcb));
		assertEquals(saved, records(prefs));

		// Export CSV, wipe, import: the same results, halls and machines made again by name and kind.
		inherit = openInherit(calendar, 4);
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, pickAction(inherit));
		assertEquals("保存しました。", transfer(inherit, csv));
		prefs.edit().clear().commit();
		inherit = openInherit(calendar, 5);
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, pickAction(inherit));
		assertEquals("読み込みました。", transfer(inherit, csv));
		// Only result, hall, machine, result-range and id-counter keys are compared after a CSV
		// import; because ids are compared too, the import must hand out the same hall and machine
		// ids as before.
		for (String key : saved.keySet()) {
			if (key.startsWith("item") || key.startsWith("hall") || key.startsWith("machine") || key.endsWith("_result")
					|| key.endsWith("_user_id")) {
				assertEquals(key, saved.get(key), prefs.getAll().get(key));
			}
		}

		// Back on the calendar, it reloads: this month's total shows the imported results.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(calendar);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(calendar);
		idle();
		assertEquals(View.VISIBLE, calendar.findViewById(R.id.total).getVisibility());
		// +15,000 on day 1 and -10,000 on day 2 net +5,000, shown signed with a thousands
		// separator.
		assertEquals("+5,000", ((TextView) calendar.findViewById(R.id.total)).getText().toString());
	}

	/** A restore whose file is gone, or is no backup (a CSV picked by mistake), ends with its message. */
	@Test
	public void restoreOfAMissingOrNonBackupFileFails() throws Exception {
		FragmentActivity calendar = launchPremium();
		// A file URI to a path that does not exist gives the read-failure message.
		assertEquals("読み込みが失敗しました。", transfer(openInherit(calendar, 3), Uri.fromFile(new File("/no/such/pachibo.pcb"))));
		ByteArrayOutputStream csv = new ByteArrayOutputStream();
		// Only a Shift_JIS CSV header line; offered to restore, it ends with the shorter generic
		// failure message instead.
		csv.write("日付,ホール,タイプ\n".getBytes("Shift_JIS"));
		assertEquals("失敗しました。", transfer(openInherit(calendar, 3), document(calendar, "pachibo.csv", csv)));
	}

	@Test
	public void cancelledPickOrRunFinishes() throws Exception {
		FragmentActivity calendar = launchPremium();

		// The picker cancelled: no dialog, Inherit closes.
		FragmentActivity inherit = openInherit(calendar, 3);
		// RESULT_CANCELED with no data: Inherit finishes without ever showing the transfer dialog.
		shadowOf(inherit).receiveResult(shadowOf(inherit).peekNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		idle();
		assertTrue(inherit.isFinishing());
		assertEquals(null, shown(inherit, DataTransferDialog.class));

		// The dialog's キャンセル pressed while the backup is being built: Inherit closes with it.
		inherit = openInherit(calendar, 2);
		shadowOf(inherit).receiveResult(shadowOf(inherit).peekNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(document(calendar, "pachibo.pcb", new ByteArrayOutputStream())));
		idle();
		Dialog dialog = shown(inherit, DataTransferDialog.class).getDialog();
		ProgressBar progress = dialog.findViewById(R.id.progress);
		// Waits up to 600 × 10 ms for the progress bar to reach 100; the button still reads キャンセル
		// then, so the click below lands before the run has ended.
		for (int i = 0; i < 600 && progress.getProgress() != 100; i++) {
			Thread.sleep(10);
			idle();
		}
		assertEquals("キャンセル", ((TextView) dialog.findViewById(R.id.ok)).getText().toString());
		dialog.findViewById(R.id.ok).performClick();
		idle();
		assertTrue(inherit.isFinishing());
	}
}
