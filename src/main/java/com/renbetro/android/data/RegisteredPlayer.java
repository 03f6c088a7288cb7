/*
 * Carries a player profile read through Gson's @Expose fields, with dates kept as strings and
 * parsed on demand into Date objects by static SimpleDateFormat instances shared across all
 * players. The birthday, creation and update getters return null when the string is absent, and
 * also null after logging when parsing fails. getNetEntSessionId turns a missing id into an empty
 * string and stores it. updateBalanceInCents passes the new balance to the bank account only when
 * one is present.
 */
package com.renbetro.android.data;

import android.util.Log;

import com.google.gson.annotations.Expose;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RegisteredPlayer {

	private static final String TAG = RegisteredPlayer.class.getName();

	/**
	 * Date only, parsed with the device's default locale and time zone.
	 */
	private static SimpleDateFormat mBirthDateFormat = new SimpleDateFormat("yyyy-MM-dd");

	@Expose
	private String username;
	/**
	 * Format: 'yyyy-MM-dd HH:mm:ss z'
	 */
	@Expose
	private String createdAt;

	/**
	 * Format: 'yyyy-MM-dd HH:mm:ss z'
	 */
	@Expose
	private String updatedAt;

	@Expose
	private int pp;

	@Expose
	private int xp;

	@Expose
	private String privateChannel;

	@Expose
	private String email;

	@Expose
	private String birthday;

	@Expose
	private String countryCode;

	@Expose
	private String language;

	@Expose
	private String avatar;

	@Expose
	private String betsoftSessionToken;
	
	@Expose
	private BankAccount account;

	@Expose
	private String netEntSessionId;

	@Expose
	private UserAddress address;

	@Expose
	private String playngoSessionToken;

	public String getAvatarName() {
		return avatar;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * Returns null when the field is absent, and null after logging when the string does not match
	 * yyyy-MM-dd. The format is lenient by default, so "1990-13-01" is read as 1991-01-01 rather
	 * than rejected.
	 */
	public Date getBirthday() {
		Date returnDate = null;
		if (birthday == null) {
			return null;
		}
		try {
			returnDate = mBirthDateFormat.parse(birthday);
		}
		catch (ParseException e) {
			Log.e(TAG,"Birthday parsing error", e);
		}
		return returnDate;
	}

	public String getEmail() {
		return email;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	/**
	 * Shared by getCreatedAt and getUpdatedAt; the trailing z reads the zone from the string, so
	 * the resulting instant follows that zone, not the device's.
	 */
	private static SimpleDateFormat mCreationDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");

	/**
	 * Returns null when createdAt is absent, and null after logging when the string does not fit
	 * the pattern.
	 */
	public Date getCreatedAt() {
		Date returnDate = null;
		if (createdAt == null) {
			return null;
		}
		try {
			returnDate = mCreationDateFormat.parse(createdAt);
		}
		catch (ParseException e) {
			Log.e(TAG,"Birthday parsing error", e);
		}
		return returnDate;
	}

	/**
	 * Same parsing and null rules as getCreatedAt, applied to updatedAt.
	 */
	public Date getUpdatedAt() {
		Date returnDate = null;
		if (updatedAt == null) {
			return null;
		}
		try {
			returnDate = mCreationDateFormat.parse(updatedAt);
		}
		catch (ParseException e) {
			Log.e(TAG,"Birthday parsing error", e);
		}
		return returnDate;
	}

	public int getPP() {
		return pp;
	}

	public int getXP() {
		return xp;
	}

	public String getPrivateChannel() {
		return privateChannel;
	}

	public String getBetsoftSessionToken() {
		return betsoftSessionToken;
	}
	
	public String getNetEntSessionId() {
		// Stores the empty string back into the field, so every later call, and anything that
		// serializes this object, sees "" instead of null.
		if (netEntSessionId == null) {
			netEntSessionId = "";
		}
		return netEntSessionId;
	}
	
	public String getPlayngoSessionToken() {
		return playngoSessionToken;
	}

	public BankAccount getAccount() {
		return account;
	}

	public UserAddress getAddress() {
		return address;
	}

	public void setNetEntSessionId(String sessionId) {
		netEntSessionId = sessionId;
	}

	/**
	 * Does nothing when no account is present, so a missing account loses the update silently.
	 */
	public void updateBalanceInCents(int cents) {
		if (account != null) {
			account.setBalanceInCents(cents);
		}
	}

	public void setPP(int pp) {
		this.pp = pp;
	}

	public void setXP(int xp) {
		this.xp = xp;
	}

}
