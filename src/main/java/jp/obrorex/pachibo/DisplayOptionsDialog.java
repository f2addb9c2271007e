/*
 * Shows a small transparent popup of option buttons, placed using a vertical position passed in
 * through readArguments. The graph button toggles the "graph" preference in place and tells the
 * listener with code 1. The star, color and font buttons close the popup and pass codes 2, 0 and
 * 4. refreshButtons redraws the star and graph icons from the "stylish" and "graph" preferences
 * after setup and after each click.
 */
package jp.obrorex.pachibo;
import androidx.fragment.app.DialogFragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

public class DisplayOptionsDialog extends DialogFragment implements
		View.OnClickListener {

	private Dialog dialog;

	private OptionChangeListener listener;
	// 配置領域の座標
	private int yPosition;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dlg = new Dialog(getActivity());

		dlg.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dlg.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0x0));

		dlg.setContentView(R.layout.dialog_display);

		super.onCreate(savedInstanceState);

		dialog = dlg;

		// ボタンがクリックされたときの反応の設定
		dialog.findViewById(R.id.star).setOnClickListener(this);
		dialog.findViewById(R.id.color).setOnClickListener(this);
		dialog.findViewById(R.id.graph).setOnClickListener(this);
		dialog.findViewById(R.id.font).setOnClickListener(this);

		refreshButtons();

		return dlg;
	}

	/**
	 * Rounds to the nearest pixel. For example, at density 2, 40 dp gives 80.5, which truncates to
	 * 80.
	 */
	int toPx(int dp) {
		float scale = getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}

	public void refreshButtons() {
		SharedPreferences prefs = getActivity().getSharedPreferences("user",
				Context.MODE_PRIVATE);
		prefs.getInt("mode", 0);

		Button b;

		// ボタンの見た目を変える
		b = (Button) dialog.findViewById(R.id.star);
		// The star icon only reflects "stylish"; this dialog never writes that key.
		b.setBackgroundResource(prefs.getBoolean("stylish", false)
				? R.drawable.icon_star_on
				: R.drawable.icon_star);
		b = (Button) dialog.findViewById(R.id.graph);
		b.setBackgroundResource(prefs.getBoolean("graph", false)
				? R.drawable.graph_on
				: R.drawable.graph);
	}

	void setListener(OptionChangeListener optionChangeListener) {
		listener = optionChangeListener;
	}

	public void readArguments(Intent intent) {
		// Must be set before onActivityCreated, which places the window using this y.
		yPosition = intent.getIntExtra("y", 0);
	}

	// xml設定後にレイアウトパラメータを変更する
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Dialog dlg = getDialog();

		// レイアウトパラメータを設定する
		WindowManager.LayoutParams param = dlg.getWindow().getAttributes();
		// The window top sits 40 dp above the given y. For example, y 300 at density 2 gives
		// param.y 220.
		int bias = toPx(40);
		param.gravity = Gravity.TOP;
		param.y = yPosition - bias;

		// レイアウトの変化をWindow ManagerへセットすることでDialogが変化する
		dlg.getWindow().setAttributes(param);
	}

	public interface OptionChangeListener {
		/** 選択肢が変更された場合に呼ばれる
		 * 0: 色
		 */
		void onOptionChanged(int index);
	}
	@Override
	public void onClick(View v) {
		SharedPreferences prefs = getActivity().getSharedPreferences("user",
				Context.MODE_PRIVATE);

		if (v.getId() == R.id.calendar || v.getId() == R.id.note) {
			int mode = prefs.getInt("mode", 0);
			// Alternates between 0 and 1, wrapping 1 back to 0.
			mode = (mode + 1) % 2; // モードのインクリメント
			prefs.edit().putInt("mode", mode).commit();
		}

		if (v.getId() == R.id.graph) { // グラフのオンオフ
			boolean b = !prefs.getBoolean("graph", false); // 値の取得と編集
			prefs.edit().putBoolean("graph", b).commit();
			if (listener != null)
				listener.onOptionChanged(1);
		}

		if (v.getId() == R.id.star) { // ポップアップを閉じる
			// dismiss runs before the callback, so the listener acts while this popup is already
			// closing.
			dismiss();
			if (listener != null)
				listener.onOptionChanged(2);
		}

		if (v.getId() == R.id.color) { // ポップアップを閉じる
			dismiss();
			if (listener != null)
				listener.onOptionChanged(0);
		}

		if (v.getId() == R.id.font) { // ポップアップを閉じる
			dismiss();
			if (listener != null)
				listener.onOptionChanged(4);
		}

		// Redraws the icons so the graph toggle shows its new state immediately.
		refreshButtons();
	}
}
