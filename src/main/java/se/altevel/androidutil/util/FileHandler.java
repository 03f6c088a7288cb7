package se.altevel.androidutil.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Helper class to load, save, store, delete binary files around the application.
 * The files will first try to be stored on the memcard. If no memcard is available they will be saved on local memory.
 */
public final class FileHandler {
    private final static String logTag = FileHandler.class.getName();

    /**
     * Holds only static methods, so it is never instantiated.
     */
    private FileHandler() {
    }
    
    /**
     * Deletes the file fileName.
     * @param context context to have access to memory
     * @param url name of the file (saved under CacheUtil .convertUrlToFilename(..))
     */
    public static void deleteFile(Context context, String url) {
        // The same url always maps to the same file name, so save, load, delete and hasFile all
        // refer to one file.
        String fileName = CacheUtil.convertUrlToFilename(url);
        
		// The store is chosen from the card state at the time of the call, using the same check as
		// saveFile and loadFile.
		if (FileUtil.isMemcardWriteable()) {
			File delFile = CacheUtil.getCacheFile(context, fileName);
			// The result of delete() is not checked, so deleting a file that does not exist passes
			// silently.
			delFile.delete();
			Log.d(logTag, "deleting file from memcard: " + delFile);

		} else {
			context.deleteFile(fileName);
	        Log.d(logTag, "deleting file from local memory: " + url);
		}
    }
    
    /**
     * Saves the data with the identifier url. url will be converted into a filename which can be used on the memcard.
     * If no memcard is writeable the data will be saved on local memory.
     * @param context to have access to local memory
     * @param url will be converted into a file name that can be saved
     * @param data binary data to be stored
     */
    public static void saveFile(Context context, String url, byte[] data) {
    	String fileName = CacheUtil.convertUrlToFilename(url);

		// writeDataToFile catches its own IOException, so this method never reports a write
		// failure to the caller.
		FileUtil.writeDataToFile(context, fileName, data);

		Log.i(logTag, "saveFile() file saved: " + url + " (as " + fileName + ")");
    }
    
    /**
     * Loads and returns the file stored for url.
     * @param context to have access to local memory
     * @param url if null then null is returned
     * @return most probably a byte array of the loaded file, but might be NULL if the file is not found
     */
    public static byte[] loadFile(Context context, String url) {
        byte[] data = null;
        // A null url returns null without touching storage.
        if (url != null) {
        	InputStream inputStream = null;
            try {
                File file = null;

                String fileName = CacheUtil.convertUrlToFilename(url);
            	// The same check as saveFile, so a read-only card reads the local copy saveFile wrote.
            	if(FileUtil.isMemcardWriteable()){
        			file = CacheUtil.getCacheFile(context, fileName);
            		inputStream = new FileInputStream(file);
            		Log.d(logTag, "reading file from memcard: " + file);
            	} else {
            		inputStream = context.openFileInput(fileName);
            		Log.d(logTag, "reading file from local memory: " + url);
            	}
                
                // FileUtil.load already closes the stream. The close in finally covers failures
                // that happen before load is reached.
                data = FileUtil.load(inputStream);
            } catch (FileNotFoundException e) {
            	Log.d(logTag, "Error", e);
            } catch (OutOfMemoryError eOutOfMem) {
                Log.e(logTag, "loadFile() " + eOutOfMem);
                System.gc();
            } catch (IOException e) {
                Log.e(logTag, "loadFile() " + e);
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        Log.d(logTag, "Error", e);
                    }
                }
            }
        }

        // Null when url is null, the file is missing, reading failed or memory ran out.
        return data;
    }
    
    /**
     * Returns true if the file for url exists.
     * @param context to have access to local storage
     * @param url url of the file that should be tested if it exists
     * @return true if the file exists, otherwise false
     */
    public static boolean hasFile(Context context, String url) {
    	String fileName = CacheUtil.convertUrlToFilename(url);
    	return FileUtil.isMemcardWriteable() ? CacheUtil.hasCacheFile(context, fileName) : context.getFileStreamPath(fileName).exists();
    }
}
