/*
 * Shows a single-button dialog with no title bar, a fullscreen flag and a transparent background,
 * filled from the title and message fields. Tapping OK vibrates, dismisses the dialog and then
 * calls okListener if one was set. Touches outside the dialog do not close it.
 */
package jp.obrorex.pachibo;
import androidx.fragment.app.DialogFragment;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * One-button dialog. Title and message come from readArguments or the setters and must be set
 * before onCreateDialog runs.
 */
public class MessageDialog extends DialogFragment implements View.OnClickListener
{
	private String title;
	private String message;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = new Dialog(getActivity());
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.dialog_msg);
		super.onCreate(savedInstanceState);

		// タイトル行を設定

		((TextView) dialog.findViewById(R.id.title)).setText(title);
		((TextView) dialog.findViewById(R.id.message)).setText(message);
		dialog.findViewById(R.id.ok).setOnClickListener(this);
		// A back press can still cancel the dialog, and onOk is not called in that case.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	public interface OnOkListener
	{
		public void onOk();
	}

	private OnOkListener okListener = null;

	void setOkListener(OnOkListener listener)
	{
		okListener = listener;
	}

	public void readArguments(Intent intent)
	{
		title = intent.getStringExtra("title");
		message = intent.getStringExtra("message");
	}

	public void setMessageText(String message)
	{
		this.message = message;
	}

	public void setTitleText(String title)
	{
		this.title = title;
	}

	@Override
	public void onClick(View view)
	{
		if (view.getId() == R.id.ok)
		{
			AppUtils.vibrate2(getActivity());

			// The dialog is dismissed before the listener runs, so the listener can safely open
			// another dialog.
			dismiss();
			if (okListener != null)
				okListener.onOk();
		}
	}
}
