/*
 * Shows one game as a tile: addGame loads the game's icon with Picasso from a URL built from the
 * configured server and the game's provider and key. When that load succeeds, it compares the
 * current player's PP with the game's required PP to decide whether the tile is locked. lockGame
 * stores that state and, on the UI thread, rebuilds the padlock and feature symbols; a locked tile
 * also gets a boss image, padlock and gradient overlay. Taps on the tile, its symbol strip or its
 * info symbol go to the registered OnGameSelectedListener.
 */
package com.renbetro.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renbetro.android.BuildConfig;
import com.renbetro.android.RenbeTroApplication;
import com.renbetro.android.R;
import com.renbetro.android.data.Game;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.ArrayList;

import se.altevel.androidutil.util.FileUtil;

public class GameIconView extends LinearLayout{

	Target mFirstReference; 
	Target mSecondReference;

	private static ArrayList<Target> targetsArray = new ArrayList<Target>();
	
	/**
	 * Receives the tile's taps. The whole tile reports onGameSelected or onLockedGameSelected
	 * according to the lock state at tap time, the symbol strip reports onSymbolsSelected, and the
	 * info symbol passes the lock state and the game.
	 */
	public interface OnGameSelectedListener{
		void onGameSelected(Game game);
		void onLockedGameSelected(Game game);
		void onSymbolsSelected();
		void onInfoSelected(boolean locked, Game game);
	}
	
	
	private final static String TAG=GameIconView.class.getName();

	private Bitmap mStandardIcon;

	/**
	 * Set by lockGame and cleared by updateLocks; until the icon load succeeds it keeps its
	 * earlier value, so a fresh tile reads as unlocked.
	 */
	private boolean mIsLocked;

	private View mView;
	private ImageView mGameImage;
	private Game mGame;
	private boolean mHasPadlock;
	private View mSymbolView;
	private OnGameSelectedListener mListener;
	private int mHeight;
	private String mBaseUrl;
	private int mBackupHeight;
	private Bitmap mBossImage;
	private RenbeTroApplication mApp;
	private AwesomeTextView mLeftSymbolView;
	private AwesomeTextView mRightSymbolView;
	private ImageView mSagaLogo;
	private ImageView gradient;
	private ImageView mBossIcon;
	private ImageView icon_locked;
	private String mLeftSymbol;
	private String mRightSymbol;
	private String mInfoSymbol;
	private AwesomeTextView mInfoSymbolView;

	public GameIconView(Context context) {
		super(context);
		init(context,null);
	}
	
