/*
 * Inflates real layouts and checks that RegistrationEditText, NavigationButtonView and
 * RegistrationPageView each put their XML attributes on the right inner view: hint text, input
 * type, badge, icon and page label. Each check compares against the resource or flag the layout
 * expects, so an attribute landing on the wrong field shows up as a mismatch. The last test builds
 * a RegistrationEditText in code with no attributes and checks its defaults, its validation
 * without an error resource, and repeated setEditable calls.
 */
package com.renbetro.android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.renbetro.android.R;
import com.renbetro.android.util.Enums.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The custom views read their attributes by position: each must land on the right one.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewAttributesTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    private View inflate(int layout) {
        // Inflates with a null parent, so root layout params are not applied; only child views are
        // inspected, so this does not matter here.
        return LayoutInflater.from(mContext).inflate(layout, null);
    }

    @Test
    public void registrationEditTextReadsHintAndInputKindFromItsOwnAttributes() {
        View page = inflate(R.layout.fragment_registration_page2);

        RegistrationEditText password = (RegistrationEditText) page.findViewById(R.id.text_password);
        TextView hint = (TextView) password.findViewById(R.id.text_hint);
        assertEquals(mContext.getString(R.string.hint_password), hint.getText().toString());
        int passwordType = ((EditText) password.findViewById(R.id.text_edit)).getInputType();
        // Masks with TYPE_MASK_VARIATION because the full input type also holds class bits, as in
        // TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD.
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, passwordType & InputType.TYPE_MASK_VARIATION);

        RegistrationEditText username = (RegistrationEditText) page.findViewById(R.id.text_username);
        int usernameType = ((EditText) username.findViewById(R.id.text_edit)).getInputType();
        // The username field must not pick up the password variation from the field next to it.
        assertFalse((usernameType & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_PASSWORD);

        View phonePage = inflate(R.layout.fragment_registration_page4);
        RegistrationEditText phone = (RegistrationEditText) phonePage.findViewById(R.id.text_phone);
        // The phone field is checked by its class bits, which TYPE_MASK_CLASS isolates from the
        // variation and flag bits.
        assertEquals(InputType.TYPE_CLASS_PHONE,
                ((EditText) phone.findViewById(R.id.text_edit)).getInputType() & InputType.TYPE_MASK_CLASS);
    }

    @Test
    public void navigationButtonsShowTheirIconAndOnlyTheEyetivityButtonABadge() {
        View bar = inflate(R.layout.view_navigation_bar);

        NavigationButtonView eyetivities = (NavigationButtonView) bar.findViewById(R.id.navigation_bar_eyetivities);
        eyetivities.updateNotificationText(3);
        TextView badge = (TextView) eyetivities.findViewById(R.id.text_notification);
        // A count of 3 must make the eyetivity badge visible with the text "3".
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("3", badge.getText().toString());

        NavigationButtonView games = (NavigationButtonView) bar.findViewById(R.id.navigation_bar_games);
        games.updateNotificationText(3);
        // The games button gets the same call but its badge must stay hidden. The "not VISIBLE"
        // check accepts both INVISIBLE and GONE.
        assertTrue(games.findViewById(R.id.text_notification).getVisibility() != View.VISIBLE);
        TextView icon = (TextView) games.findViewById(R.id.text_button_icon);
        // The icon label must hold exactly one character.
        assertEquals(1, icon.getText().length());
    }

    @Test
    public void registrationPageViewShowsItsTextAttribute() {
        View pager = inflate(R.layout.view_pager);
        RegistrationPageView page = (RegistrationPageView) pager.findViewById(R.id.page_3);
        TextView text = (TextView) page.findViewById(R.id.text);
        assertEquals(mContext.getString(R.string.label_page_3), text.getText().toString());
    }

    @Test
    public void registrationEditTextWithoutAttributesIsAPlainTextField() {
        RegistrationEditText field = new RegistrationEditText(mContext);
        EditText edit = (EditText) field.findViewById(R.id.text_edit);
        // With no attributes, the field defaults to plain text with sentence capitalization.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, edit.getInputType());

        // no error resource: a rejecting listener gives Invalid
        field.setOnValidationListener(text -> Status.Invalid);
        // With a listener that always rejects and no error string set, validate must return
        // Invalid even when given null.
        assertEquals(Status.Invalid, field.validate(null));

        // made read-only twice, then editable again
        field.setEditable(false);
        // The second false must leave the field able to recover, so that setEditable(true)
        // afterwards restores a key listener and typing works again.
        field.setEditable(false);
        field.setEditable(true);
        assertNotNull(edit.getKeyListener());
    }
}
