/*
 * A FileNotFoundException that also carries a millisecond time; ImageManager reports a throttled
 * url with it, set to the url's last failure time plus its timeout.
 */
package se.altevel.androidutil.work;

import java.io.FileNotFoundException;

public class FileNotRequestedException extends FileNotFoundException {

	private static final long	serialVersionUID	= -6834532224978272799L;

	private final long			nextRequestTime;

	public FileNotRequestedException (long nextRequestTime) {
		this.nextRequestTime = nextRequestTime;
	}

	public FileNotRequestedException(long nextRequestTime, String detailMessage) {
		super(detailMessage);
		this.nextRequestTime = nextRequestTime;
	}

	public long getNextRequestTime() {
		return this.nextRequestTime;
	}
}
