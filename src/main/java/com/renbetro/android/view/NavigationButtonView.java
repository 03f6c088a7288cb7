package com.renbetro.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renbetro.android.R;

/**
 * This type of button is to be rendered inside the {@link NavigationBarView} upper navigation bar.
 * The view itself contains two elements; a button-icon and a notification text.
 * The notification text is meant to inform the user about notifications 
 */
public class NavigationButtonView extends RelativeLayout {
	private static final String TAG = NavigationButtonView.class.getName();

	private boolean mShowNotifications;
	private AwesomeTextView mAwesomeTextView;
	private TextView mNotificationView;

	private View mView;

	public NavigationButtonView(Context context) {
		super(context);
		init(context, null);
	}

	public NavigationButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public NavigationButtonView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	/**
	 * Sets upp the button
	 * @param context
	 * @param attrs
	 */
	private void init(Context context, AttributeSet attrs) {
		mView = inflate(context, R.layout.view_navigation_button, this);
		mAwesomeTextView = (AwesomeTextView) mView
				.findViewById(R.id.text_button_icon);
		mNotificationView = (TextView) mView
				.findViewById(R.id.text_notification);
		if (!isInEditMode()) {
			mAwesomeTextView.setTextColor(context.getResources()
					.getColorStateList(R.color.navigation_bar_button_text));
			mNotificationView.setTextColor(Color.WHITE);

			if (attrs != null) {
				TypedArray values = getContext().obtainStyledAttributes(attrs,
						R.styleable.NavigationButtonView);
				// Text size in sp, default 20; the badge uses half of it, for example 20 gives 10.
				float textSize = values.getInteger(R.styleable.NavigationButtonView_textSize, 20);
				mShowNotifications = values.getBoolean(R.styleable.NavigationButtonView_showNotifications, false);
				mAwesomeTextView.setTextSize(textSize);
				mNotificationView.setTextSize(textSize / 2f);
				String awesomeText = values.getString(R.styleable.NavigationButtonView_awesomeText);
				if (awesomeText != null) {
					mAwesomeTextView.setAwesomeText(awesomeText);
				}
				boolean enable = values.getBoolean(R.styleable.NavigationButtonView_enabled, true);
				values.recycle();

				// Without attrs the button stays enabled and notifications stay off.
				enableButton(enable);
			}
		}
	}

	/**
	 * Shows the number of unhandled notifications
	 * @param size
	 */
	public void updateNotificationText(int size) {
		// A count of 0 always hides the badge. With notifications off, other counts leave it
		// unchanged.
		if (size == 0) {
			mNotificationView.setVisibility(INVISIBLE);
		} else if (mShowNotifications) {
			mNotificationView.setVisibility(VISIBLE);
			// Capped to keep the badge short: 150 shows "99+".
			if (size > 99) {
				mNotificationView.setText("99+");
			} else {
				mNotificationView.setText(size + "");
			}
		}
	}

	/**
	 * Enable or disable the button. This is to be done since there is more things to consider when disabling a button.
	 * @param enable
	 */
	public void enableButton(boolean enable) {
		if (mAwesomeTextView != null && mNotificationView != null) {
			mAwesomeTextView.setEnabled(enable);
			setEnabled(enable);
			// Enabling shows the badge whenever notifications are on, regardless of the last
			// count.
			if (enable && mShowNotifications) {
				mNotificationView.setVisibility(VISIBLE);
			} else {
				mNotificationView.setVisibility(INVISIBLE);
			}
		}
	}
}
