/*
 * Shows the user's saved machines in two swipeable lists, one ordered by last use and one by use
 * count, and lets the user pick, create, rename, delete or look up a machine. All data lives in
 * the "user" SharedPreferences: per-slot keys "machinelist<slot>_id/_date/_count" (slots 1 to 899)
 * point at per-machine keys "machine<id>_name/_maker/_comment". reloadMachines rebuilds the shared
 * machines list and both index lists from these keys, and refreshLists then tells each page's
 * adapter to redraw. The static helpers let other screens allocate ids, save names and record a
 * use without opening this screen.
 */
package jp.obrorex.pachibo;
import androidx.fragment.app.FragmentActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;


public class MachineLocal extends FragmentActivity implements View.OnClickListener,MachineEditDialog.OnMachineCreatedListener {
	Context context;

	/**
	 * Holds one entry per visible list slot, in slot order; cleared and refilled in place by
	 * reloadMachines so that adapters holding the index lists stay bound to the same objects.
	 */
	public List<MachineEntry> machines = new ArrayList<MachineEntry>();
	/**
	 * Positions into machines (not slot numbers), sorted newest use first; page 0 of the pager
	 * shows this list.
	 */
	public List<Integer> indexesByDate = new ArrayList<Integer>();
	/**
	 * Positions into machines, sorted by highest use count; page 1 of the pager shows this list.
	 */
	public List<Integer> indexesByCount = new ArrayList<Integer>();

	/**
	 * Read from the "result" intent extra; 1 makes a tap return the chosen machine id to the
	 * caller instead of opening the menu.
	 */
	int resultMode;
	int tabIndex = 0;
	/**
	 * Read from the "style" preference; 0 shows type icons and the pachinko/slot filters and uses
	 * MachineEditDialog for creation, any other value hides them and uses a plain name prompt.
	 */
	int style;
	
    /**
     * Renders one row per Integer item, where the item is a position into machines rather than the
     * row data itself.
     */
    class MachineAdapter extends ArrayAdapter<Integer>{
    	List<Integer> items;
    	int layoutRes ;
        private LayoutInflater inflater; 
        
        public MachineAdapter(Context context, int _layoutRes, List<Integer> _items) {
           super(context, _layoutRes,_items);

           layoutRes =  _layoutRes;           
           items = _items;

           inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
  
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
              View view = convertView;
             if (view == null) {
                 // 受け取ったビューがnullなら新しくビューを生成
                 view = inflater.inflate(layoutRes, null);
             }


             // The item is an index into machines, so the same adapter class serves both the
             // date-sorted and count-sorted lists.
             MachineEntry machine = machines.get(items.get(position));

            ((ImageView)view.findViewById(R.id.icon)).setImageResource(machine.isSlot?R.drawable.slot:R.drawable.pachi);
            ((ImageView)view.findViewById(R.id.icon)).setVisibility(style==0?View.VISIBLE:View.GONE);
            
             TextView textView = (TextView) view.findViewById(R.id.name);
             textView.setText(machine.machineName);

            ((TextView)view.findViewById(R.id.maker)).setText(machine.maker);
            ((TextView)view.findViewById(R.id.comment)).setText(machine.comment);

             return view;
        }
    }


	
	/**
	 * listIndex is the preferences slot number (1 to 899) the entry was read from, while machineId
	 * selects the name, maker and comment keys.
	 */
	class MachineEntry{
		int listIndex;
		int machineId;
		long lastUsedDate;
		int useCount;
		String machineName;
		String maker;
		String comment;
		boolean isSlot;
	}
	
	  /**
	   * Orders positions by descending lastUsedDate, breaking ties by descending slot number; for
	   * dates 100 and 200 the entry with 200 comes first.
	   */
	  class DateComparator implements Comparator<Integer> {
		  
