/*
 * Tests the rules the server jobs rest on, one test each. The first test covers how
 * ServerUrls.ResponseReader splits replies. The second covers the backup file DataTransferDialog
 * writes and reads in its file modes, the third AppUtils.isRestricted's use counts and premium
 * lift, and the fourth how CalendarView.onStringResult takes the start reply from between its
 * markers. The backup test writes through a uri registered on the shadow content resolver. It
 * reverses the byte-wise XOR with 0xff to read the text, then wipes the preferences and restores
 * from the same bytes. The billing test purchase is cleared after every test.
 */
package jp.obrorex.pachibo;

import static jp.obrorex.pachibo.ServerPingTest.alerts;
import static jp.obrorex.pachibo.ServerPingTest.message;
import static jp.obrorex.pachibo.StartApp.waitFor;
import static jp.obrorex.pachibo.TransferTest.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.BillingClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.AppServer;

/** The rules the server jobs rest on: reply reading, the backup format, the database gate, the start reply. */
@RunWith(RobolectricTestRunner.class)
public class ServerRulesTest {

	@Before
	public void setUp() {
		AppServer.reset();
	}

	@After
	public void tearDown() {
		BillingClient.registerPurchaseForTest(null);
	}

	@Test
	public void responseReaderSplitsFieldsRecordsAndCountedStrings() {
		// nextField stops at a comma or a newline and nextRecord at a newline; the blank line
		// between two newlines reads as "", and the end of the text reads as null.
		ServerUrls.ResponseReader cities = new ServerUrls.ResponseReader("Success,3\n札幌市,函館市\n\n青森市\n");
		assertEquals("Success", cities.nextField());
		assertEquals("3", cities.nextRecord());
		assertEquals("札幌市,函館市", cities.nextRecord());
		assertEquals("", cities.nextRecord());
		assertEquals("青森市", cities.nextRecord());
		assertNull(cities.nextRecord());

		// The empty field between two commas is "", but the trailing comma adds no empty field, so
		// the fourth call is null.
		ServerUrls.ResponseReader fields = new ServerUrls.ResponseReader("a,,b,");
		assertEquals("a", fields.next());
		assertEquals("", fields.next());
		assertEquals("b", fields.next());
		assertNull(fields.next());
		// A null reply reads as already ended.
		assertNull(new ServerUrls.ResponseReader(null).nextField());

		// Records are type, key, length, value. readString(5) takes exactly five characters,
		// commas and the newline included, so "1,2\n3" stays one value. position() is then 20: the
		// 14 characters of "String,memo,5,", plus the 5 value characters, plus the comma after the
		// value.
		ServerUrls.ResponseReader backup = new ServerUrls.ResponseReader("String,memo,5,1,2\n3,Integer,k,1,7,");
		assertEquals("String", backup.nextToken());
		assertEquals("memo", backup.nextToken());
		assertEquals("5", backup.nextToken());
		assertEquals("1,2\n3", backup.readString(5));
		assertEquals(20, backup.position());
		assertEquals("Integer", backup.nextToken());
	}

	/** Runs a DataTransferDialog in a file mode (2 save, 3 restore) on the uri, as Inherit does. */
	static void runFileMode(FragmentActivity activity, int mode, Uri uri, String done) throws InterruptedException {
		// mode and fileUri are set before show(), since the dialog runs its file job once shown.
		DataTransferDialog dialog = new DataTransferDialog();
		dialog.mode = mode;
		dialog.fileUri = uri;
		dialog.show(activity.getSupportFragmentManager(), "");
		// Lets the dialog build its view, so R.id.message can be found.
		shadowOf(Looper.getMainLooper()).idle();
		TextView message = dialog.getDialog().findViewById(R.id.message);
		// The job finishes off the main thread; the message text changing to the done text marks
		// its end.
		waitFor(() -> message.getText().toString().equals(done));
		dialog.dismiss();
	}

