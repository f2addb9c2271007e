/*
 * Collects a four-digit number from an on-screen keypad and hands it to a listener as an int.
 * Digit keys fill four slots from the last index down to the first, and refreshDigits redraws the
 * slots and a cursor. Delete clears all of them. OK, once all four are filled, dismisses the
 * dialog and reports the value once. readArguments supplies the title, the message and the
 * outside-tap setting before the dialog is created.
 */
package jp.obrorex.pachibo;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class PinDialog extends DataTransferDialog{
	public interface OnPinEnteredListener{
		void onPinEntered(int result);
	}
	private List<String> entries = new ArrayList<String>();
	private int selectType = 0;
	private int initialSelection = -1;
	private OnPinEnteredListener listener2 = null;
	private String title2;
	private String message2;
	private int padding = 5;
	private int fontSize = 18;
	boolean cancelOutside = true;
	Dialog dialog2;
	/**
	 * digits holds one value per slot, and digitCount counts the slots still empty. The next digit
	 * goes to index digitCount - 1.
	 */
	int digitCount, digits[] = new int[4];

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
		dialog2 = new Dialog(getActivity());
		dialog2.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog2.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog2.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog2.setContentView(R.layout.dialog_inherit);
		
		super.onCreate(savedInstanceState);
		((TextView)dialog2.findViewById(R.id.title)).setText(title2);
		if (message2 == null || message2.length() == 0){
			dialog2.findViewById(R.id.message).setVisibility(View.GONE);
		}
		else{
			((TextView)dialog2.findViewById(R.id.message)).setText(message2);
		}

		if (cancelOutside == false){
			dialog2.setCanceledOnTouchOutside(false);
		}
		
		// -1 marks a digit not entered yet
		digits[0] = digits[1] = digits[2] = digits[3] = -1;
		digitCount = 4;
		refreshDigits();

		for (int digit = 0;digit < 10;digit ++){
			// The layout must provide buttons with ids named key0 to key9. Each one is looked up
			// by name and wired to onClick.
			int buttonId = getResources().getIdentifier(String.format("key%d", digit), "id", getActivity().getPackageName());
			((Button)dialog2.findViewById(buttonId)).setOnClickListener(this);
		}
		((Button)dialog2.findViewById(R.id.delete)).setOnClickListener(this);
		((Button)dialog2.findViewById(R.id.ok)).setOnClickListener(this);

		return dialog2;
	}
	
	void enterDigit(int digit){
		// Once all four slots are filled, further digits are ignored until delete.
		if (digitCount <= 0){
			return;
		}
		digits[digitCount - 1] = digit;
		digitCount --;
		refreshDigits();
	}
	void refreshDigits(){
		int i;
		for (i = 0;i < 4;i ++){
			int digitId = getResources().getIdentifier("num" + i, "id", "jp.obrorex.pachibo");
			// The slot about to be filled shows "_", other empty slots show nothing and filled
			// ones show their digit.
			if (digitCount - 1 == i){
				((TextView)dialog2.findViewById(digitId)).setText("_");
			}
			else if (digits[i] == -1){
				((TextView)dialog2.findViewById(digitId)).setText("");
			}
			else{
				((TextView)dialog2.findViewById(digitId)).setText("" + digits[i]);
			}
		}
		((TextView)dialog2.findViewById(R.id.message)).setText(message2);
	}
	
	void setListener(OnPinEnteredListener listener){
		this.listener2 = listener;
	}
	
	public void readArguments(Intent intent){
		title2 = intent.getStringExtra("title");
		message2 = intent.getStringExtra("message");
		selectType = intent.getIntExtra("select_type",  0);
		initialSelection = intent.getIntExtra("select", -1);
		fontSize = intent.getIntExtra("font_size", 18);
		padding = intent.getIntExtra("padding", 5);
		cancelOutside = intent.getBooleanExtra("cancel_outside", true);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.key9){
			enterDigit(9);
		}
		if (view.getId() == R.id.key8){
			enterDigit(8);
		}
		if (view.getId() == R.id.key7){
			enterDigit(7);
		}
		if (view.getId() == R.id.key6){
			enterDigit(6);
		}
		if (view.getId() == R.id.key5){
			enterDigit(5);
		}
		if (view.getId() == R.id.key4){
			enterDigit(4);
		}
		if (view.getId() == R.id.key3){
			enterDigit(3);
		}
		if (view.getId() == R.id.key2){
			enterDigit(2);
		}
		if (view.getId() == R.id.key1){
			enterDigit(1);
		}
		if (view.getId() == R.id.key0){
			enterDigit(0);
		}
		if (view.getId() == R.id.delete){
			// Delete clears every slot, not only the last digit.
			digits[3] = digits[2] = digits[1] = digits[0] = -1;
			digitCount = 4;
			refreshDigits();
		}
		// OK waits for all four digits, so an empty slot's -1 never reaches the number.
		if (view.getId() == R.id.ok && digitCount == 0){
			dismiss();
			if (listener2 != null){
				// The first digit typed sits in digits[3] and counts thousands, so the value reads
				// in typing order. Keys 1, 2, 3, 4 give 4 + 3*10 + 2*100 + 1*1000 = 1234, and 0,
				// 0, 4, 2 give 42.
				listener2.onPinEntered(digits[0] + digits[1] * 10 + digits[2] * 100 + digits[3] * 1000);
				// Clearing the listener keeps a repeated OK press from reporting the number again.
				listener2 = null;
			}
		}
	}
}
