/*
 * Inflates the registration bar layout and passes clicks on its one button to the listener given
 * to setOnItemClickListener.
 */
package com.renbetro.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.renbetro.android.R;
import com.renbetro.android.communication.OnRegistrationBarClickListener;

/**
 * A bar with a registration button whose clicks are passed to an
 * {@link OnRegistrationBarClickListener}.
 */
public class RegistrationBarView extends LinearLayout {

	private View mView;
	/**
	 * Null until setOnItemClickListener is called; clicks made before then are dropped.
	 */
	private OnRegistrationBarClickListener mListener;
	
	private Button mRegistrationButton;
	public RegistrationBarView(Context context) {
		super(context);
		init();
	}
	
	public RegistrationBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public RegistrationBarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * Called by every constructor, so the button and its click handler exist however the view is
	 * created.
	 */
	private void init(){
		mView = inflate(getContext(), R.layout.view_registration_bar, this);
		mRegistrationButton = (Button) findViewById(R.id.registration_bar_registration);
		mRegistrationButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mListener!=null){
					mListener.onRegistrationButtonClick();
				}
			}
		});
	}
	
	/**
	 * Replaces any earlier listener; passing null stops clicks from being forwarded.
	 */
	public void setOnItemClickListener(OnRegistrationBarClickListener listener){
		mListener = listener;
	}
}
