/*
 * One tab of the registration page indicator, showing a text label and a status icon picked from
 * its selected state and validation status. XML attributes give the starting text, selection and
 * status; every setter stores its value and calls update to redraw both views. init(int, listener)
 * assigns the index the pager uses to identify the tab.
 */
package com.renbetro.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renbetro.android.R;
import com.renbetro.android.util.Enums.Status;

public class RegistrationPageView extends LinearLayout {
	
    private static final String TAG = RegistrationPageView.class.getName();
	
	private ImageView mImageStatusView;
	private TextView mTextView;
	private Status mStatus;
	private boolean mSelected;
	private String mText;
    private int mIndex;
	
	public RegistrationPageView(Context context) {
		super(context);
		init(context, null);
	}

	public RegistrationPageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}
	
	public RegistrationPageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	    init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
	    inflate(context, R.layout.view_page, this);
	    
	    mImageStatusView = (ImageView) findViewById(R.id.img_status);
	    mTextView = (TextView) findViewById(R.id.text);
	    // These setters run update before the attributes are read, while mStatus is still null, so
	    // the plain unselected icon is drawn first.
	    setText("");
	    setSelected(false);
	    
		Log.e(TAG,"Attrs: "+attrs);
		if (attrs != null) {
	        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.RegistrationPageView);
	        if (a != null) {
	        	String text = a.getString(R.styleable.RegistrationPageView_text);
	        	// A missing text attribute keeps the empty string set above.
	        	if (text != null) {
					mText = text;
				}
	            mSelected = a.getBoolean(R.styleable.RegistrationPageView_selected, false);
	            boolean hasErrors = a.getBoolean(R.styleable.RegistrationPageView_hasErrors,false);
	            boolean isValid = a.getBoolean(R.styleable.RegistrationPageView_isValid,false);
	            a.recycle();
	
	            mStatus = Status.Unknown;
	            // hasErrors wins over isValid; with neither set the status is Unknown.
	            if (hasErrors) {
	        		mStatus = Status.Invalid;
	            } else if (isValid) {
	        		mStatus = Status.Valid;
	        	}
	
	            update();
	            
	        }
		}
	}

    /**
     * Index and click listener used by RegistrationPagerView; the listener is attached to the
     * whole tab, so a click passes the tab itself.
     */
    public void init(int index, OnClickListener onClickListener) {
        mIndex = index;
        setOnClickListener(onClickListener);
    }

    public int getIndex() {
        return mIndex;
    }

	public void setText(String text) {
		mText = text;
		update();
	}
	
	public void setStatus(Status status) {
		mStatus = status;
		update();
	}

	@Override
	public void setSelected(boolean selected) {
		mSelected = selected;
		update();
	}
	
	/**
	 * Picks one of six icons: selected with Invalid gives status_selected_error, unselected with
	 * Valid gives status_ok, and any other status, including null, gives the plain icon for the
	 * selection state.
	 */
	private void update() {
		int id = 0;
		mTextView.setText(mText);

		if (mSelected) {
			if (mStatus == Status.Invalid) {
				id = R.drawable.status_selected_error;
			} else if (mStatus == Status.Valid) {
				id = R.drawable.status_selected_ok;
			} else {
				id = R.drawable.status_selected;
			}
		} else {
			if (mStatus == Status.Invalid) {
				id = R.drawable.status_error;
			} else if (mStatus == Status.Valid) {
				id = R.drawable.status_ok;
			} else {
			    id = R.drawable.status;
			}
		}
		mImageStatusView.setImageResource(id);
	}

}