	@Test
	public void backupTextRoundTripKeepsTypesLengthsAndXor() throws Exception {
		FragmentActivity calendar = (FragmentActivity) StartApp.launch();
		SharedPreferences user = calendar.getSharedPreferences("user", 0);
		// Covers each stored type. The hall name holds a comma and a newline to test the counted
		// length. city13 and twitter_token are expected to be left out of the file.
		user.edit().putString("hall500000_name", "ホール,A\n2F").putLong("halllist1_date", 1700000000000L)
				.putBoolean("graph", false).putFloat("ratio", 1.5f).putInt("first_result", 20240301)
				.putString("city13", "新宿区").putString("twitter_token", "t").commit();

		Uri file = Uri.parse("content://test/backup.pcb");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		shadowOf(calendar.getContentResolver()).registerOutputStream(file, out);
		runFileMode(calendar, 2, file, "保存しました。");
		byte[] bytes = out.toByteArray();
		byte[] plain = bytes.clone();
		// Every byte of the file is XORed with 0xff, so XORing again gives back the UTF-8 text.
		for (int i = 0; i < plain.length; i++) plain[i] ^= 0xff;
		String text = new String(plain, StandardCharsets.UTF_8);
		// Lengths count characters, not bytes: "ホール,A\n2F" is 8, "1700000000000" is 13, "false" is
		// 5, "1.5" is 3.
		assertTrue(text.contains("String,hall500000_name,8,ホール,A\n2F,"));
		assertTrue(text.contains("Long,halllist1_date,13,1700000000000,"));
		assertTrue(text.contains("Boolean,graph,5,false,"));
		assertTrue(text.contains("Float,ratio,3,1.5,"));
		assertTrue(text.contains("Integer,first_result,8,20240301,"));
		assertFalse(text.contains("city13") || text.contains("twitter_token"));

		// The file is read back into emptied preferences, so every value asserted below must come
		// from the file.
		user.edit().clear().commit();
		// The bytes are passed back still XORed, exactly as written.
		shadowOf(calendar.getContentResolver()).registerInputStream(file, new ByteArrayInputStream(bytes));
		runFileMode(calendar, 3, file, "読み込みました。");
		assertEquals("ホール,A\n2F", user.getString("hall500000_name", ""));
		assertEquals(1700000000000L, user.getLong("halllist1_date", 0));
		assertFalse(user.getBoolean("graph", true));
		assertEquals(1.5f, user.getFloat("ratio", 0), 0);
		assertEquals(20240301, user.getInt("first_result", 0));
	}

	@Test
	public void databaseGateCountsUsesWithinTheTrialAndLiftsForPremium() throws Exception {
		Activity calendar = StartApp.launch();
		SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(calendar);
		// With neither counter set, kind 1 and kind 2 are both open.
		assertFalse(AppUtils.isRestricted(calendar, 1));
		assertFalse(AppUtils.isRestricted(calendar, 2));

		// Kind 1 reads machine_database and kind 2 reads hall_database, and the limit falls at 10:
		// a count of 9 is still allowed, 10 is restricted.
		defaults.edit().putInt("machine_database", 9).putInt("hall_database", 10).commit();
		assertFalse(AppUtils.isRestricted(calendar, 1));
		assertTrue(AppUtils.isRestricted(calendar, 2));
		defaults.edit().putInt("machine_database", 10).commit();
		assertTrue(AppUtils.isRestricted(calendar, 1));

		// The start's own purchase re-check (BillingManager) finds the test's purchase.
		BillingClient.registerPurchaseForTest("premium_version");
		// A fresh launch is needed so its purchase check sees the registered purchase.
		Activity premium = StartApp.launch();
		assertFalse(AppUtils.isRestricted(premium, 1));
		assertFalse(AppUtils.isRestricted(premium, 2));
	}

	@Test
	public void startReplyIsReadBetweenTheMarkersWithItsQuietPeriods() throws Exception {
		CalendarView calendar = (CalendarView) StartApp.launch();
		SharedPreferences system = calendar.getSharedPreferences("system", 0);
		// Waits for the launch's own start reply, so the calls below are not mixed with it.
		waitFor(() -> system.contains("init_code"));
		// The baseline; the later counts are read relative to it.
		int shown = alerts().size();

		// Without the <html><head></head> and </html> markers the reply is ignored, so even
		// latest_version=999 adds no dialog.
		calendar.onStringResult(0, 0, "message=お知らせ,latest_version=999");
		assertEquals(shown, alerts().size());

		calendar.onStringResult(0, 0, "<html><head></head>latest_version=100,message=お知らせ,send_result=1</html>");
		// Only the text between the markers is stored as init_code.
		assertEquals("latest_version=100,message=お知らせ,send_result=1", system.getString("init_code", ""));
		// latest_version=100 is not newer than the app, so only the message dialog is added.
		assertEquals(shown + 1, alerts().size());
		assertEquals("お知らせ", message(alerts().get(shown)));
		alerts().get(shown).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// After OK, the same message stays quiet. Version 101 is newer, so exactly one dialog is
		// added: the update prompt.
		calendar.onStringResult(0, 0, "<html><head></head>message=お知らせ,latest_version=101</html>");
		assertEquals(shown + 2, alerts().size());
		assertEquals("最新バージョンが公開されています。アプリを更新しますか？", message(alerts().get(shown + 1)));
		alerts().get(shown + 1).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// After cancel on the prompt, version 101 shows nothing more.
		calendar.onStringResult(0, 0, "<html><head></head>latest_version=101</html>");
		assertEquals(shown + 2, alerts().size());
	}
}
