/*
 * Second registration page, with username, email, password and repeated-password fields. Its data
 * lives in the application-wide RegisterPlayerRequest and that request's Validation. onStatus
 * copies each field's text and status into them as the field reports changes, then pushes the
 * combined page status to the page view and asks the pager to update. validate copies all four
 * fields, re-validates each one and records the results. refresh writes stored values back into
 * the fields and re-checks only the ones recorded as Invalid. The status listener is attached in
 * onResume and detached in onPause, so only a resumed page receives field callbacks.
 */
package com.renbetro.android.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import com.renbetro.android.RenbeTroApplication;
import com.renbetro.android.R;
import com.renbetro.android.activity.RegistrationActivity;
import com.renbetro.android.data.RegisterPlayerRequest;
import com.renbetro.android.util.Enums;
import com.renbetro.android.view.RegistrationEditText;
import com.renbetro.android.view.RegistrationPageView;
import com.renbetro.android.view.RegistrationPagerView;

public class RegistrationPage2Fragment extends AbstractRegistrationPageFragment implements RegistrationEditText.OnStatusListener {
	
	private static final String TAG = RegistrationPage2Fragment.class.getName();
	
	private RegistrationEditText mUsernameView;
	private RegistrationEditText mEmailView;
	private RegistrationEditText mPasswordView;
	private RegistrationEditText mPasswordRepeatView;
	
	public static RegistrationPage2Fragment getFragment(RegistrationPageView page, RegistrationPagerView pagerView)
	{
		RegistrationPage2Fragment fragment = new RegistrationPage2Fragment();
		fragment.setPage(page);
		fragment.setPager(pagerView);
		return fragment;
	}
	
	public RegistrationPage2Fragment()
	{
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
    	View view = inflater.inflate(R.layout.fragment_registration_page2, container, false);
    	mUsernameView = (RegistrationEditText)view.findViewById(R.id.text_username);
    	mEmailView = (RegistrationEditText)view.findViewById(R.id.text_email);
    	mPasswordView = (RegistrationEditText)view.findViewById(R.id.text_password);
    	mPasswordRepeatView = (RegistrationEditText)view.findViewById(R.id.text_password_repeat);
    	// The repeat field is valid only when it exactly equals the password field's current text;
    	// an empty pair counts as matching.
    	mPasswordRepeatView.setOnValidationListener(new RegistrationEditText.OnValidationListener() {

			@Override
			public Enums.Status onValidate(String value)
			{
				return value.equals(mPasswordView.getText().toString()) ? Enums.Status.Valid : Enums.Status.Invalid;
			}
    		
    	});
    	// Pressing Done on the last field moves the activity to page index 2.
    	mPasswordRepeatView.setNextAction(EditorInfo.IME_ACTION_DONE, new Runnable(){

			@Override
			public void run()
			{
				((RegistrationActivity)getActivity()).setPage(2);
			}
    		
    	});
    	
        return view;
    }
 
    @Override
    public void onResume()
    {
    	// super.onResume calls refresh before this fragment is registered as the fields' status
    	// listener.
    	super.onResume();
    	
    	mUsernameView.setOnStatusListener(this);
    	mEmailView.setOnStatusListener(this);
    	mPasswordView.setOnStatusListener(this);
    	mPasswordRepeatView.setOnStatusListener(this);
    }
    
    
    @Override
    public void onPause()
    {
    	super.onPause();
    	
    	// Detached so field callbacks cannot reach a paused fragment whose getActivity() may no
    	// longer be usable.
    	mUsernameView.setOnStatusListener(null);
    	mEmailView.setOnStatusListener(null);
    	mPasswordView.setOnStatusListener(null);
    	mPasswordRepeatView.setOnStatusListener(null);
    }
    
