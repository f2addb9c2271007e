/*
 * An activity lets the user pick a hall from server searches and returns the chosen hall's id to
 * the activity that started it. Searches come from three pager pages: a location fix, a typed
 * keyword, or a prefecture and city picked in two dialogs. A "nearby" search around a given hall
 * is also available. Each search posts to the search URL, and the reply comes back through
 * onStringResult, which parses it into halls and refreshes the list. searchTitle is set when a
 * search starts and read when its reply arrives, and the city names per prefecture are fetched
 * once and kept in the "user" preferences, where the dialogs and the tab buttons read them by
 * index.
 */
package jp.obrorex.pachibo;
import androidx.fragment.app.FragmentActivity;
import androidx.core.content.ContextCompat;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;


/**
 * The activity is its own listener for list rows, tab buttons, location updates and HTTP replies,
 * so all those callbacks share the fields below.
 */
public class HallServer extends FragmentActivity implements AdapterView.OnItemClickListener, View.OnClickListener, LocationListener, HttpPoster.HttpCallback
{
	/**
	 * Backing list of HallListAdapter; parseHallList clears and refills it in place, so the
	 * adapter sees the new rows after notifyDataSetChanged.
	 */
	public List<Hall> halls = new ArrayList<Hall>();
	/**
	 * Set when a search starts and read in onStringResult when the reply arrives, so the label
	 * shown comes from the latest search started.
	 */
	String searchTitle;
	/**
	 * Spinner shown while waiting for a location fix; onLocationChanged dismisses it on the first
	 * fix.
	 */
	ProgressDialog progressDialog = null;
	int tab = 0;
	private LocationManager locationManager;
	boolean locationReceived = false;	// 位置情報を受信済みか
	/**
	 * prefecture is 1-based, and 0 means none chosen. city is a position in that prefecture's
	 * stored city list.
	 */
	int prefecture,city;	// 選択中の都道府県と市区町村
	int resultCode;
	Context activity;
	boolean restricted;
	/**
	 * Kept as fields so the row listeners inside each dialog can dismiss the dialog that holds
	 * them.
	 */
	AlertDialog prefectureDialog, cityDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// Same "user" store that saveCityList writes and the dialogs read.
		final SharedPreferences settings = getSharedPreferences("user",MODE_PRIVATE);
		// Held as a Context so inner adapters and listeners can reach this activity.
		activity = this;
		super.onCreate(savedInstanceState);

		requestWindowFeature( Window.FEATURE_NO_TITLE );
		setContentView(R.layout.activity_hall_server);

		// 制限があるか
		restricted = AppUtils.isRestricted(this, 2);

		// GPS制御
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

		// 初期化
		prefecture = settings.getInt("prefecture",0);
		city = settings.getInt("city",0);
		// Extras: "mode" equal to "near" starts a nearby search at once around hall_id /
		// hall_name.
		Intent intent = getIntent();
		resultCode = intent.getIntExtra("result", 0);
		String mode = intent.getStringExtra("mode");
		int hallId = intent.getIntExtra("hall_id", 0);
		String hallName = intent.getStringExtra("hall_name");

		// 市区町村リストを受け取ってなければ受け取る
		int cityVersion = settings.getInt("city_version",0);
		// city_version is written only after all 47 records parse, so a failed fetch leaves 0 and
		// the fetch repeats on the next start.
		if( cityVersion == 0 )
			fetchCityList();

		// 必要な情報を受け取って検索
		if( mode.equals("near") )
			searchNearby( hallId, hallName );

		// リスト初期化
        ListView listHall = (ListView)findViewById(R.id.list);
        // The adapter wraps the same halls list that parseHallList fills.
        HallListAdapter adapter = new HallListAdapter(activity,0,halls);
		listHall.setSelector(new ColorDrawable(Color.TRANSPARENT));
		listHall.setScrollingCacheEnabled(false);
        listHall.setAdapter(adapter);
		listHall.setOnItemClickListener(this);
		listHall.setDividerHeight(0);

		// ボタンにリスナー
		int buttons[] = {R.id.tab0,R.id.tab1,R.id.tab2};
		for( int buttonIndex=0; buttonIndex<buttons.length;buttonIndex++ )
		{
			Button button = (Button) findViewById(buttons[buttonIndex]);
			button.setOnClickListener(this);
		}
		tab = 0;

