/*
 * Tab bar for a four-step registration form: four RegistrationPageView tabs, a register button and
 * one cached fragment per tab index. A tab click or setPage(int) selects a tab after first
 * validating the page being left, then tells the OnPageChangeListener. Validating a page asks that
 * page's fragment for its status, refreshes the register button from the application's player data
 * and colours the tab. getFragment and validate share the same cached fragment fields, so each
 * page keeps a single fragment however it is first reached.
 */
package com.renbetro.android.view;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.renbetro.android.RenbeTroApplication;
import com.renbetro.android.R;
import com.renbetro.android.activity.RegistrationActivity;
import com.renbetro.android.data.RegisterPlayerRequest;
import com.renbetro.android.fragment.AbstractRegistrationPageFragment;
import com.renbetro.android.fragment.RegistrationPage1Fragment;
import com.renbetro.android.fragment.RegistrationPage2Fragment;
import com.renbetro.android.fragment.RegistrationPage3Fragment;
import com.renbetro.android.fragment.RegistrationPage4Fragment;
import com.renbetro.android.util.Enums.Status;

public class RegistrationPagerView extends LinearLayout implements View.OnClickListener {

    /**
     * These values are the tab indices, the positions in mPages and the cases in the fragment
     * switches.
     */
    private static final int PAGE_1 = 0;
    private static final int PAGE_2 = 1;
    private static final int PAGE_3 = 2;
    private static final int PAGE_4 = 3;
    private static final String TAG = RegistrationPagerView.class.getName();
	
	private RegistrationPageView[] mPages;
	/**
	 * -1 means no tab selected yet, so the first setPage validates nothing.
	 */
	private int mCurrentIndex = -1;
	
    private OnPageChangeListener mPageChangeListener;
    private Button mBtnRegister;

    private OnClickListener mRegisterListener;

    private RenbeTroApplication mApp;

    private AbstractRegistrationPageFragment mFragmentPage1;
    private AbstractRegistrationPageFragment mFragmentPage2;
    private AbstractRegistrationPageFragment mFragmentPage3;
    private AbstractRegistrationPageFragment mFragmentPage4;
    private RegistrationActivity mActivity;

    public RegistrationPagerView(Context context) {
		super(context);
		init(context);
	}

