package com.renbetro.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renbetro.android.R;
import com.renbetro.android.communication.OnNavigationBarClickListener;
import com.renbetro.android.data.Eyetivity;
import com.renbetro.android.data.RegisteredPlayer;
import com.renbetro.android.util.Enums;

import java.util.List;

import se.altevel.androidutil.util.FileUtil;

/**
 * This class is a custom view that creates the navigation bar located stationed
 * at the top of the screen. When the user creats a listener for the
 * {@link OnNavigationBarClickListener} interface, click events from the screen
 * is connecetd with the action that the user shall perform
 * 
 */
public class NavigationBarView extends LinearLayout {
	/**
	 * Games and Wallet act as toggles and are kept mutually exclusive; the other buttons never
	 * change selection here.
	 */
	private NavigationButtonView mGamesButton;
	private NavigationButtonView mWalletButton;
	private NavigationButtonView mEyetivityButton;
	private NavigationButtonView mInventoryButton;
	private ImageView mRenbeTroButton;
	private AwesomeTextView mMenuButton;

	private PlayerInformationView mPlayerInformationView;
	private Button mLoginButton;

	private View mView;
	private static final String TAG = NavigationBarView.class.getName();
	private OnNavigationBarClickListener mListener;

	public NavigationBarView(Context context) {
		super(context);
		initView();
	}

	public NavigationBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public NavigationBarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	/**
	 * Initializes the navigation bar, opens up the xml R.layout.view_navigation_bar and adds the buttons 
	 */
	private void initView() {
		mView = inflate(getContext(), R.layout.view_navigation_bar, this);

		mGamesButton = (NavigationButtonView) findViewById(R.id.navigation_bar_games);
		mGamesButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Toggle first, then clear Wallet, so at most one of the two is selected; the
				// listener gets the new state.
				mGamesButton.setSelected(!mGamesButton.isSelected());
				if (mWalletButton.isSelected()) {
					mWalletButton.setSelected(false);
				}
				if (mListener != null) {
					mListener.onGamesClick(mGamesButton.isSelected());
				}
			}
		});

		mWalletButton = (NavigationButtonView) findViewById(R.id.navigation_bar_wallet);
		mWalletButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Mirror of the Games handler: toggle, then clear Games.
				mWalletButton.setSelected(!mWalletButton.isSelected());
				if (mGamesButton.isSelected()) {
					mGamesButton.setSelected(false);
				}
				if (mListener != null) {
					mListener.onWalletClick(mWalletButton.isSelected());
				}
			}
		});

		mEyetivityButton = (NavigationButtonView) findViewById(R.id.navigation_bar_eyetivities);
		mEyetivityButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onEyetivityClick();
				}
			}
		});

		mInventoryButton = (NavigationButtonView) findViewById(R.id.navigation_bar_inventory);
		mInventoryButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onInventoryClick();
				}
			}
		});

		mRenbeTroButton = (ImageView) findViewById(R.id.navigation_bar_crown);
		mRenbeTroButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onHomeClick();
				}
				// Cleared after the listener call, so the listener still sees the previous
				// selection.
				mGamesButton.setSelected(false);
				mWalletButton.setSelected(false);
			}
		});

		mMenuButton = (AwesomeTextView) findViewById(R.id.navigation_bar_side_menu);
		mMenuButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onMenuClick();
				}
			}
		});

		mPlayerInformationView = (PlayerInformationView) findViewById(R.id.navigation_bar_player_information);
		mLoginButton = (Button) findViewById(R.id.navigation_bar_login_button);
		mLoginButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onLoginClick();
				}
			}
		});
	}

	/**
	 * Sets the "Games" as selected at startup because thats the startup view
	 */
	public void performStartup() {
		// performClick toggles, so this deselects Games if it is already selected; the listener is
		// only notified if it was set beforehand.
		mGamesButton.performClick();
	}

	/**
	 * Sets an {@link OnNavigationBarClickListener}
	 * 
	 * @see OnNavigationBarClickListener
	 * @param listener
	 */
	public void setOnItemClickListener(OnNavigationBarClickListener listener) {
		// May be null; clicks then only update the selection state.
		mListener = listener;
	}

	/**
	 * To be used when there is a player is logged-in
	 * @param player
	 */
	public void playerLoggedIn(RegisteredPlayer player) {
		mLoginButton.setVisibility(GONE);
		mPlayerInformationView.setVisibility(VISIBLE);
		mPlayerInformationView.setPlayer(player);
		// enableButton also shows the badge on buttons that are configured to show notifications.
		mWalletButton.enableButton(true);
		mEyetivityButton.enableButton(true);
		mInventoryButton.enableButton(true);
	}

	/**
	 * To be used when there is no player logged in. Makes all "restricted"
	 * buttons, like Wallet and Inventory to be disabled
	 */
	public void playerLoggedOut() {
		mPlayerInformationView.setVisibility(GONE);
		mPlayerInformationView.setPlayer(null);
		mLoginButton.setVisibility(VISIBLE);
		mWalletButton.enableButton(false);
		mEyetivityButton.enableButton(false);
		mInventoryButton.enableButton(false);

		// Logged-out users always end on Games; clicking only when Games is unselected avoids
		// toggling it off, and it also clears Wallet and notifies the listener.
		if (!mGamesButton.isSelected()) {
			mGamesButton.performClick();
		}
	}

	/**
	 * 
	 * @return true if the Games button is selected 
	 */
	public boolean gameButtonIsSelected() {
		return mGamesButton.isSelected();
	}

	public boolean walletButtonIsSelected() {
		return mWalletButton.isSelected();
	}

	/**
	 * Unselects the current shown Navigation button. If none is selected
	 * performs a click action for the home button
	 */
	public void unselectCurrent() {
		// Checked in this order, and only the first selected button is cleared. With none
		// selected, the home click notifies the listener.
		if (mGamesButton.isSelected()) {
			mGamesButton.setSelected(false);
		} else if (mWalletButton.isSelected()) {
			mWalletButton.setSelected(false);
		} else if (mEyetivityButton.isSelected()) {
			mEyetivityButton.setSelected(false);
		} else if (mInventoryButton.isSelected()) {
			mInventoryButton.setSelected(false);
		} else {
			Log.d(TAG, "No button to unselect");
			mRenbeTroButton.performClick();
		}
	}

	/**
	 * Updates the number of unread Eyetivities for the user.
	 * 
	 * @param eyetivityList
	 */
	public void updateEyetivities(List<Eyetivity> eyetivityList) {
		int unread = 0;
		// When there is no data, the count stays 0, which hides the badge.
		if (FileUtil.hasData(eyetivityList)) {
			for (Eyetivity eyetivity : eyetivityList) {
				// Every eyetivity must have a non-null status.
				if (eyetivity.getStatus().equals(
						Enums.EyetivityStatus.Unread.getStatus())) {
					unread++;
				}
			}
		}
		mEyetivityButton.updateNotificationText(unread);
	}

	/**
	 * Used when updating new information for the player after an action has
	 * been completed.
	 * 
	 * @param player
	 */
	public void update(RegisteredPlayer player) {
		mPlayerInformationView.updatePlayerValues(player);
	}
}
