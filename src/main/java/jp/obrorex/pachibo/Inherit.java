package jp.obrorex.pachibo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import androidx.fragment.app.FragmentActivity;

/**
 * バックアップファイル・CSVファイルの保存と読み込み
 * Started by CalendarView's transfer menu with extra "mode": 2 save a .pcb backup, 3 restore it,
 * 4 export CSV, 5 import CSV. Asks the system for the document, runs DataTransferDialog on it and
 * finishes when the dialog closes.
 */
public class Inherit extends FragmentActivity {

	int mode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		mode = getIntent().getIntExtra("mode", 0);

		// 2と4は保存先を作成、3と5は読み込むファイルを選択
		Intent intent = new Intent(mode == 2 || mode == 4 ? Intent.ACTION_CREATE_DOCUMENT : Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");
		if (mode == 2) {
			intent.setType("application/octet-stream");
			intent.putExtra(Intent.EXTRA_TITLE, "pachibo.pcb");
		}
		if (mode == 4) {
			intent.setType("text/csv");
			intent.putExtra(Intent.EXTRA_TITLE, "pachibo.csv");
		}
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 選択がキャンセルされた
		if (resultCode != RESULT_OK || data == null || data.getData() == null) {
			finish();
			return;
		}

		final String[] titles = {"", "", "バックアップ", "リストア", "csvファイルへ出力", "csvファイルから読み込み"};
		DataTransferDialog dialog = new DataTransferDialog();
		dialog.title = titles[mode];
		dialog.message = "収支データの変換";
		dialog.mode = mode;
		dialog.fileUri = data.getData();
		dialog.setListener(new DataTransferDialog.OnCloseListener() {
			@Override
			public void onClose() {
				// 読み込んだ後はカレンダーを再表示させる
				if (mode == 3 || mode == 5) {
					getSharedPreferences("user", Context.MODE_PRIVATE).edit().putBoolean("refresh", true).commit();
				}
				finish();
			}
		});
		// The dialog's own button cancels a run; Back would only leave this empty screen.
		dialog.setCancelable(false);
		dialog.show(getSupportFragmentManager(), "");
	}
}
