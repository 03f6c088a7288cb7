/*
 * A Gson-read validation reply that carries a message and an integer error code, exposed only
 * through getters.
 */
package com.renbetro.android.data;

import com.google.gson.annotations.Expose;

public class ValidationResponse {

	@Expose
	private String message;

	@Expose
	private int errorCode;

	public String getMessage() {
		return message;
	}

	public int getErrorCode() {
		return errorCode;
	}

}