	        public int compare(Integer index1, Integer index2) {
				if (machines.get(index2).lastUsedDate == machines.get(index1).lastUsedDate){
					return machines.get(index2).listIndex - machines.get(index1).listIndex;
				}
				else{
					return machines.get(index2).lastUsedDate > machines.get(index1).lastUsedDate ? 1 : -1;
				}
	        }
	    }
	  /**
	   * Orders positions by descending useCount, then by descending slot number; comparing counts
	   * 3 and 5 returns 5 - 3 = 2, so the count-3 entry sorts after the count-5 one.
	   */
	  class CountComparator implements Comparator<Integer> {
		  
	        public int compare(Integer index1, Integer index2) {
				int d;
				
				if (machines.get(index2).useCount == machines.get(index1).useCount){
					d = machines.get(index2).listIndex - machines.get(index1).listIndex;
				}
				else{
					d = machines.get(index2).useCount - machines.get(index1).useCount;
				}
				return d;
	        }
	    }
	  
	  /**
	   * Supplies exactly two pages, each a ListView built on the fly, and handles taps on both
	   * lists.
	   */
	  class MachinePagerAdapter extends PagerAdapter implements AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener {
		  
			public MachinePagerAdapter(Activity context) {
		        
		    }

			@Override
		    public void destroyItem(ViewGroup container, int position, Object object) {
		        ((ViewPager) container).removeView((View) object);
		    }

		    @Override
		    public int getCount() {
		        return 2;
		    }

		    /**
		     * リストのアイテムがクリックされた処理
		     */
		    @Override
		    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		        // クリックされた位置から、ArrayListの中の位置を取得する
				int index = (Integer)((ListView)parent).getItemAtPosition(position);

		        MachineEntry machine = machines.get(index);
		        
		        // In pick mode the machine id goes back in the "machine" extra and the screen
		        // closes; otherwise the action menu opens for the entry's slot.
		        if (resultMode == 1){
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putInt("machine", machine.machineId);
					intent.putExtras(bundle);
					setResult(RESULT_OK,intent);
					finish();			        	
		        }
		        else{
		        	showMachineMenu(machine.listIndex);
		        }
		        AppUtils.vibrate2(context);
		    }
		    
		    @Override
		    public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
		        // クリックされた位置から、ArrayListの中の位置を取得する
				int index = (Integer)((ListView)parent).getItemAtPosition(position);

		        MachineEntry machine = machines.get(index);
		        
	        	// A long press opens the menu regardless of resultMode, so menu actions stay
	        	// reachable in pick mode.
	        	showMachineMenu(machine.listIndex);
	        	
		        AppUtils.vibrate2(context);
		        
