/*
 * A form field view that wraps an inflated EditText with a hint label and an error label, and
 * checks its text against an optional regex, an optional validation listener and, when a
 * remote-validation attribute is present, the server. XML attributes read in init pick the input
 * type, the hint and the two error string resources. Losing focus runs validate, which either
 * shows the local error or starts the asynchronous server check. The server result is kept in
 * mIsRemoteInvalid, which isValid honours until the next text change clears it. While a status
 * listener is set, each edit refreshes the labels and reports the current status, and the hint,
 * error and edit views forward their clicks to the listener given to setOnClickListener.
 */
package com.renbetro.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renbetro.android.RenbeTroApplication;
import com.renbetro.android.R;
import com.renbetro.android.data.ValidationResponse;
import com.renbetro.android.util.Enums.Status;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import se.altevel.androidutil.util.FileUtil;

public class RegistrationEditText extends LinearLayout {

    private static final String TAG = RegistrationEditText.class.getName();

    /**
     * Outside click listener; because setOnClickListener is overridden it is never registered on
     * the layout itself, and the inner views call it with this view as the source.
     */
    private View.OnClickListener mOnClickListener;

    /**
     * Extra check that isValid consults only after the remote flag and the regex pass; the Status
     * it returns replaces Valid.
     */
    public interface OnValidationListener {
		
        public Status onValidate(String text);
	}
	
	/**
	 * Receives the status on each text change (while set via setOnStatusListener) and, through
	 * validate's argument, when the server rejects the value.
	 */
	public interface OnStatusListener {

        public void onStatus(RegistrationEditText ret, Status status);
	}
	
	private EditText mEditText;
	private TextView mHintView;
	private TextView mErrorView;
	/**
	 * Regex the whole text must match, as String.matches requires; null skips the regex check.
	 */
	private String mLocalValidation;
	/**
	 * Only whether this is non-null decides if the server is asked; the request itself sends the
	 * field text.
	 */
	private String mRemoteValidation;
	/**
	 * String resource ids for the local and remote error texts; getResourceId yields 0 when the
	 * attribute is absent, and setError(int) then shows nothing.
	 */
	private int mLocalError;
	private int mRemoteError;
	private String mHint;
	private OnValidationListener mListener;
	private OnStatusListener mStatusListener;
	/**
	 * True after the server rejected the value; cleared by every edit and at the start of each
	 * remote check, and makes isValid return Invalid.
	 */
	private boolean mIsRemoteInvalid;
    private boolean mEditable;

    private RenbeTroApplication mApp;

    private TextWatcher mTextWatcher;

    private View.OnClickListener mOnErrorViewClickListener;

    public RegistrationEditText(Context context) {
		super(context);
		init(context, null);
	}

