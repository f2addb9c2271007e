/*
 * Drives DataTransferDialog's CSV import end to end. Each test launches a premium calendar, writes
 * text as a Shift_JIS document and picks it in Inherit mode 5. It then reads back the result
 * message and the "user" preferences the import wrote. Records land under item<yyyymmdd>_<index>_
 * keys, and halls and machines are created by name and referenced by id. first_result and
 * last_result hold the earliest and latest stored dates.
 */
package jp.obrorex.pachibo;

import static jp.obrorex.pachibo.StartApp.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.SharedPreferences;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.BillingClient;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The CSV import rules (DataTransferDialog.importCsv), fed a file through the calendar's transfer menu and Inherit. */
@RunWith(RobolectricTestRunner.class)
public class CsvRulesTest {

	@After
	public void emptyStore() {
		// Clears the purchase registered for premium, so the next test starts without it.
		BillingClient.registerPurchaseForTest(null);
	}

	/** Imports text as a Shift_JIS CSV file picked in Inherit mode 5; the message shown. */
	static String importCsv(FragmentActivity calendar, String name, String text) throws Exception {
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		// The bytes are Shift_JIS, so the import must decode that charset to match the Japanese
		// header names.
		content.write(text.getBytes("Shift_JIS"));
		Uri uri = InheritTest.document(calendar, name, content);
		return InheritTest.transfer(InheritTest.openInherit(calendar, 5), uri);
	}

	@Test
	public void headerColumnsInAnyOrderAndRequired() throws Exception {
		FragmentActivity calendar = InheritTest.launchPremium();
		SharedPreferences prefs = user();
		// The header order is shuffled here, so columns must be matched by name, not by position.
		assertEquals("読み込みました。", importCsv(calendar, "other.csv",
				"メモ,回収,タイプ,時間,機種,投資,日付,ホール\n"
				+ "朝から,35000,パチンコ,1:05,海物語,20000,2024/3/5,ホールA\n"
				+ ",0,スロット,,ジャグラー,10000,2024/3/6,ホールA\n"));
		assertEquals(20000, prefs.getInt("item20240305_0_invest", 0));
		assertEquals(35000, prefs.getInt("item20240305_0_recovery", 0));
		assertEquals("朝から", prefs.getString("item20240305_0_memo", null));
		// A play time of 1:05 is stored as hours times 100 plus minutes: 1*100+5 = 105.
		assertEquals(105, prefs.getInt("item20240305_0_time", 0));
		assertEquals(1, prefs.getInt("item20240305_0_type", 0));
		int hall = prefs.getInt("item20240305_0_hall_id", 0);
		assertEquals("ホールA", prefs.getString("hall" + hall + "_name", null));
		// The second row names the same hall on another day, so it reuses the first row's hall id
		// instead of creating a new one.
		assertEquals(hall, prefs.getInt("item20240306_0_hall_id", 0));
		int pachinko = prefs.getInt("item20240305_0_machine_id", 0);
		int slot = prefs.getInt("item20240306_0_machine_id", 0);
		assertEquals("海物語", prefs.getString("machine" + pachinko + "_name", null));
		assertEquals("ジャグラー", prefs.getString("machine" + slot + "_name", null));
		// The row's type decides the machine's kind: the pachinko row's machine id is not a slot
		// id, and the slot row's is.
		assertFalse(MachineLocal.isSlotId(pachinko));
		assertEquals(true, MachineLocal.isSlotId(slot));
		assertEquals(20240305, prefs.getInt("first_result", 0));
		assertEquals(20240306, prefs.getInt("last_result", 0));

		// A required column missing: the run stops with its message and stores nothing.
		assertEquals("タイプのタグが見つかりません。", importCsv(calendar, "notype.csv",
				"日付,ホール,機種,投資,回収\n2024/3/7,ホールA,海物語,100,200\n"));
		// A failed header check stores nothing, so the 3/7 row leaves no count key.
		assertFalse(prefs.contains("item20240307_count"));
		// An empty file has no header at all, and the missing date column is the one reported.
		assertEquals("日付のタグが見つかりません。", importCsv(calendar, "empty.csv", ""));
	}

	@Test
	public void playTimeForms() throws Exception {
		FragmentActivity calendar = InheritTest.launchPremium();
		SharedPreferences prefs = user();
		importCsv(calendar, "times.csv", "日付,ホール,タイプ,機種,投資,回収,収支,時間,メモ\n"
				+ "2024/3/5,ホールA,パチンコ,海物語,1000,0,-1000,1:05,\n"
				+ "2024/3/5,ホールA,パチンコ,海物語,1000,0,-1000,2.25,\n"
				+ "2024/3/5,ホールA,パチンコ,海物語,1000,0,-1000,130,\n"
				+ "2024/3/5,ホールA,パチンコ,海物語,1000,0,-1000,,\n"
				+ "2024/3/5,ホールA,パチンコ,海物語,1000,0,-1000,1.5,\n");
		// Five rows on one date take indices 0 to 4 in that day's list.
		assertEquals(5, prefs.getInt("item20240305_count", 0));
		assertEquals(105, prefs.getInt("item20240305_0_time", -1));
		// Decimal hours are converted: 2.25 is 2 h 15 min, stored as 215, and 1.5 below gives 130.
		// A bare 130 is kept as is.
		assertEquals(215, prefs.getInt("item20240305_1_time", -1));
		assertEquals(130, prefs.getInt("item20240305_2_time", -1));
		// An empty time field writes no time key for that record.
		assertFalse(prefs.contains("item20240305_3_time"));
		assertEquals(130, prefs.getInt("item20240305_4_time", -1));
	}

	@Test
	public void rowsWithBadDatesOrFewFieldsSkipped() throws Exception {
		FragmentActivity calendar = InheritTest.launchPremium();
		SharedPreferences prefs = user();
		// Skipped rows include a dash-separated date, a two-part date, month 0, non-numeric parts
		// and a three-field row. The message still reports success.
		assertEquals("読み込みました。", importCsv(calendar, "dates.csv", "日付,ホール,タイプ,機種,投資,回収,収支,時間,メモ\n"
				+ "2024-03-07,ホールB,パチンコ,海物語,1000,0,-1000,,\n"
				+ "2024/3,ホールB,パチンコ,海物語,1000,0,-1000,,\n"
				+ "2024/0/8,ホールB,パチンコ,海物語,1000,0,-1000,,\n"
				+ "x/y/z,ホールB,パチンコ,海物語,1000,0,-1000,,\n"
				+ "2024/3/10,ホールB,パチンコ\n"
				+ "2024/3/9,ホールA,パチンコ,海物語,1000,0,-1000,,\n"
				+ "2024/12/31,ホールA,スロット,ジャグラー,500,700,200,,\n"
				+ "2024/3/11,ホールA,パチンコ,海物語,1000,0,-1000,1:05\n"));
		assertEquals(1, prefs.getInt("item20240309_count", 0));
		assertEquals(1, prefs.getInt("item20241231_count", 0));
		assertFalse(prefs.contains("item20240307_count"));
		assertFalse(prefs.contains("item20240310_count"));
		// A row cut off before its memo column is read without it.
		assertEquals(105, prefs.getInt("item20240311_0_time", 0));
		assertEquals(20240309, prefs.getInt("first_result", 0));
		// first_result and last_result come only from stored rows, here 3/9 and 12/31.
		assertEquals(20241231, prefs.getInt("last_result", 0));
		// Skipped rows make no hall: only ホールA was created.
		assertEquals(500001, prefs.getInt("hall_user_id", 0));
	}
}
