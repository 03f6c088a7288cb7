/*
 * Base for the registration wizard's page fragments: it holds the page view and pager view that a
 * caller injects through the setters, and it re-runs the subclass's refresh each time the fragment
 * resumes. Subclasses supply refresh, validate and isValid, each reporting an Enums.Status.
 */
package com.renbetro.android.fragment;

import android.support.v4.app.Fragment;

import com.renbetro.android.data.RegisterPlayerRequest;
import com.renbetro.android.util.Enums;
import com.renbetro.android.view.RegistrationPageView;
import com.renbetro.android.view.RegistrationPagerView;

public abstract class AbstractRegistrationPageFragment extends Fragment {
	
	private RegistrationPageView mPage;
	private RegistrationPagerView mPager;
	private RegisterPlayerRequest mPlayer;
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Runs after super.onResume, so the page's widgets are redrawn from current data every
		// time the fragment becomes visible again.
		refresh();
	}
	
	public void setPage(RegistrationPageView page)
	{
		mPage = page;
	}
	
	public RegistrationPageView getPage()
	{
		return mPage;
	}
	
	public void setPager(RegistrationPagerView pager)
	{
		mPager = pager;
	}
	
	public RegistrationPagerView getPager()
	{
		return mPager;
	}
	
	public abstract void refresh();
	
	public abstract Enums.Status validate();
	
	public abstract Enums.Status isValid();
}
