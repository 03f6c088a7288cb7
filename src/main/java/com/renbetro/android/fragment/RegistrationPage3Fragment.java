/*
 * Fragment for the third registration page, which collects first name, last name, gender and birth
 * date into the RegisterPlayerRequest held by the application. refresh copies the stored player
 * values and stored validation results into the views. validate copies the view values back into
 * the player, validates every field and records each result, while isValid only checks the views.
 * While the fragment is resumed, each field's status callback writes that field into the player
 * and then updates the page status and the pager state. Gender changes are written to the player
 * as soon as they happen.
 */
package com.renbetro.android.fragment;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import com.renbetro.android.RenbeTroApplication;
import com.renbetro.android.R;
import com.renbetro.android.data.RegisterPlayerRequest;
import com.renbetro.android.util.Enums;
import com.renbetro.android.view.GenderCheckbox;
import com.renbetro.android.view.RegistrationEditText;
import com.renbetro.android.view.RegistrationPageView;
import com.renbetro.android.view.RegistrationPagerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import se.altevel.androidutil.util.FileUtil;

/** Registration, page 3: First name, last name, sex, date of birth. */
public class RegistrationPage3Fragment extends AbstractRegistrationPageFragment implements RegistrationEditText.OnStatusListener {
    /**
     * The picker and its callback both use this pattern, so the yyyy-MM-dd text stored in the date
     * field parses back with it and the picker reopens on the stored date.
     */
    private static SimpleDateFormat BIRTH_DATE = new SimpleDateFormat("yyyy-MM-dd");
    private RegistrationEditText mFirstNameView;
    private RegistrationEditText mLastNameView;
    private RegistrationEditText mDateOfBirthView;
    private GenderCheckbox mGenderView;

