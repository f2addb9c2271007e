/*
 * Shows the app's settings as one scrolling list, each row read from and written to the private
 * "user" SharedPreferences. buildItems fills the shared items list, SettingAdapter draws each row
 * according to its type code, and onItemClick acts on a tapped row. A tap toggles a flag in place,
 * opens a choice or time dialog, or launches another screen. Dialog callbacks (onItemChosen,
 * onResult) and onActivityResult write the picked value back, and onItemChosen then redraws the
 * list.
 */
package jp.obrorex.pachibo;
import androidx.fragment.app.FragmentActivity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the callback interfaces of the dialogs it opens, passing itself as the listener so
 * their results come back to onItemChosen, onResult and onOk.
 */
public class Setting
        extends FragmentActivity
        implements AdapterView.OnItemClickListener, ActionMenuDialog.OnStringItemSelectedListener, TimeDialog.OnTimeSetListener, MessageDialog.OnOkListener {

    /*
     * Define variables
     */

    private AdBanner adController;

    /**
     * One choice in a selectable setting: label is the text shown in the list and dialog, value is
     * the string stored in preferences for type 2 rows (type 3 rows store the index instead, so
     * their values can be empty).
     */
    class Option {
        String label;
        String value;

        Option(String l, String v) {
            label = l;
            value = v;
        }
    }

    /**
     * One list row. The type code selects both drawing and tap behaviour: 0 acts on its key when
     * tapped, 1 is a checkbox, 2 stores an option value string, 3 stores an option index, 4 opens
     * the image manager, 5 is a section header and 6 is a checkbox with an explanatory message.
     */
    class SettingItem {
        int type;
        String key;
        String title;
        String summary;
        List<Option> options;

        SettingItem(int t, String k, String ti, String su, List<Option> op) {
            type = t;
            key = k;
            title = ti;
            summary = su;
            options = op;
        }
    }

    /**
     * Adapter over the activity's items list; every row is redrawn from current preference values,
     * so notifyDataSetChanged alone shows newly saved settings.
     */
    class SettingAdapter extends ArrayAdapter<SettingItem> {

        private LayoutInflater inflater;
        List<SettingItem> items;

        public SettingAdapter(Context context, int textViewResourceId, List<SettingItem> objects) {
            super(context, textViewResourceId, objects);
            this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.items = objects;
        }

        /**
         * Builds one row from the item at position; since ListView hands back recycled rows, each
         * visibility, colour and size is set in both branches so no state leaks from a previous
         * item.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reads preferences on every call rather than caching, so the row always shows the
            // stored value.
            SharedPreferences pref = getSharedPreferences("user", MODE_PRIVATE);
            SettingItem item;
            int background;
            View view = null;

            // Reuses the recycled row when given one; otherwise inflates a fresh list_cell_setting
            // layout.
            if (convertView != null) {
                view = convertView;
            }
            else {
                view = inflater.inflate(R.layout.list_cell_setting, null);
            }

            item = items.get(position);

            // The icon view is hidden for every row type.
            view.findViewById(R.id.icon).setVisibility(View.GONE);

            // The bracketed current-choice text appears only for the two selectable types (2 and
            // 3).
            if (item.type==2 || item.type==3) {
                view.findViewById(R.id.select).setVisibility(View.VISIBLE);
            }
            else {
                view.findViewById(R.id.select).setVisibility(View.GONE);
            }

            // Finds the label whose value matches the stored string; e.g. calendar_item stored as
            // "hall" shows "[収支結果のホール]". With no match (or nothing stored) the label stays empty
            // and "[]" is shown.
            if (item.type==2) {
                String value = pref.getString(item.key, "");
                String label = "";
                // Keeps the last match, though the value strings within each option list built
                // here differ.
                for (int i=0; i<item.options.size(); i++) {
                    if (value.equals(item.options.get(i).value)) {
                        label = item.options.get(i).label;
                    }
                }
                ((TextView)view.findViewById(R.id.select)).setText(String.format("[%s]", label));
            }

            // Type 3 stores a position, so the label is looked up by index; with nothing stored,
            // index 0 (the first option) is shown.
            if (item.type==3) {
                int select;
                // The stored int must lie within the options list, since it is used directly as an
                // index.
                select = pref.getInt(item.key, 0);
                ((TextView)view.findViewById(R.id.select)).setText(String.format("[%s]", item.options.get(select).label));

            }

            ((TextView)view.findViewById(R.id.title)).setText(item.title);
            ((TextView)view.findViewById(R.id.summary)).setText(item.summary);

            ImageView image = (ImageView)view.findViewById(R.id.image);
            // Both checkbox types draw a checked or unchecked box from the stored boolean,
            // defaulting to unchecked.
            if (item.type==1 || item.type==6) {
                boolean checked = pref.getBoolean(item.key, false);
                if (checked) {
                    image.setImageResource(R.drawable.check_box1);
                }
                else {
                    image.setImageResource(R.drawable.check_box0);
                }
                image.setVisibility(View.VISIBLE);
            }
            else {
                image.setVisibility(View.GONE);
            }


            // Section headers get white 14-size titles, no summary and the black cell background;
            // all other rows get black 20-size titles, a visible summary and the white background.
            if (item.type==5) {
                ((TextView)view.findViewById(R.id.title)).setTextColor(Color.WHITE);
                ((TextView)view.findViewById(R.id.title)).setTextSize(14);
                view.findViewById(R.id.summary).setVisibility(View.GONE);
                background = R.xml.cell_black;

            }
            else {
                ((TextView)view.findViewById(R.id.title)).setTextColor(Color.BLACK);
                ((TextView)view.findViewById(R.id.title)).setTextSize(20);
                view.findViewById(R.id.summary).setVisibility(View.VISIBLE);
                background = R.xml.cell_white;
            }

            // The background is chosen per row, which matters because recycled views alternate
            // between header and normal rows.
            view.setBackgroundResource(background);

            return view;
        }
    }

    /**
     * Dismissed in the mode-1 branch of onItemClick.
     */
    AlertDialog dialog;
    /**
     * Shared by the adapter, onItemClick and onItemChosen; list positions index straight into it,
     * so its order is the display order.
     */
    public List<SettingItem> items = new ArrayList<SettingItem>();

    /*
     * Build items.
     */

    void buildItems() {

        // Builds rows in display order into items; headers (type 5) use an empty key so they never
        // match a key check in onItemClick.
        List<Option> options;

        // Style options have empty values because style is a type 3 row storing the chosen index
        // (0 both, 1 pachinko only, 2 slot only).
        options = new ArrayList<Option>();
        options.add(new Option("パチンコ＆スロット", ""));
        options.add(new Option("パチンコのみ", ""));
        options.add(new Option("スロットのみ", ""));

        items.add(new SettingItem(3, "style", "スタイル", "スタイルを設定します。", options));
        items.add(new SettingItem(1, "vibration", "バイブレーション", "クリック時に振動する。", null));

        // Section header rows carry an empty key and no options; onItemClick's type switch has no
        // case for 5, so tapping one does nothing beyond the final vibrate.
        items.add(new SettingItem(5, "", "編集", "", null));
        items.add(new SettingItem(0, "tag", "タグの編集", "タグを編集します。", null));
        items.add(new SettingItem(0, "conversion", "交換率の編集", "交換率を編集します。", null));
        items.add(new SettingItem(0, "event", "イベントの編集", "イベントを編集します。", null));

        items.add(new SettingItem(5, "", "カレンダー", "", null));
        items.add(new SettingItem(1, "first_monday", "月曜始まり", "カレンダーを月曜始まりにする。", null));
        // Graph range choices store the number as a string ("3", "5" … "50") or "none";
        // onItemChosen also sets the "graph" flag for any choice other than "none".
        List<Option> graphtypes = new ArrayList<Option>();
        graphtypes.add(new Option("なし", "none"));
        graphtypes.add(new Option("表示(-3万\u301c3万)", "3"));
        graphtypes.add(new Option("表示(-5万\u301c5万)", "5"));
        graphtypes.add(new Option("表示(-10万\u301c10万)", "10"));
        graphtypes.add(new Option("表示(-20万\u301c20万)", "20"));
        graphtypes.add(new Option("表示(-30万\u301c30万)", "30"));
        graphtypes.add(new Option("表示(-40万\u301c40万)", "40"));
        graphtypes.add(new Option("表示(-50万\u301c50万)", "50"));

        items.add(new SettingItem(2, "graph_type", "グラフ範囲", "グラフの表示範囲を設定します。", graphtypes));


        List<Option> calendarItems = new ArrayList<Option>();
        calendarItems.add(new Option("なし", "none"));
        calendarItems.add(new Option("収支結果の機種", "machine"));
        calendarItems.add(new Option("収支結果のホール", "hall"));

        items.add(new SettingItem(2, "calendar_item", "日付下テキスト", "日付下に表示する項目を設定します。", calendarItems));

        List<Option> calendarBgs = new ArrayList<Option>();
        calendarBgs.add(new Option("なし", "none"));
        calendarBgs.add(new Option("画像", "image"));

        // Choosing "image" here also opens the image manager, whose chosen path is saved under
        // calendar_bg_path rather than calendar_bg.
        items.add(new SettingItem(2, "calendar_bg", "背景画像", "背景に画像を設定します。", calendarBgs));

        List<Option> opacities = new ArrayList<Option>();
        opacities.add(new Option("10%", "10"));
        opacities.add(new Option("20%", "20"));
        opacities.add(new Option("30%", "30"));
        opacities.add(new Option("40%", "40"));
        opacities.add(new Option("50%", "50"));
        opacities.add(new Option("60%", "60"));
        opacities.add(new Option("70%", "70"));
        opacities.add(new Option("80%", "80"));
        opacities.add(new Option("90%", "90"));

        items.add(new SettingItem(2, "calendar_bg_alpha", "背景画像の透明率", "背景の透明率を設定します。", opacities));


        items.add(new SettingItem(5, "", "項目リスト", "", null));

        List<Option> listBgs = new ArrayList<Option>();
        listBgs.add(new Option("なし", "none"));
        listBgs.add(new Option("収支結果の画像", "image"));

        items.add(new SettingItem(2, "list_bg", "項目リストの背景", "項目リストの背景を設定します。", listBgs));


        List<Option> listSorts = new ArrayList<Option>();
        listSorts.add(new Option("収支の設定順", "none"));
        listSorts.add(new Option("収支額のプラス順", "plus"));
        listSorts.add(new Option("収支額の差額順", "abs"));

        items.add(new SettingItem(2, "list_sort", "項目リストの順番", "項目リストのソート順を設定します。", listSorts));

        items.add(new SettingItem(1, "show_recovery", "投資・回収の表示", "項目に投資・回収を表示します。", null));

        items.add(new SettingItem(5, "", "金額入力", "", null));
        items.add(new SettingItem(1, "input_drum", "ドラム入力", "ドラムスクロールによる入力を有効にする", null));
        items.add(new SettingItem(1, "input_seek", "スライドバー入力", "スライドバーによる入力を有効にする", null));

        items.add(new SettingItem(5, "", "分析", "", null));
        // Type 6 toggles like a checkbox but first shows an explanatory message when it is being
        // switched on.
        items.add(new SettingItem(6, "unit_day", "一日単位", "分析の結果を一日単位でまとめる", null));

        List<Option> zeros =  new ArrayList<Option>();
        zeros.add(new Option("勝利とする", "win"));
        zeros.add(new Option("負けとする", "lose"));
        zeros.add(new Option("勝率にカウントしない", "none"));

        items.add(new SettingItem(2, "zero_win", "収支ゼロの勝率扱い", "プラスマイナスゼロの収支をどう扱うか", zeros));

        items.add(new SettingItem(5, "", "時間", "", null));
        List<Option> units = new ArrayList<Option>();
        units.add(new Option("1分", "1"));
        units.add(new Option("5分", "5"));
        units.add(new Option("10分", "10"));
        units.add(new Option("15分", "15"));
        units.add(new Option("30分", "30"));
        items.add(new SettingItem(2, "time_unit", "時間単位", "時間設定の単位を指定します。", units));

        // These type 0 rows open the time picker, which saves under hall_start and hall_end rather
        // than under these row keys.
        items.add(new SettingItem(0, "hall_open", "ホール開店時間", "結果の開始時間のデフォルト値になります。", null));
        items.add(new SettingItem(0, "hall_close", "ホール閉店時間", "結果の終了時間のデフォルト値になります。", null));

        items.add(new SettingItem(5, "", "その他", "", null));
        items.add(new SettingItem(0, "twitter", "Twitterログイン", "Twitterのログインをします。", null));
        items.add(new SettingItem(0, "dropbox", "Dropboxログイン", "Dropboxのログインをします。", null));

        // The two developer-only toggles are appended last, so they follow the "その他" section.
        if (AppUtils.isDeveloper(this)) {
            items.add(new SettingItem(1, "test_server", "テストサーバー", "", null));
        }

        if (AppUtils.isDeveloper(this)) {
            items.add(new SettingItem(1, "ad", "広告", "", null));
        }
    }


    /*
     * Show conversion editor.
     */

    public void showConversionEditor(int startMode) {
        // Opens the conversion editor as a dialog with editing enabled for both pachinko and slot;
        // the startMode argument is not read here.
        ConversionListDialog dialog = new ConversionListDialog();
        Intent intent = new Intent();

        intent.putExtra("edit", true);
        intent.putExtra("pachi", true);
        intent.putExtra("slot", true);

        dialog.readArguments(intent);
        dialog.show(getSupportFragmentManager(), "");
    }


    public void openFileManager() {
        SharedPreferences pref = getSharedPreferences("user", MODE_PRIVATE);
        // Clears the stored dropbox entry before launching the file manager, so the file manager
        // starts with no saved dropbox value.
        pref.edit().remove("dropbox").commit();

        Intent intent = new Intent();
        // Targets the FileManager class in this activity's own package by name, opening it in mode
        // 6.
        intent.setClassName(getPackageName(), getClass().getPackage().getName() + ".FileManager");
        intent.putExtra("mode", 6);
        startActivity(intent);
    }

    /**
     * Launches the image manager passing key as request_code; onActivityResult reads that code
     * back and stores the returned path under it.
     */
    public void openImageManager(String key) {
        Intent intent = new Intent();
        intent.setClassName(getPackageName(), getClass().getPackage().getName()+".ImageManager");
        intent.putExtra("request_code", key);
        startActivityForResult(intent, 0);
    }

    /**
     * Shows a single-choice dialog of the option labels with the current position marked; the
     * chosen position is reported to onItemChosen along with key.
     */
    public void showSelectDialog(String title, String key, List<Option> options, int select) {
        ActionMenuDialog dialog = new ActionMenuDialog();

        List<String> option_strs = new ArrayList<String>();
        for (int i=0; i<options.size(); i++) {
            option_strs.add(options.get(i).label);
        }

        Intent intent = new Intent();
        intent.putExtra("title", title);
        // select is -1 when a type 2 row's stored value matches no option.
        intent.putExtra("select", select);
        intent.putExtra("select_type", 1);
        intent.putExtra("padding", 15);

        dialog.readArguments(intent);
        dialog.setOptions(option_strs);
        dialog.setStringListener(this, key);
        dialog.show(getSupportFragmentManager(), "");
    }

    /**
     * Shows a plain message dialog; OK is routed to onOk, which does nothing, so the dialog is
     * informational only.
     */
    public void showMessageDialog(String title, String key, String message) {
        MessageDialog dialog = new MessageDialog();

        Intent intent = new Intent();
        intent.putExtra("title", title);
        intent.putExtra("message", message);

        dialog.readArguments(intent);
        dialog.setOkListener(this);
        dialog.show(getSupportFragmentManager(), "");
    }

    /*
     * Launch tag editor.
     */

    public void openTagEditor() {
        TagDialog dialog = new TagDialog();
        Intent intent = new Intent();

        intent.putExtra("edit", true);
        intent.putExtra("pachi", true);
        intent.putExtra("slot", true);

        // Opens the tag editor in edit mode for both pachinko and slot tags.
        dialog.readArguments(intent, null);
        dialog.show(getSupportFragmentManager(), "");
    }

    /*
     * Launch hall time picker.
     */

    public void showHallTimePicker(int key) {
        // key 0 means opening time and 1 closing time; the defaults 1000 and 2300 match the values
        // onCreate seeds, so the picker starts at those values when nothing else is stored.
        int hour = 0;
        SharedPreferences pref = getSharedPreferences("user", MODE_PRIVATE);
        TimeDialog timeDialog = new TimeDialog();

        if (key==0) {
            hour = pref.getInt("hall_start", 1000);
        }
        if (key==1) {
            hour = pref.getInt("hall_end", 2300);
        }

        if (key==0) {
            timeDialog.setTitle("ホール開店時間");
        }
        if (key==1) {
            timeDialog.setTitle("ホール閉店時間");
        }
        timeDialog.setShowNow(false);
        timeDialog.setTime(hour);
        // The key is passed through so onResult knows which preference to write.
        timeDialog.setCallback(this, key);

        timeDialog.show(getSupportFragmentManager(), "");
    }

    public void openTwitterActivation() {
        Intent intent = new Intent();
        intent.setClassName(getPackageName(), getClass().getPackage().getName() + ".TwitterActivation");
        startActivity(intent);
    }

    /*
     * Refresh items.
     */

    void refreshItems() {
        // Redraws rows from current preferences; the adapter set in onCreate is a SettingAdapter,
        // which this cast relies on.
        ListView list = (ListView)findViewById(R.id.list);
        SettingAdapter adapter = (SettingAdapter)list.getAdapter();
        adapter.notifyDataSetChanged();
    }

    /*
     * On hall time set.
     */

    @Override
    public void onResult(int hour, int key) {
        // Saves the picked time under hall_start for key 0 or hall_end for key 1; other keys are
        // ignored.
        SharedPreferences pref = getSharedPreferences("user", MODE_PRIVATE);

        if (key==0) {
            pref.edit().putInt("hall_start", hour).commit();
        }
        if (key==1) {
            pref.edit().putInt("hall_end", hour).commit();
        }
    }

    @Override
    public void onOk() {

    }

    /*
     * On activity result.
     */

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String key = "";
        String path = "";
        SharedPreferences pref = getSharedPreferences("user", MODE_PRIVATE);

        super.onActivityResult(requestCode, resultCode, data);


        // Only a result carrying data is stored; resultCode is not checked.
        if (data!=null) {
            Bundle extras = data.getExtras();
            // The request_code sent by openImageManager names the preference to write, e.g.
            // "calendar_bg_path", and path0 holds the chosen image path, defaulting to an empty
            // string.
            key = extras.getString("request_code", "");

            path = extras.getString("path0", "");
            pref.edit().putString(key, path).commit();
        }
    }

    /*
     * On create.
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The requestWindowFeature call must come before setContentView, which is why the order
        // here matters.
        SharedPreferences pref = getSharedPreferences("user", MODE_PRIVATE);
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        adController = new AdBanner(2,
                "ca-app-pub-0000000000000000/0000000000",
                "YOUR_AD_API_KEY",
                "YOUR_AD_SPOT_ID",
                "NDc4MjY%3D%0A");

        // Seeds the hall times only when absent, so values the user already chose are kept.
        if (!pref.contains("hall_start")) {
            pref.edit().putInt("hall_start", 1000).commit();
        }
        if (!pref.contains("hall_end")) {
            pref.edit().putInt("hall_end", 2300).commit();
        }

        setContentView(R.layout.activity_setting);

        // items must be built before the adapter is created, since the adapter draws from the same
        // list.
        buildItems();

        ListView list = (ListView)findViewById(R.id.list);
        SettingAdapter adapter = new SettingAdapter(this, 0, items);

        // A transparent selector and zero divider height leave each row's own cell background as
        // the only visual.
        list.setSelector(new ColorDrawable(Color.TRANSPARENT));

        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        list.setDividerHeight(0);
        // Mode 0 in the list's tag routes taps to the per-item handling in onItemClick.
        list.setTag(0);
    }

    @Override
    protected void onDestroy () {
        super.onDestroy();

    }


    /*
     * On item click
     */

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
        boolean enable;
        boolean pachinko = false, slot = false;
        SharedPreferences pref = getSharedPreferences("user", MODE_PRIVATE);

        // The tag on the tapped list selects the behaviour: 0 handles setting rows, 1 treats the
        // position as a style choice; any other value only vibrates.
        int mode = (Integer)adapter.getTag();

        switch(mode) {
            case 0:{
                // pos indexes items directly, since the list shows that same list in order.
                SettingItem item = items.get(pos);

                switch (item.type) {
                    // Flips the stored boolean, updates just this row's checkbox image without a
                    // full refresh, and marks "refresh" so other screens can rebuild.
                    case 1:{
                        enable = pref.getBoolean(item.key, false);
                        enable = !enable;
                        pref.edit().putBoolean(item.key, enable).commit();

                        ImageView image = (ImageView)view.findViewById(R.id.image);

                        if (enable) {
                            image.setImageResource(R.drawable.check_box1);
                        }
                        else {
                            image.setImageResource(R.drawable.check_box0);
                        }

                        pref.edit().putBoolean("refresh", true).commit();
                        break;
                    }
                    // Finds the index of the stored value to preselect in the dialog; e.g.
                    // graph_type "10" gives 3, and an unknown value leaves -1.
                    case 2: {
                        int select = -1;

                        String value = pref.getString(item.key, "");
                        for (int i=0; i<item.options.size(); i++) {
                            if (value.equals(item.options.get(i).value)) {
                                select = i;
                            }
                        }
                        showSelectDialog(item.title, item.key, item.options, select);
                        break;
                    }
                    // Type 3 stores the index itself, so it is passed as the preselection with no
                    // lookup.
                    case 3:{
                        int select = pref.getInt(item.key, 0);

                        showSelectDialog(item.title, item.key, item.options, select);
                        break;
                    }
                    case 4: {
                        openImageManager(item.key);
                        break;
                    }
                    // The message is shown only when the flag is currently off, i.e. when this tap
                    // turns it on; the toggle then proceeds either way.
                    case 6: {
                        enable = pref.getBoolean(item.key, false);

                        if (enable==false) {
                            showMessageDialog(item.title, item.key, "一日に同一機種を複数回打って\n収支を登録した場合に\n分析では1回として、\nまとめて勝率や回数を計算します。");
                        }

                        enable = !enable;
                        pref.edit().putBoolean(item.key, enable).commit();

                        ImageView image = (ImageView)view.findViewById(R.id.image);

                        if (enable) {
                            image.setImageResource(R.drawable.check_box1);
                        }
                        else {
                            image.setImageResource(R.drawable.check_box0);
                        }

                        break;
                    }
                }

                // Type 0 rows fall through the type switch and are dispatched by key here; no key
                // outside these is handled.
                if (item.key.equals("hall_open")) {
                    showHallTimePicker(0);
                }
                if (item.key.equals("hall_close")) {
                    showHallTimePicker(1);
                }
                if (item.key.equals("twitter")) {
                    openTwitterActivation();
                }
                if (item.key.equals("dropbox")) {
                    openFileManager();
                }
                if (item.key.equals("tag")) {
                    openTagEditor();
                }
                if (item.key.equals("conversion")) {
                    showConversionEditor(0);
                }
                if (item.key.equals("event")) {
                    startActivity(new Intent().setClassName(getPackageName(), getClass().getPackage().getName() + ".EventActivity"));
                }
                break;
            }
            // Stores the position as the style index and derives the two flags: 0 sets both, 1
            // pachinko only, 2 slot only; any other position leaves both false.
            case 1: {
                pref.edit().putInt("style", pos).commit();
                if (pos==0) {
                    pachinko = true;
                    slot     = true;
                }
                if (pos==1) {
                    pachinko = true;
                    slot     = false;
                }
                if (pos==2) {
                    pachinko = false;
                    slot     = true;
                }

                pref.edit().putBoolean("pachinko",pachinko).commit();
                pref.edit().putBoolean("slot",    slot).commit();

                dialog.dismiss();
                break;
            }
            default: {
                break;
            }
        }
        // Every tap vibrates, whatever mode or row type was handled.
        AppUtils.vibrate2(this);
    }


    @Override
    protected void onPause() {
        super.onPause();

        // Pauses the ad controller along with the activity.
        adController.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        LinearLayout layout = (LinearLayout)findViewById(R.id.ad);
        // Ads load into the ad container only when AppUtils allows them; otherwise the container
        // is hidden so it takes no space.
        if (AppUtils.shouldShowAds(this)) {
            adController.loadAd(this, layout);
        }
        else {
            layout.setVisibility(View.GONE);
        }
    }

    /**
     * Receives the position chosen in a select dialog along with the preference key it was opened
     * for.
     */
    @Override
    public void onItemChosen(int pos, String key) {
        SharedPreferences pref = getSharedPreferences("user", MODE_PRIVATE);
        SharedPreferences.Editor editor;
        Option option = null;

        boolean pachinko = false, slot = false;

        // Finds the option at pos in the row with this key; the key must belong to a row with
        // options, since headers and toggles have none.
        for (int i=0; i<items.size(); i++) {
            if (items.get(i).key.equals(key)) {
                option = items.get(i).options.get(pos);
            }
        }

        // Nothing is saved when no row has this key.
        if (option==null) {
            return;
        }

        // +++ Style setting.
        if (key.equals("style")) {
            // Style keeps its int index and also writes the derived pachinko and slot flags, e.g.
            // pos 2 stores style 2, pachinko false, slot true.
            pref.edit().putInt("style", pos).commit();
            if (pos==0) {
                pachinko = true;
                slot     = true;
            }
            if (pos==1) {
                pachinko = true;
                slot     = false;
            }
            if (pos==2) {
                pachinko = false;
                slot     = true;
            }

            pref.edit().putBoolean("pachinko",pachinko).commit();
            // The slot write is held in editor and committed below together with the path shared
            // by both branches.
            editor = pref.edit().putBoolean("slot",    slot);
        }
        else {

            // +++ Calendar background.
            if (key.equals("calendar_bg")) {
                // Picking "image" opens the image picker at once; "image" is still stored under
                // calendar_bg below.
                if (option.value.equals("image")) {
                    openImageManager("calendar_bg_path");
                }
            }

            // +++ Graph type.
            if (key.equals("graph_type")) {
                // Any range other than "none" also sets the graph flag; choosing "none" leaves
                // that flag as it was.
                if (!option.value.equals("none")) {
                    pref.edit().putBoolean("graph", true).commit();
                }
            }

            // Every non-style key stores the option's value string, not its label, under its own
            // key.
            editor = pref.edit().putString(key, option.value);
        }

        editor.commit();
        // Marks the settings as changed, the same flag the checkbox toggle sets.
        pref.edit().putBoolean("refresh", true).commit();

        // Redraws the list so the bracketed choice text shows the newly saved value.
        refreshItems();
    }
}
