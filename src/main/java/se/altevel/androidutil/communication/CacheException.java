package se.altevel.androidutil.communication;

public class CacheException extends Exception {

	public CacheException(String str, Exception e){
		super(str, e);
	}

}
