/*
 * Checked exception that pairs a message with the exception behind a caching failure.
 */
package se.altevel.androidutil.communication;

public class CacheException extends Exception {

	public CacheException(String message, Exception e){
		super(message, e);
	}

}
