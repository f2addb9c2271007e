/*
 * Edits one calendar event in a dialog and stores it in the "user" SharedPreferences. A caller
 * passes the day and slot index through readArguments, may register a listener with setListener,
 * then shows the fragment. onCreateDialog loads the slot's title, hall and memo when the index is
 * not -1, and wires four buttons to sub-editors. Each sub-editor writes back into the shared
 * fields and calls refreshViews to relabel the buttons. OK runs save, which writes the fields
 * under keys built from the date and index, then notifies the listener.
 */
package jp.obrorex.pachibo;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.DialogFragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the click handler for its four buttons, the result target of the date picker through
 * onResult, and the item listener of the hall list.
 */
public class EventDialog extends DialogFragment implements View.OnClickListener, DateDialog.DatePickListener, TimeDialog.OnTimeSetListener, AdapterView.OnItemClickListener {

	/**
	 * The caller implements this; after OK has saved, onResult receives 0 and the requestCode
	 * given to setListener.
	 */
	public interface OnEventSavedListener {
		void onResult(int resultCode, int requestCode);
	}

	private Context context;
	private View dialogView;
	/**
	 * Labels come from the key "hall<id>_name", so id 0 from a missing key shows an empty label.
	 */
	private int hallId;
	private String memo;
	private String title;
	// Encoded as year * 10000 + month * 100 + day
	private int date;
	/**
	 * Kept so onItemClick can dismiss the hall list after a pick.
	 */
	AlertDialog hallDialog;
	/**
	 * loadHalls fills this in slot order, and the adapter and onItemClick both read it, so list
	 * positions match indexes here.
	 */
	private List<HallItem> hallList = new ArrayList<HallItem>();
	/**
	 * Slot number under the day's keys; -1 marks a new event, which save appends at the day's
	 * count.
	 */
	private int eventIndex;
	private OnEventSavedListener listener;
	private int requestCode;
	/**
	 * The day the event was loaded from; save compares it with date to detect a move.
	 */
	private int originalDate;

	class HallItem {
		String hallName;
		int hallId;
	}

	class HallAdapter extends ArrayAdapter<HallItem> {
		private LayoutInflater inflater;

		public HallAdapter(Context context, int rid,
				List<HallItem> list) {
			super(context, rid, list);
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View p_convertView, ViewGroup parent) {
			// Reuses the recycled row when the ListView supplies one; otherwise it inflates a new
			// row.
			View convertView = p_convertView;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_cell_normal, null);
			}
			// Reads hallList directly; it is the same list showHallPicker hands to the
			// constructor.
			HallItem item = hallList.get(position);
			TextView desc = (TextView) convertView.findViewById(R.id.name);
			desc.setText(item.hallName);
			return convertView;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
		final SharedPreferences pref = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
		LayoutInflater inflater = getActivity().getLayoutInflater();

