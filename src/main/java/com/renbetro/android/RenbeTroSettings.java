/*
 * Keeps the user name, the update URL and a one-week timestamp through AbstractSettings under the
 * name RenbeTroSettings. internalInit loads the fields from SharedPreferences, and internalCommit
 * writes them back.
 */
package com.renbetro.android;

import android.content.Context;
import android.content.SharedPreferences;

import se.altevel.androidutil.util.AbstractSettings;
import se.altevel.androidutil.util.FileUtil;

public class RenbeTroSettings extends AbstractSettings {

    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_ONE_WEEK_DELAY_TIME = "one_week";
    private static final String KEY_UPDATE_URL = "update_url";

    private static final long MS_IN_A_DAY = 24 * 60 * 60 * 1000;
    /**
     * 7 × 86,400,000 = 604,800,000 ms; MS_IN_A_DAY is a long, so the product is computed as a
     * long.
     */
    private static final long MS_IN_A_WEEK = 7 * MS_IN_A_DAY;

    private String mUserName;
    private long mOneWeekDelayTime;
    private String mUpdateUrl;

    public RenbeTroSettings(Context aContext) {
        super(aContext, "RenbeTroSettings");
    }

    @Override
    protected void internalInit(Context aContext, SharedPreferences aPrefs) {

        mUserName = aPrefs.getString(KEY_USER_NAME, null);
        // Falls back to the update URL from the app's resources when none has been stored.
        mUpdateUrl = aPrefs.getString(KEY_UPDATE_URL, aContext.getString(R.string.config_rush_play_update_url));
        // Zero when no timestamp has been stored yet.
        mOneWeekDelayTime = aPrefs.getLong(KEY_ONE_WEEK_DELAY_TIME, 0);

    }

    @Override
    protected void internalCommit(SharedPreferences.Editor aEditor) {
        aEditor.putString(KEY_USER_NAME, mUserName);
        aEditor.putString(KEY_UPDATE_URL, mUpdateUrl);
        aEditor.putLong(KEY_ONE_WEEK_DELAY_TIME, mOneWeekDelayTime);
    }

    public void setUserName(String aUserName) {
        mUserName = aUserName;
    }

    public boolean isFreshStart() {
        boolean returnValue = true;

        // A fresh start means no user name has been stored, whether it is null or rejected by
        // FileUtil.hasData.
        if (FileUtil.hasData(mUserName)) {
            returnValue = false;
        }
        return returnValue;
    }

    public String getUserName() {
        return mUserName;
    }

    public void setUpdateUrl(String aUrl) {
        mUpdateUrl = aUrl;
    }

    public String getUpdateUrl() {
        return mUpdateUrl;
    }

    public long getOneWeekDelayTime() {
        // Each call resets the field to now plus one week and returns it: now = 1,000,000 gives
        // 605,800,000. The new value is persisted only when the settings are committed.
        mOneWeekDelayTime = System.currentTimeMillis() + MS_IN_A_WEEK;
        return mOneWeekDelayTime;
    }

}
