/*
 * Shows the halls kept in the "user" preferences file and lets the user pick, create, rename,
 * delete or annotate them. The list lives in numbered slots 1 to 599 under "halllist<slot>_..."
 * keys, while each hall's name, address and savings live under "hall<id>_..." keys. loadHalls
 * reads every occupied slot into halls and builds two index lists, dateOrder and countOrder, which
 * the two pager pages show through HallListAdapter. After each edit the code calls loadHalls and
 * then refreshLists so both pages redraw. When started with the "result" extra set to 1, tapping a
 * hall returns its ID to the caller instead of opening the item menu.
 */
package jp.obrorex.pachibo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class HallLocal extends FragmentActivity implements View.OnClickListener, ActionMenuDialog.OnIntItemSelectedListener {

	/**
	 * One entry per occupied slot, in slot order. dateOrder and countOrder hold indices into
	 * halls, not entries, so all three lists must be rebuilt together, as loadHalls does.
	 */
	public List <HallEntry> halls = new ArrayList <HallEntry> ();
	public List <Integer> dateOrder = new ArrayList <Integer> ();
	public List <Integer> countOrder = new ArrayList <Integer> ();
	/**
	 * Assigned to this at the start of onCreate, before loadHalls, the pager adapter or any dialog
	 * reads it.
	 */
	private Context context;
	/**
	 * Pager position of the visible page: 0 is the list sorted by date, 1 the list sorted by visit
	 * count.
	 */
	private int tabIndex = 0;
	/**
	 * Copied from the launching intent's "result" extra. A value of 1 makes a tap on a hall finish
	 * the activity with that hall's ID.
	 */
	private int resultMode = 0;

	/**
	 * Snapshot that loadHalls builds from preferences. Changing a field here writes nothing back,
	 * so edits go to preferences and are followed by a reload.
	 */
	class HallEntry {
		/**
		 * localId is the slot number from 1 to 599 and picks the "halllist" keys. hallId picks the
		 * "hall<id>" keys. IDs of 500000 and up come from the local counter.
		 */
		int localId; // ホールリストの番号
		int hallId; // ホールID
		int visitCount;
		long lastVisited;
		String name;
		String address;
		int pachiSavings;
		int slotSavings;
	}

	//--------------------------------------------------------------------------
	// サーバと接続されていない店を作成

	static int allocateHallId(Context context, String name) {
		// The counter starts at 500000 and id+1 is stored before registration, so the next call
		// gets a new ID. For example, the first call returns 500000 and leaves 500001 stored.
		SharedPreferences preferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
		int id = preferences.getInt("hall_user_id", 500000);
		preferences.edit().putInt("hall_user_id", id + 1).commit();
		registerHall(context, id, name, "");

		return id;
	}

	//--------------------------------------------------------------------------

	static void registerHall(Context context, int id, String name, String address) {
		// Searches slots 1 to 599 for the ID. If the loop finds no match it ends with i at 600,
		// and the lowest free slot is claimed with the current time as its date. If the list is
		// full, only a toast is shown.
		SharedPreferences preferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
		// 同じデータが既にあるかチェック
		int i;
		for (i = 1; i < 600; i++)
			if (preferences.getInt("halllist" + i + "_id", 0) == id) break;
		if (i == 600) {
			int index = findFreeSlot(context);
			if (index != 0) {
				preferences.edit().putInt("halllist" + index + "_id", id)
						.commit();
				preferences.edit()
						.putLong("halllist" + index + "_date", System.currentTimeMillis())
						.commit();
			} else
				AppUtils.showLongToast(context,
					"登録最大数になっているためホールリストに追加できませんでした。\nホールリストから削除しても収支に記載したホールは消えませんので\n使用していないホールを削除してみてください。");
		}
		// The name and address are written whether or not a slot was found or claimed, so
		// registering an existing ID again just renames it.
		preferences.edit().putString("hall" + id + "_name", name).commit();
		preferences.edit().putString("hall" + id + "_address", address).commit();
	}

	//--------------------------------------------------------------------------

	static int findFreeSlot(Context context) {
		// Returns the lowest slot with no "_id" key. 0 signals a full list, since slot numbering
		// starts at 1.
		SharedPreferences preferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
		for (int i = 1; i < 600; i++)
			if (!preferences.contains("halllist" + i + "_id"))
				return i;
		return 0;
	}

	////////////////////////////////////////////////////////////////////////////
	// 収支に訪問記録

	static void recordVisit(Context context, int id) {
		// Empty slots read as -1 here. The first slot holding the ID gets the current time and one
		// more visit. An ID that is in no slot changes nothing.
		SharedPreferences preferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
		for (int i = 1; i < 600; i++)
			if (preferences.getInt("halllist" + i + "_id", -1) == id) {
				preferences.edit()
					.putLong("halllist" + i + "_date", System.currentTimeMillis())
					.commit();
				// For example, a stored count of 3 becomes 4. This count is the key that
				// CountComparator sorts by.
				int count = preferences.getInt("halllist" + i + "_count", 0) + 1;
				preferences.edit().putInt("halllist" + i + "_count", count).commit();
				break;
			}
	}

	//--------------------------------------------------------------------------
	// 新規作成ダイアログ

	public void showCreateDialog() {
		// Builds a one-line text prompt. Only a non-empty name reaches createHall.
		final EditText editView = new EditText(this);
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		editView.setInputType(InputType.TYPE_CLASS_TEXT);
		builder.setTitle("新規作成");
		builder.setMessage("ホール名を入力してください。");
		builder.setView(editView);

		// 作成ボタンが押された場合
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// An empty name only shows a toast. The dialog still closes, because the positive
				// button dismisses it.
				String str = editView.getText().toString();
				if (str.length() == 0)
					AppUtils.showShortToast(context, "名前がないホールを作成出来ません。");
				else {
					// Newlines become "_", so "A\nB" is stored as "A_B" and the name stays on one
					// line.
					str = str.replaceAll("\n", "_");
					createHall(str);
				}
			}
		});

		// キャンセルボタンが押された場合
		builder.setNegativeButton("キャンセル", null);

		// 入力欄にフォーカスが来たらキーボードを表示
		final AlertDialog dialog = builder.create();
		// The soft keyboard is forced visible once the text field takes focus, so typing can start
		// at once.
		editView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus)
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			}
		});
		dialog.show();
	}

	//--------------------------------------------------------------------------

	public void createHall(String name) {
		// サーバーに依頼
		SharedPreferences preferences = getSharedPreferences("user", Context.MODE_PRIVATE);
		// Takes the next local ID the same way allocateHallId does, by reading "hall_user_id" and
		// storing id+1.
		int id = preferences.getInt("hall_user_id", 500000);
		preferences.edit().putInt("hall_user_id", id + 1).commit();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// The "hall_database" value from the default preferences goes to postForm as a string in
		// its last argument.
		int databaseUses = pref.getInt("hall_database", 0);

		// The slot and name are stored before the request is posted and before the activity
		// finishes.
		registerHall(context, id, name, "");

		// Only the copy sent to the server has "%" turned into the full-width sign. registerHall
		// has already stored the name as typed. The name is percent-encoded but for its spaces,
		// which HttpPoster turns into "_".
		name = name.replaceAll("%", "％");
		String url = ServerUrls.getBaseUrl(
				context) + "?mode=create_hall&id=" + id + "&did=" + AppUtils.getDeviceId(context) + "&ver=" + AppUtils.getAppVersion(
						context) + "&name=" + Uri.encode(name, " 　");
		HttpPoster.postForm(null, null, 0, 0, url, "", "" + databaseUses);
		// The new hall's ID is returned to the caller even when resultMode is 0, and this screen
		// closes.
		finishWithHall(id);
	}

	//--------------------------------------------------------------------------

	void loadHalls() {
		SharedPreferences preferences = getSharedPreferences("user", Context.MODE_PRIVATE);
		halls.clear();
		dateOrder.clear();
		countOrder.clear();
		// n is the halls index of the next entry. Both order lists start as 0..n-1 and are then
		// sorted separately.
		int n = 0;
		boolean showResults = false;
		for (int i = 1; i < 600; i++) {
			if (!preferences.contains("halllist" + i + "_id")) continue;
			int id = preferences.getInt("halllist" + i + "_id", 0);
			HallEntry hall = new HallEntry();
			hall.localId = i;
			hall.hallId = id;
			hall.lastVisited = preferences.getLong("halllist" + i + "_date", 0);
			hall.visitCount = preferences.getInt("halllist" + i + "_count", 0);
			hall.name = preferences.getString("hall" + id + "_name", "");
			hall.address = preferences.getString("hall" + id + "_address", "");
			// Savings missing from preferences are computed once, with true for pachi and false
			// for slot, and stored. Later loads only read them.
			if (!preferences.contains("hall" + id + "_savings_pachi"))
				preferences.edit().putInt("hall" + id + "_savings_pachi",
					SavingsDialog.computeSavings(this, id, 0, 0, true)).commit();
			if (!preferences.contains("hall" + id + "_savings_slot"))
				preferences.edit().putInt("hall" + id + "_savings_slot",
					SavingsDialog.computeSavings(this, id, 0, 0, false)).commit();
			hall.pachiSavings = preferences.getInt("hall" + id + "_savings_pachi", 0);
			hall.slotSavings = preferences.getInt("hall" + id + "_savings_slot", 0);
			// The savings header is shown if any hall has non-zero pachi or slot savings.
			if (hall.pachiSavings != 0 || hall.slotSavings != 0) showResults = true;

			// 表示リストに追加
			halls.add(hall);
			dateOrder.add(n);
			countOrder.add(n);
			n++;
		}

		// If a sort throws, the exception is ignored and that list keeps whatever order it had at
		// that point.
		try {
			Collections.sort(dateOrder, new DateComparator());
			Collections.sort(countOrder, new CountComparator());
		} catch (Exception ex) {
		}

		findViewById(R.id.savings).setVisibility(showResults ? View.VISIBLE : View.GONE);
		// The hint balloons are only hidden here. An empty list leaves their visibility as it was.
		if (halls.size() != 0) { // 登録ホールがあれば吹き出しを隠す
			findViewById(R.id.balloon0).setVisibility(View.GONE);
			findViewById(R.id.balloon1).setVisibility(View.GONE);
		}
	}

	//--------------------------------------------------------------------------

	class HallListAdapter extends ArrayAdapter <Integer> {

		/**
		 * items is the dateOrder or countOrder list passed in, and each element is an index into
		 * halls.
		 */
		int layoutId;
		List <Integer> items;
		private LayoutInflater layoutInflater;

		public HallListAdapter(Context context, int textViewResourceId, List <Integer> objects) {
			super(context, textViewResourceId, objects);
			layoutId = textViewResourceId;
			items = objects;
			layoutInflater = (LayoutInflater) context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			// Reuses the recycled row when one is given and inflates the cell layout only
			// otherwise.
			if (convertView != null) view = convertView;
			else view = layoutInflater.inflate(layoutId, null);
			// Maps a row through the order list to an entry. For example, if dateOrder.get(0) is
			// 3, the top row shows halls.get(3).
			HallEntry hall = halls.get(items.get(position));
			((TextView) view.findViewById(R.id.name)).setText(hall.name);
			((TextView) view.findViewById(R.id.address)).setText(hall.address);
			TextView textView = (TextView) view.findViewById(R.id.savings_pachi);
			int money = hall.pachiSavings;
			// A zero amount shows as blank rather than a formatted zero.
			textView.setText((money != 0) ? GameResult.formatAmount(money, false) : "");
			textView = (TextView) view.findViewById(R.id.savings_slot);
			money = hall.slotSavings;
			textView.setText((money != 0) ? GameResult.formatAmount(money, false) : "");

			Button button = (Button) view.findViewById(R.id.near);
			// Halls with IDs from the local counter get no "near" button. Other rows store the
			// hall ID in the button's tag for the click handler.
			if (hall.hallId >= 500000) button.setVisibility(View.GONE);
			else {
				button.setTag(hall.hallId);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The name is read from preferences at click time, so a rename is picked
						// up without rebuilding the row.
						SharedPreferences preferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
						int hallId = (Integer) v.getTag();
						String hallName = preferences.getString("hall" + hallId + "_name", "");
						startNearSearch(hallId, hallName);
					}
				});
			}
			return view;
		}
	}

	/**
	 * Supplies the two list pages and handles taps and long presses on their rows. The activity
	 * argument is ignored.
	 */
	class HallPagerAdapter extends PagerAdapter implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

		public HallPagerAdapter(Activity activity) {
		}

		@Override // アイテム数を取得
		public int getCount() {
			// Page 0 shows dateOrder and page 1 shows countOrder.
			return 2;
		}

		@Override // 
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is the ListView itself, as returned by instantiateItem.
			return view.equals(object);
		}

		@Override //(破棄時）
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override //（生成時）
		public Object instantiateItem(View container, int position) {

			// Builds a new ListView for the page. Tagging it with the position lets refreshLists
			// find it later with findViewWithTag.
			ListView listView = new ListView(context);
			List <Integer> order = null;
			if (position == 0) order = dateOrder;
			if (position == 1) order = countOrder;
			HallListAdapter adapter = new HallListAdapter(context, R.layout.list_cell_hall, order);

			listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
			listView.setScrollingCacheEnabled(false); // アニメーション中の描画を軽くする
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
			listView.setOnItemLongClickListener(this);
			listView.setDividerHeight(0);
			listView.setTag(position);
			listView.setBackgroundColor(ColorPalette.getColorForSlot(context, 1));

			((ViewPager) container).addView(listView, 0);
			return listView;
		}

		//--------------------------------------------------------------------------

		@Override
		public boolean onItemLongClick(AdapterView <?> parent, View view, int itemPosition, long id) {
			// The list item is an index into halls, not a slot number, and that index is what
			// showItemMenu expects.
			int pos = (Integer) ((ListView) parent).getItemAtPosition(itemPosition);
			showItemMenu(pos);
			AppUtils.vibrate2(context);
			return true;
		}

		@Override
		public void onItemClick(AdapterView <?> parent, View view, int itemPosition, long id) {
			SharedPreferences preferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
			int pos = (Integer) ((ListView) parent).getItemAtPosition(itemPosition);
			HallEntry hall = halls.get(pos);
			// In pick mode a tap returns the hall ID. Otherwise it opens the same menu as a long
			// press.
			if (resultMode == 1) // ページに送り込むモード
				finishWithHall(hall.hallId);
			else showItemMenu(pos);
			AppUtils.vibrate2(context);
		}

	}

	//--------------------------------------------------------------------------

	void finishWithHall(int hallId) {
		// Returns the ID under the "hall" key with RESULT_OK and closes the activity.
		Intent result = new Intent();
		Bundle bundle = new Bundle();
		bundle.putInt("hall", hallId);
		result.putExtras(bundle);
		setResult(RESULT_OK, result);
		finish();
	}

	//--------------------------------------------------------------------------

	void showItemMenu(int hallIndex) {
		ActionMenuDialog listDialog;
		// The order of these options fixes the case numbers in onResult: 0 savings, 1 memo, 2
		// rename, 3 delete, 4 web search.
		final String[] menu = { "貯玉・貯メダル", "メモ", "名前変更", "削除", "外部サイト" };
		listDialog = new ActionMenuDialog();
		HallEntry hall = halls.get(hallIndex);
		List <String> options = new ArrayList <String> ();
		for (int i = 0; i < menu.length; i++)
			options.add(menu[i]);
		listDialog.setOptions(options);
		// The halls index is handed to the dialog and comes back as the second argument of
		// onResult.
		listDialog.setIntListener(this, hallIndex);
		Intent intent = new Intent();
		intent.putExtra("padding", 15);
		intent.putExtra("title", hall.name);
		listDialog.readArguments(intent);
		// If showing the menu throws, the exception is ignored and no menu appears.
		try {
			listDialog.show(getSupportFragmentManager(), "");
		} catch (final Exception ex) {
		}
	}

	@Override
	public void onResult(int id, int hallIndex) {
		// hallIndex is the index into halls given to setIntListener, not a slot number.
		// hall.localId gives the slot.
		HallEntry hall = halls.get(hallIndex);
		// Rename and delete work on the slot number. Savings and memo receive the whole entry.
		switch (id) {

			case 0: // 貯玉貯メダル
				showSavingsDialog(hall);
				break;

			case 1: // メモ
				showMemoList(hall);
				break;

			case 2: // 名前変更
				showRenameDialog(hall.localId);
				break;

			case 3: // 削除
				showDeleteDialog(hall.localId);
				break;

			case 4: // 外部サイト
				SharedPreferences preferences = getSharedPreferences("user", Context.MODE_PRIVATE);
				// Re-reads the ID and name through the slot, so the search uses the stored name
				// rather than the snapshot.
				int hallId = preferences.getInt("halllist" + hall.localId + "_id", 0);
				String hallName = preferences.getString("hall" + hallId + "_name", "");

				// The query is "パチンコ " followed by the encoded hall name, opened in whatever app
				// handles ACTION_VIEW.
				Uri uri = Uri.parse("https://www.google.co.jp/search?q=パチンコ " + Uri.encode(hallName));
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
				break;
		}
	}

	//--------------------------------------------------------------------------

	public void showSavingsDialog(HallEntry hall) {
		// Passes the cached savings as starting values. After a save the lists are reloaded, so
		// the recomputed amounts appear.
		SavingsDialog savingsDialog = new SavingsDialog();
		Intent intent = new Intent();
		intent.putExtra("hall", hall.hallId);
		intent.putExtra("pachi", hall.pachiSavings);
		intent.putExtra("slot", hall.slotSavings);
		savingsDialog.loadFromIntent(intent);
		savingsDialog.setListener(new SavingsDialog.OnSavedListener() {
			@Override
			public void onSaved() {
				loadHalls();
				refreshLists();
			}
		});
		savingsDialog.show(getSupportFragmentManager(), "");
	}

	//--------------------------------------------------------------------------

	public void showMemoList(HallEntry hall) {
		// Memos are keyed by slot, which matches the "_memo" slot key that the delete dialog
		// removes.
		MemoDialog memoListDialog = new MemoDialog();
		Intent intent = new Intent();
		intent.putExtra("local_id", hall.localId);
		memoListDialog.readArguments(intent);
		memoListDialog.show(getSupportFragmentManager(), "");
	}

	//--------------------------------------------------------------------------
	// 名前変更ダイアログ

	void showRenameDialog(int localId) {
		// The field is pre-filled with the current stored name.
		EditText editView = new EditText(this);
		final SharedPreferences preferences = getSharedPreferences("user", Context.MODE_PRIVATE);
		final int hallId = preferences.getInt("halllist" + localId + "_id", 0);
		editView.setText(preferences.getString("hall" + hallId + "_name", ""));
		
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle("名前変更");
		b.setView(editView);

		// 変更ボタンが押された場合
		b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only "hall<id>_name" changes. The slot, date and count stay the same, so a
				// rename does not move the hall in either order. An empty name is accepted.
				preferences.edit().putString("hall" + hallId+ "_name", editView.getText().toString()).commit();
				loadHalls();
				refreshLists();
			}
		});

		// キャンセルボタンが押された場合
		b.setNegativeButton("キャンセル", null);
		b.show();
	}

	//--------------------------------------------------------------------------
	class CountComparator implements Comparator <Integer> {
		@Override
		public int compare(Integer a, Integer b) {
			int value = halls.get(b).visitCount - halls.get(a).visitCount;
			if (value == 0) value = halls.get(b).localId - halls.get(a).localId;
			return value;
		}
	}

	class DateComparator implements Comparator <Integer> {
		@Override
		public int compare(Integer a, Integer b) {
			// Long.compare orders by last visit, newest first, without subtracting the longs. Ties
			// go to the higher slot number, as in CountComparator.
			int value = Long.compare(halls.get(b).lastVisited, halls.get(a).lastVisited);
			if (value == 0) value = halls.get(b).localId - halls.get(a).localId;
			return value;
		}
	}

	//--------------------------------------------------------------------------

	void showDeleteDialog(int halllistIndex) {
		// Deletion removes only the four slot keys. The "hall<id>" name, address and savings keys
		// stay in preferences.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final SharedPreferences preferences = getSharedPreferences("user", Context.MODE_PRIVATE);
		final int id = preferences.getInt("halllist" + halllistIndex + "_id", 0);
		builder.setTitle("削除");
		builder.setMessage("\"" + preferences.getString("hall" + id + "_name", "") +
				"\"を削除します。\nよろしいですか？");
		builder.setPositiveButton("はい", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				preferences.edit().remove("halllist" + halllistIndex + "_id").commit();
				preferences.edit().remove("halllist" + halllistIndex + "_count").commit();
				preferences.edit().remove("halllist" + halllistIndex + "_date").commit();
				preferences.edit().remove("halllist" + halllistIndex + "_memo").commit();
				loadHalls();
				refreshLists();
			}
		});
		builder.setNegativeButton("いいえ", null);
		builder.show();
	}

	/**
	 * Handles results from the HallServer launches, which use request code 0. A null result intent
	 * is ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent result) {
		super.onActivityResult(requestCode, resultCode, result);
		if (result == null) return;
		Bundle bundle = result.getExtras();

		switch (resultCode) {
			case RESULT_CANCELED:
				break;
			case RESULT_OK:
				// An "upgrade" flag is passed on to this activity's caller, and the activity
				// closes.
				if (bundle.getBoolean("upgrade", false)) {
					bundle.putBoolean("upgrade", true);
					result.putExtras(bundle);
					setResult(RESULT_OK, result);
					finish();
				}
				else {
					// In pick mode HallServer's result goes back to the caller unchanged.
					// Otherwise both lists are reloaded from preferences.
					if (resultMode == 1) {
						setResult(RESULT_OK, result);
						finish();
					} else {
						loadHalls();
						refreshLists();
					}
				}
				break;
		}
	}

	//--------------------------------------------------------------------------
	// 画面上のホールリストを再接続

	void refreshLists() {
		// Pages are found by the tags 0 and 1 set in instantiateItem, and pages not created yet
		// are skipped. Notifying is enough because each adapter holds the same order list that
		// loadHalls clears and refills.
		ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
		for (int i = 0; i < 2; i++) {
			ListView view = (ListView) pager.findViewWithTag(i);
			if (view != null) {
				HallListAdapter adapter = (HallListAdapter) view.getAdapter();
				adapter.notifyDataSetChanged();
			}
		}
	}

	//--------------------------------------------------------------------------

	@Override
	public void onClick(View v) {
		// A tap on the black veil hides both the veil and the tutorial layout placed over it.
		if (v.getId() == R.id.black) {
			findViewById(R.id.black).setVisibility(View.INVISIBLE);
			findViewById(R.id.layout).setVisibility(View.INVISIBLE);
		}

		// Tab buttons set tabIndex, and updateTabs then moves the pager and restyles both tabs.
		if (v.getId() == R.id.tab0) {
			tabIndex = 0;
			updateTabs();
		}
		if (v.getId() == R.id.tab1) {
			tabIndex = 1;
			updateTabs();
		}

		if (v.getId() == R.id.server) startGpsSearch();
		if (v.getId() == R.id.create) showCreateDialog();
		// Every click handled here vibrates, including clicks that match no ID.
		AppUtils.vibrate2(this);
	}

	//--------------------------------------------------------------------------

	public void updateTabs() {
		((ViewPager) findViewById(R.id.viewpager)).setCurrentItem(tabIndex);
		((Button) findViewById(R.id.tab0)).setBackgroundResource(tabIndex == 0 ? R.drawable.tab : R.drawable.tab_off);
		((Button) findViewById(R.id.tab0)).setTextColor(tabIndex == 0 ? Color.WHITE : 0xFF808080);
		((Button) findViewById(R.id.tab1)).setBackgroundResource(tabIndex == 1 ? R.drawable.tab : R.drawable.tab_off);
		((Button) findViewById(R.id.tab1)).setTextColor(tabIndex == 1 ? Color.WHITE : 0xFF808080);
	}

	//--------------------------------------------------------------------------

	@Override
	protected void onCreate(Bundle state) {
		// context must be set before loadHalls and the pager adapter, which both use it.
		SharedPreferences preferences = getSharedPreferences("user", Context.MODE_PRIVATE);
		context = this;
		super.onCreate(state);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_hall);

		// 初回起動時は黒ベールをチュートリアル表示
		if (preferences.getBoolean("firstHallLocal", true)) {
			// On first run a second copy of activity_hall is put into the overlay layout with its
			// controls hidden except the server button. The flag is then stored as false, so this
			// happens only once.
			LayoutInflater inflater = getLayoutInflater();
			View layout = inflater.inflate(R.layout.activity_hall, null, false);
			layout.findViewById(R.id.black).setVisibility(View.INVISIBLE);
			layout.findViewById(R.id.create).setVisibility(View.INVISIBLE);
			layout.findViewById(R.id.tab0).setVisibility(View.INVISIBLE);
			layout.findViewById(R.id.tab1).setVisibility(View.INVISIBLE);
			layout.findViewById(R.id.tab_bar).setVisibility(View.INVISIBLE);
			layout.findViewById(R.id.server).setOnClickListener(this);
			((LinearLayout) findViewById(R.id.layout)).addView(layout);
			findViewById(R.id.black).setOnClickListener(this);
			preferences.edit().putBoolean("firstHallLocal", false).commit();
		} else findViewById(R.id.black).setVisibility(View.INVISIBLE);

		// 選んだホールを結果として返すモードかチェック
		resultMode = getIntent().getIntExtra("result", 0);

		// Halls are loaded before the pager adapter is set, so the order lists are filled when the
		// pages are created.
		loadHalls();

		int tabIds[] = { R.id.tab0, R.id.tab1, };
		for (int i = 0; i < 2; i++)
			((Button) findViewById(tabIds[i])).setOnClickListener(this);
		tabIndex = 0;
		ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
		pager.setAdapter(new HallPagerAdapter(this));
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
				// When idle or settling, the tab highlight is synced to the pager's current page.
				if (state == ViewPager.SCROLL_STATE_IDLE || state == ViewPager.SCROLL_STATE_SETTLING) {
					ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
					tabIndex = pager.getCurrentItem();
					updateTabs();
				}
			}
		});

		((Button) findViewById(R.id.server)).setOnClickListener(this);
		((Button) findViewById(R.id.create)).setOnClickListener(this);

		// The title, tab bar, button bar and header cells take colors from fixed ColorPalette
		// slots: 0, 1, 5 and 4 for backgrounds, and 2 for text.
		findViewById(R.id.title_bg).setBackgroundColor(ColorPalette.getColorForSlot(this, 0));
		((TextView) findViewById(R.id.title)).setTextColor(ColorPalette.getColorForSlot(this, 2));

		findViewById(R.id.tab).setBackgroundColor(ColorPalette.getColorForSlot(this, 1));
		findViewById(R.id.button_bg).setBackgroundColor(ColorPalette.getColorForSlot(this, 5));

		findViewById(R.id.name).setBackgroundColor(ColorPalette.getColorForSlot(this, 4));
		findViewById(R.id.savings).setBackgroundColor(ColorPalette.getColorForSlot(this, 4));
		findViewById(R.id.near).setBackgroundColor(ColorPalette.getColorForSlot(this, 4));

		((TextView) findViewById(R.id.name)).setTextColor(ColorPalette.getColorForSlot(this, 2));
		((TextView) findViewById(R.id.savings)).setTextColor(ColorPalette.getColorForSlot(this, 2));
		((TextView) findViewById(R.id.near)).setTextColor(ColorPalette.getColorForSlot(this, 2));
	}

	//--------------------------------------------------------------------------
	// 近くのホールリストを表示
	
		public void startNearSearch(int hallId, String name) {
			// Starts HallServer in the same package in "near" mode, passing the ID and name. Its
			// result comes back through onActivityResult.
			Intent intent = new Intent();
			intent.setClassName(getPackageName(), getClass().getPackage().getName() + ".HallServer");
			intent.putExtra("mode", "near");
			intent.putExtra("hall_id", hallId);
			intent.putExtra("hall_name", name);
			startActivityForResult(intent, 0);
		}

	//--------------------------------------------------------------------------
	// 通常だとActivityResultを返すHallServerを起動

	public void startGpsSearch() {
		// Starts HallServer in "gps" mode and passes resultMode on, so pick mode carries through
		// to that screen.
		Intent intent = new Intent();
		intent.setClassName(getPackageName(), getClass().getPackage().getName() + ".HallServer");
		intent.putExtra("mode", "gps");
		intent.putExtra("result", resultMode);
		startActivityForResult(intent, 0);
	}

}
