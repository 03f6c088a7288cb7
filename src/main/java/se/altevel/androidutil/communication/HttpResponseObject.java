/*
 * Holds one HTTP response in final fields: its status code, body stream and header map, as
 * ServerProtocol.sendData builds it. The success check delegates to ServerProtocol so both classes
 * share one set of accepted codes. The body can be read raw through getInputStream or decoded as a
 * string.
 */
package se.altevel.androidutil.communication;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import se.altevel.androidutil.util.FileUtil;

public class HttpResponseObject {

	private final int responseCode;
	private final InputStream inputStream;
	private final Map<String, List<String>> headerFields;

	public HttpResponseObject(int responseCode, InputStream in, Map<String, List<String>> headers) {
		this.responseCode = responseCode;
		this.inputStream = in;
		this.headerFields = headers;
	}

	/*
	 * HTTP response code definitions
	 */
	private static final int HTTP_OK = 200;
	private static final int HTTP_CREATED = 201;
	private static final int HTTP_NO_CONTENT = 204;
	private static final int HTTP_NOT_MODIFIED = 304;

	public int getResponseCode() {
		return responseCode;
	}

	/**
	 * Check the response code so that it is one of ok (200), created (201),
	 * no content (204) or not modified (304)
	 * 
	 * @return true if response code are 200, 201, 204 or 304 otherwise false
	 */
	public boolean isResponseCodeOk() {

		return ServerProtocol.isResponseCodeOk(responseCode);
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	/**
	 * Decodes the bytes FileUtil.load returns for the stream using the given charset name; an
	 * unknown charset name throws UnsupportedEncodingException, which is an IOException.
	 */
	public String getInputAsString(String charEncoding) throws IOException {
		return new String(FileUtil.load(inputStream), charEncoding);
	}

	public Map<String, List<String>> getHeaderFields() {
		return headerFields;
	}
}
