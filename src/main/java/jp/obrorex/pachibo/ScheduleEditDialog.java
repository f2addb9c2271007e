/*
 * Edits one schedule entry kept in the "user" SharedPreferences under keys of the form "item" +
 * yyyyMMdd + "_" + index + "_" + field. loadFromIntent must run before the dialog is created,
 * since it sets the date and the entry index that onCreateDialog uses to load title, time and
 * memo. The title, date, time and memo buttons open sub-dialogs whose results are written back
 * into the fields and redrawn by refreshViews. Pressing OK calls save, which writes the fields,
 * and then reports result 0 with the stored request code to the listener.
 */
package jp.obrorex.pachibo;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.DialogFragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class ScheduleEditDialog extends DialogFragment implements View.OnClickListener, DateDialog.DatePickListener, TimeDialog.OnTimeSetListener {

    // yyyyMMdd形式の日付
    private int date;
    /**
     * Date the entry was loaded under; save compares it with date to tell whether the entry was
     * moved to another day.
     */
    private int originalDate;
    private String memo;
    /**
     * Time as an HHMM integer, e.g. 930 is shown as "09時30分".
     */
    private int time;
    private String title;
    /**
     * Passed back unchanged to the listener so the caller can tell which request finished.
     */
    private int requestCode;
    /**
     * Set only in onCreateDialog; refreshViews reads it, so refreshViews must not run before the
     * dialog has been created.
     */
    private View dialogView;
    /**
     * -1 marks a new entry; any other value is the slot number within the day.
     */
    private int index;
    private ScheduleResultListener listener;

    public interface ScheduleResultListener {
        public void onResult(int resultCode, int requestCode);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        SharedPreferences pref = getActivity().getSharedPreferences("user", Activity.MODE_PRIVATE);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog_schedule, null, false);
        dialogView = v;
        // Splits yyyyMMdd back into parts with /10000, /100 % 100 and % 100, then pads month and
        // day to two digits to build the key prefix.
        if (index != -1) {
            int year = date / 10000;
            int month = (date / 100) % 100;
            int day = date % 100;
            String header = String.format("item%d%02d%02d_", year, month, day);
            title = pref.getString(header + index + "_title", "");
            time = pref.getInt(header + index + "_time", 0);
            memo = pref.getString(header + index + "_memo", "");
        } else {
            title = "";
            time = 0;
            memo = "";
        }
        builder.setView(v);
        View view = inflater.inflate(R.layout.dialog_title, null);
        TextView tv = (TextView)view.findViewById(R.id.name);
        tv.setText("スケジュール");
        // The TextView itself is used as the custom title, not the inflated view that holds it.
        builder.setCustomTitle(tv);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                save();
                AppUtils.vibrate2(getActivity());
                if (listener != null) {
                    listener.onResult(0, requestCode);
                }
            }
        });
        ((Button)v.findViewById(R.id.title)).setOnClickListener(this);
        ((Button)v.findViewById(R.id.date)).setOnClickListener(this);
        ((Button)v.findViewById(R.id.time)).setOnClickListener(this);
        ((Button)v.findViewById(R.id.memo)).setOnClickListener(this);
        // Fills the buttons with the loaded values before the dialog is shown.
        refreshViews();
        return builder.create();
    }

    public void showDatePicker() {
        DateDialog dialog = new DateDialog();
        dialog.setDate(date);
        dialog.setResultTarget(this, R.id.date);
        dialog.show(getActivity().getSupportFragmentManager(), "");
    }

    public void showMemoDialog() {
        final FragmentActivity a = getActivity();
        final EditText edittext = new EditText(a);
        edittext.setText(memo);
        AlertDialog.Builder builder = new AlertDialog.Builder(a);
        builder.setTitle("メモ");
        builder.setView(edittext);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                memo = edittext.getText().toString();
                refreshViews();
            }
        });
        final AlertDialog dialog = builder.create();
        edittext.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Forces the soft keyboard open once the text field gains focus.
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        dialog.show();
    }

    public void showTimePicker() {
        TimeDialog dialog = new TimeDialog();
        dialog.setTime(time);
        dialog.setCallback(this, R.id.time);
        dialog.show(getActivity().getSupportFragmentManager(), "");
    }

    public void showTitleDialog() {
        final FragmentActivity a = getActivity();
        final EditText edittext = new EditText(a);
        edittext.setText(title);
        edittext.setInputType(InputType.TYPE_CLASS_TEXT);
        AlertDialog.Builder builder = new AlertDialog.Builder(a);
        builder.setTitle("タイトル");
        builder.setView(edittext);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                title = edittext.getText().toString();
                refreshViews();
            }
        });
        final AlertDialog dialog = builder.create();
        edittext.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        dialog.show();
    }

    void refreshViews() {
        int year = date / 10000;
        int month = (date / 100) % 100;
        int day = date % 100;
        ((Button)dialogView.findViewById(R.id.title)).setText(title);
        ((Button)dialogView.findViewById(R.id.date)).setText(String.format("%d年%02d月%02d日", year, month, day));
        ((Button)dialogView.findViewById(R.id.time)).setText(String.format("%02d時%02d分", time/100, time%100));
        ((Button)dialogView.findViewById(R.id.memo)).setText(memo);
    }

    public void save() {
        SharedPreferences pref = getActivity().getSharedPreferences("user", Activity.MODE_PRIVATE);
        // When an existing entry's date has changed, only its "_type" key under the old day is
        // removed, and the entry is then saved as a new one under the new day.
        if (originalDate != date && index != -1) {
            int year = originalDate / 10000;
            int month = (originalDate / 100) % 100;
            int day = originalDate % 100;
            String header = String.format("item%d%02d%02d_", year, month, day);
            pref.edit().remove(header + index + "_type").commit();
            index = -1;
        }
        int year = date / 10000;
        int month = (date / 100) % 100;
        int day = date % 100;
        String header = String.format("item%d%02d%02d_", year, month, day);
        int i = index;
        // A new entry takes the day's current count as its slot and raises the count by one, e.g.
        // a count of 2 gives slot 2 and the count becomes 3.
        if (index == -1) {
            i = pref.getInt(header + "count", 0);
            pref.edit().putInt(header + "count", i + 1).commit();
        }
        // 種別2: スケジュール
        pref.edit().putInt(header + i + "_type", 2).commit();
        // Each field is committed on its own, so the entry is written key by key.
        pref.edit().putString(header + i + "_title", title).commit();
        pref.edit().putInt(header + i + "_time", time).commit();
        pref.edit().putString(header + i + "_memo", memo).commit();
    }

    void setListener(ScheduleResultListener l, int requestCode) {
        listener = l;
        this.requestCode = requestCode;
    }

    public void loadFromIntent(Intent intent) {
        int year = intent.getIntExtra("year", 0);
        int month = intent.getIntExtra("month", 0);
        int day = intent.getIntExtra("day", 0);
        // Index defaults to 0 when the extra is absent, which selects an existing slot rather than
        // a new one.
        index = intent.getIntExtra("index", 0);
        // Packs the parts into yyyyMMdd, the form used throughout this class.
        date = year * 10000 + month * 100 + day;
        originalDate = date;
    }

    @Override
    public void onResult(int result, int id) {
        // Date and time pickers both call back here; the id given when each picker was set up
        // tells which field the result belongs to.
        if (id == R.id.date) {
            date = result;
        }
        if (id == R.id.time) {
            time = result;
        }
        refreshViews();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.title) {
            showTitleDialog();
        }
        if (v.getId() == R.id.date) {
            showDatePicker();
        }
        if (v.getId() == R.id.time) {
            showTimePicker();
        }
        if (v.getId() == R.id.memo) {
            showMemoDialog();
        }
        // Vibrates on every click, whether or not the view matched one of the buttons.
        AppUtils.vibrate2(getActivity());
    }


}
