/*
 * A dialog with up, down and decision buttons that reports each press to the listener, along with
 * the value passed to setListener, which must be called before any press.
 */
package jp.obrorex.pachibo;
import androidx.fragment.app.DialogFragment;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class UpDownDialog extends DialogFragment implements View.OnClickListener {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		dialog = new Dialog(getContext());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE); 
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_updown);
		// Back and outside touches are ignored, so only the decision button closes the dialog.
		setCancelable(false);
		dialog.findViewById(R.id.up).setOnClickListener(this);
		dialog.findViewById(R.id.down).setOnClickListener(this);		
		dialog.findViewById(R.id.decision).setOnClickListener(this);
		return dialog;	
	}

    public interface UpDownListener { void onPositionMoved(int updown, int value); }
    UpDownListener listener;
    int value;
    
    void setListener(UpDownListener listener, int value) { this.listener = listener; this.value = value; } 
    
    Dialog dialog;
    
	@Override
	public void onClick(View v) {
		// Up sends -1, down +1 and decision 0. Decision dismisses first, and the listener is still
		// called afterwards.
		int updown = 0;
		if (v.getId() == R.id.up) updown = -1;
		if (v.getId() == R.id.down) updown = +1;
		if (v.getId() == R.id.decision) dismiss();
		listener.onPositionMoved(updown, value);
        AppUtils.vibrate2(getContext());
	}

}