		        return true;
		    }
		    
		    @Override
		    public Object instantiateItem(View collection, int position) {
		    	ListView lstView = new ListView(context);

		    	// Page 0 binds indexesByDate and page 1 binds indexesByCount; the adapter keeps
		    	// the list reference, so later in-place refills show up after
		    	// notifyDataSetChanged.
		    	List<Integer> array = position==0?indexesByDate:null;
		    	array = position==1?indexesByCount:array;
		        //Adapter生成
		        MachineAdapter mAdapter = new MachineAdapter(context, R.layout.list_cell_machine, array);
		        //選択時の背景を透明にします。
		        lstView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		        //キャッシュを無効にします。
		        lstView.setScrollingCacheEnabled( false );
		        //ArrayAdapterをセットします。

		        lstView.setAdapter(mAdapter);
		        
		        //リストビューがクリックされた時の処理を追加
		        lstView.setOnItemClickListener(this);
		        lstView.setOnItemLongClickListener(this);

		        lstView.setDividerHeight(0);
		        
		        
		        // The page number is stored as the tag so refreshLists can find each page's
		        // ListView with findViewWithTag.
		        lstView.setTag(position);

		        lstView.setBackgroundColor(ColorPalette.getColorForSlot(context, 1));
		        
		        ((ViewPager) collection).addView(lstView, 0);
		        
		        return lstView;
		    }


		    @Override
		    public boolean isViewFromObject(View view, Object object) {
		        return view.equals(object);
		    }
		
		}
	
	/**
	 * Takes the next id from a per-kind counter in preferences, advances it, and registers a
	 * name-only entry; the first pachinko machine gets 80000 and the next 80001, while slot
	 * machines start at 90000.
	 */
	static int allocateMachineId(Context context,boolean isPachinko ,String machineName){
		SharedPreferences prefs = context.getSharedPreferences("user",MODE_PRIVATE);
		String key = "slot_user_id";
		int start = 90000;
		if (isPachinko){
			start = 80000;
			key = "pachi_user_id";
		}
		
		int index = prefs.getInt(key, start);
		// The counter is advanced before saving, so a later call never reuses this id.
		prefs.edit().putInt(key, index + 1).commit();
		
		saveMachine(context, index, machineName, "","");
		
		
		return index;
	}
	
	/**
	 * Looks for a slot already holding the id and, if none is found within 1 to 899, claims a free
	 * slot stamped with the current time; the name, maker and comment are written in either case.
	 */
	static void saveMachine(Context context,int id,String _machineName,String _maker,String _comment){
		SharedPreferences prefs = context.getSharedPreferences("user",MODE_PRIVATE);
		int index;
		
		for (index = 1;index< 900;index++){
			if (prefs.getInt("machinelist" + index + "_id",0) == id){
				break;
			}
		}
		
		//追加
		if (index == 900){
			index = findFreeListSlot(context);
			if (index != 0){
				prefs.edit().putInt("machinelist" + index + "_id",id).commit();
				prefs.edit().putLong("machinelist" + index + "_date",System.currentTimeMillis()).commit();
			}
			else{
				AppUtils.showLongToast(context, "登録最大数になっているため機種リストに追加できませんでした。\n機種リストから削除しても収支に記載した機種は消えませんので\n使用していない機種を削除してみてください。");
			}
		}
		
		
		prefs.edit().putString("machine" + id + "_name", _machineName).commit();
		prefs.edit().putString("machine" + id + "_maker", _maker).commit();
		prefs.edit().putString("machine" + id + "_comment",_comment).commit();
	}

	/**
	 * Returns the lowest slot number from 1 to 899 that has no id key, or 0 when all are taken;
	 * slots start at 1, so 0 can serve as the "full" result.
	 */
	static int findFreeListSlot(Context context){
		SharedPreferences prefs = context.getSharedPreferences("user",MODE_PRIVATE);

		for (int i = 1;i < 900;i++){
			if (prefs.contains("machinelist" + i + "_id")==false){
				return i;
			}
		}
		return 0;
	}
	
	static boolean isPachinkoId(int id){
		return !(isSlotId(id)); 
	}
	
	/**
	 * Ids below 10000 and ids from 80000 to 89999 are treated as pachinko, every other id as slot;
	 * so an id from allocateMachineId with start 80000 counts as pachinko and one with 90000 as
	 * slot.
	 */
	static boolean isSlotId(int id){
		if (id<10000){
			return false;
		}
		if (id >= 80000){
			return id >= 90000;
		}
		return true;
	}
	

	/**
	 * Updates only the first slot whose id matches, setting its date to now and adding one to its
	 * count; the -1 default keeps slots without an id from matching. Nothing happens when no slot
	 * matches.
	 */
	static void recordMachineUse(Context context,int machineId){
		SharedPreferences prefs = context.getSharedPreferences("user",MODE_PRIVATE);
		for (int i = 1;i < 900;i++){
			if (prefs.getInt("machinelist" + i + "_id",-1)==machineId){
				prefs.edit().putLong("machinelist" + i + "_date",System.currentTimeMillis()).commit();
				int count = prefs.getInt("machinelist" + i + "_count",0);
				count++;
				prefs.edit().putInt("machinelist" + i + "_count",count).commit();
				return;
			}
		}
	}

	

	/**
	 * リスト更新
	 */
    void reloadMachines(){
    	SharedPreferences prefs = getSharedPreferences("user", MODE_PRIVATE);
    	
        // Both filters default to false, so with neither preference set every entry is skipped.
        boolean showPachi = prefs.getBoolean("pachinko", false);
        boolean showSlot = prefs.getBoolean("slot", false);

    	
    	machines.clear();
    	indexesByDate.clear();
    	indexesByCount.clear();
    	
    	int position = 0;
    	
    	for (int i = 1;i < 900;i++){
    		if (prefs.contains("machinelist" + i + "_id") == false){
    			continue;
    		}
    		
    		int id = prefs.getInt("machinelist" + i + "_id", 0);

    		boolean isSlot = isSlotId(id);
    		
    		// Skips pachinko ids when the pachinko filter is off and slot ids when the slot filter
    		// is off.
    		if ((isSlot==false && showPachi==false) || (isSlot && showSlot==false)){
    			continue;
    		}

    		MachineEntry machine = new MachineEntry();
    		
    		machine.listIndex = i;
    		machine.machineId = id;
    		machine.lastUsedDate = prefs.getLong("machinelist" + i + "_date", 0);
    		machine.useCount  = prefs.getInt("machinelist" + i + "_count", 0);
    		machine.machineName = prefs.getString("machine"+ id + "_name", "");
    		machine.maker = prefs.getString("machine"+ id + "_maker", "");
    		machine.comment = prefs.getString("machine"+ id + "_comment", "");
    		machine.isSlot = isSlot;
    		
    		machines.add(machine);
    		
    		// Both index lists start as 0..n-1 in slot order and are then sorted separately,
    		// leaving machines itself in slot order.
    		indexesByDate.add(position);
    		indexesByCount.add(position);
    		position++;
    	}
    	
    	try{
    	    Collections.sort(indexesByDate, new DateComparator());
	        Collections.sort(indexesByCount, new CountComparator());
    	}
    	catch(Exception e){
    		
    	}
    	
    	// The balloon views are hidden once any entry exists; nothing here shows them again when
    	// the list becomes empty.
    	if (machines.size() != 0){
    		findViewById(R.id.balloon0).setVisibility(View.GONE);
    		findViewById(R.id.balloon1).setVisibility(View.GONE);
    	}

    }
    
    

	public void showNewMachineDialog(){
		final EditText edit= new EditText(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		edit.setInputType(InputType.TYPE_CLASS_TEXT);

		builder.setTitle("新規作成");
		builder.setMessage("機種名を入力してください。");
		builder.setView(edit);

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String machineName = edit.getText().toString();
				
				// An empty name only shows a toast and leaves the dialog to close without saving.
				if (machineName.length() == 0){
					AppUtils.showShortToast(context, "名前がない機種を作成出来ません。");
				}
				else{
					// The style==1 flag is passed as the type argument, then the lists are rebuilt
					// and redrawn so the new entry shows at once.
					MachineEditDialog.saveMachine(context,machineName,style==1);
					
					reloadMachines();
					refreshLists();

				}
			}
		});

		builder.setNegativeButton("キャンセル", null);

		final AlertDialog dialog = builder.create();
		
		//ソフトキーボードを表示
		edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		     @Override
		    public void onFocusChange(View v, boolean hasFocus) {
		         if (hasFocus) {
		             dialog.getWindow().setSoftInputMode
		                 (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		         }
		     }
		 });

		dialog.show();
	}

	
	/**
	 * Takes a slot number; the message shows the machine's name, and confirming removes only that
	 * slot's keys, leaving the "machine<id>_" name, maker and comment keys in place.
	 */
	void confirmDelete(final int listId){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		final SharedPreferences prefs = getSharedPreferences("user", MODE_PRIVATE);
		final int machineId = prefs.getInt("machinelist" + listId + "_id", 0);

		builder.setTitle("削除");
		builder.setMessage("\"" + prefs.getString("machine" + machineId + "_name", "") + "\"を削除します。\nよろしいですか？");
		builder.setPositiveButton("はい",new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				prefs.edit().remove("machinelist" + listId + "_id").commit();
				prefs.edit().remove("machinelist" + listId + "_count").commit();
				prefs.edit().remove("machinelist" + listId + "_date").commit();
				prefs.edit().remove("machinelist" + listId + "_memo").commit();
				reloadMachines();
				refreshLists();
			}
			
		});
		builder.setNegativeButton("いいえ",null);

		builder.show();
	}

	
	/**
	 * Picks the creation path by style: the MachineEditDialog fragment, whose result arrives in
	 * onResult, or the inline name prompt.
	 */
	public void createMachine(){

		if (style == 0){
			MachineEditDialog mcd = new MachineEditDialog();
			mcd.setListener(this,0);
			
			mcd.show(getSupportFragmentManager(),"");
		}
		else{
			showNewMachineDialog();
		}		
	}

	/**
	 * Passes the slot number to the memo dialog in the "local_id" extra.
	 */
	public void openMachineDetail(int listId){
		MachineMemoListDialog mdd = new MachineMemoListDialog();

		Intent intent = new Intent();
		
		intent.putExtra("local_id", listId);
		
		mdd.readArguments(intent);
		
		mdd.show(getSupportFragmentManager(),"");

	}


	

	/**
	 * Takes a slot number and offers four actions whose positions map to the switch below: memo,
	 * rename, delete and a web search.
	 */
	void showMachineMenu(final int listId){
		final SharedPreferences prefs = getSharedPreferences("user", MODE_PRIVATE);

		final int machineId = prefs.getInt("machinelist" + listId + "_id", 0);
		
		ActionMenuDialog amd = new ActionMenuDialog();
		
		String title =prefs.getString("machine" + machineId + "_name", "");

        List<String> items = new ArrayList<String>();
        items.add("メモ");
        items.add("名前変更");
        items.add("削除");
        items.add("解析サイト");
        amd.setOptions(items);
        Intent intent = new Intent();
        intent.putExtra("padding", 15);
        intent.putExtra("title",title);
        amd.readArguments(intent);
        
        amd.setIntListener(new ActionMenuDialog.OnIntItemSelectedListener() {
            
            @Override
            public void onResult(int index,int tag) {
            	
            	switch(index){
            	case 0:
            		openMachineDetail(listId);
            		break;
            	case 1:
            		renameMachine(listId);
            		break;
            	case 2:
            		confirmDelete(listId);
            		break;
            	case 3:
            		// Opens a Google search for the machine name followed by " 解析", with the name
            		// URL-encoded.
            		Uri uri = Uri.parse("https://www.google.co.jp/search?q="+ Uri.encode(prefs.getString("machine" + machineId + "_name", "")) + " 解析");
            		Intent i = new Intent(Intent.ACTION_VIEW,uri);//暗黙的インテント
            		startActivity(i);
            		break;
            	}
            }
        }, 0);

        // Any exception thrown while showing the menu is caught and ignored, so the tap simply
        // does nothing in that case.
        try{
        
        	amd.show(getSupportFragmentManager(),"");
        }
        catch(Exception e){
        	
        }
        
    }


	/**
	 * Looks up both pages by their tags; a page the pager has not created yet returns null and is
	 * skipped.
	 */
	void refreshLists(){
		ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
		for (int i = 0; i < 2; i++) {
			ListView lstView = (ListView) pager.findViewWithTag(i);		
			if (lstView != null){
				((MachineAdapter)lstView.getAdapter()).notifyDataSetChanged();
			}
		}
	}
	
	
    /**
     * Moves the pager to tabIndex and gives the selected tab button the active drawable and white
     * text, the other the inactive drawable and grey text.
     */
    public void updateTabs(){
    	((ViewPager) findViewById(R.id.viewpager)).setCurrentItem(tabIndex);
    	
    	((Button)findViewById(R.id.tab0)).setBackgroundResource(tabIndex==0?R.drawable.tab:R.drawable.tab_off);
    	((Button)findViewById(R.id.tab0)).setTextColor(tabIndex==0?0xffffffff:0xff808080);

    	((Button)findViewById(R.id.tab1)).setBackgroundResource(tabIndex==1?R.drawable.tab:R.drawable.tab_off);
    	((Button)findViewById(R.id.tab1)).setTextColor(tabIndex==1?0xffffffff:0xff808080);
    	
    }
    
    /**
     * Takes a slot number and writes the edited text as the new name of the machine in that slot,
     * even when empty.
     */
    void renameMachine(final int listId){
		final EditText edit= new EditText(this);
		final SharedPreferences prefs = getSharedPreferences("user", MODE_PRIVATE);
		final int machineId = prefs.getInt("machinelist" + listId + "_id", 0);
		edit.setText(prefs.getString("machine" + machineId + "_name", ""));
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle("名前変更");
		builder.setView(edit);

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String machineName = edit.getText().toString();
				
				prefs.edit().putString("machine" + machineId + "_name",machineName).commit();
				
				reloadMachines();
				refreshLists();
			}
		});
		builder.setNegativeButton("キャンセル", null);

		builder.show();
    	
    }



	@Override
	public void onResult(int requestCode, int resultCode) {
		reloadMachines();
		refreshLists();
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result without data is ignored, so nothing is reloaded and the screen stays open.
		if (data == null){
			return;
		}
		
		Bundle bundle = data.getExtras();
		// An OK result flagged "upgrade" is passed on to this screen's caller; otherwise edit mode
		// reloads in place, while pick mode passes the result on and closes.
		if (resultCode == RESULT_OK) {
			if (bundle.getBoolean("upgrade",false)){
				bundle.putBoolean("upgrade", true);
				data.putExtras(bundle);
			}
			else{
				if (resultMode != 1){//登録/編集モード
					reloadMachines();
			    	refreshLists();
					return;
				}
			}
			setResult(RESULT_OK,data);
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		SharedPreferences prefs = getSharedPreferences("user", MODE_PRIVATE);
		
		// Tapping the black overlay hides it together with the layout container.
		if (v.getId() == R.id.black){
			findViewById(R.id.black).setVisibility(View.INVISIBLE);
			findViewById(R.id.layout).setVisibility(View.INVISIBLE);
		}
		
		
		if (v.getId() == R.id.pachinko){
			prefs.edit().putBoolean("pachinko", ((CheckBox)v).isChecked()).commit();
			// The pachinko and slot filters are kept so at least one stays on: unchecking the last
			// checked box turns the other one back on and saves it.
			if (((CheckBox)v).isChecked() == false && ((CheckBox)findViewById(R.id.slot)).isChecked() == false){
				((CheckBox)findViewById(R.id.slot)).setChecked(true);
				prefs.edit().putBoolean("slot", true).commit();
			}

			reloadMachines();
			refreshLists();
		}
		if (v.getId() == R.id.slot){
			prefs.edit().putBoolean("slot", ((CheckBox)v).isChecked()).commit();
			if (((CheckBox)v).isChecked() == false && ((CheckBox)findViewById(R.id.pachinko)).isChecked() == false){
				((CheckBox)findViewById(R.id.pachinko)).setChecked(true);
				prefs.edit().putBoolean("pachinko", true).commit();
			}
			
			reloadMachines();
			refreshLists();
		}
		if (v.getId() == R.id.tab0){
			tabIndex = 0;
			updateTabs();
		}
		if (v.getId() == R.id.tab1){
			tabIndex = 1;
			updateTabs();
		}
		if (v.getId() == R.id.create){
			createMachine();
		}
		// Starts the MachineServer activity by class name in this package; its result comes back
		// through onActivityResult.
		if (v.getId() == R.id.server){
        	Intent intent = new Intent().setClassName(getPackageName(),getClass().getPackage().getName() + ".MachineServer");
        	startActivityForResult(intent,0);
		}
	}

	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

    	SharedPreferences prefs = getSharedPreferences("user", MODE_PRIVATE);
    	// context must be set before reloadMachines and the pager build it into their views and
    	// toasts.
    	context = this;
        super.onCreate(savedInstanceState);
        
        // The window feature is requested before setContentView, as Android requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.activity_machine);

        
        
        
        // On the first launch only, a second copy of this layout with its controls hidden, except
        // the server button, is inserted into the layout container over the black overlay; the
        // flag is then cleared.
        if (prefs.getBoolean("firstMachineLocal", true) == true){

        	View view = getLayoutInflater().inflate(R.layout.activity_machine,null,false);
        	
        	view.findViewById(R.id.black).setVisibility(View.INVISIBLE);
        	view.findViewById(R.id.create).setVisibility(View.INVISIBLE);
        	view.findViewById(R.id.tab0).setVisibility(View.INVISIBLE);
        	view.findViewById(R.id.tab1).setVisibility(View.INVISIBLE);
        	view.findViewById(R.id.tab_bar).setVisibility(View.INVISIBLE);
        	view.findViewById(R.id.pachinko).setVisibility(View.INVISIBLE);
        	view.findViewById(R.id.slot).setVisibility(View.INVISIBLE);
        	view.findViewById(R.id.server).setOnClickListener(this);
        	((LinearLayout)findViewById(R.id.layout)).addView(view);
        	
        	findViewById(R.id.black).setOnClickListener(this);

        	prefs.edit().putBoolean("firstMachineLocal", false).commit();
        	
        }
        else{
        	findViewById(R.id.black).setVisibility(View.INVISIBLE);
        }

        Intent intent = getIntent();
        
        resultMode = intent.getIntExtra("result", 0);

        style = prefs.getInt("style", 0);
        
        if (style != 0){
        	findViewById(R.id.pachinko).setVisibility(View.GONE);
        	findViewById(R.id.slot).setVisibility(View.GONE);
        }
        
        // Lists are filled before the pager adapter is set, so the first pages are built with
        // data.
        reloadMachines();
    
        CheckBox check = (CheckBox)findViewById(R.id.pachinko);
        check.setChecked(prefs.getBoolean("pachinko",false));
        check.setOnClickListener(this);

        check = (CheckBox)findViewById(R.id.slot);
        check.setChecked(prefs.getBoolean("slot",false));
        check.setOnClickListener(this);
        
        int ids[] ={R.id.tab0,R.id.tab1};

        for (int i = 0;i < ids.length;i++){
	        Button button = (Button)findViewById(ids[i]);
	        button.setOnClickListener(this);
        }
        tabIndex = 0;
        
        
        ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
        //Adapter生成
        MachinePagerAdapter adapter = new MachinePagerAdapter(this);
        pager.setAdapter(adapter);

        // When scrolling settles or stops, tabIndex follows the shown page and the tab buttons are
        // restyled to match.
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			
			@Override
			public void onPageScrollStateChanged(int state) {
				if (state == ViewPager.SCROLL_STATE_IDLE || state == ViewPager.SCROLL_STATE_SETTLING){
			        ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
					tabIndex = pager.getCurrentItem();
					updateTabs();
				}
			}
		});
        findViewById(R.id.server).setOnClickListener(this);
        findViewById(R.id.create).setOnClickListener(this);
    
        
        findViewById(R.id.title_bg).setBackgroundColor(ColorPalette.getColorForSlot(this, 0));
        ((TextView)findViewById(R.id.title)).setTextColor(ColorPalette.getColorForSlot(this, 2));
        
        
        findViewById(R.id.tab).setBackgroundColor(ColorPalette.getColorForSlot(this, 1));
        
        findViewById(R.id.button_layout).setBackgroundColor(ColorPalette.getColorForSlot(this, 5));
       
    }
    
    
}
