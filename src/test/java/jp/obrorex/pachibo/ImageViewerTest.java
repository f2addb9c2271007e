package jp.obrorex.pachibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** J18: the image list from the option sheet, and the full-screen viewer it opens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageViewerTest {

	/** Writes a small real image of the given size: PNG for a ".png" name, else JPEG. */
	static File writeImage(File dir, String name, int width, int height) throws Exception {
		dir.mkdirs();
		File file = new File(dir, name);
		Bitmap.CompressFormat format = name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(format, 90, out);
		}
		return file;
	}

	@Test
	public void listOpensResultAndViewer() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
		File a = writeImage(dir, "a.jpg", 40, 30);
		File b = writeImage(dir, "b.jpg", 40, 30);
		File c = writeImage(dir, "c.jpg", 40, 30);
		// One result on 2024-05-03 with three images and one whose file is gone, as GameResult saves it.
		RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE).edit()
				.putInt("first_result", 20240503).putInt("last_result", 20240503)
				.putInt("item20240503_count", 1).putInt("item20240503_0_type", 1)
				.putInt("item20240503_0_hall_id", 1).putString("hall1_name", "ホールA")
				.putInt("item20240503_0_image_count", 4)
				.putString("item20240503_0_image0", a.getPath())
				.putString("item20240503_0_image1", b.getPath())
				.putString("item20240503_0_image2", dir + "/gone.jpg")
				.putString("item20240503_0_image3", c.getPath()).commit();

		Activity calendar = StartApp.launch();
		Intent intent = HelpTest.fromOptionSheet(calendar, 6);
		Activity imageList = Robolectric.buildActivity(ImageList.class, intent).setup().get();
		ListView list = imageList.findViewById(R.id.list);
		// The result row, then its three existing images.
		assertEquals(4, list.getCount());
		assertEquals("ホールA", ((TextView) list.getChildAt(0).findViewById(R.id.hall)).getText().toString());
		assertEquals("2024/05/03", ((TextView) list.getChildAt(0).findViewById(R.id.date)).getText().toString());

		list.performItemClick(null, 0, 0);
		Intent result = shadowOf(imageList).getNextStartedActivity();
		assertEquals(GameResult.class.getName(), result.getComponent().getClassName());
		assertEquals(20240503, result.getIntExtra("year", 0) * 10000 + result.getIntExtra("month", 0) * 100 + result.getIntExtra("day", 0));

		list.performItemClick(null, 2, 2);
		Set<Thread> before = ImageManagerTest.threadsOf(ThumbnailLoader.class);
		ActivityController<ImageViewer> controller = Robolectric.buildActivity(ImageViewer.class, shadowOf(imageList).getNextStartedActivity()).setup();
		ImageViewer viewer = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		ViewPager pager = viewer.findViewById(R.id.image_pager);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		assertEquals("b.jpg", ((TextView) viewer.findViewById(R.id.name)).getText().toString());

		// Details and delete, before any swipe, act on the image shown.
		shadowOf(viewer).clickMenuItem(0);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(b.getPath()));
		viewer.findViewById(R.id.delete).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(confirm).getMessage().toString().contains(b.getPath()));
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(b.exists());
		assertTrue(a.exists() && c.exists());
		assertEquals(2, pager.getAdapter().getCount());
		// The next picture is shown, and the next delete acts on it; past the end, the last one is shown.
		assertEquals("c.jpg", ((TextView) viewer.findViewById(R.id.name)).getText().toString());
		viewer.findViewById(R.id.delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(c.exists());
		assertTrue(a.exists());
		assertEquals("a.jpg", ((TextView) viewer.findViewById(R.id.name)).getText().toString());
		// The last one goes too; delete pressed again then deletes nothing, and the viewer stays.
		for (int i = 0; i < 2; i++) {
			viewer.findViewById(R.id.delete).performClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(a.exists());
		assertEquals("削除できませんでした。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// Closing the viewer ends its loader's thread.
		Set<Thread> loader = ImageManagerTest.threadsOf(ThumbnailLoader.class);
		loader.removeAll(before);
		controller.pause().stop().destroy();
		StartApp.waitFor(() -> loader.stream().noneMatch(Thread::isAlive));
	}

	@Test
	public void lateThumbnailsKeepOffCancelledViews() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
		// Only the Exif header of a photo tagged to be turned a quarter: it does not decode.
		File broken = ImageRulesTest.writeFile(new File(dir, "broken.jpg"), Arrays.copyOf(ImageRulesTest.exifJpeg(false, 0x112, 6), 38));
		File a = writeImage(dir, "a.jpg", 40, 30);
		File b = writeImage(dir, "b.jpg", 40, 30);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ThumbnailLoader loader = new ThumbnailLoader(null, activity, ThumbnailLoader.MODE_DETAIL);
		ImageView x = new ImageView(activity), v = new ImageView(activity), w = new ImageView(activity);
		loader.load(broken.getPath(), x);
		loader.load(a.getPath(), v);
		loader.load(b.getPath(), w);
		// The broken photo leaves the rest loading; v, cancelled once its picture is on its way, stays empty.
		Thread.sleep(500);
		loader.cancel(v);
		StartApp.waitFor(() -> w.getDrawable() != null);
		assertNull(v.getDrawable());
	}
}
