/*
 * Session-expiry data filled by a JSON parser that maps each annotated key onto a field, exposed
 * read-only through getters. The int fields hold Java's default 0 until the parser sets them.
 */
package com.renbetro.android.data;

import se.altevel.androidutil.parser.json.JSONAnnotation;

public class SessionExpired {

	public SessionExpired() {
		super();
	}

	@JSONAnnotation(value = "reason")
	private String mReason;

	@JSONAnnotation(value = "token")
	private String mToken;

	/**
	 * An amount in cents, kept as an int.
	 */
	@JSONAnnotation(value = "balanceCents")
	private int mBalanceCents;

	@JSONAnnotation(value = "xp")
	private int mXP;

	@JSONAnnotation(value = "pp")
	private int mPP;

	@JSONAnnotation(value = "regionKey")
	private String mRegionKey;

	public String getReason() {
		return mReason;
	}

	public String getToken() {
		return mToken;
	}

	public int getBalanceCents() {
		return mBalanceCents;
	}

	public int getPP() {
		return mPP;
	}

	public int getXP() {
		return mXP;
	}

	public String getRegionKey() {
		return mRegionKey;
	}

}
