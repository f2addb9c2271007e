/*
 * Runs transfer by number from end to end against the stub AppServer. Issuing stores inherit_num
 * and shows it, receiving goes through the PIN pad into DataTransferDialog, and wrong numbers are
 * counted until entry is blocked. start() launches the app and answers the first-launch style
 * menu. transferMenu() walks the option sheet to the transfer menu, and receive() types the four
 * digits and presses OK. last() finds dialogs by exact class among the activity's fragments,
 * keeping the last match.
 */
package jp.obrorex.pachibo;

import static jp.obrorex.pachibo.MachineServerTest.chooseFromMenu;
import static jp.obrorex.pachibo.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.AppServer;

/** J16: transfer by number, issued from the option sheet and received with the PIN pad. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {

	@Before
	public void setUp() {
		// Clears the stub server so the request lists asserted below hold only this test's
		// requests.
		AppServer.reset();
	}

	/** The fragment of exactly this class the activity added last. */
	static <T extends Fragment> T last(FragmentActivity activity, Class<T> cls) {
		// Matches the exact class, unlike StartApp.shown's isInstance, so subclasses are skipped;
		// a later fragment in the list replaces an earlier one, and null means none is added.
		T found = null;
		for (Fragment f : activity.getSupportFragmentManager().getFragments())
			if (f.getClass() == cls) found = cls.cast(f);
		return found;
	}

	/** The calendar after the first-launch style choice. */
	static FragmentActivity start() throws Exception {
		FragmentActivity calendar = (FragmentActivity) StartApp.launch();
		// Row 0 of the style menu shown on first launch.
		chooseFromMenu(calendar, 0);
		return calendar;
	}

	/** Option sheet, "引き継ぎ＆データ", then row n of that menu. */
	static void transferMenu(FragmentActivity calendar, int n) {
		calendar.findViewById(R.id.option).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The idle above lets the option sheet's dialog be added before it is looked up.
		last(calendar, HallPickerDialog.class).getDialog().findViewById(5).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		chooseFromMenu(calendar, n);
	}

	/** Receives by number: the PIN pad, its four keys and OK; returns the transfer dialog's message view. */
	static TextView receive(FragmentActivity calendar, int number) {
		// Row 1 of the transfer menu receives and row 0 issues.
		transferMenu(calendar, 1);
		PinDialog pin = last(calendar, PinDialog.class);
		// %04d pads to four digits, so 42 taps key0, key0, key4, key2; each key id is looked up by
		// its resource name.
		for (char c : String.format("%04d", number).toCharArray())
			pin.getDialog().findViewById(calendar.getResources().getIdentifier("key" + c, "id", calendar.getPackageName())).performClick();
		pin.getDialog().findViewById(R.id.ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The idle above lets OK add the transfer dialog before it is looked up.
		return last(calendar, DataTransferDialog.class).getDialog().findViewById(R.id.message);
	}

	@Test
	public void issuedNumberBringsTheDataBackOnAWipedDevice() throws Exception {
		FragmentActivity calendar = start();
		Calendar now = Calendar.getInstance();
		// Today's record prefix, such as item20240301_ for 1 March 2024.
		String day = String.format("item%d%02d%02d_", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
		SharedPreferences user = calendar.getSharedPreferences("user", 0);
		// An invest of 10000 against a recovery of 25000 becomes the +15,000 total checked at the
		// end; the memo holds a comma and a newline.
		user.edit().putInt(day + "count", 1).putInt(day + "0_type", 1).putInt(day + "0_hall_id", 500000)
				.putInt(day + "0_invest", 10000).putInt(day + "0_recovery", 25000).putString(day + "0_memo", "2,000回転\n当たり")
				.putInt("halllist1_id", 500000).putLong("halllist1_date", 1700000000000L).putString("hall500000_name", "ホールA").commit();

		transferMenu(calendar, 0);
		// The number arrives in the server's reply off the main thread, so the test waits for it
		// to be stored.
		waitFor(() -> user.getInt("inherit_num", 0) > 0);
		int number = user.getInt("inherit_num", 0);
		shadowOf(Looper.getMainLooper()).idle();
		TextView shown = last(calendar, DataTransferDialog.class).getDialog().findViewById(R.id.message_num);
		assertEquals(String.format("%04d", number), shown.getText().toString());

		// Wiping the same preferences and starting again acts as the new device.
		user.edit().clear().commit();
		FragmentActivity device = start();
		TextView message = receive(device, number);
		waitFor(() -> message.getText().toString().equals("完了しました。"));
		assertEquals(25000, user.getInt(day + "0_recovery", 0));
		assertEquals("2,000回転\n当たり", user.getString(day + "0_memo", ""));
		assertEquals(1700000000000L, user.getLong("halllist1_date", 0));
		assertEquals("ホールA", user.getString("hall500000_name", ""));
		// The number reaches the server as a plain decimal string without zero padding.
		assertEquals(String.valueOf(number), AppServer.requests("read_inherit").get(0).params.get("num"));
		// OK shows the received month on the calendar at once.
		last(device, DataTransferDialog.class).getDialog().findViewById(R.id.ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// 25000 minus 10000 is shown signed and with a thousands separator.
		assertEquals("+15,000", ((TextView) device.findViewById(R.id.total)).getText().toString());
	}

	/** OK before all four digits asks for nothing: the pad stays open. */
	@Test
	public void pinOkWaitsForFourDigits() throws Exception {
		FragmentActivity calendar = start();
		transferMenu(calendar, 1);
		PinDialog pin = last(calendar, PinDialog.class);
		pin.getDialog().findViewById(R.id.key1).performClick();
		// OK after a single digit starts no receive.
		pin.getDialog().findViewById(R.id.ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, last(calendar, DataTransferDialog.class));
		assertTrue(pin.getDialog().isShowing());
	}

	@Test
	public void tenWrongNumbersBlockTheEntry() throws Exception {
		FragmentActivity calendar = start();
		SharedPreferences user = calendar.getSharedPreferences("user", 0);
		// 1234 is sent ten times, and each attempt is answered as a wrong number.
		for (int i = 1; i <= 10; i++) {
			TextView message = receive(calendar, 1234);
			waitFor(() -> message.getText().toString().equals("引き継ぎナンバーが間違っています。"));
			// The error count rises by one for each wrong number.
			assertEquals(i, user.getInt("inherit_error_count", 0));
			last(calendar, DataTransferDialog.class).getDialog().findViewById(R.id.ok).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Each error is also reported to the server, off the main thread, so the test waits for
		// all ten reports.
		waitFor(() -> AppServer.requests("read_inherit_error").size() == 10);
		assertTrue(user.getLong("inherit_error_time", 0) > 0);

		transferMenu(calendar, 1);
		// Once blocked, the transfer menu shows a message instead of the PIN pad.
		assertEquals(null, last(calendar, PinDialog.class));
		TextView blocked = last(calendar, MessageDialog.class).getDialog().findViewById(R.id.message);
		assertEquals("引き継ぎナンバーを複数回間違えたため、24時間の制限がかかっています。", blocked.getText().toString());
	}
}
