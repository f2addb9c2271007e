/*
 * Lists gaming machines fetched from a server on three ViewPager pages and returns the chosen
 * machine's id to the calling activity. onCreate posts a full-list request. onStringResult stores
 * the reply's request code and tag in mode and maxIndex, then parseResponse rebuilds machines,
 * refreshLists refills the three index lists and notifyPages redraws the pages. The pages hold
 * index lists rather than items: byName and byScore contain positions in machines, and
 * alphabetItems mixes those positions with letter headers encoded as negative numbers. Tapping a
 * header requests that letter's machines, and tapping a machine runs openMachine, which finishes
 * the activity.
 */
package jp.obrorex.pachibo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MachineServer extends Activity implements View.OnClickListener, HttpPoster.HttpCallback  {

	Context context;
	/**
	 * bothEnabled is true when pachinko and slot machines are both listed, which makes rows show a
	 * type icon. restricted greys out names and makes openMachine offer an upgrade instead.
	 */
	boolean bothEnabled, restricted;
	/**
	 * mode is the request code of the last reply (0 full list, 1 title search, 2 letter) and
	 * maxIndex is its tag, the letter header that the machines go under. pendingIndex is the open
	 * header, or -1 for none.
	 */
	int mode, maxIndex, pendingIndex, scrollPosition, scrollOffset;
	String searchTitle;
	
	public List<MachineItem> machines = new ArrayList<MachineItem>();
	/**
	 * byName and byScore hold positions in machines. The pager's adapters keep these same list
	 * objects, so the lists are cleared and refilled in place and never replaced.
	 */
	public List<Integer> byName = new ArrayList<Integer>();
	public List<Integer> byScore = new ArrayList<Integer>();
	/**
	 * A header is stored as its letter index minus 100, e.g. letter 3 as -97. It stays negative
	 * and apart from machine positions only while ServerUrls.alphabets has at most 100 entries.
	 */
	public List<Integer> alphabetItems = new ArrayList<Integer>();
		
	int currentTab = 0;
	int spareCount = 0;
	
	/**
	 * Turns hiragana ぁ to ん into katakana by adding the fixed code-point distance between the two
	 * blocks, e.g. ぱちんこ becomes パチンコ, and maps katakana ヱ to エ; null gives "". The ヱ test reads
	 * the original character, so a hiragana ゑ ends up as ヱ.
	 */
	public static String toKatakana(String str) {
		if (str == null) return "";
		StringBuffer buf = new StringBuffer(str);
		for (int i = 0; i < buf.length(); ++i) {
			int ch = buf.charAt(i);
			if (ch >= 'ぁ' && ch <= 'ん') { // ひらがな判定
				buf.setCharAt(i, (char) (ch - 'ぁ' + 'ァ'));
			}
			if (ch == 'ヱ') {
				buf.setCharAt(i, 'エ');
			}
		}
		return buf.toString();
	}
	
	class MachineItem {
		int machineId;
		int score;
		boolean slot;
		String name;
		String maker;
		String kana;
		String comment;
		String sortKey;
	}

	class NameComparator implements Comparator<Integer> {
		public int compare(Integer a0, Integer a1) {
			String k0 = machines.get(a0).sortKey;
			String k1 = machines.get(a1).sortKey;
			// Negating compareTo puts sortKey in descending order.
			return k0.compareTo(k1) * (-1);
		}
	}
	
	class ScoreComparator implements Comparator<Integer> {
		public int compare(Integer a0, Integer a1) {
			// Higher score comes first.
			return machines.get(a1).score - machines.get(a0).score;
		}
	}

	/**
	 * Rebuilds the three index lists from machines and the saved pachinko and slot filters, shows
	 * or hides the status message, then sorts. It has to run after machines changes and before
	 * notifyPages.
	 */
	void refreshLists() {	
		SharedPreferences prefs = getSharedPreferences("user", MODE_PRIVATE);
		boolean pachinko_enable = prefs.getBoolean("pachinko", false);
		boolean slot_enable = prefs.getBoolean("slot", false);
		bothEnabled = pachinko_enable && slot_enable;
		
		byName.clear();
		byScore.clear();
		alphabetItems.clear();
		
		// Headers 0 to maxIndex come first. In mode 2 the matching machines follow, then the loop
		// further down adds the remaining headers. After a letter request with index 3 the list
		// reads -100 to -97, then the machines, then -96 onward.
		for (int i = 0; i <= maxIndex; ++i) {
			alphabetItems.add(i - 100);
		}
		
		int count = 0;
		for (int i = 0; i < machines.size(); ++i) {
			boolean slot = machines.get(i).slot;
			// A machine is kept when the filter for its own type is on, and both lists take the
			// same entries before sorting.
			if (slot && slot_enable || !slot && pachinko_enable) {
				byName.add(i);
				byScore.add(i);
				if (mode == 2) alphabetItems.add(i);
				++count;
			}
		}
		
		String message = "";
		if (machines.size() == 0) {
			message = "機種が見つかりません。";
		} else if (count == 0) {
			// With no match, every fetched machine is of the type that is switched off. With style
			// 0 the message gives the count for the other type: e.g. 5 machines, all slots, with
			// only pachinko on, reports 5 for slot.
			if (prefs.getInt("style", 0) == 0) {
				if (count == 0 && pachinko_enable) message += "スロットに" + machines.size() + "件のヒットがあります。";
				if (count == 0 && slot_enable) message = "パチンコに" + machines.size() + "件のヒットがあります。";
			} else {
				message = "機種が見つかりません。";
			}
		}
		if (message.length() == 0) {
			((TextView) findViewById(R.id.message)).setVisibility(View.GONE);
		} else {
			((TextView) findViewById(R.id.message)).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.message)).setText(message);
		}
		
		for (int i = maxIndex + 1; i < ServerUrls.alphabets.length; ++i) {
			alphabetItems.add(i - 100);
		}
		
		// An exception from either comparator, such as one caused by a null sortKey, is caught
		// here.
		try {
			Collections.sort(byName, new NameComparator());
			Collections.sort(byScore, new ScoreComparator());
		} catch (Exception e) { }
	}
	
	/**
	 * Reads a "Success" reply as a count followed by six fields per machine, in the order id,
	 * name, maker, comment, sortKey, score. An "Error" reply shows its next field in a dialog, and
	 * a reply with no first field shows a communication error. Because machines is cleared first,
	 * a failed reply leaves empty lists. A count, id or score that is not a number throws
	 * NumberFormatException out of this method before the lists are rebuilt.
	 */
	void parseResponse(String response) {
		
		Map<Integer, Integer> ids = new HashMap<Integer, Integer>();
		machines.clear();
		// The payload sits between "</head>" and "</html>". A reply without either marker, such as
		// the "" HttpPoster hands on after a failure, is read as an empty payload.
		int begin = response.indexOf("</head>");
		int end = response.indexOf("</html>");
		// Adding 7 skips the 7 characters of "</head>" itself.
		response = (begin == -1 || end == -1) ? "" : response.substring(begin + 7, end);
		ServerUrls.ResponseReader reader = new ServerUrls.ResponseReader(response);
		String result = reader.next();
		if (result == null) {
			AppUtils.showErrorDialog(this, "通信エラーが発生しました。");
		} else if (result.equals("Error")) {
			String message = reader.next();
			AppUtils.showErrorDialog(this, message);
		} else if (result.equals("Success")) {
			int count = Integer.parseInt(reader.next());
			for (int i = 0; i < count; ++i) {
				MachineItem item = new MachineItem();
				item.machineId = Integer.parseInt(reader.next());
				item.name = reader.next();
				item.maker = reader.next();
				item.comment = reader.next();
				item.sortKey = reader.next();
				item.score = Integer.parseInt(reader.next());
				// Slot or pachinko is derived from the id, not read from the reply.
				item.slot = MachineLocal.isSlotId(item.machineId);
				item.kana = toKatakana(item.name);
				// ID 重複排除
				if (!ids.containsKey(item.machineId)) {
					// Only the first item with a given id is kept. Later duplicates are still read
					// in full, so the reader stays aligned on the next record.
					machines.add(item);
					ids.put(item.machineId, 0);
				}
			}
		}
		refreshLists();
		notifyPages();
	}
	
	/**
	 * Redraws each page that has been created; ViewPager builds pages lazily, so findViewWithTag
	 * returns null for the rest. The int i matches the Integer tag set in instantiateItem. Pages 0
	 * and 1 jump to the top, while the letter page keeps its place so onStringResult can scroll
	 * it.
	 */
	void notifyPages() {
		ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
		for (int i = 0; i < 3; ++i) {
			ListView list = (ListView) pager.findViewWithTag(i);
			if (list != null) {
				MachineAdapter adapter = (MachineAdapter) list.getAdapter();
				adapter.notifyDataSetChanged();
				if (i != 2) list.setSelection(0);
			}
		}
	}
	
	/**
	 * Moves the pager to currentTab and highlights that tab button, so currentTab must be set
	 * before the call.
	 */
	public void updateTabs() {
		ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
		pager.setCurrentItem(currentTab);
		((Button) findViewById(R.id.tab0)).setBackgroundResource(currentTab == 0 ? R.drawable.tab : R.drawable.tab_off);
		((Button) findViewById(R.id.tab0)).setTextColor(currentTab == 0 ? 0xffffffff : 0xff808080);
		((Button) findViewById(R.id.tab1)).setBackgroundResource(currentTab == 1 ? R.drawable.tab : R.drawable.tab_off);
		((Button) findViewById(R.id.tab1)).setTextColor(currentTab == 1 ? 0xffffffff : 0xff808080);
		((Button) findViewById(R.id.tab2)).setBackgroundResource(currentTab == 2 ? R.drawable.tab : R.drawable.tab_off);
		((Button) findViewById(R.id.tab2)).setTextColor(currentTab == 2 ? 0xffffffff : 0xff808080);
	}
	
	class MachineAdapter extends ArrayAdapter<Integer> {
		private List<Integer> items;
		private LayoutInflater inflater;
		private boolean alphabetTab;

		public MachineAdapter(Context context, int textViewResourceId, List<Integer> items, boolean alphabetTab) {
			super(context, textViewResourceId, items);
			this.items = items;
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.alphabetTab = alphabetTab;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Negative entries are headers only on the letter page. Adding 100 turns -97 back into
			// letter index 3.
			int alphabetIndex = this.items.get(position);
			boolean alphabet = alphabetTab && alphabetIndex < 0;
			if (alphabet) {
				alphabetIndex += 100;
			}
			View view = convertView;
			
			// Rows are recycled between headers and machines, so the header and machine branches
			// below both reset which of arrow, icon, maker and comment are visible.
			if (view == null) view = inflater.inflate(R.layout.list_cell_machine, null);
			if (!alphabet) {
				view.setBackgroundResource(R.xml.cell_black );
			} else {
				view.setBackgroundResource(R.xml.cell_white);
			}
			
			if (alphabet) {
				((ImageView) view.findViewById(R.id.arrow)).setImageResource(alphabetIndex == MachineServer.this.pendingIndex ? R.drawable.arrow_down : R.drawable.arrow);
				view.findViewById(R.id.arrow).setVisibility(View.VISIBLE);
				view.findViewById(R.id.icon).setVisibility(View.GONE);
				((TextView) view.findViewById(R.id.name)).setText(ServerUrls.alphabets[alphabetIndex]);
				((TextView) view.findViewById(R.id.name)).setTextColor(0xff2963b1);
				((TextView) view.findViewById(R.id.maker)).setVisibility(View.GONE);
				((TextView) view.findViewById(R.id.comment)).setVisibility(View.GONE);
			} else {
				((TextView) view.findViewById(R.id.name)).setTextColor(MachineServer.this.restricted ? 0xff808080 : 0xffffffff);
				if (alphabetIndex < MachineServer.this.machines.size()) {
					MachineItem item = MachineServer.this.machines.get(alphabetIndex);
					((ImageView) view.findViewById(R.id.icon)).setImageResource(MachineLocal.isSlotId(item.machineId) ? R.drawable.slot : R.drawable.pachi);
					((TextView) view.findViewById(R.id.name)).setText(item.name);
					((TextView) view.findViewById(R.id.maker)).setVisibility(View.VISIBLE);
					((TextView) view.findViewById(R.id.comment)).setVisibility(View.VISIBLE);
					((TextView) view.findViewById(R.id.maker)).setText(item.maker);
					((TextView) view.findViewById(R.id.comment)).setText(item.comment);
					
					view.findViewById(R.id.arrow).setVisibility(View.GONE);
					// The type icon appears only when both types are listed.
					view.findViewById(R.id.icon).setVisibility(bothEnabled ? View.VISIBLE : View.GONE);
				}
			}
			
			return view;
		}
	}

	class MachinePagerAdapter extends PagerAdapter implements AdapterView.OnItemClickListener{
		public MachinePagerAdapter(Activity activity) {
		}
		@Override
		public Object instantiateItem(View collection, int position) {
			// Page 0 shows byName, page 1 byScore and page 2 alphabetItems. The adapter shares the
			// list object, so refreshLists followed by notifyPages updates the page without a new
			// adapter.
			ListView lv = new ListView(context);
			List<Integer> items = null;
			if (position == 0) items = byName;
			if (position == 1) items = byScore;
			if (position == 2) items = alphabetItems;
			MachineAdapter adapter = new MachineAdapter(context, R.layout.list_cell_machine, items, position == 2);
			lv.setSelector(new ColorDrawable(Color.TRANSPARENT));
			lv.setScrollingCacheEnabled(false);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(this);
			lv.setDividerHeight(0);
			// The tag lets notifyPages, searchByAlphabet and onStringResult find this page's
			// ListView.
			lv.setTag(Integer.valueOf(position));
			lv.setBackgroundColor(ColorPalette.getColorForSlot(context, 1));
			((ViewPager)collection).addView(lv, 0);
			return lv;
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}
		
		@Override
		public int getCount() {
			return 3;
		}
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {	
			ListView list = (ListView) parent;
			// Tapping a closed header marks it open and requests its letter. Tapping the open
			// header only sets pendingIndex to -1 and sends nothing. A non-negative entry is a
			// machine position.
			int index = (Integer) list.getItemAtPosition(position);
			if (index < 0) {
				index += 100;
				if (MachineServer.this.pendingIndex != index) {
					MachineServer.this.pendingIndex = index;
					MachineServer.this.searchByAlphabet(index);
				} else {
					MachineServer.this.pendingIndex = -1;
				}
			} else {
				MachineServer.this.openMachine(index);
			}
		}
	}
	
	/**
	 * Records the letter page's first visible row and that row's pixel offset, then posts a letter
	 * request. onStringResult stores a reply's request code as mode and its tag as maxIndex, and
	 * this request passes 2 and the header index.
	 */
	void searchByAlphabet(int index) {
		ListView list = (ListView) ((ViewPager) findViewById(R.id.viewpager)).findViewWithTag(2);
		if (list != null) {
			scrollPosition = list.getFirstVisiblePosition();
		    View v = list.getChildAt(0);
		    scrollOffset = v.getTop();
		}
	    
		String title = ServerUrls.alphabets[index];
		String url = ServerUrls.getBaseUrl(this) + 
			"?mode=alphabet&id=0&did=" +
			AppUtils.getDeviceId(this) + "&ver=" + AppUtils.getAppVersion(this);
		HttpPoster.postForm(this, this, 2, index, url, "検索中", title);
	}
	
	@Override
	public void onClick(View v) {
		SharedPreferences prefs = getSharedPreferences("user", MODE_PRIVATE);
	    
	    if (v.getId() == R.id.search) performSearch();
	    
	    if (v.getId() == R.id.pachinko) {
	    	prefs.edit().putBoolean("pachinko", ((CheckBox) v).isChecked()).commit();
	    	// Unticking the last of the two filters ticks the other back on, both on screen and in
	    	// prefs, so this handler never leaves both types off.
	    	if (!((CheckBox) v).isChecked() && !((CheckBox) findViewById(R.id.slot)).isChecked()) {
	    		((CheckBox) findViewById(R.id.slot)).setChecked(true);
	    		prefs.edit().putBoolean("slot", true).commit();
	    	}
	    	refreshLists();	
	    	notifyPages();
	    }
	    if (v.getId() == R.id.slot) {
	    	prefs.edit().putBoolean("slot", ((CheckBox) v).isChecked()).commit();
	    	if (!((CheckBox) v).isChecked() && !((CheckBox) findViewById(R.id.pachinko)).isChecked()) {
	    		((CheckBox) findViewById(R.id.pachinko)).setChecked(true);
	    		prefs.edit().putBoolean("pachinko", true).commit();
	    	}
	    	refreshLists();
	    	notifyPages();
	    }

	    if (v.getId() == R.id.tab0) {
	    	currentTab = 0;
	    	updateTabs();
	    }
	    
	    if (v.getId() == R.id.tab1) {
	    	currentTab = 1;
	    	updateTabs();
		}
	    
	    if (v.getId() == R.id.tab2) {
	    	currentTab = 2;
	    	updateTabs();
		}

		// Every click handled here vibrates, whichever view it came from.
		AppUtils.vibrate2(context);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Fields are set before super.onCreate. requestWindowFeature has to come before
		// setContentView, as Android requires.
		SharedPreferences prefs = getSharedPreferences("user", MODE_PRIVATE);
		context = this;
		mode = 0;
		maxIndex = 0;
		pendingIndex = -1;
		restricted = AppUtils.isRestricted(this, 1);
		super.onCreate(savedInstanceState);
	    
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);    

	    setContentView(R.layout.activity_machine_server);
	    
	    // A nonzero style hides the filter checkboxes, but refreshLists still reads their saved
	    // values.
	    if (prefs.getInt("style", 0) != 0) {
	    	findViewById(R.id.pachinko).setVisibility(View.GONE);
	    	findViewById(R.id.slot).setVisibility(View.GONE);
	    }
	    
	    String url = ServerUrls.getBaseUrl(this) + "?mode=all&did=" +
		     AppUtils.getDeviceId(this) + "&ver=" + AppUtils.getAppVersion(this);
	    // Request code 0 with tag 0 leads to mode 0, so after the full list arrives the letter
	    // page shows headers only.
	    HttpPoster.postForm(this, this, 0, 0, url, "タイトルリスト取得中", "");
	    
	    CheckBox pachinko = (CheckBox) findViewById(R.id.pachinko);
	    pachinko.setChecked(prefs.getBoolean("pachinko", false));
	    pachinko.setOnClickListener(this);
	    
	    CheckBox slot = (CheckBox) findViewById(R.id.slot);
	    slot.setChecked(prefs.getBoolean("slot", false));
	    slot.setOnClickListener(this);

	    int[] tab_ids = new int[] {R.id.tab0, R.id.tab1, R.id.tab2};
	    for (int id: tab_ids) {
	    	Button button = (Button) findViewById(id);
	    	button.setOnClickListener(this);
	    }
	    
	    currentTab = 0;
		ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
		pager.setAdapter(new MachinePagerAdapter(this));
		// Keeps currentTab and the tab buttons in step with swipes.
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
				// Only the idle and settling states resync the tab buttons here.
				if (state == ViewPager.SCROLL_STATE_IDLE || state == ViewPager.SCROLL_STATE_SETTLING) {
					ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
					currentTab = pager.getCurrentItem();
					updateTabs();
				}
			}
		});
 
	    Button button = (Button) findViewById(R.id.search);
	    button.setOnClickListener(this);
	    
	    findViewById(R.id.title_bg).setBackgroundColor(ColorPalette.getColorForSlot(this, 0));
	    ((TextView) findViewById(R.id.title)).setTextColor(ColorPalette.getColorForSlot(this, 2));
	    findViewById(R.id.tab).setBackgroundColor(ColorPalette.getColorForSlot(this, 1));
	    findViewById(R.id.button_bg).setBackgroundColor(ColorPalette.getColorForSlot(this, 5));
	}
    
	/**
	 * Hides the keyboard, ignores an empty title, sets searchTitle, then posts a title search with
	 * request code 1.
	 */
	void performSearch() {
		if (getCurrentFocus() != null) {
			InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}

		String title = ((EditText) findViewById(R.id.edit)).getText().toString();
	    if (title.length() == 0) return;	    	    
	    searchTitle = title + "の検索結果";
	    String url = ServerUrls.getBaseUrl(this) + 
	    	"?mode=search&id=0&did=" +
	    	AppUtils.getDeviceId(this) + "&ver=" + AppUtils.getAppVersion(this);
		HttpPoster.postForm(this, this, 1, 0, url, "検索中", title);
	}
	
	/**
	 * When restricted, shows an upgrade dialog whose positive button returns upgrade=true and
	 * finishes, and nothing is saved. Otherwise it saves the machine locally, sends a request
	 * whose reply this class does not receive, returns the machine id, counts the pick and
	 * finishes.
	 */
	void openMachine(int index) {
		if (restricted) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("");
			builder.setMessage("データベースの使用に制限がかかっています。プレミアムバージョンへのアップグレードが必要です。");
			builder.setNegativeButton("キャンセル", null);
			builder.setPositiveButton("アップグレード", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent it = new Intent();
					Bundle b = new Bundle();
					b.putBoolean("upgrade", true);
					it.putExtras(b);
			    	setResult(RESULT_OK, it);
					finish();
				}
			});
			builder.create().show();
			return;
		}
		
		MachineItem item = machines.get(index);
		
		MachineLocal.saveMachine(context, item.machineId, item.name, item.maker, item.comment);
		
		String url = ServerUrls.getBaseUrl(this) + 
			"?mode=machine&id=" + item.machineId + "&did=" +
			AppUtils.getDeviceId(this) + "&ver=" + AppUtils.getAppVersion(this);
		// With no activity and no callback passed, onStringResult never sees this reply.
		HttpPoster.postForm(null, null, 0, 0, url, "", item.name);
						
		Intent it = new Intent();
		Bundle b = new Bundle();
		b.putInt("machine", item.machineId);
		it.putExtras(b);
    	setResult(RESULT_OK, it);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// This counter lives in the default preferences, not in the "user" file used elsewhere
		// here.
		int machine_db = prefs.getInt("machine_database", 0);
		prefs.edit().putInt("machine_database", machine_db + 1).commit();
		finish();
	}
	
	@Override
	public void onStringResult(int requestCode, int tag, String response) {
		mode = requestCode;
		maxIndex = tag;
		parseResponse(response);
		if (requestCode == 2) {
			ListView list = (ListView) ((ViewPager) findViewById(R.id.viewpager)).findViewWithTag(2);
			list.setSelectionFromTop(pendingIndex, 0);
		}
	}
	
	@Override
	public void onBytesResult(int requestCode, int tag, byte[] bytes) {
	}
	
}
