/*
 * Shows a month calendar of play results kept in the "user" SharedPreferences, with a list of the
 * selected day's records, a pager of that day's images and a cumulative revenue graph drawn over
 * the month grid. Every day's data lives under a key prefix of "item", the year, the two-digit
 * month and day and "_", holding a "count" and numbered fields per record. reloadRecords fills
 * records and imagePaths for selectedDate, setDisplayedMonth totals the shown month, bindDayCell
 * paints each grid cell and GraphView draws from the same keys. refreshScreen rereads the display
 * settings and notifies every adapter, while applyColors(true) and updateWeekHeaders repaint
 * palette colours and must follow any palette.loadColors. Dialog choices come back through
 * onResult, keyed by the param code given when each dialog was shown.
 */
package jp.obrorex.pachibo;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.DialogFragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.image.BillingManager;
import app.image.PixelBitmap;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CalendarView extends FragmentActivity
		implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener,
		View.OnClickListener,
		View.OnTouchListener,
		HttpPoster.HttpCallback,
		ScheduleEditDialog.ScheduleResultListener,
		EventDialog.OnEventSavedListener,
		DateDialog.DatePickListener,
		ActionMenuDialog.OnIntItemSelectedListener,
		DisplayOptionsDialog.OptionChangeListener
{
	/**
	 * These four are static so the static GraphView can read them
	 * without an activity reference.
	 */
	static int displayYear;		// 表示している年
	/**
	 * One-based month (1 to 12), written only by onCreate and setDisplayedMonth; GraphView builds
	 * its preference keys from it.
	 */
	static int displayMonth;	// 表示している月
	/**
	 * Window width in pixels, measured in onWindowFocusChanged and saved to the default
	 * preferences so onCreate can size GraphView before the first measurement; 0 on a first run.
	 */
	static int calendarWidth;	// カレンダーの幅
	/**
	 * Half of the height left after the title, week row, toolbar and ad; bindDayCell gives each of
	 * the six day rows a sixth of it.
	 */
	static int calendarHeight;	// カレンダーの高さ

	/**
	 * An empty string means no background image; refreshScreen sets the path only when
	 * "calendar_bg" is "image", and applyColors, bindDayCell and onWindowFocusChanged test it by
	 * length.
	 */
	String backgroundImagePath;			// 背景画像のパス
	/**
	 * Alpha for day cells over a background image, from the "calendar_bg_alpha" percentage: "20"
	 * gives (100 - 20) * 256 / 100 = 204, and "50" gives 128. bindDayCell shifts it into the top
	 * byte.
	 */
	int backgroundAlpha; 				// 背景画像の透明度
	ThumbnailLoader thumbnailLoader;	// 画像読み込みクラス
	GraphView graphView; 				// グラフ描画クラス
	String fontName;					// フォントファイル名
	Typeface typeface;					// フォント
	/**
	 * Mode last passed to showInheritMenu; onRequestPermissionsResult reuses it to start the
	 * Inherit screen with the same mode.
	 */
	int inheritMode;					// 選択中の項目

	private Context context;	// コンテキスト
	AdBanner adBanner;

	/**
	 * Colour set id handed to ColorPalette and saved as "color_set"; ids of 100 or more are custom
	 * sets whose colours are stored under "color_custom" plus (id - 100).
	 */
	int colorSet;	// カラーセットID
	/**
	 * Sum of recovery minus investment over every game record of the shown month, computed by
	 * setDisplayedMonth and written to the total view by applyColors.
	 */
	int monthTotal;	// 合計収支

	/**
	 * Month is one-based here too, as onCreate adds 1 to Calendar.MONTH.
	 */
	SimpleDate today = new SimpleDate();		// 今日の日付
	/**
	 * The day may be below 1 or past the month's last day when a padding cell of the grid was
	 * tapped; showCreateMenu and openGameResult then do nothing.
	 */
	SimpleDate selectedDate = new SimpleDate();	// 選択中の日付

	boolean showAd = false;			// 広告表示フラグ
	/**
	 * When true the grid columns start on Monday; refreshScreen reads it from "first_monday", and
	 * MonthAdapter, bindDayCell and updateWeekHeaders all shift by one column.
	 */
	boolean firstMonday = false;	// 週開始設定

	/**
	 * 0 hides the option list, 1 lists colour sets, 2 lists the slots of a custom set, 3 lists
	 * effects and 4 lists fonts; OptionAdapter and onItemClick both switch on it.
	 */
	int subListMode = 0;	// フォント/カラーリスト表示状態
	/**
	 * 0 keeps stored order, 1 sorts games by revenue and 2 by absolute revenue, from "list_sort"
	 * in refreshScreen.
	 */
	int sortMode = 0;		// リストの並び順
	/**
	 * Index 0 is the gradient effect and index 1 the emboss effect, persisted as "effect0" and
	 * "effect1"; the effect list's positions match these indices.
	 */
	boolean[] effects = {false, false};	// エフェクトフラグ

	/**
	 * Backing list of RecordAdapter, rebuilt in place by reloadRecords so the adapter keeps the
	 * same list object.
	 */
	public List<Record> records = new ArrayList<Record>();
	/**
	 * Image paths of every game record of the selected day in reading order; ImagePagerAdapter
	 * pages over it and sorting the records does not reorder it.
	 */
	public List<String> imagePaths = new ArrayList<String>();
	/**
	 * Labels of the option list, shared with OptionAdapter; each change is followed by
	 * notifyDataSetChanged on that adapter.
	 */
	List<String> optionItems = new ArrayList<String>();
	/**
	 * Colours of the current colorSet, read by slot index through getCachedColor; loadColors must
	 * run again whenever colorSet or a custom colour changes.
	 */
	private ColorPalette palette = new ColorPalette();

	/**
	 * Set by the first back press when an exit ad may show, so onKeyUp finishes on the second.
	 */
	boolean backPressed = false;
	/**
	 * 0 gives game records no label in the grid, itemMachine labels them with a machine name and
	 * itemHall with a hall name, from "calendar_item".
	 */
	int calendarItemMode = 0;	// 品種かホール表示か
	int itemMachine = 1;		// 品種表示を示す
	int itemHall = 2;			// ホール表示を示す

	/**
	 * Returns the screen diagonal in inches: each axis in pixels over its dpi, then Pythagoras.
	 * For 1080 by 2340 pixels at 420 dpi both ways that is about 2.57 and 5.57, giving roughly
	 * 6.14.
	 */
	private double screenDiagonal()
	{
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		// 対角線上の長さを求める
		double w = metrics.widthPixels / metrics.xdpi;
		double h = metrics.heightPixels / metrics.ydpi;
		return Math.sqrt(w*w + h*h);
	}

	/* 指定した年月の1日の Calendar を返す */
	private Calendar firstDayOfMonth(int year, int month)
	{
		Calendar calendar;

		calendar = Calendar.getInstance();
		// clear() first so no hour or minute of the current time carries over; the month argument
		// is zero-based like Calendar.MONTH, which is why callers pass a one-based month minus 1.
		calendar.clear();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.DAY_OF_MONTH, 1);

		return calendar;
	}

	public static void setViewBackground(View v, Drawable d)
	{
		v.setBackground(d);
	}

	public Record createRecord()
	{
		return new Record();
	}

	/* データの読み込み＆表示 */
	void reloadRecords()
	{
		// Rebuilds records and imagePaths for selectedDate, then updates the arrows, the image
		// pager and the event rows; callers still notify RecordAdapter, as refreshScreen and
		// MonthAdapter.onClick do.
		SharedPreferences prefs =
				context.getSharedPreferences("user", Context.MODE_PRIVATE);

		records.clear();

		/* 休日処理 */
		String holidayName = HolidayCalendar.getHolidayName(selectedDate.year, selectedDate.month, selectedDate.day);
		if (holidayName != null)	// 休日？
		{
			Record record = createRecord();
			// The holiday row has no stored slot, so its index is -1; onItemLongClick skips type 4
			// and onItemClick has no case for it.
			record.type = 4;
			record.name = holidayName;
			record.index = -1;

			records.add(record);
		}

		imagePaths.clear();

		// The month and day are zero-padded to two digits after the four-digit year, so month 3
		// and day 7 end the prefix in "0307_"; selectedDate.month must be one-based.
		String itemPrefix = String.format("item%d%02d%02d_", selectedDate.year, selectedDate.month, selectedDate.day);
		// "count" is the number of slots ever used that day; a deleted slot keeps its number with
		// no type, so indices of later records stay stable for the editors.
		int count = prefs.getInt(itemPrefix + "count", 0);
		// Images are gathered unless "list_bg" is "none"; a missing key reads as "" and still
		// counts as showing images.
		boolean showImage = !prefs.getString("list_bg", "").equals("none");

		for (int index = 0; index < count; ++index)
		{
			int type = prefs.getInt(itemPrefix + index + "_type", 0);

			// A type of 0, which is also what a removed "_type" key reads as, marks a deleted slot
			// and is skipped.
			if (type != 0)	// 有効な記録？
			{
				Record record = createRecord();
				record.type = type;
				record.index = index;
				record.hasImage = false;

				switch (type)
				{
				case 1:
					int hallID = prefs.getInt(itemPrefix + index + "_hall_id", 0);
					record.name = prefs.getString("machine" + prefs.getInt(itemPrefix + index + "_machine_id", 0) + "_name", "");
					record.hallName = prefs.getString("hall" + hallID + "_name", "");
					// Investment and recovery are each split over two keys and the record keeps
					// their sums; 10000 + 5000 invested and 20000 + 0 recovered give a revenue of
					// 5000.
					int investTotal = prefs.getInt(itemPrefix + index + "_invest", 0)
							+ prefs.getInt(itemPrefix + index + "_invest2", 0);
					int recoveryTotal = prefs.getInt(itemPrefix + index + "_recovery", 0)
							+ prefs.getInt(itemPrefix + index + "_recovery2", 0);
					record.memo = prefs.getString(itemPrefix + index + "_memo", "");
					record.invest = investTotal;
					record.recovery = recoveryTotal;
					record.revenue = recoveryTotal - investTotal;
					if (showImage)
					{
						int imageCount = prefs.getInt(itemPrefix + index + "_image_count", 0);
						for (int imageIndex = 0; imageIndex < imageCount; ++imageIndex)
						{
							String imagePath = prefs.getString(itemPrefix + index + "_image" + imageIndex, "");
							// Empty paths are skipped, so hasImage and imagePaths reflect only
							// stored non-empty paths.
							if (imagePath.length() != 0)
							{
								record.hasImage = true;
								imagePaths.add(imagePath);
							}
						}
					}
					break;
				case 2:
					record.name = prefs.getString(itemPrefix + index + "_title", "");
					// The time is an hhmm integer; RecordAdapter shows 930 as " 9:30".
					record.time = prefs.getInt(itemPrefix + index + "_time", 0);
					break;
				case 3:
					record.name = prefs.getString(itemPrefix + index + "_title", "");
					record.hallName = prefs.getString("hall"
							+ prefs.getInt(itemPrefix + index + "_hall_id", 0) + "_name", "");
					break;
				}
				records.add(record);
			}
		}

		// Sorting runs before the EventActivity call below, so whatever that call adds is not
		// sorted here; the holiday row takes part and, being type 4, lands first.
		if (sortMode != 0)	// ソート？
		{
			Collections.sort(records, new RecordComparator());
		}

		/* 左右矢印を適切に表示 */
		updateArrowVisibility();

		/* 画像ページャの更新 */
		((ImagePagerAdapter) ((ViewPager) findViewById(R.id.image_pager)).getAdapter()).notifyDataSetChanged();
		// The pager is hidden only when the day has no rows at all, holiday included; a day with
		// rows but no images keeps it visible with zero pages.
		if (records.size() == 0)
		{
			findViewById(R.id.image_pager).setVisibility(View.GONE);
		}
		else
		{
			findViewById(R.id.image_pager).setVisibility(View.VISIBLE);
			((ViewPager) findViewById(R.id.image_pager)).setCurrentItem(0);
			((ImagePagerAdapter) ((ViewPager) findViewById(R.id.image_pager)).getAdapter()).clearImages();
		}

		/* イベント表示更新 */
		int weekday = firstDayOfMonth(selectedDate.year, selectedDate.month - 1).get(Calendar.DAY_OF_WEEK) - 1;
		weekday = (weekday + selectedDate.day - 1) % 7;
		EventActivity.addEventRecords(this, records, selectedDate.year, selectedDate.month, selectedDate.day, weekday);

		/* グレードアップ！の表示調整 */
		findViewById(R.id.grade_up).setVisibility(View.GONE);
		findViewById(R.id.grade_up2).setVisibility(View.GONE);
	}

	void setupMonthPager()
	{
		ViewPager vp = (ViewPager) findViewById(R.id.viewpager);
		vp.setAdapter(new MonthPagerAdapter(this));
		// Page p shows year 2000 + p / 12 and month p % 12 + 1, the inverse of toMonthIndex; page
		// 13 is month 2 of 2001.
		vp.setCurrentItem(toMonthIndex(today.year, today.month));
		vp.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
		{
			@Override
			public void onPageScrollStateChanged(int state)
			{
				ViewPager vp = (ViewPager) findViewById(R.id.viewpager);
				// Acts once the swipe is settling, when getCurrentItem already reports the page
				// being settled on; setDisplayedMonth then updates the header, total and graph for
				// it.
				if (state == ViewPager.SCROLL_STATE_SETTLING)
				{
					int page, year, month;
					page = ((ViewPager) findViewById(R.id.viewpager)).getCurrentItem();
					year = page / 12 + 2000;
					month = page % 12 + 1;

					setDisplayedMonth(year, month);
				}
			}
		});
	}

	void setupImagePager()
	{
		ViewPager vp = (ViewPager) findViewById(R.id.image_pager);
		vp.setAdapter(new ImagePagerAdapter(this));
		// Keeps two pages on each side of the current one alive, so up to five ImageViews sit in
		// the adapter's views map.
		vp.setOffscreenPageLimit(2);
		TouchListView lv = (TouchListView) findViewById(R.id.list);
		lv.setForwardView(vp);
		// A long press reported by the record list through onOutsideLongPress opens the image
		// viewer at the pager's current page.
		lv.setListener(new TouchListView.LongPressListener()
		{
			@Override
			public void onOutsideLongPress()
			{
				openImageViewer();
			}
		});
		vp.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
		{
			@Override
			public void onPageScrollStateChanged(int state)
			{
				// Arrows are re-evaluated after each swipe so the one pointing past the first or
				// last image disappears.
				if (state == ViewPager.SCROLL_STATE_SETTLING)
				{
					updateArrowVisibility();
				}
			}
		});
	}

	void confirmDeleteRecord(final int index)
	{
		// Deletion only removes the slot's "_type" key; the other fields and the day's count stay,
		// and the slot then reads as type 0 everywhere.
		SharedPreferences prefs =
				context.getSharedPreferences("user", Context.MODE_PRIVATE);
		AlertDialog.Builder b = new AlertDialog.Builder(this);

		final String prefix = String.format("item%d%02d%02d_", selectedDate.year, selectedDate.month, selectedDate.day);

		// Games are named by their machine's entry in the machine table, schedules and events by
		// their own title; any other type returns without a dialog.
		int type = prefs.getInt(prefix + index + "_type", 0);
		String key;

		switch (type)
		{
		case 1:	// ゲーム
			int machineID = prefs.getInt(prefix + index + "_machine_id", 0);
			key = "machine" + machineID + "_name";
			break;

		case 2:	// 予定
		case 3:	// イベント
			key = prefix + index + "_title";
			break;

		default:
			return;
		}

		String itemName = prefs.getString(key, "");

		b.setTitle("削除");
		b.setMessage("\"" + itemName + "\"を削除します。\nよろしいですか？");
		b.setPositiveButton("はい", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface arg0, int arg1)
			{
				context.getSharedPreferences("user", Context.MODE_PRIVATE)
						.edit().remove(prefix + index + "_type").commit();

				// reloadRecords rebuilds the day's list and refreshScreen repaints the grid, the
				// month total and the graph without the deleted record.
				reloadRecords();
				refreshScreen();
			}
		});
		b.setNegativeButton("いいえ", null);
		b.show();
	}

	void confirmDeleteColor(final int id)
	{
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		String itemName;

		itemName = ColorPalette.getColorName(this, id);

		b.setTitle("削除");
		b.setMessage("\"" + itemName + "\"を削除します。\nよろしいですか？");
		b.setPositiveButton("はい", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface arg0, int arg1)
			{
				ColorPalette.deleteCustomColor(context, id);

				refreshColorList();
			}
		});
		b.setNegativeButton("いいえ", null);
		b.show();
	}

	void showCustomColorMenu(int id)
	{
		((TextView) findViewById(R.id.sub_list_title)).setText("カラーカスタム");

		// Mode 2 turns the option list into the slot names of the custom set, and the custom
		// button becomes a cancel button, which onClick handles by closing the list.
		subListMode = 2;
		refreshColorList();

		((ListView) findViewById(R.id.color_list)).post(new Runnable()
		{
			@Override
			public void run()
			{
				((ListView) findViewById(R.id.color_list)).setSelection(0);
			}
		});

		((TextView) findViewById(R.id.custom)).setText("キャンセル");

		// The custom set becomes the active one for previewing, but it is not written to
		// "color_set" here; only a pick from the colour-set list persists.
		colorSet = id;
		palette.loadColors(this, id);

		refreshScreen();

		applyColors(true);
		updateWeekHeaders();
	}

	/**
	 * Subtracts value from each colour channel with clamping to 0..255 and keeps alpha, so a
	 * negative value lightens. 0xFF808080 with -30 gives 0xFF9E9E9E, and 0xFF000000 with 20 stays
	 * black.
	 */
	public int adjustColor(int color, int value)
	{
		int a = (color >> 24) & 0xff;
		int r = (color >> 16) & 0xff;
		int g = (color >> 8) & 0xff;
		int b = (color >> 0) & 0xff;
		r -= value; if (r < 0) r = 0; if (r > 255) r = 255;
		g -= value; if (g < 0) g = 0; if (g > 255) g = 255;
		b -= value; if (b < 0) b = 0; if (b > 255) b = 255;

		return (a << 24) | (r << 16) | (g << 8) | (b << 0);
	}

	/**
	 * Returns the text after "name=" in a comma-separated list, or "" when absent;
	 * "a=1,message=hi" with "message" gives "hi". A segment must be longer than "name=" to match,
	 * so an empty value also gives "".
	 */
	String getParam(String params, String name)
	{
		String strs[] = params.split(",");

		name += "=";

		for (int i = 0; i < strs.length; i++)
		{
			int length = name.length();
			if (strs[i].length() > length)
			{
				String segment = strs[i].substring(0, length);
				if (segment.compareTo(name) == 0)
				{
					return strs[i].substring(length, strs[i].length());
				}
			}
		}
		return "";
	}

	/**
	 * Inverse of the page mapping in setupMonthPager; year 2001, month 2 gives 13, and any year
	 * before 2000 falls to page 0.
	 */
	int toMonthIndex(int year, int month)
	{
		if (year < 2000) return 0;
		return (year - 2000)*12 + (month-1);
	}

	void showColorItemMenu(int slotIndex)
	{
		Intent intent;
		final int colorId;

		intent = new Intent();
		ActionMenuDialog dialog = new ActionMenuDialog();
		List<String> items = new ArrayList<String>();

		// The long-pressed row position is turned into a colour set id; the menu's indices 0, 1
		// and 2 edit, rename and delete that set.
		colorId = ColorPalette.slotToColorId(context, slotIndex);

		items.add("編集");
		items.add("名前変更");
		items.add("削除");

		intent.putExtra("title", "カラーセット");
		intent.putExtra("padding", 15);
		dialog.readArguments(intent);
		dialog.setOptions(items);
		dialog.setIntListener(new ActionMenuDialog.OnIntItemSelectedListener()
		{
			@Override
			public void onResult(int which, int param)
			{
				switch (which)
				{
				case 0:
					// Only a custom set (id 100 or more) has colours of its own to edit.
					if (colorId >= 100)
					{
						showCustomColorMenu(colorId);
					}
					break;
				case 1:
					renameColor(colorId);
					break;
				case 2:
					confirmDeleteColor(colorId);
					break;
				}
			}
		}, 0);
		dialog.show(getSupportFragmentManager(), "");
	}

	void editCustomColor(final int paletteIndex)
	{
		ColorPickerDialog picker = new ColorPickerDialog();
		Intent intent = new Intent();

		// Reads the slot's current colour from the active custom set, so colorSet must already be
		// 100 or more, as showCustomColorMenu ensures; the picked colour goes to saveCustomColor.
		int color = getSharedPreferences("user", Context.MODE_PRIVATE)
				.getInt("color_custom" + (colorSet - 100) + "_" + paletteIndex, 0);

		intent.putExtra("title", ColorPalette.colorSlotNames[paletteIndex]);
		intent.putExtra("color", color);

		picker.readExtras(intent);
		picker.setListener(new ColorPickerDialog.ColorPickedListener()
		{
			@Override
			public void onResult(int color, int index)
			{ saveCustomColor(paletteIndex, color); }
		}, 0);
		picker.show(getSupportFragmentManager(), "");
	}

	void createCustomColor()
	{
		ActionMenuDialog dialog;

		dialog = new ActionMenuDialog();

		List<String> items = new ArrayList<String>();

		int colorSetCount = ColorPalette.getColorCount(this);
		for (int index = 0; index < colorSetCount; ++index)
		{
			items.add(ColorPalette.getColorName(this, ColorPalette.slotToColorId(this, index)));
		}

		Intent intent = new Intent();
		intent.putExtra("title", "カスタム");
		intent.putExtra("message", "ベースとなるカラーセットを選択してください。");
		intent.putExtra("padding", 12);
		dialog.readArguments(intent);
		dialog.setOptions(items);
		dialog.setIntListener(new ActionMenuDialog.OnIntItemSelectedListener()
		{
			@Override
			public void onResult(int which, int param)
			{
				SharedPreferences prefs =
						context.getSharedPreferences("user", Context.MODE_PRIVATE);
				int customIndex;

				// A new custom set is allocated, named "カスタム" plus its number, and filled with a
				// copy of the chosen base set.
				customIndex = ColorPalette.allocateCustomSlot(context);
				prefs.edit().putString("color_custom" + customIndex, "カスタム" + customIndex).commit();

				int baseColorSet;
				int colorValue;
				baseColorSet = ColorPalette.slotToColorId(context, which);
				// Slots 0 to 20 are copied, which covers every getCachedColor index used in this
				// class; the editor then opens on the new set's id, custom number + 100.
				for (int index = 0; index < 21; ++index)
				{
					colorValue = ColorPalette.resolveColor(
							context,
							baseColorSet,
							index);
					prefs.edit().putInt("color_custom" + customIndex + "_" + index, colorValue).commit();
				}

				showCustomColorMenu(customIndex + 100);
			}
		}, 0);
		dialog.show(getSupportFragmentManager(), "");
	}

	void showCreateMenu()
	{
		Intent intent;
		int dayCount;

		intent = new Intent();

		// The selected day may be a padding cell before the 1st or past the month's end. Such a
		// day opens nothing.
		dayCount = firstDayOfMonth(selectedDate.year, selectedDate.month - 1).getActualMaximum(Calendar.DAY_OF_MONTH);
		if (selectedDate.day < 1 || selectedDate.day > dayCount)
		{
			return;
		}

		ActionMenuDialog dialog = new ActionMenuDialog();
		List<String> items = new ArrayList<String>();

		items.add("結果作成");
		items.add("イベント作成");
		items.add("スケジュール作成");

		intent.putExtra("title", "作成");
		intent.putExtra("padding", 15);
		intent.putExtra("font_size", 14);
		dialog.readArguments(intent);
		dialog.setOptions(items);
		// Param 3 routes the choice through onResult: 0 opens GameResult, 1 the event dialog and 2
		// the schedule editor, each with index -1 for a new record.
		dialog.setIntListener(this, 3);
		dialog.show(getSupportFragmentManager(), "");
	}

	/**
	 * The mode is the row chosen in showInheritDataMenu: 0 issues a transfer number, 1 accepts
	 * one, and 2 to 5 are file operations run by the Inherit screen for paid versions only.
	 */
	void showInheritMenu(int mode)
	{
		inheritMode = mode;
		if (mode == 0)
		{
			DataTransferDialog dialog;

			dialog = new DataTransferDialog();
			// A number issued within the last day is reused; onCreate forgets "inherit_num" once
			// "inherit_time" is a day old.
			int inheritNumber = getSharedPreferences("user", Context.MODE_PRIVATE).getInt("inherit_num", 0);
			if (inheritNumber > 0)
			{
				dialog.inheritNumber = inheritNumber;
			}
			dialog.title = "引き継ぎナンバー発行";
			dialog.message = "収支データの変換";
			dialog.mode = mode;
			dialog.show(getSupportFragmentManager(), "");
			return;
		}
		if (mode == 1)
		{
			// After 10 wrong numbers entry is blocked until onCreate clears the count a day after
			// "inherit_error_time".
			int errorCount = getSharedPreferences("user", Context.MODE_PRIVATE).getInt("inherit_error_count", 0);
			if (errorCount >= 10)
			{
				MessageDialog dialog = new MessageDialog();
				dialog.setTitleText("エラー");
				dialog.setMessageText("引き継ぎナンバーを複数回間違えたため、24時間の制限がかかっています。");
				dialog.show(getSupportFragmentManager(), "");
				return;
			}
			PinDialog dialog = new PinDialog();
			Intent intent = new Intent();
			dialog.setListener(new PinDialog.OnPinEnteredListener()
			{
				@Override
				public void onPinEntered(int inheritNumber)
				{
					showInheritDialog(inheritNumber);
				}
			});
			dialog.readArguments(intent);
			dialog.show(getSupportFragmentManager(), "");
			return;
		}
		// Modes 2 and above are file operations and need the paid version.
		if (AppUtils.isFreeVersion(this))
		{
			showUpgradeRequired();
			return;
		}
		ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Intent intent = new Intent();
		intent.setClassName(getPackageName(), getClass().getPackage().getName() + ".Inherit");
		intent.putExtra("mode", mode);
		startActivityForResult(intent, 0);
	}

	void showInheritDataMenu()
	{
		ActionMenuDialog dialog = new ActionMenuDialog();
		Intent intent = new Intent();
		List<String> items = new ArrayList<String>();

		// Each item is "title:subtitle", and the free version adds a third ":lock" part to the
		// file operations.
		items.add("引き継ぎナンバー発行:サーバーへ引き継ぎデータをアップ");
		items.add("引き継ぎナンバー入力:引き継ぎデータの受け取り");
		if (AppUtils.isFreeVersion(this))
		{
			items.add("データをpcbファイルに保存(バックアップ):iOSへの機種変更によるデータ移行など:lock");
			items.add("データをpcbファイルから取り込み(リストア)::lock");
			items.add("データをcsvファイルへ出力:PCによるデータ解析など:lock");
			items.add("データをcsvファイルから読み込み:ほか収支アプリからの移行など:lock");
		}
		else
		{
			items.add("データをpcbファイルに保存(バックアップ):iOSへの機種変更によるデータ移行など");
			items.add("データをpcbファイルから取り込み(リストア)");
			items.add("データをcsvファイルへ出力:PCによるデータ解析など");
			items.add("データをcsvファイルから読み込み:ほか収支アプリからの移行など");
		}

		intent.putExtra("title", "引き継ぎ＆データ");
		intent.putExtra("padding", 15);
		intent.putExtra("font_size", 14);

		dialog.readArguments(intent);
		dialog.setOptions(items);
		// Param 2 sends the chosen row to showInheritMenu, so the order of the items above is the
		// mode number.
		dialog.setIntListener(this, 2);
		dialog.show(getSupportFragmentManager(), "");
	}

	public void showDatePicker()
	{
		DateDialog dialog = new DateDialog();
		dialog.hideDay();
		dialog.setResultTarget(this, 1);
		// Dates are packed as year * 10000 + month * 100 + day; the day is hidden and fixed at 1,
		// and onResult unpacks the result with param 1.
		dialog.setDate(displayYear*10000 + displayMonth*100 + 1);
		dialog.show(getSupportFragmentManager(), "");
	}

	void showDisplayDialog()
	{
		DisplayOptionsDialog dialog;
		Intent intent;
		Rect rect;

		dialog = new DisplayOptionsDialog();
		intent = new Intent();
		rect = new Rect();
		findViewById(R.id.root).getGlobalVisibleRect(rect);
		int rootTop = rect.top;
		findViewById(R.id.display).getGlobalVisibleRect(rect);
		// Passes the display button's top edge measured from the root view's top as "y".
		intent.putExtra("y", rect.top - rootTop);
		dialog.readArguments(intent);
		dialog.setListener(this);
		dialog.show(getSupportFragmentManager(), "");
	}

	@Override
	public void onResult(int which, int param)
	{
		// Param codes: 1 date picker, 2 transfer menu, 3 create menu, 5 event dialog and 6
		// schedule editor; 5 and 6 only need a repaint after a save.
		switch (param)
		{
		case 1:
			// which / 10000 is the year and (which / 100) % 100 the month of the packed yyyymmdd
			// value.
			setDisplayedMonth(which / 10000, (which / 100) % 100);
			reloadRecords();
			refreshScreen();
			break;
		case 2:
			showInheritMenu(which);
			break;
		case 3:
			if (which == 0)
			{
				openGameResult(-1);
			}
			if (which == 1)
			{
				showEventDialog(-1);
			}
			if (which == 2)
			{
				openRecordEditor(-1);
			}
			break;
		case 5:
		case 6:
			refreshScreen();
			break;
		}
	}

	void showEventDialog(int index)
	{
		EventDialog dialog = new EventDialog();
		Intent intent = new Intent();
		intent.putExtra("year", selectedDate.year);
		intent.putExtra("month", selectedDate.month);
		intent.putExtra("day", selectedDate.day);
		intent.putExtra("index", index);
		dialog.setListener(this, 5);
		dialog.readArguments(intent);
		dialog.show(getSupportFragmentManager(), "");
	}

	void openGameResult(int index)
	{
		Intent intent;
		int dayCount;

		intent = new Intent();

		// Same guard as showCreateMenu: a padding cell's day is outside 1..dayCount, so nothing
		// opens.
		dayCount = firstDayOfMonth(selectedDate.year, selectedDate.month - 1).getActualMaximum(Calendar.DAY_OF_MONTH);
		if (selectedDate.day < 1 || selectedDate.day > dayCount)
		{
			return;
		}

		intent.setClassName(
				getPackageName(),
				getClass().getPackage().getName() + ".GameResult");
		intent.putExtra("year", selectedDate.year);
		intent.putExtra("month", selectedDate.month);
		intent.putExtra("day", selectedDate.day);
		intent.putExtra("index", index);
		startActivityForResult(intent, 0);
	}

	@Override
	public void onOptionChanged(int which)
	{
		context.getSharedPreferences("user", Context.MODE_PRIVATE);

		// 0 opens the colour-set list, 2 the effect list and 4 the font list, each filling
		// optionItems first and ending in refreshScreen to show the list; 1 only redraws the graph
		// and 3 opens the background image manager.
		switch (which)
		{
		case 0:	// カラー
			optionItems.clear();
			for (int index = 0; index < ColorPalette.getColorCount(this); ++index)
			{
				optionItems.add(ColorPalette.getColorName(this, ColorPalette.slotToColorId(this, index)));
			}
			((OptionAdapter) ((ListView) findViewById(R.id.color_list)).getAdapter()).notifyDataSetChanged();
			subListMode = 1;

			((TextView) findViewById(R.id.sub_list_title)).setText("カラーセット");
			((TextView) findViewById(R.id.custom)).setText("カスタム");

			findViewById(R.id.custom).setVisibility(View.VISIBLE);
			break;
		case 1:
			graphView.invalidate();
			return;
		case 2:	// エフェクト
			optionItems.clear();
			optionItems.add("グラデーション");
			optionItems.add("エンボス");
			((OptionAdapter) ((ListView) findViewById(R.id.color_list)).getAdapter()).notifyDataSetChanged();
			((TextView) findViewById(R.id.sub_list_title)).setText("効果");
			findViewById(R.id.custom).setVisibility(View.GONE);
			subListMode = 3;
			break;
		case 3:
			openImageManager("calendar_bg_path");
			return;
		case 4:	// フォント
			optionItems.clear();
			optionItems.add("Arial");
			optionItems.add("明朝");
			optionItems.add("ナナセグ");
			((OptionAdapter) ((ListView) findViewById(R.id.color_list)).getAdapter()).notifyDataSetChanged();
			((TextView) findViewById(R.id.sub_list_title)).setText("フォント");
			findViewById(R.id.custom).setVisibility(View.GONE);
			subListMode = 4;
			break;
		default:
			return;
		}
		refreshScreen();
	}

	void showUpgradeDialog()
	{
		new BillingManager(this).connect(this, true);
	}

	public void openImageManager(String requestCode)
	{
		Intent intent;
		intent = new Intent();
		intent.setClassName(getPackageName(), getClass().getPackage().getName() + ".ImageManager");
		intent.putExtra("request_code", requestCode);
		startActivityForResult(intent, 0);
	}

	void openImageViewer()
	{
		Intent intent;

		ArrayList<String> list = new ArrayList<String>();
		intent = new Intent();

		if (imagePaths.size() == 0)
		{
			return;
		}

		for (int index=0; index<imagePaths.size(); ++index)
		{
			list.add(imagePaths.get(index));
		}

		intent.putStringArrayListExtra("image_list", list);
		intent.putExtra("iamage_index", ((ViewPager) findViewById(R.id.image_pager)).getCurrentItem());
		intent.setClassName(getPackageName(), getClass().getPackage().getName() + ".ImageViewer");
		startActivity(intent);
	}

	public void showSummary(boolean month)
	{
		AnalysisDialogFragment d = new AnalysisDialogFragment();
		// The month summary uses the compact layout and passes day 0. The day summary passes the
		// selected day with its own year and month.
		d.setCompactLayout(month);
		d.year = month ? displayYear : selectedDate.year;
		d.month = month ? displayMonth : selectedDate.month;
		d.day = selectedDate.day;
		d.show(getSupportFragmentManager(), "");
	}

	void showInheritDialog(int id)
	{
		DataTransferDialog dialog;

		dialog = new DataTransferDialog();
		dialog.mode = 1;
		dialog.title = "引き継ぎ";
		dialog.message = "収支データの変換";
		dialog.inheritNumber = id;
		// 受け取ったデータでカレンダーを再表示させる
		dialog.setListener(new DataTransferDialog.OnCloseListener()
		{
			@Override
			public void onClose()
			{
				refreshScreen();
				updateWeekHeaders();
			}
		});
		dialog.show(getSupportFragmentManager(), "");
	}

	void showRecordMenu(final int index, final int type)
	{
		// index is the stored slot number, not the list position, so it stays valid after sorting
		// and is what the editors and the delete dialog expect.
		final String[] items = new String[] {"編集", "削除", "Twitterでつぶやく"};
		AlertDialog.Builder b = new AlertDialog.Builder(this);

		b.setTitle("メニュー");
		b.setItems(items, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case 0:
					// Same dispatch as a tap: rule events (type 5) have no editor.
					if (type == 1) openGameResult(index);
					if (type == 2) openRecordEditor(index);
					if (type == 3) showEventDialog(index);
					break;
				case 1:
					confirmDeleteRecord(index);
					break;
				case 2:
					showRecordSummary(index);
					break;
				}
			}
		});
		b.show();
	}

	void showOptionsMenu()
	{
		List<HallPickerDialog.HallItem> items = new ArrayList<HallPickerDialog.HallItem>();
		HallPickerDialog dialog = new HallPickerDialog();

		// Ids share the numbering of onOptionsItemSelected: 1 settings, 3 help, 4 upgrade, 5
		// transfer and data, 6 image list; the upgrade entry appears on the free version only.
		items.add(dialog.new HallItem("設定", R.drawable.icon_setting, 1));
		items.add(dialog.new HallItem("引き継ぎ＆データ", R.drawable.icon_sd, 5));
		items.add(dialog.new HallItem("ビューアー", R.drawable.icon_viewer, 6));
		items.add(dialog.new HallItem("ヘルプ", R.drawable.icon_question, 3));
		if (AppUtils.isFreeVersion(this))
		{
			items.add(dialog.new HallItem("アップグレード", R.drawable.icon_report, 4));
		}
		dialog.setCancelable(true);
		dialog.setHalls(items);
		dialog.setListener(new HallPickerDialog.OnHallClickListener()
		{
			@Override
			public void onHallClicked(int id)
			{
				switch (id)
				{
				case 1:
					startActivity(new Intent().setClassName(getPackageName(), getClass().getPackage().getName() + ".Setting"));
					break;
				case 2:
					startActivity(new Intent().setClassName(getPackageName(), getClass().getPackage().getName() + ".Report"));
					break;
				case 3:
					startActivity(new Intent().setClassName(getPackageName(), getClass().getPackage().getName() + ".HelpList"));
					break;
				case 4:
					showUpgradeDialog();
					break;
				case 5:
					showInheritDataMenu();
					break;
				case 6:
					{
						Intent intent = new Intent();
						intent.setClassName(getPackageName(), getClass().getPackage().getName() + ".ImageList");
						startActivityForResult(intent, 0);
					}
					break;
				}
				AppUtils.vibrate2(context);
			}
		});
		dialog.show(getSupportFragmentManager(), "");
	}

	void showUpgradeRequired()
	{
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle("");
		b.setMessage("この機能を使うには "
				+ " プレミアムバージョンへのアップグレードが必要です。");
		b.setNegativeButton("キャンセル", null);
		b.setPositiveButton("アップグレード", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface arg0, int arg1)
			{
				showUpgradeDialog();
			}
		});

		AlertDialog alert = b.create();
		alert.show();
	}

	void openRecordEditor(int index)
	{
		// Index -1 creates a schedule; the result comes back through param 6, which makes onResult
		// repaint.
		ScheduleEditDialog dialog = new ScheduleEditDialog();
		Intent intent = new Intent();
		intent.putExtra("year", selectedDate.year);
		intent.putExtra("month", selectedDate.month);
		intent.putExtra("day", selectedDate.day);
		intent.putExtra("index", index);
		dialog.setListener(this, 6);
		dialog.loadFromIntent(intent);
		dialog.show(getSupportFragmentManager(), "");
	}

	void showStyleMenu()
	{
		ActionMenuDialog dialog = new ActionMenuDialog();
		List<String> items = new ArrayList<String>();

		items.add("パチンコ＆スロット");
		items.add("パチンコのみ");
		items.add("スロットのみ");

		Intent intent = new Intent();
		intent.putExtra("title", "スタイル");
		intent.putExtra("message", "スタイルを設定してください。\n以後は設定画面から変更できます。");
		intent.putExtra("padding", 15);
		intent.putExtra("font_size", 14);
		// The style choice cannot be dismissed by tapping outside; onCreate shows it on every
		// launch until "style" exists.
		intent.putExtra("cancel_outside", false);
		dialog.readArguments(intent);
		dialog.setOptions(items);

		dialog.setIntListener(new ActionMenuDialog.OnIntItemSelectedListener()
		{
			@Override
			public void onResult(int index, int id)
			{
				SharedPreferences prefs =
						context.getSharedPreferences("user", Context.MODE_PRIVATE);
				prefs.edit().putInt("style", index).commit();

				boolean pachinko, slot;

				pachinko = false;
				slot = false;

				// Index 0 turns both flags on, 1 only "pachinko" and 2 only "slot".
				if (index == 0) pachinko = true;
				if (index == 0) slot = true;
				if (index == 1) pachinko = true;
				if (index == 2) slot = true;

				prefs.edit().putBoolean("pachinko", pachinko).commit();
				prefs.edit().putBoolean("slot", slot).commit();
			}
		}, 0);

		dialog.show(getSupportFragmentManager(), "");
	}

	void showRecordSummary(int index)
	{
		SharedPreferences prefs =
				context.getSharedPreferences("user", Context.MODE_PRIVATE);
		TwitterDialog dialog = new TwitterDialog();
		Intent intent = new Intent();

		String prefix = String.format("item%d%02d%02d_", selectedDate.year, selectedDate.month, selectedDate.day);
		// Totals are rebuilt from the stored keys with the same two-part sums as reloadRecords,
		// not taken from a Record.
		int investTotal = prefs.getInt(prefix + index + "_invest", 0)
				+ prefs.getInt(prefix + index + "_invest2", 0);
		int recoveryTotal = prefs.getInt(prefix + index + "_recovery", 0)
				+ prefs.getInt(prefix + index + "_recovery2", 0);
		int machineID = prefs.getInt(prefix + index + "_machine_id", 0);
		int hallID = prefs.getInt(prefix + index + "_hall_id", 0);
		int tag = prefs.getInt(prefix + index + "_tag", 0);
		String memo = prefs.getString(prefix + index + "_memo", "");

		intent.putExtra("invest", investTotal);
		intent.putExtra("recovery", recoveryTotal);
		intent.putExtra("machine", machineID);
		intent.putExtra("hall", hallID);
		intent.putExtra("tag", GameResult.buildTagLabel(this, tag, null));
		intent.putExtra("memo", memo);
		dialog.readIntentExtras(intent);
		dialog.show(getSupportFragmentManager(), "");
	}

	void refreshScreen()
	{
		ViewPager vp = (ViewPager) findViewById(R.id.viewpager);
		SharedPreferences prefs =
				getSharedPreferences("user", Context.MODE_PRIVATE);

		// Rereads display settings from preferences, reloads the day, notifies every adapter and
		// ends in setDisplayedMonth; it does not repaint palette backgrounds or week headers, so
		// colour changes also need applyColors(true) and updateWeekHeaders.
		findViewById(R.id.sub_list).setVisibility(
				subListMode != 0 ? View.VISIBLE : View.GONE);

		((TextView) findViewById(R.id.year)).setTypeface(typeface);
		((TextView) findViewById(R.id.month)).setTypeface(typeface);
		((TextView) findViewById(R.id.year_text)).setTypeface(typeface);
		((TextView) findViewById(R.id.month_text)).setTypeface(typeface);
		((TextView) findViewById(R.id.select)).setTypeface(typeface);

		((TextView) findViewById(R.id.total)).setTypeface(typeface);

		// Reset first so any value other than "machine" or "hall" leaves game records unlabelled.
		calendarItemMode = 0;
		if (prefs.getString("calendar_item", "").equals("machine"))
		{
			calendarItemMode = itemMachine;
		}
		if (prefs.getString("calendar_item", "").equals("hall"))
		{
			calendarItemMode = itemHall;
		}

		if (prefs.getString("calendar_bg", "").equals("image"))
		{
			backgroundImagePath = prefs.getString("calendar_bg_path", "");
		}
		else
		{
			backgroundImagePath = "";
		}
		// bindDayCell shifts this into the alpha byte of cell colours when a background image is
		// set; the default "20" gives 204.
		backgroundAlpha = (100 - Integer.parseInt(prefs.getString("calendar_bg_alpha", "20"))) * 256 / 100;

		firstMonday = prefs.getBoolean("first_monday", false);

		sortMode = 0;
		if (prefs.getString("list_sort", "").equals("plus")) sortMode = 1;
		if (prefs.getString("list_sort", "").equals("abs")) sortMode = 2;

		reloadRecords();

		// Shadows use slot 2, the header text colour, and follow the emboss flag.
		int color = palette.getCachedColor(2);
		applyTextShadow(((TextView) findViewById(R.id.month_text)), effects[1], color);
		applyTextShadow(((TextView) findViewById(R.id.year_text)), effects[1], color);
		applyTextShadow(((TextView) findViewById(R.id.select)), effects[1], color);

		// Month grids are tagged with their page position (see instantiateItem), so every page
		// is looked up here. The notifyDataSetChanged on the pager adapter below also reaches
		// every page it has instantiated.
		for (int index = 0; index < vp.getAdapter().getCount(); ++index)	// 全カレンダーセルを更新
		{
			GridView grid = (GridView) vp.findViewWithTag(index);
			if (grid != null)
			{
				((MonthAdapter) grid.getAdapter()).notifyDataSetChanged();
			}
		}
		// The pager adapter's own notifyDataSetChanged also notifies every grid it still holds.
		vp.getAdapter().notifyDataSetChanged();

		((RecordAdapter) ((ListView) findViewById(R.id.list)).getAdapter()).notifyDataSetChanged();

		/* 画像ページャを更新 */
		((ViewPager) findViewById(R.id.image_pager)).getAdapter().notifyDataSetChanged();

		/* 年月表示と月間収支を更新 */
		setDisplayedMonth(displayYear, displayMonth);
	}

	@Override
	public void onClick(View v)
	{
		Intent intent;
		SharedPreferences prefs =
				context.getSharedPreferences("user", Context.MODE_PRIVATE);

		if (v.getId() == R.id.create)
		{
			openGameResult(-1);
		}
		if (v.getId() == R.id.analysis)
		{
			intent = new Intent();
			intent.setClassName(getPackageName(), getClass().getPackage().getName() + ".Analysis");
			startActivity(intent);
		}
		if (v.getId() == R.id.display)
		{
			showDisplayDialog();
		}
		if (v.getId() == R.id.hall)
		{
			intent = new Intent();
			intent.setClassName(getPackageName(), getClass().getPackage().getName() + ".HallLocal");
			startActivityForResult(intent, 0);
		}
		if (v.getId() == R.id.machine)
		{
			intent = new Intent();
			intent.setClassName(getPackageName(), getClass().getPackage().getName() + ".MachineLocal");
			startActivityForResult(intent, 0);
		}
		if (v.getId() == R.id.grade_up)
		{
			showUpgradeDialog();
		}
		if (v.getId() == R.id.graph)
		{
			// Flips the saved "graph" flag; the button image then reads the flag back, and the
			// redraw lets GraphView show or skip the line.
			SharedPreferences.Editor editor = prefs.edit()
					.putBoolean(
							"graph",
							!prefs.getBoolean("graph", false));
			editor.commit();
			((Button) findViewById(R.id.graph))
					.setBackgroundResource(
							prefs.getBoolean("graph", false)
							? R.drawable.graph_on
							: R.drawable.graph);
			graphView.invalidate();
		}
		if (v.getId() == R.id.option)
		{
			showOptionsMenu();
		}
		if (v.getId() == R.id.date)
		{
			showDatePicker();
		}
		if (v.getId() == R.id.total)
		{
			showSummary(true);
		}
		if (v.getId() == R.id.select)
		{
			showSummary(false);
		}
		if (v.getId() == R.id.this_month)
		{
			setDisplayedMonth(today.year, today.month);
		}
		if (v.getId() == R.id.color_ok)
		{
			// Closing the list reports a non-default choice to the app's server with device id and
			// version: a colour set other than 0, either effect turned on, or a font other than
			// arial.
			if (subListMode == 1 && colorSet != 0)
			{
				String url;
				url = ServerUrls.getBaseUrl(this);
				url += "?mode=color&id=" + colorSet;
				url += "&did=" + AppUtils.getDeviceId(this);
				url += "&ver=" + AppUtils.getAppVersion(this);
				HttpPoster.postForm(null, null, 0, 0, url, "", null);
			}
			if (subListMode == 3 && (effects[0] || effects[1]))
			{
				String url;
				url = ServerUrls.getBaseUrl(this);
				url += "?mode=effect&id=0";
				url += "&did=" + AppUtils.getDeviceId(this);
				url += "&ver=" + AppUtils.getAppVersion(this);
				HttpPoster.postForm(null, null, 0, 0, url, "", null);
			}
			if (subListMode == 4 && !fontName.equals("arial"))
			{
				String url;
				url = ServerUrls.getBaseUrl(this);
				url += "?mode=font&id=" + fontName;
				url += "&did=" + AppUtils.getDeviceId(this);
				url += "&ver=" + AppUtils.getAppVersion(this);
				HttpPoster.postForm(null, null, 0, 0, url, "", null);
			}

			subListMode = 0;
			refreshScreen();
		}
		if (v.getId() == R.id.custom)
		{
			// Every tap of the custom button is reported before the premium check, so free users
			// are reported too.
			String url;
			url = ServerUrls.getBaseUrl(this);
			url += "?mode=custom";
			url += "&did=" + AppUtils.getDeviceId(this);
			url += "&ver=" + AppUtils.getAppVersion(this);
			HttpPoster.postForm(null, null, 0, 0, url, "", null);

			if (!AppUtils.isPremium(this))
			{
				showUpgradeRequired();
				return;
			}

			// In the colour-set list it starts a new custom set; in the custom slot list, where
			// the button reads as cancel, it closes the list.
			if (subListMode == 1)
			{
				createCustomColor();
			}
			else
			{
				subListMode = 0;
				refreshScreen();
			}
		}

		/* 続けての連打対策 */
		AppUtils.vibrate2(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The window feature must be requested before the content view is set, so this comes
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		screenDiagonal();

		SharedPreferences prefs = getSharedPreferences("user", Context.MODE_PRIVATE);
		context = this;
		// Its worker thread is stopped in onDestroy.
		thumbnailLoader = new ThumbnailLoader(getApplication(), this, 1);
		adBanner = new AdBanner(0, "ca-app-pub-0000000000000000/0000000000", "AD_NETWORK_KEY",
				"AD_NETWORK_IDS", "NDA0MzM%3D%0A");
		colorSet = prefs.getInt("color_set", 0);
		palette.loadColors(this, colorSet);

		SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Last saved size, used to size GraphView and the day rows until onWindowFocusChanged
		// measures the real window.
		calendarWidth = defaultPrefs.getInt("calendar_width", 0);
		calendarHeight = defaultPrefs.getInt("calendar_height", 0);

		// On first launch a "first" ping is sent and the time stored; later launches send a
		// "start" ping at most every 30 minutes (1800000 ms) or after an app update.
		if (!defaultPrefs.contains("first"))	// 初回起動？
		{
			HttpPoster.postForm(null, this, 0, 0,
					ServerUrls.getBaseUrl(this) + "?mode=first&did=" + AppUtils.getDeviceId(this)
					+ "&ver=" + AppUtils.getAppVersion(this), "", null);
			defaultPrefs.edit().putLong("first", System.currentTimeMillis()).commit();
		}
		else
		{
			long startTime = defaultPrefs.getLong("start", 0);
			if (System.currentTimeMillis() - startTime >= 1800000L || AppUtils.isAppUpdated(this))
			{
				HttpPoster.postForm(null, this, 0, 0,
						ServerUrls.getBaseUrl(this) + "?mode=start&did=" + AppUtils.getDeviceId(this)
						+ "&ver=" + AppUtils.getAppVersion(this), "", null);
				defaultPrefs.edit().putLong("start", System.currentTimeMillis()).commit();
			}
		}

		// The ad flag turns on a day after first launch for non-premium users, and removal of ads
		// turns it off again.
		long firstTime = defaultPrefs.getLong("first", 0);
		if (System.currentTimeMillis() - firstTime >= DateUtils.DAY_IN_MILLIS
				&& !defaultPrefs.getBoolean("premium_version", false))
		{
			showAd = true;
		}
		if (AppUtils.isAdRemoved(this))
		{
			showAd = false;
		}

		showEvaluationRequest();

		/* 設定の初期値 */
		SharedPreferences userPrefs = getSharedPreferences("user", Context.MODE_PRIVATE);
		// Carries the old inverted "invalid_drum" flag into "input_drum" and deletes it, so this
		// runs only once.
		if (userPrefs.contains("invalid_drum"))
		{
			userPrefs.edit().putBoolean("input_drum", !userPrefs.getBoolean("invalid_drum", false)).commit();
			userPrefs.edit().remove("invalid_drum").commit();
		}
		// Defaults are written only for missing keys, so user choices survive; GraphView parses
		// "graph_type" as an integer unless it is "none", so it needs a value.
		if (!userPrefs.contains("calendar_bg"))
		{
			userPrefs.edit().putString("calendar_bg", "none").commit();
		}
		if (!userPrefs.contains("calendar_bg_alpha"))
		{
			userPrefs.edit().putString("calendar_bg_alpha", "20").commit();
		}
		if (!userPrefs.contains("list_bg"))
		{
			userPrefs.edit().putString("list_bg", "image").commit();
		}
		if (!userPrefs.contains("graph_type"))
		{
			userPrefs.edit().putString("graph_type", "10").commit();
		}
		if (!userPrefs.contains("graph"))
		{
			userPrefs.edit().putBoolean("graph", true).commit();
		}
		if (!userPrefs.contains("time_unit"))
		{
			userPrefs.edit().putString("time_unit", "1").commit();
		}
		if (!userPrefs.contains("calendar_item"))
		{
			userPrefs.edit().putString("calendar_item", "machine").commit();
		}
		if (!userPrefs.contains("input_drum"))
		{
			userPrefs.edit().putBoolean("input_drum", true).commit();
		}
		if (!userPrefs.contains("list_sort"))
		{
			userPrefs.edit().putString("list_sort", "none").commit();
		}
		if (!userPrefs.contains("font"))
		{
			userPrefs.edit().putString("font", "arial").commit();
		}
		if (!userPrefs.contains("zero_win"))
		{
			userPrefs.edit().putString("zero_win", "lose").commit();
		}

		/* 引き継ぎの制限を24時間で解除 */
		if (userPrefs.contains("inherit_error_time"))
		{
			// A day after the last wrong entry the error count and time are cleared, lifting the
			// block in showInheritMenu.
			long errorTime = userPrefs.getLong("inherit_error_time", 0);
			if (System.currentTimeMillis() - errorTime >= DateUtils.DAY_IN_MILLIS)
			{
				userPrefs.edit().remove("inherit_error_count").commit();
				userPrefs.edit().remove("inherit_error_time").commit();
			}
		}
		if (userPrefs.contains("inherit_time"))
		{
			// A day after a number was issued it is forgotten, so mode 0 issues a fresh one.
			long inheritTime = userPrefs.getLong("inherit_time", 0);
			if (System.currentTimeMillis() - inheritTime >= DateUtils.DAY_IN_MILLIS)
			{
				userPrefs.edit().remove("inherit_num").commit();
				userPrefs.edit().remove("inherit_time").commit();
			}
		}

		effects[0] = userPrefs.getBoolean("effect0", false);
		effects[1] = userPrefs.getBoolean("effect1", false);
		fontName = userPrefs.getString("font", "arial");
		// The font file is the asset named fontName + ".ttf"; onItemClick sets only "arial",
		// "mincho" and "7segu".
		typeface = Typeface.createFromAsset(getAssets(), fontName + ".ttf");

		Calendar calendar = Calendar.getInstance();
		today.year = selectedDate.year = calendar.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so 1 is added to match the one-based months used
		// throughout.
		today.month = selectedDate.month = calendar.get(Calendar.MONTH) + 1;
		today.day = selectedDate.day = calendar.get(Calendar.DAY_OF_MONTH);
		displayYear = today.year;
		displayMonth = today.month;
		monthTotal = 0;

		setContentView(R.layout.activity_calendar);

		TextView yearText = (TextView) findViewById(R.id.year);
		yearText.setText("" + today.year);
		yearText.setTypeface(typeface);
		TextView monthText = (TextView) findViewById(R.id.month);
		monthText.setText(String.format("%2d", today.month));
		monthText.setTypeface(typeface);
		((TextView) findViewById(R.id.year_text)).setTypeface(typeface);
		((TextView) findViewById(R.id.month_text)).setTypeface(typeface);
		((TextView) findViewById(R.id.select)).setTypeface(typeface);
		((TextView) findViewById(R.id.total)).setTypeface(typeface);

		((Button) findViewById(R.id.option)).setOnClickListener(this);
		findViewById(R.id.date).setOnClickListener(this);
		findViewById(R.id.total).setOnClickListener(this);
		findViewById(R.id.this_month).setOnClickListener(this);
		findViewById(R.id.select).setOnClickListener(this);

		/* グラフをカレンダーに重ねる */
		ViewGroup frame = (FrameLayout) findViewById(R.id.calendar);
		graphView = new GraphView(this);
		// The graph overlays the calendar frame at the saved size; onWindowFocusChanged resizes it
		// to the month pager.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(calendarWidth, calendarHeight);
		graphView.setLayoutParams(params);
		frame.addView(graphView);

		setupMonthPager();
		setupImagePager();

		// Same weekday formula as reloadRecords, giving the index into Analysis.WEEKDAY_NAMES with
		// 0 for Sunday.
		int firstWeekday = firstDayOfMonth(today.year, today.month - 1).get(Calendar.DAY_OF_WEEK) - 1;
		((TextView) findViewById(R.id.select))
				.setText(String.format("%2d月%2d日(%s)", today.month, today.day,
						Analysis.WEEKDAY_NAMES[(firstWeekday + today.day - 1) % 7]));

		ListView list = (ListView) findViewById(R.id.list);
		RecordAdapter recordAdapter = new RecordAdapter(context, R.layout.list_cell_item, records);
		list.setSelector(new ColorDrawable(0));
		list.setAdapter(recordAdapter);
		list.setOnItemClickListener(this);
		list.setOnItemLongClickListener(this);
		list.setDividerHeight(0);
		// onItemClick tells the lists apart by tag: 0 is the record list and 3 the option list.
		list.setTag(0);

		ListView colorList = (ListView) findViewById(R.id.color_list);
		OptionAdapter optionAdapter = new OptionAdapter(context, R.layout.list_cell_icon_check, optionItems);
		colorList.setSelector(new ColorDrawable(0));
		colorList.setAdapter(optionAdapter);
		colorList.setOnItemClickListener(this);
		colorList.setOnItemLongClickListener(this);
		colorList.setDividerHeight(0);
		colorList.setTag(3);

		findViewById(R.id.color_ok).setOnClickListener(this);
		findViewById(R.id.custom).setOnClickListener(this);
		((Button) findViewById(R.id.create)).setOnClickListener(this);
		((Button) findViewById(R.id.analysis)).setOnClickListener(this);
		((Button) findViewById(R.id.display)).setOnClickListener(this);
		((Button) findViewById(R.id.hall)).setOnClickListener(this);
		((Button) findViewById(R.id.machine)).setOnClickListener(this);
		((Button) findViewById(R.id.grade_up)).setOnClickListener(this);

		// refreshScreen needs the pagers and both list adapters set up above because it casts
		// their adapters; colours and week headers follow as refreshScreen leaves them alone.
		refreshScreen();
		applyColors(true);
		updateWeekHeaders();

		if (!userPrefs.contains("style"))
		{
			showStyleMenu();
		}

		/* ウィジェット用のアラーム許可を確認 */
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		SharedPreferences widgetPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// From Android 12 widget date updates need exact alarms; without that permission the
		// widget flag is turned off and the OK button opens the system setting for it.
		if (widgetPrefs.getBoolean("widget", false) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
				&& !alarmManager.canScheduleExactAlarms())
		{
			widgetPrefs.edit().putBoolean("widget", false).commit();
			MessageDialog dialog = new MessageDialog();
			dialog.setTitleText("ワーニング");
			dialog.setMessageText("ウィジェットの日付更新にアラームのパーミッションが必要なため\n「アラームとリマインダー」を許可してください。");
			dialog.setOkListener(new MessageDialog.OnOkListener()
			{
				@Override
				public void onOk()
				{
					startActivity(new Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM",
							Uri.parse("package:" + getPackageName())));
				}
			});
			dialog.show(getSupportFragmentManager(), "");
		}

		if (BillingManager.shouldCheck(this))
		{
			new BillingManager(this).connect(this, false);
		}
	}

	/* メニュー展開 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returning false keeps the system menu from showing; the custom options sheet opens
		// instead.
		super.onCreateOptionsMenu(menu);
		showOptionsMenu();
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		SharedPreferences prefs =
				getSharedPreferences("user", Context.MODE_PRIVATE);
		ListView listView = (ListView) parent;
		// The tag set in onCreate tells which list was tapped.
		int tag = (Integer) listView.getTag();

		if (tag == 0)	// 記録リスト
		{
			Record record = (Record) listView.getItemAtPosition(position);
			// Other types, including the holiday row, open nothing.
			switch (record.type)
			{
			case 1:
				openGameResult(record.index);
				break;
			case 2:
				openRecordEditor(record.index);
				break;
			case 3:
				showEventDialog(record.index);
				break;
			}
		}
		else if (tag == 3)	// オプションリスト
		{
			switch (subListMode)
			{
			case 1:	// カラーセット
				// Choosing a set loads and saves it at once; the repaint below previews it.
				colorSet = ColorPalette.slotToColorId(this, position);
				palette.loadColors(this, colorSet);
				prefs.edit().putInt("color_set", colorSet).commit();
				((OptionAdapter) ((ListView) findViewById(R.id.color_list)).getAdapter()).notifyDataSetChanged();
				break;
			case 2:	// カラーカスタム
				editCustomColor(position);
				break;
			case 3:	// 効果
				// XOR with true flips the effect at that position: 0 gradient, 1 emboss.
				effects[position] ^= true;
				prefs.edit().putBoolean("effect" + position, effects[position]).commit();
				((OptionAdapter) ((ListView) findViewById(R.id.color_list)).getAdapter()).notifyDataSetChanged();
				break;
			case 4:	// フォント
				// Positions follow the order the font list is filled in onOptionChanged.
				if (position == 0)
				{
					fontName = "arial";
				}
				if (position == 1)
				{
					fontName = "mincho";
				}
				if (position == 2)
				{
					fontName = "7segu";
				}
				prefs.edit().putString("font", fontName).commit();
				typeface = Typeface.createFromAsset(getAssets(), fontName + ".ttf");
				((OptionAdapter) ((ListView) findViewById(R.id.color_list)).getAdapter()).notifyDataSetChanged();
				break;
			}
			refreshScreen();
			applyColors(true);
			updateWeekHeaders();
		}

		AppUtils.vibrate2(this);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		if (parent.getId() == R.id.list)
		{
			ListView lv;
			lv = (ListView) parent;
			Record record = (Record) lv.getItemAtPosition(position);
			// The holiday row has no stored slot, so it gets no menu.
			if (record.type != 4)	// 休日以外
			{
				showRecordMenu(record.index, record.type);
				AppUtils.vibrate2(this);
			}
		}
		// The colour-set menu belongs to the colour-set list alone, not to the effect, font or
		// custom-colour lists.
		if (parent.getId() == R.id.color_list && subListMode == 1)
		{
			showColorItemMenu(position);
		}
		// Returning true consumes the long press, so no click follows it.
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// When an exit ad may show, the first back press is consumed here and the second one
		// closes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && AppUtils.canShowExitAd(this, 0))
		{
			if (!backPressed)
			{
				if (AdBanner.defaultCode(this) != 0)
				{
					backPressed = true;
				}
			}
			else
			{
				backPressed = false;
				finish();
			}

			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		Intent intent;

		// Same ids as the options sheet in showOptionsMenu, with 2 opening the report screen.
		switch (menuItem.getItemId())
		{
		case 1:
			intent = new Intent();
			intent.setClassName(getPackageName(), getClass().getPackage().getName() + ".Setting");
			startActivity(intent);
			break;
		case 2:
			intent = new Intent();
			intent.setClassName(getPackageName(), getClass().getPackage().getName() + ".Report");
			startActivity(intent);
			break;
		case 3:
			intent = new Intent();
			intent.setClassName(getPackageName(), getClass().getPackage().getName() + ".HelpList");
			startActivity(intent);
			break;
		case 4:
			showUpgradeDialog();
			break;
		case 5:
			showInheritDataMenu();
			break;
		case 6:
			intent = new Intent();
			intent.setClassName(getPackageName(), getClass().getPackage().getName() + ".ImageList");
			startActivityForResult(intent, 0);
			break;
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// HallLocal, MachineLocal and GameResult pass back "upgrade" when the user chose to
		// upgrade, which starts the purchase as the options sheet does.
		if (resultCode == RESULT_OK && data != null && data.getBooleanExtra("upgrade", false))
		{
			showUpgradeDialog();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		adBanner.pause();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Ends the thumbnail loader's thread, which would otherwise keep this activity.
		thumbnailLoader.stopWorker();
	}

	@Override
	public void onRequestPermissionsResult(int code, String[] strings, int[] grantResults)
	{
		// 255 is the request code for the storage permission; when granted, the Inherit screen
		// starts with the mode saved in inheritMode.
		if (code == 255)
		{
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				Intent intent;
				intent = new Intent();
				intent.setClassName(getPackageName(), getClass().getPackage().getName() + ".Inherit");
				intent.putExtra("mode", inheritMode);
				startActivityForResult(intent, 0);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		SharedPreferences prefs =
				getSharedPreferences("user", Context.MODE_PRIVATE);

		// The flag is cleared before repainting so one request is served once; the four widget
		// classes then get the app's broadcast action so they can redraw.
		if (prefs.getBoolean("refresh", false))
		{
			prefs.edit().putBoolean("refresh", false).commit();
			refreshScreen();
			updateWeekHeaders();

			/* ウィジェットの更新をリクエスト */
			Intent intent;
			intent = new Intent(this, Widget4x4.class);
			intent.setAction("jp.obrorex.pachibo.BCAST");
			sendBroadcast(intent);
			intent = new Intent(this, Widget4x5.class);
			intent.setAction("jp.obrorex.pachibo.BCAST");
			sendBroadcast(intent);
			intent = new Intent(this, Widget5x4.class);
			intent.setAction("jp.obrorex.pachibo.BCAST");
			sendBroadcast(intent);
			intent = new Intent(this, Widget5x5.class);
			intent.setAction("jp.obrorex.pachibo.BCAST");
			sendBroadcast(intent);
		}

		/* 広告の表示を更新 */
		LinearLayout layout;
		layout = (LinearLayout) findViewById(R.id.ad);
		// Ads load only in the free version; otherwise the ad area is removed from the layout.
		if (AppUtils.isFreeVersion(this))
		{
			adBanner.loadAd(this, layout);
		}
		else
		{
			layout.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		return true;
	}

	//ウィンドウのフォーカスが当たったり、外れたりした場合に呼ばれる
	@Override
	public void onWindowFocusChanged(boolean focused)
	{
		int width;
		int height;

		// Runs after layout, when the heights of the title, week row, toolbar and ad are known,
		// and again on each focus change such as a dialog closing.
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		Point windowSize = new Point();
		display.getSize(windowSize);
		width = windowSize.x;
		height = windowSize.y;

		View v = findViewById(R.id.viewpager);
		calendarWidth = width;
		// For a 1920 pixel window with bars of 150, 60, 140 and 150 pixels, calendarHeight is
		// (1920 - 500) / 2 = 710.
		calendarHeight = (height
				- findViewById(R.id.title).getHeight()
				- findViewById(R.id.week).getHeight()
				- findViewById(R.id.toolbar).getHeight()
				- findViewById(R.id.ad).getHeight()
				)/2;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Saved so the next onCreate starts with this size.
		prefs.edit().putInt("calendar_width", calendarWidth).commit();
		prefs.edit().putInt("calendar_height", calendarHeight).commit();

		ImageView iv;
		iv = (ImageView) findViewById(R.id.calendar_bg);

		FrameLayout.LayoutParams params;
		params = new FrameLayout.LayoutParams(
				v.getWidth(),
				v.getHeight());
		// The background image and the graph take the pager's current size.
		iv.setLayoutParams(params);
		graphView.setLayoutParams(params);

		if (backgroundImagePath.length() != 0)
		{
			thumbnailLoader.load(backgroundImagePath, iv);
		}
		else
		{
			iv.setImageDrawable(null);
		}

		/* ウィンドウ(=枠)サイズが決まったのでレイアウト更新 */
		refreshScreen();
	}

	void applyColors(boolean always)
	{
		// With always false only the month total is updated, which is what setDisplayedMonth needs
		// on every month change.
		if (always)
		{
			findViewById(R.id.calendar).setBackgroundColor(palette.getCachedColor(6));
			((TextView) findViewById(R.id.year)).setTextColor(palette.getCachedColor(2));
			((TextView) findViewById(R.id.month)).setTextColor(palette.getCachedColor(2));
			((TextView) findViewById(R.id.year_text)).setTextColor(palette.getCachedColor(2));
			((TextView) findViewById(R.id.month_text)).setTextColor(palette.getCachedColor(2));
			((TextView) findViewById(R.id.select)).setTextColor(palette.getCachedColor(2));

			if (effects[0])	// グラデーション？
			{
				int color;
				GradientDrawable gradientDrawable;

				color = palette.getCachedColor(0);
				// Gradients run top to bottom from an adjusted shade to the base colour: the
				// title's top is 30 lighter, the list's 20 darker, the separator's 40 lighter and
				// the toolbar's 30 darker.
				gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
						new int[]{adjustColor(color, -30), color});
				setViewBackground(findViewById(R.id.title), gradientDrawable);

				color = palette.getCachedColor(1);
				// Darkening pure black clamps to black and would give a flat gradient, so black is
				// raised to 0xFF202020 first.
				if (color == 0xFF000000) color = 0xFF202020;
				gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
						new int[]{adjustColor(color, 20), color, color});
				setViewBackground(findViewById(R.id.list_backgraund), gradientDrawable);

				color = palette.getCachedColor(4);
				gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
						new int[]{adjustColor(color, -40), color});
				setViewBackground(findViewById(R.id.separator), gradientDrawable);

				color = palette.getCachedColor(5);
				gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
						new int[]{adjustColor(color, 30), color});
				setViewBackground(findViewById(R.id.toolbar), gradientDrawable);
			}
			else
			{
				findViewById(R.id.title).setBackgroundColor(palette.getCachedColor(0));
				findViewById(R.id.list_backgraund).setBackgroundColor(palette.getCachedColor(1));
				findViewById(R.id.separator).setBackgroundColor(palette.getCachedColor(4));
				findViewById(R.id.toolbar).setBackgroundColor(palette.getCachedColor(5));
			}

			ViewPager vp = (ViewPager) findViewById(R.id.viewpager);

			// Same tag range as in refreshScreen. Pages not instantiated yet pick up
			// their colours when bindDayCell runs.
			for (int index = 0; index < vp.getAdapter().getCount(); ++index)
			{
				GridView grid = (GridView) vp.findViewWithTag(index);
				if (grid != null)
				{
					int color = palette.getCachedColor(6);
					if (backgroundImagePath.length() != 0)
					{
						// With a background image the grid keeps its RGB but gets alpha 0xA0, so
						// the image shows through the one-pixel gaps.
						color = (color & 0xffffff) | 0xa0000000;
					}
					grid.setBackgroundColor(color);

					((MonthAdapter) grid.getAdapter()).notifyDataSetChanged();
				}
			}
		}

		/* 月間収支を表示 */
		TextView t;
		t = (TextView) findViewById(R.id.total);
		// The total's text and colour come from GameResult.setAmountText.
		GameResult.setAmountText(t, monthTotal);

		/* プラス収支の場合の文字色 */
		if (monthTotal >= 0)
		{
			// The fixed blue for a non-negative total applies only to colour sets 0 and 5. Other
			// sets keep the colour set by setAmountText.
			if (colorSet == 0 || colorSet == 5)
			{
				t.setTextColor(0xFF2D96FF);
			}
		}
	}

	void updateWeekHeaders()
	{
		for (int index = 0; index < 7; ++index)
		{
			TextView title = (TextView) findViewById(getResources()
					.getIdentifier("week" + index, "id", getPackageName()));

			// With firstMonday column i shows weekday (i + 1) % 7, so column 6 is Sunday;
			// otherwise column i is weekday i with 0 for Sunday.
			int weekday = firstMonday ? (index + 1) % 7 : index;
			title.setText(Analysis.WEEKDAY_NAMES[weekday]);

			/* フォントを設定 */
			title.setTypeface(typeface);

			/* テキストカラーを設定 */
			title.setTextColor(
					weekday == 0 ? 0xFFFFDAEF : (weekday == 6 ? 0xFFD8E6EF : palette.getCachedColor(2)));

			// Sunday uses slot 20, Saturday slot 19 and other days slot 3; with the gradient
			// effect the bottom is 50 darker.
			int backgroundColor;
			if (weekday == 0)
			{
				backgroundColor = palette.getCachedColor(20);
			}
			else if (weekday == 6)
			{
				backgroundColor = palette.getCachedColor(19);
			}
			else
			{
				backgroundColor = palette.getCachedColor(3);
			}

			if (effects[0])
			{
				GradientDrawable gradient = new GradientDrawable(
						GradientDrawable.Orientation.TOP_BOTTOM,
						new int[]{backgroundColor, adjustColor(backgroundColor, 50)});
				setViewBackground(title, gradient);
			}
			else
			{
				title.setBackgroundColor(backgroundColor);
			}
		}
	}

	void renameColor(final int id)
	{
		final EditText input;
		String itemName;

		itemName = ColorPalette.getColorName(this, id);

		input = new EditText(context);
		input.setText(itemName);
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setTitle("名前");
		b.setView(input);
		b.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				String newName = input.getText().toString();
				ColorPalette.setCustomColorName(context, id, newName);

				refreshColorList();
			}
		});
		final AlertDialog dialog = b.create();
		input.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus)
				{
					// The keyboard is shown as soon as the name field takes focus.
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams
							.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
		dialog.show();
	}

	/* 評価のお願い */
	public void showEvaluationRequest()
	{
		// Asks a premium user for a rating once, a week after the first launch seen as premium.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (prefs.contains("evaluation"))
		{
			return;
		}
		// The upgrade time is stamped on the first launch that sees premium, and the week is
		// counted from it.
		if (AppUtils.isPremium(this))
		{
			if (!prefs.contains("upgrade_time"))
			{
				prefs.edit().putLong("upgrade_time", System.currentTimeMillis()).commit();
			}
			long upgradeTime = prefs.getLong("upgrade_time", 0);
			if (System.currentTimeMillis() - upgradeTime >= DateUtils.WEEK_IN_MILLIS)	// アップグレードから1週間？
			{
				// The flag is set before the dialog shows, so it never appears again, however it
				// is closed.
				prefs.edit().putBoolean("evaluation", true).commit();

				AlertDialog.Builder b = new AlertDialog.Builder(this);
				b.setTitle("評価");
				b.setMessage("評価を付けていただけませんか？\n\n要望、叱咤激励なんでもよいので、\n一言記述していただけると嬉しいです。");
				b.setPositiveButton("評価をつける", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface arg0, int arg1)
					{
						HttpPoster.postForm(null, null, 0, 0,
								ServerUrls.getBaseUrl(context) + "?mode=evaluation&id=0&did="
								+ AppUtils.getDeviceId(context) + "&ver="
								+ AppUtils.getAppVersion(context), "", null);
						Uri uri = Uri.parse("market://details?id=jp.obrorex.pachibo");
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					}
				});
				b.setNegativeButton("キャンセル", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface arg0, int arg1)
					{
						// Cancel stamps "latest_cancel", which onStringResult also reads to skip
						// the update prompt for a week.
						getSharedPreferences("user", Context.MODE_PRIVATE).edit()
								.putLong("latest_cancel", System.currentTimeMillis()).commit();
					}
				});
				b.create().show();
			}
		}
	}

	void setDisplayedMonth(int year, int month)
	{
		SharedPreferences prefs =
				context.getSharedPreferences("user", Context.MODE_PRIVATE);

		// GraphView reads these statics, so they must be set before the invalidate at the end.
		displayYear = year;
		displayMonth = month;

		((ViewPager) findViewById(R.id.viewpager)).setCurrentItem(toMonthIndex(displayYear, displayMonth));

		((TextView) findViewById(R.id.year)).setText("" + year);
		((TextView) findViewById(R.id.month)).setText(String.format("%2d", month));
		int color = palette.getCachedColor(2);
		applyTextShadow(((TextView) findViewById(R.id.year)), effects[1], color);
		applyTextShadow(((TextView) findViewById(R.id.month)), effects[1], color);

		boolean hasItem = false;
		int totalRevenue = 0;

		// Days 1 to 31 are read for every month; the total is shown only if at least one game
		// record exists.
		for (int day = 1; day <= 31; ++day)
		{
			String itemPrefix = String.format("item%d%02d%02d_", year, month, day);

			int resultCount = prefs.getInt(itemPrefix + "count", 0);
			for (int index = 0; index < resultCount; ++index)
			{
				if (prefs.getInt(itemPrefix + index + "_type", 0) == 1)
				{
					int investTotal = prefs.getInt(itemPrefix + index + "_invest", 0)
							+ prefs.getInt(itemPrefix + index + "_invest2", 0);
					int recoveryTotal = prefs.getInt(itemPrefix + index + "_recovery", 0)
							+ prefs.getInt(itemPrefix + index + "_recovery2", 0);
					// Each game adds recovery minus investment, both summed over their two keys;
					// games of +5000 and -12000 give a total of -7000.
					totalRevenue += recoveryTotal - investTotal;
					hasItem = true;
				}
			}
		}
		((TextView) findViewById(R.id.total)).setVisibility(hasItem ? View.VISIBLE : View.GONE);
		monthTotal = totalRevenue;

		// applyColors(false) writes monthTotal into the total view.
		applyColors(false);

		// The jump-to-this-month button is hidden while the current month is shown.
		if (displayYear == today.year && displayMonth == today.month)
		{
			findViewById(R.id.this_month).setVisibility(View.GONE);
		}
		else
		{
			findViewById(R.id.this_month).setVisibility(View.VISIBLE);
		}

		graphView.invalidate();
	}

	/**
	 * Callback for the pings sent with this activity as the callback in onCreate.
	 */
	@Override
	public void onStringResult(int result, int count, String string)
	{
		int index1, index2;
		String code;
		// The payload sits between "</head>" and "</html>", and nothing happens unless both are
		// found.
		index1 = string.indexOf("</head>");
		index2 = string.indexOf("</html>");
		if (index1 != -1 && index2 != -1)
		{
			// Adding 7 skips the "</head>" tag itself; the payload is a comma-separated key=value
			// list stored as "init_code" in the "system" preferences.
			code = string.substring(index1 + 7, index2);
			getSharedPreferences("system", Context.MODE_PRIVATE)
					.edit()
					.putString("init_code", code)
					.commit();
			SharedPreferences prefs =
					getSharedPreferences("user", Context.MODE_PRIVATE);

			String message = getParam(code, "message");

			// A non-empty "message" is shown to free users at most once a day, counted from their
			// last OK.
			if (AppUtils.isFreeVersion(this) && message.length() != 0)
			{
				long okTime = prefs.getLong("message_ok", 0);
				long interval = System.currentTimeMillis() - okTime;
				if (okTime == 0 || interval > DateUtils.DAY_IN_MILLIS)
				{
					AlertDialog.Builder b = new AlertDialog.Builder(this);
					b.setTitle("");
					b.setMessage(message);
					b.setPositiveButton("OK", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface arg0, int arg1)
						{
							getSharedPreferences("user", Context.MODE_PRIVATE).edit()
									.putLong("message_ok", System.currentTimeMillis()).commit();
						}
					});

					AlertDialog alert = b.create();
					alert.show();
				}
			}

			long latestTime = prefs.getLong("latest_cancel", 0);
			long latestTimeInterval = System.currentTimeMillis() - latestTime;
			// A cancel of the update or rating prompt within the past week suppresses the version
			// check.
			if (latestTime != 0 && latestTimeInterval < DateUtils.WEEK_IN_MILLIS)	// 1週間以内にキャンセルした？
			{
				return;
			}

			// The three characters after "latest_version=" are read as a number.
			String key = "latest_version=";
			int index = code.indexOf(key);
			if (index == -1)
			{
				return;
			}
			index += key.length();
			int latestVersion = Integer.parseInt(code.substring(index, index + 3));

			String version = "0.0.0";
			try
			{
				version = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
			}
			catch (PackageManager.NameNotFoundException nnfe)
			{
			}
			// A versionName of the form d.d.d drops its dots, so "2.3.1" becomes 231 and a server
			// value of 240 triggers the update prompt.
			int appVersion = Integer.parseInt(version.substring(0, 1) + version.substring(2, 3) + version.substring(4, 5));
			if (latestVersion > appVersion)
			{
				AlertDialog.Builder b = new AlertDialog.Builder(this);
				b.setTitle("");
				b.setMessage("最新バージョンが公開されています。アプリを更新しますか？");
				b.setPositiveButton("更新", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface arg0, int arg1)
					{
						Uri uri = Uri.parse("market://details?id=jp.obrorex.pachibo");
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					}
				});
				b.setNegativeButton("キャンセル", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface arg0, int arg1)
					{
						getSharedPreferences("user", Context.MODE_PRIVATE).edit()
								.putLong("latest_cancel", System.currentTimeMillis()).commit();
					}
				});

				AlertDialog alert = b.create();
				alert.show();
			}
		}
	}

	void saveCustomColor(int paletteIndex, int color)
	{
		SharedPreferences prefs =
				getSharedPreferences("user", Context.MODE_PRIVATE);
		int customIndex;

		// Custom set number n is stored under "color_custom" + n, so the active id minus 100
		// selects it.
		customIndex = colorSet - 100;
		prefs.edit().putInt("color_custom" + customIndex + "_" + paletteIndex, color).commit();

		((OptionAdapter) ((ListView) findViewById(R.id.color_list)).getAdapter()).notifyDataSetChanged();

		// The palette is reloaded so the repaint below shows the new colour.
		palette.loadColors(this, colorSet);
		refreshScreen();

		applyColors(true);
		updateWeekHeaders();
	}

	@Override
	public void onBytesResult(int arg0, int arg1, byte[] arg2)
	{
	}

	void applyTextShadow(TextView textView, boolean emboss, int color)
	{
		int brightness;
		// Brightness is the sum of the three channels, 0 to 765; 612 is an average of 204 per
		// channel.
		brightness = ((color >> 0) & 0xff)
				+ ((color >> 8) & 0xff)
				+ ((color >> 16) & 0xff);

		// Dark text gets a one-pixel shadow down and right, white with emboss on and transparent
		// otherwise; light text gets a transparent shadow up and left. 0xFF333333 sums to 153 and
		// counts as dark.
		if (brightness < 612)	// 暗い文字色？
		{
			textView.setShadowLayer(
					1,
					+1,
					+1,
					emboss ? 0xFFFFFFFF : 0);
		}
		else
		{
			textView.setShadowLayer(
					1,
					-1,
					-1,
					0);
		}
	}

	void updateArrowVisibility()
	{
		/* 左右矢印を適切に表示 */
		int index = ((ViewPager) findViewById(R.id.image_pager)).getCurrentItem();
		// Arrows fade over 1.5 s after a 1.5 s delay and stay invisible once done.
		AlphaAnimation fadeOut = new AlphaAnimation(1.00F, 0.00F);
		fadeOut.setStartOffset(1500);
		fadeOut.setDuration(1500);
		fadeOut.setFillAfter(true);
		AlphaAnimation dummyFadeOut = new AlphaAnimation(1.00F, 0.00F);
		// The right arrow shows unless the pager is on the last image, the left unless it is on
		// the first; with no images both are hidden.
		if (imagePaths.size() != 0 && index != imagePaths.size() - 1)
		{
			findViewById(R.id.right).setVisibility(View.VISIBLE);
			findViewById(R.id.right).startAnimation(fadeOut);
		}
		else
		{
			// Starting the plain animation replaces any fade still running on the arrow before it
			// is hidden.
			findViewById(R.id.right).startAnimation(dummyFadeOut);
			findViewById(R.id.right).setVisibility(View.GONE);
		}
		if (imagePaths.size() != 0 && index != 0)
		{
			findViewById(R.id.left).setVisibility(View.VISIBLE);
			findViewById(R.id.left).startAnimation(fadeOut);
		}
		else
		{
			findViewById(R.id.left).startAnimation(dummyFadeOut);
			findViewById(R.id.left).setVisibility(View.GONE);
		}
	}

	/**
	 * Paints one grid cell from the stored records of its day: number, today mark, label, day
	 * revenue, camera icon, background and number colour; day outside 1..dayCount marks a padding
	 * cell.
	 */
	void bindDayCell(View view, int year, int month, int day, int position, int dayCount)
	{
		SharedPreferences prefs =
				context.getSharedPreferences("user", Context.MODE_PRIVATE);
		TextView dayText = (TextView) view.findViewById(R.id.day);
		TextView text = (TextView) view.findViewById(R.id.text);
		TextView payment = (TextView) view.findViewById(R.id.payment);
		ImageView icon = (ImageView) view.findViewById(R.id.icon);

		// The emboss overlay image is set or cleared on every bind since cells are recycled.
		if (effects[1])
		{
			((ImageView) view.findViewById(R.id.emboss)).setImageResource(R.drawable.emboss);
		}
		else
		{
			((ImageView) view.findViewById(R.id.emboss)).setImageResource(0);
		}

		dayText.setTypeface(typeface);
		// Six week rows share calendarHeight.
		dayText.setHeight(calendarHeight / 6);

		// The weekday comes from the column; with firstMonday column 6 gives (6 + 1) % 7 = 0, a
		// Sunday.
		int weekday = position % 7;
		if (firstMonday)
		{
			++weekday;
			weekday %= 7;
		}

		String holidayName;
		if (day >= 1 && day <= dayCount)
		{
			dayText.setText("" + day);

			TextView todayMark = (TextView) view.findViewById(R.id.today);
			// Only today's cell gets the marker, filled with slot 17.
			if (year == today.year && month == today.month && day == today.day)
			{
				int color = palette.getCachedColor(17);
				GradientDrawable dr = (GradientDrawable) getResources().getDrawable(R.xml.today);
				dr.setColor(color);
				todayMark.setBackgroundDrawable(dr);
			}
			else
			{
				todayMark.setBackgroundResource(0);
			}

			holidayName = HolidayCalendar.getHolidayName(year, month, day);
			String itemPrefix = String.format("item%d%02d%02d_", year, month, day);
			int count = prefs.getInt(itemPrefix + "count", 0);
			String label = "";
			int maxRevenue = 0;
			boolean hasImage = false;
			int labelColor = 0;
			boolean hasResult = false;
			int labelType = 0;	// 表示中のラベルの種別
			int total = 0;

			for (int index = 0; index < count; ++index)
			{
				int type = prefs.getInt(itemPrefix + index + "_type", 0);
				if (type == 0)
				{
					continue;
				}

				if (type == 1)	// ゲーム
				{
					int invest = prefs.getInt(itemPrefix + index + "_invest", 0)
							+ prefs.getInt(itemPrefix + index + "_invest2", 0);
					int revenue = prefs.getInt(itemPrefix + index + "_recovery", 0)
							+ prefs.getInt(itemPrefix + index + "_recovery2", 0) - invest;
					if (prefs.getInt(itemPrefix + index + "_image_count", 0) != 0)
					{
						hasImage = true;
					}
					// The label goes to the lowest record type found, and among games in machine
					// mode to the largest absolute revenue: games of -3000 and +8000 show the
					// +8000 machine. In hall mode the last game's hall wins.
					if (labelType == 0 || labelType >= type)
					{
						// With no game label mode set, labelType stays 0, so a schedule or event
						// can still label the day.
						if (calendarItemMode != 0)
						{
							if (calendarItemMode == itemMachine && maxRevenue < Math.abs(revenue))
							{
								maxRevenue = Math.abs(revenue);
								label = prefs.getString("machine"
										+ prefs.getInt(itemPrefix + index + "_machine_id", 0) + "_name", "");
								/* CR 系の接頭辞を省く */
								if (label.length() >= 3)
								{
									// Strips a leading "CRF" or "CRA", otherwise "CR": "CRXYZ"
									// becomes "XYZ".
									if (label.substring(0, 3).equals("CRF") || label.substring(0, 3).equals("CRA"))
									{
										label = label.substring(3);
									}
									else if (label.substring(0, 2).equals("CR"))
									{
										label = label.substring(2);
									}
								}
							}
							if (calendarItemMode == itemHall)
							{
								label = prefs.getString("hall"
										+ prefs.getInt(itemPrefix + index + "_hall_id", 0) + "_name", "");
							}
							labelColor = palette.getCachedColor(7);
							labelType = type;
						}
					}
					// The day's revenue counts every game whether or not it gave the label.
					total += revenue;
					hasResult = true;
				}
				else if (type == 2)	// 予定
				{
					// A schedule is skipped once a game or earlier schedule holds the label, so
					// the first schedule wins over later ones and replaces an event.
					if (labelType != 0 && labelType <= type)
					{
						continue;
					}
					label = prefs.getString(itemPrefix + index + "_title", "");
					if (label.length() == 0)
					{
						label = "(予定)";
					}
					labelColor = palette.getCachedColor(7);
					labelType = type;
				}
				else	// イベント
				{
					// Only types 3 and 5 are events; they label the day only while nothing of a
					// lower type has.
					if ((type != 3 && type != 5) || (labelType != 0 && labelType <= type))
					{
						continue;
					}
					label = prefs.getString(itemPrefix + index + "_title", "");
					if (label.length() == 0)
					{
						label = "(イベント)";
					}
					labelColor = palette.getCachedColor(7);
					labelType = type;
				}
			}

			// With no label, EventActivity's text for the day is used, and only when it is empty
			// does the holiday name show in red.
			if (labelType == 0)	// 記録が無い日
			{
				label = EventActivity.addEventRecords(this, null, year, month, day, weekday);
				labelColor = palette.getCachedColor(7);
				if (label.length() == 0)
				{
					labelColor = 0xFFFF1919;
					label = holidayName;
				}
			}

			icon.setBackgroundResource(hasImage ? R.drawable.icon_camera : 0);
			text.setText(label);
			text.setTextColor(labelColor);
			if (hasResult)
			{
				GameResult.setAmountText(payment, total);
			}
			else
			{
				payment.setText("");
			}
		}
		else
		{
			dayText.setText("");
			text.setText("");
			payment.setText("");
			holidayName = "";
		}

		/* 背景 */
		int alphaBits = backgroundImagePath.length() != 0 ? backgroundAlpha << 24 : 0xFF000000;
		int baseColor;
		int shade;
		// The selected cell uses slot 18 with a gradient whose top is 30 lighter; other cells get
		// a top 30 darker.
		if (year == selectedDate.year && month == selectedDate.month && day == selectedDate.day)
		{
			baseColor = palette.getCachedColor(18);
			shade = -30;
		}
		else
		{
			// Weekdays use slot 9, Saturdays slot 13, Sundays and holidays slot 11, and padding
			// cells slot 9 darkened by 20.
			if (day >= 1 && day <= dayCount)
			{
				if (weekday != 0 && holidayName == null)
				{
					if (weekday != 6)
					{
						baseColor = palette.getCachedColor(9);
					}
					else
					{
						baseColor = palette.getCachedColor(13);
					}
				}
				else
				{
					baseColor = palette.getCachedColor(11);
				}
			}
			else
			{
				baseColor = adjustColor(palette.getCachedColor(9), 20);
			}
			shade = 30;
		}

		int backColor = alphaBits + baseColor;
		// The gradient goes on the inner "layout" view, the plain colour on the cell itself.
		if (effects[0])
		{
			GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
					new int[]{adjustColor(backColor, shade), backColor});
			setViewBackground(view.findViewById(R.id.layout), gradientDrawable);
		}
		else
		{
			view.setBackgroundColor(backColor);
		}

		/* 日付の文字色 */
		int textColorIndex;
		// Number colour slots: 10 for weekdays, 14 for Saturdays, 12 for Sundays and holidays; a
		// padding cell's holiday name is "", so it follows its weekday.
		if (weekday != 0 && holidayName == null)
		{
			if (weekday == 6)
			{
				textColorIndex = 14;
			}
			else
			{
				textColorIndex = 10;
			}
		}
		else
		{
			textColorIndex = 12;
		}
		int textColor = palette.getCachedColor(textColorIndex);
		dayText.setTextColor(0xFF000000 + textColor);
		applyTextShadow(dayText, effects[1], textColor);
	}

	void refreshColorList()
	{
		optionItems.clear();
		// Only modes 1 and 2 fill the list; the effect and font lists are filled in
		// onOptionChanged.
		if (subListMode == 1)	// カラー？
		{
			for (int index = 0; index < ColorPalette.getColorCount(this); ++index)
			{
				optionItems.add(ColorPalette.getColorName(this, ColorPalette.slotToColorId(this, index)));
			}
		}
		if (subListMode == 2)	// カスタム？
		{
			for (int index = 0; index < ColorPalette.colorSlotNames.length; ++index)
			{
				optionItems.add(ColorPalette.colorSlotNames[index]);
			}
		}
		((OptionAdapter) ((ListView) findViewById(R.id.color_list)).getAdapter()).notifyDataSetChanged();
	}

	/* 絶対値を返す */
	int absoluteValue(int value)
	{
		// Used by RecordComparator for sort mode 2.
		return value < 0 ? -value : value;
	}

	/**
	 * Date with a one-based month, as used for today and selectedDate.
	 */
	static class SimpleDate
	{
		int year;	// 年
		int month;	// 月
		int day;	// 日
	}

	/* 月間収支の推移グラフ */
	public static class GraphView extends View
	{
		/**
		 * Reads displayYear, displayMonth, calendarWidth and calendarHeight from the activity's
		 * statics, so it needs no activity reference.
		 */
		Context context;
		Paint paint;

		public GraphView(Context context)
		{
			super(context);

			this.context = context;

			SharedPreferences prefs =
					context.getSharedPreferences("user", Context.MODE_PRIVATE);
			paint = new Paint();
			paint.setStrokeWidth(3);
			// The line colour is slot 8 of the set saved in "color_set", read once when the view
			// is built.
			paint.setColor(ColorPalette.resolveColor(
					this.context,
					prefs.getInt("color_set", 0),
					8));
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			SharedPreferences prefs;
			int cap;
			String strVal;

			prefs = context.getSharedPreferences("user", Context.MODE_PRIVATE);

			/* cap の設定 */
			strVal = prefs.getString("graph_type", "");
			// "none" or a cleared "graph" flag draws nothing.
			if (strVal.equals("none"))
			{
				return;
			}
			// cap is the revenue that reaches the top edge; "10" gives 100000, with zero at the
			// vertical middle.
			cap = Integer.parseInt(strVal) * 10000;

			if (!prefs.getBoolean("graph", false))
			{
				return;
			}

			int day;
			// The line is drawn if any day has a stored count, even one of only schedules.
			for (day = 1; day <= 31; ++day)
			{
				String key = String.format("item%d%02d%02d_", CalendarView.displayYear, CalendarView.displayMonth, day);

				if (prefs.getInt(key + "count", 0) != 0)	// その日にデータがある？
				{
					break;
				}
			}

			if (day == 32)	// その月には、１日も無い？
			{
				return;
			}

			// The line is cumulative: each day's segment runs from the total up to the previous
			// day to the total including that day.
			int previous = 0;	// 前日までの累計
			for (day = 1; day <= 31; ++day)
			{
				String key = String.format("item%d%02d%02d_", CalendarView.displayYear, CalendarView.displayMonth, day);

				int count = prefs.getInt(key + "count", 0);

				int sum = previous;
				for (int index = 0; index < count; ++index)
				{
					int type = prefs.getInt(key + index + "_type", 0);
					if (type == 1)
					{
						int invest = prefs.getInt(key + index + "_invest", 0)
								+ prefs.getInt(key + index + "_invest2", 0);
						sum += prefs.getInt(key + index + "_recovery", 0)
								+ prefs.getInt(key + index + "_recovery2", 0) - invest;
					}
				}

				// The width is split into 31 slots for any month; with height 600 and cap 100000,
				// a total of 25000 sits at y = 300 - 0.25 * 300 = 225.
				int width = CalendarView.calendarWidth;
				int height = CalendarView.calendarHeight;
				float middle = height / 2;
				float capF = cap;
				canvas.drawLine(
						(int) (width / 31.0F * (day - 1)),
						(int) (middle - previous / capF * (height / 2)),
						(int) (width / 31.0F * day),
						(int) (height / 2 - sum / capF * (height / 2)),
						paint);

				previous = sum;
			}
		}
	}

	/* レコードアダプター */
	class RecordAdapter extends ArrayAdapter<Record>
	{
		/**
		 * Rows are drawn from the activity's records by position, the same list passed as objects.
		 */
		int resourceId;
		List<Record> items;
		private LayoutInflater inflater;

		public RecordAdapter(Context context, int textViewResourceId, List<Record> objects)
		{
			super(context, textViewResourceId, objects);
			resourceId = textViewResourceId;
			items = objects;

			inflater = (LayoutInflater) context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			TextView nameText;
			View view, memoView;

			/* セルの初期化 */
			SharedPreferences prefs =
					context.getSharedPreferences("user", Context.MODE_PRIVATE);

			// Recycled rows keep earlier visibility, so every child's visibility is reset below
			// before the type-specific setup.
			if (convertView == null) view = inflater.inflate(resourceId, null);	/* 再利用できるセルが無い場合 */
			else view = convertView;

			/* セルの描画 */
			Record record = records.get(position);
			nameText = (TextView) view.findViewById(R.id.name);
			view.findViewById(R.id.hall).setVisibility(View.VISIBLE);
			view.findViewById(R.id.revenue).setVisibility(View.VISIBLE);
			view.findViewById(R.id.type_b).setVisibility(View.GONE);
			view.findViewById(R.id.camera).setVisibility(View.GONE);
			memoView = view.findViewById(R.id.memo);
			memoView.setVisibility(
					record.memo != null && record.memo.length() != 0
							? View.VISIBLE
							: View.GONE);
			((TextView) view.findViewById(R.id.memo)).setText(record.memo);
			view.setBackgroundResource(R.xml.cell_white_a);
			switch (record.type)
			{
			case 1:	// ゲーム
				nameText.setText(record.name);
				nameText.setTextColor(0xFF000000);

				((TextView) view.findViewById(R.id.hall)).setText(record.hallName);
				((TextView) view.findViewById(R.id.invest)).setText(GameResult.formatAmount(record.invest, false));
				((TextView) view.findViewById(R.id.recovery)).setText(GameResult.formatAmount(record.recovery, false));

				// "show_recovery" shows the type_b view in place of the revenue; both revenue
				// views are filled either way.
				if (prefs.getBoolean("show_recovery", false))
				{
					view.findViewById(R.id.type_b).setVisibility(View.VISIBLE);
					view.findViewById(R.id.revenue).setVisibility(View.GONE);
				}
				else
				{
					view.findViewById(R.id.type_b).setVisibility(View.GONE);
					view.findViewById(R.id.revenue).setVisibility(View.VISIBLE);
				}

				GameResult.setAmountText((TextView) view.findViewById(R.id.revenue), record.revenue);
				GameResult.setAmountText((TextView) view.findViewById(R.id.revenue2), record.revenue);
				break;
			case 2:	// 予定
				nameText.setText(record.name.length() != 0 ? record.name : "(予定)");
				// Schedules show their hhmm time where a game shows its hall.
				nameText.setTextColor(0xFF000000);
				((TextView) view.findViewById(R.id.hall)).setText(String.format("%2d:%02d", record.time / 100, record.time % 100));
				((TextView) view.findViewById(R.id.invest)).setText("");
				((TextView) view.findViewById(R.id.recovery)).setText("");
				((TextView) view.findViewById(R.id.revenue)).setText("");
				((TextView) view.findViewById(R.id.revenue2)).setText("");
				break;
			case 3:
			case 5:	// イベント
				nameText.setText(record.name.length() != 0 ? record.name : "(イベント)");
				nameText.setTextColor(0xFF000000);
				((TextView) view.findViewById(R.id.hall)).setText(record.hallName);
				((TextView) view.findViewById(R.id.invest)).setText("");
				((TextView) view.findViewById(R.id.recovery)).setText("");
				((TextView) view.findViewById(R.id.revenue)).setText("");
				((TextView) view.findViewById(R.id.revenue2)).setText("");
				break;
			case 4:	// 休日
				nameText.setText(record.name);
				// Holidays show their name in red with hall and revenue hidden.
				nameText.setTextColor(0xFFFF1919);
				view.findViewById(R.id.hall).setVisibility(View.GONE);
				view.findViewById(R.id.revenue).setVisibility(View.GONE);
				break;
			}

			return view;
		}
	}

	/* カラー/効果/フォントの選択リスト */
	class OptionAdapter extends ArrayAdapter<String>
	{
		/**
		 * Cells also read subListMode, colorSet, effects and fontName from the activity, so it
		 * must be notified after any of them changes.
		 */
		int resourceId;
		List<String> items;
		private LayoutInflater inflater;

		public OptionAdapter(Context context, int layoutId, List<String> items)
		{
			super(context, layoutId, items);
			resourceId = layoutId;
			this.items = items;

			inflater = (LayoutInflater) context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View cell, ViewGroup parent)
		{
			SharedPreferences prefs;

			prefs = CalendarView.this.getSharedPreferences("user", Context.MODE_PRIVATE);

			if (cell == null)
			{
				cell = inflater.inflate(resourceId, null);
			}

			String item = items.get(position);
			((TextView) cell.findViewById(R.id.name))
					.setText(item);

			int colorSetId;
			int backColor = 0;
			int borderColor = 0;
			// The colour set id for this row is computed in every mode but used only in mode 1.
			colorSetId = ColorPalette.slotToColorId(context, position);
			switch (subListMode)
			{
			case 1:
				cell.findViewById(R.id.checkbox).setVisibility(View.VISIBLE);
				((ImageView) cell.findViewById(R.id.checkbox))
						.setImageResource(colorSet == colorSetId
								? R.drawable.check
								: 0);
				// Sets with id below 6 take their fill from slot 4, others from slot 0; the border
				// comes from slot 1.
				backColor = ColorPalette.resolveColor(
						context,
						colorSetId,
						colorSetId < 6 ? 4 : 0);
				borderColor = ColorPalette.resolveColor(
						context,
						colorSetId,
						1);
				break;
			case 2:
				cell.findViewById(R.id.checkbox).setVisibility(View.GONE);
				// A custom slot shows its stored colour as both fill and border.
				backColor = prefs.getInt("color_custom" + (colorSet - 100) + "_" + position, 0);
				borderColor = backColor;
				break;
			// Effect rows have fixed swatch colours and tick from effects.
			case 3:
				((ImageView) cell.findViewById(R.id.checkbox))
						.setImageResource(effects[position] ? R.drawable.check : 0);

				if (position == 0)	// グラデーション
				{
					backColor = 0xFFA6CAF0;
					borderColor = 0xFFD0E0F5;
				}
				else	// エンボス
				{
					backColor = 0xFFFFFFFF;
					borderColor = 0xFF000000;
				}
				break;
			// Font rows use fixed icons and return before the tinting below.
			case 4:
				((ImageView) cell.findViewById(R.id.icon)).setImageDrawable(null);

				String[] strs = {"arial", "mincho", "7segu"};

				((ImageView) cell.findViewById(R.id.checkbox))
						.setImageResource(fontName.equals(strs[position]) ? R.drawable.check : 0);
				if (position == 0)
				{
					((ImageView) cell.findViewById(R.id.icon)).setBackgroundResource(R.drawable.icon_arial);
				}
				if (position == 1)
				{
					((ImageView) cell.findViewById(R.id.icon)).setBackgroundResource(R.drawable.icon_mincho);
				}
				if (position == 2)
				{
					((ImageView) cell.findViewById(R.id.icon)).setBackgroundResource(R.drawable.icon_7segu);
				}

				return cell;
			}

			/* アイコンを色付けする */
			PixelBitmap bitmap = new PixelBitmap();
			// Tints the base icon with the fill and border colours chosen above.
			bitmap.loadFromResource(context.getResources(), R.drawable.icon_base);
			bitmap.tint(backColor, borderColor);

			BitmapDrawable d = new BitmapDrawable(bitmap.toBitmap());

			((ImageView) cell.findViewById(R.id.icon)).setImageDrawable(d);

			return cell;
		}
	}

	/**
	 * Serves the 42 cells, six weeks of seven days, of one month and selects days on tap; day
	 * numbers come from the position minus the first day's column.
	 */
	public class MonthAdapter extends BaseAdapter
			implements View.OnClickListener
	{
		private LayoutInflater inflater;

		int year;			// 対応する月の年
		int month;			// 対応する月の月
		int firstWeekday;	// その月の1日の曜日
		int dayCount; 		// 対応する月の日数

		public MonthAdapter(Context context, int year, int month)
		{
			Calendar calendar;

			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			this.year = year;
			this.month = month;

			// Month is one-based in this adapter, hence month - 1 for Calendar.
			calendar = firstDayOfMonth(year, month - 1);

			firstWeekday = calendar.get(Calendar.DAY_OF_WEEK) - 1;
			dayCount = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		}

		@Override
		public int getCount()
		{
			return 42;
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			int offset;
			View view;
			CellHolder holder;

			if (convertView == null)
			{
				holder = new CellHolder();
				view = inflater.inflate(R.layout.cell_calendar, null);
				view.setOnClickListener(this);

				holder.position = position;
				holder.dayText = (TextView) view.findViewById(R.id.day);
				holder.payment = (TextView) view.findViewById(R.id.payment);
				holder.text = (TextView) view.findViewById(R.id.text);
				view.setTag(holder);
			}
			else
			{
				holder = (CellHolder) convertView.getTag();
				holder.position = position;

				view = convertView;
			}

			// The 1st's column: its weekday with Sunday-first, one less with Monday-first where
			// Sunday (0) moves to 6. For a 1st on Wednesday (3) with Sunday-first, position 0 is
			// day -2 and position 3 is day 1.
			offset = firstMonday ? (firstWeekday - 1 + 7) % 7 : firstWeekday;

			holder.day = position + 1 - offset;

			// The day is stored in the holder so onClick knows which day the cell showed.
			bindDayCell(view, year, month, holder.day, position, dayCount);

			return view;
		}

		@Override
		public void onClick(View v)
		{
			TextView text;
			String string;
			CellHolder holder;

			holder = (CellHolder) v.getTag();

			// A second tap on the selected day opens the create menu, which does nothing for
			// padding days.
			if (selectedDate.year == year && selectedDate.month == month && selectedDate.day == holder.day)	// 2回連続でタップされた？
			{
				showCreateMenu();
			}
			else
			{
				selectedDate.year = year;
				selectedDate.month = month;
				selectedDate.day = holder.day;

				// A padding day can be selected; the header text is then blank.
				if (holder.day >= 1 && holder.day <= dayCount)
				{
					text = (TextView) findViewById(R.id.select);
					string = String.format("%2d月%2d日(%s)",
							selectedDate.month,
							selectedDate.day,
							Analysis.WEEKDAY_NAMES[(firstWeekday + selectedDate.day - 1) % 7]);
				}
				else
				{
					text = (TextView) findViewById(R.id.select);
					string = "";
				}

				text.setText(string);

				// Reloads the list for the new day and repaints this month's grid so the highlight
				// moves.
				reloadRecords();

				((RecordAdapter) ((ListView) findViewById(R.id.list)).getAdapter())
						.notifyDataSetChanged();
				((ViewPager) findViewById(R.id.image_pager)).getAdapter().notifyDataSetChanged();

				notifyDataSetChanged();
			}

			/* 続けての連打防止策 */
			AppUtils.vibrate2(context);
		}
	}

	public class Record
	{
		int index;			// 日付内のインデックス(editor に渡すもの)
		/**
		 * RecordAdapter also draws type 5 as an event, and bindDayCell takes 5 as an event label.
		 */
		int type;			// 種別 (1:ゲーム 2:予定 3:イベント 4:休日)
		String name;		// name
		String hallName;	// hall_name
		String memo;		// memo
		boolean hasImage;	// imaged
		int invest;			// 投資
		int recovery;		// 回収
		/**
		 * Recovery minus investment; set only for games.
		 */
		int revenue;		// 収支
		/**
		 * Schedule time as hhmm, such as 930 for 9:30.
		 */
		int time;			// time
	}

	/* 並べ替え */
	class RecordComparator implements Comparator<Record>
	{
		// ゲーム同士は収支順、それ以外は種別の降順、同順位はインデックス順
		@Override
		public int compare(Record o1, Record o2)
		{
			// In mode 1 revenue of +5000 comes before -2000; in mode 2 -8000 comes before +5000;
			// in mode 0 games keep slot order.
			if (o1.type == 1 && o2.type == 1)
			{
				if (sortMode == 1)
				{
					return o2.revenue - o1.revenue;
				}
				if (sortMode == 2)
				{
					return absoluteValue(o2.revenue) - absoluteValue(o1.revenue);
				}
			}
			else
			{
				if (o1.type != o2.type)
				{
					// Between different types the higher type comes first, so holidays, events and
					// schedules precede games.
					return o2.type - o1.type;
				}
			}
			// Equal keys fall back to slot order, which keeps the result stable for equal
			// revenues.
			return o1.index - o2.index;
		}
	}

	/**
	 * Pages are the images in imagePaths; views maps positions to the ImageViews still attached so
	 * they can be reloaded or blanked.
	 */
	class ImagePagerAdapter extends PagerAdapter
	{
		SparseArray<View> views = new SparseArray<View>();

		public ImagePagerAdapter(Activity a)
		{
		}

		public void clearImages()
		{
			for (int index = 0; index < views.size(); ++index)
			{
				int key = views.keyAt(index);
				ImageView image = (ImageView) views.get(key);
				image.setImageDrawable(null);
			}
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			((ViewPager) container).removeView((View) object);
			// Dropped from the map so refreshes skip views the pager has let go.
			views.remove(position);
		}

		@Override
		public int getCount()
		{
			return imagePaths.size();
		}

		@Override
		public int getItemPosition(Object object)
		{
			// POSITION_NONE makes the pager rebuild every page on each notifyDataSetChanged, since
			// paths change with the selected day.
			return PagerAdapter.POSITION_NONE;
		}

		@Override
		public Object instantiateItem(View container, int position)
		{
			ImageView imageView = new ImageView(context);
			imageView.setDrawingCacheEnabled(true);
			thumbnailLoader.load(imagePaths.get(position), imageView);
			((ViewPager) container).addView(imageView, -1);
			views.put(position, imageView);
			return imageView;
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			return view.equals(object);
		}

		@Override
		public void notifyDataSetChanged()
		{
			super.notifyDataSetChanged();

			for (int index = 0; index < views.size(); ++index)
			{
				int key = views.keyAt(index);
				ImageView imageView = (ImageView) views.get(key);
				// Held views are reloaded only while their position still exists in imagePaths.
				if (imageView != null && key < imagePaths.size() && imagePaths.get(key) != null)
				{
					thumbnailLoader.load(imagePaths.get(key), imageView);
				}
			}
		}
	}

	/**
	 * Summary dialog whose year, month, day and layout flag are set by showSummary before it is
	 * shown.
	 */
	public static class AnalysisDialogFragment extends DialogFragment
	{
		boolean compactLayout;
		int year;
		int month;
		int day;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			Dialog dialog;
			dialog = new Dialog(getActivity());
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
			dialog.setContentView(R.layout.list_cell_data);

			// A tap anywhere on the content closes the dialog.
			dialog.findViewById(R.id.root).setOnClickListener(
					new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							dismiss();
						}
					});

			super.onCreate(savedInstanceState);

			// A compact layout passes day 0 for the month summary; otherwise the given day.
			new Analysis().fillSummary(
					getActivity(), dialog, year, month, compactLayout ? 0 : day);

			return dialog;
		}

		void setCompactLayout(boolean v)
		{
			compactLayout = v;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState)
		{
			super.onActivityCreated(savedInstanceState);

			Dialog dialog;
			WindowManager.LayoutParams lp;
			DisplayMetrics metrics;

			dialog = getDialog();
			lp = dialog.getWindow().getAttributes();

			metrics = getResources().getDisplayMetrics();
			// The dialog takes 95% of the screen width.
			lp.width = (int) (metrics.widthPixels * 0.95);

			if (compactLayout)
			{
				// Compact layout moves the window up from the centre: a 2000 pixel high screen
				// gives y = -1000 + 200 = -800.
				lp.y = -(metrics.heightPixels / 2) + 200;
			}

			dialog.getWindow().setAttributes(lp);
		}
	}

	/**
	 * One grid page per month from January 2000 through December four years past today's year; the
	 * default getItemPosition keeps pages, which are refreshed through their own adapters.
	 */
	public class MonthPagerAdapter extends PagerAdapter
	{
		/**
		 * Holds each attached grid by position so notifyDataSetChanged can refresh every cell
		 * adapter.
		 */
		SparseArray<View> views = new SparseArray<View>();

		public MonthPagerAdapter(Activity a)
		{
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			((ViewPager) container).removeView((View) object);
			views.remove(position);
		}

		@Override
		public int getCount()
		{
			// For today.year 2025 that is 360 pages, the last being December 2029.
			return (today.year + 5 - 2000) * 12;
		}

		@Override
		public Object instantiateItem(View container, int position)
		{
			MonthGridView grid = new MonthGridView(context);
			grid.setAdapter(new MonthAdapter(context, position / 12 + 2000, position % 12 + 1));
			grid.setVerticalSpacing(1);
			grid.setHorizontalSpacing(1);
			grid.setNumColumns(7);
			// The position tag lets refreshScreen and applyColors find this grid with
			// findViewWithTag.
			grid.setTag(position);
			ColorPalette.getColorForSlot(context, 6);
			// Grids start transparent; applyColors(true) colours the grids it can find.
			grid.setBackgroundColor(0);
			grid.setSelector(android.R.color.transparent);

			((ViewPager) container).addView(grid, -1);
			views.put(position, grid);

			return grid;
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			return view.equals(object);
		}

		@Override
		public void notifyDataSetChanged()
		{
			super.notifyDataSetChanged();

			for (int index = 0; index < views.size(); ++index)
			{
				int key = views.keyAt(index);
				GridView grid = (GridView) views.get(key);
				if (grid != null)
				{
					((MonthAdapter) grid.getAdapter()).notifyDataSetChanged();
				}
			}
		}
	}

	static class CellHolder
	{
		int position;
		/**
		 * Day number for this cell, possibly outside 1..dayCount for padding; MonthAdapter.onClick
		 * reads it.
		 */
		int day;
		TextView dayText;
		TextView text;
		TextView payment;
	}

	/* 高さを内容に合わせて広げるグリッド */
	public class MonthGridView extends GridView
	{
		/**
		 * Grid that lays out all its rows at full height instead of scrolling.
		 */
		public MonthGridView(Context context)
		{
			super(context);
		}

		@Override
		public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			// AT_MOST with a very large size makes GridView measure every row; the shift by 2
			// keeps the size clear of the two bits MeasureSpec uses for the mode.
			super.onMeasure(widthMeasureSpec,
					MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
		}
	}
}
