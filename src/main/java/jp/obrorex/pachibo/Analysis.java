/*
 * Shows statistics over saved play results. Results are read from the "user" preferences into
 * records, grouped by a chosen key into rows, sorted, and listed; tapping a row opens a dialog
 * that lists that row's results over a cumulative-revenue graph. The adapters read rows,
 * analysisMode, sortType, sortDir and zeroWinMode directly, so a filter, mode or sort change
 * reruns loadRecords and/or buildRows before calling notifyDataSetChanged on the affected lists.
 * The context field must be set before loadRecords runs: onCreate sets it first, and fillSummary
 * sets it from its argument. unitDay is static because the dialog's adapter also reads it.
 */
package jp.obrorex.pachibo;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.DialogFragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class Analysis extends FragmentActivity implements OnItemClickListener, OnClickListener {
	/**
	 * Filter state set by applyPeriod. periodStart and periodEnd carry year*10000 + month*100 in
	 * their digits, and loadRecords reads only the year and month from them.
	 */
	boolean periodEnabled;
	int periodStart;
	int periodEnd;
	boolean hallFilterOn;
	int filterHallId;
	/**
	 * records holds one Stat per kept result, in load order. rows holds the grouped totals, and
	 * the data list's ResultAdapter is built over this same list object, so rows is cleared and
	 * refilled in place, never replaced.
	 */
	public List<Stat> records=new ArrayList<Stat>();
	public List<Stat> rows=new ArrayList<Stat>();
	/**
	 * analysisMode selects the grouping in buildRows (0 to 8) and equals the tapped position in
	 * the mode list. sortType equals the position in the sort list. sortDir 0 keeps the
	 * comparator's order and 1 reverses it.
	 */
	int analysisMode;
	int sortType;
	int sortDir;
	/**
	 * Set to 1, 2 or 3 from the "zero_win" preference ("win", "lose", "none"). It decides how
	 * zero-revenue results enter win rates.
	 */
	int zeroWinMode;
	/**
	 * Static so the dialog's RecordAdapter can read it. When set, addRecord merges all results of
	 * one date into a single entry.
	 */
	static boolean unitDay;
	AdBanner adHelper;
	Context context;

	/**
	 * Indexed by month 1 to 12; slot 0 is unused. February is always 29, so previousDay and the
	 * graph positions treat every February as 29 days.
	 */
	final static int[] DAYS_IN_MONTH = { 0, 31,29,31,30,31,30,31,31,30,31,30,31 };
	/**
	 * Indexed by weekday 0 to 6 with Sunday at 0, the same numbering as DAY_OF_WEEK - 1 in
	 * loadRecords.
	 */
	static String[] WEEKDAY_NAMES = { "日", "月", "火", "水", "木", "金", "土" };

	/**
	 * Takes a zero-based month as Calendar expects, so callers pass month-1. clear() runs first so
	 * only the date fields are set.
	 */
	private Calendar firstDayOfMonth(int year, int month) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.DAY_OF_MONTH, 1);

		return calendar;
		}

	// With unit_day set, results of the same day are merged into a single entry.
	void addRecord(int rowIndex, Stat statRecord) {
		// Merging looks for an entry in this row with the same date. It adds this result's money
		// and minutes to that entry, then resets the entry's win/lose/even flags from the combined
		// revenue. count is not incremented, so in this mode count is the number of days. Example:
		// +5000 then -8000 on one day gives one entry of -3000 marked as a loss, and
		// recomputeTotals turns the row's 1 win into 1 loss.
		if (unitDay) {
			for (int i=0 ; i<rows.get(rowIndex).entries.size(); i++) {
				Stat entry = rows.get(rowIndex).entries.get(i);

				if (entry.year == statRecord.year && entry.month == statRecord.month && entry.day == statRecord.day) {
					entry.investTotal   += statRecord.investTotal;
					entry.recoveryTotal += statRecord.recoveryTotal;
					entry.revenueTotal  += statRecord.revenueTotal;
					entry.playMinutes   += statRecord.playMinutes;

					entry.winCount  = (entry.revenueTotal > 0) ? 1 : 0;
					entry.loseCount = (entry.revenueTotal < 0) ? 1 : 0;
					entry.evenCount = (entry.revenueTotal == 0) ? 1 : 0;

					// The row's sums are updated directly here because recomputeTotals only
					// recounts outcomes and maxima from entries, not money or minutes.
					rows.get(rowIndex).investTotal   += statRecord.investTotal;
					rows.get(rowIndex).recoveryTotal += statRecord.recoveryTotal;
					rows.get(rowIndex).revenueTotal  += statRecord.revenueTotal;
					rows.get(rowIndex).playMinutes   += statRecord.playMinutes;

					rows.get(rowIndex).recomputeTotals();

					return;
					}
				}
			}

		// Reached when merging is off or no same-day entry exists. accumulate counts the result
		// and stores a clone of it in the row's entries.
		rows.get(rowIndex).accumulate(statRecord);
		}

	/**
	 * Rebuilds records from preferences month by month, from a start value to an end value. With
	 * applyPeriod true the filter period is used when it is enabled; otherwise the stored first
	 * and last result range is used. The pachinko/slot and hall filters apply in both cases.
	 */
	void loadRecords(boolean applyPeriod) {
		SharedPreferences prefs=context.getSharedPreferences("user", MODE_PRIVATE);
		boolean filterPachinko = prefs.getBoolean("pachinko", false);
		boolean filterSlot = prefs.getBoolean("slot", false);
		List<Stat> dailyRecords = new ArrayList<Stat>();

		records.clear();

		int startValue, endValue;

		if (applyPeriod && periodEnabled) {
			startValue = periodStart;
			endValue   = periodEnd;
			} else {
			startValue = prefs.getInt("first_result", 0);
			endValue   = prefs.getInt("last_result", 0);
			}

		// Only the year and month are read from the value: 20230415 gives year 2023 and month 4.
		int year = startValue / 10000;
		int month = (startValue /100) % 100;
		// Numbers the kept results in date order; the comparator uses it later to break sort ties.
		int sequence = 0;

		for (;;) {
			// Weekday of the 1st of this month (0 = Sunday). Each day's weekday is offset from it.
			int weekday= firstDayOfMonth(year, month-1).get(Calendar.DAY_OF_WEEK)-1;

			// Days 1 to 31 are tried for every month. A date that does not exist only adds results
			// if a count was stored under its key.
			for (int day=1; day<=31; day++) {
				// Keys are this prefix followed by the result index and a field name, for example
				// item20230405_0_invest.
				String prefix = String.format("item%d%02d%02d_", year, month, day);

				int itemCount = prefs.getInt(prefix + "count", 0);
				// Example: if the 1st is a Wednesday (3), day 10 gives (3 + 9) % 7 = 5, which is
				// Friday.
				int dayOfWeek = (weekday + (day-1))%7;

				dailyRecords.clear();

				for (int index=0; index<itemCount; index++) {
					// A result is kept only if it is of type 1, its kind (slot or pachinko) is
					// enabled by the matching checkbox preference, and it matches the hall when
					// the hall filter is on.
					boolean validEntry = true;

					int resultType   = prefs.getInt(prefix +index+ "_type", 0);
					int hallId       = prefs.getInt(prefix +index+ "_hall_id", 0);
					int machineId    = prefs.getInt(prefix +index+ "_machine_id", 0);
					boolean slot     = MachineLocal.isSlotId(machineId);

					// Under style 2, a result with machine id 0 counts as slot.
					if (machineId == 0 && prefs.getInt("style", 0) == 2) {
						slot = true;
						}

					if (resultType != 1) validEntry = false;

					if (!filterPachinko && !slot) validEntry = false;
					if (!filterSlot && slot) validEntry = false;

					if (hallFilterOn && (filterHallId != hallId)) validEntry = false;

					if (validEntry) {
						int invest1   = prefs.getInt(prefix +index+ "_invest", 0);
						int recovery1 = prefs.getInt(prefix +index+ "_recovery", 0);

						int invest2   = prefs.getInt(prefix +index+ "_invest2", 0);
						int recovery2 = prefs.getInt(prefix +index+ "_recovery2", 0);

						// Each result has two invest/recovery pairs, and revenue is the difference
						// of their sums. Example: 10000 + 5000 invested and 20000 recovered gives
						// +5000.
						int investTotal = invest1 + invest2;
						int recoveryTotal = recovery1 + recovery2;
						int revenueTotal = recoveryTotal - investTotal;

						Stat statRecord = new Stat();

						statRecord.year = year;
						statRecord.month = month;
						statRecord.day = day;
						statRecord.weekday = dayOfWeek;
						statRecord.index = index;
						statRecord.sequence = sequence;
						statRecord.investTotal = investTotal;
						statRecord.recoveryTotal = recoveryTotal;
						statRecord.revenueTotal = revenueTotal;

						// Exactly one of the three counters is 1, so summing them over results
						// gives win, loss and even counts.
						statRecord.winCount  = (statRecord.revenueTotal > 0) ? 1 : 0;
						statRecord.loseCount = (statRecord.revenueTotal < 0) ? 1 : 0;
						statRecord.evenCount = (statRecord.revenueTotal == 0) ? 1 : 0;

						statRecord.hallId    = hallId;
						statRecord.machineId = machineId;
						statRecord.memo      = prefs.getString(prefix + index + "_memo", "");
						statRecord.tagFlags  = prefs.getInt(prefix + index + "_tag", 0);

						int imageCount = prefs.getInt(prefix +index+ "_image_count", 0);

						for (int imageIndex=0 ; imageIndex<imageCount; imageIndex++) {
							String filename = prefs.getString(prefix + index + "_image" + imageIndex, "");

							if (filename.length() != 0) {
								// Only records whether any non-empty image name exists.
								statRecord.hasImage = true;
								}
							}

						int tagCount = prefs.getInt(prefix +index+ "_tag_count", 0);

						if (tagCount != 0) {
							// tagList stays null when the tag count is 0; buildRows treats null as
							// having no listed tags.
							statRecord.tagList = new ArrayList<Integer>();

							for (int tagIndex=0 ; tagIndex<tagCount; tagIndex++) {
								int tagId = prefs.getInt(prefix + index + "_tag" + tagIndex, 0);

								statRecord.tagList.add(tagId);
								}
							}

						int playTime = prefs.getInt(prefix +index+ "_time", 0);

						// A stored time of 0 is replaced by one computed from the start and end
						// times, but only when both were stored (-1 marks a missing value).
						if (playTime == 0) {
							int startTime = prefs.getInt(prefix +index+ "_start", -1);
							int endTime = prefs.getInt(prefix +index+ "_end", -1);

							if (startTime != -1 && endTime != -1) {
								playTime = GameResult.getPlayTime(startTime, endTime);
								}
							}

						// playTime is stored as hhmm
						statRecord.playMinutes = playTime/100*60+playTime%100;
						// sequence advances only for kept results, so records carry sequences 0,
						// 1, 2 and so on in load order.
						sequence++;

						records.add(statRecord);
						}
					}
				}

			// The end test runs after the month is processed, so the end month is included. The
			// loop stops only when year and month match the end exactly.
			if (year == endValue / 10000 && month == (endValue / 100) % 100) break;

			month++;

			// Month 13 rolls over to January of the next year.
			if (month <= 12) continue;

			month = 1;
			year++;
			}

		}

	/**
	 * Opens the filter dialog preset with the current filter. Its listener reapplies the filter
	 * and refreshes the data list.
	 */
	void showPeriodDialog() {
		FilterDialog dialog = new FilterDialog();

		dialog.usePeriod   = periodEnabled;
		dialog.periodStart = periodStart;
		dialog.periodEnd   = periodEnd;
		dialog.useHallFilter   = hallFilterOn;
		dialog.hallId   = filterHallId;

		dialog.setFilterListener(new FilterDialog.FilterListener() {
			@Override
			public void onFilterChanged(boolean usePeriod, int start, int end, boolean useHall, int hallId) {
				applyPeriod(usePeriod, start, end, useHall, hallId);

				ResultAdapter adapter = (ResultAdapter) ((ListView)findViewById(R.id.datalist)).getAdapter();

				adapter.notifyDataSetChanged();
				}
			});

		dialog.setCancelable(true);
		dialog.show(getSupportFragmentManager(), "");
		}

	/**
	 * Opens the detail dialog for one row, passing its entries (one per result, or one per day
	 * with unitDay), its label and its total revenue. The tag lets onWindowFocusChanged find the
	 * dialog later. Any exception, such as a position outside rows, is caught and nothing is
	 * shown.
	 */
	void showDayDetail(int rowIndex) {
		try {
			ResultFragment dialog = new ResultFragment();
			Stat row = rows.get(rowIndex);

			dialog.setRecords(row.entries);
			dialog.setTitle(row.label);
			dialog.setRevenue(row.revenueTotal);
			dialog.show(getSupportFragmentManager(), "tag_result_list");
			} catch (Exception e) {
			}

		}

	/**
	 * Stores the filter, reloads and regroups, then writes a caption such as "2023年04月〜2023年06月 "
	 * followed by the hall name. The caption view is hidden when neither filter is on. This method
	 * uses views, so it must run after setContentView.
	 */
	void applyPeriod(boolean usePeriod, int start, int end,  boolean useHall, int hallId) {
		String title="";
		SharedPreferences prefs=context.getSharedPreferences("user", MODE_PRIVATE);

		this.periodEnabled = usePeriod;
		this.periodStart   = start;
		this.periodEnd     = end;
		this.hallFilterOn  = useHall;
		this.filterHallId  = hallId;

		loadRecords(true);
		buildRows(analysisMode);

		if (periodEnabled) {
			title += String.format("%d年%02d月〜%d年%02d月 ", start/10000, (start/100)%100, end/10000, (end/100) % 100);
			}

		if (hallFilterOn) {
			title += prefs.getString("hall" + filterHallId + "_name", "");
			}

		TextView filter = (TextView) findViewById(R.id.filter);

		filter.setText(title);

		if (periodEnabled || hallFilterOn) {
			findViewById(R.id.filter).setVisibility(View.VISIBLE);
			} else {
			findViewById(R.id.filter).setVisibility(View.GONE);
			}
		}


	/**
	 * Fills a summary dialog for one month (day 0) or one day from the full stored range, ignoring
	 * the period filter. Results are summed one by one with accumulate, without the unitDay merge.
	 */
	void fillSummary(Context context, Dialog dialog, int year, int month, int day) {
		// loadRecords reads preferences through this field, so it is set before the load.
		this.context = context;

		loadRecords(false);

		Stat statRecord=new Stat();
		String title = (day == 0) ? (year + "年" + month + "月") : (year + "年" + month + "月" + day + "日");

		for (int i=0; i<records.size(); i++) {
			Stat record= records.get(i);

			if (year != record.year || month != record.month) continue;
			if (day != 0 && day != record.day) continue;

			statRecord.accumulate(record);
			}

		((TextView)dialog.findViewById(R.id.name)).setText(title);
		((TextView)dialog.findViewById(R.id.invest)).setText(GameResult.formatAmount(statRecord.investTotal, false));
		((TextView)dialog.findViewById(R.id.recovery)).setText(GameResult.formatAmount(statRecord.recoveryTotal, false));

		GameResult.setAmountText((TextView)dialog.findViewById(R.id.revenue), statRecord.revenueTotal);
		((TextView)dialog.findViewById(R.id.count)).setText(""+statRecord.count);
		((TextView)dialog.findViewById(R.id.count2)).setText("　(" + statRecord.winCount + "勝" + statRecord.loseCount + "敗" + statRecord.evenCount +"分)");

		int hours   = statRecord.playMinutes/60;
		int minutes = statRecord.playMinutes%60;

		((TextView)dialog.findViewById(R.id.time)).setText(String.format("%d時間%02d分", hours, minutes));

		// Any other value leaves zeroWinMode unchanged.
		String zeroWin =  this.context.getSharedPreferences("user", MODE_PRIVATE).getString("zero_win","lose");

		if (zeroWin.equals("win")) {
			zeroWinMode=1;
			} 

		if (zeroWin.equals("lose")) {
			zeroWinMode=2;
			} 

		if (zeroWin.equals("none")) {
			zeroWinMode=3;
			} 

		// win rate in hundredths of a percent
		int winRate = 0;

		// Mode 1 counts evens as wins, mode 2 counts them as non-wins, and mode 3 leaves them out
		// of the divisor. Example with 5 wins, 3 losses and 2 evens: 7000, 5000 and 6250, shown as
		// 70.00%, 50.00% and 62.50%.
		if (statRecord.count != 0) {
			if (zeroWinMode == 1) winRate = 10000*(statRecord.winCount + statRecord.evenCount)/statRecord.count;

			if (zeroWinMode == 2) winRate = 10000* statRecord.winCount/statRecord.count;

			if (zeroWinMode == 3) {
				// If every result is even, mode 3 would divide by zero, so the rate is 0.
				if ((statRecord.count - statRecord.evenCount)  == 0) {
					winRate = 0;
					} else {
					winRate = 10000*statRecord.winCount/(statRecord.count - statRecord.evenCount);
					}
				}

			} else {
			winRate = 0;
			}

		((TextView)dialog.findViewById(R.id.rate)).setText(String.format("%d.%02d%%", winRate/100, winRate%100));
		((TextView)dialog.findViewById(R.id.invest_max)).setText(GameResult.formatAmount(statRecord.maxInvest, false));
		((TextView)dialog.findViewById(R.id.recovery_max)).setText(GameResult.formatAmount(statRecord.maxRecovery, false));

		// Hourly revenue is 60 times revenue over minutes, in integer arithmetic, and is skipped
		// when no time was recorded. Example: +12000 over 150 minutes gives 4800.
		int hourlyPay = 0;

		if (hours != 0 || minutes != 0) {
			hourlyPay = 60*statRecord.revenueTotal/(hours*60+minutes);
			}

		((TextView)dialog.findViewById(R.id.hourly_wage)).setText(GameResult.formatAmount(hourlyPay, false));
		}


	/**
	 * Orders rows by the current sortType and sortDir. Key 0 orders mode 3 rows by day of month.
	 * Keys 1 to 3 put the larger revenue, win rate or count first, and break ties by the larger
	 * sequence, meaning the row whose latest result was loaded later.
	 */
	class StatComparator implements Comparator<Stat> {
		@Override
		public int compare(Stat t1, Stat t2) {
			int result = 0;

			if (sortType == 0) {
				result = 1;

				if (analysisMode == 3) {
					if (t1.day <= t2.day) result = -1;
					}
				}

			if (sortType == 1) {
				if (t1.revenueTotal == t2.revenueTotal) {
					// Equal sums fall back to sequence, so the later-loaded row comes first.
					if (t1.sequence >= t2.sequence) result = -1; else result = 1;
					} else {
					if (t1.revenueTotal >= t2.revenueTotal) result = -1; else result = 1;
					}
				}

			if (sortType == 2) {
				// These are the same hundredths-of-a-percent rates the data list shows, so the
				// order matches the displayed rates.
				int winRate1 = 0;
				int winRate2 = 0;

				if (t1.count != 0) {
					if (zeroWinMode == 1) winRate1 = 10000*(t1.winCount + t1.evenCount)/t1.count;

					if (zeroWinMode == 2) winRate1 = 10000* t1.winCount/t1.count;

					if (zeroWinMode == 3) {
						if ((t1.count - t1.evenCount)  != 0) {
							winRate1 = 10000*t1.winCount/(t1.count - t1.evenCount);
							}
						}
					}

				if (t2.count != 0) {
					if (zeroWinMode == 1) winRate2 = 10000*(t2.winCount + t2.evenCount)/t2.count;

					if (zeroWinMode == 2) winRate2 = 10000* t2.winCount/t2.count;

					if (zeroWinMode == 3) {
						if ((t2.count - t2.evenCount)  != 0) {
							winRate2 = 10000*t2.winCount/(t2.count - t2.evenCount);
							}
						}
					}

				// Equal rates prefer the row with more results, then the later sequence.
				if (winRate1 == winRate2) {
					if (t1.count == t2.count) {
						if (t1.sequence >= t2.sequence) result = -1; else result = 1;
						} else {
						if (t1.count >= t2.count) result = -1; else result = 1;
						}
					} else {
					if (winRate1 >= winRate2) result = -1; else result = 1;
					}
				}

			if (sortType == 3) {
				if (t1.count == t2.count) {
					if (t1.sequence >= t2.sequence) result = -1; else result = 1;
					} else {
					if (t1.count >= t2.count) result = -1; else result = 1;
					}
				}

			// Direction 1 swaps the two outcomes, which reverses every key.
			if (sortDir == 1) {
				if (result == 1) result = -1; else result = 1;
				}

			return result;
			}
		}

	/**
	 * Regroups records into rows for the given mode and stores the mode in analysisMode. Most
	 * modes map a key (year, year*100+month, day, full date, hall, machine or tag) to a row
	 * position through index, creating the row the first time the key appears. Each result then
	 * goes through addRecord, after which labels are set and the rows sorted.
	 */
	void buildRows(int mode) {
		HashMap<Integer,Integer> index=new HashMap<Integer,Integer>();
		SharedPreferences prefs=getSharedPreferences("user", MODE_PRIVATE);
		String[] weekday= { "日", "月", "火", "水", "木", "金", "土" };

		analysisMode= mode;
		rows.clear();

		switch (mode) {
			case 0:
				// Lifetime: a single row holds every result, and it exists even when there are no
				// results.
				Stat statRecord=new Stat();

				rows.add(statRecord);

				for (int i=0; i<records.size(); i++) {
					Stat record = records.get(i);

					addRecord(0, record);
					}

				break;

			case 1:
				for (int i=0; i<records.size(); i++) {
					Stat record = records.get(i);
					int key = record.year;
					int value;

					if (index.containsKey(key)) {
						value= index.get(key);
						} else {
						value=rows.size();
						index.put(key, value);
						// The new row copies the record's date, weekday, hall and machine; the
						// label code reads these afterwards.
						rows.add(new Stat(record));
						}

					addRecord(value, record);
					}

				break;

			case 2:
				for (int i=0; i<records.size(); i++) {
					Stat record = records.get(i);
					int key = record.year * 100 + record.month;
					int value;

					if (index.containsKey(key)) {
						value= index.get(key);
						} else {
						value=rows.size();
						index.put(key, value);
						rows.add(new Stat(record));
						}

					addRecord(value, record);
					}

				break;

			case 3:
				for (int i=0; i<records.size(); i++) {
					Stat record = records.get(i);
					int key= record.day;
					int value;

					if (index.containsKey(key)) {
						value= index.get(key);
						} else {
						value=rows.size();
						index.put(key, value);
						rows.add(new Stat(record));
						}

					addRecord(value, record);
					}

				break;

			case 4:
				for (int i=0; i<records.size(); i++) {
					Stat record = records.get(i);
					int key = record.year * 10000 + record.month * 100 + record.day;
					int value;

					if (index.containsKey(key)) {
						value= index.get(key);
						} else {
						value = rows.size();
						index.put(key, value);
						rows.add(new Stat(record));
					}

					addRecord(value, record);
					}

				break;

			case 5:
				// All seven weekday rows are created up front. Each row's position therefore
				// equals its weekday, and days without results still appear with zero totals.
				for (int i=0; i<7; i++) {
					Stat row = new Stat();

					row.weekday = i;
					rows.add(row);
					}

				for (int i=0; i<records.size(); i++) {
					Stat record = records.get(i);

					addRecord(record.weekday, record);
					}

				break;

			case 6:
				for (int i=0; i<records.size(); i++) {
					Stat record = records.get(i);
					int key = record.hallId;
					int value;

					if (index.containsKey(key)) {
						value= index.get(key);
						} else {
						value=rows.size();
						index.put(key, value);
						rows.add(new Stat(record));
						}

					addRecord(value, record);
					}

				break;

			case 7:
				for (int i=0; i<records.size(); i++) {
					Stat record= records.get(i);
					int key = record.machineId;
					int value;

					if (index.containsKey(key)) {
						value= index.get(key);
						} else {
						value=rows.size();
						index.put(key, value);
						rows.add(new Stat(record));
						}

					addRecord(value, record);
					}

				break;

			case 8:
				for(int i=0; i<records.size(); i++) {
					Stat record= records.get(i);

					// Results without any tag are left out of tag mode.
					if (record.tagFlags == 0 && record.tagList == null) continue;

					// tags stored as bit flags
					for (int j=0; j<30; j++) {
						int key   = j;
						int value;

						// Bit j set means tag j. Example: tagFlags 5 (binary 101) adds the result
						// to the rows for tags 0 and 2.
						if ((record.tagFlags & (1<<j)) == 0) continue;

						if (index.containsKey(key)) {
							value= index.get(key);
							} else {
							Stat row = new Stat();

							value=rows.size();
							index.put(key, value);
							// In tag rows, tagFlags holds the tag number itself, not a bit mask;
							// the label code passes it to TagDialog.getTagName.
							row.tagFlags = j;
							rows.add(row);
							}

						addRecord(value, record);
						}

					// tags stored as a list of ids
					if (record.tagList != null) {
						for (int j=0; j<record.tagList.size(); j++) {
							int tagId= record.tagList.get(j);
							// List ids use the same index map as the bits, so id j and bit j share
							// one row.
							int key= tagId;
							int value;

							if (index.containsKey(key)) {
								value= index.get(key);
								} else {
								Stat row= new Stat();

								value=rows.size();
								index.put(key, value);
								row.tagFlags = tagId;
								rows.add(row);
								}

							addRecord(value, record);
							}
						}
					}

				break;
			}


		// Labels are assigned after grouping, from the fields each row copied when it was created.
		for (int i=0; i < rows.size(); i++) {
			Stat row = rows.get(i);

			switch (analysisMode) {
				case 0:
					row.label = "生涯";
					break;

				case 1:
					row.label = row.year + "年";
					break;

				case 2:
					row.label = row.year + "年" + row.month + "月";
					break;

				case 3:
					row.label = row.day + "日";
					break;

				case 4:
					// WEEKDAY_NAMES and the local weekday array hold the same names, Sunday first.
					row.label = row.year + "年" + row.month + "月" + row.day + "日 (" + WEEKDAY_NAMES[row.weekday] + ")";
					break;

				case 5:
					row.label = weekday[row.weekday] + "曜日";
					break;

				case 6:
					// A hall without a stored name gets the (未設定) label; machines below are
					// handled the same way.
					String name = prefs.getString("hall" + row.hallId + "_name", "(未設定)");

					row.label = name;

					break;

				case 7:
					String machineName = prefs.getString("machine" + row.machineId + "_name", "(未設定)");

					row.label = machineName;

					break;

				case 8:
					row.label = TagDialog.getTagName(context, row.tagFlags);
					break;
				}
			}

		// Sorts in place the list the data adapter shows. Callers still have to call
		// notifyDataSetChanged.
		Collections.sort(rows, new StatComparator());

		}



	/**
	 * Sets context before anything reads preferences through it. It then restores the win-rate
	 * mode, grouping, sort order and unitDay, applies the stored period and hall with both filters
	 * off, and builds and colors the mode, data and sort lists.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		SharedPreferences prefs=getSharedPreferences("user", MODE_PRIVATE);
		context = this;

		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_analysis);

		{
		    String publisherId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
			String maioMediaId = "YOUR_MEDIA_ID";
			String maioZoneId_1 = "YOUR_ZONE_ID";
			String maioZoneId_2 = "YOUR_ZONE_ID_2";


		    adHelper = new AdBanner(0, publisherId, maioMediaId, maioZoneId_1, maioZoneId_2);
			}

		// Sends a request to the server base URL with mode=analysis, the device id and the app
		// version; nothing here uses its result.
		HttpPoster.postForm(null,null, 0,0, ServerUrls.getBaseUrl(this)+"?mode=analysis&did=" + AppUtils.getDeviceId(this)+"&ver=" + AppUtils.getAppVersion(this), "",null);

		String zeroWin=  prefs.getString("zero_win","lose");

		if (zeroWin.equals("win")) {
			zeroWinMode=1;
			} 

		if (zeroWin.equals("lose")) {
			zeroWinMode=2;
			} 

		if (zeroWin.equals("none")) {
			zeroWinMode=3;
			} 

		analysisMode = prefs.getInt("analysis_mode", 0);
		sortDir   = prefs.getInt("analysis_sort_dir", 0);
		sortType  = prefs.getInt("analysis_sort_type", 0);

		unitDay   = prefs.getBoolean("unit_day", false);

		// Passing false for both flags shows all results while keeping the stored start, end and
		// hall as the filter dialog's defaults. This call must come after setContentView because
		// applyPeriod updates the caption view.
		applyPeriod(false, prefs.getInt("analysis_period_start", 0), prefs.getInt("analysis_period_end", 0), 
							 false, prefs.getInt("analysis_filter_hall", 0));

		loadRecords(true);
	    buildRows(analysisMode);

	    findViewById(R.id.period).setOnClickListener(this);

		// Any style other than 0 hides the pachinko and slot checkboxes, but their stored
		// preferences still filter results in loadRecords.
		if (prefs.getInt("style", 0) != 0) {
			findViewById(R.id.pachinko).setVisibility(View.GONE);
			findViewById(R.id.slot).setVisibility(View.GONE);
			}

		CheckBox pachinkoButton = (CheckBox)findViewById(R.id.pachinko);

		pachinkoButton.setChecked(prefs.getBoolean("pachinko", false));
		pachinkoButton.setOnClickListener(this);

		CheckBox slotButton = (CheckBox)findViewById(R.id.slot);

		slotButton.setChecked(prefs.getBoolean("slot", false));
		slotButton.setOnClickListener(this);

		// Positions 0 to 8 must stay in the order of the buildRows cases, because the tapped
		// position is passed straight to buildRows.
		List<String> list=new ArrayList<String>();

		list.add("生涯");
		list.add("年別");
		list.add("月別");
		list.add("日別");
		list.add("日付別");
		list.add("曜日別");
		list.add("ホール別");
		list.add("機種別");
		list.add("タグ別");

		ListView listView = (ListView) findViewById(R.id.list);
		TextAdapter adapter = new TextAdapter(this, 0, list);

		listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setDividerHeight(0);

		ListView dataListView = (ListView) findViewById(R.id.datalist);
		ResultAdapter dataAdapter = new ResultAdapter(this, 0, rows);

		dataListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		dataListView.setAdapter(dataAdapter);
		dataListView.setOnItemClickListener(this);
		dataListView.setDividerHeight(0);

		// Positions 0 to 3 match the sortType values the comparator handles.
		list=new ArrayList<String>();

		list.add("昇順");
		list.add("収支順");
		list.add("勝率順");
		list.add("回数順");

		ListView sortView = (ListView) findViewById(R.id.sort);
		SortAdapter sortAdapter = new SortAdapter(this, 0, list);

		sortView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		sortView.setAdapter(sortAdapter);
		sortView.setOnItemClickListener(this);
		sortView.setDividerHeight(0);

		findViewById(R.id.title_bg).setBackgroundColor(ColorPalette.getColorForSlot(this, 0));
		((TextView)findViewById(R.id.title)).setTextColor(ColorPalette.getColorForSlot(this, 2));
		findViewById(R.id.datalist).setBackgroundColor(ColorPalette.getColorForSlot(this, 1));
		findViewById(R.id.list).setBackgroundColor(ColorPalette.getColorForSlot(this, 5));
		findViewById(R.id.sort).setBackgroundColor(ColorPalette.getColorForSlot(this, 5));

	    } 

	/**
	 * The checkboxes save their state and reload. Unchecking the last checked box checks the other
	 * one and saves it too, so a tap never leaves both unchecked.
	 */
	@Override
	public void onClick(View view) {
		SharedPreferences prefs=getSharedPreferences("user", MODE_PRIVATE);

		if (view.getId() == R.id.period) {
			showPeriodDialog();
			}

		if (view.getId() == R.id.pachinko) {
			SharedPreferences.Editor editor=prefs.edit();

			editor.putBoolean("pachinko", ((CheckBox)view).isChecked()).commit();

			if (((CheckBox)view).isChecked() == false && ((CheckBox)findViewById(R.id.slot)).isChecked() == false) {
				((CheckBox)findViewById(R.id.slot)).setChecked(true);

				prefs.edit().putBoolean("slot", true).commit();
				}

		    loadRecords(true);
		    buildRows(analysisMode);

			ResultAdapter adapter= (ResultAdapter) ((ListView)findViewById(R.id.datalist)).getAdapter();

			adapter.notifyDataSetChanged();
			}

		if (view.getId() == R.id.slot) {
			SharedPreferences.Editor editor=prefs.edit();

			editor.putBoolean("slot", ((CheckBox)view).isChecked()).commit();

			if (((CheckBox)view).isChecked() == false && ((CheckBox)findViewById(R.id.pachinko)).isChecked() == false) {
				((CheckBox)findViewById(R.id.pachinko)).setChecked(true);

				prefs.edit().putBoolean("pachinko", true).commit();
				}

			loadRecords(true);
			buildRows(analysisMode);

			ResultAdapter adapter = (ResultAdapter) ((ListView)findViewById(R.id.datalist)).getAdapter();

			adapter.notifyDataSetChanged();
			}
		}


	/**
	 * A data list tap opens the detail dialog. A mode list tap regroups, stores the mode and
	 * refreshes both lists. A sort list tap changes the order, refreshes, and stores sortType and
	 * sortDir. Every tap vibrates.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent,View view,int position,long id) {
		SharedPreferences prefs=getSharedPreferences("user", MODE_PRIVATE);

		if (parent.getId() == R.id.datalist) {
			showDayDetail(position);
			} 

		if (parent.getId() == R.id.list) {
			buildRows(position);

			prefs.edit().putInt("analysis_mode", position).commit();

			TextAdapter adapter= (TextAdapter) ((ListView)findViewById(R.id.list)).getAdapter();

			adapter.notifyDataSetChanged();

			ResultAdapter dataAdapter= (ResultAdapter) ((ListView)findViewById(R.id.datalist)).getAdapter();

			dataAdapter.notifyDataSetChanged();
			} 

		if (parent.getId() == R.id.sort) {
			// tapping the current sort key toggles the direction, another key starts descending
			if (sortType == position) {
				if (sortDir == 0) sortDir=1; else sortDir=0;
				} else {
				sortType = position;
				sortDir = 0;
				}

			// A sort change only needs a regroup from records, not a reload from preferences.
			buildRows(analysisMode);

			SortAdapter adapter= (SortAdapter) ((ListView)findViewById(R.id.sort)).getAdapter();

			adapter.notifyDataSetChanged();

			ResultAdapter dataAdapter= (ResultAdapter) ((ListView)findViewById(R.id.datalist)).getAdapter();

			dataAdapter.notifyDataSetChanged();

			prefs.edit().putInt("analysis_sort_type", sortType).commit();
			prefs.edit().putInt("analysis_sort_dir", sortDir).commit();
			} 

		AppUtils.vibrate2(this);
		}

	@Override
	protected void onPause() {
		super.onPause();

		adHelper.pause();
		}

	@Override
	public void onResume() {
		super.onResume();

		LinearLayout layout=(LinearLayout)findViewById(R.id.ad);

		if (AppUtils.shouldShowAds(this)) {
			adHelper.loadAd(this, layout);
		} else {
			layout.setVisibility(View.GONE);
		}
	}

	/**
	 * GraphView draws nothing while its width is 0. Each focus change therefore passes the dialog
	 * frame's size to the graph once the dialog exists and is laid out.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		ResultFragment dialog = (ResultFragment) getSupportFragmentManager().findFragmentByTag("tag_result_list");

		if (dialog== null) return;

		FrameLayout frame= (FrameLayout) dialog.dialog.findViewById(R.id.frame);

		if (frame== null) return;

		dialog.setGraphSize(frame.getWidth(), frame.getHeight());
		}

	/**
	 * Dialog that lists one row's entries over a graph of their cumulative revenue. setRecords,
	 * setRevenue and setTitle must be called before show, because onCreateDialog reads those
	 * fields once.
	 */
	public static class ResultFragment extends DialogFragment implements OnClickListener, OnItemClickListener {
		int flag=0;
		Dialog dialog;
		int revenue;
		GraphView graphView=null;
		List<Stat> records;
		Context context;
		String title;

		/**
		 * Starts the GameResult activity for one stored result, identified by its date and its
		 * index among that date's items. For a unitDay merged entry, the index is that of the
		 * day's first kept result.
		 */
		void openDetail(Stat record) {
			Intent intent = new Intent();

			intent.setClassName(getActivity().getPackageName(), getClass().getPackage().getName()+".GameResult");

			intent.putExtra("year",  record.year);
			intent.putExtra("month", record.month);
			intent.putExtra("day",   record.day);
			intent.putExtra("index", record.index);
			intent.putExtra("analysis", true);

			startActivityForResult(intent, 0);
			}

		/**
		 * Builds a full-screen, untitled dialog with a transparent background. The list is set up
		 * only when records is non-null, while the graph view is always added to the frame.
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			SharedPreferences prefs=getActivity().getSharedPreferences("user", MODE_PRIVATE);

			context=getActivity();

			dialog = new Dialog(getActivity());
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.setContentView(R.layout.dialog_analysis_result);

			((TextView)dialog.findViewById(R.id.title)).setText(title);
			((TextView)dialog.findViewById(R.id.revenue)).setText(GameResult.formatAmount(revenue, true));
			super.onCreate(savedInstanceState);

			ListView listView = (ListView)dialog.findViewById(R.id.list);

			if (records != null) {
				RecordAdapter adapter = new RecordAdapter(context, R.layout.list_cell_item, records);

				listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(this);
				listView.setDividerHeight(0);
				}

			((Button)dialog.findViewById(R.id.graph)).setOnClickListener(this);

			((Button)dialog.findViewById(R.id.ok)).setOnClickListener(this);

			((Button)dialog.findViewById(R.id.graph)).setBackgroundResource((prefs.getInt("analysis_graph", 1) != 0) ? R.drawable.graph_on: R.drawable.graph);

			((FrameLayout)dialog.findViewById(R.id.frame)).addView(graphView = new GraphView(getActivity(), records));

			return dialog;
			}


		public ResultFragment() {
			}

		/**
		 * Sizes come from onWindowFocusChanged. graphView is assigned only once onCreateDialog has
		 * run.
		 */
		public void setGraphSize(int width, int height) {
			graphView.width  = width;
			graphView.height = height;
			graphView.invalidate();
			}

		public void setRecords(List<Stat> list) {
			records=list;
			}

		public void setRevenue(int value) {
			revenue=value;
			}

		public void setTitle(String text) {
			title=text;
			}

		@Override
	 	public void onClick(View v) {
			SharedPreferences prefs=getActivity().getSharedPreferences("user", MODE_PRIVATE);

		 	if(v.getId()==R.id.graph){
				// cycles through off and three graph styles
				int graphMode = (prefs.getInt("analysis_graph", 1)+1)%4;

				// The stored value cycles 1, 2, 3, 0, 1 and so on, with 1 as the default. The
				// graph reads it when it redraws, so invalidate is enough to switch style.
				prefs.edit().putInt("analysis_graph", graphMode).commit();

				((Button)dialog.findViewById(R.id.graph)).setBackgroundResource((graphMode != 0) ? R.drawable.graph_on: R.drawable.graph);

				graphView.invalidate();
				} 

		 	if(v.getId()==R.id.ok){
		 		dismiss();
				} 

			AppUtils.vibrate2(getActivity());
			}

		@Override
		public void onItemClick(AdapterView<?> parent,View view, int position,long id) {
			openDetail(records.get(position));
	 
			AppUtils.vibrate2(context);
			}

		/**
		 * Lists a row's entries. What each cell shows depends on the static Analysis.unitDay.
		 */
		class RecordAdapter extends ArrayAdapter<Stat> {
			private LayoutInflater inflater;
			int layoutId;
			List<Stat> items;

			public RecordAdapter (Context context, int id, List<Stat> records) {
				super(context, id, records);

				layoutId= id;
				items   = records;
				inflater= (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				SharedPreferences prefs=getActivity().getSharedPreferences("user", MODE_PRIVATE);
				View result = convertView;

				if (result == null){
					result = inflater.inflate(layoutId, null);
					}

				Stat record = items.get(position);
				String date = String.format("%d/%02d/%02d(%s)", record.year, record.month, record.day, Analysis.WEEKDAY_NAMES[record.weekday]);
				String hallName = prefs.getString("hall" + record.hallId + "_name", "");
				String machineName = prefs.getString("machine" + record.machineId + "_name", "");

			((TextView)result.findViewById(R.id.date)).setVisibility(View.VISIBLE);
			((TextView)result.findViewById(R.id.name)).setTextColor(Color.BLACK);

			// With unitDay, each entry is a whole day: the date takes the name line, hall and
			// machine (from the day's first result) share one line, and memos are hidden.
			boolean dayUnit = Analysis.unitDay;

			if (dayUnit) {
				((TextView)result.findViewById(R.id.date)).setVisibility(View.GONE);
				((TextView)result.findViewById(R.id.name)).setText(date);
				((TextView)result.findViewById(R.id.hall)).setText(hallName + " - " + machineName);
				} else {	
				((TextView)result.findViewById(R.id.date)).setText(date);
				((TextView)result.findViewById(R.id.name)).setText(machineName);
				((TextView)result.findViewById(R.id.hall)).setText(hallName);
				}

			((TextView)result.findViewById(R.id.invest)).setText(GameResult.formatAmount(record.investTotal, false));
			((TextView)result.findViewById(R.id.recovery)).setText(GameResult.formatAmount(record.recoveryTotal, false));
			((TextView)result.findViewById(R.id.memo)).setVisibility((!dayUnit && record.memo != null && record.memo.length() != 0) ? View.VISIBLE : View.GONE);
			((TextView)result.findViewById(R.id.memo)).setText(record.memo);

			// show_recovery switches between the revenue view and the type_b view; both revenue
			// texts are filled either way.
			if (prefs.getBoolean("show_recovery",  false)) {
				result.findViewById(R.id.revenue).setVisibility(View.GONE);
				result.findViewById(R.id.type_b).setVisibility(View.VISIBLE);
			} else {
				result.findViewById(R.id.revenue).setVisibility(View.VISIBLE);
				result.findViewById(R.id.type_b).setVisibility(View.GONE);
				}

      				GameResult.setAmountText((TextView)result.findViewById(R.id.revenue), record.revenueTotal);
      				GameResult.setAmountText((TextView)result.findViewById(R.id.revenue2), record.revenueTotal);

					return result;
					}
				}
			}

	/**
	 * Draws the cumulative revenue of the given results over time, with one column per calendar
	 * month from the first result's month to the last. A horizontal grid is drawn in steps of
	 * 10,000 or 100,000.
	 */
	static public class GraphView extends View {
		Paint gridPaint;
		Paint labelPaint;
		Paint winPaint;
		Paint lossPaint;
		List<Stat> records;
		int width;
		int height;
		Context context;

		/**
		 * Text is always drawn with labelPaint, whatever paint is passed in.
		 */
		protected void drawLabel(Canvas canvas, String string, float x, float y, Paint paint) {
			canvas.drawText(string, x, y, labelPaint);
			}

		/**
		 * Counts the results on one date, so onDraw can split that day's width among them.
		 */
		int countRecords(int targetYear, int targetMonth, int targetDay) {
			int counts = 0;

			for (int i=0 ; i<records.size(); i++) {
				Stat record = records.get(i);

				if (targetYear == record.year && targetMonth == record.month && targetDay == record.day) {
					counts++;
					}
				}

			return counts;
			}

		// Returns the day before the given date as yyyymmdd.
		int previousDay(int year, int month, int day) {
			// On day 1 the month steps back using DAYS_IN_MONTH, so March 1 gives February 29 of
			// the same year. January 1 gives December 31 of the previous year: previousDay(2024,
			// 1, 1) is 20231231.
			if (day != 1) return year*10000+month*100+ (day-1);

			if (month==1)
				return (year-1)*10000+12*100+31;
			else
				return year*10000+(month-1)*100+ (Analysis.DAYS_IN_MONTH[month-1]);
			}

		/**
		 * width and height start at 0, so nothing is drawn until setGraphSize supplies the frame
		 * size.
		 */
		public GraphView(Context context, List<Stat> recs) {
			super(context);

			this.context = context;
			width = 0;
			height = 0;
			records = recs;

			gridPaint = new Paint();

			gridPaint.setStrokeWidth(1);
			gridPaint.setTextSize(20);
			gridPaint.setColor(Color.argb(128, 128, 128, 128)); 

			labelPaint= new Paint();

			labelPaint.setTextSize(20);
			labelPaint.setColor(Color.argb(128, 0, 128, 255)); 

			winPaint = new Paint();

			winPaint.setStrokeWidth(3);
			winPaint.setColor(Color.argb(128, 0, 128, 255)); 

			lossPaint = new Paint();

			lossPaint.setStrokeWidth(3);
			lossPaint.setColor(Color.argb(128, 255, 128, 0)); 
			}

		/**
		 * Style 1 draws semi-transparent lines over the existing background, style 2 adds a
		 * half-dark backdrop, and style 3 an opaque black one; style 0 draws nothing. A null
		 * record list throws NullPointerException at records.size(), and the catch below absorbs
		 * it, ending the drawing.
		 */
		@Override
		protected void onDraw(Canvas canvas) {
			SharedPreferences prefs=this.context.getSharedPreferences("user", MODE_PRIVATE);

			try {
			int viewWidth = width;

			if (width == 0 ) return;

			int graphType = prefs.getInt("analysis_graph", 1);

			if (graphType == 0) return;

			if (graphType == 1) {
				gridPaint.setColor(Color.argb(128, 128, 128, 128)); 
				labelPaint.setColor(Color.argb(128, 0, 128, 255)); 
				winPaint.setColor(Color.argb(128, 0, 128, 255)); 
				} 


			if (graphType == 2) {
				canvas.drawARGB(128, 0, 0, 0);
				gridPaint.setColor(Color.argb(160, 255, 255, 255)); 
				labelPaint.setColor(Color.argb(255, 255, 255, 255)); 
				winPaint.setColor(Color.argb(255, 0, 128, 255)); 
				} 


			if (graphType == 3) {
				canvas.drawARGB(255, 0, 0, 0);
				gridPaint.setColor(Color.argb(160, 255, 255, 255)); 
				labelPaint.setColor(Color.argb(255, 255, 255, 255)); 
				winPaint.setColor(Color.argb(255, 0, 128, 255)); 
				lossPaint.setColor(Color.argb(255, 255, 0, 0)); 
				} 

			int yearMonthMin= 0;
			int yearMonthMax=  0;

			int yearMonth, maxULimit, minLLimit, yRange, stepY, pointY;
			int revenue = 0;

			// Min and max start at 0, so the vertical range always includes zero, which is where
			// the line starts.
			minLLimit = 0; 
			maxULimit = 0; 

			for (int i=0 ; i<records.size(); i++) {
				Stat record = records.get(i);

				yearMonth = record.year*100  + record.month;

				if (yearMonthMin == 0 || yearMonthMin > yearMonth) yearMonthMin = yearMonth;
				if (yearMonthMax == 0 || yearMonthMax < yearMonth) yearMonthMax = yearMonth;

				revenue += records.get(i).revenueTotal;

				if (revenue < minLLimit) minLLimit = revenue;
				if (revenue > maxULimit) maxULimit = revenue;
				}

			// round the cumulative range outwards to whole steps
			if (maxULimit < 100000 && minLLimit > -100000) {
				stepY= 10000 ;

				// Integer division truncates toward zero, so subtracting stepY-1 first rounds a
				// negative minimum down. Example: -23000 becomes (-32999/10000)*10000 = -30000, a
				// maximum of 47000 becomes 50000, and 0 stays 0.
				minLLimit = ((minLLimit - stepY + 1)/stepY) * stepY;
				maxULimit = ((maxULimit + stepY - 1)/stepY) * stepY;
				} else {
				stepY= 100000 ;

				minLLimit = ((minLLimit - stepY + 1)/stepY) * stepY;
				maxULimit = ((maxULimit + stepY - 1)/stepY) * stepY;
				}


			// Months from the first result's month to the last, inclusive: 202211 to 202302 gives
			// 12 + (2-11) + 1 = 4.
			int monthCount= (yearMonthMax/100  - yearMonthMin/100)*12 + (yearMonthMax % 100 - yearMonthMin % 100) + 1;

			if (monthCount == 0) return;

			yearMonth = yearMonthMin % 100;

			gridPaint.setStrokeWidth(1);

			for (int i=0 ; i<monthCount; i++){
				// From 36 months on, every second month line is left out.
				if (monthCount >= 36 && (i % 2) == 1) continue;

				int pointX= viewWidth/monthCount*i;

				// yearMonth tracks the calendar month of each line, and January lines are drawn
				// thicker.
				if (yearMonth== 1) {
					gridPaint.setStrokeWidth(2);
				} else {
					gridPaint.setStrokeWidth(1);
					}
					
				canvas.drawLine(pointX, 0, pointX, this.height, gridPaint);

				if ((++yearMonth > 12)) yearMonth= 1;
				}

			// Number of steps between bottom and top. Example: 50000 and -30000 with step 10000
			// give 8 steps, drawn as 9 lines.
			yRange = (maxULimit + Math.abs(minLLimit)) /stepY;

			for (int i=0 ; i < (yRange + 1); i++){
				// Line i lies i steps below the top. The line at value 0 is drawn thickest, and
				// each line is labelled in units of 10,000 (万); for example, 50000 shows as 5万.
				pointY = (int)((i*stepY)* ((float)this.height/(maxULimit-minLLimit)));

				if ((maxULimit-i*stepY) == 0) {
					gridPaint.setStrokeWidth(3);
				} else {
					gridPaint.setStrokeWidth(1);
					}

				canvas.drawLine(0, pointY, viewWidth, pointY, gridPaint);

				drawLabel(canvas, ((maxULimit-i*stepY)/10000) + "万", 5, pointY - 5, gridPaint);
				}


			int startX, endX, startY, prevY, endY;
			int startYear, startMonth, startDay;
			int prevDate, recordCount, index;
			int dayBefore;
			float dayRange;

			Stat record;

			startY    = 0; 
			startYear = 0; 
			startMonth= 0; 
			startDay  = 0; 
			startX   = 1; 
			endX      = 0; 
			prevDate= 0; 
			recordCount= 0; 
			// The line starts at the left edge, at the height of cumulative revenue 0, which is
			// maxULimit scaled by height over the full range.
			prevY     = (int)((maxULimit+startY)* ((float)this.height/(maxULimit-minLLimit))); 
			index     = 0; 
			revenue   = 0; 
			dayBefore= 0; 
			dayRange= 0; 

			for (int i=0 ; i<records.size(); i++) {
				record = records.get(i);

				startYear    = record.year;
				startMonth   = record.month;
				startDay     = record.day;

				// prevDate holds the previous record's date as yyyymmdd.
				// index restarts at 0 on each new date and counts the results already drawn on
				// that date.
				if  (prevDate != startYear * 10000 + startMonth * 100 + startDay) {
					recordCount = countRecords(startYear, startMonth, startDay);
					index = 0;
				} else {
					index++;
					}

				// For the first record, prevDate becomes the day before the first month. A first
				// result on day 1 therefore needs no flat segment.
				if  (prevDate == 0) {
					prevDate = previousDay(yearMonthMin/100, yearMonthMin%100, 1);
					}
		
				dayBefore= previousDay(record.year, record.month, record.day);

				// keep the line flat over days without results
				if  ((prevDate != (record.year * 10000 + record.month * 100 + record.day)) && (prevDate != dayBefore)) {
					// Computes the x of the end of dayBefore: whole months since the first month,
					// plus that day's fraction of its month, scaled by the width per month. The
					// flat segment at prevY covers the days between the previous result date and
					// this one.
					endX = (int)((12*(dayBefore/10000 - yearMonthMin/100) +(dayBefore/100 % 100-yearMonthMin % 100) + (dayBefore % 100)/(float)DAYS_IN_MONTH[(dayBefore/100 % 100)]) * viewWidth / monthCount);

					canvas.drawLine(startX, prevY, endX, prevY, winPaint);

					startX = endX;
					}

				// several results on one day are spread evenly across that day
				dayRange = (1/(float)recordCount)*(index+1);

				// Example: two results on the 10th of a 30-day month reach x at (9 + 0.5)/30 and
				// (9 + 1)/30 of that month's column. A single result ends at the end of its day.
				endX   = (int)((12*(record.year-yearMonthMin/100)+(record.month-yearMonthMin%100)+ (record.day-1+dayRange)/(float)DAYS_IN_MONTH[record.month]) * viewWidth / monthCount);
				revenue+= record.revenueTotal;
				// y grows downward, so the distance from the top is maxULimit minus the running
				// revenue, scaled to the height.
				endY   = (int)((maxULimit-revenue) * (this.height/( float)(maxULimit-minLLimit)));

				canvas.drawLine(startX, prevY, endX, endY, winPaint);

				prevDate= record.year * 10000 + record.month * 100 + record.day;
				startX= endX;
				prevY= endY;
				}

				// The last cumulative value is extended flat to the right edge.
				canvas.drawLine(startX, prevY, viewWidth, prevY, winPaint);
				} catch (NullPointerException e) {
				} 
				}

			} 	
	/**
	 * Holds one result, or the totals of a group of results together with the results themselves
	 * in entries. A row built from a result takes its date, weekday, hall and machine from that
	 * result. Its sequence is the highest among the results it accumulated.
	 */
	class Stat implements Cloneable {
		int year;
		int month;
		int day;
		String label;
		int weekday;
		int index;
		int sequence;
		/**
		 * Number of accumulate calls. With unitDay merging, this counts days rather than results.
		 */
		int count;
		int winCount;
		int loseCount;
		int evenCount;
		int investTotal;
		int recoveryTotal;
		int revenueTotal;
		int maxInvest;
		int maxRecovery;
		int playMinutes;
		/**
		 * A bit mask of tags on a result, but the tag number itself on a tag-mode row.
		 */
		int tagFlags;
		int hallId;
		int machineId;
		String memo;
		boolean hasImage;
		/**
		 * Clones of the results added to a group; empty for a single loaded result.
		 */
		List<Stat> entries=new ArrayList<Stat>();
		List<Integer> tagList = null;

		Stat() {
			reset();
			}

		/**
		 * Copies only the grouping fields; totals start at zero and are built up by addRecord.
		 */
		Stat(Stat record) {
			reset();

			year = record.year;
			month =  record.month;
			day =    record.day;
			weekday= record.weekday;
			hallId= record.hallId;
			machineId = record.machineId;
			}

		/**
		 * Adds one result to this group. It increments count, adds the outcome flags and money,
		 * tracks the largest single invest and recovery, keeps the highest sequence, and stores a
		 * clone. Later same-day merging therefore changes the copy, not the loaded record.
		 */
		void accumulate(Stat record) {
			count++;

			winCount  += record.winCount;
			loseCount += record.loseCount;
			evenCount += record.evenCount;

			investTotal   += record.investTotal;
			recoveryTotal += record.recoveryTotal;
			revenueTotal  += record.revenueTotal;

			if (record.investTotal >maxInvest)  maxInvest  = record.investTotal;
			if (record.recoveryTotal > maxRecovery) maxRecovery = record.recoveryTotal;

			if (sequence < record.sequence) sequence = record.sequence;

			playMinutes += record.playMinutes;

			Stat entry = (Stat)record.clone();

			entries.add(entry);
			}

		/**
		 * Zeroes counters and totals and empties entries; label, memo, hall and machine are left
		 * as they are.
		 */
		void reset() {
			year= 0;
			month= 0;
			day= 0;
			weekday= 0;
			index= 0;
			sequence= 0;
			count= 0;
			winCount= 0;
			loseCount= 0;
			evenCount= 0;
			investTotal=0 ;
			recoveryTotal=0 ;
			revenueTotal=0 ;
			maxInvest= 0;
			maxRecovery= 0;
			playMinutes=0 ;
			tagFlags= 0;
			hasImage= false;
			tagList = null;

			entries.clear();
			}

		/**
		 * Recounts outcome counts and maxima from entries after a merge. count, money sums and
		 * minutes are left to the caller.
		 */
		void recomputeTotals() {
			winCount  = 0;
			loseCount = 0;
			evenCount = 0;
			maxInvest= 0;
			maxRecovery= 0;

			for (int i=0 ; i<entries.size(); i++) {
				Stat entry = entries.get(i);

				winCount  += entry.winCount;
				loseCount += entry.loseCount;
				evenCount += entry.evenCount;

				if (entry.investTotal > maxInvest)  maxInvest  = entry.investTotal;
				if (entry.recoveryTotal > maxRecovery) maxRecovery = entry.recoveryTotal;
				}
			}

		/**
		 * Object.clone makes a shallow copy, so entries and tagList are shared with the source.
		 * Stat implements Cloneable, so the catch is not expected to run.
		 */
		@Override
		public Object clone() {
			try {
			return super.clone();
			} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
			}
			}
		}

	/**
	 * Mode list cells. The cell whose position equals analysisMode gets the light blue background.
	 */
	class TextAdapter extends ArrayAdapter<String> {
		private LayoutInflater inflater;
		private List<String> items;

		public TextAdapter(Context context, int textViewResourceId, List<String> data) {
			super(context, textViewResourceId, data);
			inflater =  (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			items = data;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View result = convertView;

			if (result == null){
				result = inflater.inflate(R.layout.list_cell_normal, null);
				}

			String string = items.get(position);

			((TextView)result.findViewById(R.id.name)).setText(string);

			int cellLayoutId = (analysisMode == position) ? R.xml.cell_light_blue : R.xml.cell_white;
			result.setBackgroundResource(cellLayoutId);

			return result;
			}
		}

	/**
	 * Sort list cells. The current key is highlighted, with a down arrow for direction 0 and an up
	 * arrow for 1.
	 */
	class SortAdapter extends ArrayAdapter<String> {
		private LayoutInflater inflater;
		private List<String> items;

		public SortAdapter(Context context, int textViewResourceId, List<String> data) {
			super(context, textViewResourceId, data);
			inflater =  (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			items = data;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View result = convertView;

			if (result == null){
				result = inflater.inflate(R.layout.list_cell_text_icon, null);
				}

			String string = items.get(position);

			((TextView)result.findViewById(R.id.name)).setText(string);

			int background;

			if (sortType == position) {
				result.findViewById(R.id.icon).setVisibility(View.VISIBLE);
				((ImageView)result.findViewById(R.id.icon)).setImageResource((sortDir == 0) ?  R.drawable.button_down : R.drawable.button_up);

				background = R.xml.cell_light_blue;
			} else {
				result.findViewById(R.id.icon).setVisibility(View.GONE);

				background = R.xml.cell_white;
				}

			result.setBackgroundResource(background);

			return result;
			}
		}

	/**
	 * Data list cells over rows. Each shows totals, outcome counts, play time, and the win rate
	 * and hourly revenue computed as in fillSummary, using the current zeroWinMode.
	 */
	class ResultAdapter extends ArrayAdapter<Stat> {
		private LayoutInflater inflater;
		private List<Stat> items;

		public ResultAdapter(Context context, int textViewResourceId, List<Stat> data) {
			super(context, textViewResourceId, data);
			inflater =  (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			items = data;
			}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View result = convertView;

			if (result == null){
				result = inflater.inflate(R.layout.list_cell_data, null);
				}

			Stat row = items.get(position);

			((TextView)result.findViewById(R.id.name)).setText(row.label);
			((TextView)result.findViewById(R.id.invest)).setText(GameResult.formatAmount(row.investTotal, false));
			((TextView)result.findViewById(R.id.recovery)).setText(GameResult.formatAmount(row.recoveryTotal, false));

			GameResult.setAmountText((TextView)result.findViewById(R.id.revenue), row.revenueTotal);

			((TextView)result.findViewById(R.id.count)).setText(""+row.count);
			((TextView)result.findViewById(R.id.count2)).setText(" ("+row.winCount+"勝"+row.loseCount+"敗"+row.evenCount+"分)");

			// Example: 150 minutes shows as 2時間30分.
			int hours   = row.playMinutes/60;
			int minutes = row.playMinutes%60;

			((TextView)result.findViewById(R.id.time)).setText(String.format("%d時間%02d分", hours, minutes));

			int winRate = 0;

			if (row.count != 0) {
				if (zeroWinMode == 1) winRate = 10000*(row.winCount + row.evenCount)/row.count;

				if (zeroWinMode == 2) winRate = 10000* row.winCount/row.count;

				if (zeroWinMode == 3) {
					if ((row.count - row.evenCount)  == 0) {
						winRate = 0;
						} else {
						winRate = 10000*row.winCount/(row.count - row.evenCount);
						}
					}
				} else {
				winRate = 0;
				}

			((TextView)result.findViewById(R.id.rate)).setText(String.format("%d.%02d%%", winRate/100, winRate%100));
			((TextView)result.findViewById(R.id.invest_max)).setText(GameResult.formatAmount(row.maxInvest, false));
			((TextView)result.findViewById(R.id.recovery_max)).setText(GameResult.formatAmount(row.maxRecovery, false));

			int hourlyPay = 0;

			if (hours != 0 || minutes != 0) {
				hourlyPay = 60*row.revenueTotal/(hours*60+minutes);
				}

			((TextView)result.findViewById(R.id.hourly_wage)).setText(GameResult.formatAmount(hourlyPay, false));

			return result;
			}
		}
		}
