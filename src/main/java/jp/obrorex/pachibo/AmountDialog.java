/*
 * A modal dialog for entering an integer amount through six digit drums, per-digit plus and minus
 * buttons, a numeric keypad with fixed-sum keys, and an optional seek bar. Callers configure it
 * with setTitle, setAmount, setWideAmount, setShowYen and setCallback before it is shown, because
 * onCreateDialog reads those fields to build the layout. Every input path edits the one amount
 * field and then calls updateDisplay, which wraps the amount to the active digit range and
 * re-syncs the drums, the text value and the seek bar. When the view is destroyed, the final
 * amount is handed to the listener together with the request code.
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
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

public class AmountDialog extends DialogFragment implements View.OnClickListener, View.OnLongClickListener,
		DrumView.OnSettledListener {
	/**
	 * Built in onCreateDialog and nulled in onDestroyView; updateDisplay and the click handlers
	 * dereference it, so they only work while the dialog is showing.
	 */
	private Dialog dialog;
	/**
	 * Holds the value being edited; digit positions count from the left of its six-digit
	 * zero-padded form, with count0 as the hundred-thousands digit.
	 */
	private int amount;
	private String title;
	/**
	 * When false, only the lower four digits are shown and updateDisplay keeps the amount below
	 * 10000; when true, it keeps it below 1000000.
	 */
	private boolean wideAmount;
	private boolean showYen;
	private OnAmountSetListener listener;
	/**
	 * Passed back unchanged to the listener, so one listener can tell several dialogs apart.
	 */
	private int requestCode;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	SharedPreferences preferences = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
    	dialog = new Dialog(getActivity());
    	dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    	dialog.getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
    	dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setContentView(R.layout.dialog_amount);

        ((TextView) dialog.findViewById(R.id.title)).setText(title);

        SeekBar seekBar = (SeekBar) dialog.findViewById(R.id.seekbar);
        seekBar.setMax(100);

    	// The seek bar is hidden unless the "input_seek" preference is true; a missing preference
    	// counts as false.
    	if (!preferences.getBoolean("input_seek", false))
    		seekBar.setVisibility(View.GONE);

        seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// updateDisplay calls setProgress, which fires this callback with fromUser false;
				// the check stops that echo from rounding the amount down to a multiple of 1000.
				if (fromUser) {
					// Progress 0 to 100 maps to 0 to 100000 in steps of 1000; for example,
					// progress 37 gives 37000, which updateDisplay then wraps to the active range.
					amount = progress * 1000;
					updateDisplay();
				}
			}
		});

        // In four-digit mode, the top two drums, their plus and minus buttons, the 10000, 5000,
        // 1000 and 500 key layouts, and the comma are hidden.
        if (!wideAmount) {
    		int ids[] = { 
    				R.id.count0,
    				R.id.count1,
    				R.id.add0,
    				R.id.add1,
    				R.id.sub0,
    				R.id.sub1,
    				R.id.layout10000,
    				R.id.layout5000,
    				R.id.layout1000,
    				R.id.layout500,
    				R.id.comma,
    		};
    		for (int i = 0; i < ids.length; i++)
    			dialog.findViewById(ids[i]).setVisibility(View.GONE);
        }

        if (showYen) {
        	dialog.findViewById(R.id.point).setVisibility(View.VISIBLE);
        	dialog.findViewById(R.id.yen).setVisibility(View.VISIBLE);
        }

        // Each drum starts at one decimal digit of the amount; for example, 123456 puts count0 at
        // 1, count1 at 2, and so on down to count5 at 6.
        int c = amount;
		DrumView drumView = (DrumView) dialog.findViewById(R.id.count0);

		drumView.setPendingPosition((c / (10 * 10000)) % 10);
		drumView.setOnChangeListener(this, R.id.count0);

		drumView = (DrumView) dialog.findViewById(R.id.count1);
		drumView.setPendingPosition((c / (1 * 10000)) % 10);
		drumView.setOnChangeListener(this, R.id.count1);

		drumView = (DrumView) dialog.findViewById(R.id.count2);
		drumView.setPendingPosition((c / 1000) % 10);
		drumView.setOnChangeListener(this, R.id.count2);

		drumView = (DrumView) dialog.findViewById(R.id.count3);
		drumView.setPendingPosition((c / 100) % 10);
		drumView.setOnChangeListener(this, R.id.count3);

		drumView = (DrumView) dialog.findViewById(R.id.count4);
		drumView.setPendingPosition((c / 10) % 10);
		drumView.setOnChangeListener(this, R.id.count4);

		drumView = (DrumView) dialog.findViewById(R.id.count5);
		drumView.setPendingPosition((c / 1) % 10);
		drumView.setOnChangeListener(this, R.id.count5);

		((TextView) dialog.findViewById(R.id.value)).setText(GameResult.formatAmount(amount, false));
		// By default the formatted text value is shown; the drums are shown instead only when the
		// "input_drum" preference is true.
		if (!preferences.getBoolean("input_drum", false)) {
			dialog.findViewById(R.id.value).setVisibility(View.VISIBLE);
			dialog.findViewById(R.id.drum_value).setVisibility(View.GONE);
		} else {
			dialog.findViewById(R.id.value).setVisibility(View.GONE);
			dialog.findViewById(R.id.drum_value).setVisibility(View.VISIBLE);
		}

		int ids[] = { R.id.add0, R.id.add1, R.id.add2, R.id.add3, R.id.add4, R.id.add5,
				R.id.sub0, R.id.sub1, R.id.sub2, R.id.sub3, R.id.sub4, R.id.sub5, };
		for (int i = 0; i < ids.length; i++)
			((Button) dialog.findViewById(ids[i])).setOnClickListener(this);
		// The digit keys key0 to key9 are looked up by resource name, so each of those ids must
		// exist in the layout or the cast call fails on null.
		for (int i=0; i<10; i++)
				((Button) dialog.findViewById(getResources().getIdentifier(String.format("key%d", i), "id", getActivity().getPackageName())))
				.setOnClickListener(this);
		((Button) dialog.findViewById(R.id.key10000)).setOnClickListener(this);
		((Button) dialog.findViewById(R.id.key5000)).setOnClickListener(this);
		((Button) dialog.findViewById(R.id.key1000)).setOnClickListener(this);
		((Button) dialog.findViewById(R.id.key500)).setOnClickListener(this);
		((Button) dialog.findViewById(R.id.key00)).setOnClickListener(this);
		((Button) dialog.findViewById(R.id.ce)).setOnClickListener(this);
		((Button) dialog.findViewById(R.id.ce)).setOnLongClickListener(this);
		((Button) dialog.findViewById(R.id.ok)).setOnClickListener(this);

        return dialog;

	}

	@Override
	public void onDestroyView() {
        super.onDestroyView();
		// This runs however the dialog closes, so the current amount is reported even without
		// pressing OK; clearing the listener afterwards limits each setCallback to one report.
		if (listener != null)
			listener.onResult(amount, requestCode);
		dialog = null;
		listener = null;
	}

    // d counts digits from the right (1 = ones); the digit wraps between 0 and 9
    void adjustDigit(int d, int delta) {
    	// Digit d is taken from the six-digit padded string; for example, with amount 1234, d = 1
    	// and delta +1 turn "001234" into "001235", giving 1235.
    	char[] moji = String.format("%06d", amount).toCharArray();
    	int v = moji[6 - d] - '0' + delta;
    	// Wrapping has no carry into the next digit: 1239 with d = 1 and +1 becomes 1230, and 0
    	// with -1 becomes 9.
    	if (v >= 10)
    		v = 0;
    	if (v < 0)
    		v = 9;
    	moji[6 - d] = (char) (v + '0');
        amount = Integer.parseInt(String.valueOf(moji));
    	updateDisplay();
    }

	void updateDisplay() {

		// Extra high digits are dropped: 12345 becomes 2345 in four-digit mode, and 1234567
		// becomes 234567 in wide mode.
		if (wideAmount) {
			if (amount >= 1000000)
				amount %= 1000000;
		}
		if (!wideAmount) {
			if (amount >= 10000)
				amount %= 10000;
		}
        int c = amount;
		DrumView drumView;
		drumView = (DrumView) dialog.findViewById(R.id.count0);
		drumView.scrollToValue((c / (100 * 1000)) % 10);
		drumView = (DrumView) dialog.findViewById(R.id.count1);
		drumView.scrollToValue((c / (1 * 10000)) % 10);
		drumView = (DrumView) dialog.findViewById(R.id.count2);
		drumView.scrollToValue((c / 1000) % 10);
		drumView = (DrumView) dialog.findViewById(R.id.count3);
		drumView.scrollToValue((c / 100) % 10);
		drumView = (DrumView) dialog.findViewById(R.id.count4);
		drumView.scrollToValue((c / 10) % 10);
		drumView = (DrumView) dialog.findViewById(R.id.count5);
		drumView.scrollToValue((c / 1) % 10);
		((TextView) dialog.findViewById(R.id.value)).setText(GameResult.formatAmount(amount, false));
        ((SeekBar) dialog.findViewById(R.id.seekbar)).setProgress(c / 1000);
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	void appendDigit(int i) {
		// Shifts the amount one decimal place left and adds the key; for example, 123 with key 4
		// gives 1234, and then 12345 after key 5 wraps to 2345 in four-digit mode.
		amount *= 10;
		amount += i;
		updateDisplay();
	}

	void setCallback(OnAmountSetListener listener, int requestCode) {
		this.listener = listener;
		this.requestCode = requestCode;
	}

	@Override
	public void onClick(View v) {
		// After dismiss(), control still falls through the remaining checks and the final vibrate2
		// call.
		if (v.getId() == R.id.ok) {
			AppUtils.vibrate2(getActivity());
			dismiss();
		}

		if (v.getId() == R.id.add0)
			adjustDigit(6, +1);
		if (v.getId() == R.id.sub0)
			adjustDigit(6, -1);
		if (v.getId() == R.id.add1)
			adjustDigit(5, +1);
		if (v.getId() == R.id.sub1)
			adjustDigit(5, -1);
		if (v.getId() == R.id.add2)
			adjustDigit(4, +1);
		if (v.getId() == R.id.sub2)
			adjustDigit(4, -1);
		if (v.getId() == R.id.add3)
			adjustDigit(3, +1);
		if (v.getId() == R.id.sub3)
			adjustDigit(3, -1);
		if (v.getId() == R.id.add4)
			adjustDigit(2, +1);
		if (v.getId() == R.id.sub4)
			adjustDigit(2, -1);
		if (v.getId() == R.id.add5)
			adjustDigit(1, +1);
		if (v.getId() == R.id.sub5)
			adjustDigit(1, -1);
		
		if (v.getId() == R.id.key9)
			appendDigit(9);
		if (v.getId() == R.id.key8)
			appendDigit(8);
		if (v.getId() == R.id.key7)
			appendDigit(7);
		if (v.getId() == R.id.key6)
			appendDigit(6);
		if (v.getId() == R.id.key5)
			appendDigit(5);
		if (v.getId() == R.id.key4)
			appendDigit(4);
		if (v.getId() == R.id.key3)
			appendDigit(3);
		if (v.getId() == R.id.key2)
			appendDigit(2);
		if (v.getId() == R.id.key1)
			appendDigit(1);
		if (v.getId() == R.id.key0)
			appendDigit(0);
		if (v.getId() == R.id.key10000) {
			amount += 10000;
			updateDisplay();
		}
		if (v.getId() == R.id.key5000) {
			amount += 5000;
			updateDisplay();
		}
		if (v.getId() == R.id.key1000) {
			amount += 1000;
			updateDisplay();
		}
		if (v.getId() == R.id.key500) {
			amount += 500;
			updateDisplay();
		}
		// Each appendDigit wraps separately, so 12 becomes 1200, and in four-digit mode 123
		// becomes 2300.
		if (v.getId() == R.id.key00) {
			appendDigit(0);
			appendDigit(0);
		}
		if (v.getId() == R.id.ce) {
			// Drops the last digit, for example 1234 to 123; a long press on the same key clears
			// the amount to zero instead.
			amount /= 10;
			updateDisplay();
		}
		AppUtils.vibrate2(getActivity());
	}

	@Override
	public boolean onLongClick(View v) {
		if (v.getId() == R.id.ce) {
			amount = 0;
			updateDisplay();
		}
		return false;
	}
	
	@Override
	public void onSettled(int viewId, int value) {
		// When a drum stops, its digit in the padded string is replaced; for example, with amount
		// 1234, count2 settling on 7 gives "007234", or 7234, with no call to updateDisplay.
		char[] moji = String.format("%06d", amount).toCharArray();
		if (viewId == R.id.count0)
			moji[0] = (char) ('0' + (value % 10));
		if (viewId == R.id.count1)
			moji[1] = (char) ('0' + (value % 10));
		if (viewId == R.id.count2)
			moji[2] = (char) ('0' + (value % 10));
		if (viewId == R.id.count3)
			moji[3] = (char) ('0' + (value % 10));
		if (viewId == R.id.count4)
			moji[4] = (char) ('0' + (value % 10));
		if (viewId == R.id.count5)
			moji[5] = (char) ('0' + (value % 10));
		amount = Integer.parseInt(String.valueOf(moji));
	}

	public interface OnAmountSetListener {
		void onResult(int amount, int requestCode);
	}

	public void setWideAmount(boolean b) {
		wideAmount = b;
	}

	public void setShowYen(boolean b) {
		showYen = b;
	}

}
