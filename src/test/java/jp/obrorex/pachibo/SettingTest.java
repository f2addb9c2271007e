package jp.obrorex.pachibo;

import static jp.obrorex.pachibo.StartApp.idle;
import static jp.obrorex.pachibo.StartApp.shown;
import static jp.obrorex.pachibo.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.test.platform.app.InstrumentationRegistry;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Calendar;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Job J14: the settings screen from the calendar's option sheet, and what the calendar reads back. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {

	/** Calendar → option sheet → 設定: the Setting screen started. */
	static Setting openSettings(Activity calendar) {
		calendar.findViewById(R.id.option).performClick();
		idle();
		ShadowDialog.getLatestDialog().findViewById(1).performClick();
		return Robolectric.buildActivity(Setting.class, shadowOf(calendar).getNextStartedActivity()).setup().get();
	}

	/** Taps the row with this key as the list would; returns the row's view. */
	static View tapRow(Setting setting, String key) {
		ListView rows = setting.findViewById(R.id.list);
		int pos = 0;
		while (!key.equals(((Setting.SettingItem) rows.getItemAtPosition(pos)).key))
			pos++;
		View row = rows.getAdapter().getView(pos, null, rows);
		rows.performItemClick(row, pos, pos);
		idle();
		return row;
	}

	/** The list of the list dialog on show. */
	static ListView choices(Setting setting) {
		return shown(setting, ActionMenuDialog.class).getDialog().findViewById(R.id.list);
	}

	/** Which row of the list dialog carries the check mark: -1 for none, -2 for several. */
	static int marked(ListView list) {
		int mark = -1;
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getChildAt(i).findViewById(R.id.checkbox).getVisibility() == View.VISIBLE)
				mark = mark == -1 ? i : -2;
		return mark;
	}

	static String selectText(View row) {
		return ((TextView) row.findViewById(R.id.select)).getText().toString();
	}

	/** J14: each kind of row stores its value; back on the calendar, week start, cell text and background follow. */
	@Test
	public void rowsStoreWhatTheCalendarReads() throws Exception {
		Calendar now = Calendar.getInstance();
		SharedPreferences user = RuntimeEnvironment.getApplication().getSharedPreferences("user", 0);
		String p = String.format("item%d%02d%02d_", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
		user.edit().putString("hall1_name", "駅前ホール").putInt(p + "count", 1).putInt(p + "0_type", 1).putInt(p + "0_hall_id", 1).commit();
		FragmentActivity calendar = (FragmentActivity) StartApp.launch();
		Setting setting = openSettings(calendar);

		// A checkbox row: toggled, drawn checked, and the calendar told to reload.
		user.edit().putBoolean("refresh", false).commit();
		View row = tapRow(setting, "first_monday");
		assertTrue(user.getBoolean("first_monday", false) && user.getBoolean("refresh", false));
		assertEquals(R.drawable.check_box1, shadowOf(((ImageView) row.findViewById(R.id.image)).getDrawable()).getCreatedFromResId());

		// A choice stored as its value string: the stored one is marked, the chosen one stored.
		tapRow(setting, "calendar_item");
		ListView list = choices(setting);
		assertEquals(1, marked(list));
		list.performItemClick(list.getChildAt(2), 2, 2);
		idle();
		assertEquals("hall", user.getString("calendar_item", null));
		assertEquals("[収支結果のホール]", selectText(tapRow(setting, "calendar_item")));
		assertEquals(2, marked(choices(setting)));
		shown(setting, ActionMenuDialog.class).dismiss();

		// A choice stored as an index, with the pachinko/slot flags the analysis reads.
		tapRow(setting, "style");
		list = choices(setting);
		assertEquals(0, marked(list));
		list.performItemClick(list.getChildAt(2), 2, 2);
		idle();
		assertEquals(2, user.getInt("style", -1));
		assertTrue(!user.getBoolean("pachinko", true) && user.getBoolean("slot", false));
		assertEquals("[スロットのみ]", selectText(tapRow(setting, "style")));
		assertEquals(2, marked(choices(setting)));
		shown(setting, ActionMenuDialog.class).dismiss();

		// The checkbox that explains itself when switched on, and only then.
		tapRow(setting, "unit_day");
		Dialog message = shown(setting, MessageDialog.class).getDialog();
		assertTrue(((TextView) message.findViewById(R.id.message)).getText().toString().startsWith("一日に同一機種を複数回打って"));
		assertTrue(user.getBoolean("unit_day", false));
		message.findViewById(R.id.ok).performClick();
		tapRow(setting, "unit_day");
		assertTrue(!user.getBoolean("unit_day", true) && shown(setting, MessageDialog.class) == null);

		// The tag and rate editors open.
		tapRow(setting, "tag");
		assertTrue(shown(setting, TagDialog.class).getDialog().isShowing());
		shown(setting, TagDialog.class).dismiss();
		tapRow(setting, "conversion");
		assertTrue(shown(setting, ConversionListDialog.class).getDialog().isShowing());
		shown(setting, ConversionListDialog.class).dismiss();

		// Hall hours through the time drums.
		assertEquals(1000, user.getInt("hall_start", 0));
		String[] rows = { "hall_open", "hall_close" };
		for (int i = 0; i < 2; i++) {
			tapRow(setting, rows[i]);
			Dialog time = shown(setting, TimeDialog.class).getDialog();
			((DrumView) time.findViewById(R.id.hour)).scrollToValue(9 + i * 12);
			((DrumView) time.findViewById(R.id.minute)).scrollToValue(30);
			time.findViewById(R.id.ok).performClick();
			idle();
		}
		assertEquals(930, user.getInt("hall_start", 0));
		assertEquals(2130, user.getInt("hall_end", 0));

		// The background "image" opens the image manager; the picked file is stored as the path.
		tapRow(setting, "calendar_bg");
		list = choices(setting);
		list.performItemClick(list.getChildAt(1), 1, 1);
		idle();
		assertEquals("image", user.getString("calendar_bg", null));
		ShadowActivity.IntentForResult pick = shadowOf(setting).getNextStartedActivityForResult();
		assertEquals(ImageManager.class.getName(), pick.intent.getComponent().getClassName());
		File image = new File(setting.getFilesDir(), "bg.png");
		ImageIO.write(new BufferedImage(48, 32, BufferedImage.TYPE_INT_RGB), "png", image);
		shadowOf(setting).receiveResult(pick.intent, Activity.RESULT_OK, new Intent()
				.putExtra("request_code", pick.intent.getStringExtra("request_code")).putExtra("count", 1).putExtra("path0", image.getPath()));
		assertEquals(image.getPath(), user.getString("calendar_bg_path", null));

		// Back on the calendar: Monday first, the hall under today's date, the picture behind the month.
		setting.finish();
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(calendar);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(calendar);
		calendar.onWindowFocusChanged(true);
		ImageView background = calendar.findViewById(R.id.calendar_bg);
		waitFor(() -> background.getDrawable() instanceof BitmapDrawable);
		Bitmap bitmap = ((BitmapDrawable) background.getDrawable()).getBitmap();
		assertEquals(48, bitmap.getWidth());
		assertEquals(32, bitmap.getHeight());
		assertEquals("月", ((TextView) calendar.findViewById(R.id.week0)).getText().toString());
		GridView grid = CalendarViewTest.currentGrid(calendar);
		int today = CalendarViewTest.dayNumbers(calendar).indexOf(String.valueOf(now.get(Calendar.DAY_OF_MONTH)));
		assertEquals("駅前ホール", ((TextView) grid.getChildAt(today).findViewById(R.id.text)).getText().toString());
	}
}
