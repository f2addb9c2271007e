/*
 * Builds a short post summarizing one play result and sends it with twitter4j's AsyncTwitter.
 * readIntentExtras fills the amounts, ids, tag and memo before the dialog is shown. onCreateDialog
 * creates the client, and when no token and secret are stored it starts the TwitterActivation
 * activity. The check boxes choose which optional lines updateView puts into statusText, and OK
 * hands that text to postStatus. The library's listener reports the outcome by sending 1 or 0 to
 * handler, which closes the dialog with a toast and reports the attempt to the app's server.
 */
package jp.obrorex.pachibo;
import androidx.fragment.app.DialogFragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import twitter4j.AsyncTwitter;
import twitter4j.AsyncTwitterFactory;
import twitter4j.Status;
import twitter4j.TwitterAdapter;
import twitter4j.TwitterException;
import twitter4j.TwitterListener;
import twitter4j.TwitterMethod;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TwitterDialog extends DialogFragment implements View.OnClickListener {
    Dialog dialog;
	int hallId;
	int machineId;
	int investment;
	int recovery;
	int profit;
	String memo;
	String tag;
	/**
	 * Text last built by updateView, and exactly what postStatus sends.
	 */
	String statusText;
	boolean hallChecked;
	boolean tagChecked;
	boolean memoChecked;
	Context context;
	
    /** Twitter **/
    private final String consumerKey = "YOUR_TWITTER_CONSUMER_KEY";
    private final String consumerSecret = "YOUR_TWITTER_CONSUMER_SECRET";
    /**
     * Created per dialog in onCreateDialog, so postStatus depends on that having run.
     */
    private AsyncTwitter twitter;
	private RequestToken requestToken;
	private Handler handler;
	
	public TwitterDialog(){
		// A Handler built without a Looper argument runs on the thread that constructed this
		// fragment, so results from the client's callbacks reach the dialog and toast on that
		// thread.
		handler = new Handler( ){
			@Override
			public void handleMessage(Message msg) {
				if( msg.what == 0 )
					dismissWithToast("ツイートに失敗しました。");
				if( msg.what == 1 )
					dismissWithToast("ツイートしました。");

		    	// Either outcome also posts a form to the app server's URL, with the device id and
		    	// app version as query parameters.
		    	String url = ServerUrls.getBaseUrl(context) + "?mode=twitter&did=" + AppUtils.getDeviceId(context)+"&ver="+ AppUtils.getAppVersion(context);
		    	HttpPoster.postForm( null, null, 0,0, url, "", null );

			}
		};
	}
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        SharedPreferences pref = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
		dialog = new Dialog( getActivity() );
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		context = getActivity();
		dialog.setContentView(R.layout.dialog_twitter);
		hallChecked = false;
		tagChecked = false;
		memoChecked = false;

        ((Button)dialog.findViewById(R.id.hall)).setOnClickListener(this);
        ((Button)dialog.findViewById(R.id.tag)).setOnClickListener(this);
        ((Button)dialog.findViewById(R.id.memo)).setOnClickListener(this);
        ((Button)dialog.findViewById(R.id.ok)).setOnClickListener(this);
        ((Button)dialog.findViewById(R.id.cancel)).setOnClickListener(this);
        

        updateView();
        twitter = new AsyncTwitterFactory().getInstance();
        twitter.addListener(twitterListener);
        twitter.setOAuthConsumer(consumerKey, consumerSecret);
        String token = pref.getString("twitter_token", null);
        String secret = pref.getString("twitter_secret", null);
        // Without both saved values, activation runs as a separate activity whose name is built
        // from this class's package. postStatus reads the keys again, so values saved in the
        // meantime are used.
        if( token == null || secret == null ){
    		Intent intent = new Intent( );
    		intent.setClassName( getActivity().getPackageName(), getClass().getPackage().getName() + ".TwitterActivation" );
    		startActivityForResult(intent, 0);
        }
        return dialog;
    }

    // リスナというかコールバック
    private final TwitterListener twitterListener = new TwitterAdapter() {
        @Override
        public void gotOAuthRequestToken(RequestToken token) {
			// 認証ページをブラウザで開く
            requestToken = token;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(requestToken.getAuthorizationURL()));
            startActivity(intent);
        }

        @Override
        public void gotOAuthAccessToken(AccessToken token) {
			// アクセストークンを保存して設定する
        	SharedPreferences pref = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = pref.edit();
			edit.putString("twitter_token", token.getToken());
			edit.putString("twitter_secret", token.getTokenSecret());
			edit.commit();
			// twitter_token and twitter_secret are the same keys that onCreateDialog and
			// postStatus check.
			twitter.setOAuthAccessToken(new AccessToken(token.getToken(), token.getTokenSecret()));
        }

        @Override
        public void updatedStatus(Status status) {
        	// AsyncTwitter may call these callbacks off the UI thread, so each only sends a
        	// message: 1 means posted and 0 means failed.
        	handler.sendEmptyMessage(1);
        }

        @Override
        public void onException(TwitterException e, TwitterMethod method) {
        	handler.sendEmptyMessage(0);
        }
    };
    /**
     * Rebuilds statusText from the fields and the current check boxes. The text is the machine
     * name, with the hall in brackets when hallChecked, then the amounts line, then the tag and
     * memo lines when checked, and finally the hashtag. With machine A and hall B checked, the
     * first line reads A[B].
     */
    void updateView(){
    	StringBuffer sb = new StringBuffer();
		SharedPreferences pref = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
		String machineName = pref.getString("machine"+machineId+"_name", "");
		String hallName = pref.getString("hall"+hallId+"_name", "");
		if( hallChecked )
			sb.append( machineName + "[" + hallName + "]\n" );
		else
			sb.append( machineName + "\n" );
		sb.append("投資 " + GameResult.formatAmount( investment, false) + " 回収 " + GameResult.formatAmount( recovery, false) + " 収益"+ GameResult.formatAmount(profit, true) + "\n" );
		if( tagChecked )
			sb.append(tag + "\n");
		if( memoChecked )
			sb.append(memo + "\n");
		sb.append("#ぱち簿");
		statusText = sb.toString();
    	((TextView)dialog.findViewById(R.id.text)).setText( statusText );
    	((ImageView)dialog.findViewById(R.id.hall_checkbox)).setImageResource( hallChecked ? R.drawable.check_box1:R.drawable.check_box0 );
    	((ImageView)dialog.findViewById(R.id.tag_checkbox)).setImageResource( tagChecked? R.drawable.check_box1:R.drawable.check_box0 );
    	((ImageView)dialog.findViewById(R.id.memo_checkbox)).setImageResource( memoChecked? R.drawable.check_box1:R.drawable.check_box0 );
    }

	/**
	 * dialog is set to null after dismissing, so later calls do nothing.
	 */
	public void dismissWithToast( String msg ) {
		if( dialog == null )
			return;
		dialog.dismiss();
		AppUtils.showShortToast(getActivity(), msg );
		dialog = null;
	}
	/**
	 * Must run before the dialog is shown, because onCreateDialog renders these values through
	 * updateView.
	 */
	public void readIntentExtras( Intent i ){
		investment = i.getIntExtra("invest", 0);
		recovery = i.getIntExtra("recovery", 0);
		// For example, 10000 invested and 25000 recovered give a profit of 15000.
		profit = recovery-investment;
		machineId = i.getIntExtra("machine", 0);
		hallId = i.getIntExtra("hall", 0);
		tag = i.getStringExtra("tag");
		memo = i.getStringExtra("memo");
		
	}
    void postStatus(){
    	//ツイートする
		SharedPreferences pref = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
        // Without both stored values nothing is sent and the dialog stays open.
        String accessToken = pref.getString("twitter_token", null);
        String tokenSecret = pref.getString("twitter_secret", null);
        // 認証時に取得したAccessTokenを使って本家にツイート
        if (accessToken != null && tokenSecret != null) {
                try {
                        twitter.setOAuthAccessToken(new AccessToken(accessToken, tokenSecret));
                        // updateStatus only queues the request, and its outcome arrives at
                        // twitterListener. The catch covers only errors thrown while starting the
                        // request.
                        twitter.updateStatus(statusText);
                        // ツイートはトーストで結果を通知
                } catch (Exception e) {
                        // twitter4j関連の代表的な実行時例外が発生した場合
            			dismissWithToast("ツイートに失敗しました。");
                }
        	}
    }
	@Override
	public void onClick(View v) {
		// Each toggle only flips a flag, and the updateView call below redraws the text and the
		// check images.
		if( v.getId()== R.id.hall )
			hallChecked = !hallChecked;
		if( v.getId()== R.id.tag )
			tagChecked = !tagChecked;
		if( v.getId()== R.id.memo )
			memoChecked = !memoChecked;
		if( v.getId()== R.id.cancel )
			dismiss();
		// OK does not close the dialog. It closes when the post result reaches the handler, or at
		// once when the post cannot start, and then there is no view to update.
		if( v.getId()== R.id.ok )
			postStatus();
		if( dialog != null )
			updateView();
		AppUtils.vibrate2( getActivity() );
	}

}
