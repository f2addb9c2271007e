/*
 * Decodes image files into scaled, upright bitmaps on a background thread and sets them on
 * ImageViews through a handler bound to the thread that built the loader. load checks the
 * in-memory cache of the optional application object and otherwise queues a request. The worker
 * takes requests oldest first, tries the disk cache, then decodes, rotates and writes the disk
 * cache, and posts the result. The handler caches the result and sets it only if the view still
 * wants that path. The queue is shared between threads, and stopWorker ends the loop and makes the
 * handler drop late results.
 */
package jp.obrorex.pachibo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import app.image.ImageOrientationReader;

class ThumbnailLoader{
	/**
	 * volatile so the worker thread sees a stop set from another thread on its next loop check.
	 */
	private volatile boolean stopped = false;
	private List<LoadRequest> queue = new ArrayList<LoadRequest>();
	private ApplicationEx app = null;
	/**
	 * The size each decode is shrunk toward; 0 turns downsampling off.
	 */
	private int maxSize;
	private Activity activity;
	private int mode;
	
	ThumbnailLoader(Context applicationContext, Activity activity, int mode){
		// A null context leaves app null, which turns off the in-memory cache in both load and the
		// handler.
		this.app = ((ApplicationEx) applicationContext);
		this.activity = activity;
		this.mode = mode;
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		if (mode == ThumbnailLoader.MODE_FILELIST){
			maxSize = metrics.widthPixels;
		}
		if (mode == ThumbnailLoader.MODE_MAINLIST){
			// For example, a 1080-pixel-wide screen gives 1080 / 3 = 360.
			maxSize = metrics.widthPixels / 3;
		}
		if (mode == ThumbnailLoader.MODE_DETAIL){
			maxSize = 0;
		}
		
		startWorker();
	}
	public void stopWorker(){
		stopped = true;
	}
	public void startWorker(){
		stopped = false;
		Thread workerThread = new Thread(new Runnable(){
			public void run() {
				while (stopped == false){
					// An empty queue is polled every millisecond rather than waited on.
					if (queue.size() <= 0){
						try{
							Thread.sleep(1);
						}catch(InterruptedException e){
						}
					}
					else{
						// The size check above is made without the lock, so a cancel can empty the
						// queue before get(0). The IndexOutOfBoundsException this causes is caught
						// below, and the loop polls again.
						try{
							LoadRequest loadRequest;
							synchronized (queue){
								loadRequest = queue.get(0);
							}
							if (loadRequest != null){
								
								String path = loadRequest.path;

								// The request is removed by identity rather than by index, so a
								// cancel that changed the queue in between cannot make it drop a
								// different request.
								synchronized (queue){
									queue.remove(loadRequest);
								}
								Bitmap bitmap = null;
								
								bitmap = readDiskCache(loadRequest.path);

								if (bitmap == null){
									try{
										int orientation = ImageOrientationReader.readOrientation(path);
										BitmapFactory.Options options = new BitmapFactory.Options();
										options.inJustDecodeBounds = true;
										BitmapFactory.decodeFile(path, options);
										if (maxSize != 0){
											// With maxSize 360, a 4000 x 3000 image gives max(11 +
											// 1, 8 + 1) = 12, which the decoder may round down to
											// a power of two. An image under 360 pixels each way
											// gets 1 and decodes at full size.
											options.inSampleSize = Math.max(options.outWidth / maxSize + 1, options.outHeight / maxSize + 1);
										}
										options.inJustDecodeBounds = false;
										bitmap = BitmapFactory.decodeFile(path, options);
										// EXIF orientation 6, 3 and 8 need 90, 180 and -90 degree
										// turns. Any other value, or a failed decode, is left as is.
										if (bitmap != null && (orientation == 6 || orientation == 3 || orientation == 8)){
							    			Matrix matrix = new Matrix();
							    			if (orientation == 6){
								    			matrix.postRotate(90);
								    		}
							    			if (orientation == 3){
								    			matrix.postRotate(180);
								    		}
							    			if (orientation == 8){
								    			matrix.postRotate(-90);
								    		}
							    			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
							    		}
										// The cached copy is already scaled and rotated, which is
										// why readDiskCache decodes it at sample size 1 and
										// applies no rotation.
										writeDiskCache(path, bitmap);
									}catch(OutOfMemoryError e){
										bitmap = null;
									}
								}

								Message message = new Message();
								loadRequest.bitmap = bitmap;
								message.obj = loadRequest;
								handler.sendMessage(message);
							}
						}catch(IndexOutOfBoundsException e){
						}
					}
				}
			}
		});
		workerThread.start();
	}
	public void load(String path, ImageView target){
		Bitmap b = null;
		// The view keeps the path it last asked for; a late result for another path is not set on it.
		target.setTag(path);
		if (app != null){
			// A memory-cache hit is set at once on the calling thread and never queued.
			b = app.findBitmap(path);
		}
		if (b != null){
			target.setImageBitmap(b);
		}
		else{
			synchronized (queue){
				queue.add(new LoadRequest(path, target));
			}
		}
	}
	class LoadRequest{
		String path;
		ImageView target;
		Bitmap bitmap;

