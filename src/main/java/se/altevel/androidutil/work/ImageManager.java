package se.altevel.androidutil.work;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import se.altevel.androidutil.util.CacheUtil;
import se.altevel.androidutil.util.FileHandler;
import se.altevel.androidutil.util.FileUtil;

public class ImageManager {

	private static final int DEFAULT_CONNECT_TIMEOUT_MS = 10 * 1000;
	/**
	 * 1000 * 60 * 60 = 3,600,000 ms between requests for a url that failed.
	 */
	private static final long DEFAULT_NOT_FOUND_TIMEOUT = 1000 * 60 * 60;	// 1h
	
	private static final String FORCE_ASYNC_GROUP = "ImageManagerForceAsync";

	private ImageMemoryCache memoryCache;
	/**
	 * Url to the time its last download failed. Entries are only ever overwritten here, so a url
	 * stays throttled until its timeout passes. Written by download threads, read by callers.
	 */
	private final ConcurrentHashMap<String, Long> notFoundTimes = new ConcurrentHashMap<String, Long>();
	/**
	 * One worker per url, so concurrent requests for the same url share a single download. Used
	 * under this manager's lock; the entry is removed before that download's listeners are called.
	 */
	private final HashMap<String, ImageWorker> pendingWorkers = new HashMap<String, ImageWorker>();

	private final Context appContext;
	private final long notFoundTimeout;
	private final WorkerManager workerManager;

	private static final String CLASS_NAME = ImageManager.class.getName();
	private static final int HTTP_ERROR_MIN = 400;
	private static final int HTTP_ERROR_MAX = 599;
	private static final int PNG_QUALITY = 100;
	private static final int BYTES_PER_MEGABYTE = 1024*1024; // 2^20
	private static final int MEMORY_CACHE_DIVISOR = 7; // 1/7
	private static final String GROUP_NAME = "ImageManager";

	public ImageManager(Context context, WorkerManager workerManager, int threadCount, long notFoundTimeout, WorkerManager.WorkerListener workerListener) {
		this.appContext = context.getApplicationContext();
		this.notFoundTimeout = notFoundTimeout;
		this.workerManager = workerManager;
		workerManager.createGroup(GROUP_NAME, threadCount, workerListener);
		this.memoryCache = new ImageMemoryCache(calculateMemoryCacheSize(context));
	}

	public ImageManager(Context context, WorkerManager workerManager, int threadCount, WorkerManager.WorkerListener workerListener) {
		this(context, workerManager, threadCount, DEFAULT_NOT_FOUND_TIMEOUT, workerListener);
		this.memoryCache = new ImageMemoryCache(calculateMemoryCacheSize(context));
	}

	private long calculateMemoryCacheSize(Context context) {
		ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
		int memoryClass = am.getMemoryClass();
		// Example: memoryClass 64 gives 64 * 1,048,576 / 7 = 9,586,980 bytes after integer
		// division.
		return (memoryClass * BYTES_PER_MEGABYTE)/MEMORY_CACHE_DIVISOR;
	}

	public interface CosmeticModification {
		public Bitmap modify(Bitmap bitmap);
		public String getTag();
	}

	public interface ImageListener {

		public void onImageDownloaded(String url, Bitmap bitmap);
		public void onImageNotFound(String url, Exception exception);

	}

	public void deleteImage(String url) {
		FileHandler.deleteFile(appContext, url);
	}

	public Bitmap getImage(String url, ImageListener listener) {
		return getImage(url, false, listener);

	}
	
	/**
	 * 
	 * Method to retrieve an image, using a Listener if it first performed asynchronously
	 * @param url					Address to fetch the image from
	 * @param cosmeticModification	Class to modify the image. Has to be identical for cached images to be valid
	 * @param listener				to be notified when the request for image are complete. only if first requested asynchronous
	 * @return	The image if it was found in the cache, otherwise null
	 */
	public Bitmap getImage(String url, CosmeticModification cosmeticModification, ImageListener listener) {
		return getImage(url, false, cosmeticModification, listener);

	}

	/**
	 * Method to retrieve an image, using a Listener if it first performed asynchronously
	 * @param url					Address to fetch the image from
	 * @param forceAsync			whether the method can guarantee to not return immediate with an image (for UI operations where blocking is discouraged)
	 * @param listener				to be notified when the request for image are complete. if forced, on all requests, otherwise only when downloaded
	 * @return The image if it was found in the cache, otherwise null
	 */
	public Bitmap getImage(String url, boolean forceAsync, ImageListener listener) {
		return getImage(url, forceAsync, null, listener);
	}

