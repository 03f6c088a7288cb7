/*
 * Copies bytes between streams, URLs and files, and chooses where app files live: the app cache
 * directory on external storage when it is mounted writable, otherwise the app's private internal
 * storage. Each stream helper funnels into load(InputStream, OutputStream, FileStatusListener),
 * which copies in 1024-byte chunks and closes the input. The storage methods re-check
 * isMemcardWriteable on every call, so a file written while the card was writable is looked up on
 * internal storage once the card becomes read-only or unmounted. Small getParameter and hasData
 * helpers parse query strings and test for null or empty values.
 */
package se.altevel.androidutil.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public final class FileUtil {
    private final static String logTag = FileUtil.class.getName();

    /**
     * Chunk size for every copy loop; a stream is read in pieces of at most this many bytes.
     */
    private static final int bufferSize = 1024;
    /**
     * Ten-second limit for opening a connection; only the connect timeout is set, so reading uses
     * the URLConnection default.
     */
    private static final int connectTimeoutMs = 10000;
    
    private FileUtil() {
        
    }


    /**
     * The helper it calls closes the connection's input stream once the whole body has been
     * buffered in memory.
     */
    public static byte[] loadUrl(String url) throws IOException {
    	URLConnection urlCon = new URL(url).openConnection();
    	urlCon.setConnectTimeout(connectTimeoutMs);
    	return load(urlCon.getInputStream());	
    }
    
    public static byte[] load(File file) throws IOException {
        return load(new FileInputStream(file));
    }
    
    /**
     * The output file is always closed in the finally block, while load closes the input.
     */
    public static void load(String url, File saveTo) throws IOException {
    	URLConnection urlCon = new URL(url).openConnection();
    	urlCon.setConnectTimeout(connectTimeoutMs);
    	InputStream inputStream = urlCon.getInputStream();
    	FileOutputStream fileOutputStream = new FileOutputStream(saveTo);
    	try {
    		load(inputStream, fileOutputStream, null);
    	} finally {
    		fileOutputStream.close();
    	}
    }
    
    public interface FileStatusListener {
    	public void onFileSize(int size);
    	public void onRead(int bytes);
    	public void onFinished();
    }
    
    /**
     * Reports the size before connecting the stream and calls onFinished only after a copy with no
     * exception; on an exception it is skipped.
     */
    public static void load(String url, File saveTo, FileStatusListener fileStatusListener) throws IOException {
    	URLConnection urlCon = new URL(url).openConnection();
    	urlCon.setConnectTimeout(connectTimeoutMs);

    	if(fileStatusListener != null){
    		// getContentLength returns -1 when the server sends no length, so listeners must
    		// accept a negative size.
    		fileStatusListener.onFileSize(urlCon.getContentLength());
    	}
   	
    	InputStream inputStream = urlCon.getInputStream();
    	FileOutputStream fileOutputStream = new FileOutputStream(saveTo);
    	try {
    		load(inputStream, fileOutputStream, fileStatusListener);
    	} finally {
    		fileOutputStream.close();
    	}
    	
    	if(fileStatusListener != null){
        	fileStatusListener.onFinished();
        }
    }
    
    /**
     * Closes inputStream but never writeTo, so the caller owns the output; for example a 2500-byte
     * stream gives onRead calls of at most 1024 bytes each, adding up to 2500, and the loop ends
     * when read returns -1.
     */
    public static void load(InputStream inputStream, OutputStream writeTo, FileStatusListener fileStatusListener) throws IOException {
    	try {

    		byte[] data = new byte[bufferSize];
    		int readBytes = inputStream.read(data);
    		
    		while (readBytes > 0) {
    			
        		if(fileStatusListener != null){
        			// Progress is reported before the chunk is written, so a failing write has
        			// already been counted.
        			fileStatusListener.onRead(readBytes);
            	}
    			
    			writeTo.write(data, 0, readBytes);
    			readBytes = inputStream.read(data);	
    		}
    	} finally {
    		try {
    			inputStream.close();    		
    		} catch (Exception e) {
    			Log.v(logTag, "Error", e);
    		}
    	}
    	
    }

    /**
     * Unlike load(InputStream), this leaves the stream open for the caller.
     */
    public static byte[] readData(InputStream inputStream) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] data = new byte[bufferSize];
		int readBytes = inputStream.read(data);
		
		while (readBytes > 0) {

			bytes.write(data, 0, readBytes);
			
			// Reads on to the end of the stream, as a read shorter than the buffer may come before
			// it. This method does not close the stream.
			readBytes = inputStream.read(data);	
		}
		
		return bytes.toByteArray();

	}
   
    public static byte[] load(InputStream inputStream) throws IOException {
    	ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    	FileUtil.load(inputStream, bytes, null);
    	return bytes.toByteArray();
    }
    
    public static void save(File file, byte[] data) throws IOException {
        
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(data);
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (Exception e) {
                	Log.v(logTag, "Error", e);
                }
            }
        }
    }
    
    /**
     * Counts a read-only card as available, so a true result does not mean it can be written; use
     * isMemcardWriteable for that.
     */
    public static boolean isMemcardAvailable() {   
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }

        return false;
    }
	
	/**
	 * Only MEDIA_MOUNTED gives true; both other branches give false.
	 */
	public static boolean isMemcardWriteable() {
		String state = Environment.getExternalStorageState();
		boolean mExternalStorageWriteable = false;

		if (Environment.MEDIA_MOUNTED.equals(state)) {
		    // We can read and write the media
		    mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			mExternalStorageWriteable = false;
		} else {
		    // Something else is wrong. It may be one of many other states, but all we need
		    //  to know is we can neither read nor write
		    mExternalStorageWriteable = false;
		}
		return mExternalStorageWriteable;
	}
	
    /**
     * Returns null when the cache directory cannot be listed, for example if it has never been
     * created. The list from Arrays.asList is fixed-size, so callers cannot add to or remove from
     * it.
     */
    public static List<String> listFiles(Context context) {
    	List<String> fileList = null;
    	
    	if(FileUtil.isMemcardWriteable()) {
    		// Same cache directory and check that writeDataToFile uses on the memcard.
    		File cachePath = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + context.getPackageName() + "/cache/");
    		String[] fileArray = cachePath.list();
    		
    		if (fileArray !=null) {
    			fileList = Arrays.asList(fileArray);
    		}
    	} else {
    		String[] fileArray = context.fileList();
    		
			fileList = Arrays.asList(fileArray);
    	}
    	
    	return fileList;
    	
    }
	
    /**
     * Returns null for a null name, a missing file, an I/O error or an OutOfMemoryError, so
     * callers cannot tell these cases apart.
     */
    public static byte[] readDataFromFile(Context context, String fileName) {

        
        
        byte[] data = null;
        if (fileName != null) {
        	InputStream inputStream = null;
            try {
                File file = null;

            	if(FileUtil.isMemcardWriteable()){
        			file = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + context.getPackageName() + "/cache/" + fileName);
            		inputStream = new FileInputStream(file);
            		Log.d(logTag, "reading file from memcard: " + file);
            	} else {
            		inputStream = context.openFileInput(fileName);
            		Log.d(logTag, "reading file from local memory: " + fileName);
            	}
                
                data = FileUtil.load(inputStream);
                
                
            } catch (FileNotFoundException e) {
            	Log.v(logTag, "Error", e);
            } catch (IOException e) {
                Log.i(logTag, "readDataFromFile() ERROR", e);
            } catch (OutOfMemoryError eOutOfMem) {
                Log.e(logTag, "readDataFromFile() ERROR", eOutOfMem);
                System.gc();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                    	Log.v(logTag, "Error", e);
                    }
                }
            }
        }

        return data;
    }

    /**
     * Opening the stream creates or truncates the file, so null or empty data still leaves an
     * empty file behind. IOExceptions are logged and swallowed, so callers get no sign that the
     * write failed.
     */
    public static void writeDataToFile(Context context, String fileName, byte[] data) {
        
        FileOutputStream fileOutputStream = null;
        
        try {
        	
        	// Must match the check in readDataFromFile and listFiles, or a file would be written
        	// to one store and looked up in the other.
        	if(FileUtil.isMemcardWriteable()){
        		File cachePath = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + context.getPackageName() + "/cache/");
        		// cachePath.mkdirs() to make sure the cache directory exists
        		cachePath.mkdirs();
                
        		File file = new File(cachePath, fileName);
        		fileOutputStream = new FileOutputStream(file);
        		Log.d(logTag, "writing file to memcard: " + file);
        		
        	} else {
        		fileOutputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        		Log.d(logTag, "writing file to local memory: " + fileName);
        	}
        	
        	if (data != null && data.length > 0) {
        		fileOutputStream.write(data);
        		fileOutputStream.flush();
        	}
        		
        	Log.i(logTag, "writeDataToFile() data saved to  " + fileName);
        	
        } catch (IOException e) {
        	Log.e(logTag, "writeDataToFile() error when saving: " + e);
        	e.printStackTrace();
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    Log.v(logTag, "Error", e);
                }
            }
        }
    }
    
    public static String getParameter(String inUrl, String inParameter)
    {
        String url = null;
        String parameter = null;

        if (inUrl != null)
        {
            // With no '?', indexOf gives -1 and the whole string is treated as the query.
            url = inUrl.substring(inUrl.indexOf("?") + 1);

            // If the parameter string isn't starting with '&' place one in front. This is to
            // make sure we doesn't find the parameter as a value of another
            // parameter.
            if (!url.startsWith("&"))
            {
                url = "&" + url;
            }

            // If the parameter isn't starting with '&' add that it.
            if (!inParameter.startsWith("&"))
            {
                inParameter = "&" + inParameter;
            }

            // If the parameter isn't ending with '=' add that to it.
            if (!inParameter.endsWith("="))
            {
                inParameter = inParameter + "=";
            }

            // Try to find the start of the parameter
            int indexOfParameter = url.indexOf(inParameter);

            if (indexOfParameter >= 0)
            {
                // Try to find the end of the parameter
                int indexOfNextParameter = url.indexOf("&", indexOfParameter + inParameter.length());

                // If there isn't any parameters behind our parameter use the
                // end of the string
                if (indexOfNextParameter == -1)
                {
                    indexOfNextParameter = url.length();
                }

                parameter = url.substring(indexOfParameter + inParameter.length(), indexOfNextParameter);
            }
            else
            {
                // An absent parameter and one present with no value, such as "&b=", both yield an
                // empty string.
                parameter = "";
            }
        }

        return parameter;
    }
    
    public static boolean hasData(Object[] array) {
    	return array != null && array.length > 0;    	
    }
    
	public static boolean hasData(float[] floatArray) {
    	return floatArray != null && floatArray.length > 0;
    }

	public static boolean hasData(double[] doubleArray) {
    	return doubleArray != null && doubleArray.length > 0;    	
    }

	public static boolean hasData(int[] intArray) {
		return intArray != null && intArray.length > 0;
    }
	public static boolean hasData(long[] longArray) {
		return longArray != null && longArray.length > 0;
	}

	
	/**
	 * Trims first, so a string of only whitespace counts as having no data.
	 */
	public static boolean hasData(String string) {
    	return string != null && string.trim().length() > 0;
    }
	
	public static boolean hasData(byte[] data) {
		return data != null && data.length > 0;
	}
    
    public static boolean hasData(Collection<?> data) {
    	return data != null && !data.isEmpty(); 
    }

    /**
     * Overloads are chosen at compile time, so an empty array or collection held in an Object
     * variable lands here and counts as data.
     */
    public static boolean hasData(Object data) {
    	return data != null; 
    }

    public static boolean hasData(Map<?, ?> data) {
    	return data != null && data.size() > 0; 
    }

}
