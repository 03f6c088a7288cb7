/*
 * A LinearLayout that shows the current player's progress through a region in one of two layouts,
 * full or simple, and reveals a challenge control when the player's PP reaches the region's exit.
 * update() reads the player from the application, picks the region, sets both progress bars,
 * toggles the challenge controls and loads boss images once through Picasso. Mode changes run
 * bounce-out and bounce-in animations whose listeners chain into each other. mIsHidden,
 * mIsChallengeShowing and mShouldShowChallenge are shared flags that let a challenge reveal wait
 * until a mode is visible and its bounce-in has ended.
 */
package com.renbetro.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renbetro.android.RenbeTroApplication;
import com.renbetro.android.R;
import com.renbetro.android.communication.OnAnimationEndedListener;
import com.renbetro.android.communication.OnChallengeSelectedListener;
import com.renbetro.android.data.Region;
import com.renbetro.android.data.RegisteredPlayer;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

import se.altevel.androidutil.util.FileUtil;

public class ExperienceBarView extends LinearLayout {

	/**
	 * Delay in milliseconds before showSimpleChallengeSection starts its slide-in animations.
	 */
	private static final int CHALLENGE_VIEW_ANIMATION_DELAY = 2000;
	private static final String TAG = ExperienceBarView.class.getName();

	/**
	 * Set by hideCurrentMode and cleared by showFullMode and showSimpleMode. It differs from
	 * isHidden(), which reads view visibility: during a hiding bounce-out the view is still
	 * visible while this flag is already true.
	 */
	private boolean mIsHidden;

	private View mFullMode;
	private ImageView mLeftBoss;
	private ImageView mRightBoss;
	private ImageView mNextBoss;
	private TextView mLeftBossName;
	private TextView mRightBossName;
	private Button mFullChallengeButton;

    /**
     * Whether the challenge should be offered at the current PP, independent of what is drawn. It
     * is cleared when PP falls well below the exit or in bossDefeated.
     */
    private boolean mIsChallengeShowing;
    /**
     * Lets resumeChallengeButtonAnimation avoid restarting a running wiggle. It is reset wherever
     * the button's animation is cleared.
     */
    private boolean mChallengeButtonIsAnimating;

    private View mSimpleMode;
    private ProgressBar mSimpleProgressBar;
    private View mSimpleChallengeSection;
    private Button mNotNowButton;
    private Button mSimpleChallengeButton;

    private ProgressBar mFullProgressBar;

    private Region mCurrentRegion;
    private Region mNextRegion;

    private String mBossBaseUrl;

    private Animation mBounceInAnimation;
    private Animation mBounceOutAnimation;

    private Animation mButtonWiggleAnimation;

    private Animation mBossChallengeLayoutInAnimation;
    private Animation mBossChallengeButtonInAnimation;
    private Animation mBossChallengeOutAnimation;

    private RenbeTroApplication mApp;
    private OnChallengeSelectedListener mChallengeSelectedListener;
    private OnAnimationEndedListener mAnimationEndedListener;

	/**
	 * A pending reveal, consumed when the bounce-in animation ends.
	 */
	private boolean mShouldShowChallenge;

	/**
	 * Guards addBossImages so it runs once per region. A Picasso error or bossDefeated resets it,
	 * so the next update loads again.
	 */
	private boolean mBossImagesParsed;

	public ExperienceBarView(Context context) {
        super(context);
        init(context, null);
    }

    public ExperienceBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ExperienceBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        View.inflate(context, R.layout.view_experience_bar, this);

