/*
 * Drives ImageManager under Robolectric on real image files written below the emulated external
 * storage, with modification times set so the newest-first order is fixed. Tests reach the manager
 * either through the calendar, a new GameResult and its ImageListDialog, or straight through
 * openAt, which stores the folder in the "user" preferences before setup. names reads the grid
 * back and is also used by ImageRulesTest. The folder scan is static in ImageManager, so
 * forgetScan clears it before the test that needs the overview. threadsOf is taken before opening
 * so that only the manager's new worker threads are awaited at close.
 */
package jp.obrorex.pachibo;

import static jp.obrorex.pachibo.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** J19: the image manager, opened from a result's image list. */
@RunWith(RobolectricTestRunner.class)
public class ImageManagerTest {

	/** The names shown in the grid's cells. */
	static List<String> names(GridView grid) {
		// Idles the main looper first so posted adapter and layout work has put the cells in
		// place; only laid-out children are read, not every adapter item.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < grid.getChildCount(); i++) {
			names.add(((TextView) grid.getChildAt(i).findViewById(R.id.name)).getText().toString());
		}
		return names;
	}

	/** ImageManager keeps its folder scan for the life of the process; each test starts a new one. */
	static void forgetScan() throws Exception {
		// The field is looked up by name, so renaming folders in ImageManager makes this throw
		// NoSuchFieldException; set takes a null target because the field is static.
		Field folders = ImageManager.class.getDeclaredField("folders");
		folders.setAccessible(true);
		folders.set(null, null);
	}

	/** The live threads running code of cls's inner classes, such as its workers. */
	static Set<Thread> threadsOf(Class<?> cls) {
		Set<Thread> threads = new HashSet<Thread>();
		Thread.getAllStackTraces().forEach((t, stack) -> {
			// A thread counts if any of its frames has a class name starting with cls's name and
			// "$", as nested and anonymous classes do; the map is a one-time snapshot, so threads
			// started afterwards are not included.
			for (StackTraceElement e : stack) if (e.getClassName().startsWith(cls.getName() + "$")) threads.add(t);
		});
		return threads;
	}

	/** Opens the manager straight at dir's listing, the permission granted. */
	static ActivityController<ImageManager> openAt(File dir) {
		// With the permission already granted and the path committed synchronously, setup finds
		// both in place when the manager starts.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
		RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE).edit()
				.putString("image_manager_path", dir.getPath()).commit();
		return Robolectric.buildActivity(ImageManager.class).setup();
	}

	@Test
	public void picksImagesForAResult() throws Exception {
		forgetScan();
		File root = Environment.getExternalStorageDirectory();
		File camera = new File(root, "DCIM/Camera");
		// sub is empty but is still listed, ahead of the images.
		new File(camera, "sub").mkdirs();
		File p0 = ImageViewerTest.writeImage(camera, "p0.png", 40, 20);
		// p1 is stored 40x20 and tagged to be turned a quarter (EXIF orientation 6).
		File p1 = ImageRulesTest.writeFile(new File(camera, "p1.jpg"), ImageRulesTest.exifJpeg(false, 0x112, 6));
		File p2 = ImageViewerTest.writeImage(camera, "p2.jpg", 40, 20);
		File old = ImageViewerTest.writeImage(new File(root, "Pictures"), "old.jpg", 40, 20);
		// These times make p2 newest, then p1, then p0; old, the only image in Pictures, is older
		// than all of them, so Camera comes first in the overview.
		p0.setLastModified(1690000000000L);
		p1.setLastModified(1700000000000L);
		p2.setLastModified(1700000100000L);
		old.setLastModified(1600000000000L);

		Activity calendar = StartApp.launch();
		// create starts GameResult, and that intent builds the result screen whose image button
		// shows ImageListDialog.
		calendar.findViewById(R.id.create).performClick();
		FragmentActivity result = (FragmentActivity) Robolectric.buildActivity(GameResult.class, shadowOf(calendar).getNextStartedActivity()).setup().get();
		result.findViewById(R.id.image).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ImageListDialog dialog = null;
		for (Fragment f : result.getSupportFragmentManager().getFragments()) {
			if (f instanceof ImageListDialog) dialog = (ImageListDialog) f;
		}
		assertNotNull(dialog);

		// With no images yet the manager opens at once, and first asks for the media permission.
		ShadowActivity.IntentForResult started = shadowOf(result).getNextStartedActivityForResult();
		ImageManager manager = Robolectric.buildActivity(ImageManager.class, started.intent).setup().get();
		ShadowActivity.PermissionsRequest asked = shadowOf(manager).getLastRequestedPermission();
		assertEquals(Arrays.asList(Manifest.permission.READ_MEDIA_IMAGES), Arrays.asList(asked.requestedPermissions));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
		// The callback is called by hand with a granted result, and the scan that follows runs off
		// the main thread, hence the waitFor below.
		manager.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		GridView grid = manager.findViewById(R.id.grid_view);
		// The overview: folders holding images, newest first.
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
		assertEquals(Arrays.asList("Camera", "Pictures"), names(grid));

		// Position 0 is Camera; its listing puts the folder before the images, newest first.
		grid.performItemClick(null, 0, 0);
		assertEquals(camera.getPath(), ((TextView) manager.findViewById(R.id.title)).getText().toString());
		assertEquals(Arrays.asList("sub", "p2.jpg", "p1.jpg", "p0.png"), names(grid));
		// p1's thumbnail comes upright, and is kept in the disk cache.
		ImageView thumb = grid.getChildAt(2).findViewById(R.id.image);
		waitFor(() -> thumb.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) thumb.getDrawable()).getBitmap() != null);
		Bitmap bitmap = ((BitmapDrawable) thumb.getDrawable()).getBitmap();
		assertEquals(20, bitmap.getWidth());
		assertEquals(40, bitmap.getHeight());
		assertTrue(new File(manager.getCacheDir(), Uri.encode(p1.getPath())).exists());

		// A tap returns that one image to the result's list.
		grid.performItemClick(null, 3, 3);
		assertEquals(Activity.RESULT_OK, shadowOf(manager).getResultCode());
		// receiveResult feeds the manager's result intent back to GameResult so that the dialog's
		// paths are updated.
		shadowOf(result).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(manager).getResultIntent());
		assertEquals(Arrays.asList(p0.getPath()), dialog.paths);

		// The reference button opens it again at the same folder; a long press starts multi-select.
		dialog.getDialog().findViewById(R.id.reference).performClick();
		// This second manager lists Camera at once, without waitFor, because the permission was
		// granted above and the same folder is opened.
		started = shadowOf(result).getNextStartedActivityForResult();
		manager = Robolectric.buildActivity(ImageManager.class, started.intent).setup().get();
		GridView grid2 = manager.findViewById(R.id.grid_view);
		assertEquals(Arrays.asList("sub", "p2.jpg", "p1.jpg", "p0.png"), names(grid2));
		// The long press on position 2 selects p1, the tap on position 1 adds p2, and the title
		// then shows the count 2.
		grid2.getOnItemLongClickListener().onItemLongClick(grid2, grid2.getChildAt(2), 2, 2);
		grid2.performItemClick(null, 1, 1);
		assertEquals("2", ((TextView) manager.findViewById(R.id.title)).getText().toString());
		manager.findViewById(R.id.add).performClick();
		Intent picked = shadowOf(manager).getResultIntent();
		assertEquals(2, picked.getIntExtra("count", 0));
		shadowOf(result).receiveResult(started.intent, Activity.RESULT_OK, picked);
		// The two picks are appended after p0 as p2 then p1, which is their grid order and not the
		// order in which they were picked.
		assertEquals(Arrays.asList(p0.getPath(), p2.getPath(), p1.getPath()), dialog.paths);
	}

	@Test
	public void deleteAsksAndDeletes() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "Album");
		File x = ImageViewerTest.writeImage(dir, "x.jpg", 40, 20);
		ImageViewerTest.writeImage(new File(dir, "sub"), "y.jpg", 40, 20);
		ImageManager manager = openAt(dir).get();
		GridView grid = manager.findViewById(R.id.grid_view);
		// sub holds y.jpg, so it is not empty.
		assertEquals(Arrays.asList("sub", "x.jpg"), names(grid));
		// The long press selects sub and the tap adds x.jpg, giving the count of 2 in the
		// confirmation.
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
		grid.performItemClick(null, 1, 1);
		manager.findViewById(R.id.delete).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("2個のファイルを削除します。\nよろしいですか？", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The image goes; the folder, not empty, cannot be deleted and stays.
		assertFalse(x.exists());
		assertEquals("一部のファイルを削除できませんでした。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// After the delete the grid is listed again, with only sub left.
		assertEquals(Arrays.asList("sub"), names(grid));
	}

	@Test
	public void lateThumbnailStaysOffARecycledCell() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "Album");
		// c is the oldest, so it comes last once e and d are added.
		ImageViewerTest.writeImage(dir, "c.jpg", 40, 20).setLastModified(1500000000000L);
		Set<Thread> before = threadsOf(ImageManager.class);
		ActivityController<ImageManager> controller = openAt(dir);
		ImageManager manager = controller.get();
		GridView grid = manager.findViewById(R.id.grid_view);
		names(grid);
		ImageView c = grid.getChildAt(0).findViewById(R.id.image);
		// Loading c once here puts its bitmap where the recycled cell below can take it from
		// memory.
		waitFor(() -> c.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) c.getDrawable()).getBitmap() != null);

		// Two new pictures, e and d, are asked for; while the worker is at d, e's cell is recycled for c (in memory).
		ImageViewerTest.writeImage(dir, "e.jpg", 20, 40).setLastModified(1700000000000L);
		ImageViewerTest.writeImage(dir, "d.jpg", 20, 40).setLastModified(1600000000000L);
		// navigateTo lists the folder again: e, d and c at positions 0, 1 and 2.
		manager.navigateTo(dir.getPath());
		ImageManager.GridAdapter adapter = (ImageManager.GridAdapter) grid.getAdapter();
		// Cells are built by hand with getView: position 0 asks for e on a new cell, and position
		// 1 asks for d.
		View cell = adapter.getView(0, null, grid);
		adapter.getView(1, null, grid);
		Thread.sleep(500);
		// The cell that asked for e is reused for position 2, so its pending e request must no
		// longer reach it.
		adapter.getView(2, cell, grid);
		StartApp.idle();
		// c's 40x20 bitmap gives height 20, while e's 20x40 would give 40, so this shows that e's
		// late result stayed off the reused cell.
		assertEquals(20, ((BitmapDrawable) ((ImageView) cell.findViewById(R.id.image)).getDrawable()).getBitmap().getHeight());

		// Closing the manager ends its thumbnail worker.
		Set<Thread> worker = threadsOf(ImageManager.class);
		worker.removeAll(before);
		// Taking the controller through pause, stop and destroy must end the worker; the waitFor
		// then holds until none of those threads is alive.
		controller.pause().stop().destroy();
		waitFor(() -> worker.stream().noneMatch(Thread::isAlive));
	}
}