    /** Returns a instance of RegistrationPage3Fragment. */
    public static RegistrationPage3Fragment getFragment(RegistrationPageView page, RegistrationPagerView pager) {
        // The page and pager must be set before use, because onStatus calls getPage and getPager
        // to update the page status and the pager state.
        RegistrationPage3Fragment fragment = new RegistrationPage3Fragment();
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
        View view = inflater.inflate(R.layout.fragment_registration_page3, container, false);

        // Set up views
        mFirstNameView = (RegistrationEditText)view.findViewById(R.id.text_first_name);
        mLastNameView = (RegistrationEditText)view.findViewById(R.id.text_last_name);

        mDateOfBirthView = (RegistrationEditText)view.findViewById(R.id.text_date_of_birth);
        // The birth date is never typed; the only way to set it is the date picker opened by the
        // click listener below.
        mDateOfBirthView.setEditable(false);
        mDateOfBirthView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Get initial date
                Calendar cal = Calendar.getInstance();
                String oldDate = mDateOfBirthView.getText();
                // A stored value opens the picker on that date, and if it fails to parse the
                // calendar stays at the current date. An empty field opens the picker 18 years
                // back: for a current year Y it starts at year Y minus 18 with today's month and
                // day.
                if (FileUtil.hasData(oldDate)) {
                    try {
                        cal.setTime(BIRTH_DATE.parse(oldDate));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                } else {
                    cal.add(Calendar.YEAR, -18);
                }
                int year = cal.get(Calendar.YEAR);
                // Calendar.MONTH is zero-based, as DatePickerDialog expects and returns, so no
                // adjustment is made either way; the third month is 2 here and formats as 03
                // below.
                int month = cal.get(Calendar.MONTH);
                int day = cal.get(Calendar.DAY_OF_MONTH);

                // Display date picker
                DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        // Only year, month and day are replaced on the reused calendar, and the
                        // pattern formats only those three fields.
                        cal.set(Calendar.YEAR, year);
                        cal.set(Calendar.MONTH, month);
                        cal.set(Calendar.DAY_OF_MONTH, day);
                        String date = BIRTH_DATE.format(cal.getTime());
                        mDateOfBirthView.setText(date);
                    }

                }, year, month, day);
                dialog.show();

            }

        });

        mGenderView = (GenderCheckbox)view.findViewById(R.id.checkbox_sex);
        mGenderView.setOnGenderChangedListener(new GenderCheckbox.OnGenderChangedListener() {

            @Override
            public void onGenderChanged(Enums.Gender gender) {
                // Gender is stored immediately rather than through onStatus, and it has no
                // validation entry, so it plays no part in the page status.
                RegisterPlayerRequest player = ((RenbeTroApplication)getActivity().getApplication()).getPlayer();
                player.setGender(gender.getName());
            }

        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set status listeners
        mFirstNameView.setOnStatusListener(this);
        mLastNameView.setOnStatusListener(this);
        mDateOfBirthView.setOnStatusListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Remove status listeners
        mFirstNameView.setOnStatusListener(null);
        mLastNameView.setOnStatusListener(null);
        mDateOfBirthView.setOnStatusListener(null);
    }

    @Override
    public void refresh() {
        // An unattached fragment has no activity to reach the application's player through, so
        // nothing is loaded.
        if (!isAdded()) return;

        // Get player data
        RegisterPlayerRequest player = ((RenbeTroApplication)getActivity().getApplication()).getPlayer();
        RegisterPlayerRequest.Validation validation = player.getValidation();

        // Set values
        mFirstNameView.setText(player.getFirstName(), false);
        mLastNameView.setText(player.getLastName(), false);
        mDateOfBirthView.setText(player.getBirthDay(), false);
        Enums.Gender gender = Enums.Gender.get(player.getGender());
        // When the stored gender maps to no Enums.Gender value, the checkbox shows Male; validate
        // applies the same default.
        if (gender == null) {
            gender = Enums.Gender.Male;
        }
        mGenderView.setGender(gender, false);

        // Set error status manually
        if (validation.getFirstNameValidation() == Enums.Status.Invalid) {
            // Only fields stored as Invalid are re-validated, so the views show their errors
            // again; the other fields keep what was set above.
            mFirstNameView.validate(null);
        }
        if (validation.getLastNameValidation() == Enums.Status.Invalid) {
            mLastNameView.validate(null);
        }
        if (validation.getBirthdayValidation() == Enums.Status.Invalid) {
            mDateOfBirthView.validate(null);
        }
    }

    @Override
    public Enums.Status validate() {
        RegisterPlayerRequest player = ((RenbeTroApplication)getActivity().getApplication()).getPlayer();
        RegisterPlayerRequest.Validation validation = player.getValidation();

        // Set data
        player.setFirstName(mFirstNameView.getText().toString());
        player.setLastName(mLastNameView.getText().toString());
        player.setBirthDay(mDateOfBirthView.getText().toString());
        Enums.Gender gender = mGenderView.getGender();
        if (gender == null) {
            gender = Enums.Gender.Male;
        }
        player.setGender(gender.getName());

        // Data ok?
        Enums.Status status = Enums.Status.Valid;
        // The fields are validated in turn without stopping at the first failure, so every field
        // shows its error and stores its result. The page is Invalid if any one of the three is
        // not Valid.
        Enums.Status firstNameStatus = mFirstNameView.validate(null);
        validation.setFirstNameValidation(firstNameStatus);
        if (firstNameStatus != Enums.Status.Valid) {
            status = Enums.Status.Invalid;
        }
        Enums.Status lastNameStatus = mLastNameView.validate(null);
        validation.setLastNameValidation(lastNameStatus);
        if (lastNameStatus != Enums.Status.Valid) {
            status = Enums.Status.Invalid;
        }
        Enums.Status birthdayStatus = mDateOfBirthView.validate(null);
        validation.setBirthdayValidation(birthdayStatus);
        if (birthdayStatus != Enums.Status.Valid) {
            status = Enums.Status.Invalid;
        }
        return status;
    }

    @Override
    public Enums.Status isValid() {
        // Checks the same three fields as validate but leaves the player and its stored validation
        // untouched; onStatus uses it to set the page status.
        Enums.Status status = Enums.Status.Valid;
        if (mFirstNameView.isValid() != Enums.Status.Valid) {
            status = Enums.Status.Invalid;
        }
        if (mLastNameView.isValid() != Enums.Status.Valid) {
            status = Enums.Status.Invalid;
        }
        if (mDateOfBirthView.isValid() != Enums.Status.Valid) {
            status = Enums.Status.Invalid;
        }
        return status;
    }

    @Override
    public void onStatus(RegistrationEditText textView, Enums.Status status) {

        // Get player data
        RegisterPlayerRequest player = ((RenbeTroApplication)getActivity().getApplication()).getPlayer();
        RegisterPlayerRequest.Validation validation = player.getValidation();

        // Get proper data
        if (textView == mFirstNameView) {
            // Only the view that reported is copied into the player together with its status; a
            // callback from any other view stores nothing but still updates the page status below.
            player.setFirstName(mFirstNameView.getText().toString());
            validation.setFirstNameValidation(status);
        } else if (textView == mLastNameView) {
            player.setLastName(mLastNameView.getText().toString());
            validation.setLastNameValidation(status);
        } else if (textView == mDateOfBirthView) {
            player.setBirthDay(mDateOfBirthView.getText().toString());
            validation.setBirthdayValidation(status);
        }

        // Update status of page
        getPage().setStatus(isValid());
        // The page status is recomputed from all three fields, not taken from the single reported
        // status, before the pager updates its state.
        getPager().updateState();
    }

}