	public RegistrationEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}
	
	public RegistrationEditText(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(final Context context, AttributeSet attributeSet) {
        // Inflates the child layout into this view; every findViewById below depends on it having
        // run first.
        inflate(context, R.layout.view_registration_edit_text,this);
        mApp = (RenbeTroApplication) context.getApplicationContext();

        mEditable = true;
		// Without attributes all three flags stay false, so the field ends up as plain text with
		// sentence capitalisation.
		boolean isPassword = false;
		boolean isPhone = false;
		boolean isEmail = false;
		
		if (attributeSet != null) {
	        TypedArray a = getContext().obtainStyledAttributes(attributeSet, R.styleable.RegistrationEditText);
	        mLocalValidation = a.getString(R.styleable.RegistrationEditText_localRegex);
	        mRemoteValidation = a.getString(R.styleable.RegistrationEditText_remoteValidation);
	        mLocalError = a.getResourceId(R.styleable.RegistrationEditText_localError, 0);
	        mRemoteError = a.getResourceId(R.styleable.RegistrationEditText_remoteError, 0);
	        mHint = a.getString(R.styleable.RegistrationEditText_hint);
	        isPassword = a.getBoolean(R.styleable.RegistrationEditText_password, false);
	        isPhone = a.getBoolean(R.styleable.RegistrationEditText_phone, false);
	        isEmail = a.getBoolean(R.styleable.RegistrationEditText_email, false);
	        a.recycle();
		}
		
		// In the layout editor's preview none of the child views are looked up or wired, so the
		// view fields stay null there.
		if (!isInEditMode()) {
            mHintView = (TextView) findViewById(R.id.text_hint);
	        mHintView.setText(mHint);
	        // INVISIBLE rather than GONE keeps the label's space, so showing or hiding it does not
	        // shift the layout.
	        mHintView.setVisibility(FileUtil.hasData(mHint) ? View.VISIBLE
	                : View.INVISIBLE);
            mHintView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (mOnClickListener != null) {
                        mOnClickListener.onClick(RegistrationEditText.this);
                    }
                }
            });

            // Tapping the error label clears both labels and, only when the field is editable,
            // focuses the EditText and asks for the soft keyboard before forwarding the click.
            mOnErrorViewClickListener = new OnClickListener() {

                @Override
                public void onClick(View view) {
                    mErrorView.setVisibility(View.INVISIBLE);
                    mHintView.setVisibility(View.INVISIBLE);
                    if (mEditable) {
                        mEditText.requestFocus();
                        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
                    }
                    if (mOnClickListener != null) {
                        mOnClickListener.onClick(RegistrationEditText.this);
                    }
                }
            };

	        mErrorView = (TextView) findViewById(R.id.text_error);
	        mErrorView.setVisibility(View.INVISIBLE);
            mErrorView.setOnClickListener(mOnErrorViewClickListener);

			mEditText = (EditText) findViewById(R.id.text_edit);
			// The order sets precedence: password beats phone, which beats email; a field marked
			// both password and email gets the password input type.
			if (isPassword) {
	            mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			} else if (isPhone) {
	            mEditText.setInputType(InputType.TYPE_CLASS_PHONE);
	        } else if (isEmail) {
			    mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			} else {
				mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
			}
	
			// Default behaviour is to go to next field
			setNextAction(EditorInfo.IME_ACTION_NEXT, null);
			
			mEditText.setOnFocusChangeListener(new OnFocusChangeListener() {

				@Override
				public void onFocusChange(View view, boolean focus) {
			        // Leaving the field validates it and reports server rejections to the status
			        // listener; gaining focus hides both labels so typing starts on a clear field.
			        if (!focus) {
			            validate(mStatusListener);
			        } else {
			            mErrorView.setVisibility(View.INVISIBLE);
			            mHintView.setVisibility(View.INVISIBLE);
			        }
				}
			});

            mTextWatcher = new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence string, int start,
                                          int before, int count) {
                    // Any edit drops an earlier server rejection, so it never sticks to text the
                    // server has not seen.
                    mIsRemoteInvalid = false;
                    // Label updates and the status report happen only while a status listener is
                    // set; without one the labels keep their state during typing.
                    if (mStatusListener != null) {
                        if (FileUtil.hasData(mHint)
                                && !FileUtil.hasData(string.toString())) {
                            mHintView.setVisibility(View.VISIBLE);
                        } else {
                            mHintView.setVisibility(View.INVISIBLE);
                        }
                        mErrorView.setVisibility(View.INVISIBLE);

                        // The remote flag was just cleared, so this status reflects only the regex
                        // and the validation listener; the server is asked again only on focus
                        // loss.
                        Status status = isValid();
                        mStatusListener.onStatus(RegistrationEditText.this, status);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence string, int start,
                                              int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            };
            mEditText.addTextChangedListener(mTextWatcher);
            mEditText.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (mOnClickListener != null) {
                        mOnClickListener.onClick(RegistrationEditText.this);
                    }
                }
            });
		}
	}

	public void setOnValidationListener(OnValidationListener listener) {
		mListener = listener;
	}
    
    public void setOnStatusListener(OnStatusListener listener) {
        mStatusListener = listener;
    }

    /**
     * Stores the listener instead of passing it to the superclass; clicks reach it only through
     * the hint, error and edit views.
     */
    @Override
    public void setOnClickListener(View.OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }

    /**
     * A non-null nextAction installs a listener that consumes only the matching action: with
     * IME_ACTION_DONE, pressing Done runs it and returns true, any other action returns false for
     * default handling. A null nextAction leaves a listener from an earlier call in place.
     */
    public void setNextAction(final int editorInfo, final Runnable nextAction) {
        mEditText.setImeOptions(editorInfo);
        if (nextAction != null) {
            mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
    
                @Override
                public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                    if (actionId == editorInfo) {
                        nextAction.run();
                        return true;
                    }
                    return false;
                }
            });
        }
    }
    
	/**
	 * Null becomes an empty string; the text watcher still fires, so the remote flag is cleared
	 * and a set status listener gets a report. The hint shows only when a hint exists and the text
	 * is empty, and any error is hidden.
	 */
	public void setText(String text) {
		if (text != null) {
			mEditText.setText(text);
		} else {
			mEditText.setText("");
		}
		mHintView.setVisibility(FileUtil.hasData(mHint)
				&& !FileUtil.hasData(text) ? View.VISIBLE : View.INVISIBLE);
		mErrorView.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * With validateField false the watcher is detached around setText, so the remote flag survives
	 * and no status is reported for this change.
	 */
	public void setText(String text, boolean validateField) {
        if (!validateField) {
            mEditText.removeTextChangedListener(mTextWatcher);
        }
        if (text != null) {
            mEditText.setText(text);
        } else {
            mEditText.setText("");
        }
        if (!validateField) {
            // Re-attaching here is required; skipping it would leave the field silent for all
            // later edits.
            mEditText.addTextChangedListener(mTextWatcher);
        }
        mHintView.setVisibility(FileUtil.hasData(mHint)
                && !FileUtil.hasData(text) ? View.VISIBLE : View.INVISIBLE);
        mErrorView.setVisibility(View.INVISIBLE);
    }
	
	public String getText() {
		return mEditText.getText().toString();
	}
	
	/**
	 * Returns the local status only. A local failure shows the local error and never contacts the
	 * server; a local pass hides the error and starts the asynchronous remote check, whose
	 * rejection may later reach the listener although Valid was already returned.
	 */
	public Status validate(OnStatusListener listener) {
		Status status = isValid();
		if (status != Status.Valid) {
			setError(mLocalError);
		} else {
			mErrorView.setVisibility(View.INVISIBLE);
			validateRemote(listener);
		}
		return status;
	}

	public Status isValid() {
        String string = mEditText.getText().toString();
		// Example: with regex "\d{4}" the text "12a4" fails matches and gives Invalid, while
		// "1234" passes; a true mIsRemoteInvalid yields Invalid before the regex is tried.
		Status status = mIsRemoteInvalid || (mLocalValidation != null && !string.matches(mLocalValidation)) ?
		        Status.Invalid : Status.Valid;
		if (status == Status.Valid && mListener != null) {
			status = mListener.onValidate(string);
		}
		return status;
	}
	
	private void validateRemote(final OnStatusListener listener) {
		// Cleared before the request, so if the request fails the flag stays false and an old
		// rejection no longer blocks the field.
		mIsRemoteInvalid = false;
		
		if (mRemoteValidation != null) {
            String.format(mRemoteValidation, mEditText.getText().toString());

            String value = mEditText.getText().toString();

            mApp.getServerCommunication().getValidation(value,new retrofit.Callback<ValidationResponse>() {
                        @Override
                        public void success(ValidationResponse validationResponse, Response response) {
                            // A non-zero error code counts as rejection.
                            mIsRemoteInvalid = validationResponse.getErrorCode() != 0;

                            final Status status = mIsRemoteInvalid ? Status.Invalid
                                    : Status.Valid;
                            // Only a rejection is acted on; an accepted value changes no label and
                            // does not call the listener. post queues the error display and
                            // callback on the view's message queue.
                            if (status != Status.Valid) {
                                post(new Runnable() {
                                    @Override
                                    public void run() {
                                        setError(mRemoteError);
                                        if (listener != null) {
                                            listener.onStatus(RegistrationEditText.this, status);
                                        }
                                    }
                                });
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            // A failed request is only logged, leaving the field as local
                            // validation left it.
                            Log.e(TAG,"Error: "+error.getMessage());
                        }
                    }
            );
		}
	}

	/**
	 * Shows the error label and hides the hint, so only one of the two is visible at a time.
	 */
	private void setError(int text) {
		// A field without an error resource (id 0) shows no error text.
		if (text == 0) {
			return;
		}
		mErrorView.setText(text);
		mErrorView.setVisibility(View.VISIBLE);
		mHintView.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Shows a literal message the same way, with no check for an empty value.
	 */
	private void setError(String text) {
		mErrorView.setText(text);
        mErrorView.setVisibility(View.VISIBLE);
        mHintView.setVisibility(View.INVISIBLE);
	}

    /**
     * The EditText's tag holds the original KeyListener while the field is read-only and is
     * restored when it becomes editable again, so the tag must not be used for anything else.
     * Calling this with true before any false leaves the key listener as it is, and a repeated false
     * keeps the listener stored by the first.
     */
    public void setEditable(boolean editable) {

        // The flag also decides whether tapping the error label focuses the field and opens the
        // keyboard.
        mEditable = editable;
        KeyListener oldKeyListener = ((KeyListener)mEditText.getTag());
        if (oldKeyListener != null && editable) {
            mEditText.setKeyListener(oldKeyListener);
        } else if (!editable && mEditText.getKeyListener() != null) {
            mEditText.setTag(mEditText.getKeyListener());
            mEditText.setKeyListener(null);
        }
    }
}
