/*
 * A modal dialog for picking a time of day on an hour drum and a minute drum, with the value
 * passed in and returned as one integer. Callers set the title, the initial time, the request code
 * and listener, and whether to show a "now" button before showing it; onCreateDialog uses those
 * fields. Pressing OK reads both drums, combines them, reports the result to the listener and
 * dismisses the dialog.
 */
package jp.obrorex.pachibo;
import androidx.fragment.app.DialogFragment;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.TextView;

import java.util.Calendar;

public class TimeDialog extends DialogFragment implements View.OnClickListener {
	private Dialog dialog;
	private int time;
	private String title;
	OnTimeSetListener listener;
	private int requestCode;
	private boolean showNow = false;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		dialog = new Dialog(getActivity());
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    	dialog.getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
    	dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setContentView(R.layout.dialog_time);

        DrumView drumView = (DrumView) dialog.findViewById(R.id.hour);
        // Splits the encoded time; for example, 905 starts the hour drum at 9 and the minute drum
        // at 5.
        drumView.setPendingPosition((time / 100) % 100);

		drumView = (DrumView) dialog.findViewById(R.id.minute);
		drumView.setPendingPosition(time % 100); 

        SharedPreferences preferences = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
		// The "time_unit" preference is stored as a string with a default of "1"; Integer.parseInt
		// throws if the stored text is not a number.
		int unit = Integer.parseInt(preferences.getString("time_unit", "1"));

		// The step is applied only to the minute drum, which drumView refers to at this point.
		drumView.setMinuteStep(unit);

        Button button = (Button) dialog.findViewById(R.id.now);
        // The button is always wired up, but it stays hidden unless setShowNow(true) was called
        // before the dialog was created.
        if (!showNow)
        	button.setVisibility(View.GONE);
	        
        button.setOnClickListener(this);

		((TextView) dialog.findViewById(R.id.title)).setText(title);
		dialog.findViewById(R.id.ok).setOnClickListener(this);

		return dialog;

	}

	public void setShowNow(boolean showNow) {
		this.showNow = showNow;
	}

	void setCallback(OnTimeSetListener listener, int requestCode) {
		this.listener = listener;
		this.requestCode = requestCode;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	// time is encoded as hour * 100 + minute
	public void setTime(int time) {
		this.time = time;
	}

	@Override
	public void onClick(View v) {
        if (v.getId() == R.id.now) {
            // Scrolls both drums to the device's current local hour on a 24-hour clock and its
            // current minute.
            Calendar calendar = Calendar.getInstance();

            int hour = calendar.get(Calendar.HOUR_OF_DAY); // 時
            int minute = calendar.get(Calendar.MINUTE);    // 分
            ((DrumView) dialog.findViewById(R.id.hour)).scrollToValue(hour);
            ((DrumView) dialog.findViewById(R.id.minute)).scrollToValue(minute);

        }

        if (v.getId() == R.id.ok) {
    		super.onDestroyView();
    		// The result comes from wherever the drums currently stand, not from the time field;
    		// for example, hour 14 and minute 30 give 1430.
    		int hour = ((DrumView) dialog.findViewById(R.id.hour)).getCurrentValue();
    		int minute = ((DrumView) dialog.findViewById(R.id.minute)).getCurrentValue();
    		int result = hour * 100 + minute;
    		// The listener is called before dismiss, and only when one was set.
    		if (listener != null)
    			listener.onResult(result, requestCode);
    		dismiss();
        }
	}
	
	public interface OnTimeSetListener {
		void onResult(int time, int requestCode);
	}
}