		LoadRequest(String path, ImageView target){
			this.path = path;
			this.target = target;
			this.bitmap = null;
		}
	}
	/**
	 * The handler is bound to the looper of the thread that constructs the loader, so results are
	 * applied there rather than on the worker.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message message){
			if (stopped){
				return;
			}
			LoadRequest r = (LoadRequest)message.obj;

			if (app != null){
				// When app is set, every result is stored, including a null bitmap or one whose
				// view has since moved on.
				app.putBitmap(r.bitmap, r.path);
			}
			// A tag changed by a later load, or cleared by cancel, makes this false.
			if (r.path.equals(r.target.getTag())){
				r.target.setImageBitmap(r.bitmap);
				r.target.setDrawingCacheEnabled(true);
			}
		}
	};
	
	/**
	 * Only MODE_MAINLIST caches. The file name is the path encoded as in a URI, so "/a/b.png"
	 * becomes "%2Fa%2Fb.png" and no two paths share one.
	 */
	Bitmap readDiskCache(String path){
		if (mode != MODE_MAINLIST){
			return null;
		}
		String name = Uri.encode(path);
		File cacheFile = new File(activity.getCacheDir(), name);
		Bitmap bitmap = null;
		if (cacheFile.exists()){
			try{
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(cacheFile.getPath(), options);
				options.inSampleSize = 1;
				options.inJustDecodeBounds = false;
				bitmap = BitmapFactory.decodeFile(cacheFile.getPath(), options);
			}
			catch(OutOfMemoryError e){
				bitmap = null;
			}
		}
		return bitmap;
	}

	boolean writeDiskCache(String path, Bitmap bitmap){
		// Only the main-list mode writes files, and a failed decode writes nothing.
		if (mode != MODE_MAINLIST || bitmap == null){
			return false;
		}
		String name = Uri.encode(path);
		File cacheFile = new File(activity.getCacheDir(), name);
		try {
			cacheFile.createNewFile();
		    //出力ファイルの設定
		    FileOutputStream output = new FileOutputStream(cacheFile);
		    //PNGで圧縮して出力ファイルへ
		    bitmap.compress(Bitmap.CompressFormat.PNG, 100 /* ignored for PNG */, output);
		    //ファイルを閉じる
		    output.flush();
		    output.close();
		} catch (Exception e) {
			// Any failure while creating or writing the file returns false, and the worker ignores
			// the result.
			return false;
		}
		return true;
	}
	
	/**
	 * Removes only the first queued request for this view; a result already on its way is not set
	 * on it.
	 */
	public void cancel(ImageView target){
		target.setTag(null);
		synchronized (queue){
			for (int i = 0;i < queue.size();i ++){
				if (queue.get(i).target == target){
					queue.remove(i);
					break;
				}
			}
		}
		
	}

	/**
	 * MODE_MAINLIST also turns on the disk cache, and MODE_DETAIL decodes at full resolution.
	 */
	static final int MODE_MAINLIST = 0;
	static final int MODE_FILELIST = 1;
	static final int MODE_DETAIL = 2;
}
