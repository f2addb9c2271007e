package jp.obrorex.pachibo;

import static jp.obrorex.pachibo.StartApp.idle;
import static jp.obrorex.pachibo.StartApp.shown;
import static jp.obrorex.pachibo.StartApp.text;
import static jp.obrorex.pachibo.StartApp.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.test.platform.app.InstrumentationRegistry;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job J15: recurring events from Settings → イベントの編集, and the calendar showing them. */
@RunWith(RobolectricTestRunner.class)
public class EventActivityTest {

	static AlertDialog latest() {
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Settings → イベントの編集: the EventActivity started. */
	static EventActivity openEvents(Setting setting) {
		SettingTest.tapRow(setting, "event");
		return Robolectric.buildActivity(EventActivity.class, shadowOf(setting).getNextStartedActivity()).setup().get();
	}

	/** Taps a button of the screen, then rows of the list dialog it opens; OK when the dialog has one. */
	static void pick(EventActivity events, int button, int... rows) {
		click(events, button);
		AlertDialog dialog = latest();
		ListView list = (ListView) shadowOf(dialog).getView();
		for (int row : rows)
			list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, row);
		if (dialog.isShowing())
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	static void click(EventActivity events, int button) {
		events.findViewById(button).performClick();
		idle();
	}

	/** Types text into the edit dialog on show and presses OK. */
	static void type(String text) {
		AlertDialog dialog = latest();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** A row of the list as its adapter draws it (the list may be too short to hold them all). */
	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** Long-presses a saved event and chooses 名前変更 (0) or 削除 (1) in its menu. */
	static void menu(EventActivity events, int position, int item) {
		ListView list = events.findViewById(R.id.list);
		// What the list does on a long press; rows below its short height have no child view to press.
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position, position);
		latest().getListView().performItemClick(null, item, item);
		idle();
	}

	/** Back on the calendar (it resumes): the name and hall of each row of the selected day's list. */
	static List<String> backToCalendar(FragmentActivity calendar) {
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(calendar);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(calendar);
		idle();
		ListView list = calendar.findViewById(R.id.list);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++)
			rows.add(text(row(list, i), R.id.name) + "/" + text(row(list, i), R.id.hall));
		return rows;
	}

	static String cellText(FragmentActivity calendar, int day) {
		GridView grid = CalendarViewTest.currentGrid(calendar);
		return text(grid.getChildAt(CalendarViewTest.dayNumbers(calendar).indexOf(String.valueOf(day))), R.id.text);
	}

