/*
 * Drives the Twitter sign-in and posting flows under Robolectric against the stubserver servers.
 * writeTodaysResult seeds one play result for today in the user preferences. answerInWebView reads
 * the authorize page that TwitterActivation's WebView loaded, posts its form with the chosen
 * button over HTTP, and hands the redirect back to the WebView's client. The first test signs in
 * from settings, cancelling once and then allowing, then tweets from the calendar's record menu.
 * It checks the composed text, the posted status and exactly one "twitter" ping. The second test
 * covers a missing token and a token the server refuses.
 */
package jp.obrorex.pachibo;

import static jp.obrorex.pachibo.StartApp.shown;
import static jp.obrorex.pachibo.StartApp.user;
import static jp.obrorex.pachibo.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.AppServer;
import stubserver.TwitterServer;

@RunWith(RobolectricTestRunner.class)
public class TwitterTest {

	/** A result for today: hall 1 / machine 1, invested 20000, recovered 31000, memo "朝一". */
	static void writeTodaysResult() {
		Calendar now = Calendar.getInstance();
		// Zero-padded year, month and day, with Calendar's zero-based month shifted up by one to
		// match the app's record keys.
		String p = String.format("item%d%02d%02d_", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
		// Record index 0 of count 1 is a type-1 result on hall 1 and machine 1, both named here;
		// commit() writes synchronously, so the app sees the record at launch.
		user().edit().putString("hall1_name", "駅前ホール").putString("machine1_name", "CR海物語")
				.putInt(p + "count", 1).putInt(p + "0_type", 1).putInt(p + "0_hall_id", 1).putInt(p + "0_machine_id", 1)
				.putInt(p + "0_invest", 20000).putInt(p + "0_recovery", 31000).putString(p + "0_memo", "朝一").commit();
	}

	/** Presses a button ("allow" or "cancel") on the stand-in's authorize page as a browser would and hands the redirect to the WebView's client. */
	static void answerInWebView(Activity activation, String button) throws Exception {
		// The WebView is expected to be the activity's first content child.
		WebView webView = (WebView) ((ViewGroup) activation.findViewById(android.R.id.content)).getChildAt(0);
		// The page is fetched only after the activity has started loading a URL.
		waitFor(() -> shadowOf(webView).getLastLoadedUrl() != null);
		// The "\\A" delimiter makes the whole response a single token.
		String page = new Scanner(new URL(shadowOf(webView).getLastLoadedUrl()).openStream(), "UTF-8").useDelimiter("\\A").next();
		Matcher action = Pattern.compile("<form[^>]*action=\"([^\"]+)\"").matcher(page);
		Matcher token = Pattern.compile("name=\"oauth_token\" value=\"([^\"]+)\"").matcher(page);
		// The form action, the token field and the allow button must all be present before
		// posting.
		assertTrue(action.find() && token.find() && page.contains("id=\"allow\""));
		// The action is resolved against the page URL, so a relative path also works.
		HttpURLConnection c = (HttpURLConnection) new URL(new URL(shadowOf(webView).getLastLoadedUrl()), action.group(1)).openConnection();
		// The redirect is not followed: its Location is the callback the app must intercept
		// itself.
		c.setInstanceFollowRedirects(false);
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			// The body imitates a browser submit: the token plus the pressed button's name set to
			// 1.
			out.write(("oauth_token=" + URLEncoder.encode(token.group(1), "UTF-8") + "&" + button + "=1").getBytes("UTF-8"));
		}
		assertEquals(302, c.getResponseCode());
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, c.getHeaderField("Location"));
		// Returning only after the activity finishes ensures the token preferences are settled
		// before the caller checks them.
		waitFor(activation::isFinishing);
	}

	/** J22: Settings → Twitterログイン signs in; the record menu's "Twitterでつぶやく" then posts the result. */
	@Test
	public void logInFromSettingsAndTweetFromRecordMenu() throws Exception {
		writeTodaysResult();
		FragmentActivity calendar = (FragmentActivity) StartApp.launch();

		Setting setting = SettingTest.openSettings(calendar);
		// キャンセル closes the sign-in screen and stores no token.
		SettingTest.tapRow(setting, "twitter");
		answerInWebView(Robolectric.buildActivity(TwitterActivation.class, shadowOf(setting).getNextStartedActivity()).setup().get(), "cancel");
		assertNull(user().getString("twitter_token", null));
		SettingTest.tapRow(setting, "twitter");
		// A second tap must start TwitterActivation again after the cancel.
		Intent started = shadowOf(setting).getNextStartedActivity();
		assertEquals(TwitterActivation.class.getName(), started.getComponent().getClassName());
		answerInWebView(Robolectric.buildActivity(TwitterActivation.class, started).setup().get(), "allow");
		// The stored token must be one the server issued.
		assertTrue(TwitterServer.accessTokens().contains(user().getString("twitter_token", null)));
		assertNotNull(user().getString("twitter_secret", null));

		ListView records = calendar.findViewById(R.id.list);
		records.getChildAt(0).performLongClick();
		// Position 2 of the long-click menu opens the tweet dialog.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
		TwitterDialog tweet = shown(calendar, TwitterDialog.class);
		Dialog d = tweet.getDialog();
		// The hall and memo toggles add the hall name and the memo to the text.
		d.findViewById(R.id.hall).performClick();
		d.findViewById(R.id.memo).performClick();
		String text = ((TextView) d.findViewById(R.id.text)).getText().toString();
		// Profit is 31000 − 20000 = 11000, formatted with its sign.
		assertEquals("CR海物語[駅前ホール]\n投資 " + GameResult.formatAmount(20000, false) + " 回収 " + GameResult.formatAmount(31000, false)
				+ " 収益" + GameResult.formatAmount(11000, true) + "\n朝一\n#ぱち簿", text);
		// With a token stored, composing starts no sign-in activity.
		assertEquals(null, shadowOf(calendar).getNextStartedActivity());
		int pings = AppServer.requests("twitter").size();
		d.findViewById(R.id.ok).performClick();
		// Posting is asynchronous, so the test waits for the success toast.
		waitFor(() -> "ツイートしました。".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(TwitterServer.statuses().contains(text));
		assertTrue(!d.isShowing());
		waitFor(() -> AppServer.requests("twitter").size() > pings);
		// The pause lets any duplicate ping arrive, so exactly one per tweet is proven.
		Thread.sleep(500);
		assertEquals(pings + 1, AppServer.requests("twitter").size());
	}

	/** From GameResult: without a token the dialog starts TwitterActivation and stays; a token the server refuses gives the failure toast. */
	@Test
	public void tweetWithoutOrWithBadToken() throws Exception {
		writeTodaysResult();
		Activity calendar = StartApp.launch();
		ListView records = calendar.findViewById(R.id.list);
		records.performItemClick(records.getChildAt(0), 0, 0);
		FragmentActivity result = Robolectric.buildActivity(GameResult.class, shadowOf(calendar).getNextStartedActivity()).setup().get();
		result.findViewById(R.id.twitter).performClick();
		Dialog d = shown(result, TwitterDialog.class).getDialog();
		// Without a token the dialog starts sign-in but stays open.
		assertEquals(TwitterActivation.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());
		assertTrue(d.isShowing());

		// The server has never issued these credentials.
		user().edit().putString("twitter_token", "revoked").putString("twitter_secret", "revoked").commit();
		int posted = TwitterServer.statuses().size();
		d.findViewById(R.id.ok).performClick();
		waitFor(() -> "ツイートに失敗しました。".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(!d.isShowing());
		// A failed post leaves the server's status list unchanged.
		assertEquals(posted, TwitterServer.statuses().size());
	}
}