	@Override
	public void refresh()
	{
		if (isAdded())
		{
			RegisterPlayerRequest player = ((RenbeTroApplication)getActivity().getApplication()).getPlayer();
			
			RegisterPlayerRequest.Validation validation = player.getValidation();
			
			// Restores all four fields from the shared request so input survives leaving and
			// returning to the page.
			mUsernameView.setText(player.getUsername(), false);
			mEmailView.setText(player.getEmail(), false);
			mPasswordView.setText(player.getPassword(), false);
			mPasswordRepeatView.setText(player.getPasswordConfirmation(), false);
			
			// Only fields previously recorded as Invalid are re-checked; fields recorded with any
			// other status are not validated here.
			if (validation.getUsernameValidation() == Enums.Status.Invalid)
			{
				mUsernameView.validate(null);
			}
			
			if (validation.getEmailValidation() == Enums.Status.Invalid)
			{
				mEmailView.validate(null);
			}
			
			if (validation.getPasswordValidation() == Enums.Status.Invalid)
			{
				mPasswordView.validate(null);
			}
			
			if (validation.getPasswordConfirmationValidation() == Enums.Status.Invalid)
			{
				mPasswordRepeatView.validate(null);
			}
		}
	}


	@Override
	public Enums.Status validate()
	{
		// Unlike refresh, this has no isAdded check, so it needs the fragment to be attached.
		RegisterPlayerRequest player = ((RenbeTroApplication)getActivity().getApplication()).getPlayer();
		RegisterPlayerRequest.Validation validation = player.getValidation();
		
		// Text is saved to the player before validation, so even invalid input is kept.
		player.setUsername(mUsernameView.getText().toString());
		player.setEmail(mEmailView.getText().toString());
		player.setPassword(mPasswordView.getText().toString());
		player.setPasswordConfirmation(mPasswordRepeatView.getText().toString());
		// Starts as Valid and becomes Invalid if any field fails. No check returns early, so all
		// four fields are validated and have their status recorded.
		Enums.Status status = Enums.Status.Valid;
		
		Enums.Status usernameStatus = mUsernameView.validate(null);
		validation.setUsernameValidation(usernameStatus);
		if (usernameStatus != Enums.Status.Valid)
		{
			status = Enums.Status.Invalid;
		}
		
		Enums.Status emailStatus = mEmailView.validate(null);
		validation.setEmailValidation(emailStatus);
		if (emailStatus != Enums.Status.Valid)
		{
			status = Enums.Status.Invalid;
		}
			
		Enums.Status passwordStatus = mPasswordView.validate(null);
		validation.setPasswordValidation(passwordStatus);
		if (passwordStatus != Enums.Status.Valid)
		{
			status = Enums.Status.Invalid;
		}
			
		Enums.Status passwordConfirmationStatus = mPasswordRepeatView.validate(null);
		validation.setPasswordConfirmationValidation(passwordConfirmationStatus);
		if (passwordConfirmationStatus != Enums.Status.Valid)
		{
			status = Enums.Status.Invalid;
		}
		
		return status;
	}


	@Override
	public Enums.Status isValid()
	{
		// Queries each field's isValid instead of re-validating, and changes nothing on the
		// player; it returns Invalid if any field is not Valid.
		Enums.Status status = Enums.Status.Valid;
		if (mUsernameView.isValid() != Enums.Status.Valid)
		{
			status = Enums.Status.Invalid;
		}
		if (mEmailView.isValid() != Enums.Status.Valid)
		{
			status = Enums.Status.Invalid;
		}
		if (mPasswordView.isValid() != Enums.Status.Valid)
		{
			status = Enums.Status.Invalid;
		}
		if(mPasswordRepeatView.isValid() != Enums.Status.Valid)
		{
			status = Enums.Status.Invalid;
		}
		
		return status;
	}

	@Override
	public void onStatus(RegistrationEditText textView, Enums.Status status)
	{
		// Which field changed is found by reference; only that field's text and status are copied.
		RegisterPlayerRequest player = ((RenbeTroApplication)getActivity().getApplication()).getPlayer();
		RegisterPlayerRequest.Validation validation = player.getValidation();
		
		if (textView == mUsernameView)
		{
			player.setUsername(mUsernameView.getText().toString());
			validation.setUsernameValidation(status);
		}
		else if (textView == mEmailView)
		{
			player.setEmail(mEmailView.getText().toString());
			validation.setEmailValidation(status);
		}
		else if (textView == mPasswordView)
		{
			player.setPassword(mPasswordView.getText().toString());
			validation.setPasswordValidation(status);
		}
		else if (textView == mPasswordRepeatView)
		{
			player.setPasswordConfirmation(mPasswordRepeatView.getText().toString());
			validation.setPasswordConfirmationValidation(status);
		}
		
		// The whole page's status is recomputed from all four fields, not just the one that
		// changed, before the pager is told to update.
		getPage().setStatus(isValid());
		getPager().updateState();
	}

}
