package jp.obrorex.pachibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import app.image.ImageOrientationReader;
import app.image.ZoomImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under the image jobs: EXIF orientation, file list order, paging against zoom. */
@RunWith(RobolectricTestRunner.class)
public class ImageRulesTest {

	/** A small real JPEG (40x20) with an APP1 Exif segment right after SOI holding one IFD0 entry. */
	static byte[] exifJpeg(boolean motorola, int tag, int value) throws Exception {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		byte[] body = jpeg.toByteArray();
		ByteBuffer tiff = ByteBuffer.allocate(26).order(motorola ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
		tiff.put((byte) (motorola ? 'M' : 'I')).put((byte) (motorola ? 'M' : 'I')).putShort((short) 42).putInt(8);
		// One entry: tag, type SHORT, count 1, the value left-justified in its 4 bytes; then no next IFD.
		tiff.putShort((short) 1).putShort((short) tag).putShort((short) 3).putInt(1).putShort((short) value).putShort((short) 0).putInt(0);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE1, 0, 2 + 6 + 26 });
		out.write("Exif\0\0".getBytes("US-ASCII"));
		out.write(tiff.array());
		out.write(body, 2, body.length - 2);
		return out.toByteArray();
	}

	static File writeFile(File file, byte[] bytes) throws Exception {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(bytes);
		}
		return file;
	}

	@Test
	public void exifOrientation() throws Exception {
		File dir = Environment.getExternalStorageDirectory();
		assertEquals(6, ImageOrientationReader.readOrientation(writeFile(new File(dir, "ii6.jpg"), exifJpeg(false, 0x112, 6)).getPath()));
		assertEquals(8, ImageOrientationReader.readOrientation(writeFile(new File(dir, "mm8.jpg"), exifJpeg(true, 0x112, 8)).getPath()));
		assertEquals(3, ImageOrientationReader.readOrientation(writeFile(new File(dir, "mm3.jpg"), exifJpeg(true, 0x112, 3)).getPath()));
		// No orientation tag (only Make), no Exif segment, no file: 0.
		assertEquals(0, ImageOrientationReader.readOrientation(writeFile(new File(dir, "make.jpg"), exifJpeg(false, 0x10F, 6)).getPath()));
		assertEquals(0, ImageOrientationReader.readOrientation(ImageViewerTest.writeImage(dir, "plain.jpg", 40, 20).getPath()));
		assertEquals(0, ImageOrientationReader.readOrientation(new File(dir, "none.jpg").getPath()));
		// An entry of an unknown type (13) is passed over.
		byte[] odd = exifJpeg(false, 0x112, 6);
		odd[24] = 13;
		assertEquals(0, ImageOrientationReader.readOrientation(writeFile(new File(dir, "odd.jpg"), odd).getPath()));
	}

	@Test
	public void folderListingOrder() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "Album");
		new File(dir, "sub").mkdirs();
		new File(dir, ".thumbnails").mkdirs();
		writeFile(new File(dir, "notes.txt"), new byte[] { 1 });
		ImageViewerTest.writeImage(dir, "old.png", 40, 20).setLastModified(1500000000000L);
		ImageViewerTest.writeImage(dir, "new.JPG", 40, 20).setLastModified(1700000000000L);
		ImageViewerTest.writeImage(dir, "mid.jpeg", 40, 20).setLastModified(1600000000000L);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
		RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE).edit()
				.putString("image_manager_path", dir.getPath()).commit();
		ImageManager manager = Robolectric.buildActivity(ImageManager.class).setup().get();
		// Sub-folders first, then images newest first; dot folders and other files are left out.
		assertEquals(Arrays.asList("sub", "new.JPG", "mid.jpeg", "old.png"), ImageManagerTest.names(manager.findViewById(R.id.grid_view)));
	}

	static long time = 0;

	/** Sends one touch event; xy holds x and y of each finger down. */
	static void send(View v, int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		time += 10;
		MotionEvent e = MotionEvent.obtain(1000, 1000 + time, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** One finger dragged from x0 to x1 in ten steps; then the pager's scroll runs to its end. */
	static void drag(View v, float x0, float x1) {
		send(v, MotionEvent.ACTION_DOWN, x0, 200);
		for (int i = 1; i <= 10; i++) send(v, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, 200);
		send(v, MotionEvent.ACTION_UP, x1, 200);
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			v.computeScroll();
		}
	}

	@Test
	public void pagingFollowsZoom() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
		ArrayList<String> paths = new ArrayList<>();
		for (String name : new String[] { "a.jpg", "b.jpg", "c.jpg" }) paths.add(ImageViewerTest.writeImage(dir, name, 40, 30).getPath());
		Intent intent = new Intent().putStringArrayListExtra("image_list", paths).putExtra("iamage_index", 0);
		ImageViewer viewer = Robolectric.buildActivity(ImageViewer.class, intent).setup().get();
		ViewPager pager = viewer.findViewById(R.id.image_pager);
		// At the fit scale the very first swipe pages.
		drag(pager, 250, 20);
		assertEquals(1, pager.getCurrentItem());
		ZoomImageView image = ((ImageViewer.ImagePagerAdapter) pager.getAdapter()).getCurrentView();
		assertTrue(image.canSwipeLeft() && image.canSwipeRight());

		// A vertical pinch zooms three times about the middle: neither edge is in view.
		send(pager, MotionEvent.ACTION_DOWN, 160, 200);
		send(pager, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 160, 200, 160, 240);
		send(pager, MotionEvent.ACTION_MOVE, 160, 160, 160, 280);
		send(pager, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 160, 160, 160, 280);
		send(pager, MotionEvent.ACTION_UP, 160, 160);
		assertFalse(image.canSwipeLeft() || image.canSwipeRight());
		// Zoomed, a swipe pans the image instead of paging, until its right edge is in view.
		drag(pager, 250, 20);
		assertEquals(1, pager.getCurrentItem());
		drag(pager, 250, 20);
		assertEquals(1, pager.getCurrentItem());
		assertTrue(image.canSwipeRight() && !image.canSwipeLeft());
		drag(pager, 250, 20);
		assertEquals(2, pager.getCurrentItem());
	}
}