		final View dView = inflater.inflate(R.layout.dialog_event, null, false);
		dialogView = dView;
		context = getActivity();
		// Relies on context, which is set on the line just above.
		loadHalls();
		// Key example: year 5, month 3, day 7 gives "item50307_", so slot 2's title is read from
		// "item50307_2_title".
		if (eventIndex != -1) {
			int year = date / 10000;
			int month = (date / 100) % 100;
			int day = date % 100;
			String keyBase = String.format(
					"item%d%02d%02d_", year, month, day);
			title = pref.getString(keyBase + eventIndex +"_title", "");
			hallId = pref.getInt(keyBase + eventIndex +"_hall_id", 0);
			memo = pref.getString(keyBase + eventIndex +"_memo", "");
		} else {
			// hallId is not reset here, so a new event keeps whatever hallId already holds, which
			// is 0 on a fresh fragment.
			title = "";
			memo = "";
		}
		dialogBuilder.setView(dView);
		final TextView titleView = (TextView) inflater.inflate(R.layout.dialog_title, null)
				.findViewById(R.id.name);
		titleView.setText("イベント");
		dialogBuilder.setCustomTitle(titleView);
		// This is the only button, so closing the dialog any other way leaves the preferences
		// untouched.
		dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int whichButton) {
				save();
				AppUtils.vibrate2(getActivity());
				if(listener != null) {
					listener.onResult(0, requestCode);
				}
			}
		});
		final Button btnTitle = (Button) dView.findViewById(R.id.title);
		btnTitle.setOnClickListener(this);
		final Button btnDate = (Button) dView.findViewById(R.id.date);
		btnDate.setOnClickListener(this);
		final Button btnHall = (Button) dView.findViewById(R.id.hall);
		btnHall.setOnClickListener(this);
		Button btnMemo = (Button) dView.findViewById(R.id.memo);
		btnMemo.setOnClickListener(this);

		// Fills the button labels before the dialog is created.
		refreshViews();

		return dialogBuilder.create();
	}

	void loadHalls() {
		SharedPreferences pref = context.getSharedPreferences("user", Context.MODE_PRIVATE);
		hallList.clear();
		// Hall slots 1 through 599 are scanned; contains skips gaps, so only slots that exist add
		// rows.
		for (int i = 1; i < 600; i++) {
			if (pref.contains("halllist" + i + "_id")) {
				int hallId = pref.getInt("halllist" + i + "_id", 0);
				HallItem item = new HallItem();
				item.hallId = hallId;
				item.hallName = pref.getString("hall" + hallId
						+ "_name", "");
				hallList.add(item);
			}
		}
	}

	public void showDatePicker() {
		final DateDialog df = new DateDialog();
		df.setDate(date);
		// Using R.id.date as the request code lets onResult tell the picker's result apart.
		df.setResultTarget(this, R.id.date);
		df.show(getActivity().getSupportFragmentManager(), "");
	}

	public void showHallPicker() {
		final FragmentActivity activity = getActivity();
		ListView listView = new ListView(activity);
		HallAdapter adapter = new HallAdapter(activity, 0,
				hallList);
		// A transparent selector, so tapped rows get no highlight.
		listView.setSelector(new ColorDrawable(0));
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setDividerHeight(0);
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
				activity);
		dialogBuilder.setTitle("ホール");
		dialogBuilder.setView(listView);
		hallDialog = dialogBuilder.create();
		hallDialog.show();
	}

	public void showMemoEditor() {
		final FragmentActivity activity = getActivity();
		final EditText editText = new EditText(activity);
		editText.setText(memo);
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
				activity);
		dialogBuilder.setTitle("メモ");
		dialogBuilder.setView(editText);
		dialogBuilder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the OK press copies text back; cancelling the editor leaves memo
						// unchanged.
						memo = editText.getText().toString();
						refreshViews();
					}
				});
		final Dialog dialog = dialogBuilder.create();
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Asks for the soft keyboard to stay visible once the box gains focus.
				if (hasFocus) {
					dialog.getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
		dialog.show();
	}

	public void showTitleEditor() {
		final FragmentActivity activity = getActivity();
		final EditText editText = new EditText(activity);
		editText.setText(title);
		// The title box uses the plain text class; the memo box keeps the EditText default.
		editText.setInputType(InputType.TYPE_CLASS_TEXT);
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
				activity);
		dialogBuilder.setTitle("タイトル");
		dialogBuilder.setView(editText);
		dialogBuilder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						title = editText.getText().toString();
						refreshViews();
					}
				});

		final Dialog dialog = dialogBuilder.create();
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					dialog.getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
		dialog.show();
	}

	/**
	 * Rebuilds all four labels from the fields; the hall name is read again from preferences, not
	 * from hallList.
	 */
	void refreshViews() {
		SharedPreferences pref = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
		int year = date / 10000;
		int month = (date / 100) % 100;
		int day = date % 100;
		((Button)dialogView.findViewById(R.id.title)).setText(title);
		((Button)dialogView.findViewById(R.id.date)).setText(String.format("%d年%02d月%02d日", year, month, day));
		((Button)dialogView.findViewById(R.id.hall)).setText(pref.getString("hall" + hallId + "_name", ""));
		((Button)dialogView.findViewById(R.id.memo)).setText(memo);
	}

	public void save() {
		SharedPreferences pref = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
		// The date was changed: drop the entry from the original day and store it as new
		if ( ! (originalDate == date || eventIndex == -1)) {
			int oYear = originalDate / 10000;
			int oMonth = (originalDate / 100 ) % 100;
			int oDay = originalDate % 100;
			final String okeyBase = String.format("item%d%02d%02d_", oYear, oMonth, oDay);
			// Only the old slot's "_type" key is removed; its title, hall, memo and the old day's
			// count stay as they were.
			pref.edit().remove(okeyBase + eventIndex + "_type").commit();
			// Setting -1 makes the steps below append the event as a new slot on the new day.
			eventIndex = -1;
		}
		int year = date / 10000;
		int month = (date / 100) % 100;
		int day = date % 100;
		final String keyBase = String.format("item%d%02d%02d_", year, month, day);
		int index = eventIndex;
		if (index == -1) {
			// The new slot index is the day's count before the increment: count 3 gives slot 3,
			// and the stored count becomes 4.
			int count = pref.getInt(keyBase + "count", 0);
			index = count;
			pref.edit().putInt(keyBase + "count", count + 1).commit();
		}
		// Each put is committed on its own, synchronously, before the next one.
		pref.edit().putInt(keyBase + index + "_type", 3).commit();
		pref.edit().putString(keyBase + index + "_title", title).commit();
		pref.edit().putInt(keyBase + index + "_hall_id", hallId).commit();
		pref.edit().putString(keyBase + index + "_memo", memo).commit();
	}

	void setListener(OnEventSavedListener listener, int requestCode) {
		this.listener = listener;
		this.requestCode = requestCode;
	}

	public void readArguments(Intent intent) {
		int year = intent.getIntExtra("year", 0);
		int month = intent.getIntExtra("month", 0);
		int day = intent.getIntExtra("day", 0);
		// A missing "index" extra yields 0, the first slot, rather than -1.
		eventIndex = intent.getIntExtra("index", 0);
		// Must run before the dialog is built, since onCreateDialog reads date and eventIndex. Month
		// and day each take two decimal digits, so month 7 and day 9 end in ...0709.
		date = year * 10000 + month * 100 + day;
		// Keeps the loaded day so save can tell whether the date changed.
		originalDate = date;
	}

	@Override
	public void onResult(int result, int requestCode) {
		// Only the date picker's request code carries a value. result is a date in the same year *
		// 10000 + month * 100 + day form.
		if (requestCode == R.id.date) {
			date = result;
		}
		// Runs for every request code, so the labels refresh even when no value is taken.
		refreshViews();
	}

	@Override
	public void onClick(View v) {
		// The checks are separate ifs, but the ids differ, so at most one editor opens per click.
		if ( v.getId() == R.id.title) {
			showTitleEditor();
		}
		if ( v.getId() == R.id.date) {
			showDatePicker();
		}
		if ( v.getId() == R.id.hall) {
			showHallPicker();
		}
		if ( v.getId() == R.id.memo) {
			showMemoEditor();
		}
		// Vibrates on every click, including clicks that match no button.
		AppUtils.vibrate2(getActivity());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Context context = getActivity();
		SharedPreferences pref = context.getSharedPreferences("user", Context.MODE_PRIVATE);
		// position indexes hallList, because showHallPicker built the adapter on that list.
		hallId = hallList.get(position).hallId;
		String name = pref.getString("hall" + hallId + "_name", "");
		((Button)dialogView.findViewById(R.id.hall)).setText(name);
		// Closing the list here returns the user to the event dialog.
		hallDialog.dismiss();
		AppUtils.vibrate2(context);
	}


}