	public RegistrationPagerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public RegistrationPagerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	    init(context);
	}

	private void init(Context context) {
	    inflate(context, R.layout.view_pager, this);

		RegistrationPageView page1 = (RegistrationPageView) findViewById(R.id.page_1);
        // Each tab gets its index and this view as click listener, so onClick receives the tapped
        // tab.
        page1.init(PAGE_1, this);
		RegistrationPageView page2 = (RegistrationPageView) findViewById(R.id.page_2);
        page2.init(PAGE_2, this);
		RegistrationPageView page3 = (RegistrationPageView) findViewById(R.id.page_3);
        page3.init(PAGE_3, this);
		RegistrationPageView page4 = (RegistrationPageView) findViewById(R.id.page_4);
        page4.init(PAGE_4, this);

        mApp = (RenbeTroApplication) getContext().getApplicationContext();

        mPages = new RegistrationPageView[] {
			page1,
			page2,
			page3,
			page4
		};

        mBtnRegister = (Button) findViewById(R.id.btn_register);
        // The button stays disabled until updateState finds the player valid.
        mBtnRegister.setEnabled(false);
        mBtnRegister.setOnClickListener(new OnClickListener() {
            @Override

            public void onClick(final View v) {
                if (mRegisterListener != null) {
                    mRegisterListener.onClick(v);
                }
            }
        });
	}
	
    public void setRegisterListener(OnClickListener listener) {
        mRegisterListener = listener;
    }
    
	/**
	 * Setting the listener also selects page 1, so it receives an onPageChanged at once; a later
	 * call does nothing if page 1 is still current.
	 */
	public void setPageChangedListener(OnPageChangeListener listener) {
		mPageChangeListener = listener;
        setPage(mPages[PAGE_1]);
    }

    /**
     * index must be 0 to 3, the length of mPages.
     */
    public void setPage(int index) {
        RegistrationPageView tab = mPages[index];
        setPage(tab);
    }
    
    private void setPage(RegistrationPageView tab) {

	    // Re-selecting the current tab does nothing: no validation and no callback.
	    if (tab.getIndex() != mCurrentIndex) {

		    // The page being left is validated before mCurrentIndex moves; e.g. on page 0 tapping
		    // page 2 validates page 0, sets the index to 2, selects tab 2 and reports it.
		    if (mCurrentIndex >= 0) {
                validate(mPages[mCurrentIndex]);
            }

            mCurrentIndex = tab.getIndex();

			for (RegistrationPageView page : mPages) {
				page.setSelected(page == tab);
			}

			if (mPageChangeListener != null) {
			    mPageChangeListener.onPageChanged(tab);
			}
		}
	}

	@Override
	public void onClick(View view) {
		if (view instanceof RegistrationPageView) {
			RegistrationPageView tab = (RegistrationPageView) view;
			setPage(tab);
		}
	}

    /**
     * Returns the cached fragment for the tab, creating it on first use; an unknown index is
     * logged and yields null.
     */
    private AbstractRegistrationPageFragment createFragment(RegistrationPageView tab) {
        int index = tab.getIndex();
        AbstractRegistrationPageFragment fragment = null;
        switch (index) {
            case PAGE_1:
                if (mFragmentPage1 == null) {
                    mFragmentPage1 = RegistrationPage1Fragment.getFragment(tab, this);
                }
                fragment = mFragmentPage1;
                break;
            case PAGE_2:
                if (mFragmentPage2 == null) {
                    mFragmentPage2 = RegistrationPage2Fragment.getFragment(tab, this);
                }
                fragment = mFragmentPage2;
                break;
            case PAGE_3:
                if (mFragmentPage3 == null) {
                    mFragmentPage3 = RegistrationPage3Fragment.getFragment(tab, this);
                }
                fragment = mFragmentPage3;
                break;
            case PAGE_4:
                if (mFragmentPage4 == null) {
                    mFragmentPage4 = RegistrationPage4Fragment.getFragment(tab, this);
                }
                fragment = mFragmentPage4;
                break;
            default:
                Log.e(TAG, "onCreateFragment() unknown page: " + index);
                break;
        }
        return fragment;
    }

    /**
     * Creates the fragment if the page was never shown, so a page can be validated without being
     * opened; an unknown index keeps Unknown.
     */
    public void validate(RegistrationPageView pageView) {
        
        int index = pageView.getIndex();
        Status status = Status.Unknown;
        switch (index) {
            case PAGE_1:
                if (mFragmentPage1 == null) {
                    mFragmentPage1 = RegistrationPage1Fragment.getFragment(pageView, this);
                }
                status = mFragmentPage1.validate();
                break;
            case PAGE_2:
                if (mFragmentPage2 == null) {
                    mFragmentPage2 = RegistrationPage2Fragment.getFragment(pageView, this);
                }
                status = mFragmentPage2.validate();
                break;
            case PAGE_3:
                if (mFragmentPage3 == null) {
                    mFragmentPage3 = RegistrationPage3Fragment.getFragment(pageView, this);
                }
                status = mFragmentPage3.validate();
                break;
            case PAGE_4:
                if (mFragmentPage4 == null) {
                    mFragmentPage4 = RegistrationPage4Fragment.getFragment(pageView, this);
                }
                status = mFragmentPage4.validate();
                break;
            default:
                Log.e(TAG, "onValidate() unknown page: " + index);
                break;
        }
        
        // The register button is refreshed before the tab is coloured with this page's status.
        updateState();
        
        // Update view
        pageView.setStatus(status);
    }
    
    /**
     * The button is enabled exactly when the application's player reports a valid validation,
     * independent of the tabs' own statuses.
     */
    public void updateState() {
        RegisterPlayerRequest player = mApp.getPlayer();
        boolean isReadyToRegister = true;
        if(!player.getValidation().isValid()){
            isReadyToRegister= false;
        }
        mBtnRegister.setEnabled(isReadyToRegister);
    }

    public int getPageCount() {
        return mPages.length;
    }

    /**
     * index must be 0 to 3; returns the same cached fragment that validate uses.
     */
    public Fragment getFragment(int index) {
        return createFragment(mPages[index]);
    }

    public void setActivity(RegistrationActivity activity) {
        mActivity = activity;
    }

    public RegistrationActivity getActivity(){
        return mActivity;
    }
    
	/**
	 * Called after the selection changes, with the newly selected tab.
	 */
	public interface OnPageChangeListener {
		void onPageChanged(RegistrationPageView pageView);
	}
}
