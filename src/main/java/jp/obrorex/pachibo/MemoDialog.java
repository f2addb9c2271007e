/*
 * Shows a full-screen list of one hall's memos and lets the user add, edit or delete them. All
 * data lives in the "user" SharedPreferences. loadMemos reads every numbered slot still present
 * into the memos list, newest first, and MemoAdapter draws each entry with its packed date and
 * machine name. Tapping a row, or the create button with index -1, opens MemoEditDialog.
 * MemoEditDialog writes the slot and calls back onMemoSaved, which makes refreshList reload.
 * Deleting removes a slot's keys but never lowers the slot count, so slot numbers stay stable.
 */
package jp.obrorex.pachibo;
import androidx.fragment.app.DialogFragment;

import android.app.Activity;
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

/**
 * Memo list for one hall. Memos live in the "user" preferences under
 * "halllist<localId>_memo<slot>", with "_date" and "_machine" suffixes. "halllist<localId>_memo"
 * holds the slot count.
 */
public class MemoDialog extends DialogFragment 
                           implements View.OnClickListener,
                                      AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
                                      ActionMenuDialog.OnIntItemSelectedListener {

	/**
	 * Built in onCreateDialog; refreshList finds the ListView through it, so it needs
	 * onCreateDialog to have run.
	 */
	private Dialog dialog;

	//----- メンバ変数 ------------------------------------------------------------

	public List<MemoEntry> memos = new ArrayList<MemoEntry>();
	/**
	 * Hall key from the "local_id" extra; it forms the "halllist<localId>" prefix of every memo
	 * key.
	 */
	private int localId;
	int pendingMemoIndex = -1;
	int pendingMachineId = -1;

	//----- クラス ----------------------------------------------------------------

	class MemoEntry {
		/**
		 * Preference slot number, not the list position; edit and delete must use this.
		 */
		int index;
		String memo;
		/**
		 * Packed as yyyyMMddHHmm, e.g. 202403151230 for 2024-03-15 12:30.
		 */
		long date;
		/**
		 * 0 means no machine; the name lookup then finds "machine0_name", or the empty default.
		 */
		int machineId;
	}

	/**
	 * Orders newer dates first and, for equal dates, the higher slot first. For example,
	 * 202401021530 against 202401011200 returns -1, so the first entry sorts ahead.
	 */
	class MemoComparator implements Comparator<MemoEntry>
	{
		public int compare(MemoEntry item1, MemoEntry item2)
		{
			if (item1.date == item2.date) {
				return item1.index <= item2.index ? 1 : -1;
			}
			else {
				return item1.date <= item2.date ? 1 : -1;
			}
		}
	}

	class MemoAdapter extends ArrayAdapter<MemoEntry>
	{
		int layoutId;
		List<MemoEntry> memos;
		private LayoutInflater inflater;
		Context context;

		public MemoAdapter(Context context, int layoutId, List<MemoEntry> memos)
		{
			super(context, layoutId, memos);

			this.layoutId = layoutId;
			this.memos = memos;
			this.context = context;
			this.inflater = 
				(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Reuses the recycled row when given one. The date is unpacked by division: 202403151230
		 * gives 2024, 03, 15, 12 and 30, shown as "2024/03/15 12:30".
		 */
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			SharedPreferences prefs = context.getSharedPreferences("user", Context.MODE_PRIVATE);

			View words_view = convertView; 
			if (convertView == null) { 
				words_view = inflater.inflate(layoutId, null); 
			} 

			MemoEntry memo = memos.get(position);
			words_view.setBackgroundResource(R.xml.cell_white);
			((TextView)words_view.findViewById(R.id.memo)).setText(memo.memo);

			((TextView)words_view.findViewById(R.id.date)).setText(
					String.format("%d/%02d/%02d %02d:%02d", 
						memo.date / 100000000,
						(memo.date / 1000000) % 100,
						(memo.date / 10000) % 100,
						(memo.date / 100) % 100,
						memo.date % 100));

			String name = prefs.getString("machine" + memo.machineId + "_name", "");
			((TextView)words_view.findViewById(R.id.machine)).setText(name);

			return words_view; 
		}
	}

	//----- メソッド --------------------------------------------------------------

	/**
	 * ダイアログの初期化.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The header takes the hall's name via "halllist<localId>_id", which points at a
		// "hall<id>_name" key.
		final SharedPreferences prefs = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
		// Title bar off, full screen, and a transparent window so only the layout's own background
		// shows.
		dialog = new Dialog(getActivity());
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.dialog_list2);

		// ヘッダを設定する.
		String hall_name = prefs.getString("hall" + prefs.getInt("halllist" + localId + "_id", 0) + "_name", "");
		((TextView)dialog.findViewById(R.id.title)).setText("メモ - " + hall_name);

		//--- リストビューの設定

		// メモ一覧のリストビュー
		final ListView lv = (ListView)dialog.findViewById(R.id.list);
		// The adapter holds the same memos list that loadMemos refills in place, so refreshList
		// only has to notify it.
		final MemoAdapter adp = new MemoAdapter(getActivity(), R.layout.list_cell_memo, memos);
		lv.setSelector(new ColorDrawable(Color.TRANSPARENT));
		lv.setAdapter(adp);
		lv.setOnItemClickListener(this);
		lv.setOnItemLongClickListener(this);
		lv.setDividerHeight(0);

		//--- ボタンの設定

		dialog.findViewById(R.id.ok).setOnClickListener(this);
		dialog.findViewById(R.id.create).setOnClickListener(this);

		//--- コンテンツを設定する

		refreshList();

		// readArguments must have run first, or localId is 0.
		return this.dialog;
	}

	//----- メモ関係 --------------------------------------------------------------

	/**
	 * メモをプリファレンスからロードします。
	 */
	void loadMemos()
	{
		SharedPreferences prefs = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);

		// Slots run from 0 up to the stored count; deleted slots fail the contains check and are
		// skipped. A missing count gives an empty list.
		memos.clear();
		int mc = prefs.getInt("halllist" + localId + "_memo", 0);
		for (int i = 0; i < mc; i++) {
			if (prefs.contains("halllist" + localId + "_memo" + i)) {
				MemoEntry entry = new MemoEntry();
				entry.memo = prefs.getString("halllist" + localId + "_memo" + i, "");
				entry.date = prefs.getLong("halllist" + localId + "_memo" + i + "_date", 0);
				entry.machineId = prefs.getInt("halllist" + localId + "_memo" + i + "_machine", 0);
				entry.index = i;
				memos.add(entry);
			}
		}
		Collections.sort(memos, new MemoComparator());
	}

	/**
	 * メモを削除します
	 */
	void deleteMemo(final int position)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		final SharedPreferences prefs = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
		// The slot is taken now, because position refers to the sorted list as it was when shown.
		final int index = memos.get(position).index;
		builder.setTitle("削除");
		builder.setMessage("メモを削除します。\nよろしいですか？");
		builder.setPositiveButton("はい", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Only the slot's three keys go; the count stays, so other memos keep their slot
				// numbers.
				prefs.edit().remove("halllist" + localId + "_memo" + index).commit();
				prefs.edit().remove("halllist" + localId + "_memo" + index + "_date").commit();
				prefs.edit().remove("halllist" + localId + "_memo" + index + "_machine").commit();
				refreshList();
			}
		});
		builder.setNegativeButton("いいえ", null);
		builder.show();
	}

	/**
	 * メモを編集します。
	 * @param position メモのインデックス
	 */
	public void editMemo(int position)
	{
		// The argument is a stored slot index, not a list position; callers pass entry.index, or
		// -1 for a new memo.
		MemoEditDialog dialog = new MemoEditDialog();
		Intent intent = new Intent();
		dialog.localId = localId;
		dialog.setListener(new MemoEditDialog.OnMemoChangedListener() {
			public void onMemoSaved()
			{
				refreshList();
			}
		});
		// MemoEditDialog.readArguments reads this "index" extra, defaulting to 0 when it is
		// absent.
		intent.putExtra("index", position);
		dialog.readArguments(intent);
		dialog.show(getActivity().getSupportFragmentManager(), "");
	}

	/**
	 * メモのメニューを表示します。
	 */
	void showMemoMenu(final int position)
	{
		String[] items = new String[]{"編集","削除"};
		AlertDialog.Builder builder1;
		builder1 = new AlertDialog.Builder(getActivity());
		builder1.setTitle("メニュー");
		builder1.setItems(items, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				switch (which) {
					case 0:
						{
							// The edit path converts the list position to a slot here, while
							// deleteMemo takes the position and converts it itself.
							MemoEntry entry = memos.get(position);
							editMemo(entry.index);
							AppUtils.vibrate2(getActivity());
						}
						break;
					case 1:
						deleteMemo(position);
						break;
				}
			}
		});
		builder1.show();
	}

	/**
	 * リストの表示内容を設定します。
	 */
	public void refreshList()
	{
		// Reloads from preferences first, so the adapter shows the current stored state.
		loadMemos();

		final ListView lv = (ListView)dialog.findViewById(R.id.list);
		MemoAdapter adp = (MemoAdapter)lv.getAdapter();
		adp.notifyDataSetChanged();
	}

	//----- トランザクション関係 --------------------------------------------------

	/**
	 * 引数を読み込みます。
	 * @param intent 引数
	 */
	public void readArguments(Intent intent)
	{
		localId = intent.getIntExtra("local_id", 0);
	}

	/**
	 * 結果の通知を受け取ります。
	 */
	@Override
	public void onResult(int what, int group)
	{ }


	//----- GUI関係 --------------------------------------------------------------

	/**
	 * ViewのOnClickListenerイベントを受信します。
	 */
	public void onClick(View v)
	{
		// Both ids are tested separately, and every click vibrates whichever button it was.
		if (v.getId() == R.id.ok) {
			dismiss();
		}
		if (v.getId() == R.id.create) {
			editMemo(-1);
		}
		AppUtils.vibrate2(getActivity());
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		int memo_index = memos.get(position).index;
		editMemo(memo_index);
		AppUtils.vibrate2(getActivity());
	}

	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		showMemoMenu(position);
		AppUtils.vibrate2(getActivity());
		return true;
	}

	/**
	 * メモの編集ダイアログ.
	 */
	public static class MemoEditDialog extends DialogFragment
		implements View.OnClickListener
	{
		/**
		 * Set directly by MemoDialog.editMemo before show, not through arguments.
		 */
		int localId;
		int machineId;
		/**
		 * Slot being edited, or -1 for a new memo.
		 */
		int memoIndex;
		/**
		 * Decides whether OK writes and calls the listener, and sets the button label.
		 */
		boolean changed;
		/**
		 * Whether the machine row is shown; when collapsed, saveMemo stores machine 0.
		 */
		boolean machineExpanded;
		Dialog dialog;

		//----- イベントリスナ ----------------------------------------------------

		private OnMemoChangedListener listener;

		public static interface OnMemoChangedListener {
			void onMemoSaved();
		}

		//----- ダイアログ生成 ----------------------------------------------------

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			SharedPreferences prefs = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);

			dialog = new Dialog(getActivity());
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.setContentView(R.layout.dialog_hall_memo);
			onCreate(savedInstanceState);

			String memo = "";

			// A new memo starts as changed, so OK saves it even if nothing was typed. An existing
			// memo opens with its machine row expanded only when it has a machine.
			if (memoIndex == -1) {
				machineId = 0;
				machineExpanded = false;
				changed = true;
			}
			else {
				memo = prefs.getString("halllist" + localId + "_memo" + memoIndex, "");
				machineId = prefs.getInt("halllist" + localId + "_memo" + memoIndex + "_machine", 0);
				machineExpanded = (machineId == 0) ? false : true;
				changed = false;
			}

			dialog.findViewById(R.id.machine_switch).setOnClickListener(this);
			dialog.findViewById(R.id.machine).setOnClickListener(this);
			dialog.findViewById(R.id.memo).setOnClickListener(this);
			dialog.findViewById(R.id.ok).setOnClickListener(this);

			refreshViews();

			((EditText)dialog.findViewById(R.id.memo)).setText(memo);

			// Only new memos raise the soft keyboard, and only once the dialog is on screen.
			if (memoIndex == -1) {
				dialog.setOnShowListener(new DialogInterface.OnShowListener()
				{
					public void onShow(DialogInterface di)
					{
						EditText editText = (EditText)dialog.findViewById(R.id.memo);
						InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(editText, 0);
					}
				});
			}

			dialog.show();

			return dialog;
		}

		/**
		 * 機種を選択します。
		 */
		void pickMachine()
		{
			// Opens MachineLocal in this package. Its result returns to onActivityResult under request code 0.
			Intent intent = new Intent();
			intent.setClassName(getActivity().getPackageName(), getClass().getPackage().getName() + ".MachineLocal");
			intent.putExtra("result", 1);
			startActivityForResult(intent, 0);
		}

		/**
		 * メモ編集画面を更新します。
		 */
		void refreshViews()
		{
			// Applies the current fields to the views; it is called after every click and after a
			// machine is picked.
			SharedPreferences prefs = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
			String machine_name = prefs.getString("machine" + machineId + "_name", "");
			((TextView)dialog.findViewById(R.id.machine)).setText(machine_name);
			((Button)dialog.findViewById(R.id.machine_switch)).setText(machineExpanded ? "-機種" : "+機種");
			dialog.findViewById(R.id.machine_layout).setVisibility(machineExpanded ? View.VISIBLE : View.GONE);
			((Button)dialog.findViewById(R.id.ok)).setText(changed ? "書き込み" : "OK");
		}

		/**
		 * 編集結果を保存します。
		 */
		void saveMemo()
		{
			SharedPreferences prefs = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
			String memo = ((EditText)dialog.findViewById(R.id.memo)).getText().toString();
			// A new memo takes the slot equal to the current count, then raises the count: a count
			// of 3 writes slot 3 and stores 4. Deleted slots are not reused.
			int mc = memoIndex;
			if (memoIndex == -1) {
				mc = prefs.getInt("halllist" + localId + "_memo", 0);
				prefs.edit().putInt("halllist" + localId + "_memo", mc + 1).commit();
			}
			prefs.edit().putString("halllist" + localId + "_memo" + mc, memo).commit();
			if (!machineExpanded) {
				machineId = 0;
			}
			prefs.edit().putInt("halllist" + localId + "_memo" + mc + "_machine", machineId).commit();

			// 現在日時の設定
			Calendar calendar = Calendar.getInstance();
			// Calendar.MONTH is zero-based, hence the +1. Using long matters because the packed
			// value, about 2.0e11, exceeds int range. For example, 2024-03-15 12:30 gives
			// 202403151230.
			long date = 
				((long)calendar.get(Calendar.YEAR) * 100000000L) +
				((long)(calendar.get(Calendar.MONTH) + 1) * 1000000L) +
				((long)calendar.get(Calendar.DAY_OF_MONTH) * 10000L) +
				((long)calendar.get(Calendar.HOUR_OF_DAY) * 100L) +
				((long)calendar.get(Calendar.MINUTE));
			prefs.edit().putLong("halllist" + localId + "_memo" + mc + "_date", date).commit();
		}

		//----- メソッド ----------------------------------------------------------

		void setListener(OnMemoChangedListener listener)
		{
			this.listener = listener;
		}

		public void readArguments(Intent intent)
		{
			// Without an "index" extra this is 0, which means the existing slot 0, not a new memo.
			memoIndex = intent.getIntExtra("index", 0);
		}

		//----- イベントハンドラ ----------------------------------------------------

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			Dialog dialog = getDialog();
			WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
			// Makes the dialog 90% of the screen width, e.g. 972 px on a 1080 px display.
			params.width = (int)(getResources().getDisplayMetrics().widthPixels * 0.9);
			dialog.getWindow().setAttributes(params);
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data)
		{
			super.onActivityResult(requestCode, resultCode, data);

			// The machine is taken only from an OK result for request 0, but the views are
			// refreshed in any case.
			if (data != null) {
				Bundle extras = data.getExtras();
				if (resultCode == Activity.RESULT_OK && requestCode == 0) {
					machineId = extras.getInt("machine");
				}
			}

			refreshViews();
		}

		public void onClick(View v)
		{
			// Tapping the memo field counts as a change, so OK will write.
			if (v.getId() == R.id.memo) {
				changed = true;
			}
			if (v.getId() == R.id.machine_switch) {
				machineExpanded = !machineExpanded;
				changed = true;
			}
			if (v.getId() == R.id.machine) {
				pickMachine();
				changed = true;
			}
			// The listener is called without a check, so setListener must run before the user can
			// press OK on a changed memo.
			if (v.getId() == R.id.ok) {
				if (changed) {
					saveMemo();
					listener.onMemoSaved();
				}
				dismiss();
			}
			refreshViews();
			AppUtils.vibrate2(getActivity());
		}
	}
}
