/*
 * Manages a cache folder on external storage under Android/data/<package>/cache: it builds file
 * paths in the folder, sums and formats its size, deletes it, and turns URLs into MD5 hex file
 * names. Every method that takes a Context goes through getCacheFolder, which creates the folder
 * as needed.
 */
package se.altevel.androidutil.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class CacheUtil {
	
	private static final String TAG = CacheUtil.class.getName();
	
	private static final int BYTE_MASK = 0xff;
	private static final float MEGABYTE = 1024f*1024f;
	private static final float KILOBYTE = 1024f;

	private CacheUtil() {
		//Prevent instantiation
	}
	
	/**
	 * Gets (and creates if needed) the folder for caching.
	 */
	public static File getCacheFolder(Context ctx) {
		File cacheFolder = new File(Environment.getExternalStorageDirectory(), "/Android/data/"+ctx.getPackageName()+"/cache/");
		// The result of mkdirs is ignored; if it fails, the returned File simply does not exist.
		cacheFolder.mkdirs();
		return cacheFolder;
	}

	/**
	 * Gets the file to use for caching, creating the cache folder if needed.
	 */
	public static File getCacheFile(Context ctx, String filename) {
		File cacheFolder = getCacheFolder(ctx);
		return new File(cacheFolder, filename);
	}

	/**
	 * Checks if the file has been cached.
	 */
	public static boolean hasCacheFile(Context ctx, String filename) {
		return getCacheFile(ctx, filename).exists();
	}
	
	/**
	 * Returns the disc-cache size in bytes.
	 */
	public static long getCacheSize(Context ctx) {
		return folderSize(getCacheFolder(ctx));
	}

	/**
	 * Returns the disc-cache size, human readable.
	 */
	public static String getReadableCacheSize(Context ctx) {
		long cacheSize = getCacheSize(ctx);
		cacheSize = Math.max(cacheSize, 0);
		
		String result;
		// Below 1 MiB the size shows in KB, otherwise in MB, with two decimals in the default
		// locale; for example, 1536 bytes gives 1.50 KB.
		if ( cacheSize<MEGABYTE ) {
			result = String.format("%.2f KB", cacheSize/KILOBYTE);
		} else {
			result = String.format("%.2f MB", cacheSize/MEGABYTE);
		}
		return result;
	}

	/**
	 * Clears the disc-cache from all files.
	 */
	public static void clearCache(Context ctx) {
		File f = getCacheFolder(ctx);
		deleteRecursive(f);
	}

	private static void deleteRecursive(File fileOrDir) {
		if ( fileOrDir.isDirectory() ) {
			File[] children = fileOrDir.listFiles();
			if ( FileUtil.hasData(children) ) {
				for ( File child : children ) {
					deleteRecursive(child);
				}
			}
		}
		// Deletes children first, since a directory must be empty to delete. clearCache therefore
		// removes the folder itself too, and the next getCacheFolder call recreates it.
		fileOrDir.delete();
	}

	private static long folderSize(File fileOrFolder) {
		long length = 0;
		if ( fileOrFolder.exists() ) {
			File[] files = fileOrFolder.listFiles();
			if ( FileUtil.hasData(files) ) {
				for ( File file : files ) {
					if ( file.isDirectory() ) {
						length += folderSize(file);
					} else {
						length += file.length();
					}
				}
			}
		}
		return length;
	}
	
	public static String convertUrlToFilename(String url) {
		String filename = url;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(url.getBytes());
			byte[] messageDigest = md.digest();
			StringBuffer buffer = new StringBuffer();
			for ( byte b : messageDigest ) {
				// toHexString drops leading zeros, so a byte 0x0a adds just "a", and names can be
				// shorter than 32 characters.
				buffer.append(Integer.toHexString(b & BYTE_MASK));
			}
			filename = buffer.toString();
		} catch ( NoSuchAlgorithmException e ) {
			Log.e(TAG, "Error", e);
		}
		return filename;
	}

}
