package jp.obrorex.pachibo;

import static jp.obrorex.pachibo.GameResultTest.press;
import static jp.obrorex.pachibo.GameResultTest.shown;
import static jp.obrorex.pachibo.GameResultTest.text;
import static jp.obrorex.pachibo.StartApp.follow;
import static jp.obrorex.pachibo.StartApp.idle;
import static jp.obrorex.pachibo.StartApp.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.BillingClient;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubserver.AppServer;

/** The rules the result editor (job J4) rests on: savings, rates and yen totals, amount input, times, tag labels. */
@RunWith(RobolectricTestRunner.class)
public class ResultRulesTest {

	static final int PACHI = 1234, SLOT = 20000;

	/** Writes a type-1 record the way GameResult.saveResult keys it; returns its editor. */
	static SharedPreferences.Editor record(int date, int idx, int hall, int machine) {
		String p = "item" + date + "_";
		SharedPreferences.Editor e = user().edit();
		if (user().getInt(p + "count", 0) <= idx) e.putInt(p + "count", idx + 1);
		return e.putInt(p + idx + "_type", 1).putInt(p + idx + "_hall_id", hall).putInt(p + idx + "_machine_id", machine);
	}

	/** Opens a saved record in the editor, with the extras the calendar's row tap sends. */
	static GameResult open(int date, int idx) {
		Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), GameResult.class.getName())
				.putExtra("year", date / 10000).putExtra("month", date / 100 % 100).putExtra("day", date % 100).putExtra("index", idx);
		GameResult result = Robolectric.buildActivity(GameResult.class, intent).setup().get();
		idle();
		return result;
	}

	@Test
	public void savingsBalanceOverStoreFlaggedRecordsOfItsKindAndSnapshots() {
		Context c = RuntimeEnvironment.getApplication();
		user().edit().putInt("first_result", 20240101).commit();
		String d1 = "item20240101_";
		record(20240101, 0, 7, PACHI).putBoolean(d1 + "0_recovery_store", true).putInt(d1 + "0_recovery", 5000).commit();
		record(20240101, 1, 7, SLOT).putBoolean(d1 + "1_recovery_store", true).putInt(d1 + "1_recovery", 3000).commit();
		record(20240101, 2, 7, PACHI).putInt(d1 + "2_recovery", 9999).commit();                                      // no flag
		record(20240101, 3, 8, PACHI).putBoolean(d1 + "3_recovery_store", true).putInt(d1 + "3_recovery", 7777).commit(); // other hall
		assertEquals(5000, SavingsDialog.computeSavings(c, 7, 20240102, 0, true));
		assertEquals(3000, SavingsDialog.computeSavings(c, 7, 20240102, 0, false));
		assertEquals(0, SavingsDialog.computeSavings(c, 7, 20240101, 0, true));   // before the day's first record

		// A snapshot replaces the sum before it; drawing more than the balance stops at 0.
		user().edit().putInt("savings7_0", 2024010200).putInt("savings7_0_pachi", 10000).putInt("savings7_0_slot", 0).commit();
		String d2 = "item20240102_";
		record(20240102, 0, 7, PACHI).putBoolean(d2 + "0_invest_store", true).putInt(d2 + "0_invest", 12000)
				.putBoolean(d2 + "0_recovery_store", true).putInt(d2 + "0_recovery", 2000).commit();
		record(20240102, 1, 7, PACHI).putBoolean(d2 + "1_recovery_store", true).putInt(d2 + "1_recovery", 1000).commit();
		assertEquals(10000, SavingsDialog.computeSavings(c, 7, 20240102, 0, true));
		assertEquals(2000, SavingsDialog.computeSavings(c, 7, 20240102, 1, true));
		assertEquals(3000, SavingsDialog.computeSavings(c, 7, 20240103, 0, true));
		assertEquals(0, SavingsDialog.computeSavings(c, 7, 20240103, 0, false));

		// The editor's savings line: the balance before the record, plus what it deposits.
		assertEquals("貯玉保有3,000円", text(open(20240102, 1), R.id.info));
	}

	@Test
	public void amountsAtARateAreKeptInYenAndSharedAsYenTotals() {
		// Counts to yen round up so that the yen convert back to the same count.
		assertEquals(998, GameResult.calcYen(285, 350, true));
		assertEquals(285, GameResult.calcPachiBalls(998, 350));
		assertEquals(1000, GameResult.calcYen(250, 400, true));
		assertEquals(1000, GameResult.calcYen(46, 2174, false));
		assertEquals(46, GameResult.calcSlotMedals(1000, 2174));
		assertEquals(104, GameResult.calcYen(31, 333, true));

		// A saved record at 4.00 yen a ball, with a cash second recovery, opens in balls and is
		// shared in yen.
		String p = "item20240105_";
		record(20240105, 0, 7, PACHI).putInt(p + "0_invest", 1000).putInt(p + "0_invest_conversion", 400)
				.putInt(p + "0_recovery", 4000).putInt(p + "0_recovery_conversion", 400)
				.putBoolean(p + "0_recovery_cash", true).putInt(p + "0_recovery2", 500).commit();
		GameResult result = open(20240105, 0);
		assertEquals("250", text(result, R.id.invest));
		assertEquals("1,000", text(result, R.id.recovery));
		assertEquals("+3,500円", text(result, R.id.revenue));
		assertEquals("+875玉", text(result, R.id.revenue2));
		result.findViewById(R.id.twitter).performClick();
		TextView tweet = shown(result, TwitterDialog.class).getDialog().findViewById(R.id.text);
		assertTrue(tweet.getText().toString(), tweet.getText().toString().contains("投資 1,000 回収 4,500 収益+3,500"));
	}

	@Test
	public void uploadOfTodaysPremiumResultSendsYenTotals() throws Exception {
		BillingClient.registerPurchaseForTest("premium_version");
		AppServer.setSetting("send_result", "1");
		try {
			user().edit().putInt("cash_hall_id", 7).putInt("cash_machine_id", PACHI).putInt("hall7_recovery_conversion_pachi", 400).commit();
			FragmentActivity calendar = (FragmentActivity) StartApp.launch();
			// The start's purchase re-check and ping reply arrive from other threads.
			for (int i = 0; i < 100 && !(AppUtils.isPremium(calendar) && AdBanner.readIntSetting(calendar, "send_result", 0) == 1); i++) {
				Thread.sleep(50);
				idle();
			}
			calendar.findViewById(R.id.create).performClick();
			GameResult result = follow(calendar, GameResult.class);
			result.findViewById(R.id.recovery).performClick();
			press(shown(result, AmountDialog.class).getDialog(), "key1", "key0", "key0", "key0", "ok"); // balls at 4.00
			result.findViewById(R.id.item3).performClick();                                                 // cash investment
			result.findViewById(R.id.invest2).performClick();
			press(shown(result, AmountDialog.class).getDialog(), "key5", "key0", "key0", "ok");
			AppServer.clearRequests();
			result.findViewById(R.id.save).performClick();
			for (int i = 0; i < 100 && AppServer.requests("result").isEmpty(); i++) Thread.sleep(50);
			assertEquals("7,1234,500,4000,0,", AppServer.requests("result").get(0).data());
		} finally {
			BillingClient.registerPurchaseForTest(null);
			AppServer.setSetting("send_result", "0");
		}
	}

	@Test
	public void amountInputWrapsToItsDigits() {
		GameResult result = open(20240106, -1);
		// Wide (6 digits): a seventh digit drops the first; a per-digit step wraps without carry.
		result.findViewById(R.id.invest).performClick();
		press(shown(result, AmountDialog.class).getDialog(), "key9", "key9", "key9", "key9", "key9", "key9", "key1", "ok");
		assertEquals("999,991", text(result, R.id.invest));
		result.findViewById(R.id.invest).performClick();
		press(shown(result, AmountDialog.class).getDialog(), "add4", "add0", "sub5", "sub5", "ok");
		assertEquals("99,909", text(result, R.id.invest));
		// Narrow (4 digits), the machine number.
		result.findViewById(R.id.number).performClick();
		press(shown(result, AmountDialog.class).getDialog(), "key1", "key2", "key3", "key4", "key5", "ok");
		assertEquals("2345", text(result, R.id.number));
	}

	@Test
	public void playTimeFromStartAndEnd() {
		assertEquals(145, GameResult.getPlayTime(1030, 1215));
		assertEquals(0, GameResult.getPlayTime(1215, 1030));
		String p = "item20240107_";
		record(20240107, 0, 7, PACHI).putInt(p + "0_start", 1030).putInt(p + "0_end", 1215).commit();
		assertEquals(" 1時間45分", text(open(20240107, 0), R.id.time));
		// An entered play time wins, and fills in the unknown start.
		record(20240107, 1, 7, PACHI).putInt(p + "1_time", 300).putInt(p + "1_start", -1).putInt(p + "1_end", 1215).commit();
		GameResult result = open(20240107, 1);
		assertEquals(" 3時間00分", text(result, R.id.time));
		assertEquals(" 9:15", text(result, R.id.start));
		// An end before the start gives no play time.
		record(20240107, 2, 7, PACHI).putInt(p + "2_start", 2200).putInt(p + "2_end", 100).commit();
		assertEquals("", text(open(20240107, 2), R.id.time));
	}

	@Test
	public void tagLabelFollowsTheTagOrder() {
		Context c = RuntimeEnvironment.getApplication();
		user().edit().putInt("tag_count", 2).putInt("tag100_type", 0).putString("tag100_name", "激熱").putInt("tag100_priority", 100)
				.putInt("tag101_type", 2).putString("tag101_name", "据え置き").putInt("tag101_priority", 101).commit();
		int mask = (1 << 6) | (1 << 3) | (1 << 0);
		assertEquals("20スロ,4パチ,角台,激熱,据え置き", GameResult.buildTagLabel(c, mask, Arrays.asList(101, 100)));
		// Moved as TagDialog moves them (priorities swapped), deleted system tags left out.
		user().edit().putInt("tag100_priority", 0).putInt("tag0_priority", 100).putBoolean("tag3_delete", true).commit();
		assertEquals("激熱,角台,20スロ,据え置き", GameResult.buildTagLabel(c, mask, Arrays.asList(101, 100)));
	}
}