	/**
	 * Method to retrieve an image, using a Listener if it first performed asynchronously
	 * @param url					Address to fetch the image from
	 * @param forceAsync			whether the method can guarantee to not return immediate with an image (for UI operations where blocking is discouraged)
	 * @param cosmeticModification	Class to modify the image. Has to be identical for cached images to be valid
	 * @param listener				to be notified when the request for image are complete. if forced, on all requests, otherwise only when downloaded
	 * @return The image if it was found in the cache, otherwise null
	 */
	public Bitmap getImage(final String url, boolean forceAsync, final CosmeticModification cosmeticModification, final ImageListener listener) {
		// The modification tag is part of the key, so one url is cached once per modification. Two
		// modifications must not share a tag.
		String cacheKey = url;
		if (cosmeticModification != null) {
			cacheKey+=cosmeticModification.getTag();
		}

		Bitmap bmp = null;

		CacheObject cached = memoryCache.get(cacheKey);
		if (cached != null) {

			bmp = cached.getBitmap();
			// A memory hit notifies the listener on the calling thread even when forceAsync is
			// set, so listener must not be null here.
			listener.onImageDownloaded(url, bmp);
			if (forceAsync) {
				bmp = null; // because of possible locks
			}

		} else {

			if (forceAsync) {
				// The worker id is prefixed with the group name. Disk reads and any download then
				// run off the caller's thread, and the result arrives only through the listener.
				workerManager.addWorker(FORCE_ASYNC_GROUP, new WorkerManager.Worker(FORCE_ASYNC_GROUP+url) {
					@Override
					public void execute(WorkerManager.Worker worker, String threadName) {

						Bitmap bmp = loadFromDisk(url, cosmeticModification);
						if (bmp == null) {
							requestImage(url, new ImageListener() {
								
								@Override
								public void onImageNotFound(String url, Exception exception) {
									listener.onImageNotFound(url, exception);
								}
								
								@Override
								public void onImageDownloaded(String url, Bitmap bitmap) {
									// The download arrives unmodified, so the modification is
									// applied here before the listener sees it.
									bitmap = cacheInMemory(url, bitmap, cosmeticModification);
									listener.onImageDownloaded(url, bitmap);
								}
							});
						} else {
							listener.onImageDownloaded(url, bmp);
						}
					}
				});
				bmp = null; // because of async
			} else {
				// The synchronous path reads disk on the caller's thread. The method returns null
				// whenever a download has to be queued.
				bmp = loadFromDisk(url, cosmeticModification);
				if (bmp == null) {
					requestImage(url, new ImageListener() {
						
						@Override
						public void onImageNotFound(String url, Exception exception) {
							listener.onImageNotFound(url, exception);
						}
						
						@Override
						public void onImageDownloaded(String url, Bitmap bitmap) {
							bitmap = cacheInMemory(url, bitmap, cosmeticModification);
							listener.onImageDownloaded(url, bitmap);
						}
					});
				}
			}
		}

		return bmp;
	}

	// queue new request
	private synchronized void requestImage(String url, ImageListener listener) {
		if (shouldRetry(url)) {

			ImageWorker worker = pendingWorkers.get(url);
			if (worker == null) {
				worker = new ImageWorker(url, listener) {
					@Override
					public void execute(WorkerManager.Worker worker, String threadName) {
						downloadImage(this);
					}
				};
				pendingWorkers.put(url, worker);
				workerManager.addWorker(GROUP_NAME, worker);
			} else {
				// Each getImage call wraps the listener in a new anonymous instance. Every caller
				// is therefore added and notified once the shared download ends.
				worker.addListener(listener);
			}
		} else if (listener != null) { // has been disabled
			// The url failed less than notFoundTimeout ago, so nothing is queued and the listener
			// learns when a retry becomes possible.
			listener.onImageNotFound(url, new FileNotRequestedException(getNextRequestTime(url)));
		}
	}

	private boolean shouldRetry(String url) {
		boolean retry = true;

		if (notFoundTimes.containsKey(url)) {
			long notFoundTime = notFoundTimes.get(url);
			// Example: a failure at time T with a 1 h timeout allows a new request only once now
			// exceeds T + 3,600,000.
			retry = System.currentTimeMillis() - notFoundTime > notFoundTimeout;
		}

		return retry;
	}

	private long getNextRequestTime(String url) {
		if (notFoundTimes.containsKey(url)) {
			return notFoundTimes.get(url) + notFoundTimeout;
		}
		// With no recorded failure, a request is allowed immediately.
		return System.currentTimeMillis();
	}

