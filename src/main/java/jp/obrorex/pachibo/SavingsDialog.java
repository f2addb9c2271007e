/*
 * Shows and edits one hall's savings of pachinko balls and slot medals, kept as yen amounts in the
 * "user" SharedPreferences. onCreateDialog rebuilds the current values by replaying stored
 * results: computeSavings picks the latest saved snapshot at or before the end key as a starting
 * balance, and sumRecovery walks the results after it, subtracting stored investments and adding
 * stored recoveries. The amount and mode buttons open AmountDialog and ConversionListDialog, whose
 * results come back through onResult and refreshLabels. OK writes a new snapshot keyed by today's
 * date and result count, then calls the listener, so loadFromIntent and setListener are called
 * before showing.
 */
package jp.obrorex.pachibo;
import androidx.fragment.app.DialogFragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.util.Calendar;

public class SavingsDialog extends DialogFragment implements
		View.OnClickListener, AmountDialog.OnAmountSetListener, ConversionListDialog.ConversionSelectListener {
	public interface OnSavedListener {
		void onSaved();
	}
	private int hall;
	/**
	 * pachiValue and slotValue are always yen; the modes only change how they are shown and
	 * entered. Mode 0 means yen, and any other value is a conversion rate passed to GameResult.
	 */
	private int pachiValue;
	private int pachiMode;
	private int slotValue;
	private int slotMode;
	private Dialog dialog;
	private OnSavedListener listener;
	/**
	 * Key of the snapshot saveSavings writes: the day key times 100 plus the number of this hall's
	 * type-1 results that day, e.g. 3 results give a key ending in 03, so later replays start
	 * after those results.
	 */
	private int savingsKey;
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity());
		SharedPreferences pref = getActivity().getSharedPreferences( "user", Context.MODE_PRIVATE);
		this.dialog = dialog;
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		dialog.setContentView(R.layout.dialog_savings);
		((Button) dialog.findViewById(R.id.pachi)).setOnClickListener(this);
		((Button) dialog.findViewById(R.id.slot)).setOnClickListener(this);
		((Button) dialog.findViewById(R.id.pachi_mode)).setOnClickListener(this);
		((Button) dialog.findViewById(R.id.slot_mode)).setOnClickListener(this);
		dialog.findViewById(R.id.ok).setOnClickListener(this);
		dialog.findViewById(R.id.cancel).setOnClickListener(this);

		Calendar now = Calendar.getInstance();
		int year = now.get(Calendar.YEAR);
		int month = now.get(Calendar.MONTH) + 1;
		int day = now.get(Calendar.DAY_OF_MONTH);
		// Day key in yyyymmdd form, e.g. month 4 and day 7 end the key in 0407.
		int key = year * 10000 + month * 100 + day;
		// Used as the exclusive end index below, this count includes every result of today stored
		// so far.
		int item = countHallResults(getActivity(), key, hall, -1);
		savingsKey = key * 100 + item;

		pachiValue = computeSavings(getActivity(), hall, key, item, true);
		slotValue = computeSavings(getActivity(), hall, key, item, false);
		// The conversion modes come from the last saveSavings for this hall and default to yen.
		pachiMode = pref.getInt("hall" + hall + "_recovery_conversion_pachi", 0);
		slotMode = pref.getInt("hall" + hall + "_recovery_conversion_slot", 0);
		refreshLabels();
		return dialog;
	}

	/**
	 * Builds the same text as "item" + yyyymmdd + "_", zero-padding month and day to two digits.
	 * It matches the prefix in countHallResults only for four-digit years.
	 */
	static String buildDayPrefix(int year, int month, int day) {
		char[] prefix = { 'i', 't', 'e', 'm',
				(char) ('0' + ((year / 1000) % 10)),
				(char) ('0' + ((year / 100) % 10)),
				(char) ('0' + ((year / 10) % 10)),
				(char) ('0' + ((year / 1) % 10)),
				(char) ('0' + ((month / 10) % 10)),
				(char) ('0' + ((month / 1) % 10)),
				(char) ('0' + ((day / 10) % 10)),
				(char) ('0' + ((day / 1) % 10)),
				'_' };
		return String.valueOf(prefix);
	}

	/**
	 * Counts the results of day endId, a yyyymmdd key, that have type 1 and belong to hall.
	 * Results are stored under item<day>_<index>_ keys, and an itemAll of -1 means the day's
	 * stored count is read first.
	 */
	static int countHallResults(Context context, int endId, int hall,
			int itemAll) {
		SharedPreferences pref = context.getSharedPreferences( "user", Context.MODE_PRIVATE);
		String prefix = "item" + endId + "_";
		if (itemAll == -1) {
			itemAll = pref.getInt(prefix + "count", 0);
		}
		int n = 0;
		for (int i = 0; i < itemAll; i++) {
			int type = pref.getInt(prefix + i + "_type", 0);
			int h = pref.getInt(prefix + i + "_hall_id", 0);
			if (type == 1 && h == hall) {
				n++;
			}
		}
		return n;
	}

	static int sumRecovery(Context context, int beginId, int endId,
			int hall, boolean isPachi, int startBalance) {
		SharedPreferences pref = context.getSharedPreferences( "user", Context.MODE_PRIVATE);
		// beginId and endId are day keys with a two-digit result index appended, so splitting by
		// powers of ten recovers year, month, day and the start index.
		int year = beginId / 1000000;
		int month = (beginId / 10000) % 100;
		int day = (beginId / 100) % 100;
		int item = beginId % 100;
		int cur = startBalance;
		while (true) {
			int ymd = year * 10000 + month * 100 + day;
			if (ymd > endId / 100) {
				break;
			}
			String prefix = buildDayPrefix(year, month, day);
			int itemAll = pref.getInt(prefix + "count", 0);
			int order = 0;
			for (int i = 0; i < itemAll; i++) {
				int type = pref.getInt(prefix + i + "_type", 0);
				int h = pref.getInt(prefix + i + "_hall_id", 0);
				if (type != 1 || hall != h) {
					continue;
				}
				// On the end day the index in endId is exclusive: with endId ending in 05, results
				// at order 0 to 4 are replayed.
				if (endId / 100 == ymd) {
					if (order >= endId % 100) {
						break;
					}
				}
				int machineId = pref.getInt(prefix + i + "_machine_id", 0);
				// Entries of the other game kind still advance order, so the index counts every type-1
				// entry of the hall, as countHallResults does.
				if (isPachi == MachineLocal.isSlotId(machineId)) {
					order++;
					continue;
				}
				// On the start day, results before the snapshot's index are already part of
				// startBalance and are skipped, e.g. a begin key ending in 02 starts at order 2.
				if (order >= item) {
					if (pref.getBoolean(prefix + i + "_invest_store", false)) {
						cur -= pref.getInt(prefix + i + "_invest", 0);
						// An investment never takes the balance below zero.
						if (cur < 0) {
							cur = 0;
						}
					}
					if (pref.getBoolean(prefix + i + "_recovery_store", false)) {
						cur += pref.getInt(prefix + i + "_recovery",0);
					}
				}
				order++;
			}
			// Days step from 1 to 31 in every month before rolling over, so the walk also visits
			// dates such as the 31st of a 30-day month.
			day++;
			if (day > 31) {
				day = 1;
				month++;
				if (month > 12) {
					month = 1;
					year++;
				}
			}
			int nextYmd = year * 10000 + month * 100 + day;
			if (nextYmd > endId / 100) {
				break;
			}
			// Only the first day is trimmed by the snapshot index; each later day starts at result
			// 0.
			item = 0;
		}
		return cur;
	}

	static int computeSavings(Context context, int hall, int endId,
			int itemAll, boolean isPachi) {
		SharedPreferences pref = context.getSharedPreferences( "user", Context.MODE_PRIVATE);
		// endId 0 means today, with an end index one past today's result count, so every result of
		// today is included.
		if (endId == 0) {
			Calendar now = Calendar.getInstance();
			int year = now.get(Calendar.YEAR);
			int month = now.get(Calendar.MONTH) + 1;
			int day = now.get(Calendar.DAY_OF_MONTH);
			int key = year * 10000 + month * 100 + day;
			endId = key;
			itemAll = countHallResults(context, endId, hall, -1);
			itemAll++;
		}
		// The index is capped at 99 so it fits the two digits appended to the day key.
		int itemId = itemAll > 99 ? 99 : itemAll;
		int end = endId * 100 + itemId;
		// Without a snapshot, replay starts at result 0 of the day stored in first_result.
		int begin = pref.getInt("first_result", 0);
		begin = begin * 100;
		int i = 0;
		int backup = 0;
		// Snapshots are read in index order and the scan stops at the first key past end, so the
		// last one at or before end supplies the start key and balance; this relies on snapshots
		// being saved with rising keys.
		while (pref.contains("savings" + hall + "_" + i)) {
			int m = pref.getInt("savings" + hall + "_" + i, 0);
			if (m > end) {
				break;
			}
			if (isPachi) {
				backup = pref.getInt("savings" + hall + "_" + i + "_pachi", 0);
			} else {
				backup = pref.getInt("savings" + hall + "_" + i + "_slot", 0);
			}
			begin = m;
			i++;
		}
		// begin stays 0 only when first_result is unset and no snapshot is at or before end, and
		// then the savings are 0.
		if (begin == 0) {
			return 0;
		}
		return sumRecovery(context, begin, end, hall, isPachi, backup);
	}

	public void showValueInput(int target, boolean isPachi) {
		AmountDialog dialog = new AmountDialog();
		int amount;
		// With a conversion mode set, the yen value is converted to balls or medals for entry;
		// onResult converts the entered count back to yen.
		if (isPachi) {
			if (pachiMode == 0) {
				amount = pachiValue;
			} else {
				amount = GameResult.calcPachiBalls(pachiValue,pachiMode);
			}
		} else {
			if (slotMode == 0) {
				amount = slotValue;
			} else {
				amount = GameResult.calcSlotMedals(slotValue,slotMode);
			}
		}
		dialog.setAmount(amount);
		dialog.setTitle(isPachi ? "貯玉" : "貯メダル");
		// target tells onResult which field the entered amount belongs to.
		dialog.setCallback(this,target);
		dialog.setWideAmount(true);
		dialog.show(getActivity().getSupportFragmentManager(), "");
	}

	public void showModeSelect(int target, boolean isPachi) {
		ConversionListDialog dialog = new ConversionListDialog();
		// The extras limit the list to pachinko rates or to slot rates.
		Intent intent = new Intent();
		if (isPachi) {
			intent.putExtra("pachi", true);
			intent.putExtra("slot", false);
		} else {
			intent.putExtra("pachi", false);
			intent.putExtra("slot", true);
		}
		dialog.readArguments(intent);
		dialog.setSelectListener(this, target);
		dialog.show(getActivity().getSupportFragmentManager(), "");
	}

	void setListener(OnSavedListener listener) {
		this.listener = listener;
	}

	public void refreshLabels() {
		// Uses the dialog stored by onCreateDialog, so it works only after that. In mode 0 the
		// button shows yen and the info lines are empty; otherwise it shows the converted count,
		// with the rate and the yen equivalent below.
		if (pachiMode == 0) {
			((Button) dialog.findViewById(R.id.pachi)).setText(GameResult.formatAmount(pachiValue, false));
		} else {
			((Button) dialog.findViewById(R.id.pachi)).setText(""+GameResult.calcPachiBalls(pachiValue,pachiMode));
		}
		((Button) dialog.findViewById(R.id.pachi_mode)).setText(pachiMode == 0 ? "円" : "玉");
		((TextView) dialog.findViewById(R.id.pachi_info)).setText(pachiMode == 0 ? "" : GameResult.formatRate(pachiMode));
		((TextView) dialog.findViewById(R.id.pachi_info2)).setText(pachiMode == 0 ? "" : GameResult.formatAmount(pachiValue, false)+ "円");
		if (slotMode == 0) {
			((Button) dialog.findViewById(R.id.slot)).setText(GameResult.formatAmount(slotValue, false));
		} else {
			((Button) dialog.findViewById(R.id.slot)).setText(""+GameResult.calcSlotMedals(slotValue ,slotMode));
		}
		((Button) dialog.findViewById(R.id.slot_mode)).setText(slotMode == 0 ? "円" : "枚");
		((TextView) dialog.findViewById(R.id.slot_info)).setText(slotMode == 0 ? "" : GameResult.formatRate(slotMode));
		((TextView) dialog.findViewById(R.id.slot_info2)).setText(slotMode == 0 ? "" : GameResult.formatAmount(slotValue, false)+"円");
	}

	public void saveSavings() {
		SharedPreferences pref = getActivity().getSharedPreferences( "user", Context.MODE_PRIVATE);
		int i = 0;
		// Finds the first free snapshot index for this hall.
		while (pref.contains("savings" + hall + "_" + i)) {
			i++;
		}
		if (i != 0) {
			int backupPachi = pref.getInt("savings" + hall + "_" + (i - 1) + "_pachi", 0);
			int backupSlot = pref.getInt("savings" + hall + "_" + (i - 1) + "_slot", 0);
			// Nothing is written when both values equal the latest snapshot, even if the modes
			// changed.
			if (backupPachi == pachiValue && backupSlot == slotValue) {
				return;
			}
		}
		// Each value is committed separately; the hall-level keys mirror the newest snapshot, and
		// the saved modes are what onCreateDialog restores next time.
		pref.edit().putInt("savings" + hall + "_" + i, savingsKey)
				.commit();
		pref.edit().putInt("savings" + hall + "_" + i + "_pachi", pachiValue)
				.commit();
		pref.edit().putInt("savings" + hall + "_" + i + "_slot", slotValue)
				.commit();
		pref.edit().putInt("hall" + hall + "_savings_pachi", pachiValue)
				.commit();
		pref.edit().putInt("hall" + hall + "_savings_slot", slotValue).commit();
		pref.edit().putInt("hall" + hall + "_recovery_conversion_pachi", pachiMode).commit();
		pref.edit().putInt("hall" + hall + "_recovery_conversion_slot", slotMode).commit();
	}

	public void loadFromIntent(Intent intent) {
		// onCreateDialog recomputes pachiValue and slotValue, so when the dialog is built after
		// this call only hall from these extras remains.
		hall = intent.getIntExtra("hall", 0);
		pachiValue = intent.getIntExtra("pachi", 0);
		slotValue = intent.getIntExtra("slot", 0);
	}

	@Override
	public void onResult(int amount, int target) {
		// Amounts entered in balls or medals are converted back to yen before they are stored.
		if (target == R.id.pachi) {
			if( pachiMode == 0) {
				pachiValue = amount;
			} else {
				pachiValue = GameResult.calcYen(amount,pachiMode,true);
			}
		}
		if (target == R.id.slot) {
			if( slotMode == 0) {
				slotValue = amount;
			} else {
				slotValue = GameResult.calcYen(amount,slotMode,false);
			}
		}
		// For the mode targets passed by showModeSelect, amount is taken as the new conversion
		// mode; the stored yen value stays the same and only its display changes.
		if (target == R.id.pachi_mode) {
			pachiMode = amount;
		}
		if (target == R.id.slot_mode) {
			slotMode = amount;
		}
		refreshLabels();
	}

	@Override
	public void onClick(View v) {
		// OK saves before notifying, so the listener sees the new snapshot.
		if (v.getId() == R.id.ok) {
			saveSavings();
			listener.onSaved();
			dismiss();
		}
		if (v.getId() == R.id.cancel) {
			dismiss();
		}
		if (v.getId() == R.id.pachi) {
			showValueInput(v.getId(),true);
		}
		if (v.getId() == R.id.slot) {
			showValueInput(v.getId(),false);
		}
		if (v.getId() == R.id.pachi_mode) {
			showModeSelect(v.getId(),true);
		}
		if (v.getId() == R.id.slot_mode) {
			showModeSelect(v.getId(),false);
		}
		// Runs after every click, including OK and cancel.
		AppUtils.vibrate2(getActivity());
	}
}