        // Shared by both challenge buttons. It reports mNextRegion, which stays null until
        // findCurrentRegion finds a region that has a successor.
        final OnClickListener challengeOnClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mChallengeSelectedListener != null) {
                    mChallengeSelectedListener.onChallengeSelected(mNextRegion);
                } else {
                    Log.e(TAG, "Challenge button was pressed but there was no listener registered to handle it");
                }
            }
        };

        mFullMode = findViewById(R.id.experience_bar_full_mode);
        mLeftBoss = (ImageView) findViewById(R.id.img_experience_bar_left_boss_full);
        mLeftBoss.setVisibility(View.INVISIBLE);
        mRightBoss = (ImageView) findViewById(R.id.img_experience_bar_right_boss_full);
        mRightBoss.setVisibility(View.INVISIBLE);

        mLeftBossName = (TextView) findViewById(R.id.text_experience_bar_left_boss_full);
        mRightBossName = (TextView) findViewById(R.id.text_experience_bar_right_boss_full);

        mFullChallengeButton = (Button) findViewById(R.id.cmd_experience_bar_challenge_full);
        mFullChallengeButton.setOnClickListener(challengeOnClick);
        mFullProgressBar = (ProgressBar) findViewById(R.id.progress_experience_bar_full);

        mSimpleMode = findViewById(R.id.experience_bar_simple_mode);

        mSimpleProgressBar = (ProgressBar) findViewById(R.id.progress_experience_bar_simple);
        mSimpleChallengeSection = findViewById(R.id.layout_experience_bar_simple_boss_challenge);

        mNotNowButton = (Button) findViewById(R.id.cmd_experience_bar_not_now_simple);
        mSimpleChallengeButton = (Button) findViewById(R.id.cmd_experience_bar_challenge_simple);
        mSimpleChallengeButton.setOnClickListener(challengeOnClick);

        mNextBoss = (ImageView) findViewById(R.id.img_next_boss_simple);
        mNextBoss.setVisibility(View.INVISIBLE);

        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ExperienceBarView);
            boolean showFullMode = a.getBoolean(R.styleable.ExperienceBarView_showFullMode, false);
            boolean showSimpleMode = a.getBoolean(R.styleable.ExperienceBarView_showSimpleMode, false);
            a.recycle();
            // showFullMode asks for full mode and showSimpleMode for simple; neither or both give
            // full mode.
            // Without attrs the layout's own visibility stands.
            if (!showFullMode && !showSimpleMode) {
                showFullMode(false);
            } else {
                if (showFullMode) {
                    showFullMode(false);
                } else {
                    showSimpleMode(false);
                }
            }
        }

        // In the layout editor the application, base URL and animations are not set up, so
        // update() and animated mode changes need a running app.
        if (!isInEditMode()) {
        	mApp = (RenbeTroApplication) context.getApplicationContext();

        	// The challenge controls start invisible. The in-animations' onAnimationStart
        	// listeners are what make them visible.
        	mSimpleChallengeSection.setVisibility(View.INVISIBLE);
            mFullChallengeButton.setVisibility(View.INVISIBLE);

            mBossBaseUrl = context.getString(R.string.config_image_base_url_fmt, context.getString(R.string.config_server_url));

            setupAnimations(context);

            // Only fades the simple section out. mIsChallengeShowing stays true, so a later
            // showSimpleMode reveals it again.
            mNotNowButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSimpleChallengeSection.startAnimation(mBossChallengeOutAnimation);
                }
            });
        }
    }

	/**
	 * One-shot: the bounce listeners clear it after calling it.
	 */
	public void setOnAnimationEndedListener(OnAnimationEndedListener listener) {
		mAnimationEndedListener = listener;
	}

	/**
	 * Runs 2000 ms later and does nothing if the bar was hidden in the meantime. It starts both
	 * the simple section and the full-mode button animations.
	 */
	private void showSimpleChallengeSection() {
		postDelayed(new Runnable() {
			public void run() {
				if (!mIsHidden) {
					mSimpleChallengeSection.startAnimation(mBossChallengeLayoutInAnimation);
					mFullChallengeButton.startAnimation(mBossChallengeButtonInAnimation);
				}
			}
		}, CHALLENGE_VIEW_ANIMATION_DELAY);
	}

	/**
	 * The animations are loaded once and chained. Bounce-out's end shows the other mode and starts
	 * bounce-in; bounce-in's end refreshes the bar and performs any pending challenge reveal.
	 */
	private void setupAnimations(Context context) {
		// Setup the bounce animations
		mBounceInAnimation = AnimationUtils.loadAnimation(context, R.anim.bottom_bar_bounce_in);
		mBounceInAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				if (mAnimationEndedListener != null) {
					mAnimationEndedListener.onAnimationEnded();
					mAnimationEndedListener = null;
				}
				// Refreshes progress and challenge state once the new mode has appeared.
				update();
				if (mShouldShowChallenge) {
					Log.d(TAG, "Animation ended");
					mShouldShowChallenge = false;
					showSimpleChallengeSection();
				}
			}

			@Override public void onAnimationRepeat(Animation animation) { }
			@Override public void onAnimationStart(Animation animation) { }
		});

		mBounceOutAnimation = AnimationUtils.loadAnimation(context, R.anim.bottom_bar_bounce_out);
		mBounceOutAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				// After hideCurrentMode, mIsHidden is true, so the sequence ends by notifying the
				// listener. After switchMode, the leaving mode is still VISIBLE here, so
				// isInFullMode tells which mode to switch to.
				if (!mIsHidden) {
					// Show other mode
					if (isInFullMode()) {
						showSimpleMode(false);
						mSimpleMode.startAnimation(mBounceInAnimation);
					} else {
						showFullMode(false);
						mFullMode.startAnimation(mBounceInAnimation);
					}
				} else if (mAnimationEndedListener != null) {
					mAnimationEndedListener.onAnimationEnded();
					mAnimationEndedListener = null;
				}
			}

			@Override public void onAnimationRepeat(Animation animation) { }
			@Override public void onAnimationStart(Animation animation) { }
		});

		mBossChallengeLayoutInAnimation = AnimationUtils.loadAnimation(context, R.anim.boss_challange_slide_in_from_right);
		mBossChallengeLayoutInAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// The section starts INVISIBLE, so it must be made visible for the animation to
				// show anything.
				mSimpleChallengeSection.setVisibility(View.VISIBLE);
			}

			@Override public void onAnimationRepeat(Animation animation) {}
			@Override public void onAnimationEnd(Animation animation) {}
		});

		mBossChallengeOutAnimation = AnimationUtils.loadAnimation(context, R.anim.boss_challenge_fade_out);
		mBossChallengeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				// Hides the section for good once the fade finishes.
				mSimpleChallengeSection.setVisibility(View.INVISIBLE);
			}

			@Override public void onAnimationRepeat(Animation animation) {}
			@Override public void onAnimationStart(Animation animation) {}
		});

		mBossChallengeButtonInAnimation = AnimationUtils.loadAnimation(context, R.anim.boss_challange_slide_up);
		mBossChallengeButtonInAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				mFullChallengeButton.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The wiggle is skipped if the bar was hidden while the button slid in.
				if (!mIsHidden)
					mFullChallengeButton.startAnimation(mButtonWiggleAnimation);
			}

			@Override public void onAnimationRepeat(Animation animation) {}
		});

		mButtonWiggleAnimation = AnimationUtils.loadAnimation(context, R.anim.button_wiggle);
		mButtonWiggleAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationStart(Animation animation) {
				// Not cleared on end. It stays true until pauseChallengeButtonAnimation,
				// hideCurrentMode or disableChallenge (in full mode) resets it.
				mChallengeButtonIsAnimating = true;
			}
			@Override public void onAnimationRepeat(Animation animation) {}
			@Override public void onAnimationEnd(Animation animation) { }
		});
	}

    /**
     * A null listener is ignored, so a listener can be replaced but not removed.
     */
    public void setOnChallengeSelectedListener(OnChallengeSelectedListener listener) {
		if (listener != null) {
			mChallengeSelectedListener = listener;
		}
	}

	/**
	 * Prepares for a new region: the boss images reload on the next update and the challenge is
	 * withdrawn.
	 */
	public void bossDefeated() {
		mBossImagesParsed = false;
		mIsChallengeShowing = false;
		disableChallenge();
		update();
	}

	/**
	 * Needs mApp, so it cannot run in edit mode. When FileUtil.hasData(player) is false, nothing
	 * changes. The context must be an Activity for runOnUiThread.
	 */
	public void update() {
		RegisteredPlayer player = mApp.getCurrentPlayer();

		if (FileUtil.hasData(player)) {
			int currentPP = player.getPP();
			findCurrentRegion(currentPP);
			updateExperienceBar(currentPP);

			if (!mBossImagesParsed) {
				((Activity)getContext()).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						addBossImages();
						mBossImagesParsed = true;
					}
				});
			}
		}
	}

	/**
	 * Picks the first region in list order whose exit PP is at least the player's PP. For example,
	 * with exits 100, 250 and 500 and PP 120, the region with exit 250 is current and the one with
	 * exit 500 is next. If PP exceeds every exit, mCurrentRegion keeps its previous value
	 * (initially null).
	 */
	private Region findCurrentRegion(int currentPP) {
		List<Region> regions = mApp.getRegions();
		int regionAmount = regions.size();

		// Loop over the regions and check if the players PP matches any region
		for (int i=0; i < regionAmount; i++) {
			Region region = regions.get(i);
			if (region.getExitPP() < currentPP) {
				continue;
			}

			mCurrentRegion = regions.get(i);

			// When the current region is the last one, mNextRegion is left as it was.
			if (i != regionAmount-1) {
				mNextRegion = regions.get(i + 1);
			}
			break;
		}

		return mCurrentRegion;
	}

	private void updateExperienceBar(int currentPP) {
		if (mCurrentRegion != null) {
			// For example, with entry 100, exit 250 and PP 180, the bar gets max 150 and progress
			// 80.
			final int maxValue = mCurrentRegion.getExitPP() - mCurrentRegion.getEntryPP();
			final int progress = currentPP - mCurrentRegion.getEntryPP();

			post(new Runnable() {
				@Override
				public void run() {
					mFullProgressBar.setMax(maxValue);
					mFullProgressBar.setProgress(progress);

					mSimpleProgressBar.setMax(maxValue);
					mSimpleProgressBar.setProgress(progress);
				}
			});

			// While hidden, the challenge flags are untouched. The first update after showing a
			// mode applies any change.
			if (!mIsHidden) {
				// The reveal needs PP exactly equal to the exit. Withdrawal needs PP more than 5
				// below it: with exit 250 it happens at 244 or less, while 245 to 249 keep the
				// challenge.
				if (mCurrentRegion.getExitPP() == currentPP && !mIsChallengeShowing) {
					mIsChallengeShowing = true;
					enableChallenge();
				} else if (mCurrentRegion.getExitPP() - 5 > currentPP && mIsChallengeShowing) {
					mIsChallengeShowing = false;
					disableChallenge();
				}
			}
		}
	}

    private void enableChallenge() {
		post(new Runnable() {
			@Override
			public void run() {
				// If no mode is visible or the bar is flagged hidden, the reveal is deferred to
				// the next bounce-in end.
				if (isInFullMode() && !mIsHidden) {
					mFullChallengeButton.startAnimation(mBossChallengeButtonInAnimation);
				}
				else if (isInSimpleMode() && !mIsHidden) {
					mSimpleChallengeSection.startAnimation(mBossChallengeLayoutInAnimation);
				}
				else {
					Log.d(TAG, "Nothing is visible at the moment");
					mShouldShowChallenge = true;
				}
			}
		});
	}

	private void disableChallenge() {
		post(new Runnable() {
			@Override
			public void run() {
				// The wiggle is cleared only in full mode. Both controls are hidden either way,
				// and any pending reveal is cancelled.
				if (isInFullMode()) {
					mFullChallengeButton.clearAnimation();
					mChallengeButtonIsAnimating = false;
				}
				mFullChallengeButton.setVisibility(View.INVISIBLE);
				mSimpleChallengeSection.setVisibility(View.INVISIBLE);
				mShouldShowChallenge = false;
			}
		});
	}

    /**
     * Loads the current boss into the left image, and the next boss (the same URL twice) into the
     * right image and the simple-mode image. Each Picasso callback posts its visibility change. An
     * error resets mBossImagesParsed so a later update retries.
     */
    private void addBossImages() {
    	if (mCurrentRegion != null) {
    		String bossUrl = mBossBaseUrl + getContext().getString(R.string.image_request_boss_close_up_fmt, mCurrentRegion.getBossKey());

	    	Picasso
	    		.with(getContext())
	    		.load(Uri.parse(bossUrl))
	    		.into(mLeftBoss, new Callback() {
					@Override public void onSuccess() {
						post(new Runnable() {
							@Override
							public void run() {
								mLeftBoss.setVisibility(View.VISIBLE);
							}
						});
					}
					@Override public void onError() {
						post(new Runnable() {
							@Override
							public void run() {
								mLeftBoss.setVisibility(View.INVISIBLE);
								mBossImagesParsed = false;
							}
						});
					}
	    		});
	    	post(new Runnable() {
				@Override
				public void run() {
					mLeftBossName.setText(mCurrentRegion.getName());
				}
			});

	    	// In the last region the right image, next image and right name keep what they had.
	    	if (mNextRegion == null)
	    		return;
	    	String regionKey = mNextRegion.getBossKey();
	    	final String newRegionImage = mBossBaseUrl + getContext().getString(R.string.image_request_boss_close_up_fmt, regionKey);

	    	Picasso
    			.with(getContext())
    			.load(Uri.parse(newRegionImage))
    			.into(mNextBoss, new Callback() {
					@Override public void onSuccess() {
						post(new Runnable() {
							@Override
							public void run() {
								mNextBoss.setVisibility(View.VISIBLE);
							}
						});
					}
					@Override public void onError() {
						post(new Runnable() {
							@Override
							public void run() {
								mNextBoss.setVisibility(View.INVISIBLE);
								mBossImagesParsed = false;
							}
						});
					}
    			});

	    	Picasso
    			.with(getContext())
    			.load(Uri.parse(newRegionImage))
    			.into(mRightBoss, new Callback() {
    				@Override public void onSuccess() {
    					post(new Runnable() {
    						@Override
    						public void run() {
    							mRightBoss.setVisibility(View.VISIBLE);
							}
						});
					}
					@Override public void onError() {
						post(new Runnable() {
							@Override
							public void run() {
								mRightBoss.setVisibility(View.INVISIBLE);
								mBossImagesParsed = false;
							}
						});
					}
    			});
	    	post(new Runnable() {
				@Override
				public void run() {
					mRightBossName.setText(mNextRegion.getName());
				}
			});
    	}
    }

    /**
     * Reads real view visibility, so a view still running its bounce-out counts as shown.
     */
    public boolean isInFullMode() {
        return mFullMode.getVisibility() == View.VISIBLE;
    }

    public boolean isInSimpleMode() {
        return mSimpleMode.getVisibility() == View.VISIBLE;
    }

    public boolean isHidden() {
        return !(mFullMode.getVisibility() == View.VISIBLE || mSimpleMode.getVisibility() == View.VISIBLE);
    }

	/**
	 * Coming from hidden, update runs before the switch. The non-animated path runs it again
	 * afterwards, while the animated path relies on bounce-in's end to refresh.
	 */
	public void showFullMode (boolean shouldAnimate) {
		boolean shouldUpdate = mIsHidden;
		if (shouldUpdate) {
			update();
		}
		mFullMode.setVisibility(View.VISIBLE);
		mSimpleMode.setVisibility(View.GONE);
		mIsHidden = false;

		if (shouldAnimate) {
			if (mIsChallengeShowing) {
				mShouldShowChallenge = true;
			}
			mFullMode.startAnimation(mBounceInAnimation);
		} else if (shouldUpdate) {
			update();
		}
	}

    public void showSimpleMode(boolean shouldAnimate) {
    	boolean shouldUpdate = mIsHidden;
		if (shouldUpdate) {
			update();
		}
        mSimpleMode.setVisibility(View.VISIBLE);
        mFullMode.setVisibility(View.GONE);
        // The animated path consumes this at bounce-in's end. The non-animated path reveals the
        // section directly and leaves the flag set.
        mShouldShowChallenge = mIsChallengeShowing;
        mIsHidden = false;
		if (shouldAnimate) {
			mSimpleMode.startAnimation(mBounceInAnimation);
		} else {
			if (shouldUpdate) {
				update();
			}
			if (mIsChallengeShowing) {
				showSimpleChallengeSection();
			}
		}
    }

	/**
	 * mIsHidden is set before any animation starts so the bounce-out listener ends the sequence
	 * instead of switching modes.
	 */
	public void hideCurrentMode(boolean shouldAnimate) {
		mIsHidden = true;
		if (isInFullMode()) {
			mFullChallengeButton.clearAnimation();
			mChallengeButtonIsAnimating = false;
			mFullChallengeButton.setVisibility(View.INVISIBLE);
			if (shouldAnimate)
				mFullMode.startAnimation(mBounceOutAnimation);
			else
				mFullMode.setVisibility(View.GONE);
		} else {
			if (shouldAnimate)
				mSimpleMode.startAnimation(mBounceOutAnimation);
			else
				mSimpleMode.setVisibility(View.GONE);
		}
	}

	/**
	 * Ignored while hidden, and the listener is not stored then. When animated, the listener fires
	 * after the other mode's bounce-in. When not animated, it stays stored until a later bounce
	 * animation ends.
	 */
	public void switchMode(boolean shouldAnimate, OnAnimationEndedListener listener) {
    	if (!mIsHidden) {
    		mAnimationEndedListener = listener;
		    if (isInFullMode()) {
			    if (shouldAnimate)
			    	mFullMode.startAnimation(mBounceOutAnimation);
		    	else
			    	showSimpleMode(false);
		    } else {
			    if (shouldAnimate)
			    	mSimpleMode.startAnimation(mBounceOutAnimation);
		    	else
			    	showFullMode(false);
		    }
	    }
    }

    public void pauseChallengeButtonAnimation() {
        mFullChallengeButton.clearAnimation();
        mChallengeButtonIsAnimating = false;
    }

    /**
     * Restarts the wiggle only if the button is actually on screen and not already wiggling.
     */
    public void resumeChallengeButtonAnimation() {
        if (mFullChallengeButton.isShown() && !mChallengeButtonIsAnimating) {
            mFullChallengeButton.startAnimation(mButtonWiggleAnimation);
        }
    }

	/**
	 * Any change of region key is treated as the boss being beaten. Nothing happens while no
	 * current region or key is known.
	 */
	public void setCurrentRegion(String newRegionKey) {
		if (mCurrentRegion != null && mCurrentRegion.getKey() != null && !mCurrentRegion.getKey().equals(newRegionKey)) {
			bossDefeated();
		}
	}

}
