/*
 * Robolectric tests of the analysis screen over four fixed results spread across two years. They
 * cover the totals, the nine grouping modes, merging by day, the zero-win rule for the win rate,
 * sorting, and the period, hall and kind filters. writeData stores the results in the user
 * preferences before the app starts. openAnalysis reaches the screen through the calendar. rows
 * and tap read and drive list views through their adapters.
 */
package jp.obrorex.pachibo;

import static jp.obrorex.pachibo.StartApp.user;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalysisTest {

	/** Stores one play result the way GameResult.saveResult does. */
	static void result(int ymd, int hall, int machine, int invest, int invest2, int recovery, int time, int tag) {
		// Keys are item<ymd>_<n>_<field>, and the day's count gives the next n; for example, a
		// second result on 20240105 goes to n 1.
		String p = "item" + ymd + "_";
		SharedPreferences u = user();
		int i = u.getInt(p + "count", 0);
		u.edit().putInt(p + "count", i + 1).putInt(p + i + "_type", 1).putInt(p + i + "_hall_id", hall)
				.putInt(p + i + "_machine_id", machine).putInt(p + i + "_invest", invest).putInt(p + i + "_invest2", invest2)
				.putInt(p + i + "_recovery", recovery).putInt(p + i + "_time", time).putInt(p + i + "_tag", tag).commit();
		// first_result and last_result hold the earliest and latest dates stored; for the first of
		// these, 0 counts as not set.
		if (u.getInt("first_result", 0) == 0 || ymd < u.getInt("first_result", 0)) u.edit().putInt("first_result", ymd).commit();
		if (ymd > u.getInt("last_result", 0)) u.edit().putInt("last_result", ymd).commit();
	}

	/** Style chosen, two halls and two machines registered, four results over two years. */
	static void writeData() {
		user().edit().putInt("style", 0).putBoolean("pachinko", true).putBoolean("slot", true)
				.putInt("halllist1_id", 500000).putString("hall500000_name", "駅前店")
				.putInt("halllist2_id", 500001).putString("hall500001_name", "郊外店")
				.putString("machine80000_name", "海物語").putString("machine90000_name", "北斗").commit();
		// time is hours*100+minutes, so 100 is one hour and 130 is one hour thirty.
		result(20231231, 500001, 90000, 5000, 0, 30000, 100, 0);         // Sun, +25000, slot
		result(20240105, 500000, 80000, 10000, 5000, 20000, 130, 1 << 3); // Fri, +5000, pachinko, 4パチ
		result(20240105, 500001, 90000, 20000, 0, 0, 0, 0);              // Fri, -20000, slot
		// no play time stored: it comes from start and end (2 hours)
		user().edit().putInt("item20240105_1_start", 1000).putInt("item20240105_1_end", 1200).commit();
		result(20240210, 500000, 80000, 10000, 0, 10000, 100, 1 << 3);   // Sat, even, pachinko, 4パチ
		// a user tag (id 100) on the first result
		user().edit().putInt("item20231231_0_tag_count", 1).putInt("item20231231_0_tag0", 100)
				.putString("tag100_name", "勝負日").commit();
	}

	/** Starts the app and taps the calendar's analysis button. */
	static FragmentActivity openAnalysis() throws Exception {
		Activity calendar = StartApp.launch();
		calendar.findViewById(R.id.analysis).performClick();
		// The calendar only starts the activity, so the Intent it sent is taken and Analysis is
		// built from it by hand.
		Intent intent = shadowOf(calendar).getNextStartedActivity();
		FragmentActivity analysis = (FragmentActivity) Robolectric.buildActivity(Analysis.class, intent).setup().get();
		// Runs the work the activity posted to the main looper before any list is read.
		shadowOf(Looper.getMainLooper()).idle();
		return analysis;
	}

	/** The texts of the given views in each row the list's adapter shows. */
	static List<String> rows(ListView list, int... ids) {
		List<String> out = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// A null convertView makes the adapter build each row afresh, so the result does not
			// depend on what the ListView has laid out.
			View row = adapter.getView(i, null, list);
			StringBuilder s = new StringBuilder();
			for (int id : ids) s.append(s.length() == 0 ? "" : "|").append(((TextView) row.findViewById(id)).getText());
			out.add(s.toString());
		}
		return out;
	}

	static void tap(ListView list, int position) {
		// Passes the row view, position and id as the list would, then idles the looper so that
		// dialogs opened by the click are shown.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void analysisShowsTotalsAndOpensAResult() throws Exception {
		writeData();
		FragmentActivity analysis = openAnalysis();
		ListView data = analysis.findViewById(R.id.datalist);
		// Invest adds invest and invest2: 5000+15000+20000+10000 is 50,000. Recovery is 60,000,
		// giving +10,000. Time is 1:00+1:30+2:00+1:00, or 5 hours 30, so the hourly wage is
		// 10,000/5.5, shown as 1,818. Two wins in four make 50.00%.
		assertEquals("[生涯|50,000|60,000|+10,000|4| (2勝1敗1分)|5時間30分|50.00%|20,000|30,000|1,818]",
				rows(data, R.id.name, R.id.invest, R.id.recovery, R.id.revenue, R.id.count, R.id.count2, R.id.time,
						R.id.rate, R.id.invest_max, R.id.recovery_max, R.id.hourly_wage).toString());

		tap(data, 0);
		DialogFragment list = (DialogFragment) analysis.getSupportFragmentManager().findFragmentByTag("tag_result_list");
		ListView entries = list.getDialog().findViewById(R.id.list);
		// The list opened from the total row holds all four results in date order, with the
		// machine and hall names looked up from their ids.
		assertEquals("[2023/12/31(日)|北斗|郊外店, 2024/01/05(金)|海物語|駅前店, 2024/01/05(金)|北斗|郊外店, 2024/02/10(土)|海物語|駅前店]",
				rows(entries, R.id.date, R.id.name, R.id.hall).toString());

		// the graph button cycles translucent -> darkened -> opaque -> off
		View graph = list.getDialog().findViewById(R.id.graph);
		// Three clicks end in the off state, where analysis_graph is 0 and the button shows the
		// graph drawable.
		for (int i = 0; i < 3; i++) graph.performClick();
		assertEquals(0, user().getInt("analysis_graph", 1));
		assertEquals(R.drawable.graph, shadowOf(graph.getBackground()).getCreatedFromResId());

		// Row 1 is the 2024/01/05 pachinko result, so GameResult opens with 駅前店 and 海物語.
		tap(entries, 1);
		Intent intent = shadowOf(analysis).getNextStartedActivity();
		Activity result = Robolectric.buildActivity(GameResult.class, intent).setup().get();
		assertEquals("駅前店", ((TextView) result.findViewById(R.id.hall)).getText().toString());
		assertEquals("海物語", ((TextView) result.findViewById(R.id.machine)).getText().toString());
		assertEquals(View.GONE, result.findViewById(R.id.twitter).getVisibility());
	}

	static final int[] ROW = { R.id.name, R.id.count, R.id.revenue };

	@Test
	public void eachModeGroupsByItsKey() throws Exception {
		writeData();
		FragmentActivity analysis = openAnalysis();
		ListView modes = analysis.findViewById(R.id.list);
		ListView data = analysis.findViewById(R.id.datalist);
		// The expected rows for modes 0 to 8, in order: total, year, month, day of month, date,
		// weekday, hall, machine and tag. Weekdays with no result still get a row with 0. Both
		// halls and both machines net +5,000. 4パチ is tag bit 1<<3, set on two results, and 勝負日 is
		// the user tag on the first.
		String[] expected = {
			"[生涯|4|+10,000]",
			"[2023年|1|+25,000, 2024年|3|-15,000]",
			"[2023年12月|1|+25,000, 2024年1月|2|-15,000, 2024年2月|1|0]",
			"[5日|2|-15,000, 10日|1|0, 31日|1|+25,000]",
			"[2023年12月31日 (日)|1|+25,000, 2024年1月5日 (金)|2|-15,000, 2024年2月10日 (土)|1|0]",
			"[日曜日|1|+25,000, 月曜日|0|0, 火曜日|0|0, 水曜日|0|0, 木曜日|0|0, 金曜日|2|-15,000, 土曜日|1|0]",
			"[郊外店|2|+5,000, 駅前店|2|+5,000]",
			"[北斗|2|+5,000, 海物語|2|+5,000]",
			"[勝負日|1|+25,000, 4パチ|2|+5,000]",
		};
		for (int mode = 0; mode < 9; mode++) {
			tap(modes, mode);
			assertEquals("mode " + mode, expected[mode], rows(data, ROW).toString());
		}
		// The last mode tapped is kept in analysis_mode.
		assertEquals(8, user().getInt("analysis_mode", 0));
	}

	@Test
	public void unitDayMergesResultsOfOneDate() throws Exception {
		writeData();
		// With unit_day, each date counts as one entry; mode 2 groups by month. 2024/01/05 nets
		// 5,000-20,000 = -15,000 and counts as one loss.
		user().edit().putBoolean("unit_day", true).putInt("analysis_mode", 2).commit();
		FragmentActivity analysis = openAnalysis();
		ListView data = analysis.findViewById(R.id.datalist);
		// 2024/01/05 holds +5,000 and -20,000: one entry, one loss
		assertEquals("[2023年12月|1| (1勝0敗0分), 2024年1月|1| (0勝1敗0分), 2024年2月|1| (0勝0敗1分)]",
				rows(data, R.id.name, R.id.count, R.id.count2).toString());
		tap(data, 1);
		DialogFragment list = (DialogFragment) analysis.getSupportFragmentManager().findFragmentByTag("tag_result_list");
		assertEquals("[2024/01/05(金)|-15,000|駅前店 - 海物語]",
				rows((ListView) list.getDialog().findViewById(R.id.list), R.id.name, R.id.revenue, R.id.hall).toString());
	}

	@Test
	public void zeroWinDecidesTheWinRate() throws Exception {
		writeData();
		Activity calendar = StartApp.launch();
		String[] modes = { "win", "lose", "none" };
		// win counts the even 2024/02/10 result as a win (3 of 4, 75%). lose counts it as a loss
		// (2 of 4, 50%). none leaves it out (2 of 3, shown truncated as 66.66%).
		String[] rates = { "75.00%", "50.00%", "66.66%" };
		for (int i = 0; i < 3; i++) {
			user().edit().putString("zero_win", modes[i]).commit();
			calendar.findViewById(R.id.analysis).performClick();
			Activity analysis = Robolectric.buildActivity(Analysis.class, shadowOf(calendar).getNextStartedActivity()).setup().get();
			assertEquals(modes[i], "[" + rates[i] + "]", rows((ListView) analysis.findViewById(R.id.datalist), R.id.rate).toString());
		}
	}

	@Test
	public void sortKeysAndDirection() throws Exception {
		writeData();
		user().edit().putInt("analysis_mode", 4).commit();
		FragmentActivity analysis = openAnalysis();
		ListView sort = analysis.findViewById(R.id.sort);
		ListView data = analysis.findViewById(R.id.datalist);
		String d1 = "2023年12月31日 (日)", d2 = "2024年1月5日 (金)", d3 = "2024年2月10日 (土)";
		// Mode 4 groups by date and starts in ascending date order.
		assertEquals("[" + d1 + ", " + d2 + ", " + d3 + "]", rows(data, R.id.name).toString());
		tap(sort, 0); // same key: the direction flips
		assertEquals("[" + d3 + ", " + d2 + ", " + d1 + "]", rows(data, R.id.name).toString());
		tap(sort, 1); // revenue, larger first
		// The order is +25,000, 0, then -15,000; a second tap on revenue reverses it and stores
		// sort type 1 with direction 1.
		assertEquals("[" + d1 + ", " + d3 + ", " + d2 + "]", rows(data, R.id.name).toString());
		tap(sort, 1);
		assertEquals("[" + d2 + ", " + d3 + ", " + d1 + "]", rows(data, R.id.name).toString());
		assertEquals(1, user().getInt("analysis_sort_type", 0));
		assertEquals(1, user().getInt("analysis_sort_dir", 0));
		tap(sort, 2); // win rate (evens lose): 100%, then 0% with 2 results before 0% with 1
		assertEquals("[" + d1 + ", " + d2 + ", " + d3 + "]", rows(data, R.id.name).toString());
		tap(sort, 3); // count, then the later result first
		assertEquals("[" + d2 + ", " + d3 + ", " + d1 + "]", rows(data, R.id.name).toString());
	}

	@Test
	public void periodHallAndKindFilters() throws Exception {
		writeData();
		// a stored period whose end lies before its start
		user().edit().putInt("analysis_period_start", 20240201).putInt("analysis_period_end", 20240101).commit();
		// a third hall whose name ends with the option separator
		user().edit().putInt("halllist3_id", 500002).putString("hall500002_name", "新店:").commit();
		FragmentActivity analysis = openAnalysis();
		ListView data = analysis.findViewById(R.id.datalist);
		TextView caption = analysis.findViewById(R.id.filter);
		assertEquals(View.GONE, caption.getVisibility());

		FilterDialog filter = showFilter(analysis);
		filter.getDialog().findViewById(R.id.period).performClick();
		filter.getDialog().findViewById(R.id.ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The end, which lies before the start, is pulled up to the start month, so the period is
		// 2024/02 alone. That period takes only the even 2024/02/10 result, and the corrected end
		// is written back.
		assertEquals("2024年02月〜2024年02月 ", caption.getText().toString());
		assertEquals("[生涯|1|0]", rows(data, ROW).toString());
		assertEquals(20240201, user().getInt("analysis_period_end", 0));

		filter = showFilter(analysis);
		// The end button shows the end of the stored month.
		assertEquals("2024年02月末", ((TextView) filter.getDialog().findViewById(R.id.end)).getText().toString());
		filter.getDialog().findViewById(R.id.period).performClick(); // period off
		filter.getDialog().findViewById(R.id.hall).performClick();   // hall picker
		shadowOf(Looper.getMainLooper()).idle();
		ListView halls = null;
		for (Fragment f : analysis.getSupportFragmentManager().getFragments())
			if (f instanceof ActionMenuDialog) halls = ((DialogFragment) f).getDialog().findViewById(R.id.list);
		// The separator at the end of 新店: is not shown in the picker.
		assertEquals("[駅前店, 郊外店, 新店]", rows(halls, R.id.name).toString());
		tap(halls, 1);
		filter.getDialog().findViewById(R.id.ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("郊外店", caption.getText().toString());
		// Only 郊外店's two slot results remain: +25,000 and -20,000 net +5,000.
		assertEquals("[生涯|2|+5,000]", rows(data, ROW).toString());
		assertEquals(500001, user().getInt("analysis_filter_hall", 0));

		// kind: pachinko off leaves the slot results (郊外店 has only slots)
		analysis.findViewById(R.id.pachinko).performClick();
		assertEquals("[生涯|2|+5,000]", rows(data, ROW).toString());
		// slot off too: pachinko comes back on, and 郊外店 has none
		analysis.findViewById(R.id.slot).performClick();
		assertEquals(true, user().getBoolean("pachinko", false));
		assertEquals(false, user().getBoolean("slot", true));
		assertEquals("[生涯|0|0]", rows(data, ROW).toString());
	}

	static FilterDialog showFilter(FragmentActivity analysis) {
		analysis.findViewById(R.id.period).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Picks the FilterDialog that is added and whose dialog is showing, so a closed one from
		// an earlier round is not returned; null when none is showing.
		for (Fragment f : analysis.getSupportFragmentManager().getFragments())
			if (f instanceof FilterDialog && f.isAdded() && ((FilterDialog) f).getDialog() != null
					&& ((FilterDialog) f).getDialog().isShowing()) return (FilterDialog) f;
		return null;
	}
}
