package jp.obrorex.pachibo;

import static jp.obrorex.pachibo.StartApp.findView;
import static jp.obrorex.pachibo.StartApp.follow;
import static jp.obrorex.pachibo.StartApp.idle;
import static jp.obrorex.pachibo.StartApp.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import java.util.Calendar;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job J4, the play result editor, from the calendar; and the rate and tag list editors from Settings. */
@RunWith(RobolectricTestRunner.class)
public class GameResultTest {

	/** The dialog fragment of the given class the activity shows last, asserting there is one. */
	static <T extends DialogFragment> T shown(FragmentActivity activity, Class<T> cls) {
		T found = StartApp.shown(activity, cls);
		assertNotNull(cls.getSimpleName() + " shown", found);
		return found;
	}

	/** Gives a shown dialog's window the focus, as Android does; the drums take their size then. */
	static Dialog focused(DialogFragment fragment) {
		Dialog d = fragment.getDialog();
		d.getWindow().getDecorView().dispatchWindowFocusChanged(true);
		idle();
		return d;
	}

	/** Taps the first row of the first list page of HallLocal or MachineLocal. */
	static void tapFirstRow(Activity list) {
		ListView lv = (ListView) ((ViewPager) list.findViewById(R.id.viewpager)).findViewWithTag(0);
		lv.performItemClick(lv.getChildAt(0), 0, 0);
	}

	/** Hands the result a finished activity set back to the activity that started it. */
	static void giveBack(Activity finished, Activity to) {
		assertTrue(finished.isFinishing());
		shadowOf(to).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		idle();
	}

	/** Presses the dialog's buttons named by their id names, e.g. "key2", "ce", "ok". */
	static void press(Dialog d, String... names) {
		for (String n : names) {
			d.findViewById(d.getContext().getResources().getIdentifier(n, "id", d.getContext().getPackageName())).performClick();
		}
		idle();
	}