		// ページャ
		ViewPager viewpager = (ViewPager)findViewById(R.id.viewpager);
		TabPagerAdapter tabPagerAdapter = new TabPagerAdapter(this);
		viewpager.setAdapter(tabPagerAdapter);
		// Keeps tab in step with swipes as well as with the tab buttons.
		viewpager.setOnPageChangeListener( new ViewPager.SimpleOnPageChangeListener()
		{
			@Override
			public void onPageScrollStateChanged(int state)
			{
				// Only when the pager is idle or settling is the current page copied into tab and
				// the tab buttons redrawn.
				if( state==ViewPager.SCROLL_STATE_IDLE||state==ViewPager.SCROLL_STATE_SETTLING ){
					ViewPager v = (ViewPager)findViewById(R.id.viewpager);
					tab = v.getCurrentItem();
					updateTabs();
				}

			}
		});
		// Page 0 may not exist yet, in which case updateGpsStatus returns early, and
		// instantiateItem calls it again once the page is built.
		updateGpsStatus();
		// 当点色で配色
		findViewById(R.id.title_bg).setBackgroundColor(ColorPalette.getColorForSlot(this,0));
		((TextView)findViewById(R.id.title)).setTextColor(ColorPalette.getColorForSlot(this,2));
		findViewById(R.id.list).setBackgroundColor(ColorPalette.getColorForSlot(this,1));
		findViewById(R.id.info).setBackgroundColor(ColorPalette.getColorForSlot(this,4));
		findViewById(R.id.tab).setBackgroundColor(ColorPalette.getColorForSlot(this,5));
	}

	// 位置情報の取得開始
	public void startLocationSearch()
	{
		if( locationManager==null )
			return;
		// GPSが取得出来る状態になっているかチェック
		if( !locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER )
		 && !locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER ) )
		{
			// 設定画面へ移動
			Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			// With both providers off, no search starts and the user goes to the system location
			// settings. Coming back runs onResume, which only refreshes page 0's text.
			startActivity(intent);
		}
		else
		{
			searchTitle = "周囲の検索";
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(true);
			progressDialog.setMessage("計測中");
			progressDialog.show();
			// The network provider is preferred when enabled. The arguments 0, 0 ask for updates
			// with no minimum time or distance, and the request stays registered until
			// onLocationChanged sees a second fix or onPause removes it.
			if( locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER ) ){
				locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 0, 0, this);
			}else{
				locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 0, 0, this);
			}
			// Cleared so that the next fix is treated as the first one and sent to the server.
			locationReceived = false;
		}
	}

	/**
	 * One row of a search result, filled by parseHallList.
	 */
	class Hall
	{
		int id;
		String name;
		String address;
	}
	/**
	 * requestCode 2 is the one fetchCityList uses; every other request of this activity passes 0
	 * and is read as a hall list. With searchTitle "周囲の検索" and 5 hits, the label becomes "周囲の検索
	 * 5件".
	 */
	@Override
	public void onStringResult(int requestCode ,int tag, String response)
	{
		TextView textInfo = (TextView)findViewById(R.id.info);
		int hits;
		if( requestCode==2 ){
			// 市区町村リスト
			saveCityList( response );
		}else{
			// それ以外
			hits = parseHallList( response );
			textInfo.setText( searchTitle + " " + hits + "件");
		}
	}

	@Override
	public void onBytesResult(int requestCode ,int tag, byte[] response) {

	}

	/**
	 * Returns the number of halls added. It returns 0 when a marker is missing, when the result is
	 * Error, or when the result is neither Error nor Success.
	 */
	public int parseHallList( String text )
	{
		halls.clear();
		// The list is told at once, so a reply that ends below without halls leaves it empty too.
		((HallListAdapter)((ListView)findViewById(R.id.list)).getAdapter()).notifyDataSetChanged();
		// </head>と</html>に囲まれた場所が本文
		int begin = text.indexOf("</head>");
		int end = text.indexOf("</html>");
		if( begin==-1||end==-1 )
			return 0;
		// begin+7 skips the seven characters of "</head>" itself. If "</head>" starts at index 12,
		// the body starts at 19 and stops just before "</html>".
		String response = text.substring(begin+7,end);
		ServerUrls.ResponseReader reader = new ServerUrls.ResponseReader(response);

		// 結果
		String result = reader.nextField();
		// On Error, the next field is the message shown to the user, and the list stays empty.
		if( result.equals("Error") )
		{
			String errorString = reader.nextField();
			AppUtils.showErrorDialog(this, errorString);

			return 0;
		}
		if( result.equals("Success") )
		{
			String dataCount = reader.nextField();
			// The count must be numeric here; parseInt throws NumberFormatException otherwise,
			// while ids below go through parseIntSafe.
			int count = Integer.parseInt(dataCount);
			// ホール一覧
			for( int i=0; i<count; i++ )
			{
				// Each hall takes four fields: id, one skipped field, name and address. A count of
				// 2 therefore reads eight fields after the count.
				Hall hall = new Hall();
				String hallId = reader.nextField();
				hall.id = parseIntSafe(hallId);
				reader.nextField();
				hall.name = reader.nextField();
				hall.address = reader.nextField();
                halls.add(hall);
			}
            ListView listHalls = (ListView)findViewById(R.id.list);
			// 画面更新
            HallListAdapter adapter = (HallListAdapter)listHalls.getAdapter();
			adapter.notifyDataSetChanged();
			// Scrolls back to the first row for the new result.
			listHalls.setSelection(0);
            return count;
		}
		return 0;
	}

	/*
	 * リスト
	 */
	class HallListAdapter extends ArrayAdapter<Hall>
	{
        private LayoutInflater inflater;
        public HallListAdapter( Context context, int textViewResourceId, List<Hall> objects )
        {
            super( context, textViewResourceId, objects );
            inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        }
		/**
		 * Reads halls directly by position, the same list given to super.
		 */
		@Override
        public View getView( int position, View convertView, ViewGroup parent )
        {
            View view = convertView;
            if( null == view )
                view = inflater.inflate( R.layout.list_cell_hall, null );
			final Hall hall = halls.get(position);

			// 制限中は灰色
			TextView textName = (TextView) view.findViewById(R.id.name);
			// Restricted mode draws names grey; onItemClick then offers an upgrade instead of
			// returning the hall.
			textName.setTextColor(restricted ? 0xFF808080 : 0xFFFFFFFF);
			textName.setText(hall.name);

			// アドレス
			TextView textAddress = (TextView) view.findViewById(R.id.address);
			textAddress.setText(hall.address);

			// 周辺ボタン
			final Button buttonNear = (Button) view.findViewById(R.id.near);
			// The row position is stored as the tag so the click handler finds its hall. Recycled
			// views get their new position on each getView.
			buttonNear.setTag(position);
			buttonNear.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int row = (Integer) v.getTag();
					Hall hall = halls.get(row);
					// The tapped row's hall becomes the centre of a new nearby search, whose reply
					// replaces the list.
					searchNearby(hall.id, hall.name);
					AppUtils.vibrate2(activity);
				}
			});
			return view;
		}
	}

	/*
	 * おのおのの状態に応じてGPSステータス再表示
	 */
	protected void updateGpsStatus()
	{
		// ページャ
		ViewPager viewPager = (ViewPager)findViewById(R.id.viewpager);
		// Page 0 is found by the Integer tag set in instantiateItem; findViewWithTag compares with
		// equals, so 0 matches.
		LinearLayout view = (LinearLayout)viewPager.findViewWithTag(0);
		if( view==null )
			return;

		Button button = (Button)view.findViewById(R.id.gps);
		TextView text = (TextView)view.findViewById(R.id.text);

		// Either label leads through checkLocationPermission to startLocationSearch, which opens
		// the settings when both providers are off.
		if( locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
				locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			button.setText("測定");
			text.setText("");
		} else{
			button.setText("設定");
			text.setText("位置情報へのアクセスがオフになっています。\n設定からオンにしてください。\n(GPSはバッテリー消費が激しいのでwifi位置情報だけONにすることを推奨します)");
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// When restricted, no hall is returned. Choosing upgrade finishes with the extra "upgrade"
		// set to true and RESULT_OK.
		if( restricted ){
			// 制限中はアップグレードを促す
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle("");
			dialog.setMessage("データベースの使用に制限がかかっています。プレミアムバージョンへのアップグレードが必要です。");
			dialog.setNegativeButton("キャンセル",null);
			dialog.setPositiveButton("アップグレード", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putBoolean("upgrade", true);
					intent.putExtras(bundle);
					setResult(RESULT_OK, intent);
					finish();
				}
			});
			dialog.create().show();
		}else{
			Hall hall = halls.get(position);
			HallLocal.registerHall(this, hall.id, hall.name, hall.address);
			// Posts the choice with null where the searches pass this activity, and with the hall
			// name as the body.
			HttpPoster.postForm(null, null, 0,0,ServerUrls.getSearchUrl(this)
					+"?mode=hall&id="+hall.id+"&did="+AppUtils.getDeviceId(this)+"&ver="+AppUtils.getAppVersion(this)
				,"",hall.name);
			// 選択したホールを返す
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putInt("hall", hall.id);
			intent.putExtras(bundle);
			setResult(RESULT_OK, intent);
			// ホールデータベースの利用回数
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			int count = preferences.getInt("hall_database", 0);
			preferences.edit().putInt("hall_database", count+1).commit();
			finish();
		}
	}

	@Override
	protected void onPause()
	{
		// Stops any pending location request on leaving. onResume does not restart it, so an
		// interrupted search needs another tap.
		if( locationManager!=null )
			locationManager.removeUpdates(this);
		super.onPause();
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		// onResumeでは継続的なlocationManager.requestLocationUpdatesは行わない
		updateGpsStatus();	// 状態だけ更新
	}

	/**
	 * The reply holds one unused field, then a version record, then one record per prefecture, 47
	 * in all.
	 */
	void saveCityList( String text )
	{
		SharedPreferences settings = getSharedPreferences("user",MODE_PRIVATE);
		// </head>と</html>に囲まれた場所が本文
		int begin = text.indexOf("</head>");
		int end = text.indexOf("</html>");
		if( begin==-1||end==-1 )
			return;
		// 成功と判断して続ける
		String response = text.substring(begin+7,end);
		ServerUrls.ResponseReader reader = new ServerUrls.ResponseReader(response);
		// 先頭は未使用
		reader.nextField();
		try {
			int version = Integer.parseInt(reader.nextRecord());	// 全体のバージョン
			// 47都道府県
			for (int i = 0; i < 47; i++)
			{
				String cityList = reader.nextRecord();
				// i=0 gives key "city01" and i=46 gives "city47". These are the keys getCityName
				// and showCityDialog read with prefecture numbers 1 to 47.
				settings.edit().putString(String.format("city%02d", i + 1), cityList).commit();
			}
			settings.edit().putInt("city_version",version).commit();
		}catch( Exception e ){
			// On any failure, records already written stay, but city_version is not written, so
			// the list is fetched again later.
			;	// 無視
		}
	}

	@Override
	public void onStatusChanged(String s, int i, Bundle bundle) {

	}

	@Override
	public void onProviderEnabled(String s) {

	}

	@Override
	public void onProviderDisabled(String s) {

	}

	/**
	 * On the first fix, the spinner is dismissed, "lat,lng" is posted as the body, and the flag is
	 * set. A fix arriving while the flag is set removes updates, clears the flag and posts
	 * nothing. For example, 35.6 and 139.7 give the body "35.6,139.7".
	 */
	@Override
	public void onLocationChanged(Location location) {
		if( locationReceived ){
			locationManager.removeUpdates(this);
			locationReceived = false;
			return;
		}else{
			if( progressDialog!=null )
				progressDialog.dismiss();
			String latitude = String.valueOf(location.getLatitude());
			String longitude = String.valueOf(location.getLongitude());
			HttpPoster.postForm(this, this,0,0,ServerUrls.getSearchUrl(this)
					+"?mode=gps&id=0&did="+AppUtils.getDeviceId(this)+"&ver="+AppUtils.getAppVersion(this)
				,"検索中",latitude+","+longitude);
			locationReceived = true;
		}
	}
	/**
	 * Builds three pages on demand and tags each with its position, so other methods can find
	 * pages 0 and 2 by tag.
	 */
	class TabPagerAdapter extends PagerAdapter implements View.OnClickListener
	{
        private LayoutInflater inflater;
        public TabPagerAdapter( Activity activity )
        {
            inflater = (LayoutInflater)activity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        }

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			((ViewPager)container).removeView((View)object);
		}

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			LinearLayout v=null;
			// Position 0 is the location page, 1 the keyword page and 2 the address page. Each
			// layout holds only some of the buttons, so every lookup is null-checked.
			if( position==0 ){
				v = (LinearLayout)inflater.inflate(R.layout.view_gps,null);
			}
			if( position==1 ){
				v = (LinearLayout)inflater.inflate(R.layout.view_search,null);
			}
			if( position==2 ){
				v = (LinearLayout)inflater.inflate(R.layout.view_address,null);
			}
			v.setTag(position);	// 後で更新するため
			v.setBackgroundColor(ColorPalette.getColorForSlot(activity,1));
			container.addView(v);
			// ボタンにリスナー
			Button buttonGps = (Button)v.findViewById(R.id.gps);
			if( buttonGps!=null )
				buttonGps.setOnClickListener(this);
			Button buttonSearch = (Button)v.findViewById(R.id.search);
			if( buttonSearch!=null )
				buttonSearch.setOnClickListener(this);
			Button buttonPrefecture = (Button)v.findViewById(R.id.prefecture);
			if( buttonPrefecture!=null )
			{
				buttonPrefecture.setOnClickListener(this);
				// prefecture 13 reads prefectureNames[12]; 0 keeps the placeholder label.
				buttonPrefecture.setText(prefecture!=0 ? ServerUrls.prefectureNames[prefecture-1] : "都道府県");
			}
			Button buttonCity = (Button)v.findViewById(R.id.city);
			if( buttonCity!=null )
			{
				buttonCity.setOnClickListener(this);
				buttonCity.setText(prefecture!=0 ? getCityName(prefecture, city):"市区町村・町名");
			}

			// Refreshed here because page 0 may be created after onCreate's own call.
			updateGpsStatus();
			return v;
		}

		@Override
		public boolean isViewFromObject(View v, Object object) {
			return v.equals(object);
		} 

		@Override
		public void onClick(View v)
		{
			// Handles buttons on every page. The city button with no prefecture opens the
			// prefecture dialog, and that dialog then opens the city dialog.
			if( v.getId()==R.id.gps ){
				// GPS関連
				checkLocationPermission();
			}
			if( v.getId()==R.id.search ){
				// 検索
				searchHalls();
			}
			if( v.getId()==R.id.prefecture ){
				// 都道府県
				showPrefectureDialog();
			}
			if( v.getId()==R.id.city ){
				// 市区町村
				if( prefecture==0 )
					showPrefectureDialog();
				else
					showCityDialog( prefecture );
			}
			AppUtils.vibrate2( activity );

		}
	}

	/**
	 * Moves the pager to tab, then highlights the matching button and greys the other two. Buttons
	 * and the pager listener both call it.
	 */
	public void updateTabs()
	{
		ViewPager viewPager = (ViewPager)findViewById(R.id.viewpager);
		viewPager.setCurrentItem(tab);

		((Button) findViewById(R.id.tab0)).setBackgroundResource( tab ==0 ? R.drawable.tab :R.drawable.tab_off);
		((Button) findViewById(R.id.tab0)).setTextColor( tab ==0 ? 0xFFFFFFFF : 0xFF808080);
		((Button) findViewById(R.id.tab1)).setBackgroundResource( tab ==1 ? R.drawable.tab :R.drawable.tab_off);
		((Button) findViewById(R.id.tab1)).setTextColor( tab ==1 ? 0xFFFFFFFF : 0xFF808080);
		((Button) findViewById(R.id.tab2)).setBackgroundResource( tab ==2 ? R.drawable.tab :R.drawable.tab_off);
		((Button) findViewById(R.id.tab2)).setTextColor( tab ==2 ? 0xFFFFFFFF : 0xFF808080);
	}

	public void onClick(View v)
	{
		if( v.getId()==R.id.tab0 ){ tab =0; updateTabs(); }
		if( v.getId()==R.id.tab1 ){ tab =1; updateTabs(); }
		if( v.getId()==R.id.tab2 ){ tab =2; updateTabs(); }

		AppUtils.vibrate2( this );
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults )
	{
		// Must equal the code passed in checkLocationPermission. Only the first result is checked,
		// which belongs to ACCESS_FINE_LOCATION, the first permission requested.
		final int REQUEST_CODE_PERMISSION_REQUEST = 255;

		if( requestCode==REQUEST_CODE_PERMISSION_REQUEST && grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED ){
			startLocationSearch();
		}
	}

	public void checkLocationPermission()
	{
		// If permission is already granted, the search starts at once. After an earlier denial,
		// only a dialog is shown and no request is made.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.ACCESS_FINE_LOCATION)) {
				// 一度Denyされているので設定から許可してもらうためのダイアログを表示する
				MessageDialog dialog = new MessageDialog();
				dialog.setTitleText("エラー");
				dialog.setMessageText( "パーミッションが許可されていません。\n設定→アプリ→ぱち簿→許可　から位置情報を許可してください。" );
				dialog.show(getSupportFragmentManager(), "");
			} else {
				// No explanation needed, we can request the permission.
				final int REQUEST_CODE_PERMISSION_REQUEST = 255;
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
						REQUEST_CODE_PERMISSION_REQUEST);
			}
		} else {
			startLocationSearch();
		}
	}

	// 文字列 null,・・・ などの不正な値対策
	int parseIntSafe( String intStr )
	{
		// A null id, or text that is not a number such as "null", becomes 0.
		if( intStr==null )
			return 0;
		try {
			return Integer.parseInt(intStr);
		}catch( NumberFormatException e ){
			return 0;
		}
	}

	/************************************************************************
	 * 周辺検索
	 ************************************************************************/
	public void searchNearby(int id, String name )
	{
		// The nearby search passes no body; the hall id travels in the URL.
		searchTitle = name + "の周辺";
		HttpPoster.postForm(this, this, 0,0,ServerUrls.getSearchUrl(this)
				+"?mode=near&id="+id +"&did="+AppUtils.getDeviceId(this)+"&ver="+AppUtils.getAppVersion(this)
				,"検索中",null);
	}
	/************************************************************************
	 * ホールの検索
	 ************************************************************************/
	public void searchHalls()
	{
		// 文字入力UIを閉じる
		if( getCurrentFocus()!=null ){
			InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(
					getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
		EditText editText = (EditText)findViewById(R.id.edit);
		String text = editText.getText().toString();
		// Empty text sends no request and leaves searchTitle unchanged.
		if( text.length()==0 )
			return;
		searchTitle = text + "の検索結果";
		HttpPoster.postForm(this, this, 0,0,ServerUrls.getSearchUrl(this)
				+"?mode=search&id=0&did="+AppUtils.getDeviceId(this)+"&ver="+AppUtils.getAppVersion(this)
				,"検索中",text);
	}

	/**
	 * サーバから市町村リストを受け取る
	 */
	protected void fetchCityList()
	{
		// requestCode 2 makes onStringResult route the reply to saveCityList instead of
		// parseHallList.
		HttpPoster.postForm(null, this, 2,0,ServerUrls.getSearchUrl(this)
				+"?mode=city&id=0&did="+AppUtils.getDeviceId(this)+"&ver="+AppUtils.getAppVersion(this)
				,"",null);
	}
	/********************************************************
	 * 市区町村選択
	 ********************************************************/
	String getCityName( int prefecture, int cityId )
	{
		SharedPreferences settings = getSharedPreferences("user", MODE_PRIVATE);
		String list = settings.getString(String.format("city%02d",prefecture), "");
		ServerUrls.ResponseReader reader = new ServerUrls.ResponseReader(
				list);
		String data = "";
		// Reads cityId+1 fields and keeps the last one: cityId 0 gives the first field, and 2
		// gives the third. A missing list or too few fields gives "".
		for( int i=0; i<=cityId; i++ ){
			data = reader.nextField();
			if( data==null )
				return "";
		}
		// Same substitution as in showCityDialog, so the button label matches the dialog row.
		if( prefecture==29 && data.equals("大和郡") )
			data = "大和郡山市";
		return data;
	}
	void showCityDialog(int prefecture){
		final List<String> cityNames = new ArrayList<String>();
		SharedPreferences settings = getSharedPreferences("user",MODE_PRIVATE);
		String list = settings.getString(String.format("city%02d",prefecture),"");
		ServerUrls.ResponseReader reader = new ServerUrls.ResponseReader(list);
		// Reads fields until nextField returns null, so a row's position equals its field index.
		// That position is saved as city, matching the index getCityName reads.
		for(;;){
			String cityName = reader.nextField();
			if( cityName==null )
				break;
			if( prefecture==29 && cityName.equals("大和郡") )
				cityName = "大和郡山市";
			cityNames.add(cityName);
		}
		CityAdapter adapter = new CityAdapter(this,R.layout.list_cell_normal,cityNames);
		ListView listview = new ListView(this);
		listview.setAdapter(adapter);
		listview.setScrollingCacheEnabled(false);
		listview.setOnItemClickListener(new ListView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				TextView textView = (TextView)view.findViewById(R.id.name);
				// The text comes from the row view, so it is the substituted name.
				String text = textView.getText().toString();
				SharedPreferences settings = getSharedPreferences("user",MODE_PRIVATE);
				settings.edit().putInt("city",position).commit();
				ViewPager viewPager = (ViewPager)((Activity)activity).findViewById(R.id.viewpager);
				// The address page is found by tag 2; both dialogs are opened from that page's
				// buttons.
				LinearLayout addressPage = (LinearLayout)viewPager.findViewWithTag(2);
				Button buttonCity = (Button)addressPage.findViewById(R.id.city);
				buttonCity.setText(text);
				city = position;
				// Choosing a city starts the address search right away.
				searchAddress( HallServer.this.prefecture, text );
				cityDialog.dismiss();
			}
		});
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("市区町村・町名を選択");
		dialog.setPositiveButton("キャンセル",null);
		dialog.setView(listview);
		cityDialog = dialog.create();
		cityDialog.show();
	}
	/**********************************************************
	 * 都道府県選択アデイオログ
	 **********************************************************/
	void showPrefectureDialog()
	{
		final List<Integer> prefectures = new ArrayList<Integer>();
		for( int i=0; i<ServerUrls.prefectureNames.length; i++ ){
			prefectures.add(i);
		}
		PrefectureAdapter adapter = new PrefectureAdapter(this,R.layout.list_cell_normal,prefectures);
		ListView listview = new ListView(this);
		listview.setAdapter(adapter);
		listview.setScrollingCacheEnabled(false);
		listview.setOnItemClickListener(new ListView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Row 0 gives prefecture 1. city is reset in memory, while the stored city is only
				// overwritten when a city is picked.
				prefecture = 1 + position;
				city = 0;
				TextView textView = (TextView)view.findViewById(R.id.name);
				String text = textView.getText().toString();
				SharedPreferences settings = getSharedPreferences("user",MODE_PRIVATE);
				settings.edit().putInt("prefecture", prefecture).commit();
				ViewPager viewPager = (ViewPager)((Activity)activity).findViewById(R.id.viewpager);
				LinearLayout addressPage = (LinearLayout)viewPager.findViewWithTag(2);
				Button buttonPrefecture = (Button)addressPage.findViewById(R.id.prefecture);
				buttonPrefecture.setText(text);
				// The city dialog opens straight after the prefecture dialog, which is then
				// dismissed.
				showCityDialog(prefecture);
				prefectureDialog.dismiss();
				AppUtils.vibrate2( activity );
			}
		});
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("都道府県を選択");
		dialog.setPositiveButton("キャンセル",null);
		dialog.setView(listview);
		prefectureDialog = dialog.create();
		prefectureDialog.show();
	}
	/*
	 * リスト
	 */
	class PrefectureAdapter extends ArrayAdapter<Integer>
	{
		private LayoutInflater inflater;
		public PrefectureAdapter( Context context, int textViewResourceId, List<Integer> objects )
		{
			super( context, textViewResourceId, objects );
			inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		}
		@Override
		public View getView( int position, View convertView, ViewGroup parent )
		{
			View view = convertView;
			if( null == view )
				view = inflater.inflate( R.layout.list_cell_normal, null );
			((TextView) view.findViewById(R.id.name)).setText(ServerUrls.prefectureNames[position]);
			return view;
		}
	}
	class CityAdapter extends ArrayAdapter<String>
	{
		private LayoutInflater inflater;
		List<String> cities;

		public CityAdapter( Context context, int textViewResourceId, List<String> objects )
		{
			super( context, textViewResourceId, objects );
			inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			this.cities = objects;
		}
		@Override
		public View getView( int position, View convertView, ViewGroup parent )
		{
			View view = convertView;
			if( null == view )
				view = inflater.inflate( R.layout.list_cell_normal, null );
			final String data = cities.get(position);
			((TextView) view.findViewById(R.id.name)).setText(data);
			return view;
		}
	}
	/*****************************************************************
	 * 住所検索
	 *****************************************************************/
	public void searchAddress(int prefecture, String citytown)
	{
		searchTitle = citytown + "の検索";
		// The body is the prefecture name followed by the city text, and the id parameter carries
		// the prefecture number. For example, prefecture 1 uses prefectureNames[0].
		citytown = ServerUrls.prefectureNames[prefecture-1]+citytown;
		HttpPoster.postForm(this, this, 0,0,ServerUrls.getSearchUrl(this)
				+"?mode=address&id="+ prefecture +"&did="+AppUtils.getDeviceId(this)+"&ver="+AppUtils.getAppVersion(this)
				,"検索中",citytown);
	}
}
