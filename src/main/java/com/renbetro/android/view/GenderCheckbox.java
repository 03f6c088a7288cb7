/*
 * Provides a two-option Male/Female selector in which tapping either half selects it with an
 * animated slide of the GenderBackgroundImageView behind them. setGender skips an animated request
 * for the gender already chosen, and internalSetGender stores the choice and forwards it to the
 * background and the listener. Before layout gives the view a width, the choice is stored but not
 * forwarded; onSizeChanged then re-applies it without animation.
 */
package com.renbetro.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.renbetro.android.R;
import com.renbetro.android.util.Enums;

public class GenderCheckbox extends LinearLayout {

    private TranslateAnimation mLeftAnimation;
    private TranslateAnimation mRightAnimation;

	private View mMaleView;
	private View mFemaleView;
	private OnGenderChangedListener mListener = null;
	private GenderBackgroundImageView mBackgroundView;
	private Enums.Gender mGender;

	public interface OnGenderChangedListener{
		void onGenderChanged(Enums.Gender gender);
	}

	public GenderCheckbox(Context context) {
		super(context);
		init(context,null);
	}
	
	public GenderCheckbox(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context,attrs);
	}
	
	public GenderCheckbox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context,attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		inflate(context,R.layout.view_gender_checkbox,this);
		mBackgroundView =(GenderBackgroundImageView) findViewById(R.id.image_background);
		
		mMaleView = findViewById(R.id.layout_male);
		mMaleView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				setGender(Enums.Gender.Male,true);
			}
		});

		mFemaleView = findViewById(R.id.layout_female);
		mFemaleView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				setGender(Enums.Gender.Female,true);
			}
		});
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Re-applies the stored gender without animation once the width is known, which also
		// notifies the listener again; a null gender is ignored.
		internalSetGender(mGender, false);
	}
	
	private void setFemale(boolean startAnimation) {
		mGender =  Enums.Gender.Female;
		int width = getWidth()/2;
		
		// At zero width only mGender is set; the background and listener catch up in
		// onSizeChanged.
		if(width>0){
			mBackgroundView.setGender(mGender, startAnimation);			
			if(mListener != null)
				mListener.onGenderChanged(mGender);
		}
	}

	private void setMale(boolean startAnimation) {
		mGender =  Enums.Gender.Male;
		int width = getWidth()/2;
		if(width>0){
			mBackgroundView.setGender(mGender, startAnimation);			
			if(mListener != null)
				mListener.onGenderChanged(mGender);
		}
	}
	
	public void setGender(Enums.Gender gender, boolean startAnimation) {
		// A non-animated call always goes through, even for the same gender, so it can re-sync the
		// background position.
		if(!(mGender==gender && startAnimation)) //Don't need to do something if its already correct;
			internalSetGender(gender, startAnimation);
	}

	private void internalSetGender(Enums.Gender gender, boolean startAnimation){
		if(gender!=null){
			if(gender == Enums.Gender.Male){
				setMale(startAnimation);
			}else if(gender == Enums.Gender.Female){
				setFemale(startAnimation);
			}
		}
	}
	
	/**
	 * The listener is called on every forwarded change, including the re-apply after each size
	 * change.
	 */
	public void setOnGenderChangedListener(OnGenderChangedListener listener){
		mListener = listener;
	}

	public Enums.Gender getGender() {
		return mGender;
	}
	
}