	/** The position of the list row that shows the given text, -1 if none. */
	static int row(ListView lv, String shows) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View v = lv.getAdapter().getView(i, null, lv);
			if (findText(v, shows)) return i;
		}
		return -1;
	}

	static boolean findText(View v, String s) {
		if (v instanceof TextView && s.equals(((TextView) v).getText().toString())) return true;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (findText(((ViewGroup) v).getChildAt(i), s)) return true;
		}
		return false;
	}

	/** Picks item `which` of the latest AlertDialog's list (the list dialogs' menus). */
	static void menu(int which) {
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, which, 0);
		idle();
	}

	/** Types into the latest AlertDialog's text field and presses its positive button. */
	static void answer(String text) {
		idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		if (text != null) findView(d.getWindow().getDecorView(), EditText.class).setText(text);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	static void longPress(ListView lv, int position) {
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, position, 0);
		idle();
	}

	/** Opens Settings from the calendar's option sheet and taps the row with the given title. */
	static Setting settingsRow(String title) throws Exception {
		FragmentActivity calendar = (FragmentActivity) StartApp.launch();
		calendar.findViewById(R.id.option).performClick();
		shown(calendar, HallPickerDialog.class).getDialog().findViewById(1).performClick();
		Setting setting = follow(calendar, Setting.class);
		ListView list = setting.findViewById(R.id.list);
		list.performItemClick(null, row(list, title), 0);
		idle();
		return setting;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Create a result from the calendar (hall, machine, amounts, rate, times, tag), save, see it, edit it. */
	@Test
	public void createSaveShowOnCalendarAndEdit() throws Exception {
		user().edit().putInt("halllist1_id", 501).putString("hall501_name", "駅前ホール")
				.putInt("machinelist1_id", 1234).putString("machine1234_name", "海物語")
				.putBoolean("pachinko", true).putBoolean("slot", true).commit();
		FragmentActivity calendar = (FragmentActivity) StartApp.launch();
		calendar.findViewById(R.id.create).performClick();
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(calendar);
		GameResult result = follow(calendar, GameResult.class);
		assertTrue(result.getSupportFragmentManager().getFragments().isEmpty());

		result.findViewById(R.id.hall).performClick();
		HallLocal halls = follow(result, HallLocal.class);
		tapFirstRow(halls);
		giveBack(halls, result);
		assertEquals("駅前ホール", text(result, R.id.hall));
		result.findViewById(R.id.machine).performClick();
		MachineLocal machines = follow(result, MachineLocal.class);
		tapFirstRow(machines);
		giveBack(machines, result);
		assertEquals("海物語", text(result, R.id.machine));

		result.findViewById(R.id.invest).performClick();
		press(shown(result, AmountDialog.class).getDialog(), "key3", "key0", "key0", "key0", "ok");
		result.findViewById(R.id.recovery_mode).performClick();
		ListView rates = shown(result, ConversionListDialog.class).getDialog().findViewById(R.id.list);
		rates.performItemClick(null, row(rates, "4.00"), 0);
		idle();
		result.findViewById(R.id.recovery).performClick();
		press(shown(result, AmountDialog.class).getDialog(), "key1", "key0", "key0", "key0", "ok");
		assertEquals("玉", text(result, R.id.recovery_mode));
		assertEquals("4,000円", text(result, R.id.recovery_info2));
		assertEquals("+1,000円", text(result, R.id.revenue));

		result.findViewById(R.id.start).performClick();
		focused(shown(result, TimeDialog.class)).findViewById(R.id.ok).performClick();
		result.findViewById(R.id.end).performClick();
		focused(shown(result, TimeDialog.class)).findViewById(R.id.ok).performClick();
		idle();
		assertEquals("13時間00分", text(result, R.id.time));

		result.findViewById(R.id.tag).performClick();
		Dialog tagDialog = shown(result, TagDialog.class).getDialog();
		ListView tagList = (ListView) tagDialog.findViewById(R.id.list);
		tagList.performItemClick(null, 0, 0);
		tagDialog.findViewById(R.id.ok).performClick();
		idle();
		assertEquals("4パチ", text(result, R.id.tag));

		result.findViewById(R.id.save).performClick();
		assertTrue(result.isFinishing());
		Calendar now = Calendar.getInstance();
		String key = String.format("item%d%02d%02d_0_", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DATE));
		assertEquals(501, user().getInt(key + "hall_id", 0));
		assertEquals(1234, user().getInt(key + "machine_id", 0));
		assertEquals(3000, user().getInt(key + "invest", 0));
		assertEquals(4000, user().getInt(key + "recovery", 0));
		assertEquals(400, user().getInt(key + "recovery_conversion", 0));
		assertEquals(1000, user().getInt(key + "start", 0));
		assertEquals(8, user().getInt(key + "tag", 0));
		assertEquals(400, user().getInt("hall501_recovery_conversion_pachi", 0));
		assertEquals(1, user().getInt("halllist1_count", 0));
		assertEquals(1, user().getInt("machinelist1_count", 0));
		assertEquals(1234, user().getInt("cash_machine_id", 0));

		InstrumentationRegistry.getInstrumentation().callActivityOnResume(calendar);
		idle();
		ListView list = calendar.findViewById(R.id.list);
		int last = list.getAdapter().getCount() - 1; // after the day's holiday row, if any
		assertEquals("+1,000", ((TextView) list.getAdapter().getView(last, null, list).findViewById(R.id.revenue)).getText().toString());

		// Edit: a tap on the row opens it again, amounts back in balls at the saved rate; its eight pictures stay.
		for (int i = 0; i < 8; i++) user().edit().putString(key + "image" + i, "p" + i + ".jpg").commit();
		user().edit().putInt(key + "image_count", 8).commit();
		list.performItemClick(null, last, 0);
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(calendar);
		Set<Thread> before = ImageManagerTest.threadsOf(ThumbnailLoader.class);
		GameResult edit = follow(calendar, GameResult.class);
		Set<Thread> loader = ImageManagerTest.threadsOf(ThumbnailLoader.class);
		loader.removeAll(before);
		assertEquals("1,000", text(edit, R.id.recovery));
		assertEquals("3,000", text(edit, R.id.invest));
		edit.findViewById(R.id.invest).performClick();
		press(shown(edit, AmountDialog.class).getDialog(), "sub2", "ok");
		edit.findViewById(R.id.option).performClick();
		shown(edit, HallPickerDialog.class).getDialog().findViewById(1).performClick();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(edit).getNextStartedActivity().getAction());
		edit.findViewById(R.id.save).performClick();
		assertEquals(2000, user().getInt(key + "invest", 0));
		assertEquals(8, user().getInt(key + "image_count", 0));
		assertEquals(1, user().getInt(key.replace("_0_", "_count"), 0));
		// The closed editor ends its thumbnail loader's thread.
		InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(edit);
		StartApp.waitFor(() -> loader.stream().noneMatch(Thread::isAlive));
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(calendar);
		idle();
		assertEquals("+2,000", ((TextView) list.getAdapter().getView(last, null, list).findViewById(R.id.revenue)).getText().toString());
	}

	@Test
	public void rateEditorFromSettings() throws Exception {
		Setting setting = settingsRow("交換率の編集");
		Dialog d = shown(setting, ConversionListDialog.class).getDialog();
		ListView lv = d.findViewById(R.id.list);
		assertEquals(9, lv.getAdapter().getCount());
		assertEquals(1, row(lv, "20.00"));
		assertEquals(2, row(lv, "21.74"));
		assertTrue(row(lv, "1,000円=46枚") == 2 && row(lv, "100円=25玉") == 5);

		// Create a pachinko rate of 2.50 yen a ball.
		press(d, "create");
		((ListView) shown(setting, ActionMenuDialog.class).getDialog().findViewById(R.id.list)).performItemClick(null, 0, 0);
		idle();
		press(shown(setting, AmountDialog.class).getDialog(), "key2", "key5", "key0", "ok");
		assertEquals(9, row(lv, "2.50"));
		assertEquals(9, row(lv, "100円=40玉"));

		// Edit it to 2.80.
		lv.performItemClick(null, 9, 0);
		press(shown(setting, AmountDialog.class).getDialog(), "ce", "ce", "key8", "key0", "ok");
		assertEquals(9, row(lv, "2.80"));
		assertEquals(280, user().getInt("conversion8_value", 0));

		// Move it up one place, then end the move.
		longPress(lv, 9);
		menu(1);
		Dialog updown = shown(setting, UpDownDialog.class).getDialog();
		press(updown, "up");
		assertEquals(8, row(lv, "2.80"));
		assertEquals(9, row(lv, "0.93"));
		press(updown, "decision");
		assertEquals(280, user().getInt("conversion8_value", 0));
		assertEquals(10, lv.getAdapter().getCount());

		// Delete 20.00.
		longPress(lv, 1);
		menu(2);
		answer(null);
		assertEquals(-1, row(lv, "20.00"));
		assertFalse(user().contains("conversion0_value"));
	}

	@Test
	public void tagEditorFromSettings() throws Exception {
		Setting setting = settingsRow("タグの編集");
		Dialog d = shown(setting, TagDialog.class).getDialog();
		ListView lv = d.findViewById(R.id.list);
		assertEquals(16, lv.getAdapter().getCount());

		// Create a user tag for both kinds.
		press(d, "create");
		((ListView) shown(setting, ActionMenuDialog.class).getDialog().findViewById(R.id.list)).performItemClick(null, 0, 0);
		answer("熱い台");
		assertEquals(16, row(lv, "熱い台"));

		// Rename it.
		lv.performItemClick(null, 16, 0);
		menu(0);
		answer("激熱台");
		assertEquals(16, row(lv, "激熱台"));
		assertEquals("激熱台", user().getString("tag100_name", ""));

		// Move it up one place, then end the move.
		lv.performItemClick(null, 16, 0);
		menu(1);
		Dialog updown = shown(setting, UpDownDialog.class).getDialog();
		press(updown, "up");
		assertEquals(15, row(lv, "激熱台"));
		assertEquals(16, row(lv, "甘デジ"));
		press(updown, "decision");

		// Delete a system tag.
		lv.performItemClick(null, row(lv, "角台"), 0);
		menu(2);
		answer(null);
		assertEquals(-1, row(lv, "角台"));
		assertTrue(user().getBoolean("tag6_delete", false));
		assertEquals(16, lv.getAdapter().getCount());
	}
}
