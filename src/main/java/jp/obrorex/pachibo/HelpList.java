/*
 * Lists the help topics in a themed ListView and, when a row is tapped, starts the Help activity
 * with the row's position as its "index" extra. That position is the only link between the two
 * screens, so the order of the labels added in onCreate must match the numbering of the help
 * layouts that Help looks up; position 0 opens help00 and the last of the eleven labels opens
 * help10.
 */
package jp.obrorex.pachibo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * ヘルプ
 */
public class HelpList extends Activity implements OnItemClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ListView list;
		List<String> items = new ArrayList<String>();
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_help_list);

		// Colors come from ColorPalette slots: slot 1 for the screen and the list, slot 0 for the
		// title bar, slot 2 for the title text.
		findViewById(R.id.layout).setBackgroundColor(ColorPalette.getColorForSlot(this, 1));

		// 項目一覧
		items.add("メイン画面");
		items.add("分析");
		items.add("ホール");
		items.add("ホール・データベース");
		items.add("機種");
		items.add("機種・データベース");
		items.add("イベント");
		items.add("結果");
		items.add("貯玉・貯メダル");
		items.add("機種変更でのデータ移行");
		items.add("csv読み込み");

		list = (ListView) findViewById(R.id.list);
		list.setOnItemClickListener(this);
		// A transparent selector and zero divider height leave each row's whole look to
		// list_cell_help.
		list.setSelector(new ColorDrawable(Color.TRANSPARENT));
		list.setDividerHeight(0);
		list.setBackgroundColor(ColorPalette.getColorForSlot(this, 1));
		list.setAdapter(new HelpItemAdapter(this, R.layout.list_cell_help, items));

		findViewById(R.id.title_bg).setBackgroundColor(ColorPalette.getColorForSlot(this, 0));
		((TextView) findViewById(R.id.title)).setTextColor(ColorPalette.getColorForSlot(this, 2));
	}

	/**
	 * リストにバインドするアダプター
	 */
	class HelpItemAdapter extends ArrayAdapter<String> {
		int layoutRes;
		List<String> items;
		private LayoutInflater inflater;

		@SuppressWarnings("unused")
		@SuppressLint("ServiceCast")
		public HelpItemAdapter(Context context, int textViewResourceId, List<String> objects) {
			super(context, textViewResourceId, objects);
			layoutRes = textViewResourceId;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			items = objects;
		}

		/**
		 * Each call inflates a new row from the layout given to the constructor and writes the
		 * topic label into its name view; convertView is not used.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// 現在の項目名
			String itemName = items.get(position);

			View view = inflater.inflate(layoutRes, null);

			TextView labelName = (TextView) view.findViewById(R.id.name);
			labelName.setText(itemName);

			return view;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// ヘルプ画面へ
		Intent intent = new Intent();
		// The target class is built from this class's package name plus ".Help", so Help must stay
		// in the same package for the name to resolve.
		intent.setClassName(getPackageName(), getClass().getPackage().getName() + ".Help");
		intent.putExtra("index", position);
		startActivity(intent);

		// startActivity only queues the launch, so the vibration runs without waiting for the help
		// page to appear.
		AppUtils.vibrate2(this);
	}
}
