/*
 * Lets the user pick image files from device storage in a three-column grid and returns their
 * paths to the caller as intent extras. Once storage permission is held, it either reopens the
 * last path saved in the "user" preferences or scans the primary external storage and any
 * removable volumes on a background thread. That scan lists each folder that holds images as one
 * entry, using the folder's newest image as its picture. Tapping such an entry lists that folder,
 * where an image can be returned at once or several can be long-pressed to return or delete them.
 * Thumbnails are queued by the adapter, decoded by a polling worker thread, cached on disk and in
 * a static ring buffer, and posted back to the main thread. The entries list is shared by the scan
 * thread, the worker and the grid, and a null value marks a scan in progress.
 */
package jp.obrorex.pachibo;
import androidx.fragment.app.FragmentActivity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.image.ImageOrientationReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Scanner;

/**
 * The activity is its own listener: grid taps go to onItemClick and onItemLongClick, and the back,
 * delete and add buttons go to onClick.
 */
public class ImageManager extends FragmentActivity
														implements View.OnClickListener,
														AdapterView.OnItemClickListener,
														AdapterView.OnItemLongClickListener {
	/**
	 * Message codes for messageHandler; loadEntries sends FINISH_LOAD when its scan ends, and
	 * LOAD_LOCAL starts a new scan.
	 */
	private static final int LOAD_LOCAL = 0;
	private static final int FINISH_LOAD = 1;

	private GridView gridView;
	/**
	 * Side length in pixels of each grid cell and the target size for decoding; onCreate sets it
	 * to a third of the screen width minus 20.
	 */
	private int thumbSize;
	/**
	 * Drawn into a cell while its thumbnail waits in the queue.
	 */
	Bitmap placeholderBitmap;

	/**
	 * What the grid shows. loadEntries sets it to null while a scan runs, and both getCount and
	 * the thumbnail worker treat null as nothing to show.
	 */
	private ArrayList<FileEntry> entries = null;
	/**
	 * Built off the main thread by loadEntries and addFolderEntries, then handed to entries unless
	 * the scan was cancelled.
	 */
	private ArrayList<FileEntry> scannedEntries = null;
	private ProgressDialog progressDialog = null;
	/**
	 * Static, so the scan result outlives this activity instance; scanFolders returns at once
	 * while it is non-null, and startScan then skips the progress dialog.
	 */
	private static ArrayList<FolderInfo> folders = null;
	/**
	 * Set by the progress dialog's cancel button; scanFolder checks it before each folder and each
	 * file so the recursion unwinds quickly.
	 */
	private static Boolean cancelled = false;
	/**
	 * 0 shows the scanned folder overview and 1 a single directory listing; long-press selection
	 * works only in 1, and the back key in 1 returns to 0.
	 */
	private int pickMode;
	/**
	 * 0 means a tap opens the entry; 1 means a tap toggles its selection. setPickMode resets it to
	 * 0.
	 */
	private int selectState;
	private String currentPath;
	/**
	 * Read from the launching intent and echoed back in every result so the caller can match the
	 * reply.
	 */
	private String requestCode;

	/**
	 * Static slots shared by all instances; only the first cacheCapacity of the 200 are used.
	 */
	static BitmapCacheEntry[] bitmapCache = new BitmapCacheEntry[200];
	static int cacheCapacity = 0;
	/**
	 * Index of the slot putMemoryCache writes next, which is the oldest one once the ring has
	 * wrapped.
	 */
	static int cacheNext = 0;

	/**
	 * Created with the activity on the main thread, so the no-argument Handler runs its messages
	 * there, where views may be touched.
	 */
	private Handler messageHandler = new Handler() {
																	@Override
																	public void handleMessage(Message msg) {
																		switch (msg.what) {
																		case LOAD_LOCAL:
																			startScan();
																			break;
																		case FINISH_LOAD:
																			try {
																				// A fresh adapter makes the grid re-read entries,
																				// which is null after a cancelled scan, giving an
																				// empty grid.
																				gridView.setAdapter(new GridAdapter(ImageManager.this));
																				if (progressDialog != null) {
																					progressDialog.dismiss();
																					progressDialog = null;
																				}
																			} catch (Exception e) { }
																			break;
																		}
																	}
																};

	/**
	 * FIFO of thumbnail requests, appended by getView, trimmed by cancelPendingLoad and cleared by
	 * loadEntries. Changes to it are made while holding the list's own monitor.
	 */
	private List<ThumbnailRequest> pendingLoads = new ArrayList<>();
	/**
	 * Volatile so the worker thread sees the value onDestroy sets on the main thread;
	 * bitmapHandler also drops results once it is set.
	 */
	volatile boolean stopRequested = false;
	
	/**
	 * Carries a path and its target view to the worker, and the decoded bitmap back to
	 * bitmapHandler.
	 */
	class ThumbnailRequest {
													ThumbnailRequest(String _path, ImageView _view) {
														path = _path;
														view = _view;
														bitmap = null;
													}

													String path;
													ImageView view;
													Bitmap bitmap;
												};
												
	/**
	 * One ring-buffer slot; valid stays false until putMemoryCache first fills it.
	 */
	class BitmapCacheEntry {
													public BitmapCacheEntry() {
														valid = false;
													}
													public String key;
													public Bitmap bitmap;
													public boolean valid;
												};

	ImageView spareView = null;
	
												// Background worker that decodes queued thumbnails one at a time
												public void startThumbnailLoader() {
													// Cleared first so the loop below runs. Every call
													// starts another worker thread that shares the same
													// queue.
													stopRequested = false;
													new Thread(new Runnable() {
														public void run() {
															while (stopRequested == false) {
																// The size check is made outside the lock, so the
																// queue can be emptied before get(0); the
																// IndexOutOfBoundsException caught below covers
																// that. When there is no work, the thread sleeps 10
																// ms and polls again.
																if (pendingLoads.size() > 0 && entries != null) {
																	try {
																		ThumbnailRequest req;
																		synchronized (pendingLoads) {
																			req = pendingLoads.get(0);
																		}
																		if (req != null) {
																			String path = req.path;
																			Bitmap bmp = null;
																			// The request leaves the queue before decoding
																			// starts, so cancelPendingLoad can no longer remove
																			// it. Its result is drawn only while the view is
																			// still tagged with its path.
																			synchronized (pendingLoads) {
																				pendingLoads.remove(req);
																			}
																			
																			// A disk-cache hit skips orientation and resampling,
																			// because the cached copy was saved already rotated
																			// and shrunk.
																			bmp = readDiskCache(req.path);
																			if (bmp == null) {
																				int orientation = ImageOrientationReader.readOrientation(path);
																				
																				BitmapFactory.Options options = new BitmapFactory.Options();
																				// A bounds-only decode fills outWidth and outHeight
																				// without allocating pixels, so the sample size can
																				// be chosen before the real decode.
																				options.inJustDecodeBounds = true;
																				BitmapFactory.decodeFile(path, options);
																				// With thumbSize 340, a 4000x3000 photo gives
																				// max(11+1, 8+1) = 12; BitmapFactory rounds this
																				// down to a power of two, so it decodes at 1/8 size,
																				// 500x375. The +1 keeps the value at least 1, so a
																				// 200x200 image decodes at full size.
																				options.inSampleSize = Math.max(options.outWidth / thumbSize + 1, options.outHeight / thumbSize + 1);
																				options.inJustDecodeBounds = false;
																				try {
																					bmp = BitmapFactory.decodeFile(path, options);
																					// Orientation values 6, 3 and 8 need a rotation of 90, 180 and -90 degrees
																					if (orientation == 6 || orientation == 3 || orientation == 8) {
																						Matrix matrix = new Matrix();
																						if (orientation == 6) {
																							matrix.postRotate(90);
																						}
																						if (orientation == 3) {
																							matrix.postRotate(180);
																						}
																						if (orientation == 8) {
																							matrix.postRotate(-90);
																						}
					
																						if (bmp != null) {
																							// createBitmap with the matrix returns a rotated
																							// copy, and filtering smooths the result.
																							bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
																						}
																					}
																					// saveDiskCache returns false for the null bitmap
																					// of an undecodable file, which is still posted.
																					saveDiskCache(path, bmp);
																				} catch (OutOfMemoryError e) {
																					// The null result is still posted and cached in
																					// memory. getCachedBitmap treats a stored null as a
																					// miss, so the cell is queued again the next time it
																					// is drawn.
																					bmp = null;
																				}
																			}

																			// The result goes through bitmapHandler because
																			// views may be changed only on the main thread.
																			Message msg = new Message();
																			req.bitmap = bmp;
																			msg.obj = req;
																			bitmapHandler.sendMessage(msg);
																		}
																	}
																	catch (IndexOutOfBoundsException e) { }
																} else {
																	try {
																		Thread.sleep(10);
																	}
																	catch (InterruptedException e) { }
																}
															}
														}
													}).start();
												}

	private Handler bitmapHandler = new Handler() {
															@Override
															public void handleMessage(Message msg) {
																// After onDestroy, late results are neither cached
																// nor drawn.
																if (stopRequested) {
																	return;
																}
																ThumbnailRequest req = (ThumbnailRequest) msg.obj;
																// Cached even when the cell has moved on, so
																// scrolling back finds it without decoding again.
																putMemoryCache(req.bitmap, req.path);
																// getView tags each view with the path it shows, so
																// a result for a cell recycled since is cached but
																// not drawn.
																if (req.path.equals(req.view.getTag())) {
																	req.view.setImageBitmap(req.bitmap);
																}
															}
												};

												/**
												 * Calls StorageManager's getVolumeList and each
												 * volume's getPath and isRemovable by reflection,
												 * and adds removable volumes that appear in
												 * /proc/mounts. It returns false if a reflective
												 * step fails, so collectStorageRoots falls back to
												 * vold.fstab; paths added before the failure stay in
												 * dirs.
												 */
												public static boolean addRemovableVolumes(List<String> dirs, Context context) {
													try {
														final StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
														Method getVolumeList = storageManager.getClass().getDeclaredMethod("getVolumeList");
														Object[] volumes = (Object[]) getVolumeList.invoke(storageManager);
														for (Object volume : volumes) {
															final Method getPath = volume.getClass().getDeclaredMethod("getPath");
															final Method isRemovable = volume.getClass().getDeclaredMethod("isRemovable");
															final String path = (String) getPath.invoke(volume);
															boolean removable = (boolean) isRemovable.invoke(volume);
															if (removable && isMounted(path)) {
																dirs.add(path);
															}
														}
														return true;
													} catch (ClassCastException | NoSuchMethodException
														| InvocationTargetException | IllegalAccessException e) {
														return false;
													}
												}

												/**
												 * Reads mount lines from vold.fstab, where the third
												 * space-separated field is the mount point:
												 * "dev_mount sdcard /mnt/sdcard auto ..." yields
												 * "/mnt/sdcard". It returns false when the file is
												 * missing, and it skips duplicates and unmounted
												 * paths.
												 */
												private boolean addFstabVolumes(List<String> dirs) {
													try {
														final String DEVICE_PATH = "/system/etc/vold.fstab";
														Scanner scanner = new Scanner(new FileInputStream(new File(DEVICE_PATH)));
														while (scanner.hasNextLine() == true) {
															String line = scanner.nextLine();
															if (line.startsWith("dev_mount") || line.startsWith("fuse_mount")) {
																// Tabs become spaces so a single split separates
																// tab-delimited fields too.
																line = line.replaceAll("\t", " ");
																String[] data = line.split(" ");
																String mountPathString = data[2];
																if (dirs.contains(mountPathString) == true) {
																	continue;
																}
																if (isMounted(mountPathString) == true) {
																	dirs.add(mountPathString);
																}
															}
														}
														scanner.close();
													}
													catch (FileNotFoundException e1) {
														return false;
													}
													// A non-removable primary storage is taken out of
													// the list because scanFolders already scans it
													// first, which would otherwise list its folders
													// twice.
													if (Environment.isExternalStorageRemovable() == false) {
														File exclude = Environment.getExternalStorageDirectory();
														dirs.remove(exclude.getPath());
													}
													return true;
												}

												/**
												 * Reflection is tried first; the fstab file is read
												 * only if reflection fails.
												 */
												private boolean collectStorageRoots(List<String> dirs) {
													boolean ret;
													ret = addRemovableVolumes(dirs, this);
													if (ret == true) {
														return true;
													}
													ret = addFstabVolumes(dirs);
													return ret;
												}

												// Checks whether the path appears in /proc/mounts
												static boolean isMounted(String path) {
													Scanner scanner = null;
													try {
														// The path may match anywhere in a line, not only in
														// the mount-point field. A missing /proc/mounts is
														// rethrown as a RuntimeException.
														scanner = new Scanner(new FileInputStream(new File("/proc/mounts")));
														while (scanner.hasNextLine()) {
															if (scanner.nextLine().contains(path)) {
																return true;
															}
														}
														return false;
													} catch (FileNotFoundException e) {
														throw new RuntimeException(e);
													} finally {
														if (scanner != null) {
															scanner.close();
														}
													}
												}

												/**
												 * Decides by extension alone, ignoring case:
												 * "IMG.JPG" is accepted, while "photo." and "gif"
												 * (no dot) are rejected.
												 */
												static boolean isImageFile(String path) {
													int index = path.lastIndexOf('.');
													boolean result = false;
													if (index != -1 && index < (path.length() - 1)) {
														String suffix = path.substring(index + 1).toLowerCase();
														if (suffix.equals("jpg") || suffix.equals("jpeg") || suffix.equals("png") || suffix.equals("bmp") || suffix.equals("gif")) {
															result = true;
														}
													}
													return result;
												}

												// Type 1 comes first, then by type, newest first within the same type
												static class EntryOrderComparator implements Comparator<FileEntry> {
													public int compare(FileEntry a, FileEntry b) {
														// The type-1 checks run before anything else. The
														// shown code builds folders as type 0 and images as
														// type 2, so folders sort before images. Folders
														// from listDirectory all have modified 0, so they
														// tie, and the stable sort keeps the order listFiles
														// gave them.
														if (a.type == 1) {
															return -1;
														}
														if (b.type == 1) {
															return 1;
														}
														if (a.type == b.type) {
															return Long.compare(b.modified, a.modified);
														} else {
															return (a.type > b.type ? 1 : -1);
														}
													}
												}

												/**
												 * Asks for READ_MEDIA_IMAGES on API 33 and later,
												 * and READ_EXTERNAL_STORAGE before that. If the
												 * permission is missing, it requests it with code
												 * 255 and returns false, and loading continues in
												 * onRequestPermissionsResult.
												 */
												public boolean hasStoragePermission() {
													if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
														if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
															ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_MEDIA_IMAGES }, 255);
															return false;
														}
														return true;
													} else {
														if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
															ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, 255);
															return false;
														}
														return true;
													}
												}

												@Override
												public void onRequestPermissionsResult(int requestCode, String[] perms, int[] grantResults) {
													if (requestCode == 255) {
														if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
															// A marker folder on the external storage flags a developer device
															final String dirPath = Environment.getExternalStorageDirectory().getPath() + "/08152426";
															final File dir = new File(dirPath);
															if (dir.exists()) {
																SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
																SharedPreferences.Editor editor = defaultPrefs.edit();
																// Written to the default preferences, not to the
																// "user" file this class uses for the path.
																editor.putString("device_id", "Developer");
																editor.commit();
															}
															// The worker starts only once access is granted, so
															// it never reads files without permission.
															startThumbnailLoader();
															SharedPreferences userPrefs = getSharedPreferences("user", MODE_PRIVATE);
															// Reopens the last browsed path when one was saved;
															// otherwise it runs the folder scan.
															if (userPrefs.contains("image_manager_path")) {
																navigateTo(userPrefs.getString("image_manager_path", ""));
															} else {
																startScan();
															}
														} else {
															finish();
														}
													}
												}

												@Override
												public void onCreate(Bundle savedInstanceState) {
													super.onCreate(savedInstanceState);

													SharedPreferences userPrefs = getSharedPreferences("user", MODE_PRIVATE);
													Intent intent = getIntent();
													requestCode = intent.getStringExtra("request_code");
													// Window features must be requested before
													// setContentView.
													requestWindowFeature(Window.FEATURE_NO_TITLE);
													setContentView(R.layout.activity_image_mng);

													gridView = (GridView) findViewById(R.id.grid_view);
													Display display = getWindowManager().getDefaultDisplay();
													DisplayMetrics metrics = new DisplayMetrics();
													display.getMetrics(metrics);
													int screenWidth = metrics.widthPixels;
													// A 1080-pixel-wide screen gives 1080 / 3 - 20 =
													// 340.
													thumbSize = (screenWidth / 3) - 20;
													// Memory cache sized to about 10 MB of ARGB thumbnails
													cacheCapacity = 10 * 1024 * 1024 / (thumbSize * thumbSize * 4);
													// With thumbSize 340 the capacity is 10485760 /
													// 462400 = 22 slots. With 140 it is 133. The cap of
													// 200 matches the array size.
													if (cacheCapacity > 200) {
														cacheCapacity = 200;
													}
													gridView.setNumColumns(3);
													gridView.setOnItemClickListener(this);
													gridView.setOnItemLongClickListener(this);
													// setPickMode looks up toolbar views, so it must run
													// after setContentView.
													setPickMode(0);
													selectState = 0;

													findViewById(R.id.back).setOnClickListener(this);
													findViewById(R.id.delete).setOnClickListener(this);
													findViewById(R.id.add).setOnClickListener(this);

													// Without permission, nothing loads until
													// onRequestPermissionsResult runs.
													if (hasStoragePermission()) {
														startThumbnailLoader();
														if (userPrefs.contains("image_manager_path")) {
															navigateTo(userPrefs.getString("image_manager_path", ""));
														} else {
															startScan();
														}
													}
												}

												@Override
												public void onDestroy() {
													super.onDestroy();
													// Ends the thumbnail worker, which would otherwise
													// keep this activity for the life of the process.
													stopRequested = true;
												}

												/**
												 * Returns false for a null bitmap or any I/O error.
												 * PNG is lossless, so the quality of 100 has no
												 * effect.
												 */
												boolean saveDiskCache(String path, Bitmap bm) {
													if (bm == null) {
														return false;
													}
													// The cache file name is the source path encoded as
													// in a URI: "/sdcard/DCIM/a.jpg" becomes
													// "%2Fsdcard%2FDCIM%2Fa.jpg" under getCacheDir().
													String name = Uri.encode(path);
													File f = new File(getCacheDir(), name);
													OutputStream outputStream = null;
													try {
														// If the file already exists, createNewFile leaves
														// it in place, and the FileOutputStream truncates
														// it, so an older thumbnail is overwritten.
														f.createNewFile();
														outputStream = new FileOutputStream(f);
														bm.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
														outputStream.flush();
														outputStream.close();
													} catch (Exception e) {
														return false;
													}
													return true;
												}

												/**
												 * Looks up the same encoded name saveDiskCache
												 * writes and decodes it at full size, since it was
												 * saved at thumbnail size. It returns null when the
												 * file is missing, cannot be decoded, or decoding
												 * runs out of memory.
												 */
												Bitmap readDiskCache(String path) {
													String name = Uri.encode(path);
													File f = new File(getCacheDir(), name);
													BitmapFactory.Options options = new BitmapFactory.Options();
													Bitmap bmp = null;
													if (f.exists()) {
														options = new BitmapFactory.Options();
														options.inJustDecodeBounds = true;
														BitmapFactory.decodeFile(f.getPath(), options);
														options.inSampleSize = 1;
														options.inJustDecodeBounds = false;
														try {
															bmp = BitmapFactory.decodeFile(f.getPath(), options);
														} catch (OutOfMemoryError e) {
															bmp = null;
														}
													}
													return bmp;
												}

												/**
												 * Lists the readable, non-hidden subfolders as
												 * folders and the readable image files as images
												 * with their modification times, then sorts them
												 * with EntryOrderComparator. An unreadable directory
												 * makes listFiles return null, which gives an empty
												 * list.
												 */
												ArrayList<FileEntry> listDirectory(String path) {
													File dir = new File(path);
													FileEntry entry;
													File[] files = dir.listFiles();

													ArrayList<FileEntry> result = new ArrayList<FileEntry>();
													String dirPath = path;
													if (path.equals("/")) {
														// At the root the prefix is empty, so a child
														// becomes "/sdcard" rather than "//sdcard".
														dirPath = "";
													} else {
														entry = new FileEntry();
													}
													if (files != null) {
														for (File f : files) {
															if (f.canRead()) {
																if (f.isDirectory()) {
																	String name = f.getName();
																	// Only folders starting with a dot are skipped; the
																	// image files are filtered by extension alone.
																	if (name.charAt(0) == '.') {
																		continue;
																	}
																	entry = new FileEntry();
																	entry.set(dirPath + "/" + f.getName(), f.getName(), 0, 0, 0);
																} else {
																	if (isImageFile(f.getName()) == false) {
																		continue;
																	}
																	entry = new FileEntry();
																	entry.set(dirPath + "/" + f.getName(), f.getName(), 0, 2, f.lastModified());
																}
																result.add(entry);
															}
														}
													}
													try {
														Collections.sort(result, new EntryOrderComparator());
													} catch (Exception e) { }
													return result;
												}

												/**
												 * Counts over all entries; callers must hold a
												 * non-null entries list.
												 */
												int countSelected() {
													int selected = 0;
													for (int i = 0; i < entries.size(); i++) {
														FileEntry entry = entries.get(i);
														if (entry.selected) {
															selected++;
														}
													}
													return selected;
												}

												/**
												 * Switches to directory mode, saves the path so the
												 * next launch reopens it, and lists that directory
												 * on the calling thread. A file path opens its
												 * parent, so "/sdcard/DCIM/a.jpg" lists
												 * "/sdcard/DCIM". A missing path, or a file path
												 * without a slash, falls back to defaultPath. The
												 * saved value is the path as given, not the resolved
												 * folder.
												 */
												void navigateTo(String path) {
													currentPath = path;
													// Also resets the selection state and hides the
													// delete and add controls.
													setPickMode(1);
													SharedPreferences userPrefs = getSharedPreferences("user", MODE_PRIVATE);
													SharedPreferences.Editor editor = userPrefs.edit();
													editor.putString("image_manager_path", path);
													editor.commit();

													File dir = new File(path);
													String scanPath = path;
													if (dir.exists()) {
														// A file path shows its containing folder
														if (dir.isDirectory() == false) {
															if (path.lastIndexOf('/') != -1) {
																scanPath = path.substring(0, path.lastIndexOf('/'));
															} else {
																scanPath = defaultPath();
															}
														}
													} else {
														scanPath = defaultPath();
													}

													entries = listDirectory(scanPath);
													TextView pathText = (TextView) findViewById(R.id.title);
													pathText.setText(scanPath);
													gridView.setAdapter(new GridAdapter(this));
												}

												/**
												 * Reads the activity's entries on every call rather
												 * than keeping a copy, which is why loadEntries can
												 * swap the list and messageHandler only needs to set
												 * a new adapter.
												 */
												public class GridAdapter extends BaseAdapter {
													private LayoutInflater inflater;

													public GridAdapter(Context context) {
														inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
													}

													@Override
													public int getCount() {
														if (entries == null) {
															return 0;
														}
														return entries.size();
													}

													@Override
													public Object getItem(int position) {
														return position;
													}

													@Override
													public long getItemId(int position) {
														return position;
													}

													@Override
													public View getView(int position, View convertView, ViewGroup parent) {
														if (entries == null) {
															return convertView;
														}
														if (position >= entries.size()) {
															return convertView;
														}
														FileEntry entry = entries.get(position);
														ViewHolder holder;
														if (convertView == null) {
															holder = new ViewHolder();
															convertView = inflater.inflate(R.layout.file_grid, parent, false);
															// Every cell is made a thumbSize square.
															AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(thumbSize, thumbSize);
															holder.image = (ImageView) convertView.findViewById(R.id.image);
															holder.name = (TextView) convertView.findViewById(R.id.name);

															holder.name.setText(entry.name);
															LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.layout);
															layout.setLayoutParams(layoutParams);
															convertView.setTag(holder);
														} else {
															holder = (ViewHolder) convertView.getTag();
															holder.name.setText(entry.name);
															cancelPendingLoad(holder.image);
														}

														// Folders show an overlay with their name; images
														// hide it.
														if (entry.type == 0) {
															TextView nameText = (TextView) convertView.findViewById(R.id.name);
															nameText.setText(entry.name);
															LinearLayout infoLayout = (LinearLayout) convertView.findViewById(R.id.info);
															infoLayout.setVisibility(View.VISIBLE);
														} else {
															LinearLayout infoLayout = (LinearLayout) convertView.findViewById(R.id.info);
															infoLayout.setVisibility(View.GONE);
														}

														// The check mark and frame follow the entry's
														// selected flag; toggleSelection redraws them
														// through notifyDataSetChanged.
														View checkBox = convertView.findViewById(R.id.check_box);
														checkBox.setVisibility(entry.selected ? View.VISIBLE : View.GONE);
														View frameLayout = convertView.findViewById(R.id.frame);
														frameLayout.setVisibility(entry.selected ? View.VISIBLE : View.GONE);
														// Folders are queued too, because an entry from the
														// scan carries its cover image's path.
														if (entry.type == 0 || entry.type == 2) {
															holder.image.setTag(entry.path);
															// A memory-cache hit is drawn at once; otherwise the
															// placeholder shows until bitmapHandler delivers the
															// decoded image.
															Bitmap cached = getCachedBitmap(entry.path);
															if (cached != null) {
																holder.image.setImageBitmap(cached);
															} else {
																holder.image.setImageBitmap(placeholderBitmap);
																synchronized (pendingLoads) {
																	pendingLoads.add(new ThumbnailRequest(entry.path, holder.image));
																}
															}
														}
														return convertView;
													}
												}

												/**
												 * One scanned folder: coverPath and modified belong
												 * to its newest image, and its entry is sorted by
												 * them.
												 */
												class FolderInfo {
													String folderPath;
													String coverPath;
													long modified;
												}

												// Recursively records each folder holding images with its newest image as cover
												void scanFolder(String path) {
													File folder = new File(path);
													File[] files = folder.listFiles();
													// A cancel returns at once, leaving folders holding
													// whatever was found so far.
													if (cancelled) {
														return;
													}
													if (files == null) {
														return;
													}

													FolderInfo dirInfo = null;
													boolean hasCover = false;
													for (File f : files) {
														if (cancelled) {
															return;
														}
														if (f.canRead()) {
															if (f.isDirectory()) {
																// Any folder whose name contains a dot is skipped,
																// for example "a.b", not only hidden ones.
																if (f.getName().indexOf(".") == -1) {
																	scanFolder(path + "/" + f.getName());
																}
															} else {
																if (isImageFile(f.getName())) {
																	// The first image creates the record; later images
																	// replace the cover only if they are newer. With
																	// a.jpg at t=100 and b.jpg at t=200, the cover
																	// becomes b.jpg.
																	if (!hasCover) {
																		dirInfo = new FolderInfo();
																		dirInfo.folderPath = path;
																		dirInfo.coverPath = f.getPath();
																		dirInfo.modified = f.lastModified();
																		folders.add(dirInfo);
																		hasCover = true;
																	} else {
																		if (f.lastModified() > dirInfo.modified) {
																			dirInfo.coverPath = f.getPath();
																			dirInfo.modified = f.lastModified();
																		}
																	}
																}
															}
														}
													}
												}

												public boolean pathExists(String path) {
													File dir = new File(path);
													return dir.exists();
												}

												// Folder entries point at their cover image; opening one shows the cover's folder
												void addFolderEntries() {
													for (int i = 0; i < folders.size(); i++) {
														FileEntry entry = new FileEntry();
														FolderInfo info = folders.get(i);
														String name = info.folderPath;
														// Shows the last path segment: "/sdcard/DCIM/Camera"
														// becomes "Camera". A path ending in "/" is kept
														// whole.
														int position = name.lastIndexOf('/');
														if (position != -1 && position < name.length() - 1) {
															name = name.substring(position + 1);
														}
														// Saved as a folder entry, but its path is the cover
														// image, which is what getView decodes and
														// navigateTo turns back into the folder.
														entry.set(info.coverPath, name, 0, 0, info.modified);
														scannedEntries.add(entry);
													}
												}

												/**
												 * Runs on the scan thread. It scans the primary
												 * external storage, then each extra root from
												 * collectStorageRoots, and sorts the result newest
												 * first. Once folders is non-null, later calls reuse
												 * it without rescanning.
												 */
												void scanFolders() {
													if (folders != null) {
														return;
													}
													List<String> storages = new ArrayList<>();
													folders = new ArrayList<>();
													scanFolder(Environment.getExternalStorageDirectory().getPath());

													boolean status = collectStorageRoots(storages);
													if (status == true) {
														for (int i = 0; i < storages.size(); i++) {
															scanFolder(storages.get(i));
														}
													}
													try {
														Collections.sort(folders, new FolderDateComparator());
													} catch (Exception e) { }
												}
												/**
												 * Newer folders come first; folders with equal times
												 * are ordered by path, ascending.
												 */
												static class FolderDateComparator implements Comparator<FolderInfo> {
													public int compare(FolderInfo a, FolderInfo b) {
														if (a.modified == b.modified) {
															return a.folderPath.compareTo(b.folderPath);
														} else {
															return (a.modified - b.modified > 0 ? -1 : 1);
														}
													}
												}

												/**
												 * Falls back to "/" unless external storage is
												 * mounted and its path exists.
												 */
												String defaultPath() {
													File basePath = Environment.getExternalStorageDirectory();
													String state = Environment.getExternalStorageState();
													String mntPath = null;
													if (state.equals(Environment.MEDIA_MOUNTED)) {
														mntPath = basePath.getPath();
														if (pathExists(mntPath) == true) {
															return mntPath;
														}
													}
													return "/";
												}

												void startScan() {
													// Returns to the folder overview in state 0, which
													// also hides the toolbar.
													setPickMode(0);
													// The grid lets go of entries here, on the main
													// thread, before the scan thread clears them.
													gridView.setAdapter(null);
													// The dialog appears only when a real scan will run;
													// with folders already cached, loadEntries finishes
													// almost at once.
													if (folders == null) {
														progressDialog = new ProgressDialog(this);
														progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
														progressDialog.setMessage("画像データを探しています...");
														progressDialog.setCancelable(true);
														progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "キャンセル", new DialogInterface.OnClickListener() {
																															public void onClick(DialogInterface dialog, int whichButton) {
																																// Besides stopping the scan, cancelling shows the
																																// root directory listing in place of the overview.
																																cancelled = true;
																																navigateTo("/");
																																TextView titleText = (TextView) findViewById(R.id.title);
																																titleText.setText("/");
																															}
																														});
														progressDialog.show();
													}
													// Reset on each call so a cancel from an earlier
													// scan does not stop this one.
													cancelled = false;
													new Thread(new Runnable() {
														public void run() {
															loadEntries();
														}
													}).start();
												}

												void finishWithSelection() {
													// Each selected path goes out as "path0", "path1"
													// and so on, with "count" holding how many; two
													// selections give path0, path1 and count 2.
													Intent intent = new Intent();
													FileEntry entry;
													int count = 0;

													for (int i = 0; i < entries.size(); i++) {
														entry = entries.get(i);
														if (entry.selected) {
															String name = "path" + count;
															intent.putExtra(name, entry.path);
															count++;
														}
													}
													intent.putExtra("request_code", requestCode);
													intent.putExtra("count", count);
													setResult(RESULT_OK, intent);
													finish();
												}

												@Override
												public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
													FileEntry entry;
													TextView titleText;
													// In state 0 a tap opens a folder or returns one
													// image at once; in state 1 it toggles the entry's
													// selection.
													switch (selectState) {
													case 0:
														entry = entries.get(position);
														if (entry.type == 0) {
															String path = entry.path;
															titleText = (TextView) findViewById(R.id.title);
															titleText.setText(path);
															// For a scanned entry the path is the cover image,
															// so navigateTo opens the folder containing it.
															navigateTo(path);
														} else if (entry.type == 2) {
															Intent intent = new Intent();
															// A single pick uses the same extras as
															// finishWithSelection, with count 1.
															intent.putExtra("request_code", requestCode);
															intent.putExtra("count", 1);
															intent.putExtra("path0", entries.get(position).path);
															setResult(RESULT_OK, intent);
															finish();
														}
														break;
													case 1:
														findViewById(R.id.delete).setVisibility(View.VISIBLE);
														toggleSelection(position);
														break;
													}
												}

												@Override
												public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
													// Selection works only in directory mode. The first
													// long-press enters state 1 and selects the entry.
													// Returning true consumes the event so no tap
													// follows.
													if (pickMode != 1) {
														return true;
													}
													switch (selectState) {
													case 0:
														updateTitle(1);
														toggleSelection(position);
														break;
													case 1:
														toggleSelection(position);
														break;
													}
													AppUtils.vibrate2(this);
													return true;
												}

												@Override
												public void onClick(View v) {
													// Back returns to the overview, delete asks for
													// confirmation, and add returns the selected paths.
													if (v.getId() == R.id.back) {
														startScan();
													}
													if (v.getId() == R.id.delete) {
														confirmDelete();
													}
													if (v.getId() == R.id.add) {
														finishWithSelection();
													}
													AppUtils.vibrate2(this);
												}

												@Override
												public boolean onKeyDown(int keyCode, KeyEvent event) {
													boolean result = true;
													if (keyCode == KeyEvent.KEYCODE_BACK) {
														// In directory mode the back key returns to the
														// overview instead of closing the activity.
														if (pickMode == 1) {
															startScan();
														} else {
															result = super.onKeyDown(keyCode, event);
														}
													} else {
														result = super.onKeyDown(keyCode, event);
													}
													return result;
												}

												void toggleSelection(int position) {
													if (entries.get(position).selected == false) {
														entries.get(position).selected = true;
													} else {
														entries.get(position).selected = false;
													}
													// The title shows the selected count, or returns to
													// state 0 when nothing is left selected, so taps
													// open entries again.
													if (countSelected() != 0) {
														updateTitle(1);
													} else {
														updateTitle(0);
													}
													GridView gridView = (GridView) findViewById(R.id.grid_view);
													if (gridView != null) {
														// notifyDataSetChanged makes getView redraw the
														// check marks.
														GridAdapter gridAdapter = (GridAdapter) gridView.getAdapter();
														gridAdapter.notifyDataSetChanged();
													}
												}

												void confirmDelete() {
													AlertDialog.Builder alert = new AlertDialog.Builder(this);
													alert.setTitle("削除");
													String message;
													String name;
													int selected = countSelected();
													// Nothing is shown when no entry is selected.
													if (selected == 0) {
														return;
													}
													if (selected == 1) {
														name = "";
														for (int i = 0; i < entries.size(); i++) {
															if (entries.get(i).selected) {
																name = entries.get(i).name;
																break;
															}
														}
														// A single file is named in the message; several are
														// shown as a count.
														message = "\"" + name + "\"を削除します。\nよろしいですか？";
													} else {
														message = selected + "個のファイルを削除します。\nよろしいですか？";
													}
													alert.setMessage(message);
													alert.setPositiveButton("はい", new AlertDialog.OnClickListener() {
																				public void onClick(DialogInterface dialog, int id) {
																					deleteSelected();
																				}
																			});
													alert.setNegativeButton("いいえ", null);
													alert.show();
												}

												void deleteSelected() {
													FileEntry entry;
													File file;
													int successCount = 0;
													int allSelected = countSelected();
													// A deleted entry is removed and i is stepped back
													// so the entry that shifted into its slot is
													// checked. With [A*, B*, C], deleting A makes i -1,
													// then 0, which checks B. Entries whose deletion
													// fails stay in the list.
													for (int i = 0; i < entries.size(); i++) {
														entry = entries.get(i);
														if (entry.selected) {
															file = new File(entry.path);
															if (file.delete()) {
																successCount++;
																entries.remove(i);
																i--;
															}
														}
													}
													String message;
													// Chooses among all deleted, none deleted and some
													// deleted by comparing the successes with the count
													// taken before the loop.
													if (successCount == allSelected) {
														message = "ファイルを削除しました。";
													} else if (successCount == 0) {
														message = "ファイルが削除できませんでした。";
													} else {
														message = "一部のファイルを削除できませんでした。";
													}
													AppUtils.showMessageDialog(this, message);
													GridView gridView = (GridView) findViewById(R.id.grid_view);
													if (gridView != null) {
														GridAdapter gridAdapter = (GridAdapter) gridView.getAdapter();
														gridAdapter.notifyDataSetChanged();
													}
													// Leaves selection state after the deletion.
													updateTitle(0);
												}

												void setPickMode(int mode) {
													// Entering either mode clears selection state and
													// hides the delete and add controls.
													pickMode = mode;
													selectState = 0;
													findViewById(R.id.delete).setVisibility(View.GONE);
													findViewById(R.id.add_layout).setVisibility(View.GONE);
													updateToolbar();
												}

												void updateTitle(int newState) {
													TextView titleText;
													selectState = newState;
													titleText = (TextView) findViewById(R.id.title);
													switch (newState) {
													case 0:
														findViewById(R.id.delete).setVisibility(View.GONE);
														findViewById(R.id.add_layout).setVisibility(View.GONE);
														// In state 0 the title is the overview label or the
														// current path; in state 1 it is the selected count
														// in larger text.
														titleText.setText(pickMode == 0 ? "イメージフォルダ" : currentPath);
														titleText.setTextSize(14);
														break;
													case 1:
														findViewById(R.id.delete).setVisibility(View.VISIBLE);
														findViewById(R.id.add_layout).setVisibility(View.VISIBLE);
														titleText.setText("" + countSelected());
														titleText.setTextSize(20);
														break;
													}
												}

												void updateToolbar() {
													LinearLayout toolbar = (LinearLayout) findViewById(R.id.toolbar);
													// The toolbar with the back button shows only in
													// directory mode.
													toolbar.setVisibility(pickMode == 1 ? View.VISIBLE : View.GONE);
												}

												void loadEntries() {
													if (entries != null) {
														// Runs on the scan thread. The list being cleared is
														// no longer attached to the grid, because startScan
														// removed the adapter first.
														entries.clear();
													}
													// entries stays null for the whole scan, so the
													// thumbnail loader idles; startScan has already
													// taken the grid's adapter away.
													entries = null;
													// Requests for the old cells are dropped so they are
													// not decoded.
													if (pendingLoads != null) {
														synchronized (pendingLoads) {
															pendingLoads.clear();
														}
													}
													scannedEntries = new ArrayList<>();
													// Reuses the folders from an earlier scan when there
													// are any.
													scanFolders();
													addFolderEntries();

													// On cancel, entries is left as the cancel button's
													// navigateTo("/") set it.
													if (!cancelled) {
														try {
															Collections.sort(scannedEntries, new EntryOrderComparator());
														} catch (Exception e) { }
														entries = scannedEntries;
													}
													// Sent even after a cancel, so the progress dialog
													// is always dismissed and the grid refreshed.
													messageHandler.sendEmptyMessage(FINISH_LOAD);
												}

												/**
												 * Holds a cell's child views so reused cells skip
												 * the lookups.
												 */
												static class ViewHolder {
													TextView name;
													ImageView image;
												}

												// Ring buffer of decoded thumbnails
												void putMemoryCache(Bitmap bmp, String key) {
													// Writes over the slot at cacheNext and wraps at
													// cacheCapacity, so with 22 slots the write after
													// slot 21 goes to slot 0. The same key can fill
													// several slots, and null bitmaps are stored as
													// well.
													if (bitmapCache[cacheNext] == null) {
														bitmapCache[cacheNext] = new BitmapCacheEntry();
														if (bitmapCache[cacheNext] == null) {
															return;
														}
													}
													bitmapCache[cacheNext].valid = true;
													bitmapCache[cacheNext].key = key;
													bitmapCache[cacheNext].bitmap = bmp;
													cacheNext++;
													if (cacheNext >= cacheCapacity) {
														cacheNext = 0;
													}
												}

												Bitmap getCachedBitmap(String key) {
													// Scans only the first cacheCapacity slots; because
													// the array is static, slots beyond a smaller
													// capacity set by a later onCreate are ignored. It
													// returns the lowest-index match, or null.
													int len = cacheCapacity;
													int i;
													for (i = 0; i < len; i++) {
														BitmapCacheEntry entry = bitmapCache[i];
														if (entry == null) {
															continue;
														}
														if (entry.valid == true) {
															if (key.equals(entry.key)) {
																return bitmapCache[i].bitmap;
															}
														}
													}
													return null;
												}

												/**
												 * Called when getView recycles a view. Removes at
												 * most the first queued request for that view. A
												 * request the worker has already taken is kept off
												 * the view by the path getView tags it with.
												 */
												public void cancelPendingLoad(ImageView view) {
													synchronized (pendingLoads) {
														for (int i = 0; i < pendingLoads.size(); i++) {
															if (i >= pendingLoads.size()) {
																break;
															}
															ThumbnailRequest req = pendingLoads.get(i);
															// Views are compared by identity, since the queue
															// holds the very ImageView getView handed in.
															if (req.view == view) {
																pendingLoads.remove(req);
																return;
															}
														}
													}
												}
											}
