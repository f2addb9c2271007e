/*
 * Manages recurring events kept in the "user" SharedPreferences. It also edits one event and saves
 * it there. Each event lives in a numbered slot 1..99 under the keys event{i}_name, _type, _value
 * and _hall, and a slot exists only if its name key is present. The editor fields (date, type,
 * value, hallId, eventName) are changed by dialogs and written by saveEvent. saveEvent stores type
 * 1 (monthly) and type 2 (weekly) events in a free slot, and type 0 as an entry in a per-date item
 * list. Every list dialog and the event list share one onItemClick, which tells them apart by the
 * ListView tag. refreshView reloads the slots into events and redraws the form.
 */
package jp.obrorex.pachibo;
import androidx.fragment.app.FragmentActivity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;


public class EventActivity extends FragmentActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, DateDialog.DatePickListener {

    /**
     * Hall choice shown in the hall dialog: id is the hall's own id, not its halllist slot number.
     */
    class HallItem {
        int id;
        String name;
    }
    /**
     * Filled by loadHalls. HallAdapter reads this list directly, and onItemClick tag 4 maps a
     * position back to an id through it.
     */
    public List<HallItem> halls = new ArrayList<HallItem>();

    /**
     * One stored event slot: id is the slot number, and type and value have the same meaning as
     * the editor fields of the same names.
     */
    class EventItem {
        int id;
        String name;
        int hallId;
        int type;
        int value;
    }
    /**
     * EventAdapter wraps this same list instance, so loadEvents must clear and refill it in place,
     * not replace it.
     */
    public List<EventItem> events = new ArrayList<EventItem>();

    private Context context;
    /**
     * Picked date for type 0, packed as year*10000 + month*100 + day.
     */
    private int date;
    /**
     * 0 = single date, 1 = monthly, 2 = weekly; used as an index into typeNames and the labels in
     * refreshView.
     */
    private int type;
    /**
     * Bit mask for types 1 and 2: bit i is day i+1 for monthly, or Analysis.WEEKDAY_NAMES[i] for
     * weekly.
     */
    private int value;
    /**
     * 0 means no hall chosen; refreshView then shows a fixed label instead of looking up a name.
     */
    private int hallId;
    private String eventName = "";

    /**
     * Order must match the type codes, because the type dialog's row position becomes the type.
     */
    private String[] typeNames = new String[] {
      "日付", "毎月", "毎週"
    };

    /**
     * Kept in fields so onItemClick can dismiss the dialog once a row is tapped.
     */
    AlertDialog typeDialog;
    AlertDialog hallDialog;

    /**
     * Row adapter for the multi-select dialogs: a row is highlighted when the bit at its position
     * is set in mask.
     */
    class MultiChoiceAdapter extends ArrayAdapter<String> {
        List<String> rows;
        private LayoutInflater inflater;
        int mask;

        /**
         * value seeds the mask so rows chosen earlier show as selected when the dialog opens.
         */
        public MultiChoiceAdapter(Context context, int resource, List<String> rows, int value) {
            super(context, resource, rows);
            this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.rows = rows;
            this.mask = value;
        }
        public void setSelectedMask(int mask) {
            this.mask = mask;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            if (view == null) {
                view = inflater.inflate(R.layout.list_cell_normal, null);
            }

            // For example, mask 5 (binary 101) makes rows 0 and 2 blue and every other row white.
            view.setBackgroundResource(((this.mask & (1 << position)) != 0) ? R.xml.cell_blue : R.xml.cell_white);

            TextView textView = (TextView) view.findViewById(R.id.name);
            textView.setText(this.rows.get(position));

            return view;
        }
    };

    class TypeAdapter extends ArrayAdapter<String> {
        List<String> rows;
        private LayoutInflater inflater;

        public TypeAdapter(Context context, int resource, List<String> rows) {
            super(context, resource, rows);
            this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.rows = rows;
        }
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            if (view == null) {
                view = inflater.inflate(R.layout.list_cell_normal, null);
            }

