/*
 * The result of using an inventory item, read by a JSON parser from the errorCode and message
 * keys; errorCode holds 0 until the parser sets it.
 */
package com.renbetro.android.data;

import se.altevel.androidutil.parser.json.JSONAnnotation;

public class UseInventoryItemResponse {

	public UseInventoryItemResponse() {
		super();
	}

	@JSONAnnotation(value = "errorCode")
	private int mErrorCode;

	@JSONAnnotation(value = "message")
	private String mMessage;

	public int getErrorCode() {
		return mErrorCode;
	}

	public String getMessage() {
		return mMessage;
	}

}
