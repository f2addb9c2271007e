/*
 * Lists the memos stored for one machine-list entry, newest first, and lets the user add, edit and
 * delete them. All data sits in the "user" SharedPreferences under keys built from localId:
 * "machinelist<localId>_memo" holds the next free slot number, and each slot i has "..._memo<i>"
 * for the text and "..._memo<i>_date" for a packed timestamp. Deleting removes a slot's two keys
 * without lowering the counter, so loadMemos skips the gaps. MemoEditDialog writes one slot and
 * calls back, and refreshList then reloads the shared memos list and notifies the adapter.
 */
package jp.obrorex.pachibo;
import androidx.fragment.app.DialogFragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MachineMemoListDialog extends DialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
	/**
	 * Kept so refreshList can find the list view after onCreateDialog has built it.
	 */
	Dialog dialog;
	/**
	 * The same list object backs the adapter, so loadMemos refills it in place rather than
	 * replacing it.
	 */
	public List<MemoEntry> memos = new ArrayList<MemoEntry>();
	int selectedPosition = -1;
	int longPressPosition = -1;
	/**
	 * readArguments must set this before onCreateDialog, since every key is built from it.
	 */
	int localId;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		SharedPreferences pref = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);

		dialog = new Dialog(getActivity());
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.dialog_list2);

		// タイトル行を設定
		int machineId = pref.getInt("machinelist" + localId + "_id", 0);
		String keyName = "machine" + machineId + "_name";
		String title = pref.getString(keyName, "");
		((TextView) dialog.findViewById(R.id.title)).setText("メモ - " + title);

		ListView listView = (ListView) dialog.findViewById(R.id.list);
		MemoAdapter adapter = new MemoAdapter(getActivity(), R.layout.list_cell_memo, memos);
		listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		listView.setDividerHeight(0);

		dialog.findViewById(R.id.ok).setOnClickListener(this);
		dialog.findViewById(R.id.create).setOnClickListener(this);

		// Must come after the dialog field and adapter are set, because refreshList reads both.
		refreshList();

		return dialog;
	}

	/**
	 * index is the storage slot, not the list position; date holds digits read as year, month,
	 * day, hour, minute, the form saveMemo writes.
	 */
	class MemoEntry
	{
		long date;
		String text;
		int index;
	}

	/**
	 * Sorts by date descending; on equal dates the higher slot comes first, so two memos stamped
	 * the same minute in slots 2 and 5 list slot 5 on top.
	 */
	class MemoDateComparator implements Comparator<MemoEntry>
	{
		@Override
		public int compare(MemoEntry d1, MemoEntry d2)
		{
			if (d1.date == d2.date)
				return (d1.index <= d2.index) ? 1 : -1;
			return (d1.date <= d2.date) ? 1 : -1;
		}
	}

	void loadMemos()
	{
		SharedPreferences pref = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
		memos.clear();

		// memoCount is the next free slot, not the number of live memos; with a count of 3 and
		// slot 1 deleted, only slots 0 and 2 are loaded.
		int memoCount = pref.getInt("machinelist" + localId + "_memo", 0);
		for (int i = 0; i < memoCount; i++)
			if (pref.contains("machinelist" + localId + "_memo" + i))
			{
				MemoEntry m = new MemoEntry();
				m.text = pref.getString("machinelist" + localId + "_memo" + i, "");
				m.date = pref.getLong("machinelist" + localId + "_memo" + i + "_date", 0);
				m.index = i;
				memos.add(m);
			}

		Collections.sort(memos, new MemoDateComparator());
	}

	void confirmDelete(final int selectedPosition)
	{
		final SharedPreferences pref = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);

		// ダイアログ
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// The list position is turned into a storage slot now, so the confirm button deletes the
		// memo the user picked.
		final int idx = memos.get(selectedPosition).index;
		builder.setTitle("削除");
		builder.setMessage("メモを削除します。\nよろしいですか？");
		builder.setPositiveButton("はい", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// The slot counter is left as it is, so this slot stays empty and is never reused.
				pref.edit().remove("machinelist" + localId + "_memo" + idx).commit();
				pref.edit().remove("machinelist" + localId + "_memo" + idx + "_date").commit();
				refreshList();
			}
		});
		builder.setNegativeButton("いいえ", null);
		builder.show();
	}

	/**
	 * Editor for one memo slot. The caller sets localId directly and calls readArguments before
	 * show; an index of -1 means a new memo, any other value edits that slot.
	 */
	public static class MemoEditDialog extends DialogFragment implements View.OnClickListener
	{
		Dialog dialog;

		int localId;
		int index;
		private OnMemoSavedListener listener;
		/**
		 * True for a new memo or once the text field is tapped; only then does OK write anything,
		 * and the button reads as a write label.
		 */
		boolean changed;

		public interface OnMemoSavedListener
		{
			public void onSaved();
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			SharedPreferences pref = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);

			dialog = new Dialog(getActivity());

			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.setContentView(R.layout.dialog_hall_memo);
			super.onCreate(savedInstanceState);

			String memo = "";
			// A new memo starts as changed, so OK saves it even if the text is left empty.
			if (index == -1)
			{
				changed = true;
			} else
			{
				changed = false;
				memo = pref.getString("machinelist" + localId + "_memo" + index, "");
			}

			dialog.findViewById(R.id.machine_switch).setOnClickListener(this);
			dialog.findViewById(R.id.machine).setOnClickListener(this);
			dialog.findViewById(R.id.memo).setOnClickListener(this);
			dialog.findViewById(R.id.ok).setOnClickListener(this);

			updateButtons();
			((EditText) dialog.findViewById(R.id.memo)).setText(memo);

			// 新規作成時は表示と同時にキーボードを出す
			if (index == -1)
			{

				// For a new memo the keyboard opens as soon as the dialog shows, so the user can
				// type straight away.
				dialog.setOnShowListener(new DialogInterface.OnShowListener()
				{
					@Override
					public void onShow(DialogInterface dialog)
					{
						EditText edit = (EditText) MemoEditDialog.this.dialog.findViewById(R.id.memo);
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(edit, 0);
					}
				});
			}

			dialog.show();

			return dialog;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState)
		{
			// Widens the window to 90% of the screen width, e.g. 972 px on a 1080 px display; this
			// runs after the window exists, unlike onCreateDialog.
			super.onActivityCreated(savedInstanceState);
			Dialog dialog = getDialog();
			WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
			params.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.9);
			dialog.getWindow().setAttributes(params);
		}

		void updateButtons()
		{
			// The machine controls are always hidden; only the OK label follows changed.
			dialog.findViewById(R.id.machine_switch).setVisibility(View.GONE);
			dialog.findViewById(R.id.machine_layout).setVisibility(View.GONE);
			((Button) dialog.findViewById(R.id.ok)).setText(changed ? "書き込み" : "OK");
		}

		/**
		 * A new memo takes the current counter value as its slot and bumps the counter before
		 * writing; an edit overwrites its slot and refreshes that slot's date.
		 */
		void saveMemo()
		{
			SharedPreferences pref = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
			String memo = ((EditText) dialog.findViewById(R.id.memo)).getText().toString();

			// 新規追加かどうか
			int slot = index;
			if (index == -1)
			{
				slot = pref.getInt("machinelist" + localId + "_memo", 0);
				pref.edit().putInt("machinelist" + localId + "_memo", slot + 1).commit();
			}

			// メモを保存
			pref.edit().putString("machinelist" + localId + "_memo" + slot, memo).commit();

			// 日付を記憶
			Calendar calendar = Calendar.getInstance();
			// Packs local time into one long whose decimal digits read year, month, day, hour,
			// minute, two digits each after the year; MONTH gets +1 because Calendar counts months
			// from 0.
			long today = calendar.get(Calendar.YEAR) * 100000000L + (calendar.get(Calendar.MONTH) + 1) * 1000000L + calendar.get(Calendar.DAY_OF_MONTH) * 10000L + calendar.get(Calendar.HOUR_OF_DAY) * 100L + calendar.get(Calendar.MINUTE);
			pref.edit().putLong("machinelist" + localId + "_memo" + slot + "_date", today).commit();
		}

		void setOnSavedListener(OnMemoSavedListener listener)
		{
			this.listener = listener;
		}

		public void readArguments(Intent intent)
		{
			// A missing extra gives 0, which edits slot 0 rather than creating a memo.
			index = intent.getIntExtra("index", 0);
		}

		@Override
		public void onClick(View v)
		{
			if (v.getId() == R.id.memo)
			{
				changed = true;
			}
			if (v.getId() == R.id.ok)
			{
				// Unchanged memos close without writing. openEditor always installs the listener
				// that refreshes the parent list.
				if (changed)
				{
					saveMemo();
					listener.onSaved();
				}
				dismiss();
			}
			// Runs after each click, so tapping the text field switches the OK label at once.
			updateButtons();
			AppUtils.vibrate2(getActivity());
		}

	}

	/**
	 * Reloads from preferences and redraws. It only works once onCreateDialog has set the dialog
	 * field.
	 */
	public void refreshList()
	{
		loadMemos();
		// Needs the dialog that onCreateDialog built.
		ListView listView = (ListView) dialog.findViewById(R.id.list);
		MemoAdapter memoAdapter = (MemoAdapter) listView.getAdapter();
		memoAdapter.notifyDataSetChanged();
	}

	public void readArguments(Intent intent)
	{
		// Defaults to 0 when the extra is missing, so all keys then use local id 0.
		localId = intent.getIntExtra("local_id", 0);
	}

	@Override
	public void onClick(View view)
	{
		if (view.getId() == R.id.ok)
		{
			dismiss();
		}
		if (view.getId() == R.id.create)
		{
			openEditor(-1);
		}
		AppUtils.vibrate2(getActivity());
	}

	class MemoAdapter extends ArrayAdapter<MemoEntry>
	{
		Context context;
		List<MemoEntry> items;
		int layoutRes;
		private LayoutInflater inflater;

		public MemoAdapter(Context context, int resource, List<MemoEntry> objects)
		{
			super(context, resource, objects);
			layoutRes = resource;
			items = objects;
			this.context = context;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{

			View view = convertView;
			if (view == null)
				view = inflater.inflate(layoutRes, null);
			final MemoEntry entry = items.get(position);

			// The background is reset on every call because recycled views arrive through
			// convertView.
			view.setBackgroundResource(R.xml.cell_white);

			((TextView) view.findViewById(R.id.memo)).setText(entry.text);
			((TextView) view.findViewById(R.id.date)).setText(String.format("%d/%02d/%02d %02d:%02d", (entry.date / 100000000L), (entry.date / 1000000L % 100), (entry.date / 10000L % 100), (entry.date / 100L % 100), (entry.date % 100)));

			return view;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Passes the storage slot of the tapped row, not its list position.
		openEditor(memos.get(position).index);

		AppUtils.vibrate2(getActivity());
	}

	public void openEditor(int index)
	{
		MemoEditDialog dialog = new MemoEditDialog();
		Intent intent = new Intent();
		intent.putExtra("index", index);
		dialog.localId = localId;
		dialog.setOnSavedListener(new MemoEditDialog.OnMemoSavedListener()
		{
			@Override
			public void onSaved()
			{
				refreshList();
			}
		});
		dialog.readArguments(intent);
		dialog.show(getActivity().getSupportFragmentManager(), "");
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id)
	{
		// コンテキストメニュー
		showItemMenu(position);

		AppUtils.vibrate2(getActivity());
		// Returning true consumes the long press, so onItemClick does not also fire for the same
		// touch.
		return true;
	}

	/**
	 * Choice 0 opens the editor for the memo at this position and choice 1 asks before deleting
	 * it; position is resolved against memos only when the choice is made.
	 */
	void showItemMenu(final int position)
	{
		String menuList[] =
		{ "編集", "削除" };
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("メニュー");
		builder.setItems(menuList, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// 決定
				if (which == 0)
				{
					MemoEntry me = memos.get(position);
					openEditor(me.index);
					AppUtils.vibrate2(getActivity());
				}
				if (which == 1)
					confirmDelete(position);
			}
		});
		builder.show();
	}
}
