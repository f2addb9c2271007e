/*
 * Shows year, month and day drums set from a date packed as year*10000 + month*100 + day, and
 * reports the drum values back in the same packing. The result is sent from onDestroyView, not
 * from the OK button, so any way of closing the dialog reports once to the target given to
 * setResultTarget. setDate and hideDay must be called before the dialog is shown.
 */
package jp.obrorex.pachibo;
import androidx.fragment.app.DialogFragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

public class DateDialog extends DialogFragment {
	private int date, requestCode;
	private DatePickListener resultTarget;
	private View dialogView;
	private boolean showDay = true;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_date,
				null, false);
		builder.setView(dialogView);
		DrumView year = (DrumView) dialogView.findViewById(R.id.year);
		DrumView month = (DrumView) dialogView.findViewById(R.id.month);
		DrumView day = (DrumView) dialogView.findViewById(R.id.day);

		// Unpacks the date field; for example, the month is date/100 % 100.
		year.setPendingPosition(date / 10000);
		month.setPendingPosition(date / 100 % 100);
		day.setPendingPosition(date % 100);

		if (!showDay)
			day.setVisibility(View.GONE);
		
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AppUtils.vibrate2(getActivity());
			}
		});

		return builder.create();
	}

	public void hideDay() {
		showDay = false;
	}

	void setResultTarget(DatePickListener listener, int request) {
		resultTarget = listener;
		requestCode = request;
	}

	public void setDate(int aDate) {
		date = aDate;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (resultTarget != null) {
			DrumView year = (DrumView) dialogView.findViewById(R.id.year);
			DrumView month = (DrumView) dialogView.findViewById(R.id.month);
			DrumView day = (DrumView) dialogView.findViewById(R.id.day);
			int result = year.getCurrentValue() * 10000
					+ month.getCurrentValue() * 100 + day.getCurrentValue();
			resultTarget.onResult(result, requestCode);
			// Cleared so the result is sent only once for each target.
			resultTarget = null;
		}
		dialogView = null;
	}

	public interface DatePickListener {
		public void onResult(int result, int requestCode);
	}

}
