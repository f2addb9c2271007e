/*
 * Exercises the calendar activity end to end on a 360x640 dp screen: month pages in a ViewPager,
 * day cells in a GridView, the record list for the selected day, summaries, the graph and the
 * display options. Each test seeds the user preferences with day slots and results through helpers
 * that reproduce the key layout the app writes, then launches through StartApp and reads views,
 * started intents or preferences. Helpers drive gestures and dialogs and wait on the main looper
 * after each step, because dialogs, pages and lists appear only once queued work has run. Several
 * tests open a day through pickMonth, so their expected offsets and holidays belong to fixed
 * months rather than to the current date.
 */
package jp.obrorex.pachibo;

import static jp.obrorex.pachibo.StartApp.findView;
import static jp.obrorex.pachibo.StartApp.idle;
import static jp.obrorex.pachibo.StartApp.shown;
import static jp.obrorex.pachibo.StartApp.storeStyle;
import static jp.obrorex.pachibo.StartApp.text;
import static jp.obrorex.pachibo.StartApp.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class CalendarViewTest {

	/**
	 * The current date is read once at class load; the tests that build on the current month use
	 * these values for their keys and expected labels.
	 */
	static final Calendar NOW = Calendar.getInstance();
	static final int YEAR = NOW.get(Calendar.YEAR);
	/**
	 * Calendar months are zero-based, so one is added to match the 1-12 month used in keys and
	 * headers.
	 */
	static final int MONTH = NOW.get(Calendar.MONTH) + 1;
	static final int TODAY = NOW.get(Calendar.DAY_OF_MONTH);

	/** A new day slot as GameResult, EventDialog and ScheduleEditDialog allocate it: slot = count, count + 1. */
	static String newSlot(int y, int m, int d, int type) {
		// For 2025, 11, 3 the prefix is item20251103_, and the first slot returned is
		// item20251103_0_.
		String prefix = String.format("item%d%02d%02d_", y, m, d);
		int index = user().getInt(prefix + "count", 0);
		user().edit().putInt(prefix + "count", index + 1).putInt(prefix + index + "_type", type).commit();
		return prefix + index + "_";
	}

	/** A play result as GameResult.saveResult stores it (amounts in yen). */
	static String storeResult(int y, int m, int d, int machineId, String machine, int hallId, String hall, int invest, int recovery) {
		// Results use record type 1; the callers use 2 for schedules and 3 for events, which is
		// the order the other tests rely on.
		String slot = newSlot(y, m, d, 1);
		// Dates pack as yyyymmdd, e.g. 2025/11/3 becomes 20251103, so min and max compare them in
		// date order.
		int date = y * 10000 + m * 100 + d;
		SharedPreferences u = user();
		// first_result treats 0 as unset and otherwise keeps the earliest date; last_result keeps
		// the latest, with 0 losing to any real date.
		u.edit().putInt(slot + "machine_id", machineId).putInt(slot + "hall_id", hallId)
				.putInt(slot + "invest", invest).putInt(slot + "recovery", recovery)
				.putString("machine" + machineId + "_name", machine).putString("hall" + hallId + "_name", hall)
				.putInt("first_result", u.getInt("first_result", 0) == 0 ? date : Math.min(date, u.getInt("first_result", 0)))
				.putInt("last_result", Math.max(date, u.getInt("last_result", 0))).commit();
		return slot;
	}

	static ViewPager pager(Activity a) {
		return a.findViewById(R.id.viewpager);
	}

	/** The cell GridView of the month page on screen. */
	static GridView currentGrid(Activity activity) {
		ViewPager pager = pager(activity);
		// Each month page is tagged with its own pager position, so the current item's tag finds
		// the visible grid among the pages kept on either side.
		return (GridView) pager.findViewWithTag(pager.getCurrentItem());
	}

	/** The day-number texts of the cells shown, blanks included. */
	static List<String> dayNumbers(Activity activity) {
		// Leading cells before the 1st have empty text, so the index of "1" equals the first day's
		// column offset.
		GridView grid = currentGrid(activity);
		List<String> days = new ArrayList<String>();
		for (int i = 0; i < grid.getChildCount(); i++) {
			days.add(((TextView) grid.getChildAt(i).findViewById(R.id.day)).getText().toString().trim());
		}
		return days;
	}

	static View cell(Activity a, int day) {
		// Finds the cell by its day text; a day not shown gives index -1, and getChildAt then
		// yields null.
		return currentGrid(a).getChildAt(dayNumbers(a).indexOf(String.valueOf(day)));
	}

	static int textColor(View v, int id) {
		return ((TextView) v.findViewById(id)).getCurrentTextColor();
	}

	static String header(Activity a) {
		// Reads the header as year/month, e.g. 2025/1, trimmed because the labels may carry
		// padding.
		return text(a.getWindow().getDecorView(), R.id.year).trim() + "/" + text(a.getWindow().getDecorView(), R.id.month).trim();
	}

	/** Taps row position of a ListDialog (ActionMenuDialog). */
	static void choose(FragmentActivity a, String title, int position) {
		// Fails unless an ActionMenuDialog with this exact title is shown, so a menu for the wrong
		// purpose cannot be tapped by accident.
		ActionMenuDialog menu = shown(a, ActionMenuDialog.class);
		assertEquals(title, text(menu.getDialog().getWindow().getDecorView(), R.id.title));
		ListView list = menu.getDialog().findViewById(R.id.list);
		list.performItemClick(null, position, position);
		idle();
	}

	/** Types into the latest text-entry AlertDialog and presses its OK. */
	static void typeAndOk(String value) {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// Takes the first EditText in the dialog, so the latest alert must be the text-entry
		// dialog and nothing else.
		findView(alert.getWindow().getDecorView(), EditText.class).setText(value);
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Lets a pager's scroll animation finish: time passes and a frame is drawn. */
	static void frame(Activity a) {
		// The scroll animation is time-driven; a second of idle looper time lets it reach its end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		View root = a.getWindow().getDecorView();
		// Drawing the whole window into a bitmap runs the draw pass that advances the pager's
		// scroll, so the page switch completes and its listeners fire.
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
		idle();
	}

	/** A swipe on the month pager: fraction of the width, negative = to the next month. */
	static void swipe(Activity a, float fraction) {
		ViewPager pager = pager(a);
		// A fake drag moves the pager without touch events; 0.7 of the width, as the tests use it,
		// is enough for the release to settle on the neighbouring page.
		pager.beginFakeDrag();
		pager.fakeDragBy(fraction * pager.getWidth());
		pager.endFakeDrag();
		idle();
		frame(a);
	}

	/** The month picker: tap the year/month, turn the drums, OK. */
	static void pickMonth(FragmentActivity a, int year, int month) {
		a.findViewById(R.id.date).performClick();
		idle();
		// The drums are turned to the requested values before OK, so the dialog reports the month
		// without any scrolling gesture.
		DateDialog picker = shown(a, DateDialog.class);
		((DrumView) picker.getDialog().findViewById(R.id.year)).scrollToValue(year);
		((DrumView) picker.getDialog().findViewById(R.id.month)).scrollToValue(month);
		((AlertDialog) picker.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		frame(a);
	}

	/** The record rows as RecordAdapter draws them. */
	static List<View> rows(Activity a) {
		ListView list = a.findViewById(R.id.list);
		List<View> rows = new ArrayList<View>();
		// Rows are built straight from the adapter with no recycled view, so every record is
		// returned, including rows scrolled off screen.
		for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(list.getAdapter().getView(i, null, list));
		return rows;
	}

	static int rowOf(Activity a, String name) {
		List<View> rows = rows(a);
		// Matches the name text exactly and returns the first match; -1 means the record is no
		// longer listed.
		for (int i = 0; i < rows.size(); i++) if (text(rows.get(i), R.id.name).equals(name)) return i;
		return -1;
	}

	static void longPressRow(Activity a, int position) {
		ListView list = a.findViewById(R.id.list);
		// Calls the long-click listener directly with a null view, so the list's own touch
		// handling and long-press timing are not involved.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		idle();
	}

	/** The line segments GraphView draws for the displayed month. */
	static List<float[]> graphLines(Activity a) {
		final List<float[]> lines = new ArrayList<float[]>();
		((CalendarView) a).graphView.onDraw(new Canvas() {
			@Override
			public void drawLine(float x0, float y0, float x1, float y1, Paint paint) {
				lines.add(new float[] {x0, y0, x1, y1});
			}
		});
		return lines;
	}

	/**
	 * Checks that every day of the current month is present and that the day after the month's
	 * last is absent.
	 */
	@Test
	public void startShowsThisMonthAndItsDays() throws Exception {
		Activity activity = StartApp.launch();
		Calendar now = Calendar.getInstance();
		assertEquals(String.valueOf(now.get(Calendar.YEAR)), ((TextView) activity.findViewById(R.id.year)).getText().toString().trim());
		assertEquals(String.valueOf(now.get(Calendar.MONTH) + 1), ((TextView) activity.findViewById(R.id.month)).getText().toString().trim());
		List<String> days = dayNumbers(activity);
		int last = now.getActualMaximum(Calendar.DAY_OF_MONTH);
		for (int d = 1; d <= last; d++) assertTrue("day " + d, days.contains(String.valueOf(d)));
		// For a 30-day month the grid must contain no "31".
		assertTrue(!days.contains(String.valueOf(last + 1)));
	}

	/** J1: labels, day totals and their colours, today mark, month total, graph; first launch asks the style. */
	@Test
	public void startShowsLabelsTotalsTodayGraphAndAsksStyle() throws Exception {
		// Day 1 holds two results: 25000 - 10000 = +15000 and 0 - 3000 = -3000, so the cell shows
		// +12,000.
		storeResult(YEAR, MONTH, 1, 501, "CRF花の慶次", 1, "ホールA", 10000, 25000);
		storeResult(YEAR, MONTH, 1, 502, "ジャグラー", 1, "ホールA", 3000, 0);
		// Day 2: 15000 - 20000 = -5000; with day 1 the month total is +7,000.
		storeResult(YEAR, MONTH, 2, 503, "CR海物語", 2, "ホールB", 20000, 15000);
		// A type-2 slot with a title, so day 3 shows the title and no amount.
		user().edit().putString(newSlot(YEAR, MONTH, 3, 2) + "title", "新台入替").commit();
		FragmentActivity a = (FragmentActivity) StartApp.launch();

		Calendar first = Calendar.getInstance();
		first.set(YEAR, MONTH - 1, 1);
		// DAY_OF_WEEK is 1 for Sunday, so minus one gives the first day's column in a Sunday-first
		// grid.
		assertEquals(first.get(Calendar.DAY_OF_WEEK) - 1, dayNumbers(a).indexOf("1"));
		// The labels show the machine names without their CRF and CR heads.
		assertEquals("花の慶次", text(cell(a, 1), R.id.text));
		assertEquals("+12,000", text(cell(a, 1), R.id.payment));
		assertEquals(0xFF0050DC, textColor(cell(a, 1), R.id.payment));
		assertEquals("海物語", text(cell(a, 2), R.id.text));
		assertEquals("-5,000", text(cell(a, 2), R.id.payment));
		assertEquals(0xFFFF1919, textColor(cell(a, 2), R.id.payment));
		assertEquals("新台入替", text(cell(a, 3), R.id.text));
		assertEquals("", text(cell(a, 3), R.id.payment));
		assertTrue(cell(a, TODAY).findViewById(R.id.today).getBackground() instanceof GradientDrawable);
		// Any other day must have no today mark; day 2 is used when today is the 1st.
		assertNull(cell(a, TODAY == 1 ? 2 : 1).findViewById(R.id.today).getBackground());

		TextView total = a.findViewById(R.id.total);
		assertEquals(View.VISIBLE, total.getVisibility());
		assertEquals("+7,000", total.getText().toString());
		assertEquals(0xFF2D96FF, total.getCurrentTextColor());

		List<float[]> lines = graphLines(a);
		assertEquals(31, lines.size());
		// The cumulative line starts at half the calendar height, where the balance is zero.
		float middle = CalendarView.calendarHeight / 2;
		assertEquals(middle, lines.get(0)[1], 1);
		// The last segment ends above the middle, because the month closes at +7,000 and a smaller
		// y is higher on screen.
		assertTrue(lines.get(30)[3] < middle);

		// On first launch the style question appears by itself; row 2 stores style 2, which turns
		// slot on and pachinko off.
		choose(a, "スタイル", 2);
		assertEquals(2, user().getInt("style", -1));
		assertFalse(user().getBoolean("pachinko", true));
		assertTrue(user().getBoolean("slot", false));
	}

	/** J2: swipe to the next and previous month, back with 今月, jump with the month picker. */
	@Test
	public void monthChangesBySwipeThisMonthAndPicker() throws Exception {
		// Stores a style first, so the first-launch style menu does not cover the calendar.
		storeStyle();
		FragmentActivity a = (FragmentActivity) StartApp.launch();
		String thisMonth = YEAR + "/" + MONTH;
		View thisMonthButton = a.findViewById(R.id.this_month);
		// The 今月 button is hidden while the current month is on screen.
		assertEquals(View.GONE, thisMonthButton.getVisibility());

		swipe(a, -0.7f);
		// A leftward drag goes to the next month, rolling December over to January of the next
		// year.
		assertEquals(MONTH == 12 ? (YEAR + 1) + "/1" : YEAR + "/" + (MONTH + 1), header(a));
		assertEquals(View.VISIBLE, thisMonthButton.getVisibility());
		// Two rightward drags go from next month back past this month to the previous one.
		swipe(a, 0.7f);
		swipe(a, 0.7f);
		assertEquals(MONTH == 1 ? (YEAR - 1) + "/12" : YEAR + "/" + (MONTH - 1), header(a));

		thisMonthButton.performClick();
		frame(a);
		assertEquals(thisMonth, header(a));
		assertEquals(View.GONE, thisMonthButton.getVisibility());

		// 1 January 2025 is a Wednesday, so in a Sunday-first grid the 1st sits at index 3, and
		// the cells for 1 to 31 span 31 positions.
		pickMonth(a, 2025, 1);
		assertEquals("2025/1", header(a));
		assertEquals(3, dayNumbers(a).indexOf("1"));
		assertEquals(31, dayNumbers(a).indexOf("31") - dayNumbers(a).indexOf("1") + 1);
		assertEquals("元日", text(cell(a, 1), R.id.text));
		assertEquals(0xFFFF1919, textColor(cell(a, 1), R.id.text));
		assertEquals("成人の日", text(cell(a, 13), R.id.text));

		// The picker's day drum is hidden when its window takes the focus; shown and turned later, it snaps to an item.
		a.findViewById(R.id.date).performClick();
		Dialog picker = GameResultTest.focused(shown(a, DateDialog.class));
		View day = picker.findViewById(R.id.day);
		day.setVisibility(View.VISIBLE);
		idle();
		findView(day, ScrollView.class).scrollBy(0, 50);
		// A real pause lets time-based scroll handling run before the looper is drained.
		Thread.sleep(100);
		idle();
	}

	/** J3: a tapped day lists its records; a long press beside the rows opens its images. */
	@Test
	public void selectedDayListsRecordsAndLongPressOpensImages() throws Exception {
		storeStyle();
		// Invest 10000 plus invest2 2000 against 17000 recovered gives the +5,000 shown in the
		// row.
		String result = storeResult(2025, 11, 3, 601, "ミリオンゴッド", 1, "ホールA", 10000, 17000);
		user().edit().putInt(result + "invest2", 2000).putString(result + "memo", "好調").commit();
		String schedule = newSlot(2025, 11, 3, 2);
		user().edit().putString(schedule + "title", "来店").putInt(schedule + "time", 1930).commit();
		String event = newSlot(2025, 11, 3, 3);
		// An event slot with an empty title but a hall; its row shows (イベント) and the hall name.
		user().edit().putString(event + "title", "").putInt(event + "hall_id", 2).putString("hall2_name", "ホールB").commit();
		// A rule event tied to hall 2 with bit 2 set; the record list of the 3rd shows it as its
		// last row.
		user().edit().putString("event1_name", "3のつく日").putInt("event1_type", 1).putInt("event1_value", 1 << 2).putInt("event1_hall", 2).commit();
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		String image0 = new File(dir, "a.jpg").getPath(), image1 = new File(dir, "b.jpg").getPath();
		for (String path : new String[] {image0, image1}) {
			// Each image file gets a few bytes so it exists on disk for the viewer's list.
			try (FileOutputStream out = new FileOutputStream(path)) { out.write(new byte[] {1, 2, 3}); }
		}
		String imaged = storeResult(2025, 11, 10, 602, "北斗", 1, "ホールA", 5000, 0);
		user().edit().putInt(imaged + "image_count", 2).putString(imaged + "image0", image0).putString(imaged + "image1", image1).commit();
		FragmentActivity a = (FragmentActivity) StartApp.launch();
		pickMonth(a, 2025, 11);

		cell(a, 3).performClick();
		idle();
		// 3 November 2025 is a Monday, and the header shows it as 11月 3日(月).
		assertEquals("11月 3日(月)", text(a.getWindow().getDecorView(), R.id.select));
		List<View> rows = rows(a);
		// Five rows in order: holiday, result, schedule, stored event, rule event.
		assertEquals(5, rows.size());
		assertEquals("文化の日", text(rows.get(0), R.id.name));
		assertEquals(0xFFFF1919, textColor(rows.get(0), R.id.name));
		assertEquals(Arrays.asList("ミリオンゴッド", "ホールA", "+5,000", "好調"), Arrays.asList(text(rows.get(1), R.id.name),
				text(rows.get(1), R.id.hall), text(rows.get(1), R.id.revenue), text(rows.get(1), R.id.memo)));
		// A stored time of 1930 is shown as 19:30.
		assertEquals(Arrays.asList("来店", "19:30"), Arrays.asList(text(rows.get(2), R.id.name), text(rows.get(2), R.id.hall)));
		assertEquals(Arrays.asList("(イベント)", "ホールB"), Arrays.asList(text(rows.get(3), R.id.name), text(rows.get(3), R.id.hall)));
		assertEquals(Arrays.asList("3のつく日", "ホールB"), Arrays.asList(text(rows.get(4), R.id.name), text(rows.get(4), R.id.hall)));

		cell(a, 10).performClick();
		idle();
		// The 10th has images, so its cell gets an icon background and the image pager holds both
		// files.
		assertNotNull(cell(a, 10).findViewById(R.id.icon).getBackground());
		assertEquals(1, rows(a).size());
		assertEquals(2, ((ViewPager) a.findViewById(R.id.image_pager)).getAdapter().getCount());
		ListView list = a.findViewById(R.id.list);
		assertEquals(1, list.getChildCount());
		int[] xy = new int[2];
		list.getLocationOnScreen(xy);
		// The touch point lies 2 px above the list's bottom, below its only row, so it hits empty
		// list space rather than a row.
		float y = list.getHeight() - 2;
		assertTrue(list.getChildAt(0).getBottom() < y);
		long t = SystemClock.uptimeMillis();
		// The event is made in screen coordinates, then shifted by the list's on-screen origin so
		// the list receives local coordinates.
		MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0] + list.getWidth() / 2f, xy[1] + y, 0);
		down.offsetLocation(-xy[0], -xy[1]);
		list.dispatchTouchEvent(down);
		// Idle time beyond the tap and long-press timeouts lets the long press fire and start the
		// image viewer.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout() + 100));
		Intent viewer = shadowOf(a).getNextStartedActivity();
		assertEquals(ImageViewer.class.getName(), viewer.getComponent().getClassName());
		assertEquals(Arrays.asList(image0, image1), viewer.getStringArrayListExtra("image_list"));
		// The extra key is spelt iamage_index, as the activity reads it; the viewer opens at the
		// first image.
		assertEquals(0, viewer.getIntExtra("iamage_index", -1));

		// The list hands each touch once to the view behind it.
		final int[] touches = {0};
		((TouchListView) list).setForwardView(new View(a) {
			@Override
			public boolean onTouchEvent(MotionEvent e) { return ++touches[0] > 0; }
		});
		// The same down event is sent again; exactly one arrival at the forward view shows the
		// list hands it on once.
		list.dispatchTouchEvent(down);
		assertEquals(1, touches[0]);
	}

	/** J5: the create menu (second tap on the selected day) makes an event and a schedule; tapping their rows reopens them. */
	@Test
	public void createMenuMakesEventAndScheduleThatReopenForEdit() throws Exception {
		storeStyle();
		FragmentActivity a = (FragmentActivity) StartApp.launch();
		// Avoids today, which is selected at launch, so the first tap selects the day and the
		// second opens the create menu.
		int day = TODAY == 15 ? 16 : 15;
		cell(a, day).performClick();
		idle();
		cell(a, day).performClick();
		idle();
		// Row 1 of the create menu opens the event editor; the new event takes slot 0 with type 3.
		choose(a, "作成", 1);
		EventDialog event = shown(a, EventDialog.class);
		event.getDialog().findViewById(R.id.title).performClick();
		idle();
		typeAndOk("新台入替");
		((AlertDialog) event.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		String prefix = String.format("item%d%02d%02d_", YEAR, MONTH, day);
		assertEquals(3, user().getInt(prefix + "0_type", 0));
		assertEquals("新台入替", user().getString(prefix + "0_title", null));

		cell(a, day).performClick();
		idle();
		// The day is already selected, so a single tap opens the create menu again; row 2 opens
		// the schedule editor.
		choose(a, "作成", 2);
		ScheduleEditDialog schedule = shown(a, ScheduleEditDialog.class);
		schedule.getDialog().findViewById(R.id.title).performClick();
		idle();
		typeAndOk("来店");
		schedule.getDialog().findViewById(R.id.time).performClick();
		idle();
		TimeDialog time = shown(a, TimeDialog.class);
		((DrumView) time.getDialog().findViewById(R.id.hour)).scrollToValue(19);
		((DrumView) time.getDialog().findViewById(R.id.minute)).scrollToValue(30);
		time.getDialog().findViewById(R.id.ok).performClick();
		idle();
		((AlertDialog) schedule.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The schedule takes the next slot, 1, with type 2 and time 1930 from the 19 and 30 drums.
		assertEquals(2, user().getInt(prefix + "1_type", 0));
		assertEquals(1930, user().getInt(prefix + "1_time", 0));
		// The cell shows the schedule title ahead of the event's.
		assertEquals("来店", text(cell(a, day), R.id.text));
		assertEquals("19:30", text(rows(a).get(rowOf(a, "来店")), R.id.hall));

		ListView list = a.findViewById(R.id.list);
		list.performItemClick(null, rowOf(a, "新台入替"), 0);
		idle();
		assertEquals("新台入替", text(shown(a, EventDialog.class).getDialog().getWindow().getDecorView(), R.id.title));
		list.performItemClick(null, rowOf(a, "来店"), 0);
		idle();
		View edit = shown(a, ScheduleEditDialog.class).getDialog().getWindow().getDecorView();
		// The editor shows the stored 1930 as 19時30分.
		assertEquals(Arrays.asList("来店", "19時30分"), Arrays.asList(text(edit, R.id.title), text(edit, R.id.time)));

		// A blank cell before the 1st (December 2026 starts on a Tuesday) opens no menu on a second tap.
		pickMonth(a, 2026, 12);
		currentGrid(a).getChildAt(0).performClick();
		idle();
		currentGrid(a).getChildAt(0).performClick();
		// Even two taps on the blank cell leave no menu shown.
		assertNull(shown(a, ActionMenuDialog.class));
	}

	/** J6: the record menu's edit opens each row type's editor, delete removes, tweet shows the amounts. */
	@Test
	public void recordMenuEditsDeletesAndTweets() throws Exception {
		storeStyle();
		// Invest 12000 plus invest2 3000 makes 15,000 against 20,000 recovered, so the tweet text
		// shows +5,000.
		String result = storeResult(YEAR, MONTH, TODAY, 701, "アイムジャグラー", 1, "ホールA", 12000, 20000);
		user().edit().putInt(result + "invest2", 3000).commit();
		user().edit().putString(newSlot(YEAR, MONTH, TODAY, 2) + "title", "来店").commit();
		user().edit().putString(newSlot(YEAR, MONTH, TODAY, 3) + "title", "旧イベ").commit();
		// A rule event with type 2 and value 0x7F that the list shows on today; its edit action
		// opens nothing.
		user().edit().putString("event1_name", "毎日").putInt("event1_type", 2).putInt("event1_value", 0x7F).commit();
		FragmentActivity a = (FragmentActivity) StartApp.launch();

		longPressRow(a, rowOf(a, "アイムジャグラー"));
		// Menu item 0 is edit; for a result it starts GameResult with the slot index and day.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		Intent game = shadowOf(a).getNextStartedActivity();
		assertEquals(GameResult.class.getName(), game.getComponent().getClassName());
		assertEquals(0, game.getIntExtra("index", -1));
		assertEquals(TODAY, game.getIntExtra("day", -1));
		// The purchase is registered only while the returned upgrade flag is handled, so the
		// purchase flow succeeds and the app becomes premium.
		BillingClient.registerPurchaseForTest("premium_version");
		try {
			shadowOf(a).receiveResult(game, Activity.RESULT_OK, new Intent().putExtra("upgrade", true));
			idle();
		} finally {
			// Cleared in finally so a failing step cannot leave the purchase registered for later
			// tests.
			BillingClient.registerPurchaseForTest(null);
		}
		assertFalse(AppUtils.isFreeVersion(a));

		longPressRow(a, rowOf(a, "来店"));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		assertEquals("来店", text(shown(a, ScheduleEditDialog.class).getDialog().getWindow().getDecorView(), R.id.title));
		shown(a, ScheduleEditDialog.class).dismiss();
		longPressRow(a, rowOf(a, "旧イベ"));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		assertEquals("旧イベ", text(shown(a, EventDialog.class).getDialog().getWindow().getDecorView(), R.id.title));
		shown(a, EventDialog.class).dismiss();
		idle();
		longPressRow(a, rowOf(a, "毎日"));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		// Editing the rule event neither starts an activity nor opens the event editor.
		assertNull(shadowOf(a).getNextStartedActivity());
		assertNull(shown(a, EventDialog.class));

		longPressRow(a, rowOf(a, "アイムジャグラー"));
		// Menu item 2 opens the tweet dialog, whose text starts with the name and the amounts.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		idle();
		TwitterDialog tweet = shown(a, TwitterDialog.class);
		assertTrue(text(tweet.getDialog().getWindow().getDecorView(), R.id.text)
				.startsWith("アイムジャグラー\n投資 15,000 回収 20,000 収益+5,000\n"));

		longPressRow(a, rowOf(a, "来店"));
		// Menu item 1 is delete, which asks for confirmation quoting the title.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		idle();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("\"来店\"を削除します。\nよろしいですか？", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(-1, rowOf(a, "来店"));
		// The schedule was slot 1 of today, and its type key is removed from the preferences.
		assertFalse(user().contains(String.format("item%d%02d%02d_1_type", YEAR, MONTH, TODAY)));
	}

	/** J7: the total label shows the month's summary, the date label the selected day's, also after a swipe. */
	@Test
	public void summariesShowTheMonthAndTheSelectedDay() throws Exception {
		storeStyle();
		storeResult(YEAR, MONTH, TODAY, 801, "ハナハナ", 1, "ホールA", 10000, 30000);
		// A second result on another day of the month, so the month count is 2 and the day count
		// is 1.
		storeResult(YEAR, MONTH, TODAY == 1 ? 2 : 1, 802, "バジリスク", 1, "ホールA", 5000, 0);
		FragmentActivity a = (FragmentActivity) StartApp.launch();

		a.findViewById(R.id.total).performClick();
		idle();
		View month = shown(a, CalendarView.AnalysisDialogFragment.class).getDialog().getWindow().getDecorView();
		// Month: invest 10000 + 5000 = 15,000, recovery 30,000, revenue +15,000, two results.
		assertEquals(Arrays.asList(YEAR + "年" + MONTH + "月", "15,000", "30,000", "+15,000", "2"), Arrays.asList(text(month, R.id.name),
				text(month, R.id.invest), text(month, R.id.recovery), text(month, R.id.revenue), text(month, R.id.count)));
		month.findViewById(R.id.root).performClick();
		idle();

		// The next month is shown, but the date label still summarises the selected day: 10,000
		// invested, +20,000 revenue.
		swipe(a, -0.7f);
		a.findViewById(R.id.select).performClick();
		idle();
		View day = shown(a, CalendarView.AnalysisDialogFragment.class).getDialog().getWindow().getDecorView();
		assertEquals(Arrays.asList(YEAR + "年" + MONTH + "月" + TODAY + "日", "10,000", "+20,000", "1"), Arrays.asList(text(day, R.id.name),
				text(day, R.id.invest), text(day, R.id.revenue), text(day, R.id.count)));
	}

	/** J8: graph on/off, a colour set changes the palette, effects and fonts. */
	@Test
	public void displayOptionsSwitchGraphColourSetEffectsAndFont() throws Exception {
		storeStyle();
		storeResult(YEAR, MONTH, TODAY, 901, "ハナハナ", 1, "ホールA", 10000, 30000);
		FragmentActivity a = (FragmentActivity) StartApp.launch();

		a.findViewById(R.id.display).performClick();
		idle();
		DisplayOptionsDialog options = shown(a, DisplayOptionsDialog.class);
		// The graph switch saves graph=false at once and the graph then draws no lines; a second
		// tap restores them.
		options.getDialog().findViewById(R.id.graph).performClick();
		assertFalse(user().getBoolean("graph", true));
		assertEquals(0, graphLines(a).size());
		options.getDialog().findViewById(R.id.graph).performClick();
		assertEquals(31, graphLines(a).size());

		options.getDialog().findViewById(R.id.color).performClick();
		idle();
		assertEquals(View.VISIBLE, a.findViewById(R.id.sub_list).getVisibility());
		ListView colours = a.findViewById(R.id.color_list);
		// The colour list shows seven built-in sets; item 1 is ブルー.
		assertEquals(7, colours.getAdapter().getCount());
		assertEquals("ブルー", colours.getAdapter().getItem(1));
		colours.performItemClick(null, 1, 1);
		idle();
		assertEquals(1, user().getInt("color_set", 0));
		// Choosing a set saves its index and repaints the calendar, the grid and the title bar.
		assertEquals(0xFFB5DCFF, ((ColorDrawable) a.findViewById(R.id.calendar).getBackground()).getColor());
		assertEquals(0xFFB5DCFF, ((ColorDrawable) currentGrid(a).getBackground()).getColor());
		assertEquals(0xFFDBEEFF, ((ColorDrawable) a.findViewById(R.id.title).getBackground()).getColor());
		// A built-in set has no custom colours: its 編集 opens no custom list.
		colours.getOnItemLongClickListener().onItemLongClick(colours, null, 1, 1);
		// Row 0 of the set menu leaves the sub-list on the colour sets, since a built-in set has
		// no custom list.
		choose(a, "カラーセット", 0);
		assertEquals("カラーセット", text(a.getWindow().getDecorView(), R.id.sub_list_title));
		a.findViewById(R.id.color_ok).performClick();
		idle();
		assertEquals(View.GONE, a.findViewById(R.id.sub_list).getVisibility());

		a.findViewById(R.id.display).performClick();
		idle();
		shown(a, DisplayOptionsDialog.class).getDialog().findViewById(R.id.star).performClick();
		idle();
		// The star button refills the same list with effects; each tap turns one effect on.
		assertEquals(Arrays.asList("グラデーション", "エンボス"), Arrays.asList(colours.getAdapter().getItem(0), colours.getAdapter().getItem(1)));
		colours.performItemClick(null, 0, 0);
		colours.performItemClick(null, 1, 1);
		idle();
		assertTrue(user().getBoolean("effect0", false) && user().getBoolean("effect1", false));
		assertTrue(a.findViewById(R.id.title).getBackground() instanceof GradientDrawable);
		assertNotNull(((android.widget.ImageView) cell(a, TODAY).findViewById(R.id.emboss)).getDrawable());
		a.findViewById(R.id.color_ok).performClick();
		idle();

		a.findViewById(R.id.display).performClick();
		idle();
		android.graphics.Typeface arial = ((TextView) a.findViewById(R.id.year)).getTypeface();
		shown(a, DisplayOptionsDialog.class).getDialog().findViewById(R.id.font).performClick();
		idle();
		// The font button refills the list again; item 2 saves 7segu and changes the year label's
		// typeface.
		colours.performItemClick(null, 2, 2);
		idle();
		assertEquals("7segu", user().getString("font", null));
		assertNotSame(arial, ((TextView) a.findViewById(R.id.year)).getTypeface());
	}

	/** J8: a custom colour set needs premium; then it is made, a colour edited with the picker, renamed and deleted. */
	@Test
	public void customColourSetNeedsPremiumThenEditsRenamesDeletes() throws Exception {
		storeStyle();
		FragmentActivity a = (FragmentActivity) StartApp.launch();
		a.findViewById(R.id.display).performClick();
		idle();
		shown(a, DisplayOptionsDialog.class).getDialog().findViewById(R.id.color).performClick();
		idle();
		a.findViewById(R.id.custom).performClick();
		idle();
		AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
		// Without premium, the custom button shows only an upgrade request and no set menu.
		assertTrue(shadowOf(upgrade).getMessage().toString().endsWith("プレミアムバージョンへのアップグレードが必要です。"));
		assertNull(shown(a, ActionMenuDialog.class));

		BillingClient.registerPurchaseForTest("premium_version");
		try {
			upgrade.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
		} finally {
			BillingClient.registerPurchaseForTest(null);
		}
		a.findViewById(R.id.custom).performClick();
		idle();
		// Row 1 of the カスタム menu makes custom set 0, whose list has 21 colour entries and whose
		// entry 6 starts at 0xFFB5DCFF.
		choose(a, "カスタム", 1);
		ListView list = a.findViewById(R.id.color_list);
		assertEquals("カラーカスタム", text(a.getWindow().getDecorView(), R.id.sub_list_title));
		assertEquals(21, list.getAdapter().getCount());
		assertEquals("カスタム0", user().getString("color_custom0", null));
		assertEquals(0xFFB5DCFF, user().getInt("color_custom0_6", 0));

		list.performItemClick(null, 6, 6);
		idle();
		ColorPickerDialog picker = shown(a, ColorPickerDialog.class);
		assertEquals("カレンダーライン", text(picker.getDialog().getWindow().getDecorView(), R.id.title));
		View wheel = ((LinearLayout) picker.getDialog().findViewById(R.id.main)).getChildAt(0);
		long t = SystemClock.uptimeMillis();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
			// Down, move and up at (333, 333) on the colour wheel pick a colour there.
			wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 333, 333, 0));
		}
		picker.getDialog().findViewById(R.id.ok).performClick();
		idle();
		int picked = user().getInt("color_custom0_6", 0);
		// The chosen colour has full red and less than full blue, and the calendar background
		// takes it, alpha aside.
		assertEquals(0xFF, (picked >> 16) & 0xFF);
		assertTrue((picked & 0xFF) < 0xFF);
		assertEquals(picked & 0xFFFFFF, ((ColorDrawable) a.findViewById(R.id.calendar).getBackground()).getColor() & 0xFFFFFF);
		a.findViewById(R.id.custom).performClick();
		idle();
		assertEquals(View.GONE, a.findViewById(R.id.sub_list).getVisibility());

		a.findViewById(R.id.display).performClick();
		idle();
		shown(a, DisplayOptionsDialog.class).getDialog().findViewById(R.id.color).performClick();
		idle();
		// Eight sets now: the seven built-in ones plus the custom set at position 7.
		assertEquals(8, list.getAdapter().getCount());
		list.getOnItemLongClickListener().onItemLongClick(list, null, 7, 7);
		idle();
		// Row 1 renames the set, and the new name replaces it in the list.
		choose(a, "カラーセット", 1);
		typeAndOk("マイカラー");
		assertEquals("マイカラー", list.getAdapter().getItem(7));
		list.getOnItemLongClickListener().onItemLongClick(list, null, 7, 7);
		idle();
		// Row 2 deletes the set after confirmation, leaving seven sets and no color_custom0 key.
		choose(a, "カラーセット", 2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(7, list.getAdapter().getCount());
		assertFalse(user().contains("color_custom0"));
	}

	/** Cell label rules: hall names, a result before a schedule before an event, empty titles, rule events, holidays. */
	@Test
	public void cellLabelsFollowRecordTypeAndCalendarItem() throws Exception {
		storeStyle();
		// calendar_item=hall makes a result cell show its hall name instead of the machine.
		user().edit().putString("calendar_item", "hall").commit();
		user().edit().putString(newSlot(2025, 5, 1, 3) + "title", "イベ").commit();
		// On the 1st the result beats the stored event and the empty schedule, so the cell shows
		// マルハン.
		user().edit().putString(newSlot(2025, 5, 1, 2) + "title", "").commit();
		storeResult(2025, 5, 1, 501, "CR海物語", 7, "マルハン", 1000, 0);
		// On the 2nd an empty schedule beats an empty event, so the cell shows (予定).
		user().edit().putString(newSlot(2025, 5, 2, 3) + "title", "").commit();
		user().edit().putString(newSlot(2025, 5, 2, 2) + "title", "").commit();
		user().edit().putString(newSlot(2025, 5, 6, 3) + "title", "").commit();
		// Bits 4 and 2 are set; the cells for the 3rd and 5th carry the rule event's name.
		user().edit().putString("event1_name", "5のつく日").putInt("event1_type", 1).putInt("event1_value", (1 << 4) | (1 << 2)).commit();
		FragmentActivity a = (FragmentActivity) StartApp.launch();
		pickMonth(a, 2025, 5);
		assertEquals("マルハン", text(cell(a, 1), R.id.text));
		assertEquals("(予定)", text(cell(a, 2), R.id.text));
		assertEquals("5のつく日", text(cell(a, 3), R.id.text));
		// The 4th is the holiday みどりの日, shown in the holiday colour.
		assertEquals(0xFFFF1919, textColor(cell(a, 4), R.id.text));
		assertEquals("みどりの日", text(cell(a, 4), R.id.text));
		assertEquals("5のつく日", text(cell(a, 5), R.id.text));
		assertEquals("(イベント)", text(cell(a, 6), R.id.text));
		// The 7th has no record, rule or holiday, so its label is empty.
		assertEquals("", text(cell(a, 7), R.id.text));
	}

	/** list_sort "abs": other records before results, results by absolute revenue, highest first. */
	@Test
	public void recordListSortsResultsByAbsoluteRevenue() throws Exception {
		storeStyle();
		user().edit().putString("list_sort", "abs").commit();
		// Revenues are +1000, -3000 and +5000; by absolute value the order is 大, 負, 小, after the
		// schedule.
		storeResult(YEAR, MONTH, TODAY, 1, "小", 1, "ホールA", 1000, 2000);
		storeResult(YEAR, MONTH, TODAY, 2, "負", 1, "ホールA", 3000, 0);
		user().edit().putString(newSlot(YEAR, MONTH, TODAY, 2) + "title", "来店").commit();
		storeResult(YEAR, MONTH, TODAY, 3, "大", 1, "ホールA", 0, 5000);
		Activity a = StartApp.launch();
		List<String> names = new ArrayList<String>();
		for (View row : rows(a)) names.add(text(row, R.id.name));
		// Only the last four rows are compared, because rows such as a holiday may come first on
		// today's date.
		assertEquals(Arrays.asList("来店", "大", "負", "小"), names.subList(names.size() - 4, names.size()));
	}

	/** With first_monday the week starts on Monday: headers and each month's first-day offset follow. */
	@Test
	public void firstMondayShiftsHeadersAndOffsets() throws Exception {
		storeStyle();
		user().edit().putBoolean("first_monday", true).commit();
		FragmentActivity a = (FragmentActivity) StartApp.launch();
		assertEquals("月", text(a.getWindow().getDecorView(), R.id.week0));
		assertEquals("日", text(a.getWindow().getDecorView(), R.id.week6));
		pickMonth(a, 2025, 6);
		// 1 June 2025 is a Sunday, the last column of a Monday-first week, so it sits at index 6.
		assertEquals(6, dayNumbers(a).indexOf("1"));
		// Sunday's day number is in the holiday colour and Monday's in black, compared without
		// alpha.
		assertEquals(0xFF1919, textColor(cell(a, 1), R.id.day) & 0xFFFFFF);
		assertEquals(0x000000, textColor(cell(a, 2), R.id.day) & 0xFFFFFF);
		pickMonth(a, 2025, 1);
		// 1 January 2025 is a Wednesday, the third column from Monday, so index 2.
		assertEquals(2, dayNumbers(a).indexOf("1"));
	}
}
