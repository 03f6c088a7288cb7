/*
 * Draws a background drawable across the left half of the view and slides it to the right half for
 * Female or back to the left for Male. setGender requests either an animated slide or an immediate
 * jump, and onDraw acts on that request the next time the view is drawn. The slide runs on a
 * background thread that updates mTranslateX and calls postInvalidate for about ANIMATION_TIME
 * milliseconds.
 */
package com.renbetro.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.renbetro.android.R;
import com.renbetro.android.util.Enums;

public class GenderBackgroundImageView extends View {

	/**
	 * Slide duration in milliseconds.
	 */
	private static final int ANIMATION_TIME = 300;
	@SuppressWarnings("unused")
	private final static String TAG = GenderBackgroundImageView.class.getName();

    private Drawable mBackground;
    private boolean mStartAnimation;
    private float mTranslateX;
    private LinearInterpolator mInterpolater;
    private Enums.Gender mGender;
    private boolean mNewGender;
    private Thread mThread;

	public GenderBackgroundImageView(Context context) {
		super(context);
		init(context,null);
	}
	
	public GenderBackgroundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context,attrs);
	}
	
	public GenderBackgroundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context,attrs);
	}
	
	/**
	 * Animates only when the gender actually changes; an animated request for the current gender
	 * just redraws, while a non-animated request always snaps on the next draw.
	 */
	public void setGender(Enums.Gender gender,boolean startAnimation){
		if(mGender!=gender && startAnimation)
			mStartAnimation = true;
		else if(!startAnimation)
			mNewGender =true;
			
		mGender=gender;
		invalidate();
		requestLayout();
	}

	private void init(Context context, AttributeSet attrs) {
    	mBackground = context.getResources().getDrawable(R.drawable.edit_text_background);
	}
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The drawable covers half the width, the slot of the selected option. Example: a 400 px
		// wide view draws it 200 px wide, at offset 0 for Male or 200 for Female.
		mBackground.setBounds(0, 0, w/2, h);
		mInterpolater = new LinearInterpolator();
	}
	
    private void startThread(final int width){
        mThread = new Thread(){
        	@Override
        	public void run() {
        		long startTime = System.currentTimeMillis();
        		long time = 0;
            	while(time < ANIMATION_TIME){
            		try {
            			Thread.sleep(10);
            		} catch (InterruptedException e) {
            		}
            		time = System.currentTimeMillis() - startTime;
            		// Clamping makes the last frame land exactly at progress 1, and the loop ends
            		// after that frame.
            		if(time > ANIMATION_TIME){time = ANIMATION_TIME;}
            		float progress = time / (float)ANIMATION_TIME;

            		float interpolatedTime = mInterpolater.getInterpolation(progress);
            		if(mGender == Enums.Gender.Female){
            			// For Female this reduces to (width/2)*t, sliding from 0 to width/2, while
            			// Male slides from width/2 down to 0. With width 400 and t 0.5 both give
            			// 100.
            			mTranslateX = (width/2) + ((width/2) * interpolatedTime)-(width/2);
            		}else{
            			mTranslateX = (width/2) * (1 - interpolatedTime);
            		}
            		// The thread must not touch the view directly, so it requests redraws with
            		// postInvalidate.
            		postInvalidate();
            	}
        	};
        };
        mThread.start();
    }
    
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if(mStartAnimation){
			mStartAnimation = false;
			// Starting the thread from onDraw means getWidth returns the laid-out width.
			startThread(getWidth());
		}else if(mNewGender){
			mNewGender =false;
			if(mGender == Enums.Gender.Male){
				mTranslateX = 0f;
	        }else if (mGender == Enums.Gender.Female){
	        	mTranslateX = getWidth()/2;
	        }
		}
    	canvas.translate(mTranslateX, 0);
		mBackground.draw(canvas);
    	canvas.translate(-mTranslateX, 0);
	}
	
}
