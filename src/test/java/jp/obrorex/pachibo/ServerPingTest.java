/*
 * Checks the start ping against the stub AppServer, which is reset before each test. Each test
 * launches the app through StartApp and idles the main looper until the replies posted back have
 * shown their dialogs. alerts() collects the AlertDialogs in the order they were shown, so the
 * tests can read their messages and tap their buttons. The first test then reads the times stored
 * in the "user" preferences. The second counts the "first" and "start" requests after three
 * launches.
 */
package jp.obrorex.pachibo;

import static jp.obrorex.pachibo.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.AppServer;

/** J1's start ping: the server's message and a newer latest_version show their dialogs. */
@RunWith(RobolectricTestRunner.class)
public class ServerPingTest {

	@Before
	public void setUp() {
		AppServer.reset();
	}

	/** The AlertDialogs shown so far, oldest first. */
	static List<AlertDialog> alerts() {
		// ShadowDialog lists every dialog shown during the test in order; other dialog types are
		// skipped, so index 0 is the first alert shown.
		List<AlertDialog> list = new ArrayList<AlertDialog>();
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog) list.add((AlertDialog) d);
		return list;
	}

	static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void firstStartShowsTheServersMessageAndTheUpdatePrompt() throws Exception {
		AppServer.setMessage("新台入替のお知らせ");
		AppServer.setLatestVersion(101);
		Activity calendar = StartApp.launch();
		// Both dialogs come from replies posted back from background work, so the test idles until
		// two alerts exist instead of asserting right after launch.
		waitFor(() -> alerts().size() == 2);

		AppServer.Request first = AppServer.requests("first").get(0);
		assertEquals("1.0.0", first.params.get("ver"));
		// Only the "id" prefix of the device id is fixed here.
		assertTrue(first.params.get("did").startsWith("id"));
		// The server's message is shown before the update prompt.
		AlertDialog news = alerts().get(0), update = alerts().get(1);
		assertEquals("新台入替のお知らせ", message(news));
		assertEquals("最新バージョンが公開されています。アプリを更新しますか？", message(update));

		news.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		update.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs what the two clicks posted before the preferences are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(calendar.getSharedPreferences("user", 0).getLong("message_ok", 0) > 0);
		assertTrue(calendar.getSharedPreferences("user", 0).getLong("latest_cancel", 0) > 0);
	}

	@Test
	public void laterStartsPingStartAtMostEvery30Minutes() throws Exception {
		StartApp.launch();
		StartApp.launch();
		StartApp.launch();
		// Three launches produce one "first" request and one "start" request; the extra idle runs
		// any posted work before the counts are taken.
		waitFor(() -> AppServer.requests("start").size() >= 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, AppServer.requests("first").size());
		assertEquals(1, AppServer.requests("start").size());
	}
}