            String row = this.rows.get(position);
            TextView textView = (TextView) view.findViewById(R.id.name);
            textView.setText(row);

            return view;
        }
    };

    /**
     * Ignores the list passed to super for drawing and reads halls by position, so it relies on
     * being built with halls.
     */
    class HallAdapter extends ArrayAdapter<HallItem> {
        private LayoutInflater inflater;

        public HallAdapter(Context context, int resource, List<HallItem> rows) {
            super(context, resource, rows);
            this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            if (view == null) {
                view = inflater.inflate(R.layout.list_cell_normal, null);
            }

            HallItem item = halls.get(position);
            TextView textView = (TextView) view.findViewById(R.id.name);
            textView.setText(item.name);

            return view;
        }
    };

    class EventAdapter extends ArrayAdapter<EventItem> {
        List<EventItem> rows;
        private LayoutInflater inflater;

        public EventAdapter(Context context, int resource, List<EventItem> rows) {
            super(context, resource, rows);
            this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.rows = rows;
        }
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Prefs are needed only to resolve the hall id to a display name.
            SharedPreferences prefs = EventActivity.this.getSharedPreferences("user", MODE_PRIVATE);
            StringBuilder sb = new StringBuilder();

            if (view == null) {
                view = inflater.inflate(R.layout.list_cell_item, null);
            }

            EventItem item = this.rows.get(position);

            TextView textView = (TextView) view.findViewById(R.id.name);
            textView.setText(item.name);
            String value = "";
            // Types other than 1 and 2 fall through, so value stays "" and the memo line is blank.
            switch (item.type) {
                case 2:
                    sb.append("毎週 ");
                    // Bit i maps to Analysis.WEEKDAY_NAMES[i]. For example, value 5 gives "毎週 "
                    // followed by weekdays[0] and weekdays[2], joined with a comma. With no bits
                    // set the memo holds only the prefix, and type 0 leaves it empty.
                    for (int i = 0, c = 0; i < Analysis.WEEKDAY_NAMES.length; i++) {
                        if ((item.value & (1 << i)) != 0) {
                            if (c++ != 0) {
                                sb.append(",");
                            }
                            sb.append(Analysis.WEEKDAY_NAMES[i]);
                        }
                        value = new String(sb);
                    }
                    break;
                case 1:
                    sb.append("毎月 ");
                    // Bit i is day i+1. For example, value 6 (bits 1 and 2) gives the prefix
                    // followed by "2,3".
                    for (int i = 0, c = 0; i < 31; i++) {
                       if ((item.value & (1 << i)) != 0) {
                            if (c++ != 0) {
                                sb.append(",");
                            }
                            sb.append("" + (i + 1));
                        }
                        value = new String(sb);
                    }
                    break;
            }
            textView = (TextView) view.findViewById(R.id.memo);
            textView.setText(value);

            String hallName;
            // Hall 0 means no hall and gets the fixed label; any other id is read from
            // hall{id}_name and shows "" if that key is missing.
            if (item.hallId == 0) {
                hallName = "指定なし";
            }
            else {
                hallName = prefs.getString("hall" + item.hallId + "_name", "");
            }
            textView = (TextView) view.findViewById(R.id.hall);
            textView.setText(hallName);

            return view;
        }
    };

    /**
     * Returns the name of the first slot, in order 1..99, whose mask matches, or "" when none
     * does. day must be 1..31 because bit day - 1 is tested. weekday is used directly as a bit
     * index, so it must use the same numbering as Analysis.WEEKDAY_NAMES. Type 0 events live under the
     * "item" prefix and never match here.
     */
    static String findEventNameFor(Context context, int day, int weekday) {
        // Slots are scanned in ascending order, so when several events match, the lowest slot
        // number wins.
        SharedPreferences prefs = context.getSharedPreferences("user", MODE_PRIVATE);
        for (int i = 1; i < 100; i++) {
            String key = "event" + i + "_name";
            if (prefs.contains(key)) {
                String name = prefs.getString(key, "");
                int type = prefs.getInt("event" + i + "_type", 0);
                int value = prefs.getInt("event" + i + "_value", 0);
                switch (type) {
                    case 1:
                        if ((value & (1 << (day - 1))) != 0) {
                            return name;
                        }
                        break;
                    case 2:
                        if ((value & (1 << weekday)) != 0) {
                            return name;
                        }
                        break;
                }
            }
        }
        return "";
    }

    /**
     * Works in two modes. If records is non-null, a record with type 5 and index -1 is appended
     * for every matching monthly or weekly event, and "" is returned. If records is null, it
     * returns the name of the first matching slot, like findEventNameFor.
     */
    static String addEventRecords(CalendarView calendarView, List<CalendarView.Record> records, int year, int month, int day, int weekday) {
        SharedPreferences prefs = calendarView.getSharedPreferences("user", MODE_PRIVATE);

        CalendarView.Record record;
        String eventName = "";
        for (int i = 1; i < 100; i++) {
            String key = "event" + i + "_name";
            if (prefs.contains(key)) {
                eventName = prefs.getString(key, "");
                int type = prefs.getInt("event" + i + "_type", 0);
                int value = prefs.getInt("event" + i + "_value", 0);
                // A missing _hall key gives 0, so the hall name lookup reads hall0_name and falls
                // back to "" when that key is absent.
                int hall = prefs.getInt("event" + i + "_hall", 0);
                switch (type) {
                    case 1:
                        if ((value & (1 << (day - 1))) != 0) {
                            // The null check is what selects the mode: collect every match, or
                            // stop at the first one.
                            if (records != null) {
                                record = calendarView.createRecord();
                                record.type = 5;
                                record.name = eventName;
                                record.index = -1;
                                record.hallName = prefs.getString("hall" + hall + "_name", "");
                                records.add(record);
                            }
                            else {
                                return eventName;
                            }
                        }
                        break;
                    case 2:
                        if ((value & (1 << weekday)) != 0) {
                            if (records != null) {
                                record = calendarView.createRecord();
                                record.type = 5;
                                record.name = eventName;
                                record.index = -1;
                                record.hallName = prefs.getString("hall" + hall + "_name", "");
                                records.add(record);
                            }
                            else {
                                return eventName;
                            }
                        }
                        break;
                }
            }
        }
        // Reached when nothing matched, and also whenever records is non-null, even if records
        // were added.
        return "";
    }

    void loadEvents() {
        SharedPreferences prefs = getSharedPreferences("user", MODE_PRIVATE);

        // Cleared first so that slots deleted since the last load disappear from the list.
        events.clear();
        for (int i = 1; i < 100; i++) {
            String key = "event" + i + "_name";
            if (prefs.contains(key)) {
                EventItem item = new EventItem();
                item.id = i;
                item.name = prefs.getString(key, "");
                // Missing keys read as 0, which means no hall and type 0 respectively.
                item.hallId = prefs.getInt("event" + i + "_hall", 0);
                item.type = prefs.getInt("event" + i + "_type", 0);
                item.value = prefs.getInt("event" + i + "_value", 0);
                events.add(item);
            }
        }
    }

    void loadHalls() {
        SharedPreferences prefs = getSharedPreferences("user", MODE_PRIVATE);
        halls.clear();
        // halllist slots 1..599 each hold a hall id. The name is fetched by that id, so the list
        // order follows slot order, not id order.
        for (int i = 1; i < 600; i++) {
            String key = "halllist" + i + "_id";
            if (prefs.contains(key)) {
                int id = prefs.getInt(key, 0);
                HallItem item = new HallItem();
                item.id = id;
                item.name = prefs.getString("hall" + id + "_name", "");
                halls.add(item);
            }
        }
    }

    /**
     * id is the event's slot number, not its list position.
     */
    void confirmDeleteEvent(int id) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        final SharedPreferences prefs = getSharedPreferences("user", MODE_PRIVATE);

        alert.setTitle("削除");
        // The name is read now, before deletion, so the message can show it.
        alert.setMessage("\"" + prefs.getString("event" + id + "_name", "") + "\"を削除します。\nよろしいですか？");
        alert.setPositiveButton("はい", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Removing the _name key is what frees the slot: every scan here tests only that
                // key, so the other three removals just clear leftovers.
                prefs.edit().remove("event" + id + "_name").commit();
                prefs.edit().remove("event" + id + "_type").commit();
                prefs.edit().remove("event" + id + "_value").commit();
                prefs.edit().remove("event" + id + "_hall").commit();
                // Reloads events so the deleted slot leaves the list.
                refreshView();
            }
        });
        alert.setNegativeButton("いいえ", null);
        alert.show();
    }

    /**
     * Returns the lowest slot in 1..99 with no _name key, or 0 if all 99 are taken.
     */
    int findFreeEventIndex(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("user", MODE_PRIVATE);
        int id = 0;
        for (int i = 1; i < 100; i++) {
            String key = "event" + i + "_name";
            if (prefs.contains(key) == false) {
                id = i;
                break;
            }
        }
        return id;
    }

    public void showDatePicker() {
        DateDialog dialog = new DateDialog();
        // The chosen date comes back through onResult, which stores it in date.
        dialog.setResultTarget(this, R.id.date);
        dialog.setDate(date);
        dialog.show(this.getSupportFragmentManager(), "");
    }

    public void showDayOfMonthDialog() {
        ListView list = new ListView(this);
        List<String> rows = new ArrayList<String>();
        for (int i = 1; i <= 31; i++) {
            rows.add("" + i);
        }
        // Starts from the current mask so days already chosen show as selected; toggles arrive in
        // onItemClick with tag 2.
        MultiChoiceAdapter adapter = new MultiChoiceAdapter(this, 0, rows, this.value);
        list.setSelector(new ColorDrawable(0));
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        list.setDividerHeight(0);
        list.setTag(2);

        AlertDialog.Builder d = new AlertDialog.Builder(this);
        d.setTitle("日にち");
        d.setMessage("複数指定可能");
        d.setView(list);
        d.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The toggles have already changed value; OK only redraws the form's value text.
                refreshView();
            }
        });

        AlertDialog dialog = d.create();
        dialog.show();
    }

    public void showHallDialog() {
        ListView list = new ListView(this);
        // Rows come from halls as loaded in onCreate.
        HallAdapter adapter = new HallAdapter(this, 0, halls);
        list.setSelector(new ColorDrawable(0));
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        list.setDividerHeight(0);
        // Tag 4 makes onItemClick store the hall id and close hallDialog.
        list.setTag(4);

        AlertDialog.Builder d = new AlertDialog.Builder(this);
        d.setTitle("ホール");
        d.setView(list);

        hallDialog = d.create();
        hallDialog.show();
    }

    void showNameDialog() {
        final EditText editText = new EditText(this);
        // Prefills with the name being edited; eventName changes only if OK is pressed.
        editText.setText(eventName);

        AlertDialog.Builder d = new AlertDialog.Builder(this);
        d.setTitle("イベント名");
        d.setView(editText);
        d.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                eventName = editText.getText().toString();
                refreshView();
            }
        });
        d.setNegativeButton("キャンセル", null);
        d.show();
    }

    /**
     * position is an index into events at the moment of the long press.
     */
    void showEventMenu(final int position) {
        String[] items = new String[] {
                "名前変更", "削除"
        };

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("メニュー");
        alert.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The item is looked up when a menu entry is chosen, and its slot id, not the
                // position, goes to rename or delete.
                EventItem item = events.get(position);
                switch (i) {
                    case 0:
                        showRenameDialog(item.id);
                        break;
                    case 1:
                        confirmDeleteEvent(item.id);
                        break;
                }
            }
        });
        alert.show();
    }

    public void showTypeDialog() {
        ListView list = new ListView(this);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < typeNames.length; i++) {
            rows.add(typeNames[i]);
        }
        TypeAdapter adapter = new TypeAdapter(this, 0, rows);
        list.setSelector(new ColorDrawable(0));
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        list.setDividerHeight(0);
        // Tag 0 makes onItemClick treat the tapped position as the new type.
        list.setTag(0);

        AlertDialog.Builder d = new AlertDialog.Builder(this);
        d.setTitle("タイプ");
        d.setView(list);
        // The button has an empty handler, so pressing it only closes the dialog.
        d.setPositiveButton("キャンセル", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });

        typeDialog = d.create();
        typeDialog.show();
    }

    public void showWeekdayDialog() {
        ListView list = new ListView(this);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < Analysis.WEEKDAY_NAMES.length; i++) {
            rows.add(Analysis.WEEKDAY_NAMES[i]);
        }
        // Same as the day-of-month dialog, but bit i is Analysis.WEEKDAY_NAMES[i], and toggles arrive
        // with tag 3.
        MultiChoiceAdapter adapter = new MultiChoiceAdapter(this, 0, rows, this.value);
        list.setSelector(new ColorDrawable(0));
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        list.setDividerHeight(0);
        list.setTag(3);

        AlertDialog.Builder d = new AlertDialog.Builder(this);
        d.setTitle("曜日");
        d.setMessage("複数指定可能");
        d.setView(list);
        d.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                refreshView();
            }
        });

        AlertDialog dialog = d.create();
        dialog.show();
    }

    void refreshView() {
        SharedPreferences prefs = getSharedPreferences("user", MODE_PRIVATE);
        StringBuilder sb = new StringBuilder();
        // Label for the value row, indexed by type like typeNames.
        String[] values = new String[] {
                "日付", "日にち", "曜日"
        };
        String value = "";
        // Reloads the slots first so the list below matches the stored state after any save,
        // rename or delete.
        loadEvents();

        String hallName;
        if (this.hallId == 0) {
            hallName = "指定なし";
        }
        else {
            hallName = prefs.getString("hall" + this.hallId + "_name", "");
        }
        TextView t = (TextView)findViewById(R.id.hall);
        t.setText(hallName);

        t = (TextView)findViewById(R.id.name);
        t.setText(this.eventName);

        t = (TextView)findViewById(R.id.type);
        // Assumes type is 0..2; both arrays have exactly three entries.
        t.setText(this.typeNames[type]);

        t = (TextView)findViewById(R.id.value_name);
        t.setText(values[this.type]);
        switch (this.type) {
            case 0:
                // Unpacks the packed date: date/10000 is the year, (date/100)%100 is the month and
                // date%100 is the day, with month and day padded to two digits.
                value = String.format("%d年%02d月%02d日", this.date / 10000, (this.date / 100) % 100, this.date % 100);
                break;
            case 1:
                // Same joining as the list's memo but without a prefix. An empty mask gives "",
                // and for example value 1 gives "1".
                for (int i = 0, c = 0; i < 31; i++) {
                    if ((this.value & (1 << i)) != 0) {
                        if (c++ != 0) {
                            sb.append(",");
                        }
                        sb.append("" + (i + 1));
                    }
                    value = new String(sb);
                }
                break;
            case 2:
                for (int i = 0, c = 0; i < Analysis.WEEKDAY_NAMES.length; i++) {
                    if ((this.value & (1 << i)) != 0) {
                        if (c++ != 0) {
                            sb.append(",");
                        }
                        sb.append(Analysis.WEEKDAY_NAMES[i]);
                    }
                    value = new String(sb);
                }
                break;
        }
        t = (TextView)findViewById(R.id.value);
        t.setText(value);

        ListView listView = (ListView)findViewById(R.id.list);
        // The null check skips the list update when the layout has no list.
        if (listView != null) {
            // The adapter set in onCreate wraps events, so notifying it is enough after loadEvents
            // refilled that list.
            EventAdapter adapter = (EventAdapter)listView.getAdapter();
            adapter.notifyDataSetChanged();
        }
    }

    void showRenameDialog(final int id) {
        final EditText editText = new EditText(this);
        final SharedPreferences prefs = getSharedPreferences("user", MODE_PRIVATE);
        // Unlike showNameDialog, this edits a stored slot directly, not the editor's eventName.
        editText.setText(prefs.getString("event" + id + "_name", ""));

        AlertDialog.Builder d = new AlertDialog.Builder(this);
        d.setTitle("名前変更");
        d.setView(editText);
        d.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Only the _name key is rewritten; type, value and hall of the slot stay as they
                // were.
                prefs.edit().putString("event" + id + "_name", editText.getText().toString()).commit();
                refreshView();
            }
        });
        d.setNegativeButton("キャンセル", null);
        d.show();
    }

    boolean saveEvent() {
        SharedPreferences prefs = getSharedPreferences("user", MODE_PRIVATE);
        String name = this.eventName;
        // A fresh slot is taken on every save, so an event loaded from the list is stored again as
        // a new slot rather than overwriting its own.
        int id = findFreeEventIndex(this);

        // An empty name is replaced by a default name so the saved entry always has a title.
        if (name.length() == 0) {
            name = "イベント";
        }
        // Type 0 is not a recurring event. It is appended to the list of items for that date,
        // whose keys start with "item" followed by the date as eight digits.
        if (type == 0) {
            String prefix = String.format("item%08d_", this.date);
            // count is read before it is raised, so the new entry takes the old count as its
            // index. For example, count 2 writes entry 2 and leaves count at 3.
            int index = prefs.getInt(prefix + "count", 0);
            prefs.edit().putInt(prefix + "count", index + 1).commit();
            // Saved with item type 3, together with the title and hall id.
            prefs.edit().putInt(prefix + index + "_type", 3).commit();
            prefs.edit().putString(prefix + index + "_title", name).commit();
            prefs.edit().putInt(prefix + index + "_hall_id", this.hallId).commit();
        }
        else {
            // All four slot keys are written; the _name key is what makes the slot visible to the
            // scanning methods.
            prefs.edit().putString("event" + id + "_name", name).commit();
            prefs.edit().putInt("event" + id + "_type", this.type).commit();
            prefs.edit().putInt("event" + id + "_value", this.value).commit();
            prefs.edit().putInt("event" + id + "_hall", this.hallId).commit();
        }
        // Returns true on every path.
        return true;
    }

    /**
     * DatePickListener
     */
    @Override
    public void onResult(int date, int id) {
        // Only the date changes; type and value stay as they were.
        this.date = date;
        refreshView();
    }

    @Override
    public void onClick(View view) {
        // These are separate ifs, not else-ifs, but a view has only one id, so at most one branch
        // runs.
        if (view.getId() == R.id.hall) {
            showHallDialog();
        }
        if (view.getId() == R.id.type) {
            showTypeDialog();
        }
        if (view.getId() == R.id.value) {
            // The value button opens the picker that fits the current type: a date picker, the day
            // grid or the weekday list.
            switch (this.type) {
                case 0:
                    showDatePicker();
                    break;
                case 1:
                    showDayOfMonthDialog();
                    break;
                case 2:
                    showWeekdayDialog();
                    break;
            }
        }
        if (view.getId() == R.id.name) {
            showNameDialog();
        }
        if (view.getId() == R.id.save) {
            // saveEvent stores the form; refreshView then reloads the slots so a new recurring
            // event appears in the list.
            saveEvent();
            refreshView();
        }
        // Runs for every click, including ids that match no branch.
        AppUtils.vibrate2(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The events here are keyed by slot in the "user" preferences file.
        SharedPreferences prefs = getSharedPreferences("user", MODE_PRIVATE);
        this.context = this;
        this.type = 0;
        Calendar c = Calendar.getInstance();
        // Calendar.MONTH counts from 0, hence the +1.
        this.date = c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DATE);

        super.onCreate(savedInstanceState);

        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_event);

        // Sets the refresh flag to true each time this screen is created.
        prefs.edit().putBoolean("refresh", true).commit();
        // Halls are loaded once here; the hall dialog later reuses this list.
        loadHalls();

        Button button;
        button = (Button)findViewById(R.id.hall);
        button.setOnClickListener(this);
        button = (Button)findViewById(R.id.type);
        button.setOnClickListener(this);
        button = (Button)findViewById(R.id.value);
        button.setOnClickListener(this);
        button = (Button)findViewById(R.id.name);
        button.setOnClickListener(this);
        button = (Button)findViewById(R.id.save);
        button.setOnClickListener(this);

        ListView listView = (ListView)findViewById(R.id.list);
        // Tag 5 routes taps on the event list to the load-into-editor branch of onItemClick.
        listView.setTag(5);
        EventAdapter adapter = new EventAdapter(this, 0, events);
        listView.setSelector(new ColorDrawable(0));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        listView.setDividerHeight(0);

        // The first refreshView fills both the form and the event list, which is still empty at
        // this point.
        refreshView();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        SharedPreferences prefs = getSharedPreferences("user", MODE_PRIVATE);
        ListView listView = (ListView)adapterView;
        // Every list shown by this activity carries an Integer tag: 0 type, 2 days of month, 3
        // weekdays, 4 hall, 5 events.
        int tag = (Integer) listView.getTag();
        switch (tag) {
            case 4:
                // The position indexes halls; the stored value is the hall's own id.
                this.hallId = halls.get(position).id;
                String hallName = prefs.getString("hall" + this.hallId + "_name", "");
                Button b = (Button)findViewById(R.id.hall);
                b.setText(hallName);
                // hallDialog must be the dialog opened by showHallDialog, because this branch
                // closes it.
                hallDialog.dismiss();
                break;
            case 5:
                // list positions are 0-based, stored events are keyed by their own id
                int eventId = events.get(position).id;
                this.eventName = prefs.getString("event" + eventId + "_name", "");
                // Loads every editor field from the slot, so a later save writes the same settings
                // again.
                this.type = prefs.getInt("event" + eventId + "_type", 0);
                this.value = prefs.getInt("event" + eventId + "_value", 0);
                this.hallId = prefs.getInt("event" + eventId + "_hall", 0);
                refreshView();
                break;
            case 0:
                this.type = position;
                // The mask is cleared because its bits mean days for monthly and weekdays for
                // weekly, so keeping them would give wrong selections under the new type.
                this.value = 0;
                // The button text is copied from the tapped row, which shows typeNames[position].
                TextView t = (TextView)view.findViewById(R.id.name);
                String s = t.getText().toString();
                Button button = (Button)findViewById(R.id.type);
                button.setText(s);
                typeDialog.dismiss();
                refreshView();
                break;
            case 2:
                // XOR toggles one choice. For example, tapping position 4 flips bit 16, which is
                // day 5 in the monthly grid.
                this.value ^= (1 << position);
                ((MultiChoiceAdapter) listView.getAdapter()).setSelectedMask(this.value);
                ((ArrayAdapter)listView.getAdapter()).notifyDataSetChanged();
                break;
            case 3:
                // Same toggle as tag 2; here position indexes Analysis.WEEKDAY_NAMES.
                this.value ^= (1 << position);
                ((MultiChoiceAdapter) listView.getAdapter()).setSelectedMask(this.value);
                ((ArrayAdapter)listView.getAdapter()).notifyDataSetChanged();
                break;
        }
        AppUtils.vibrate2(this);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Only the event list registers this listener, so position always indexes events.
        showEventMenu(position);
        AppUtils.vibrate2(context);
        // Returning true consumes the long press, so no ordinary item click follows it.
        return true;
    }
}
