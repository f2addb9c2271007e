/*
 * Shows a full-screen list of exchange-rate entries stored in the "user" SharedPreferences. It
 * runs in one of two modes: picking an entry, where the chosen value goes to a
 * ConversionSelectListener, or editing the entries. Entries live under numbered keys
 * conversion{i}_type, _value and _priority, and conversion_count is the next free index.
 * loadConversions rebuilds the in-memory conversions list from those keys, puts a fixed value-0
 * row first, filters by type and sorts by priority. Every create, edit, delete or move is written
 * to preferences first, then the list is reloaded and refreshList redraws the adapter.
 * readArguments and setSelectListener must be called before the dialog is shown.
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
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ConversionListDialog extends DialogFragment
		implements
			View.OnClickListener,
			AdapterView.OnItemClickListener,
			AdapterView.OnItemLongClickListener,
			ActionMenuDialog.OnIntItemSelectedListener,
			UpDownDialog.UpDownListener,
			AmountDialog.OnAmountSetListener {

	public interface ConversionSelectListener {
		public void onResult(int value, int requestCode);
	}

	private Dialog dialog;

	/**
	 * Set only by readArguments. showPachi and showSlot decide which types loadConversions keeps
	 * (type 0 and type 1). editMode makes a row tap open the editor instead of returning a value.
	 */
	private boolean showSlot, showPachi, editMode;
	private int targetId;
	private ConversionSelectListener selectListener;
	/**
	 * This is the same list object the adapter is built on. The value-0 row stays at index 0
	 * because it is added first with priority 0, stored priorities are never negative, and
	 * Collections.sort is stable.
	 */
	public List<Conversion> conversions = new ArrayList<Conversion>();
	/**
	 * Request code passed to AmountDialog; onResult compares against it to recognise an amount
	 * result.
	 */
	int pickerRequestId = 0;
	/**
	 * editIndex is the preference index being edited, or -1 when onResult must allocate a new one.
	 * editType is the type stored along with it.
	 */
	int editIndex = -1;
	int editType = -1;
	/**
	 * List position of the row being moved, or -1 when no move is active. While it is set, getView
	 * greys out every other row.
	 */
	int movingIndex = -1;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		Dialog dlg = new Dialog(getActivity());
		SharedPreferences prefs = getActivity().getSharedPreferences("user",
				Context.MODE_PRIVATE);
		// The eight defaults are written only once, when conversion_count has never been stored.
		if (!prefs.contains("conversion_count")) { // デフォルト値の設定
			prefs.edit().putInt("conversion_count", 8).commit();
			prefs.edit().putInt("conversion0_type", 1).commit();
			prefs.edit().putInt("conversion0_value", 2000).commit();
			prefs.edit().putInt("conversion1_type", 1).commit();
			prefs.edit().putInt("conversion1_value", 2174).commit();
			prefs.edit().putInt("conversion2_type", 1).commit();
			prefs.edit().putInt("conversion2_value", 2127).commit();
			prefs.edit().putInt("conversion3_type", 1).commit();
			prefs.edit().putInt("conversion3_value", 500).commit();
			prefs.edit().putInt("conversion4_type", 0).commit();
			prefs.edit().putInt("conversion4_value", 400).commit();
			prefs.edit().putInt("conversion5_type", 0).commit();
			prefs.edit().putInt("conversion5_value", 357).commit();
			prefs.edit().putInt("conversion6_type", 0).commit();
			prefs.edit().putInt("conversion6_value", 100).commit();
			prefs.edit().putInt("conversion7_type", 0).commit();
			prefs.edit().putInt("conversion7_value", 93).commit();
		}
		// -- 必要な項目にpriorityを付与 --
		int count = prefs.getInt("conversion_count", 0);
		// Entries without a priority get their own index, so they sort in creation order until
		// moved. This must run before loadConversions reads the priorities.
		for (int i = 0; i < count; ++i) {
			if (prefs.contains("conversion" + i + "_type")) {
				if (!prefs.contains("conversion" + i + "_priority")) {
					prefs.edit().putInt("conversion" + i + "_priority", i)
							.commit();
				}
			}
		}

		dialog = dlg;
		// Android requires requestFeature to be called before setContentView adds content.
		dlg.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dlg.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dlg.setContentView(R.layout.dialog_conversion);

		// Fills conversions before the adapter wraps the same list, so later reloads that clear
		// and refill it only need notifyDataSetChanged.
		loadConversions();

		ListView lv = (ListView) dlg.findViewById(R.id.list);
		ConversionAdapter adapter = new ConversionAdapter(getActivity(),
				R.layout.list_cell_conversion, conversions);
		lv.setSelector(new ColorDrawable(Color.TRANSPARENT));
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(this);
		lv.setOnItemLongClickListener(this);
		lv.setDividerHeight(0);
		dlg.findViewById(R.id.create).setOnClickListener(this);
		refreshList();

		return dlg;
	}

	/**
	 * Indices whose _type key was removed by confirmDelete are skipped, so gaps below
	 * conversion_count are harmless. If neither showPachi nor showSlot is set, only the value-0
	 * row remains.
	 */
	public void loadConversions() {
		SharedPreferences prefs = getActivity().getSharedPreferences("user",
				Context.MODE_PRIVATE);
		conversions.clear();

		Conversion noConversion = new Conversion();
		noConversion.type = 1;
		noConversion.value = 0;
		noConversion.priority = 0;
		noConversion.prefIndex = 0;
		conversions.add(noConversion);

		int count = prefs.getInt("conversion_count", 0);
		for (int i = 0; i < count; ++i) {
			if (prefs.contains("conversion" + i + "_type")) {
				int type = prefs.getInt("conversion" + i + "_type", 0);
				if (type == 0 && !showPachi)
					continue;
				if (type == 1 && !showSlot)
					continue;
				Conversion conversion = new Conversion();
				conversion.type = type;
				conversion.value = prefs
						.getInt("conversion" + i + "_value", 0);
				conversion.priority = prefs.getInt("conversion" + i
						+ "_priority", 0);
				conversion.prefIndex = i;
				conversions.add(conversion);
			}
		}
		Collections.sort(conversions, new PriorityComparator());
	}

	/**
	 * Removes only the _type and _value keys and leaves conversion_count unchanged, so new entries
	 * never take that index and loadConversions simply skips it. The message shows the value in
	 * hundredths, e.g. 2174 as "21.74".
	 */
	void confirmDelete(int index) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		SharedPreferences prefs = getActivity().getSharedPreferences("user",
				Context.MODE_PRIVATE);
		Conversion conversion = conversions.get(index);
		// Copied into a final local so the button callback deletes the entry that was shown, even
		// though conversions is reloaded afterwards.
		final int prefIndex = conversion.prefIndex;
		builder.setTitle("削除");
		builder.setMessage("\""
				+ String.format("%d.%02d", conversion.value / 100,
						conversion.value % 100) + "\"を削除します。\n" + "よろしいですか？");
		builder.setPositiveButton("はい", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				prefs.edit().remove("conversion" + prefIndex + "_type")
						.commit();
				prefs.edit().remove("conversion" + prefIndex + "_value")
						.commit();
				loadConversions();
				refreshList();
			}
		});
		builder.setNegativeButton("いいえ", null);
		builder.show();
	}

	/**
	 * index is the preference index to overwrite, or -1 for a new entry. Type 0 gets the 一玉 title
	 * and any other type gets 一枚. The amount comes back through onResult with pickerRequestId.
	 */
	public void openConversionEditor(int value, int index, int type) {
		AmountDialog amountPicker = new AmountDialog();
		editIndex = index;
		editType = type;
		amountPicker.setAmount(value);
		amountPicker.setTitle(type == 0 ? "一玉"
				: "一枚");
		amountPicker.setCallback(this, pickerRequestId);
		amountPicker.setWideAmount(false);
		amountPicker.setShowYen(true);
		amountPicker.show(getActivity().getSupportFragmentManager(), "");
	}

	/**
	 * The chosen option index (0 pachinko, 1 slot) reaches onResult with R.id.create as request
	 * code, and onResult then opens the amount editor for a new entry.
	 */
	public void showTypePicker() {
		ActionMenuDialog listDlg = new ActionMenuDialog();
		List<String> items = new ArrayList<String>();
		items.add("パチンコ");
		items.add("スロット");
		listDlg.setOptions(items);
		listDlg.setIntListener(this, R.id.create); // 指定のintを渡してonResultを呼ぶ
		Intent intent = new Intent();
		intent.putExtra("title", "換金率");
		listDlg.readArguments(intent);

		listDlg.show(getActivity().getSupportFragmentManager(), "");
	}

	/**
	 * Menu index 0 edits, 1 starts reordering and 2 deletes. Each acts on the row position
	 * captured in pos.
	 */
	void showItemMenu(int position) {
		final int pos = position;
		String[] mainMenuItems = {"編集", "位置変更", "削除"};

		if (pos == 0)
			return; // 0は円なので処理しない

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("メニュー");
		builder.setItems(mainMenuItems, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0 : { // 編集
					Conversion conversion = conversions.get(pos);
					openConversionEditor(conversion.value, conversion.prefIndex,
							conversion.type);
					break;
				}
				case 1 : { // 位置変更
					showPositionPicker(pos);
					break;
				}
				case 2 : { // 削除
					confirmDelete(pos);
					break;
				}
				}
			}
		});
		builder.show();
	}

	/**
	 * Setting movingIndex before refreshList makes the adapter grey out all other rows.
	 * UpDownDialog then reports each step to onPositionMoved.
	 */
	public void showPositionPicker(int position) {
		UpDownDialog upDownDlg = new UpDownDialog();
		movingIndex = position;
		upDownDlg.setListener(this, 0);
		upDownDlg.show(getActivity().getSupportFragmentManager(), "");
		refreshList();
	}

	/**
	 * Reads the dialog field, so it may only run after onCreateDialog has assigned it.
	 */
	public void refreshList() {
		ListView lv = (ListView) dialog.findViewById(R.id.list);
		ConversionAdapter adapter = (ConversionAdapter) lv.getAdapter();
		adapter.notifyDataSetChanged();
	}

	/**
	 * tid is handed back unchanged as requestCode, which lets one listener tell several targets
	 * apart.
	 */
	void setSelectListener(ConversionSelectListener listener, int tid) {
		selectListener = listener;
		targetId = tid;
	}

	/**
	 * Must run before the dialog is shown, because onCreateDialog loads the list with these flags.
	 * Any missing extra defaults to false.
	 */
	public void readArguments(Intent intent) {
		editMode = intent.getBooleanExtra("edit", false); // 編集モードか設定選択モードか
		showPachi = intent.getBooleanExtra("pachi", false);
		showSlot = intent.getBooleanExtra("slot", false);
	}

	@Override
	public void onResult(int value, int requestCode) {
		SharedPreferences prefs = getActivity().getSharedPreferences("user",
				Context.MODE_PRIVATE);
		if (requestCode == R.id.create) { // type を通知された
			// value is the option index from showTypePicker. The editor starts at 0 with index -1,
			// so the save path below creates a new entry.
			openConversionEditor(0, -1, value);
		}
		if (requestCode == pickerRequestId) { // 金額を通知された
			// A zero amount is ignored, so this path never stores an entry with value 0.
			if (value == 0)
				return;
			int count;
			if (editIndex == -1) { // 新規作成
				// A new entry takes the stored count as its index. For example, count 8 gives keys
				// conversion8_*, count becomes 9, and priority 9 sorts it after entries that still
				// have index-based priorities 0 to 7.
				editIndex = prefs.getInt("conversion_count", 0);

				// それぞれ項目に付与されたpriorityとは違い、常に値を増やし垂れ流しておく
				count = editIndex + 1;
				prefs.edit().putInt("conversion_count", count).commit();
				prefs.edit().putInt("conversion" + editIndex + "_priority", count).commit();
			}
			prefs.edit().putInt("conversion" + editIndex + "_type", editType)
					.commit();
			prefs.edit().putInt("conversion" + editIndex + "_value", value)
					.commit();
			loadConversions();
			refreshList();
		}
	}

	@Override
	public void onPositionMoved(int diff, int cid) {
		SharedPreferences prefs = getActivity().getSharedPreferences("user",
				Context.MODE_PRIVATE);

		// Targets are limited to positions 1 through size-1. For example, movingIndex 1 with diff
		// -1 is rejected and the move stays active.
		if (movingIndex + diff < 1)
			return; // 円よりトップにはいかない
		if (movingIndex + diff >= conversions.size())
			return; // 下のリストより下に行かない
		if (diff == 0) { // 真ん中の場合は終了
			movingIndex = -1;
		} else { // 前後移動
			// Swapping the two stored priorities and reloading moves the row, and movingIndex
			// follows it. For example, from 3 with diff -1 the row lands at 2 and stays
			// highlighted there.
			Conversion item1 = conversions.get(movingIndex);
			Conversion item2 = conversions.get(movingIndex + diff);
			movingIndex += diff;
			prefs.edit().putInt("conversion" + item1.prefIndex + "_priority",
					item2.priority).commit();
			prefs.edit().putInt("conversion" + item2.prefIndex + "_priority",
					item1.priority).commit();
		}

		loadConversions();
		refreshList();
	}
	/**
	 * type 0 is pachinko and type 1 is slot. value is in hundredths and is shown as value/100 with
	 * two decimals. prefIndex is the i in the conversion{i}_ keys.
	 */
	class Conversion {
		int type;
		int value;
		int priority;
		int prefIndex;
	}

	/**
	 * Sorts in ascending order of priority.
	 */
	class PriorityComparator implements Comparator<Conversion> {
		@Override
		public int compare(Conversion object1, Conversion object2) {
			return object1.priority - object2.priority;
		}
	}
	class ConversionAdapter extends ArrayAdapter<Conversion> {
		List<Conversion> items;
		private LayoutInflater inflater;
		int layoutRes;
		Context context;

		public ConversionAdapter(Context context, int textViewResourceId,
				List<Conversion> objects) {
			super(context, textViewResourceId, objects);
			layoutRes = textViewResourceId;
			items = objects;
			this.context = context;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Rounds to the nearest pixel. For example, at density 2.625, 10 dp gives 26.25 + 0.5 =
		 * 26.75, which truncates to 26.
		 */
		int toPx(int dp) {
			DisplayMetrics metrics = context.getResources()
					.getDisplayMetrics();
			return (int) (dp * metrics.density + 0.5f);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;

			// Recycled rows keep their old background and texts, so each branch below sets the
			// background, padding and both texts again.
			if (convertView != null) {
				view = convertView;
			} else {
				// 新しくビューを作る
				view = inflater.inflate(layoutRes, null);
			}

			TextView text1 = null;
			Conversion item = items.get(position);
			if (item.value == 0) { // 円は区別する
				view.findViewById(R.id.root)
						.setBackgroundResource(R.xml.cell_white);
				view.findViewById(R.id.root).setPadding(toPx(10), toPx(10),
						toPx(10), toPx(10));
				((TextView) view.findViewById(R.id.name)).setText("円");
				((TextView) view.findViewById(R.id.comment)).setText("");
			} else {
				// During a move only the moving row stays white; when no move is active every row
				// is white.
				view.findViewById(R.id.root).setBackgroundResource(
						movingIndex == -1 || position == movingIndex
								? R.xml.cell_white
								: R.xml.cell_gray);
				view.findViewById(R.id.root).setPadding(toPx(10), toPx(10),
						toPx(10), toPx(10));
				((TextView) view.findViewById(R.id.name)).setText(String.format(
						"%d.%02d", item.value / 100, item.value % 100));

				if (item.type != 0) { // スロットの場合
					// Tokens per 1,000 yen by integer division, e.g. 2000 gives 50. For 2174 and
					// 1961 integer division would give 45 and 50, so they are set to 46 and 51
					// instead.
					int rate = 100000 / item.value;
					if (item.value == 2174)
						rate = 46;
					if (item.value == 1961)
						rate = 51;
					text1 = (TextView) view.findViewById(R.id.comment);
					text1.setText("1,000円=" + rate + "枚");
				} else { // パチンコの場合
					// Balls per 100 yen by integer division, e.g. 400 gives 25. For 363 and 364
					// one decimal is shown instead, and both print 27.5 (from 27.55 and 27.47).
					int rate = 10000 / item.value;
					if (item.value == 363 || item.value == 364) { // 27.5
						text1 = (TextView) view.findViewById(R.id.comment);
						text1.setText(String.format("100円=%.1f玉",
								10000.0f / item.value));
					} else {
						text1 = (TextView) view.findViewById(R.id.comment);
						text1.setText("100円=" + rate + "玉");
					}
				}
			}

			return view;
		}
	}

	@Override
	public void onClick(View v) {
		// Only the create button is registered with this listener. The vibration runs on every
		// click.
		if (v.getId() == R.id.create) {
			showTypePicker();
		}
		AppUtils.vibrate2(getActivity());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// In select mode, position 0 is the value-0 row, so picking it reports 0 to the listener
		// with targetId before the dialog closes.
		Conversion conversion = conversions.get(position);
		if (editMode) { // 編集モードのみボタン動作可能
			if (position == 0)
				return; // 編集モードの場合は0は選択されても困る
			openConversionEditor(conversion.value, conversion.prefIndex,
					conversion.type);
		} else {
			if (selectListener != null)
				selectListener.onResult(conversion.value, targetId);
			AppUtils.vibrate2(getActivity());
			dismiss();
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Returning true consumes the long press, so the ListView does not also fire onItemClick.
		showItemMenu(position);
		AppUtils.vibrate2(getActivity());
		return true;
	}

}
