/*
 * Fragment for the fourth registration page, which collects street, zip code, city, country, phone
 * country code and phone number into the application's RegisterPlayerRequest. The player stores
 * the country as an alpha-2 id and the phone country code as a number, with -1 for none. The views
 * show a country name and a code with a leading plus sign, so refresh, validate and onStatus
 * convert between the two forms through SupportedCountries. Country and code are chosen in
 * separate picker activities. onActivityResult stores what they return and sets a flag that makes
 * the next refresh return without reloading the views.
 */
package com.renbetro.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renbetro.android.RenbeTroApplication;
import com.renbetro.android.R;
import com.renbetro.android.activity.CountryActivity;
import com.renbetro.android.activity.CountryCodeActivity;
import com.renbetro.android.activity.TermsActivity;
import com.renbetro.android.data.Country;
import com.renbetro.android.data.RegisterPlayerRequest;
import com.renbetro.android.data.SupportedCountries;
import com.renbetro.android.util.Enums;
import com.renbetro.android.view.RegistrationEditText;
import com.renbetro.android.view.RegistrationPageView;
import com.renbetro.android.view.RegistrationPagerView;

import se.altevel.androidutil.util.FileUtil;

/** Registration, page 4: Street, zip code, city, country, phone. */
public class RegistrationPage4Fragment extends AbstractRegistrationPageFragment implements RegistrationEditText.OnStatusListener {
    /** Request code. */
    private final static int REQUEST_CODE_COUNTRY = 1;
    /** Request code. */
    private final static int REQUEST_CODE_COUNTRY_CODE = 2;
    private RegistrationEditText mStreetView;
    private RegistrationEditText mZipView;
    private RegistrationEditText mCityView;
    private RegistrationEditText mCountryView;
    private RegistrationEditText mCountryCodeView;
    private RegistrationEditText mPhoneView;
    private View mUserTermsButton;
    /**
     * Set when a picker result is handled and cleared by the next refresh call, which then returns
     * early instead of reloading the views from the player.
     */
    private boolean mSkipRefresh;

    /** Returns a instance of RegistrationPage4Fragment. */
    public static RegistrationPage4Fragment getFragment(RegistrationPageView page, RegistrationPagerView pager) {
        // The page and pager must be set here, because onStatus and onActivityResult call getPage
        // and getPager to update the page status and the pager state.
        RegistrationPage4Fragment fragment = new RegistrationPage4Fragment();
        fragment.setPage(page);
        fragment.setPager(pager);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    }
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Inflate the Fragment view
        View view = inflater.inflate(R.layout.fragment_registration_page4, container, false);

