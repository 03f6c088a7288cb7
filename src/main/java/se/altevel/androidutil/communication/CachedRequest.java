/*
 * Stores one HTTP request as plain values so it can be persisted and sent again later. The full
 * constructor turns the request method into its name and the response type into its class name, so
 * each field fits a column or the head_params table. The getters turn those strings back into a
 * Type and a Class.
 */
package se.altevel.androidutil.communication;

import android.util.Log;

import java.util.HashMap;

import se.altevel.androidutil.communication.ServerProtocol.Type;
import se.altevel.androidutil.persistance.DBClassAnnotation;
import se.altevel.androidutil.persistance.DBFieldAnnotation;

/**
 * This class holds the information about a request so that it can be stored
 * and sent again later.
 */
@DBClassAnnotation(version = 5)
public class CachedRequest {

	private static final String TAG = CachedRequest.class.getName();

	@DBFieldAnnotation(column = "id", primaryKey = true)
	private int requestId;

	@DBFieldAnnotation(column = "url")
	private String url;

	@DBFieldAnnotation(column = "content_type")
	private String contentType;

	@DBFieldAnnotation(column = "type")
	private String method;

	@DBFieldAnnotation(column = "parse_type_class")
	private String parseTypeName;

	@DBFieldAnnotation(table = "head_params")
	private HashMap<String, String> headParams;

	@DBFieldAnnotation(column = "body_params")
	private String bodyParams;

	public CachedRequest() {
	}

	/**
	 * Both type and parseType are dereferenced, so a null for either throws NullPointerException;
	 * headParams keeps the caller's map reference.
	 */
	public CachedRequest(String contentType, String url, Type type, Class<?> parseType, HashMap<String, String> headParams,
						 String data) {
		this.contentType = contentType;
		this.url = url;
		this.method = type.getMethod();
		this.parseTypeName = parseType.getName();
		this.headParams = headParams;
		this.bodyParams = data;
	}

	public String getContentType() {
		return contentType;
	}

	public int getId() {
		return requestId;
	}

	/**
	 * Returns null when the stored name matches no Type exactly, e.g. a lowercase "post".
	 */
	public Type getType() {
		return Type.get(method);
	}

	public Class<?> getParseTypeClass() {
		Class<?> clazz = null;
		try {
			// The name "void" is matched here because Class.forName cannot load a primitive type's
			// name; any other class the loader cannot find is logged and yields null.
			if (parseTypeName != null && parseTypeName.equals(void.class.getName())) {
				clazz = void.class;
			} else {
				clazz = Class.forName(parseTypeName);
			}
		} catch (ClassNotFoundException ex) {
			Log.e(TAG, "Error", ex);
		}
		return clazz;
	}

	public String getUrl() {
		return url;
	}

	public HashMap<String, String> getHeadParams() {
		return headParams;
	}

	public String getBodyParams() {
		return bodyParams;
	}
}
