/*
 * Robolectric tests of the registration form that InitialActivity opens for a result when no
 * credentials are stored. form() launches InitialActivity, checks that it asked for
 * RegistrationActivity, and builds that activity from the same intent, keeping initial, asked and
 * r for the other helpers. submit() fills the fields and sends the form one of three ways, and
 * goesOn() hands the result back to initial. The tests cover stored credentials, field errors, the
 * dialog after a refused sign-in, the skip counter in the "settings" preferences, and cancelling
 * with back. form() must run before field, submit or goesOn, because those read the fields it
 * sets.
 */
package com.calravel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.calravel.activity.*;
import com.calravel.model.rbm.Credentials;
import com.calravel.pra.registration.Registration;
import com.calravel.pra.registration.app.RegistrationActivity;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    Activity initial;
    IntentForResult asked;
    RegistrationActivity r;

    /**
     * Runs both before and after every test, so each test starts with no stored credentials and
     * station id 0, and leaves none behind.
     */
    @Before
    @After
    public void newUser() {
        Host.close();
        Host.start();
        App.getSettings().storeCreds(null);
        App.getSettings().setStationId(0);
    }

    RegistrationActivity form() {
        // With no credentials stored, InitialActivity is expected to start registration for a
        // result.
        initial = Robolectric.buildActivity(InitialActivity.class).setup().get();
        asked = shadowOf(initial).getNextStartedActivityForResult();
        assertEquals(RegistrationActivity.class.getName(), asked.intent.getComponent().getClassName());
        // The form is built from the exact intent that was asked for, so its result can later be
        // delivered back through asked.
        return r = Robolectric.buildActivity(RegistrationActivity.class, asked.intent).setup().get();
    }

    TextView field(int id, String text) {
        TextView v = r.findViewById(id);
        v.setText(text);
        return v;
    }

    /** Submits by button (0), IME Done (1) or Enter (2); the result once finished, else null. */
    Integer submit(String email, String password, int how) {
        // how = 0 clicks the login button, 1 sends IME_ACTION_DONE to the password field, and any
        // other value sends an Enter key-down.
        field(R.id.email, email);
        TextView pw = field(R.id.password, password);
        if (how == 0) r.findViewById(R.id.login).performClick();
        else if (how == 1) pw.onEditorAction(EditorInfo.IME_ACTION_DONE);
        else pw.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // Only a form that is finishing within 3000 ms yields its result code; a form that stays
        // open, as after a validation error, yields null.
        return Host.until(r::isFinishing, 3000) ? shadowOf(r).getResultCode() : null;
    }

    void goesOn() {
        // Whatever code r finished with, OK or CANCELED, initial is expected to move on to
        // AddStationActivity.
        shadowOf(initial).receiveResult(asked.intent, shadowOf(r).getResultCode(), null);
        assertEquals(AddStationActivity.class.getName(),
                shadowOf(initial).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    static String skips() {
        // Reads the raw stored string, which is null while nothing has been skipped.
        return App.ctx().getSharedPreferences("settings", 0).getString("registration.skipCount", null);
    }

    @Test
    public void formRegistersThenLogsInStoringCredentials() {
        form();
        // On a first run the skip button is shown and Google login is hidden.
        assertEquals(View.VISIBLE, r.findViewById(R.id.skip).getVisibility());
        assertEquals(View.GONE, r.findViewById(R.id.login_with_google).getVisibility());
        field(R.id.first_name, "Ann");
        // The password is typed as " secret " but stored as "secret", so the surrounding spaces
        // are trimmed.
        assertEquals((Integer) RESULT_OK, submit("ann.t8@example.com", " secret ", 0));
        Credentials c = App.getSettings().restoreCreds();
        assertEquals("ann.t8@example.com/secret", c.username + "/" + c.password);
        goesOn();

        // A stored non-email username ("guest") still gets the form, and submitting by Enter
        // replaces it with the email account.
        App.getSettings().storeCreds(new Credentials("guest", "x"));
        form();
        assertEquals((Integer) RESULT_OK, submit("ann.t8@example.com", "secret", 2));
        assertEquals("ann.t8@example.com", App.getSettings().restoreCreds().username);
    }

    @Test
    public void wrongEmailOrPasswordShowsItsError() {
        form();
        // "ann@example" has no dot in its domain, so the form stays open with the email error.
        assertNull(submit("ann@example", "secret", 0));
        assertEquals(r.getString(R.string.registration__error_invalid_email), ((TextView) r.findViewById(R.id.email)).getError().toString());
        // A password of spaces only counts as empty.
        assertNull(submit("ann@example.com", "  ", 1));
        assertEquals(r.getString(R.string.registration__error_empty_password), ((TextView) r.findViewById(R.id.password)).getError().toString());
        assertNull(App.getSettings().restoreCreds());
    }

    @Test
    public void refusedSignInOffersResetPage() {
        form();
        // The first submit creates the account; wiping the credentials makes InitialActivity show
        // the form again.
        assertEquals((Integer) RESULT_OK, submit("bob.t8@example.com", "first", 0));
        App.getSettings().storeCreds(null);
        form();
        // The same email with another password leaves the form open and shows a dialog naming that
        // email.
        assertNull(submit("bob.t8@example.com", "other", 1));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(Host.texts(d.getWindow().getDecorView()).toString().contains("bob.t8@example.com"));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // One-element array so the lambda can hand back the ACTION_VIEW intent it found.
        Intent[] page = {null};
        assertTrue(Host.until(() -> (page[0] = shadowOf(r).getNextStartedActivity()) != null
                && Intent.ACTION_VIEW.equals(page[0].getAction()), 2000));
        assertTrue(page[0].getDataString().endsWith("/user/reset_request"));
        assertNull(App.getSettings().restoreCreds());
    }

    @Test
    public void skipCountsAndGoesOn() {
        // Skipping finishes with RESULT_OK and writes the counter as "1".
        form().findViewById(R.id.skip).performClick();
        assertEquals(RESULT_OK, shadowOf(r).getResultCode());
        assertEquals("1", skips());
        goesOn();
    }

    @Test
    public void backCancels() {
        // Back finishes with RESULT_CANCELED, yet goesOn still expects AddStationActivity next.
        form().onBackPressed();
        assertTrue(r.isFinishing());
        assertEquals(RESULT_CANCELED, shadowOf(r).getResultCode());
        goesOn();
    }

    @Test
    public void formNeededRules() {
        Registration.Model m = App.ctx().model().registration();
        for (String ok : new String[]{"a@b.co", "first.last@mail.example.org", "tag+x@b.co", "x_y-z@host-1.io"}) assertTrue(ok, m.isValidEmail(ok));
        for (String bad : new String[]{"", "a@b", "a@b.c", "a b@c.com", "@b.com", "a@.com", "a@b.com.", "a.b+c@d.com"}) assertFalse(bad, m.isValidEmail(bad));
        assertNotNull(m.getRegistrationFormConfig());
        // A username that isn't email-shaped still gets a form config; an email username gets
        // null.
        App.getSettings().storeCreds(new Credentials("listener", "x"));
        assertNotNull(m.getRegistrationFormConfig());
        App.getSettings().storeCreds(new Credentials("ann@example.com", "x"));
        assertNull(m.getRegistrationFormConfig());
        App.getSettings().storeCreds(null);
        // countSkip runs after each check, so the checks see 0 to 4 earlier skips: configs for 0,
        // 1 and 2, then null. Five calls leave the counter at "3", so it stops growing at 3.
        for (int i = 0; i < 5; i++, m.countSkip()) {
            assertEquals(i < 3, m.getRegistrationFormConfig() != null);
        }
        assertEquals("3", skips());
    }
}