        // Set up views
        mStreetView = (RegistrationEditText)view.findViewById(R.id.text_street);
        mZipView = (RegistrationEditText)view.findViewById(R.id.text_zip);
        mCityView = (RegistrationEditText)view.findViewById(R.id.text_city);
        mCountryView = (RegistrationEditText)view.findViewById(R.id.text_country);
        // The country cannot be typed; CountryActivity chooses it, and the choice comes back
        // through onActivityResult under REQUEST_CODE_COUNTRY.
        mCountryView.setEditable(false);
        mCountryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(CountryActivity.getIntent(getActivity().getBaseContext()), REQUEST_CODE_COUNTRY);
            }
        });
        mCountryCodeView = (RegistrationEditText)view.findViewById(R.id.text_country_code);
        // The phone country code also comes only from a picker; CountryCodeActivity returns a
        // country id, and onActivityResult takes the numeric code from that country.
        mCountryCodeView.setEditable(false);
        mCountryCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(CountryCodeActivity.getIntent(getActivity().getBaseContext()), REQUEST_CODE_COUNTRY_CODE);
            }
        });

        mPhoneView = (RegistrationEditText)view.findViewById(R.id.text_phone);

        // Show user terms
        mUserTermsButton = view.findViewById(R.id.btn_terms);
        // This only opens the terms screen; nothing in this fragment records that the terms were
        // opened.
        mUserTermsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(TermsActivity.getIntent(getActivity().getBaseContext(), true));
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set status listeners
        mStreetView.setOnStatusListener(this);
        mZipView.setOnStatusListener(this);
        mCityView.setOnStatusListener(this);
        mCountryView.setOnStatusListener(this);
        mCountryCodeView.setOnStatusListener(this);
        mPhoneView.setOnStatusListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Remove status listeners
        mStreetView.setOnStatusListener(null);
        mZipView.setOnStatusListener(null);
        mCityView.setOnStatusListener(null);
        mCountryView.setOnStatusListener(null);
        mCountryCodeView.setOnStatusListener(null);
        mPhoneView.setOnStatusListener(null);
    }

    @Override
    public void refresh() {

        // Either condition clears the skip flag, so a refresh that arrives while the fragment is
        // not added also uses up the skip.
        if (!isAdded() || mSkipRefresh) {
            mSkipRefresh = false;
            return;
        }

        // Get player data
        RegisterPlayerRequest player = ((RenbeTroApplication)getActivity().getApplication()).getPlayer();
        RegisterPlayerRequest.Validation validation = player.getValidation();
        RenbeTroApplication app = (RenbeTroApplication)getActivity().getApplication();
        SupportedCountries countries = app.getSupportedCountries();

        // Set values
        mStreetView.setText(player.getStreet(), false);
        mZipView.setText(player.getZipCode(), false);
        mCityView.setText(player.getCity(), false);

        Country country = null;
        String countryId = player.getCountryId();
        // The stored alpha-2 id is mapped back to a display name; an empty id, or one that
        // SupportedCountries does not return a country for, leaves the field blank.
        if (FileUtil.hasData(countryId)) {
            country = countries.getCountryById(countryId);
        }
        if (country != null) {
            mCountryView.setText(country.getName(), false);
        } else {
            mCountryView.setText("", false);
        }

        int phoneCountryCode = player.getPhoneCountryCode();
        // -1 means no code is set; any other value is shown with a plus sign, so 46 appears as
        // +46.
        if (phoneCountryCode != -1) {
            mCountryCodeView.setText("+" + phoneCountryCode, false);
        } else {
            mCountryCodeView.setText("", false);
        }

        mPhoneView.setText(player.getPhone(), false);

        // Set error status manually
        if (validation.getStreetValidation() == Enums.Status.Invalid) {
            mStreetView.validate(null);
        }
        if (validation.getZipCodeValidation() == Enums.Status.Invalid) {
            mZipView.validate(null);
        }
        if (validation.getCityValidation() == Enums.Status.Invalid) {
            mCityView.validate(null);
        }
        if (validation.getCountryValidation() == Enums.Status.Invalid) {
            mCountryView.validate(null);
        }
        if (validation.getPhoneCountryCodeValidation() == Enums.Status.Invalid) {
            mCountryCodeView.validate(null);
        }
        if (validation.getPhoneValidation() == Enums.Status.Invalid) {
            mPhoneView.validate(null);
        }
    }

    @Override
    public Enums.Status validate() {
        // Get player data
        RegisterPlayerRequest player = ((RenbeTroApplication)getActivity().getApplication()).getPlayer();
        RegisterPlayerRequest.Validation validation = player.getValidation();
        RenbeTroApplication app = (RenbeTroApplication)getActivity().getApplication();
        SupportedCountries countries = app.getSupportedCountries();

        // Set values
        player.setStreet(mStreetView.getText().toString());
        player.setZipCode(mZipView.getText().toString());
        player.setCity(mCityView.getText().toString());

        String countryName = mCountryView.getText().toString();
        // The displayed name is mapped back to its alpha-2 id; when no country matches the name,
        // the player's country id is set to null.
        Country country = countries.getCountryByName(countryName);
        if (country != null) {
            player.setCountryId(country.getAlpha2());
        } else {
            player.setCountryId(null);
        }

        String countryCode = mCountryCodeView.getText().toString();
        // The field text, including its leading plus sign, is passed as is to getCountryByCode;
        // when no country matches, -1 is stored.
        Country phoneCountry = countries.getCountryByCode(countryCode);
        if (phoneCountry != null) {
            player.setPhoneCountryCode(phoneCountry.getCountryCode());
        } else {
            player.setPhoneCountryCode(-1);
        }

        player.setPhone(mPhoneView.getText().toString());

        // Data ok?
        Enums.Status status = Enums.Status.Valid;
        // All six fields are validated even after a failure, so every error is shown and stored;
        // one field that is not Valid makes the page Invalid.
        Enums.Status streetStatus = mStreetView.validate(null);
        validation.setStreetValidation(streetStatus);
        if (streetStatus != Enums.Status.Valid) {
            status = Enums.Status.Invalid;
        }
        Enums.Status zipStatus = mZipView.validate(null);
        validation.setZipCodeValidation(zipStatus);
        if (zipStatus != Enums.Status.Valid) {
            status = Enums.Status.Invalid;
        }
        Enums.Status cityStatus = mCityView.validate(null);
        validation.setCityValidation(cityStatus);
        if (cityStatus != Enums.Status.Valid) {
            status = Enums.Status.Invalid;
        }
        Enums.Status countryStatus = mCountryView.validate(null);
        validation.setCountryValidation(countryStatus);
        if (countryStatus != Enums.Status.Valid) {
            status = Enums.Status.Invalid;
        }
        Enums.Status phoneCountryCodeStatus = mCountryCodeView.validate(null);
        validation.setPhoneCountryCodeValidation(phoneCountryCodeStatus);
        if (phoneCountryCodeStatus != Enums.Status.Valid) {
            status = Enums.Status.Invalid;
        }
        Enums.Status phoneStatus = mPhoneView.validate(null);
        validation.setPhoneValidation(phoneStatus);
        if (phoneStatus != Enums.Status.Valid) {
            status = Enums.Status.Invalid;
        }
        return status;
    }

    @Override
    public Enums.Status isValid() {
        // Checks the six fields without writing to the player or its stored validation; onStatus
        // and onActivityResult use it to set the page status.
        Enums.Status status = Enums.Status.Valid;
        if (mStreetView.isValid() != Enums.Status.Valid) {
            status = Enums.Status.Invalid;
        }
        if (mZipView.isValid() != Enums.Status.Valid) {
            status = Enums.Status.Invalid;
        }
        if (mCityView.isValid() != Enums.Status.Valid) {
            status = Enums.Status.Invalid;
        }
        if (mCountryView.isValid() != Enums.Status.Valid) {
            status = Enums.Status.Invalid;
        }
        if (mCountryCodeView.isValid() != Enums.Status.Valid) {
            status = Enums.Status.Invalid;
        }
        if (mPhoneView.isValid() != Enums.Status.Valid) {
            status = Enums.Status.Invalid;
        }
        return status;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK change nothing here; super is still called at the end.
        if (resultCode == Activity.RESULT_OK) {
            RegisterPlayerRequest player = ((RenbeTroApplication)getActivity().getApplication()).getPlayer();
            RegisterPlayerRequest.Validation validation = player.getValidation();
            if (requestCode == REQUEST_CODE_COUNTRY) {
                // The flag is set before the returned id is checked, so the next refresh is
                // skipped even when the id is empty or unknown.
                mSkipRefresh = true;
                String countryId = data.getStringExtra("country_id");
                // An empty or missing id leaves the country field and the player unchanged.
                if (FileUtil.hasData(countryId)) {
                    RenbeTroApplication app = (RenbeTroApplication)getActivity().getApplication();
                    SupportedCountries countries = app.getSupportedCountries();
                    Country country = countries.getCountryById(countryId);
                    if (country != null) {
                        // Field, player and stored status are updated together here. Status
                        // listeners are removed in onPause and only re-attached in onResume, which
                        // runs after this call, so the page and the pager are updated below.
                        mCountryView.setText(country.getName());
                        player.setCountryId(countryId);
                        Enums.Status countryStatus = mCountryView.validate(null);
                        validation.setCountryValidation(countryStatus);
                    }
                }
            } else if (requestCode == REQUEST_CODE_COUNTRY_CODE) {
                mSkipRefresh = true;
                // The code picker also returns a country id, which goes straight to
                // getCountryById; when no country matches, the field and the player stay
                // unchanged.
                String countryId = data.getStringExtra("country_id");
                RenbeTroApplication app = (RenbeTroApplication)getActivity().getApplication();
                SupportedCountries countries = app.getSupportedCountries();
                Country country = countries.getCountryById(countryId);
                if (country != null) {
                    // The player gets the numeric code while the field shows it with a plus sign,
                    // the same form that refresh produces.
                    mCountryCodeView.setText("+" + country.getCountryCode());
                    player.setPhoneCountryCode(country.getCountryCode());
                    Enums.Status countryCodeStatus = mCountryCodeView.validate(null);
                    validation.setPhoneCountryCodeValidation(countryCodeStatus);
                }
            }
            // Runs for both request codes whenever the result is OK, even when no country was
            // found, so the page and pager reflect the current fields.
            getPage().setStatus(isValid());
            getPager().updateState();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStatus(RegistrationEditText textView, Enums.Status status) {

        // Get player data
        RegisterPlayerRequest player = ((RenbeTroApplication)getActivity().getApplication()).getPlayer();
        RegisterPlayerRequest.Validation validation = player.getValidation();

        // Each view copies its own value into the player along with the reported status. Country
        // and code are converted from their displayed text the same way validate does it, storing
        // null or -1 when nothing matches.
        if (textView == mStreetView) {
            player.setStreet(mStreetView.getText().toString());
            validation.setStreetValidation(status);
        } else if (textView == mZipView) {
            player.setZipCode(mZipView.getText().toString());
            validation.setZipCodeValidation(status);
        } else if (textView == mCityView) {
            player.setCity(mCityView.getText().toString());
            validation.setCityValidation(status);
        } else if (textView == mCountryView) {
            RenbeTroApplication app = (RenbeTroApplication)getActivity().getApplication();
            SupportedCountries countries = app.getSupportedCountries();
            String countryName = mCountryView.getText().toString();
            Country country = countries.getCountryByName(countryName);
            if (country != null) {
                player.setCountryId(country.getAlpha2());
            } else {
                player.setCountryId(null);
            }
            validation.setCountryValidation(status);
        } else if (textView == mCountryCodeView) {
            RenbeTroApplication app = (RenbeTroApplication)getActivity().getApplication();
            SupportedCountries countries = app.getSupportedCountries();
            String countryCode = mCountryCodeView.getText().toString();
            Country phoneCountry = countries.getCountryByCode(countryCode);
            if (phoneCountry != null) {
                player.setPhoneCountryCode(phoneCountry.getCountryCode());
            } else {
                player.setPhoneCountryCode(-1);
            }
            validation.setPhoneCountryCodeValidation(status);
        } else if (textView == mPhoneView) {
            player.setPhone(mPhoneView.getText().toString());
            validation.setPhoneValidation(status);
        }

        // Update status of page
        getPage().setStatus(isValid());
        getPager().updateState();
    }

}
