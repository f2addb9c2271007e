package jp.obrorex.pachibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.DropboxServer;

@RunWith(RobolectricTestRunner.class)
public class DropboxTest {

	/** Calendar → 設定 → "Dropboxログイン": the FileManager started, with the page its WebView loads. */
	static Activity openSignIn() throws Exception {
		Activity calendar = StartApp.launch();
		Setting setting = SettingTest.openSettings(calendar);
		SettingTest.tapRow(setting, "dropbox");
		Intent started = shadowOf(setting).getNextStartedActivity();
		assertEquals(FileManager.class.getName(), started.getComponent().getClassName());
		assertEquals(6, started.getIntExtra("mode", 0));
		return Robolectric.buildActivity(FileManager.class, started).setup().get();
	}

	/** Follows the link with this id on the page the WebView loaded, as a browser would, and hands the redirect to its client. */
	static void click(Activity fileManager, String id) throws Exception {
		WebView webView = (WebView) ((ViewGroup) fileManager.findViewById(android.R.id.content)).getChildAt(0);
		URL pageUrl = new URL(shadowOf(webView).getLastLoadedUrl());
		String page = new Scanner(pageUrl.openStream(), "UTF-8").useDelimiter("\\A").next();
		Matcher link = Pattern.compile("id=\"" + id + "\" href=\"([^\"]+)\"").matcher(page);
		assertTrue(link.find());
		HttpURLConnection c = (HttpURLConnection) new URL(pageUrl, link.group(1).replace("&amp;", "&")).openConnection();
		c.setInstanceFollowRedirects(false);
		assertEquals(302, c.getResponseCode());
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, c.getHeaderField("Location")));
	}

	/** J23: Settings → Dropboxログイン, 許可 on the sign-in page: the token is stored under "user" dropbox. */
	@Test
	public void signInStoresTheToken() throws Exception {
		Activity fileManager = openSignIn();
		click(fileManager, "allow");
		assertTrue(fileManager.isFinishing());
		String token = fileManager.getSharedPreferences("user", 0).getString("dropbox", null);
		assertTrue(DropboxServer.isIssued(token));
	}

	/** Signing in again clears the stored token first; キャンセル then leaves none. */
	@Test
	public void cancelLeavesNoToken() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("user", 0).edit().putString("dropbox", "old").commit();
		Activity fileManager = openSignIn();
		click(fileManager, "cancel");
		assertTrue(fileManager.isFinishing());
		assertNull(fileManager.getSharedPreferences("user", 0).getString("dropbox", null));
	}
}
