/*
 * Dialog fragment for creating a machine entry: the user sets a title in a separate text prompt
 * and picks one of two kinds with the pachi and slot buttons, whose check images mirror isPachi.
 * Pressing save allocates a local machine id through MachineLocal and reports the machine to the
 * server with a fire-and-forget postForm. The listener registered by setListener is told about the
 * close in onDestroyView with rowIndex and the stored cell index, whichever way the dialog closed.
 */
package jp.obrorex.pachibo;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.DialogFragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

public class MachineEditDialog extends DialogFragment implements View.OnClickListener
{
	/**
	 * Null until the user confirms the title prompt; saving is skipped while it is null or empty.
	 */
	String title;
	/**
	 * True for the pachi choice and false for slot; passed unchanged to saveMachine and
	 * MachineLocal.allocateMachineId.
	 */
	boolean isPachi;
	/**
	 * The inflated layout is kept so later clicks can relabel the title button and swap the two
	 * check images.
	 */
	View dialogView;

	/**
	 * Cell index stored by setListener and reported back in onDestroyView.
	 */
	int index;
	int rowIndex;
	OnMachineCreatedListener listener;

	/**
	 * Fires when the dialog view is destroyed, so it runs after cancel as well as after save.
	 */
	public static interface OnMachineCreatedListener
	{
		public void onResult(int rowIndex, int cellIndex);
	}

	/**
	 * Static so it can run without a dialog instance. The id is allocated before anything is sent,
	 * and the machine_database preference (0 when unset) travels as the form body.
	 */
	static public void saveMachine(Context context, String title, boolean isPachi)
	{
		int newId = MachineLocal.allocateMachineId(context, isPachi, title);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		int databaseUses = sp.getInt("machine_database", 0);

		// 台名の「%」「<」「>」「&」を全角文字に置換
		title = title.replaceAll("%", "％");
		title = title.replaceAll("<", "＜");
		title = title.replaceAll(">", "＞");
		title = title.replaceAll("&", "＆");

		// After the replacements above, the title goes into the query string percent-encoded but for
		// its spaces, which HttpPoster later turns into "_".
		String url = ServerUrls.getBaseUrl(context) + "?mode=create_machine&id=" + newId + "&did=" + AppUtils.getDeviceId(context) + "&ver=" + AppUtils.getAppVersion(context) + "&name=" + Uri.encode(title, " 　");
		// With a null context and callback, no spinner appears and the server reply is dropped;
		// with the preference unset the body is "data=0".
		HttpPoster.postForm(null, null, 0, 0, url, "", databaseUses + "");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// ビューの作成
		LayoutInflater inflater = getActivity().getLayoutInflater();
		dialogView = inflater.inflate(R.layout.dialog_machine, null, false);
		// Reset to pachi on each creation so it matches the check images set below, where check0
		// is the ticked one.
		isPachi = true;
		builder.setView(dialogView);

		// OK ボタンのリスナー
		builder.setPositiveButton("保存", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// An empty or missing title saves nothing, but the button still vibrates and the
				// dialog still closes.
				if (title == null || title.length() == 0)
				{
				} else
					saveMachine(getActivity(), title, isPachi);
				AppUtils.vibrate2(getActivity());
			}
		});

		((Button) dialogView.findViewById(R.id.title)).setOnClickListener(this);
		((Button) dialogView.findViewById(R.id.pachi)).setOnClickListener(this);
		((Button) dialogView.findViewById(R.id.slot)).setOnClickListener(this);
		((ImageView) dialogView.findViewById(R.id.check0)).setImageResource(R.drawable.check_box1);
		((ImageView) dialogView.findViewById(R.id.check1)).setImageResource(R.drawable.check_box0);

		return builder.create();
	}

	/**
	 * Opens a second AlertDialog prefilled with the current title. Only its OK button copies the
	 * text into title and onto the title button, so dismissing it leaves the title as it was.
	 */
	public void showTitleInput()
	{
		final FragmentActivity activity = getActivity();
		final EditText input = new EditText(activity);
		input.setText(title);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("タイトル");
		builder.setView(input);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				title = input.getText().toString();
				((Button) dialogView.findViewById(R.id.title)).setText(title);
			}
		});

		final AlertDialog dialog = builder.create();
		// Asks for the soft keyboard to stay visible as soon as the text field gains focus, so the
		// user can type without tapping again.
		input.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus)
				{
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
		dialog.show();
	}

	/**
	 * Must be called before the dialog closes for onDestroyView to report anything.
	 */
	void setListener(OnMachineCreatedListener listener, int cellIndex)
	{
		this.listener = listener;
		index = cellIndex;
	}

	public void onClick(View v)
	{
		// The three checks are independent and every click vibrates, including clicks on the title
		// button.
		if (v.getId() == R.id.title)
		{
			showTitleInput();
		}
		if (v.getId() == R.id.pachi)
		{
			isPachi = true;
			((ImageView) dialogView.findViewById(R.id.check0)).setImageResource(R.drawable.check_box1);
			((ImageView) dialogView.findViewById(R.id.check1)).setImageResource(R.drawable.check_box0);
		}
		if (v.getId() == R.id.slot)
		{
			isPachi = false;
			((ImageView) dialogView.findViewById(R.id.check0)).setImageResource(R.drawable.check_box0);
			((ImageView) dialogView.findViewById(R.id.check1)).setImageResource(R.drawable.check_box1);
		}
		AppUtils.vibrate2(getActivity());
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// The listener cannot tell a save from a cancel here; it only learns that the dialog has
		// closed.
		if (listener != null)
			listener.onResult(rowIndex, index);
	}
}