	public GameIconView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context,attrs);
	}
	
	public GameIconView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context,attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		
		// Inflating with this view as root attaches the layout's children directly to this
		// LinearLayout, so the findViewById calls below search them.
		mView = inflate(context, R.layout.view_game_icon, this);
		// In the layout preview, stop after inflating. This skips the cast to
		// RenbeTroApplication, which would fail in the editor, and the resource lookups.
		if(isInEditMode())
			return;

		float dpi=context.getResources().getDisplayMetrics().density;
		
		mGameImage = (ImageView) findViewById(R.id.game_image);
		mSagaLogo =  (ImageView) findViewById(R.id.game_image_saga_logo);
		gradient = (ImageView) findViewById(R.id.gradient_icon);
		icon_locked = (ImageView) findViewById(R.id.icon_locked);
		mBossIcon = (ImageView) findViewById(R.id.icon_boss);
		
		mSagaLogo.setVisibility(View.VISIBLE);

		mSymbolView = findViewById(R.id.layout_symbols_game_icon);
		// INVISIBLE rather than GONE keeps the strip's space in the layout while no symbols are
		// shown.
		mSymbolView.setVisibility(View.INVISIBLE);
		mSymbolView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mListener!=null)
					mListener.onSymbolsSelected();
				else
					Log.d(TAG, "The symbols where selected but no listener is registered!");
			}
		});
		
		mInfoSymbolView = (AwesomeTextView) findViewById(R.id.text_game_icon_info_symbol);
		mInfoSymbolView.setVisibility(GONE);
		mInfoSymbolView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mListener!=null)
					mListener.onInfoSelected(mIsLocked,mGame);
				else
					Log.d(TAG, "The info was selected but no listener is registered!");
			}
		});
		
		mLeftSymbolView = (AwesomeTextView) findViewById(R.id.text_game_icon_left_symbol);
		mLeftSymbolView.setVisibility(GONE);
		mRightSymbolView = (AwesomeTextView) findViewById(R.id.text_game_icon_right_symbol);
		mRightSymbolView.setVisibility(GONE);
		
		// The base URL is the image URL format filled with the server URL; addGame appends the
		// per-game path to it.
		mBaseUrl=context.getString(R.string.config_image_base_url_fmt, context.getString(R.string.config_server_url));
		mBackupHeight=190;
		
		// mApp supplies the current player and the boss image URL used by the lock checks.
		mApp=(RenbeTroApplication) context.getApplicationContext();
		
		setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Taps are ignored until a listener is set and FileUtil.hasData accepts the game;
				// the locked or unlocked callback is chosen by mIsLocked at tap time.
				if(mListener != null && FileUtil.hasData(mGame))
					if(mIsLocked)
						mListener.onLockedGameSelected(mGame);
					else
						mListener.onGameSelected(mGame);
			}
		});
		
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mHeight=h;
		if(isInEditMode())
			return;
		// A size change re-applies the current lock state, which reposts the symbol rebuild for
		// mGame.
		updateImage();
	}

	private void updateImage() {
		Context context=getContext();
		if(mStandardIcon==null){
		}
		// Nothing is redrawn before addGame has set a game.
		if(mGame!=null)
			lockGame(mIsLocked,mGame);
	}

	/**
	 * The listener replaces any earlier one. The icon request is asynchronous, so updateLocks
	 * below still sees the lock state left from before, and the real lock decision arrives later
	 * in the load callback.
	 */
	public void addGame(Game game, OnGameSelectedListener listener){
		mListener=listener;
		mGame=game;
		mApp.getImageManager();
		// The provider is lower-cased before it is formatted together with the key into the icon
		// path.
		String requestUrl = mBaseUrl+getContext().getString(R.string.image_request_game_icon_fmt, game.getProvider().toLowerCase(), game.getKey());
		setImage(game, requestUrl);
		updateLocks();
	}

	private void lockGame(final boolean lock, final Game game) {
		// The symbols are posted to run on the UI thread after the current pass.
		mIsLocked=lock;
		// mIsLocked changes immediately, so clicks and updateLocks see the new state; only the
		// view changes wait for the posted runnable.
		post(new Runnable() {
			@Override
			public void run() {
				// Symbols of the game shown before are cleared, then set again for this game.
				mLeftSymbolView.setVisibility(View.GONE);
				mRightSymbolView.setVisibility(View.GONE);
				mInfoSymbolView.setVisibility(View.GONE);
				mSymbolView.setVisibility(View.INVISIBLE);
				if(!lock){
					// An open game shows no padlock overlay, gradient or boss, even if it was locked.
					icon_locked.setVisibility(View.INVISIBLE);
					gradient.setVisibility(View.INVISIBLE);
					Picasso.with(getContext()).cancelRequest(mBossIcon);
					mBossIcon.setImageDrawable(null);
				}
				// The right slot shows the locked label when locked, or the unlocked label for an
				// open game that still has a nonzero PP requirement; a free game leaves it empty.
				// mHasPadlock tells addSymbols whether that slot is taken.
				if(lock){
					Context context=getContext();
					mHasPadlock=true;
					mRightSymbolView.setAwesomeText(context.getString(R.string.label_symbol_locked));
					mRightSymbolView.setTextColor(context.getResources().getColor(R.color.casino_saga_pink));
					mRightSymbolView.setVisibility(View.VISIBLE);
					mSymbolView.setVisibility(View.VISIBLE);
				} else if(FileUtil.hasData(game) && game.getRequiredPP() != 0 ) { 
					Context context=getContext();
					mHasPadlock=true;						
					mRightSymbolView.setAwesomeText(context.getString(R.string.label_symbol_unlocked));  
					mRightSymbolView.setTextColor(context.getResources().getColor(R.color.casino_saga_pink));
					mRightSymbolView.setVisibility(View.VISIBLE);
					mSymbolView.setVisibility(View.VISIBLE);					
				} else{
					mHasPadlock=false;
				}
				addSymbols(game, mHasPadlock);
			}
		});
	}
	
	/**
	 * hasLock means the right slot is already used. Each feature found takes the right slot if it
	 * is free, otherwise the left slot, which later features overwrite. Example: with no padlock
	 * and bonus, freespins and jackpot, bonus goes right, freespins left, then jackpot replaces
	 * freespins on the left.
	 */
	private void addSymbols(Game game, boolean hasLock){
		Context context = getContext();
		// showInfo keeps the value passed in, so the info symbol appears only beside a padlock
		// symbol, not when a feature filled the right slot.
		boolean showInfo = hasLock;
		if(game.hasBonusGame()){
			if(hasLock){
				mLeftSymbol=context.getString(R.string.label_symbol_bonus);
				mLeftSymbolView.setAwesomeText(mLeftSymbol);
				mLeftSymbolView.setVisibility(View.VISIBLE);
			} else{
				mRightSymbol=context.getString(R.string.label_symbol_bonus);
				mRightSymbolView.setAwesomeText(mRightSymbol);
				mRightSymbolView.setVisibility(View.VISIBLE);
				hasLock=true;
			}
			if(mSymbolView.getVisibility() != View.VISIBLE)
				mSymbolView.setVisibility(View.VISIBLE);
		}
		if(game.hasFreespins()){
			if(hasLock){
				mLeftSymbol=context.getString(R.string.label_symbol_freespins);
				mLeftSymbolView.setAwesomeText(mLeftSymbol);
				mLeftSymbolView.setVisibility(View.VISIBLE);
			} else{
				mRightSymbol=context.getString(R.string.label_symbol_freespins);
				mRightSymbolView.setAwesomeText(mRightSymbol);
				mRightSymbolView.setVisibility(View.VISIBLE);
				hasLock=true;
			}
			if(mSymbolView.getVisibility() != View.VISIBLE)
				mSymbolView.setVisibility(View.VISIBLE);
		}
		// No later step reads hasLock, so this branch leaves it unchanged.
		if(game.hasJackpot()){
			if(hasLock){
				mLeftSymbol=context.getString(R.string.label_symbol_jackpot);
				mLeftSymbolView.setAwesomeText(mLeftSymbol);
				mLeftSymbolView.setVisibility(View.VISIBLE);
			} else{
				mRightSymbol=context.getString(R.string.label_symbol_jackpot);
				mRightSymbolView.setAwesomeText(mRightSymbol);
				mRightSymbolView.setVisibility(View.VISIBLE);
			}
			if(mSymbolView.getVisibility() != View.VISIBLE)
				mSymbolView.setVisibility(View.VISIBLE);
		}
		if(showInfo){ //Creates a info symbol
			mInfoSymbol = context.getString(R.string.label_symbol_info);
			mInfoSymbolView.setAwesomeText(mInfoSymbol);
			mInfoSymbolView.setVisibility(View.VISIBLE);
		};
	}

	/**
	 * Only unlocks, never locks. A locked tile opens when the player's PP is strictly above the
	 * requirement: with a requirement of 500, PP 500 stays locked and PP 501 unlocks. updateImage
	 * then reposts the symbols for the open state.
	 */
	public void updateLocks() {
		if(mIsLocked && FileUtil.hasData(mApp.getCurrentPlayer()) && mApp.getCurrentPlayer().getPP()>mGame.getRequiredPP()){
			mIsLocked=false;
			updateImage();
		}
	}

	private void changeGameImage(Bitmap newImage){
		mStandardIcon=newImage;
		mSagaLogo.setVisibility(View.GONE);
		mGameImage.setImageBitmap(mStandardIcon);
	}
	
	public boolean isLocked() {
		return mIsLocked;
	}
	
	private void setImage(final Game game, String requestUrl){
		
		Log.d("debug", BuildConfig.APPLICATION_ID);
		
		// For the build with this application id, a process-wide default Authenticator is
		// installed before the icon request.
		if(BuildConfig.APPLICATION_ID.equals("com.renbetro.test")){
			Authenticator.setDefault(new Authenticator() {
	            @Override
	            protected PasswordAuthentication getPasswordAuthentication() {
	                return new PasswordAuthentication("USERNAME_PLACEHOLDER", "PASSWORD_PLACEHOLDER".toCharArray());
	            }
	        });

		}
		
		getImageCassionoSagaGame(game, requestUrl);

	}

	private void getImageCassionoSagaGame(final Game game, String requestUrl) {
		
		
		// The placeholder shows while the icon loads, and the loaded image is passed through
		// RoundCorner.
		Picasso.with(getContext())
		.load(requestUrl)
		.placeholder(R.drawable.game_background)
		.transform(new RoundCorner(20, 0))
		.into(mGameImage, new Callback() {
			@Override
			public void onSuccess() {
				// A successful icon load first hides every overlay; they return only if the game
				// turns out to be locked and its boss image loads.
				gradient.setVisibility(View.INVISIBLE);
				icon_locked.setVisibility(View.INVISIBLE);
				mSagaLogo.setVisibility(View.INVISIBLE);
				
				// The game is locked when it requires PP and either FileUtil.hasData rejects the
				// current player or the player's PP is at most the requirement. This matches the
				// threshold in updateLocks.
				if(game.getRequiredPP() != 0 && (!FileUtil.hasData(mApp.getCurrentPlayer()) || mApp.getCurrentPlayer().getPP()<=game.getRequiredPP())){
					lockGame(true, game);
					// The boss image for the required PP loads into mBossIcon. The padlock and
					// gradient appear only once it arrives, and a failed boss load leaves them
					// hidden while the tile stays locked.
					Picasso.with(getContext())
					.load(mApp.getFullBossImageUrl(game.getRequiredPP(), null))
					.into(mBossIcon, new Callback() {
						@Override
						public void onSuccess() {
							icon_locked.setVisibility(View.VISIBLE);
							Picasso.with(getContext()).load(R.drawable.gradient).transform(new RoundCorner(40, 0)).into(gradient);
							gradient.setVisibility(View.VISIBLE);
						}
						@Override
						public void onError() {
							Log.e(TAG, "BOSS IMAGE NOT FOUND");
						}
					});
				}else{
					lockGame(false, game);
				}
			}
			
			@Override
			public void onError() {
				Log.e(TAG, "IMAGE NOT FOUND");
				gradient.setVisibility(View.INVISIBLE);
				Picasso.with(getContext()).load(R.drawable.game_background).transform(new RoundCorner(40, 0)).into(mGameImage);

			}
		});

	}

}
