package com.renbetro.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renbetro.android.R;
import com.renbetro.android.RenbeTroApplication;
import com.renbetro.android.RenbeTroSettings;
import com.renbetro.android.data.RegisterPlayerRequest;
import com.renbetro.android.data.RegisteredPlayer;
import com.renbetro.android.util.Enums.Status;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RegistrationActivityTest {

    RenbeTroApplication mApp;

    @Before
    public void setUp() throws Exception {
        StandInServer.start().reset();
        mApp = (RenbeTroApplication) RuntimeEnvironment.getApplication();
        Thread catalogue = new Thread(mApp::initiate);
        catalogue.start();
        catalogue.join();
    }

    @Test
    public void registersThroughAllPagesWithThePickersAndLogsIn() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.registration_bar_registration).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(RegistrationActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<RegistrationActivity> controller = Robolectric.buildActivity(RegistrationActivity.class, intent).setup();
        RegistrationActivity activity = controller.get();
        View register = activity.findViewById(R.id.btn_register);
        fillPagesUpToPhone(activity, "newplayer", "new@example.com");

        // The pickers fill the last two fields while the page is paused; the code completes it.
        pick(controller, R.id.text_country, CountryActivity.class, "Sweden");
        assertEquals("Sweden", text(activity, R.id.text_country));
        assertFalse(register.isEnabled());
        pick(controller, R.id.text_country_code, CountryCodeActivity.class, "+46 Sweden");
        assertEquals("+46", text(activity, R.id.text_country_code));
        assertEquals(46, mApp.getPlayer().getPhoneCountryCode());
        assertTrue(register.isEnabled());

        register.performClick();
        waitFor(activity::isFinishing);
        assertEquals("newplayer", mApp.getCurrentPlayer().getUsername());
        assertEquals("newplayer", new RenbeTroSettings(mApp).getUserName());
        assertTrue(logged("GoogleAnalytics", "registration_submitted"));
    }

    @Test
    public void pagesRejectBadInputLocallyAndATakenUsernameRemotely() {
        registerDirectly("taken", "taken@example.com");
        RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        RegisterPlayerRequest.Validation validation = mApp.getPlayer().getValidation();

        activity.findViewById(R.id.page_2).performClick();
        edit(activity, R.id.text_username).requestFocus();
        type(activity, R.id.text_username, "taken");
        edit(activity, R.id.text_email).requestFocus();
        waitFor(() -> error(activity, R.id.text_username) != null);
        assertEquals(activity.getString(R.string.error_username_taken), error(activity, R.id.text_username));
        assertEquals(Status.Invalid, validation.getUsernameValidation());

        type(activity, R.id.text_email, "no-at-sign");
        type(activity, R.id.text_password, "secret1");
        type(activity, R.id.text_password_repeat, "secret2");
        activity.findViewById(R.id.page_3).performClick();
        assertEquals(Status.Invalid, validation.getEmailValidation());
        assertEquals(Status.Valid, validation.getPasswordValidation());
        assertEquals(Status.Invalid, validation.getPasswordConfirmationValidation());

        activity.findViewById(R.id.page_4).performClick();
        assertEquals(Status.Invalid, validation.getFirstNameValidation());
        assertEquals(Status.Invalid, validation.getBirthdayValidation());

        type(activity, R.id.text_zip, "1");
        activity.findViewById(R.id.page_2).performClick();
        assertEquals(Status.Invalid, validation.getZipCodeValidation());
        assertEquals(Status.Invalid, validation.getCountryValidation());
        assertFalse(activity.findViewById(R.id.btn_register).isEnabled());

        // Back on page 2 the entries are still there, with their errors.
        assertEquals("no-at-sign", text(activity, R.id.text_email));
        assertEquals(activity.getString(R.string.error_password_repeat), error(activity, R.id.text_password_repeat));
        assertNull(error(activity, R.id.text_password));
    }

    @Test
    public void aServerErrorIsShownAndThePagesStayFilled() {
        registerDirectly("first", "same@example.com");
        ActivityController<RegistrationActivity> controller = Robolectric.buildActivity(RegistrationActivity.class).setup();
        RegistrationActivity activity = controller.get();
        fillPagesUpToPhone(activity, "second", "same@example.com");
        pick(controller, R.id.text_country, CountryActivity.class, "Sweden");
        pick(controller, R.id.text_country_code, CountryCodeActivity.class, "+46");

        activity.findViewById(R.id.btn_register).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Username or e-mail is already taken", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertNull(mApp.getCurrentPlayer());
        assertEquals("Main street 1", text(activity, R.id.text_street));
        activity.findViewById(R.id.page_2).performClick();
        assertEquals("second", text(activity, R.id.text_username));
    }

    @Test
    public void termsButtonShowsTheTermsPage() throws Exception {
        RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        activity.findViewById(R.id.page_4).performClick();
        activity.findViewById(R.id.btn_terms).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();

        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class, intent).setup().get();
        assertEquals("file:///android_asset/websites/terms.html", shadowOf(terms.mWebView).getLastLoadedUrl());
        mApp.getAssets().open("websites/terms.html").close();
    }

    void fillPagesUpToPhone(RegistrationActivity activity, String username, String email) {
        activity.findViewById(R.id.page_2).performClick();
        type(activity, R.id.text_username, username);
        type(activity, R.id.text_email, email);
        type(activity, R.id.text_password, "secret1");
        type(activity, R.id.text_password_repeat, "secret1");

        activity.findViewById(R.id.page_3).performClick();
        type(activity, R.id.text_first_name, "Ada");
        type(activity, R.id.text_last_name, "Lovelace");
        edit(activity, R.id.text_date_of_birth).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(1990, 4, 17);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1990-05-17", text(activity, R.id.text_date_of_birth));

        activity.findViewById(R.id.page_4).performClick();
        type(activity, R.id.text_street, "Main street 1");
        type(activity, R.id.text_zip, "11122");
        type(activity, R.id.text_city, "Stockholm");
        type(activity, R.id.text_phone, "701234567");
    }

    /** Taps a picker field, picks the row showing rowText, and hands the result back. */
    static void pick(ActivityController<RegistrationActivity> controller, int fieldId, Class<? extends Activity> picker, String rowText) {
        RegistrationActivity activity = controller.get();
        edit(activity, fieldId).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        controller.pause();
        Activity list = Robolectric.buildActivity(picker, request.intent).setup().get();
        shadowOf((ListView) list.findViewById(R.id.list_countries)).clickFirstItemContainingText(rowText);
        assertTrue(list.isFinishing());
        shadowOf(activity).receiveResult(request.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        controller.resume();
    }

    void registerDirectly(String username, String email) {
        RegisterPlayerRequest player = new RegisterPlayerRequest();
        player.setUsername(username);
        player.setEmail(email);
        player.setPassword("secret1");
        boolean[] done = new boolean[1];
        mApp.getServerCommunication().postPlayerRegistration(player, new Callback<RegisteredPlayer>() {
            @Override
            public void success(RegisteredPlayer registeredPlayer, Response response) {
                done[0] = true;
            }

            @Override
            public void failure(RetrofitError error) {
                fail(error.getMessage());
            }
        });
        waitFor(() -> done[0]);
    }

    static EditText edit(Activity activity, int id) {
        return (EditText) activity.findViewById(id).findViewById(R.id.text_edit);
    }

    static void type(Activity activity, int id, String text) {
        edit(activity, id).setText(text);
    }

    static String text(Activity activity, int id) {
        return edit(activity, id).getText().toString();
    }

    static String error(Activity activity, int id) {
        TextView error = (TextView) activity.findViewById(id).findViewById(R.id.text_error);
        return error.getVisibility() == View.VISIBLE ? error.getText().toString() : null;
    }

    static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
