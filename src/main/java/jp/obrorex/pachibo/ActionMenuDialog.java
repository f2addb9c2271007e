/*
 * Shows a borderless list dialog of text options and reports which row was tapped. A caller fills
 * it through readArguments, setOptions, setTitleText and the two listener setters before it is
 * shown. onCreateDialog then builds the window, title, message and list. OptionAdapter draws each
 * row from the option string, the select type and the selected index. A tap goes to onItemClick,
 * which passes the row position and the stored tag to whichever listeners are set, vibrates and
 * dismisses.
 */
package jp.obrorex.pachibo;
import androidx.fragment.app.DialogFragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ActionMenuDialog extends DialogFragment
implements AdapterView.OnItemClickListener{
	/**
	 * Receives the tapped position together with the int tag given to setIntListener.
	 */
	public interface OnIntItemSelectedListener{
		void onResult(int result, int identifier);
	}
	/**
	 * Receives the tapped position together with the string tag given to setStringListener.
	 */
	public interface OnStringItemSelectedListener{
		void onItemChosen(int index, String tag);
	}
	private OnIntItemSelectedListener intListener = null;
	private OnStringItemSelectedListener stringListener = null;
	private List<String> options = new ArrayList<String>();
	/**
	 * 0 draws a box on every row and fills the selected one. Any other value shows a check only on
	 * the selected row. Only 1 also tints the row backgrounds.
	 */
	private int selectType = 0;
	/**
	 * -1 means no row is selected, which hides the box column on every row.
	 */
	private int selectedIndex = -1;
	private String title, message;
	private int padding = 5;
	private int fontSize = 18;
	/**
	 * When false, touches outside the window no longer cancel the dialog.
	 */
	boolean cancelOutside = true;
	int intTag;
	String stringTag;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
		// The window has no title bar, fills the screen and has a transparent background, so only
		// the views of dialog_list are drawn.
		Dialog dialog = new Dialog(getActivity());
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.dialog_list);
		super.onCreate(savedInstanceState);
		((TextView)dialog.findViewById(R.id.title)).setText(title);
		// A null or empty message is set to GONE, so it takes no space instead of leaving a blank
		// line.
		if (message == null || message.length() == 0){
			dialog.findViewById(R.id.message).setVisibility(View.GONE);
		}
		else{
			((TextView)dialog.findViewById(R.id.message)).setText(message);
		}

		if (cancelOutside == false){
			dialog.setCanceledOnTouchOutside(false);
		}
		
		ListView listView = (ListView)dialog.findViewById(R.id.list);
		// The adapter keeps the list held at this point, so setOptions has to be called before
		// onCreateDialog.
		OptionAdapter adapter = new OptionAdapter(getActivity(), R.layout.list_cell_list_dialog, options);
		listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		listView.setAdapter(adapter);
		// Taps are handled in onItemClick, and the transparent selector means a press leaves no
		// highlight.
		listView.setOnItemClickListener(this);
		listView.setDividerHeight(0);
		return dialog;
	}

	void setIntListener(OnIntItemSelectedListener listener, int tag){
		this.intListener = listener;
		this.intTag = tag;
	}
	void setStringListener(OnStringItemSelectedListener listener, String tag){
		this.stringListener = listener;
		this.stringTag = tag;
	}
	
	/**
	 * Each extra falls back to the same default as its field. An intent without extras leaves
	 * title and message null, no selection, select type 0 and outside taps cancelling.
	 */
	public void readArguments(Intent intent){
		title = intent.getStringExtra("title");
		message = intent.getStringExtra("message");
		selectType = intent.getIntExtra("select_type",  0);
		selectedIndex = intent.getIntExtra("select", -1);
		fontSize = intent.getIntExtra("font_size", 18);
		padding = intent.getIntExtra("padding", 5);
		cancelOutside = intent.getBooleanExtra("cancel_outside", true);
	}
	
	public void setOptions(List<String> options){
		this.options = options;
	}
	public void setTitleText(String title){
		this.title = title;
	}

	class OptionAdapter extends ArrayAdapter<String>{
		int layoutRes;
		List<String> options;
		private LayoutInflater inflater;
		
		public OptionAdapter(Context context, int resource, List<String> options) {
			super(context, resource, options);
			layoutRes = resource;
			this.options = options;
			this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			
			// A recycled row keeps its old state, so the checkbox, texts and colours below are set
			// again on every call.
			if (view == null){
				view = inflater.inflate(layoutRes, null);
			}
			if (selectedIndex != -1){
				view.findViewById(R.id.checkbox).setVisibility(View.VISIBLE);
				if (selectType == 0){
					((ImageView)view.findViewById(R.id.checkbox)).setImageResource(position == selectedIndex ? R.drawable.select_box1 : R.drawable.select_box0);
				}
				else{
					// For non-zero types, rows other than the selected one hide the box entirely.
					if (position != selectedIndex){
						((ImageView)view.findViewById(R.id.checkbox)).setVisibility(View.GONE);
					}
					else{
						((ImageView)view.findViewById(R.id.checkbox)).setImageResource(R.drawable.check);
					}
				}
			}
			else{
				view.findViewById(R.id.checkbox).setVisibility(View.GONE);
			}

			if (selectedIndex != -1 && selectType == 1){
				// Only type 1 with a selection tints rows: the selected one light blue, the rest
				// white.
				view.setBackgroundResource(position == selectedIndex ? R.drawable.cell_light_blue : R.xml.cell_white);
			}

			String str = options.get(position);
			// Options take the form "name:summary:lock". For example, "Save:to card:lock" shows
			// "Save" with the summary "to card", greyed out with a lock icon. With no ':', the
			// summary is hidden. Empty parts are kept, so "name:" gives an empty summary.
			String[] token = str.split(":", -1);

			TextView textView = (TextView)view.findViewById(R.id.name);
			textView.setText(token[0]);
			textView.setTextColor(Color.BLACK);

			if (str.indexOf(':') != -1){
				textView = (TextView)view.findViewById(R.id.summary);
				textView.setText(token[1]);
				textView.setTextColor(Color.BLACK);
				textView.setVisibility(View.VISIBLE);
				
				// The lock icon reuses the checkbox view, so on a locked row it replaces any
				// selection mark.
				if (token.length >= 3 && token[2].equals("lock")){
					((TextView)view.findViewById(R.id.name)).setTextColor(0xFF707070);
					((TextView)view.findViewById(R.id.summary)).setTextColor(0xFF707070);
					view.findViewById(R.id.checkbox).setVisibility(View.VISIBLE);
					((ImageView)view.findViewById(R.id.checkbox)).setImageResource(R.drawable.icon_lock);
				}
			}
			else{
				((TextView)view.findViewById(R.id.summary)).setVisibility(View.GONE);
			}
			return view;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// If both listeners are set, both are called, the int one first. The dialog then always
		// vibrates and dismisses itself.
		if (intListener != null){
			intListener.onResult(position, intTag);
		}
		if (stringListener != null){
			stringListener.onItemChosen(position, stringTag);
		}
		AppUtils.vibrate2(getActivity());
		dismiss();
	}
}