	/** J15: a one-day, a monthly and a weekly event at a hall; renamed, shown on the calendar, deleted. */
	@Test
	public void createRenameDeleteAndShowOnCalendar() throws Exception {
		Calendar now = Calendar.getInstance();
		int today = now.get(Calendar.DAY_OF_MONTH), weekday = now.get(Calendar.DAY_OF_WEEK) - 1;
		int other = today == 1 ? 2 : 1, sameWeekday = today + 7 <= 28 ? today + 7 : today - 7;
		user().edit().putInt("halllist1_id", 7).putString("hall7_name", "駅前ホール").commit();
		FragmentActivity calendar = (FragmentActivity) StartApp.launch();
		Setting setting = SettingTest.openSettings(calendar);
		EventActivity events = openEvents(setting);

		// One day, set on the date drums: the other day, at the hall, written as a type-3 record of that day.
		int year = now.get(Calendar.YEAR), month = now.get(Calendar.MONTH) + 1;
		pick(events, R.id.hall, 0);
		click(events, R.id.value);
		AlertDialog date = (AlertDialog) shown(events, DateDialog.class).getDialog();
		((DrumView) date.findViewById(R.id.year)).scrollToValue(year);
		((DrumView) date.findViewById(R.id.month)).scrollToValue(month);
		((DrumView) date.findViewById(R.id.day)).scrollToValue(other);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(String.format("%d年%02d月%02d日", year, month, other), text(events.getWindow().getDecorView(), R.id.value));
		click(events, R.id.name);
		type("新台入替");
		click(events, R.id.save);
		String day = String.format("item%d%02d%02d_", year, month, other);
		assertEquals(1, user().getInt(day + "count", 0));
		assertEquals(3, user().getInt(day + "0_type", 0));
		assertEquals("新台入替", user().getString(day + "0_title", null));
		assertEquals(7, user().getInt(day + "0_hall_id", 0));

		// Monthly on today and another day; weekly on today's weekday.
		pick(events, R.id.type, 1);
		pick(events, R.id.value, today - 1, other - 1);
		click(events, R.id.name);
		type("月例");
		click(events, R.id.save);
		pick(events, R.id.type, 2);
		pick(events, R.id.value, weekday);
		click(events, R.id.name);
		type("週例");
		click(events, R.id.save);
		assertEquals((1 << (today - 1)) | (1 << (other - 1)), user().getInt("event1_value", 0));
		assertEquals(1, user().getInt("event1_type", 0));
		assertEquals(1 << weekday, user().getInt("event2_value", 0));
		assertEquals(2, user().getInt("event2_type", 0));
		assertEquals(7, user().getInt("event2_hall", 0));
		ListView saved = events.findViewById(R.id.list);
		assertEquals(2, saved.getCount());
		assertEquals("毎週 " + Analysis.WEEKDAY_NAMES[weekday], text(row(saved, 1), R.id.memo));
		assertEquals("駅前ホール", text(row(saved, 1), R.id.hall));

		// Rename the monthly one; tapping it loads it into the editor and shows it there.
		menu(events, 0, 0);
		type("月例会");
		assertEquals("月例会", text(row(saved, 0), R.id.name));
		saved.performItemClick(row(saved, 0), 0, 0);
		assertEquals("月例会", text(events.getWindow().getDecorView(), R.id.name));
		assertEquals("毎月", text(events.getWindow().getDecorView(), R.id.type));
		assertEquals("日にち", text(events.getWindow().getDecorView(), R.id.value_name));
		assertEquals(Math.min(today, other) + "," + Math.max(today, other), text(events.getWindow().getDecorView(), R.id.value));

		// The calendar: today's list holds both recurring events; the cells name the one-day event, the first
		// recurring one and, a week from today, the weekly one.
		events.finish();
		assertEquals(List.of("月例会/駅前ホール", "週例/駅前ホール"), backToCalendar(calendar));
		assertEquals("新台入替", cellText(calendar, other));
		assertEquals("月例会", cellText(calendar, today));
		assertEquals("週例", cellText(calendar, sameWeekday));

		// Delete the weekly one: gone from the editor's list and from the calendar.
		events = openEvents(setting);
		menu(events, 1, 1);
		latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, ((ListView) events.findViewById(R.id.list)).getCount());
		events.finish();
		assertEquals(List.of("月例会/駅前ホール"), backToCalendar(calendar));
		assertNotEquals("週例", cellText(calendar, sameWeekday));
	}

	/** Masks: bit d-1 is day d, bit w is weekday w (0 = Sunday); the lowest slot wins. Saving takes the lowest free slot. */
	@Test
	public void masksMatchDaysAndWeekdaysAndSavesTakeTheLowestFreeSlot() {
		EventActivity events = Robolectric.buildActivity(EventActivity.class).setup().get();
		user().edit().putString("event2_name", "月初月末").putInt("event2_type", 1).putInt("event2_value", 1 | 1 << 30)
				.putString("event3_name", "週末").putInt("event3_type", 2).putInt("event3_value", 1 | 1 << 6).commit();
		assertEquals("月初月末", EventActivity.findEventNameFor(events, 31, 3));
		assertEquals("月初月末", EventActivity.findEventNameFor(events, 1, 6));
		assertEquals("週末", EventActivity.findEventNameFor(events, 30, 0));
		assertEquals("", EventActivity.findEventNameFor(events, 30, 5));
		assertEquals("", EventActivity.findEventNameFor(events, 2, 1));

		// Slot 1 is free, so a new monthly event goes there and is found first; the next one goes to slot 4.
		pick(events, R.id.type, 1);
		pick(events, R.id.value, 29);
		click(events, R.id.save);
		assertEquals("イベント", user().getString("event1_name", null));
		assertEquals(1 << 29, user().getInt("event1_value", 0));
		assertEquals("イベント", EventActivity.findEventNameFor(events, 30, 0));
		click(events, R.id.save);
		assertEquals("イベント", user().getString("event4_name", null));
	}
}
