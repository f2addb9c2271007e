/*
 * Runs a Twitter OAuth sign-in inside a WebView and hands the outcome back to the calling
 * activity. onCreate first sets a canceled result, then builds the WebView and a Twitter client,
 * and starts RequestTokenTask. That task fetches a request token off the main thread and loads its
 * authorization page. When the page navigates to the callback URL, the WebViewClient passes the
 * oauth_verifier to AccessTokenTask, which exchanges it through the same Twitter instance, saves
 * the token and secret in the private "user" preferences and sets RESULT_OK. Any failure along the
 * way finishes the activity with the canceled result still in place.
 */
package jp.obrorex.pachibo;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TwitterActivation extends Activity {

	/**
	 * Shared by both tasks. The access-token exchange relies on the instance that fetched the
	 * request token, so the request task must finish before the callback can be handled.
	 */
	private Twitter twitter;
	private WebView webView;
	
	private final String consumerKey = "YOUR_TWITTER_CONSUMER_KEY";
	private final String consumerSecret = "YOUR_TWITTER_CONSUMER_SECRET";
	
	/**
	 * Assigned in onCreate before any page loads. Callback detection matches it as a prefix, so a
	 * callback followed by a query string still counts.
	 */
	private String callbackUrl;
	
	private WebChromeClient chromeClient = new WebChromeClient() {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			// The WebView reports progress from 0 to 100, but the window progress bar spans 0 to
			// 10000, so 50 percent becomes 5000.
			setProgress(newProgress * 100);
		}
	};
	
	private WebViewClient webViewClient = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true for the callback keeps the WebView from trying to load that address
			// itself.
			boolean isOverrided = true;
			// 指定されたURLが登録したコールバックの場合
			if (url != null && url.startsWith(callbackUrl)) {
				// getQueryParameter returns null when oauth_verifier is absent (キャンセル); AccessTokenTask
				// then asks for no token and the activity finishes.
				Uri uri = Uri.parse(url);
				// oauth_verifierの情報を取得
				String oauthVerifier = uri.getQueryParameter("oauth_verifier");
				// アクセストークンを取得
				new AccessTokenTask().execute(oauthVerifier);
			} else {
				isOverrided = super.shouldOverrideUrlLoading(view, url);
			}
			return isOverrided;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 認証のデフォルトの戻り値をキャンセルにセットする
		setResult(RESULT_CANCELED);
		
		// ページ読み込み中などの管理をするためにウィンドウ機能を設定
		requestWindowFeature(Window.FEATURE_PROGRESS);
		// Both window features must be requested before setContentView below, or the window
		// rejects them.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		// WebViewの設定
		webView = new WebView(this);
		// Keeps the WebView from storing passwords typed into the sign-in page.
		webView.getSettings().setSavePassword(false);	// パスワード保存をしない
		webView.setWebChromeClient(chromeClient);
		webView.setWebViewClient(webViewClient);
		setContentView(webView);
		
		// コールバックURLを取得
		callbackUrl = "https://twittercallback.com";

		// ConsumerKey, ConsumerSecretをセットしてTwitterオブジェクトを作成
		twitter = new TwitterFactory().getInstance();
		// The consumer credentials must be set before either token request is made.
		twitter.setOAuthConsumer(consumerKey, consumerSecret);

		// リクエストトークン取得
		new RequestTokenTask().execute();
	}
	
	/**
	 * リクエストトークンを取得するタスク
	 */
	public class RequestTokenTask extends AsyncTask<Void, Void, String> {

		/* (非 Javadoc)
		 * バックグランドで実行
		 */
		@Override
		protected String doInBackground(Void... params) {
			// Stays null when the token request fails or yields no token, and onPostExecute treats
			// null as a reason to finish.
			String url = null;
			try {
				// リクエストトークンを取得
				RequestToken requestToken = twitter.getOAuthRequestToken();
				if (requestToken != null) {
					// 認証用URL取得
					url = requestToken.getAuthorizationURL();
				}
			} catch (TwitterException e) {
				e.printStackTrace();
			}
			return url;
		}

		/* (非 Javadoc)
		 * バックグランド実行後の処理
		 */
		@Override
		protected void onPostExecute(String url) {
			super.onPostExecute(url);
			// プログレス表示をOFFに
			setProgressBarIndeterminateVisibility(false);

			// Without an authorization URL there is nothing to show, so the activity closes with
			// RESULT_CANCELED.
			if (url != null) {
				// 認証用画面を表示
				webView.loadUrl(url);
			} else {
				finish();
			}
		}

		/* (非 Javadoc)
		 * バックグランド実行前処理
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// プログレス表示をONにする
			setProgressBarIndeterminateVisibility(true);
		}
	}

	/**
	 * アクセストークンを取得するタスク
	 */
	public class AccessTokenTask extends AsyncTask<String, Void, AccessToken> {

		/* (非 Javadoc)
		 * バックグランドで実行
		 */
		@Override
		protected AccessToken doInBackground(String... params) {
			AccessToken accessToken = null;
			// params[0] is null when the callback carried no verifier: no token is asked for, and
			// onPostExecute finishes the activity.
			if (params != null && params[0] != null) {
				try {
					// アクセストークンを取得
					accessToken = twitter.getOAuthAccessToken(params[0]);
				} catch (TwitterException e) {
					e.printStackTrace();
				}
			}

			return accessToken;
		}

		/* (非 Javadoc)
		 * バッググランド実行後の処理
		 */
		@Override
		protected void onPostExecute(AccessToken accessToken) {
			super.onPostExecute(accessToken);
			// プログレス表示をOFFに
			setProgressBarIndeterminateVisibility(false);

			if (accessToken != null) {
				String token = accessToken.getToken();
				String secret = accessToken.getTokenSecret();
				
				// Written with commit, so the values reach storage before the activity finishes.
				// Readers must use the same "user" file and the same keys.
				SharedPreferences sharedpreferences = getSharedPreferences("user", MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedpreferences.edit();
				editor.putString("twitter_token", token);
				editor.putString("twitter_secret", secret);
				editor.commit();
				// Replaces the canceled default, but only when a token was actually obtained.
				setResult(RESULT_OK);
				finish();
			}
			finish();
		}

		/* (非 Javadoc)
		 * バッググランド実行前処理
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// プログレス表示をONに
			setProgressBarIndeterminateVisibility(true);
		}
	}
}
