package com.renbetro.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renbetro.android.R;

/**
 * A class used to render the initial loading view and the games loading view
 * 
 */
public class LoadingView extends LinearLayout {

	private View mView;
	private ImageView mProgressBar;
	private ImageView mLogo;

	private Animation mLoadingAnimation;
	private Animation mHideAnimation;

	public LoadingView(Context context) {
		super(context);
		setup();
	}

	public LoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup();
	}

	public LoadingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup();
	}

	/**
	 * Sets the loading view up and ready to be shown to the user 
	 */
	private void setup() {
		mView = inflate(getContext(), R.layout.view_loading, this);
		mProgressBar = (ImageView) findViewById(R.id.progress_loading);
		mLogo = (ImageView) findViewById(R.id.image_logo);

		mLoadingAnimation = AnimationUtils.loadAnimation(getContext(),
				R.anim.loading_animation);
		mHideAnimation = AnimationUtils.loadAnimation(getContext(),
				R.anim.loading_view_fade_out);
		// The spinner starts at construction, so no call to showProgressBar is needed for the
		// first display.
		mProgressBar.startAnimation(mLoadingAnimation);
	}

	public void showProgressBar() {
		mProgressBar.setVisibility(VISIBLE);
		// Restarted because hideProgressBar cleared the animation.
		mProgressBar.startAnimation(mLoadingAnimation);
	}

	/**
	 * Hides the progress bar from the user. Stops the spinning of the bar
	 */
	public void hideProgressBar() {
		// Cleared first, because a view with a running animation is still drawn after it is made
		// invisible.
		mProgressBar.clearAnimation();
		mProgressBar.setVisibility(INVISIBLE);
	}

	/**
	 * Hides the whole loading view with an animation
	 */
	public void hideLogoWithAnimation() {
		hideProgressBar();
		// Only the fade is started; this method does not change the view's visibility.
		mView.startAnimation(mHideAnimation);
	}
}
