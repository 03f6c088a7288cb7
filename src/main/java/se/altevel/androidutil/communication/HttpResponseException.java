/*
 * IOException that also carries the HTTP response code of the failed request, read back through
 * getResponseCode.
 */
package se.altevel.androidutil.communication;

import java.io.IOException;

@SuppressWarnings("serial")
public class HttpResponseException extends IOException {

	private final int responseCode;

	public HttpResponseException(String message, int responseCode) {

		super(message);
		this.responseCode = responseCode;
	}

	public int getResponseCode() {
		return responseCode;
	}
}
