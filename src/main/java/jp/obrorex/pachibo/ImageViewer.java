/*
 * Shows a swipeable, zoomable gallery of the paths passed in the "image_list" extra, starting at
 * "iamage_index". Each page is a ZoomImageView sized from the file's bounds and EXIF orientation
 * and filled by a ThumbnailLoader; the shared touch listener passes gestures to the page and lets
 * the ViewPagerEx swipe only where the shown page allows it. currentIndex and currentPath follow
 * the shown page and are what delete and details act on. A tap toggles a toolbar that slides out
 * of view by itself four seconds after it appears.
 */
package jp.obrorex.pachibo;
import androidx.fragment.app.FragmentActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.image.ZoomImageView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ImageViewer extends FragmentActivity implements OnClickListener {
	Context context;
	/**
	 * Changed only when a show or hide animation ends, so while one runs it still holds the old
	 * value.
	 */
	boolean toolbarVisible = true;
	String currentPath;
	ThumbnailLoader imageLoader;
	int currentIndex;
	/**
	 * Replaced in onCreate by the list from the intent; deleteCurrent removes from it and the
	 * adapter reads its size live.
	 */
	public List<String> imagePaths = new ArrayList<String>();

	class ImagePagerAdapter extends PagerAdapter {
		/**
		 * Set by setPrimaryItem to the page the pager treats as shown; the touch listener reads
		 * its swipe limits.
		 */
		ZoomImageView currentView;
		/**
		 * Pages currently attached, keyed by position: added in instantiateItem, removed in
		 * destroyItem.
		 */
		SparseArray<View> activeViews = new SparseArray<View>();

		/**
		 * Clears the drawable of each attached page; onDestroy calls it.
		 */
		public void recycleViews() {
			for (int i = 0; i < activeViews.size(); i++) {
				int position = activeViews.keyAt(i);
				View view = activeViews.get(position);
				((ImageView) view).setImageDrawable(null);
			}
		}

		public ImagePagerAdapter(Activity activity) {
		}

		ZoomImageView getCurrentView() {
			return currentView;
		}

		/**
		 * Reports whether the EXIF orientation turns the picture a quarter turn (rotate 90 or 270,
		 * transpose, transverse), which swaps its shown width and height; an unreadable file
		 * counts as not rotated.
		 */
		boolean isRotated(String filePath) {
			// Exif取得する
			ExifInterface exif = null;
			try {
				exif = new ExifInterface(filePath);
			} catch (IOException e) {
				return false;
			}

			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
			return (orientation == ExifInterface.ORIENTATION_TRANSPOSE || orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_TRANSVERSE || orientation == ExifInterface.ORIENTATION_ROTATE_270);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
			activeViews.remove(position);
		}

		@Override
		public int getCount() {
			return imagePaths.size();
		}

		/**
		 * ViewPager also instantiates neighbouring pages, so the page's path is kept local here;
		 * currentPath follows the shown page only (onCreate, the page-change listener and
		 * deleteCurrent).
		 */
		@Override
		public Object instantiateItem(View collection, int position) {
			ZoomImageView v = new ZoomImageView(context);
			v.setScaleType(ImageView.ScaleType.MATRIX);

			v.setOnTouchListener(touchListener);
			String path = imagePaths.get(position);

			// サイズ取得
			BitmapFactory.Options option = new BitmapFactory.Options();
			// With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight and
			// allocates no bitmap.
			option.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, option);
			int width, height;
			// A 4000x3000 photo tagged rotate 90 is sized as 3000 wide and 4000 high.
			if (!isRotated(path)) {
				width = option.outWidth;
				height = option.outHeight;
			}
			else {
				width = option.outHeight;
				height = option.outWidth;
			}
			v.initSize(v, width, height, context);

			imageLoader.load(path, v);

			((ViewPager) collection).addView(v, -1);

			activeViews.put(position, v);
			return v;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is the view itself, as instantiateItem returns it.
			return view.equals(object);
		}

		/**
		 * The default getItemPosition leaves attached pages where they are, so after a delete each
		 * attached page is reloaded with the path now at its position; positions past the end of
		 * the list are skipped.
		 */
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			for (int i = 0; i < activeViews.size(); i++) {
				int position = activeViews.keyAt(i);
				ImageView view = (ImageView) activeViews.get(position);
				if (view == null) {
					continue;
				}
				if (position < imagePaths.size() && imagePaths.get(position) != null) {
					imageLoader.load(imagePaths.get(position), view);
				}
			}
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			currentView = (ZoomImageView) object;
			super.setPrimaryItem(container, position, object);
		}
	}

	// タッチリスナ
	private OnTouchListener touchListener = new OnTouchListener() {
		// The page handles its own drag and zoom first, then the pager's left and right swipes are
		// enabled only as far as the current page allows, so a zoomed picture pans before the
		// pager turns. Returning true takes every event.
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Viewページャ
			ViewPagerEx viewPager = (ViewPagerEx) findViewById(R.id.image_pager);
			// 現在のビュー
			ZoomImageView currentView = ((ImagePagerAdapter) viewPager.getAdapter()).getCurrentView();
			// フリックスクロール処理
			((ZoomImageView) v).onTouch(v, event);
			// 左右のフリック可でページを移動可能にする
			viewPager.setLeftSwipeEnabled(currentView.canSwipeLeft());
			viewPager.setRightSwipeEnabled(currentView.canSwipeRight());

			// Every lift of a finger toggles the toolbar, including the end of a drag.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				if (toolbarVisible) {
					hideToolbar(false);
				}
				else {
					showToolbar();
				}
			}
			return true;
		}
	};

	void setupPager() {
		// Viewページャ
		ViewPager pager = (ViewPager) findViewById(R.id.image_pager);
		ImagePagerAdapter adapter = new ImagePagerAdapter(this);
		pager.setAdapter(adapter);
		// Called after setAdapter so the pager opens on the tapped picture.
		pager.setCurrentItem(currentIndex);

		// ページ切替でタッチリスナとファイル名を更新
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
				// スクロール状態が変化後
				if (state == ViewPager.SCROLL_STATE_SETTLING) {
					((ImagePagerAdapter) pager.getAdapter()).getCurrentView().setOnTouchListener(touchListener);

					currentIndex = pager.getCurrentItem();
					currentPath = imagePaths.get(currentIndex);
					String name = fileName(currentPath);
					((TextView) findViewById(R.id.name)).setText(name);
				}
			}
		});
	}

	void confirmDelete() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("削除");
		// The message shows the full path; the file is deleted only on the positive button.
		alert.setMessage("\"" + currentPath + "\"を削除します。\nよろしいですか？");
		alert.setPositiveButton("はい", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteCurrent();
			}
		});
		alert.setNegativeButton("いいえ", null);
		alert.show();
	}

	void deleteCurrent() {
		// Deletes the file at currentPath and reports the outcome in a message dialog.
		File file = new File(currentPath);
		boolean deleted = file.delete();
		String text;
		if (deleted) {
			text = "削除しました。";
		}
		else {
			text = "削除できませんでした。";
		}
		AppUtils.showMessageDialog(this, text);
		// Only a deleted file leaves the list, so a delete pressed again once the list is empty
		// removes nothing.
		if (!deleted) {
			return;
		}

		// The path is removed before notifyDataSetChanged so getCount is already smaller when the
		// pager rechecks it.
		imagePaths.remove(currentIndex);
		ImagePagerAdapter adapter = (ImagePagerAdapter) ((ViewPager) findViewById(R.id.image_pager)).getAdapter();
		adapter.notifyDataSetChanged();
		// The pager keeps its position, which now holds the next picture (past the end, it steps back
		// to the last one); the index, path and name follow it as the page-change listener sets them.
		if (!imagePaths.isEmpty()) {
			ViewPager pager = (ViewPager) findViewById(R.id.image_pager);
			pager.setCurrentItem(Math.min(pager.getCurrentItem(), imagePaths.size() - 1));
			currentIndex = pager.getCurrentItem();
			currentPath = imagePaths.get(currentIndex);
			((TextView) findViewById(R.id.name)).setText(fileName(currentPath));
		}
	}

	/**
	 * Returns the text after the last '/', or the whole path when there is no slash or it ends
	 * with one: "/pics/a.jpg" gives "a.jpg", "pics/" stays "pics/".
	 */
	String fileName(String path) {
		String name = path;
		int n = path.lastIndexOf('/');
		if (n != -1 && n < path.length() - 1) {
			name = path.substring(n + 1);
		}
		return name;
	}

	void showToolbar() {
		// ツールバーを表示
		Animation animation = new TranslateAnimation(0.0f, 0.0f, -100.0f, 0.0f);
		animation.setDuration(300);
		animation.setFillAfter(true);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				// Once shown, the bar is at once scheduled to slide away again after the 4000 ms
				// offset.
				toolbarVisible = true;

				// 再び隠す
				hideToolbar(true);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		findViewById(R.id.toolbar).startAnimation(animation);
	}

	void showDetails() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("詳細");
		// Details use the raw file: size in bytes, last-modified time in a Japanese or day-first
		// format by locale, and width and height as stored, without EXIF rotation.
		String path = currentPath;

		File file = new File(currentPath);
		long size = file.length();
		SimpleDateFormat sdf = Locale.getDefault().equals(Locale.JAPAN) ? new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss") : new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		String date = sdf.format(file.lastModified());

		BitmapFactory.Options option = new BitmapFactory.Options();
		option.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(currentPath, option);

		String info = Locale.getDefault().equals(Locale.JAPAN) ? String.format("ファイル名: %s\n時刻 %s\n幅: %d\n高さ: %d\nファイルサイズ: %d\n", path, date, option.outWidth, option.outHeight, size) : String.format("name: %s\ndate %s\nwidth: %d\nheight: %d\nfile size: %d\n", path, date, option.outWidth, option.outHeight, size);
		alert.setMessage(info);
		alert.setPositiveButton("はい", null);
		alert.show();
	}

	void hideToolbar(boolean delayed) {
		// Slides the bar 100 pixels up over 500 ms, starting 4000 ms later when delayed;
		// fill-after keeps it out of view.
		Animation animation = new TranslateAnimation(0.0f, 0.0f, 0.0f, -100.0f);
		if (delayed) {
			animation.setStartOffset(4000);
		}
		animation.setDuration(500);
		animation.setFillAfter(true);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				toolbarVisible = false;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		findViewById(R.id.toolbar).startAnimation(animation);
	}

	@Override
	public void onClick(View v) {
		// The two ids are checked separately and vibration runs for any click; the options menu
		// holds only the details item.
		if (v.getId() == R.id.option) {
			openOptionsMenu();
		}
		if (v.getId() == R.id.delete) {
			confirmDelete();
		}

		AppUtils.vibrate2(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before content is set, so this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		imagePaths = intent.getStringArrayListExtra("image_list");
		// Without the index extra the gallery opens on the first path.
		currentIndex = intent.getIntExtra("iamage_index", 0);
		currentPath = imagePaths.get(currentIndex);
		setContentView(R.layout.activity_image);

		context = this;

		// MODE_DETAIL is the loader mode for full pages, where ImageList uses MODE_MAINLIST.
		imageLoader = new ThumbnailLoader(null, this, ThumbnailLoader.MODE_DETAIL);

		((Button) findViewById(R.id.option)).setOnClickListener(this);
		((Button) findViewById(R.id.delete)).setOnClickListener(this);

		String name = fileName(currentPath);
		((TextView) findViewById(R.id.name)).setText(name);

		setupPager();

		// 初回のツール隠し(4秒後)
		hideToolbar(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 0 is the id onOptionsItemSelected matches to show details.
		menu.add(Menu.NONE, 0, Menu.NONE, "詳細").setIcon(R.drawable.icon_information);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// 画像解放
		ViewPager viewPager = (ViewPager) findViewById(R.id.image_pager);
		// The adapter is read back from the pager to clear page drawables, then the loader's
		// worker is stopped.
		ImagePagerAdapter adapter = (ImagePagerAdapter) viewPager.getAdapter();
		adapter.recycleViews();
		imageLoader.stopWorker();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		if (menuItem.getItemId() == 0) {
			showDetails();
		}
		// Returns true for every item, so no selection falls through to default handling.
		return true;
	}
}
