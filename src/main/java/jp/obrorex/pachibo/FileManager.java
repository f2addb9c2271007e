package jp.obrorex.pachibo;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Dropbox sign-in (Setting "Dropboxログイン", extra mode 6): shows the Dropbox authorization page in a
 * WebView, catches the redirect to the app's redirect URI carrying the access token and stores it
 * in the "user" preferences under "dropbox".
 */
public class FileManager extends Activity {

	private WebView webView;

	private final String appKey = "YOUR_DROPBOX_APP_KEY";

	private String callbackUrl;

	private WebViewClient webViewClient = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// The callback URL is consumed here and never loaded.
			if (url != null && url.startsWith(callbackUrl)) {
				// The token comes in the fragment: #access_token=...&token_type=bearer&uid=...
				// A refusal (#error=access_denied) carries none, and nothing is stored.
				Uri uri = Uri.parse(callbackUrl + "?" + Uri.parse(url).getEncodedFragment());
				String token = uri.getQueryParameter("access_token");
				if (token != null) {
					getSharedPreferences("user", MODE_PRIVATE).edit().putString("dropbox", token).commit();
				}
				finish();
				return true;
			}
			return super.shouldOverrideUrlLoading(view, url);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// WebViewの設定
		webView = new WebView(this);
		webView.getSettings().setSavePassword(false);	// パスワード保存をしない
		webView.setWebViewClient(webViewClient);
		setContentView(webView);

		// コールバックURLを取得
		callbackUrl = "https://dropboxcallback.com";

		// 認証用画面を表示 (OAuth 2 token flow)
		webView.loadUrl(getString(R.string.dropbox_url) + "oauth2/authorize?response_type=token&client_id=" + appKey
				+ "&redirect_uri=" + Uri.encode(callbackUrl));
	}
}
