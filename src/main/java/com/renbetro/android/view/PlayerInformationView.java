package com.renbetro.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renbetro.android.R;
import com.renbetro.android.data.RegisteredPlayer;
import com.renbetro.android.util.Enums;

import se.altevel.androidutil.util.FileUtil;

/**
 * This view shows detailed information of the logged-in player. 
 * Show for example the username, XP and balance
 */
public class PlayerInformationView extends LinearLayout {

	private View mView;
	private TextView mPlayerName;
	private TextView mXp;
	private TextView mBalance;
	private ImageView mAvatar;

	private static final String TAG = PlayerInformationView.class.getName();

	public PlayerInformationView(Context context) {
		super(context);
		init(context);
	}

	public PlayerInformationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PlayerInformationView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mView = inflate(context, R.layout.view_player_information, this);
		mAvatar = (ImageView) findViewById(R.id.img_player_portrait);
		mPlayerName = (TextView) findViewById(R.id.text_player_name);
		mXp = (TextView) findViewById(R.id.text_player_xp_amount);
		mBalance = (TextView) findViewById(R.id.text_player_balance);
	}

	/**
	 * Sets the player information shown to the user
	 * @param player
	 */
	public void setPlayer(RegisteredPlayer player) {
		// Null or empty players blank the texts, show a 0 balance and hide the avatar.
		if (FileUtil.hasData(player)) {
			mPlayerName.setText(player.getUsername());
			mXp.setText(player.getXP() + "");
			setBalance(player.getAccount().getBalanceInCents());
			setAvatarImage(player.getAvatarName());
		} else {
			mPlayerName.setText("");
			mXp.setText("");
			setBalance(0);
			setAvatarImage(null);
		}
	}

	/**
	 * Updates the player with new values if they have been changed.
	 * @param player
	 */
	public void updatePlayerValues(final RegisteredPlayer player) {
		// Posted, so it can be called from any thread; the player and its account must be
		// non-null.
		post(new Runnable() {
			
			@Override
			public void run() {
				mXp.setText(player.getXP() + "");
				setBalance(player.getAccount().getBalanceInCents());
			}
		});
	}

	/**
	 * Updates the balance view in the navigation bar 
	 * @param balance Is in cents
	 */
	private void setBalance(int balance) {
		// Double formatting, so 1250 cents shows "12.5" and 100 shows "1.0".
		double money = balance / 100.0;
		mBalance.setText(money + "");
	}

	/**
	 * Updates the avatar of the registered player 
	 * @param avatarName
	 */
	private void setAvatarImage(String avatarName) {
		Enums.AvatarImage avatar = Enums.AvatarImage.get(avatarName);
		// A null or unknown name is logged and hides the avatar instead of keeping the old image.
		if (avatar == null) {
			Log.e(TAG, "The avatar could not be found: " + avatarName);
			mAvatar.setVisibility(View.INVISIBLE);
		} else {
			mAvatar.setVisibility(View.VISIBLE);
			mAvatar.setImageResource(avatar.getCloseupImageId());
		}
	}
}
