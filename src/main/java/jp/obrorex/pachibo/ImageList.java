/*
 * Builds a newest-first feed of saved results that have pictures, reading everything from the
 * "user" SharedPreferences. loadEntries walks month by month from last_result back to first_result
 * and, for each stored result of type 1 with images, adds one summary entry (list type 0) followed
 * by one entry per image file that still exists. The shared entries list feeds both ExpenseAdapter
 * and the click handler, so a list position is an index into it. Tapping a picture opens
 * ImageViewer on all listed pictures; tapping a summary opens that result through GameResult.
 */
package jp.obrorex.pachibo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 画像一覧画面
 */
public class ImageList extends Activity implements OnItemClickListener, OnItemLongClickListener {
	Context context;
	/**
	 * Read once in onCreate from "show_recovery"; decides which of the two amount views a summary
	 * row shows.
	 */
	private boolean showRecovery;
	/**
	 * Width in pixels that getView uses to size picture rows; onCreate sets it before it returns.
	 */
	int screenWidth;
	/**
	 * Filled only by loadEntries, in display order; ExpenseAdapter and onItemClick both index into
	 * this same list.
	 */
	private ArrayList<ImageEntry> entries = new ArrayList<ImageEntry>();
	ThumbnailLoader imageLoader;

	/**
	 * 画像一覧用エントリ
	 */
	class ImageEntry {
		/**
		 * タイプ　0:収支結果、1:画像
		 */
		int type;

		/**
		 * 画像パス
		 */
		String imagePath;

		/**
		 * 日付（yyyy/MM/dd)
		 */
		String dateText;

		/**
		 * 年
		 */
		int year;

		/**
		 * 月
		 */
		int month;

		/**
		 * 日
		 */
		int day;

		/**
		 * インデックス
		 */
		int index;

		/**
		 * 店名
		 */
		String hallName;

		/**
		 * 機種名
		 */
		String machineName;

		/**
		 * メモ
		 */
		String memo;

		/**
		 * 回収
		 */
		int recovery;

		/**
		 * 投資
		 */
		int invest;
	}

