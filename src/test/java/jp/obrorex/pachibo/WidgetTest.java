package jp.obrorex.pachibo;

import static jp.obrorex.pachibo.StartApp.app;
import static jp.obrorex.pachibo.StartApp.text;
import static jp.obrorex.pachibo.StartApp.user;
import static jp.obrorex.pachibo.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RemoteViewsAdapter;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import stubserver.AppServer;
import stubserver.StubServers;

/** The home widgets (J21) at mdpi: the four providers, mostly Widget4x4, with their WidgetGridService cells. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest {

	static AppWidgetManager widgets() {
		return AppWidgetManager.getInstance(app());
	}

	/** Appends a record of the type to the day as the app stores it and gives its key prefix. */
	static String addRecord(Calendar month, int day, int type) {
		String p = String.format("item%d%02d%02d_", month.get(Calendar.YEAR), month.get(Calendar.MONTH) + 1, day);
		int i = user().getInt(p + "count", 0);
		user().edit().putInt(p + "count", i + 1).putInt(p + i + "_type", type).commit();
		return p + i + "_";
	}

	/** A play result on machine 1. */
	static void addResult(Calendar month, int day, int invest, int recovery) {
		String p = addRecord(month, day, 1);
		user().edit().putInt(p + "machine_id", 1).putInt(p + "invest", invest).putInt(p + "recovery", recovery).commit();
	}

	/**
	 * Places a widget (4x4 unless told) and resizes it to 250 dp square, as a launcher does: it
	 * builds the views with their grid adapter, then reapplies later updates to them.
	 */
	static int addWidget() {
		return addWidget(Widget4x4.class);
	}

	static int addWidget(Class<? extends AppWidgetProvider> provider) {
		StubServers.startAll();
		shadowOf(widgets()).setAlwaysRecreateViewsDuringUpdate(true);
		int id = shadowOf(widgets()).createWidget(provider, R.layout.widget);
		Bundle size = new Bundle();
		size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 250);
		size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 250);
		widgets().updateAppWidgetOptions(id, size);
		shadowOf(widgets()).setAlwaysRecreateViewsDuringUpdate(false);
		return id;
	}

	static View widget(int id) {
		return shadowOf(widgets()).getViewFor(id);
	}

	/** The service intent the widget's grid adapter binds, as the launcher gets it. */
	static Intent gridIntent(int id) {
		GridView grid = widget(id).findViewById(R.id.grid_view);
		return ((RemoteViewsAdapter) grid.getAdapter()).getRemoteViewsServiceIntent();
	}

	/** The redraw CalendarView sends when data or settings changed. */
	static void refresh() {
		app().sendBroadcast(new Intent(app(), Widget4x4.class).setAction("jp.obrorex.pachibo.BCAST"));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static View cell(RemoteViewsFactory cells, int position) {
		return cells.getViewAt(position).apply(app(), null);
	}

	/** "position label amount" of every cell that shows a day's total. */
	static List<String> shownResults(RemoteViewsFactory cells) {
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < cells.getCount(); i++) {
			View c = cell(cells, i);
			if (text(c, R.id.payment).length() > 0)
				shown.add(i + " " + text(c, R.id.text) + " " + text(c, R.id.payment));
		}
		return shown;
	}

	/** The rows of the image's bitmap that hold any ink, top first. */
	static List<Integer> inkRows(ImageView image) {
		Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
		List<Integer> rows = new ArrayList<Integer>();
		for (int y = 0; y < bitmap.getHeight(); y++)
			for (int x = 0; x < bitmap.getWidth(); x++)
				if (Color.alpha(bitmap.getPixel(x, y)) != 0) {
					rows.add(y);
					break;
				}
		return rows;
	}

	/** Column of day 1 in a Sunday-first grid. */
	static int firstWeekday(Calendar month) {
		Calendar first = (Calendar) month.clone();
		first.set(Calendar.DAY_OF_MONTH, 1);
		return first.get(Calendar.DAY_OF_WEEK) - 1;
	}

	/**
	 * J21: a widget added with this month's results shows them; it pings, sets the midnight alarm,
	 * opens the calendar, redraws on the calendar's refresh, and its grid follows a new month.
	 */
	@Test
	public void widgetShowsTheMonthAndFollowsIt() throws Exception {
		Calendar now = Calendar.getInstance();
		Calendar last = (Calendar) now.clone();
		last.add(Calendar.MONTH, -1);
		user().edit().putString("machine1_name", "CR海物語").putString("calendar_item", "machine").commit();
		addResult(last, 2, 10000, 50000);
		addResult(now, 2, 20000, 31000);
		StubServers.startAll();
		int pings = AppServer.requests("widget").size();
		ShadowAlarmManager.setCanScheduleExactAlarms(true); // the user allowed the app's exact alarms
		int id = addWidget();

		View w = widget(id);
		assertEquals(String.valueOf(now.get(Calendar.YEAR)), text(w, R.id.year));
		assertEquals(String.format("%2d", now.get(Calendar.MONTH) + 1), text(w, R.id.month));
		assertEquals(GameResult.formatAmount(11000, true), text(w, R.id.total));
		WidgetGridService service = Robolectric.setupService(WidgetGridService.class);
		RemoteViewsFactory cells = service.onGetViewFactory(gridIntent(id));
		int day2 = firstWeekday(now) + 1;
		assertEquals(Arrays.asList(day2 + " 海物語 " + GameResult.formatAmount(11000, true)), shownResults(cells));
		// The day number is drawn whole in its image: not cut at the top, at least half the 12 px text size tall.
		List<Integer> ink = inkRows((ImageView) cell(cells, day2).findViewById(R.id.day));
		assertTrue("day number rows " + ink, !ink.contains(0) && ink.size() >= 6);
		int today = now.get(Calendar.DAY_OF_MONTH);
		assertNotNull(cell(cells, day2 + today - 2).findViewById(R.id.today).getBackground());
		assertNull(cell(cells, day2 + (today == 1 ? 0 : -1)).findViewById(R.id.today).getBackground());

		waitFor(() -> AppServer.requests("widget").size() > pings);
		AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm midnight = shadowOf(alarms).peekNextScheduledAlarm();
		Calendar next = (Calendar) now.clone();
		next.set(Calendar.HOUR_OF_DAY, 0);
		next.set(Calendar.MINUTE, 0);
		next.set(Calendar.SECOND, 0);
		next.set(Calendar.MILLISECOND, 0);
		next.add(Calendar.DAY_OF_MONTH, 1);
		assertEquals(AlarmManager.RTC_WAKEUP, midnight.getType());
		assertEquals(next.getTimeInMillis(), midnight.getTriggerAtMs());

		w.findViewById(R.id.Button).performClick();
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(CalendarView.class.getName(), open.getComponent().getClassName());
		ActivityController<CalendarView> calendar = Robolectric.buildActivity(CalendarView.class, open).setup();
		addResult(now, 3, 5000, 0); // a result saved elsewhere in the app, which then sets refresh
		user().edit().putBoolean("refresh", true).commit();
		calendar.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(GameResult.formatAmount(6000, true), text(widget(id), R.id.total));

		// The launcher keeps the factory it bound last month: move its month values there, then midnight comes.
		service.year = last.get(Calendar.YEAR);
		service.month = last.get(Calendar.MONTH) + 1;
		service.firstWeekdayOffset = firstWeekday(last);
		service.daysInMonth = last.getActualMaximum(Calendar.DAY_OF_MONTH);
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
			shadowOf(alarms).fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		cells.onDataSetChanged(); // as the launcher does on notifyAppWidgetViewDataChanged
		assertEquals(Arrays.asList(day2 + " 海物語 " + GameResult.formatAmount(11000, true), (day2 + 1) + " 海物語 " + GameResult.formatAmount(-5000, true)),
				shownResults(cells));
	}

	/** A host binding the factory kept from last month again draws the cells with no data change: they follow the new month. */
	@Test
	public void keptFactoryDrawsTheNewMonth() {
		Calendar now = Calendar.getInstance();
		Calendar last = (Calendar) now.clone();
		last.add(Calendar.MONTH, -1);
		addResult(now, 2, 0, 1000);
		WidgetGridService service = Robolectric.setupService(WidgetGridService.class);
		RemoteViewsFactory cells = service.onGetViewFactory(gridIntent(addWidget()));
		service.year = last.get(Calendar.YEAR);
		service.month = last.get(Calendar.MONTH) + 1;
		service.firstWeekdayOffset = firstWeekday(last);
		service.daysInMonth = last.getActualMaximum(Calendar.DAY_OF_MONTH);
		assertEquals(firstWeekday(now) + 1, Integer.parseInt(shownResults(cells).get(0).split(" ")[0]));
	}

	/**
	 * Each of the four sizes, added and resized, keeps its grid size (250 dp less the 41 dp header)
	 * under its own keys, hands it to the grid, and shows the month.
	 */
	@Test
	public void everySizeKeepsItsSize() {
		addResult(Calendar.getInstance(), 1, 0, 2000);
		for (Class<? extends AppWidgetProvider> provider : Arrays.asList(Widget4x4.class, Widget4x5.class, Widget5x4.class, Widget5x5.class)) {
			int id = addWidget(provider);
			String key = provider.getSimpleName().toLowerCase() + "_calendar_";
			SharedPreferences sizes = PreferenceManager.getDefaultSharedPreferences(app());
			assertEquals(250, sizes.getInt(key + "width", 0));
			assertEquals(209, sizes.getInt(key + "height", 0));
			assertEquals(209, gridIntent(id).getIntExtra("height", 0));
			assertEquals(GameResult.formatAmount(2000, true), text(widget(id), R.id.total));
		}
	}

	/** Without the exact-alarm permission (the default on newer Android) each size still sets its midnight wake-up. */
	@Test
	public void midnightAlarmWithoutExactPermission() {
		Set<String> unwoken = new TreeSet<String>();
		for (Class<? extends AppWidgetProvider> provider : Arrays.asList(Widget4x4.class, Widget4x5.class, Widget5x4.class, Widget5x5.class)) {
			addWidget(provider);
			unwoken.add(provider.getName());
		}
		AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
			unwoken.remove(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		assertEquals(new TreeSet<String>(), unwoken);
	}

	/** Day 1 sits under its weekday: column 0 is Sunday, or Monday with first_monday, in the header and the grid alike. */
	@Test
	public void dayOneFollowsFirstMonday() {
		Calendar now = Calendar.getInstance();
		addResult(now, 1, 0, 1000);
		int id = addWidget();
		RemoteViewsFactory cells = Robolectric.setupService(WidgetGridService.class).onGetViewFactory(gridIntent(id));
		int sunday0 = firstWeekday(now);
		assertEquals("日", text(widget(id), R.id.week0));
		assertEquals("土", text(widget(id), R.id.week6));
		assertEquals(sunday0, Integer.parseInt(shownResults(cells).get(0).split(" ")[0]));

		user().edit().putBoolean("first_monday", true).commit();
		refresh();
		cells.onDataSetChanged(); // as the launcher does on notifyAppWidgetViewDataChanged
		assertEquals("月", text(widget(id), R.id.week0));
		assertEquals("日", text(widget(id), R.id.week6));
		assertEquals((sunday0 + 6) % 7, Integer.parseInt(shownResults(cells).get(0).split(" ")[0]));
	}

	/**
	 * A cell's label: a result's machine (CR prefix dropped) over a schedule, a schedule over an
	 * event, untitled ones as "(予定)"/"(イベント)"; without records a recurring event, then the
	 * holiday in red.
	 */
	@Test
	public void cellLabelPrecedence() {
		Calendar now = Calendar.getInstance();
		user().edit().putString("machine1_name", "CRF海物語").putString("calendar_item", "machine")
				.putString("event1_name", "新台入替").putInt("event1_type", 1).putInt("event1_value", 1 | 1 << 3).commit();
		addRecord(now, 1, 3);
		addRecord(now, 1, 2);
		addRecord(now, 2, 3);
		addResult(now, 3, 1000, 3000);
		user().edit().putString(addRecord(now, 3, 2) + "title", "来店").commit();
		RemoteViewsFactory cells = Robolectric.setupService(WidgetGridService.class).onGetViewFactory(gridIntent(addWidget()));
		int day1 = firstWeekday(now);

		assertEquals("(予定)", text(cell(cells, day1), R.id.text));
		assertEquals("(イベント)", text(cell(cells, day1 + 1), R.id.text));
		assertEquals("海物語", text(cell(cells, day1 + 2), R.id.text));
		assertEquals("新台入替", text(cell(cells, day1 + 3), R.id.text));
		for (int d = 5; d <= now.getActualMaximum(Calendar.DAY_OF_MONTH); d++) {
			TextView label = cell(cells, day1 + d - 1).findViewById(R.id.text);
			String holiday = HolidayCalendar.getHolidayName(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, d);
			assertEquals("day " + d, holiday == null ? "" : holiday, label.getText().toString());
			if (holiday != null)
				assertEquals(0xffff1919, label.getCurrentTextColor());
		}
	}

	/**
	 * The graph's top edge is graph_type × 10000: a month at +15000 draws its line (its top row of
	 * ink) a quarter down at "3", and lower at "5" and "10".
	 */
	@Test
	public void graphScale() {
		addResult(Calendar.getInstance(), 1, 0, 15000);
		user().edit().putBoolean("graph", true).commit();
		int id = addWidget();
		for (String type : new String[] { "3", "5", "10" }) {
			user().edit().putString("graph_type", type).commit();
			refresh();
			ImageView graph = widget(id).findViewById(R.id.graph);
			int h = ((BitmapDrawable) graph.getDrawable()).getBitmap().getHeight();
			assertEquals("graph_type " + type, (int) (h / 2 - 15000 / (Integer.parseInt(type) * 10000f) * (h / 2)), inkRows(graph).get(0), 1);
		}
	}
}
