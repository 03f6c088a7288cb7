/*
 * A TextView that shows its text in a font loaded from the app's assets and can take that text
 * from a custom XML attribute. The text is cut down by character position and then parsed as HTML
 * before display.
 */
package com.renbetro.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

import com.renbetro.android.R;

public class AwesomeTextView extends TextView {

	/**
	 * Without attrs, or when the custom attribute is absent, the text stays as the superclass set
	 * it. The TypedArray is recycled as soon as the string has been read.
	 */
	private void init(Context context, AttributeSet attrs) {
		//Gotcha, to add custom XML attributes to an android:TextView
		if(attrs!=null)
		{
			TypedArray a = getContext().obtainStyledAttributes(attrs,R.styleable.AwesomeTextView);
			String awesomeText = a.getString(R.styleable.AwesomeTextView_text);
			a.recycle();
			if (awesomeText != null)
				setAwesomeText(awesomeText);
		}
    }

    public AwesomeTextView(Context context) {
		super(context);
		init(context, null);
	}

    /** This constructor is called when inflating from XML. */
    public AwesomeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public AwesomeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * The argument needs at least 10 characters, or substring throws. For example, "abcdefghij"
     * becomes "bcefghij". In the layout editor a placeholder is shown instead.
     */
    public void setAwesomeText(String kod) {
		// Drops the characters at positions 0 and 3 and keeps up to position 10
		String kod2 = kod.substring(1,3)+kod.substring(4, 10);
		if (!isInEditMode()) {
			setText(Html.fromHtml(kod2));
		} else {
			setText("A");
		}
	}

    /**
     * Both tf and style are ignored: outside edit mode the bundled font asset is always applied.
     * If loading it fails, the current typeface stays.
     */
    @Override
	public void setTypeface(Typeface tf, int style) {
		if (isInEditMode()) {
			return;
		}

		try {
			super.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/fontawesome-webfont.ttf"));
		} catch (Exception e) {
			// Do nothing
		}
	}

	@Override
	public void setTypeface(Typeface tf) {
		setTypeface(tf, Typeface.NORMAL);
	}

}