	/**
	 * 画像データを読み込む
	 */
	void loadEntries() {
		// first_result and last_result hold year*10000 + month*100 + day; only their year and
		// month parts are used here.
		SharedPreferences pref = getSharedPreferences("user", MODE_PRIVATE);

		// 年月の範囲を取得
		int firstResult = pref.getInt("first_result", 0);
		int lastResult = pref.getInt("last_result", 0);

		// 最新の結果から新しい順
		int year = lastResult / 10000;
		// Dividing by 100 drops the day digits and % 100 drops the year, leaving the month.
		int month = (lastResult / 100) % 100;
		for (;;) {
			// 　日
			for (int day = 31; day >= 1; day--) {
				// Keys for one day share the prefix "item" + year + two-digit month + two-digit
				// day + "_", followed by the result index and a suffix such as "_type"; scanning
				// day 31 down to 1 gives newest-first order, and days a month lacks just read a
				// count of 0.
				String dayKey = String.format("item%d%02d%02d_", year, month, day);

				// 　結果インデックス
				int itemCount = pref.getInt(dayKey + "count", 0);
				for (int index = 0; index < itemCount; index++) {
					// 　タイプ
					int type = pref.getInt(dayKey + index + "_type", 0);
					// Only stored results of type 1 are considered; results of any other type are
					// skipped even if image keys exist for them.
					if (type == 1) {
						// 　画像数
						int imageCount = pref.getInt(dayKey + index + "_image_count", 0);
						// A result with no images adds nothing, so no summary row is listed
						// without its pictures.
						if (imageCount != 0){
							{
								ImageEntry e = new ImageEntry();
								// The summary entry uses list type 0 even though its stored result
								// has type 1; list type 1 is reserved for picture rows.
								e.type = 0;

								// 　機種名
								int machineId = pref.getInt(dayKey + index + "_machine_id", 0);

								// 　店名
								int hallId = pref.getInt(dayKey + index + "_hall_id", 0);

								// 日付
								e.year = year;
								e.month = month;
								e.day = day;
								e.index = index;

								e.dateText = String.format("%d/%02d/%02d", year, month, day);

								// Hall and machine names are looked up by their stored ids; a
								// missing id or name gives an empty string.
								e.hallName = pref.getString("hall" + hallId + "_name", "");
								e.machineName = pref.getString("machine" + machineId + "_name", "");

								// 　メモ
								e.memo = pref.getString(dayKey + index + "_memo", "");

								// 回収
								e.recovery = pref.getInt(dayKey + index + "_recovery", 0);

								// 投資
								e.invest = pref.getInt(dayKey + index + "_invest", 0);

								entries.add(e);
							}
							// Picture entries follow their summary; a path whose file no longer
							// exists is dropped, so a summary can end up with fewer picture rows
							// than image_count, or none.
							for (int i = 0; i < imageCount; i++) {
								ImageEntry e = new ImageEntry();
								e.type = 1;
								e.imagePath = pref.getString(dayKey + index + "_image" + i, "");
								if (new File(e.imagePath).exists()){
									entries.add(e);
								}
							}
						}
					}
				}
			}

			// The scan stops after the month of firstResult; with neither key stored both are 0,
			// so year 0, month 0 is scanned once and the loop ends.
			if (year == (firstResult / 10000) && month == (firstResult / 100) % 100) {
				// 最後の月まで集計したらループからぬける
				break;
			}
			month--;
			if (month < 0){
				month = 12;
				year--;
			}
		}

		// 画像のある結果がなければ画面を閉じる
		if (entries.size() == 0) {
			// finish() does not return from this method, so onCreate still builds the list before
			// the activity closes.
			AppUtils.showShortToast(this, "画像のある収支結果がありません");
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_image_list);

		showRecovery = getSharedPreferences("user", MODE_PRIVATE).getBoolean("show_recovery", false);

		imageLoader = new ThumbnailLoader(null, this, ThumbnailLoader.MODE_MAINLIST);

		loadEntries();

		ListView list = (ListView) findViewById(R.id.list);
		ExpenseAdapter adapter = new ExpenseAdapter(this, R.layout.list_cell_item, entries);
		list.setSelector(new ColorDrawable(Color.TRANSPARENT));
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		list.setOnItemLongClickListener(this);

		list.setDividerHeight(0);

		// 画面幅
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;
	}

	/**
	 * Renders entries in two shapes chosen by type: a white summary card with date, names, memo
	 * and amounts, or a black full-width picture.
	 */
	class ExpenseAdapter extends ArrayAdapter<ImageEntry> {
		int layoutRes;
		private LayoutInflater inflater;
		List<ImageEntry> entries;

