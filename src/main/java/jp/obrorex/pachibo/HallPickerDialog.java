/*
 * Shows a full-width picker at the bottom of the screen with one icon button per hall from halls,
 * and reports the chosen hall's id to the listener. setHalls and setListener are called before the
 * dialog is shown, because onCreateDialog reads halls once to build the buttons. Each button's
 * view id is set to its hall id, so onClick can pass v.getId() straight to the listener before
 * dismissing. onActivityCreated then stretches the window to the display width and pins it to the
 * bottom.
 */
package jp.obrorex.pachibo;
import androidx.fragment.app.DialogFragment;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.List;

public class HallPickerDialog extends DialogFragment implements
		View.OnClickListener {

	/**
	 * Receives the id of the tapped hall; onClick calls it, if set, before the dialog closes.
	 */
	public interface OnHallClickListener {
		void onHallClicked(int id);
	}

	private OnHallClickListener listener;

	/**
	 * Buttons built in onCreateDialog, each at the same index as its HallItem in halls.
	 */
	Button[] hallButtons = new Button[10];
	List<HallItem> halls;

	/**
	 * One hall entry: label text, drawable resource for the icon, and the id that becomes the
	 * button's view id.
	 */
	public class HallItem {
		String name;
		int iconRes;
		int id;
		HallItem(String name,int res,int id){
			this.name =name;
			iconRes = res;
			this.id = id;
		}
	};


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity());
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		super.onCreate(savedInstanceState);

		LinearLayout dialogView = new LinearLayout(getActivity());
		dialogView.setOrientation(LinearLayout.VERTICAL);
		dialogView.setBackgroundColor(0xffffffff);
		dialog.setContentView(dialogView);

		// ボタンを1段、または2段に分けて配置する
		int[] half = { 0, 0 };
		LinearLayout[] rows = new LinearLayout[2];

		rows[0] = new LinearLayout(getActivity());
		rows[0].setOrientation(LinearLayout.HORIZONTAL);
		dialogView.addView(rows[0], new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		rows[1] = new LinearLayout(getActivity());
		rows[1].setOrientation(LinearLayout.HORIZONTAL);
		dialogView.addView(rows[1], new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		WindowManager mWManager = (WindowManager) getActivity().getSystemService(
				Context.WINDOW_SERVICE);
		int width = mWManager.getDefaultDisplay().getWidth();
		// Up to three halls go in one row; more are split with the smaller half on top, e.g. 5
		// halls give half = {2, 3}, so the top row holds 2 buttons and the bottom row 3. With null
		// halls the loop below creates nothing.
		if (halls!=null) {
			if (halls.size() <= 3) {
				half[0] = halls.size();
				half[1] = 0;
			} else {
				half[0] = halls.size() / 2;
				half[1] = halls.size() - half[0];
			}
		} else {
			half[0] = 0;
			half[1] = 0;
		}
		for (int i = 0; i < half[0] + half[1]; i++) {
			// The unpressed state is added first, so it matches while not pressed, and the grey
			// pressed state matches otherwise.
			StateListDrawable sld = new StateListDrawable();
			GradientDrawable button = new GradientDrawable();
			button.setStroke(1, Color.parseColor("#FF808080"));
			button.setCornerRadius(1f);
			button.setColor(Color.parseColor("#FF000000"));
			sld.addState(new int[] { -android.R.attr.state_pressed }, button);
			button = new GradientDrawable();
			button.setStroke(1, Color.parseColor("#FF808080"));
			button.setCornerRadius(1f);
			button.setColor(Color.parseColor("#FF404040"));
			sld.addState(new int[] { android.R.attr.state_pressed }, button);

			hallButtons[i] = new Button(getActivity());
			// The view id doubles as the hall id that onClick reports.
			hallButtons[i].setId(halls.get(i).id);
			hallButtons[i].setText(halls.get(i).name);
			hallButtons[i].setTextColor(0xffffffff);
			hallButtons[i].setTextSize(12f);
			hallButtons[i].setBackgroundDrawable(sld);

			Bitmap bitmap=BitmapFactory.decodeResource(getActivity().getResources(),halls.get(i).iconRes);
			// Icons are scaled to 60 by 60 pixels and drawn above the label.
			bitmap=Bitmap.createScaledBitmap(bitmap,60,60, false);
			Drawable d=  new BitmapDrawable(getActivity().getResources(),bitmap);
			hallButtons[i].setCompoundDrawablesWithIntrinsicBounds(null, d.getCurrent(),null,null);
			// Button i goes to the top row while i < half[0], and a row's buttons share the
			// display width equally, e.g. width / 3 for a row of three. half[t] is never zero
			// here, because a row is chosen only when it receives this button.
			int t = i < half[0] ? 0 : 1;
			hallButtons[i].setWidth(width / half[t]);
			rows[t].addView(hallButtons[i]);
			hallButtons[i].setOnClickListener(this);
		}
		// Slides the content up 50 pixels into place over 200 ms.
		Animation anim = new TranslateAnimation(0, 0, 50, 0);
		anim.setDuration(200);
		anim.setFillAfter(false);
		dialogView.startAnimation(anim);
		return dialog;
	}

	void setListener(OnHallClickListener listener) {
		this.listener = listener;
	}
	void setHalls(List<HallItem> halls) {
		this.halls = halls;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Dialog dialog = getDialog();
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		// Runs once the dialog exists, so the window spans the display and sits at the bottom
		// edge.
		params.width = getResources().getDisplayMetrics().widthPixels;
		params.gravity = Gravity.BOTTOM;
		dialog.getWindow().setAttributes(params);
	}

	@Override
	public void onClick(View v) {
		if (listener != null) {
			listener.onHallClicked(v.getId());
		}
		// Dismisses whether or not a listener is set.
		dismiss();
	}

}
