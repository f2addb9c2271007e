/*
 * Shows one help page by loading the layout resource named "help" plus the two-digit "index" extra
 * (position 3 gives help03), which HelpList sets from the tapped row.
 */
package jp.obrorex.pachibo;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

/**
 * ヘルプ
 */
public class Help extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// 項目index
		int index = getIntent().getIntExtra("index", 0);
		// 項目に対応するレイアウトのリソース識別子を取得してセット
		setContentView(getResources().getIdentifier(String.format("help%02d", index), "layout", getPackageName()));
	}
}
