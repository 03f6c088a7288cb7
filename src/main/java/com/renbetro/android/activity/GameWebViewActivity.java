package com.renbetro.android.activity;

import android.app.Activity;

import com.renbetro.android.view.ExperienceBarView;

public class GameWebViewActivity extends Activity {

    ExperienceBarView mExperienceBar;
}
