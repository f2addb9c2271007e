/*
 * Shows and edits a tag list stored in the "user" shared preferences. It holds a fixed set of
 * system tags, with ids below 100 and selected through bits of an int mask, and user-created tags,
 * with ids from 100 and selected through an id list. readArguments and setListener are meant to
 * run before the fragment is shown; onCreateDialog then fills items through loadItems and binds
 * them to a TagAdapter that shares the same list, so each later change reloads items in place and
 * calls refreshList. In pick mode a tap toggles a tick and OK reports the mask and user ids to the
 * listener; in edit mode a tap opens a rename/reorder/delete menu and a create button adds tags.
 * Static helpers reuse the same loading to turn stored selections into names without showing
 * anything.
 */
package jp.obrorex.pachibo;
import androidx.fragment.app.DialogFragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TagDialog extends DialogFragment implements View.OnClickListener,AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener,ActionMenuDialog.OnIntItemSelectedListener,UpDownDialog.UpDownListener{
	private Dialog dialog;
	private int requestCode;
	private Context context;
	/**
	 * Bit i set means system tag i is ticked; it is read only when items are loaded.
	 */
	private int selectedMask;

	private boolean showSlot;
	private boolean showPachi;
	private boolean editMode;
	/**
	 * May be the caller's own list; loadItems swaps in a new list rather than changing it.
	 */
	private List<Integer> selectedIds=new ArrayList<Integer>();
	
	public interface TagListener{
		public void onTagsSelected(int mask, List<Integer> user_tagIds,int request_code);
	}
	
	private TagListener listener=null;
	
	/**
	 * The array index is the system tag id and its bit position in selection masks, so entries
	 * must stay index-aligned with tagTypes.
	 */
	static String []tagNames={
		"20スロ",
		"10スロ",
		"5スロ",
		"4パチ",
		"2パチ",
		"1パチ",
		"角台",
		"新台",
		"初打ち",
		"バラエティ",
		"イベント",
		"雨",
		"朝一",
        "ハイエナ",
        "ノリ打ち",
        "甘デジ",
    };
	
	/**
	 * Type codes match the labels in getView: 0 for both, 1 for pachinko only, 2 for slot only;
	 * type 1 rows are hidden unless showPachi is set and type 2 rows unless showSlot is set.
	 */
	static int[]tagTypes={
		2,2,2,
		1,1,1,
		0,0,0,0,0,0,0,2,0,1
    };
	
	static int userTagBase=100;
	
	/**
	 * タグ名を取り出す static
	 * @param context
	 * @param tagId
	 * @return タグ名、見つからない場合は空文字列
	 */
	static String getTagName(Context context,int tagId){
		SharedPreferences pref=context.getSharedPreferences("user",Context.MODE_PRIVATE);
		
		// Ids below the base index the array directly; user ids read the stored name, giving ""
		// once a user tag's name key is removed.
		if(tagId<userTagBase){
			return tagNames[tagId];
		}else{
			return pref.getString("tag"+tagId+"_name","");
		}
	}
	/**
	 * タグフラグとユーザータグIDから、選択中のタグ名を取り出す static
	 * @param context
	 * @param flag
	 * @param user_tagIds
	 * @return タグ名リスト ","で区切られる
	 */
	static String getSelectedTagNames(Context context, int flag, List<Integer>user_tagIds){
		StringBuilder sb=new StringBuilder();
		// A throwaway instance that is never shown; since its items list starts empty, loadItems
		// takes ticks from the mask and ids passed in. For example, flag 0b101 with default
		// priorities gives "20スロ,5スロ".
		TagDialog tag=new TagDialog();
		tag.selectedMask=flag;
		tag.context=context;
		tag.showSlot=true;
		tag.showPachi=true;
		tag.selectedIds=user_tagIds;
		
 		tag.loadItems();
 		
 		for(int i=0;i<tag.items.size();i++){
 			TagItem item=tag.items.get(i);
 			if(item.selected==true){
 				if(sb.length()!=0)sb.append(",");
 				sb.append(item.name);
 			}
 		}
		return new String(sb);
	}
	
	
	/**
	 * Held between showRenameDialog and its OK button; an id of -1 makes saveTag create a new tag.
	 */
	int editTagId=-1;
	int editTagType=-1;
	/**
	 * Row being reordered, or -1 when no move is in progress.
	 */
	int moveIndex=-1;

	
	/**
	 * One list row; id is the system index or a user id from 100, and priority is the sort key.
	 */
	class TagItem{
		int id;
		
		int type;
		int priority;
		String name;
		boolean selected;
	}
	
	public List<TagItem> items=new ArrayList<TagItem>();
	
	class TagAdapter extends ArrayAdapter<TagItem>{
        private LayoutInflater inflater;
        Context context;
		List<TagItem> items;
		int layoutRes;

        public TagAdapter(Context context_, int layoutRes_, List<TagItem> objects) {
            super(context_, layoutRes_, objects);
            layoutRes=layoutRes_;
            items=objects;
            context=context_;
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(layoutRes, null);
            }
            TagItem item=items.get(position);
        	String comment="";
        	if(item.type==0)comment="パチンコ&スロット";
        	if(item.type==1)comment="パチンコ専用";
        	if(item.type==2)comment="スロット専用";
            
            // While moving, selection colours are ignored: the moving row is white and all others
            // are gray.
            if(moveIndex==-1){
            	convertView.findViewById(R.id.layout).setBackgroundResource(item.selected?R.xml.cell_blue:R.xml.cell_white);
            }else{
            	convertView.findViewById(R.id.layout).setBackgroundResource((position==moveIndex)?R.xml.cell_white:R.xml.cell_gray);
            }
            ((TextView)convertView.findViewById(R.id.name)).setText(item.name);
            ((TextView)convertView.findViewById(R.id.comment)).setText(comment);
            // Only edit mode forces the type label visible; in pick mode the layout's own
            // visibility applies.
            if(editMode)((TextView)convertView.findViewById(R.id.comment)).setVisibility(View.VISIBLE);
            return convertView;
        }
	}
	
	
	class PriorityComparator implements Comparator<TagItem>{
		@Override
		public int compare(TagItem x, TagItem y) {
			// Ascending priority, so lower stored values appear higher in the list.
			return x.priority-y.priority;
		}
	}
	
	@Override	
	public Dialog onCreateDialog(Bundle savedInstanceState){
		dialog=new Dialog(getActivity());
		context=getActivity();
		
		// Window features must be requested before setContentView, so this order is required.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.setContentView(R.layout.dialog_list2);
		
		TextView tv=(TextView)dialog.findViewById(R.id.title);
		tv.setText("タグ");
		
		// Needs context and the flags from readArguments, which is why context is set first.
		loadItems();
		
		ListView lv=(ListView)dialog.findViewById(R.id.list);
        // The adapter keeps a reference to the items field, so loadItems must refill that list
        // rather than replace it for refreshList to show changes.
        TagAdapter adapter = new TagAdapter(
       		 getActivity(),
                R.layout.list_cell_normal,
                items
       );
        lv.setSelector(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(this);
        lv.setOnItemLongClickListener(this);
       
 		lv.setDividerHeight(0);
 		
 		View button=dialog.findViewById(R.id.ok);
 		button.setOnClickListener(this);
 		
 		View button2=dialog.findViewById(R.id.create);
 		button2.setOnClickListener(this);

 		if(!editMode){
 			TextView tv2=(TextView)dialog.findViewById(R.id.create);
 			tv2.setVisibility(View.GONE);
 		}
 		
 		refreshList();
 		
		return dialog;
	}
	
	 /**
	  * Rebuilds items from preferences, keeping only tags that are not deleted and whose type fits
	  * showPachi/showSlot, then sorts by priority.
	  */
	 void loadItems(){
		// A rebuild after a rename, move or delete keeps the ticks on show, not those passed in.
		if(items.size()!=0){
			selectedMask=0;
			selectedIds=new ArrayList<Integer>();
			for(int i=0;i<items.size();i++){
				TagItem item=items.get(i);
				if(item.selected==true){
					if(item.id<userTagBase)selectedMask|=1<<item.id;
					else selectedIds.add(item.id);
				}
			}
		}
		items.clear();
		

		SharedPreferences pref=context.getSharedPreferences("user",Context.MODE_PRIVATE);

		// loadSystemTags
		for(int i=0;i<tagNames.length;i++){
			// A deleted system tag keeps its array slot and is only hidden by this flag.
			if(pref.getBoolean("tag"+i+"_delete", false)==false){
				if(tagTypes[i]==1&&showPachi==false)continue;
				if(tagTypes[i]==2&&showSlot==false)continue;
				
				TagItem item=new TagItem();
				item.type=tagTypes[i];
				item.name=tagNames[i];
				// Without a stored priority, a system tag sorts by its array index.
				item.priority=pref.getInt("tag"+i+"_priority", i);
				item.id=i;
				item.selected=false;
				if((selectedMask&(1<<i))!=0)item.selected=true;
				
				items.add(item);
			}
		}
		
		// loadUserTags
		int count=pref.getInt("tag_count",0);
		for(int i=0;i<count;i++){
			int id=userTagBase+i;
			// User ids run from 100 up to 100+tag_count-1; a missing type key marks a deleted id,
			// which is skipped and never reused.
			if(pref.contains("tag"+id+"_type")){
				int type=pref.getInt("tag"+id+"_type", 0);
				if(type==1&&showPachi==false)continue;
				if(type==2&&showSlot==false)continue;
					
				TagItem item=new TagItem();
				item.type=type;
				item.name=pref.getString("tag"+id+"_name", "");
				item.priority=pref.getInt("tag"+id+"_priority", 0);
				item.id=id;
				item.selected=false;
				if(selectedIds!=null&&selectedIds.indexOf(id)!=-1)item.selected=true;

				
				items.add(item);
			}
		}

		Collections.sort(items, new PriorityComparator() );
	}
	 
	 
	 void confirmDelete(int position){
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			final SharedPreferences pref=getActivity().getSharedPreferences("user",Context.MODE_PRIVATE);
			
			TagItem item=items.get(position);
			final int id=item.id;
			final TagDialog dialog_=this;
			
			builder.setTitle("削除");
			builder.setMessage("\""+item.name+"\"を削除します。\nよろしいですか？");
			builder.setPositiveButton("はい",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// System tags cannot be removed from the array, so they are flagged; user tags
					// lose their type and name keys, which hides them in loadItems.
					if(id<userTagBase){
						pref.edit().putBoolean("tag"+id+"_delete", true).commit();
					}else{
						pref.edit().remove("tag"+id+"_type").commit();
						pref.edit().remove("tag"+id+"_name").commit();
					}
					loadItems();
					dialog_.refreshList();
				}
			});
			builder.setNegativeButton("いいえ", null);
			builder.show();
	 }
	 
	/**
	 * タグ新規作成のタイプ選択ダイアログ表示
	 */
	public void showTagTypeDialog(){
		// Option positions 0, 1 and 2 come back as which and are used directly as type codes;
		// R.id.create as the action id lets onResult recognise this menu.
		ActionMenuDialog d=new ActionMenuDialog();
		List<String>options=new ArrayList<String>();
		options.add("パチンコ＆スロット兼用");
		options.add("パチンコ専用");
		options.add("スロット専用");
		d.setOptions(options);
		d.setIntListener(this,R.id.create);
		d.setTitleText("タグタイプ");
		d.show(getActivity().getSupportFragmentManager(),"");
	}
	 
	void showItemMenu(final int position){
		// This local array shadows the items field, hence TagDialog.this.items below.
		final String[] items=new String[]{
			"名前変更","位置変更","削除"
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("メニュー");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which){
				case 0:{
					// 名前変更
					TagItem item=TagDialog.this.items.get(position);
					int tag_id=item.id;
					// Only user tags can be renamed; system names come from the fixed array.
					if(tag_id<userTagBase){
						AppUtils.showShortToast(getActivity(), "システムタグは名前変更できません。");
						return;
					}
					showRenameDialog(item.name,tag_id,item.type);
					break;
				} case 1:
					// 位置変更
					showPositionDialog(position);
					break;
				case 2:
					confirmDelete(position);
					break;
				} // end switch
			}
		});
		builder.show();
	}

	/**
	 * 名前変更（追加）ダイアログ表示
	 * @param text 名前
	 * @param id_ タグID 新規作成時は-1
	 * @param type_ タグタイプ
	 */
	public void showRenameDialog(String text,int id_,int type_){
		editTagId=id_;
		editTagType=type_;

		final Context context=getActivity();
		
		// create edittext programatically
		final EditText et=new EditText(context);
		et.setText(text);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("名前");
		builder.setView(et);
		builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				saveTag(et.getText().toString(),editTagId,editTagType);
			}
		});
	
		final AlertDialog dlg=builder.create();
		// Forces the soft keyboard open as soon as the text box gains focus.
		et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);				
			}
		});
	
		dlg.show();
	}
	
	/**
	 * 順番移動ダイアログ表示
	 * @param index
	 */
	public void showPositionDialog(int index){
		UpDownDialog dlg=new UpDownDialog();
		// Set before refreshList so the list switches straight to move colouring.
		moveIndex=index;
		int action=0;
		dlg.setListener(this,action);
		dlg.show(getActivity().getSupportFragmentManager(), "");
		refreshList();
	}
	
	/**
	 * Requires onCreateDialog to have run, since it reads the list from dialog.
	 */
	public void refreshList(){
		ListView lv=(ListView)dialog.findViewById(R.id.list);
		TagAdapter adapter=(TagAdapter)lv.getAdapter();
		adapter.notifyDataSetChanged();
	}
	
	void saveTag(String name,int id,int type){
		final SharedPreferences pref=getActivity().getSharedPreferences("user",Context.MODE_PRIVATE);

		// New id is the base plus the old count. For example, tag_count 3 gives id 103 and stores
		// 4. Priority starts at the id, so a new tag sorts after system tags that keep their
		// default priorities 0 to 15.
		if(id==-1){
			int count=pref.getInt("tag_count", 0);
			id=userTagBase+count;
			count++;
			pref.edit().putInt("tag_count", count).commit();
			
			pref.edit().putInt("tag"+id+"_priority",id).commit();
		}
		pref.edit().putString("tag"+id+"_name",name).commit();
		pref.edit().putInt("tag"+id+"_type",type).commit();	
		loadItems();
		refreshList();
	}

	void setListener(TagListener listener, int requestCode) {
		this.listener=listener;
		this.requestCode=requestCode;
	}

	/**
	 * With both "pachi" and "slot" absent only type 0 tags are listed, since each defaults to
	 * false.
	 */
	public void readArguments(Intent intent,List<Integer>user_tagIds) {
		editMode=intent.getBooleanExtra("edit", false);
		showPachi=intent.getBooleanExtra("pachi", false);
		showSlot=intent.getBooleanExtra("slot", false);
		selectedMask=intent.getIntExtra("tag",0);
		selectedIds=user_tagIds;
	}
	@Override
	/** 
	 * タグ新規作成ダイアログの種類選択を受けて、名前変更ダイアログを表示
	 */
	public void onResult(int which, int actionId) {
		if(actionId==R.id.create){
			// Passing id -1 makes the later saveTag create a tag of the chosen type.
			showRenameDialog("",-1,which);
		}
	}
	@Override
	public void onPositionMoved(int direction, int actionId) {
		final SharedPreferences pref=getActivity().getSharedPreferences("user",Context.MODE_PRIVATE);
		// A step past either end is ignored and leaves moveIndex unchanged.
		if(moveIndex+direction<0)return;
		if(moveIndex+direction>=items.size())return;
		
		// Direction 0 ends move mode and restores the selection colours.
		if(direction==0){
			moveIndex=-1;
		}else{
			// Swaps the two stored priorities and follows the row; for example, moveIndex 3 with
			// direction -1 swaps rows 3 and 2 and leaves moveIndex at 2. The reload re-sorts the
			// list.
			TagItem item1=items.get(moveIndex);
			TagItem item2=items.get(moveIndex+direction);
			moveIndex+=direction;
			pref.edit().putInt("tag"+item1.id+"_priority",item2.priority).commit();
			pref.edit().putInt("tag"+item2.id+"_priority",item1.priority).commit();
		}

		loadItems();
		refreshList();
	}
	@Override
	public void onClick(View v) {
		List<Integer>users=new ArrayList<Integer>();
		
		// Builds the result from the ticks currently shown, splitting system bits from user ids.
		if(v.getId()==R.id.ok){
			int mask=0;
			for(int i=0;i<items.size();i++){
				TagItem item=items.get(i);
				if(item.selected==true){
					if(item.id<userTagBase)
						mask|=1<<item.id;
					else
						users.add(item.id);
				}
			}
			// Edit mode only dismisses; the listener hears nothing.
			if(editMode==false){
				if(listener!=null)
					listener.onTagsSelected(mask, users,requestCode);
			}

			dismiss();
		}
		
		// Starts the create chain: type menu, then onResult, then the name dialog, then saveTag.
		if(v.getId()==R.id.create){
			showTagTypeDialog();
		}
		AppUtils.vibrate2(getActivity());
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		TagItem item=items.get(position);
		
		if(editMode){
			showItemMenu(position);
		}else{
			// Flips the tick in place; loadItems later carries it over when the list is rebuilt.
			item.selected^=true;
			refreshList();
		}
		AppUtils.vibrate2(getActivity());
	}
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		
		showItemMenu(position);
		AppUtils.vibrate2(getActivity());
		// Returning true consumes the long press, so no item click follows it and the tick stays
		// unchanged.
		return true;
	}
}