		@SuppressLint("ServiceCast")
		public ExpenseAdapter(Context context, int resource, List<ImageEntry> entries) {
			super(context, resource, entries);

			layoutRes = resource;
			this.entries = entries;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are reused, and a reused row may still have a thumbnail load pending or show
			// another entry's picture, so the load is cancelled and the image cleared before the
			// row is filled again.
			if (convertView == null) {
				convertView = inflater.inflate(layoutRes, null);
			}
			else {
				ImageView imageView = (ImageView) convertView.findViewById(R.id.image);
				imageLoader.cancel(imageView);
				imageView.setImageDrawable(null);
			}

			ImageEntry e = entries.get(position);

			// Layout params, background and visibilities are set on every call because both row
			// shapes share one layout and a recycled row may come from the other type.
			FrameLayout layout = (FrameLayout) convertView.findViewById(R.id.layout);

			switch (e.type) {
			case 0:
				// 　白黒デザイン
				convertView.findViewById(R.id.layout).setBackgroundResource(R.xml.cell_white);

				// 情報は親に合わせる
				layout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

				// 情報は表示し、画像は隠す
				convertView.findViewById(R.id.info).setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.image_layout).setVisibility(View.GONE);

				// メモは表示するか
				convertView.findViewById(R.id.memo).setVisibility(e.memo.length() == 0 ? View.GONE : View.VISIBLE);

				// 日付、機種名、店名、メモ、投資、回収
				((TextView) convertView.findViewById(R.id.date)).setText(e.dateText);
				// 日付は表示
				convertView.findViewById(R.id.date).setVisibility(View.VISIBLE);
				((TextView) convertView.findViewById(R.id.name)).setText(e.machineName);
				((TextView) convertView.findViewById(R.id.hall)).setText(e.hallName);
				((TextView) convertView.findViewById(R.id.memo)).setText(e.memo);
				((TextView) convertView.findViewById(R.id.invest)).setText(GameResult.formatAmount(e.invest, false));
				((TextView) convertView.findViewById(R.id.recovery)).setText(GameResult.formatAmount(e.recovery, false));

				// With show_recovery on, type_b replaces revenue; revenue and revenue2 are both
				// filled with recovery minus invest, so invest 10000 and recovery 15000 show 5000.
				if (showRecovery) {
					convertView.findViewById(R.id.type_b).setVisibility(View.VISIBLE);
					convertView.findViewById(R.id.revenue).setVisibility(View.GONE);
				}
				else {
					convertView.findViewById(R.id.type_b).setVisibility(View.GONE);
					convertView.findViewById(R.id.revenue).setVisibility(View.VISIBLE);
				}
				GameResult.setAmountText((TextView) convertView.findViewById(R.id.revenue), e.recovery - e.invest);
				GameResult.setAmountText((TextView) convertView.findViewById(R.id.revenue2), e.recovery - e.invest);
				break;

			case 1:
				// 黒デザイン
				convertView.findViewById(R.id.layout).setBackgroundResource(R.xml.cell_black);

				// 画面幅で画像表示
				layout.setLayoutParams(new AbsListView.LayoutParams(screenWidth, (int) (screenWidth / (float) (16) * 9)));

				// 画像読み込み
				ImageView imageView = (ImageView) convertView.findViewById(R.id.image);
				imageLoader.load(e.imagePath, imageView);

				// Date and info are hidden and image_layout shown, undoing what a summary row may
				// have set on this recycled view.
				convertView.findViewById(R.id.date).setVisibility(View.GONE);
				convertView.findViewById(R.id.info).setVisibility(View.GONE);
				convertView.findViewById(R.id.image_layout).setVisibility(View.VISIBLE);
				break;
			}
			return convertView;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the thumbnail loader's thread, which would otherwise keep this activity.
		imageLoader.stopWorker();
	}

	/**
	 * For a picture, this collects all picture paths in feed order and passes the tapped one's
	 * place among them as "iamage_index", the key ImageViewer reads.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ImageEntry e = entries.get(position);
		if (e.type == 1) {
			// 一覧
			ArrayList<String> list = new ArrayList<String>();
			Intent intent = new Intent();
			// index counts picture entries before the tapped one: with entries summary, A, B,
			// summary, C, tapping C at position 4 sends list A, B, C and index 2.
			int index = 0;
			for (int i = 0; i < entries.size(); i++) {
				if (entries.get(i).type == 1) {
					if (i != position) {
						index++;
					}
					else {
						intent.putExtra("iamage_index", index);
					}
					list.add(entries.get(i).imagePath);
				}
			}
			intent.putStringArrayListExtra("image_list", list);
			intent.setClassName(getPackageName(), getClass().getPackage().getName() + ".ImageViewer");
			startActivity(intent);
		}
		else {
			// A summary opens its stored result by year, month, day and result index.
			GameResult.startResultActivity(this, e.year, e.month, e.day, e.index, false);
		}
		AppUtils.vibrate2(this);
	}

	/**
	 * Returning true consumes the long press, so it does nothing and no click follows it.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		return true;
	}
}