	private void downloadImage(ImageWorker worker) {
		String url = worker.getUrl();
		if (url != null && url.length() > 0) {
			Bitmap bitmap = null;
			InputStream in = null;

			try {
				final URL imageUrl = new URL(url);
				Log.i(CLASS_NAME, "downloadImage() URL: " + imageUrl);
				final HttpURLConnection connection = (HttpURLConnection) imageUrl.openConnection();
				connection.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT_MS);
				connection.setReadTimeout(DEFAULT_CONNECT_TIMEOUT_MS);
				final int responseCode = connection.getResponseCode();
				// Turning 4xx/5xx into FileNotFoundException routes them to the branch that
				// records the failure time. Other exceptions are logged and reported without it, so
				// the url can be requested again at once.
				if (responseCode >= HTTP_ERROR_MIN && responseCode <= HTTP_ERROR_MAX) {
					throw new FileNotFoundException("Error "+responseCode+" for "+url);
				}
				in = connection.getInputStream();

				bitmap = BitmapFactory.decodeStream(in);

				// If the stream does not decode, nothing is saved and the listeners hear of a failure.
				if (bitmap != null) {
					// The file is written before listeners run, so a later getImage can find it on
					// disk after the memory cache is cleared.
					saveToDisk(url, bitmap);

					// notify listener (just once)
					ArrayList<ImageListener> listeners = endWorker(worker);
					if (FileUtil.hasData(listeners)) {
						for (ImageListener imageDownloadListener : listeners) {
							imageDownloadListener.onImageDownloaded(url, bitmap);
						}
					}
				} else {
					throw new IOException("Could not decode " + url);
				}

			} catch (final FileNotFoundException e) {

				Log.e(CLASS_NAME, "Downloading failed [" + url + "] File not found, remove it from queue: " + e);
				e.printStackTrace();
				notFoundTimes.put(url, System.currentTimeMillis());

				reportNotFound(worker, url, e);

			} catch (final OutOfMemoryError e) {
				Log.e("ImageDownloader", "readBitmapFromFile() " + e);
				System.gc();
				reportNotFound(worker, url, new Exception(e));

			} catch (final Exception e) { // do not crash the app here
				Log.e(CLASS_NAME, "Downloading failed [" + url + "]: " + e);
				e.printStackTrace();
				reportNotFound(worker, url, e);

			} finally {
				// This runs on every exit, including errors, so the next request for this url
				// creates a new worker.
				endWorker(worker);
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						Log.d(CLASS_NAME, "Error", e);
					}
				}
			}
		}
	}

	/**
	 * Ends the worker and tells each of its listeners that the url failed.
	 */
	private void reportNotFound(ImageWorker worker, String url, Exception e) {
		ArrayList<ImageListener> listeners = endWorker(worker);
		if (FileUtil.hasData(listeners)) {
			for (ImageListener imageDownloadListener : listeners) {
				imageDownloadListener.onImageNotFound(url, e);
			}
		}
	}

	/**
	 * Takes the worker out of pendingWorkers, unless a newer worker has its url, and returns its
	 * listeners. requestImage adds listeners under the same lock, so none is added after this.
	 */
	private synchronized ArrayList<ImageListener> endWorker(ImageWorker worker) {
		if (pendingWorkers.get(worker.getUrl()) == worker) {
			pendingWorkers.remove(worker.getUrl());
		}
		return worker.getListeners();
	}

	private void saveToDisk(String url, Bitmap bitmap) {
		FileOutputStream out = null;
		try {
			String filename = CacheUtil.convertUrlToFilename(url);

			// Writes go to the memcard cache folder when it is writeable, otherwise to app-private
			// internal storage. loadFromDisk picks its location by the same check.
			if (FileUtil.isMemcardWriteable()) {
				File folder = CacheUtil.getCacheFolder(appContext);
				folder.mkdirs();
				File f = new File(folder, filename);
				out = new FileOutputStream(f);
				Log.d(CLASS_NAME, "writing file to memcard: "+f);
			} else {
				out = appContext.openFileOutput(filename, Context.MODE_PRIVATE);
				Log.d(CLASS_NAME, "writing file to local memory: "+url);
			}

			// PNG is lossless, so the quality argument has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, PNG_QUALITY, out);
			out.flush();

			Log.i(CLASS_NAME, "cacheImage() bitmap saved: " + url + " (as " + filename + ")");

		} catch (IOException e) {
			Log.e(CLASS_NAME, "cacheImage() error when saving: " + e);
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Log.d(CLASS_NAME, "Error", e);
				}
			}
		}
	}

	private Bitmap loadFromDisk(String url, CosmeticModification cosmeticModification) {
		Bitmap bitmap = null;

		if (url != null) {
			InputStream in = null;
			try {
				String filename = CacheUtil.convertUrlToFilename(url);

				if (FileUtil.isMemcardWriteable()) {
					File f = CacheUtil.getCacheFile(appContext, filename);
					in = new FileInputStream(f);
					Log.d(CLASS_NAME, "reading file from memcard: "+f);
				} else {
					in = appContext.openFileInput(filename);
					Log.d(CLASS_NAME, "reading file from local memory: "+url);
				}
				if (in != null) {
					Bitmap decodedBitmap = BitmapFactory.decodeStream(in);
					// The disk copy holds the unmodified image. The modification is applied again
					// on every load and cached under the modified key. A file that does not decode
					// is not cached, so the image is downloaded again.
					if (decodedBitmap != null) {
						bitmap = cacheInMemory(url, decodedBitmap, cosmeticModification);
					}
				}
			} catch (FileNotFoundException e) {
				// not cached yet, nothing to report
			} catch (final OutOfMemoryError e) {
				Log.e(CLASS_NAME, "loadImage() " + e);
				System.gc();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						Log.d(CLASS_NAME, "Error", e);
					}
				}
			}
		}
		return bitmap;
	}

	/**
	 * The key built here must match the one built in getImage, or memory hits are never found. The
	 * modified bitmap is returned.
	 */
	final Bitmap cacheInMemory(String url, Bitmap bitmap, CosmeticModification cosmeticModification) {
		if (cosmeticModification != null) {
			bitmap = cosmeticModification.modify(bitmap);
			String cacheKey = url+cosmeticModification.getTag();
			memoryCache.put(cacheKey, new CacheObject(bitmap));
		} else {
			memoryCache.put(url, new CacheObject(bitmap));
		}
		return bitmap;
	}

	/**
	 * Worker that downloads one url and notifies all listeners registered for it.
	 */
	abstract static class ImageWorker extends WorkerManager.Worker {

		private ArrayList<ImageListener> listeners;
		private final String url;

		public ImageWorker(String url, ImageListener listener) {
			super(url);
			this.url = url;
			addListener(listener);
		}

		public void addListener(ImageListener listener) {
			if (this.listeners == null) {
				this.listeners = new ArrayList<ImageManager.ImageListener>();
			}
			// A listener already registered (by equals) is not added twice.
			if (!this.listeners.contains(listener)) {
				this.listeners.add(listener);
			}
		}

		public boolean hasMultipleListeners() {
			return FileUtil.hasData(listeners) && listeners.size() > 1;
		}

		public ArrayList<ImageListener> getListeners() {
			return listeners;
		}

		public String getUrl() {
			return url;
		}

	}

	/**
	 * Used to hold set cache size of Bitmaps based on their memory footprint.
	 */
	private class ImageMemoryCache extends HashMap<String, CacheObject> {

		private long currentSize;
		private long maxSize;

		public ImageMemoryCache(long maximumSize) {
			this.maxSize = maximumSize;
		}

		@Override
		public synchronized CacheObject get(Object key) {
			return super.get(key);
		}

		@Override
		public synchronized CacheObject put(String key, CacheObject value) {
			// The size is counted on every put, including replacement of an existing key. Example:
			// with a 9,586,980-byte limit, the third 4,000,000-byte bitmap exceeds it and empties
			// the cache before being stored.
			this.currentSize += value.getSize(); 
			if (currentSize > maxSize) { // check size before putting
				evictIfFull();
			}
			return super.put(key, value);
		}
		
		/**
		 * method to check whether to evict / purge the content of the cache
		 */
		private void evictIfFull() {
			// very simple mechanism: the whole cache is cleared once it is full
			if (currentSize > maxSize) {
				// Eviction is all-or-nothing: every entry is dropped and the running size restarts
				// at zero.
				super.clear();
				this.currentSize = 0;
			}
		}
	}

	/**
	 * To calculate the memory footprint of an image file, to make the most of
	 * the memory cache availble.
	 */
	private class CacheObject {

		private Bitmap bitmap;
		private long size;

		public CacheObject(Bitmap bitmap) {
			this.bitmap = bitmap;
			size = computeSize(bitmap);
		}

		private long computeSize(Bitmap toInspect) {
			long size = 0;
			if (bitmap != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					size = toInspect.getByteCount();
				} else {
					// Example: an ARGB_8888 bitmap 100 px wide has 400 row bytes, so 50 rows count
					// as 20,000 bytes.
					size = toInspect.getRowBytes() * toInspect.getHeight();
				}
			}
			return size;
		}

		public long getSize() {
			return size;
		}

		public Bitmap getBitmap() {
			return bitmap;
		}
	}
}
