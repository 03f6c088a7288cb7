/*
 * Callback for receiving a page's Enums.Status.
 */
package com.renbetro.android.fragment;

import com.renbetro.android.util.Enums;

public interface OnPageStatusListener {
	public void onStatus(Enums.Status status);
}
