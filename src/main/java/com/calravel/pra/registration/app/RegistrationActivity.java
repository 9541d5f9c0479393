/*
 * Hosts the registration screen as the passive view of a presenter: onCreate inflates the form,
 * wires the submit and skip listeners and asks the presenter to initialize, after which the
 * presenter calls displayForm to show the form or goSuccess to close with RESULT_OK. A submit from
 * the login button, the Enter key or the keyboard Done action records the typed email and hands
 * control to the presenter, which reads the fields through the getters. Google and Facebook
 * sign-in helpers are created only when available, receive the activity results forwarded here,
 * and report accounts back through onUserFound, which submits them as third-party form data.
 */
package com.calravel.pra.registration.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.facebook.FacebookSdk;
import com.calravel.R;
import com.calravel.app.BaseActivity;
import com.calravel.commons.android.util.Ui;
import com.calravel.pra.registration.Registration;
import com.calravel.utils.DialogUtils;

public class RegistrationActivity extends BaseActivity implements
                Registration.View,
                View.OnClickListener,
                View.OnKeyListener,
                TextView.OnEditorActionListener,
                SignInHelperCallback {

    private static final String TAG = "RegistrationActivity";

    /**
     * Request code handed to the Google sign-in helper so it can pick out its own result in
     * onActivityResult.
     */
    private static final int RC_SIGN_IN = 1;

    /**
     * Inflated in onCreate but made the content view only in displayForm; every field lookup below
     * searches inside it.
     */
    private View mForm;
    private TextView mFirstName;
    private TextView mLastName;
    private TextView mEmail;
    private TextView mPassword;
    private View mLoginButton;
    private View mLoginGoogleBtn;
    private View mLoginFbBtn;
    private View mSkip;
    private Registration.Presenter mPresenter;
    @Nullable
    private ProgressDialog mProgress;
    /**
     * Email captured at each submit or third-party sign-in and later shown in the reset-password
     * prompt; it is null before any submit, or after a third-party lookup that found no email.
     */
    @Nullable
    private String mLastSubmittedEmail;
    @Nullable
    private GoogleSignInHelper mGoogleSignInHelper;
    @Nullable
    private FacebookSignInHelper mFacebookSignInHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();

        mForm = inflate(R.layout.registration__activity_registration);
        mFirstName = Ui.find(mForm, R.id.first_name);
        mLastName = Ui.find(mForm, R.id.last_name);
        mEmail = Ui.find(mForm, R.id.email);
        mPassword = Ui.find(mForm, R.id.password);
        mLoginButton = Ui.find(mForm, R.id.login);
        mLoginGoogleBtn = Ui.find(mForm, R.id.login_with_google);
        mLoginFbBtn = Ui.find(mForm, R.id.login_with_facebook);
        mSkip = Ui.find(mForm, R.id.skip);

        // Both the Done action and a hardware Enter key on the password field submit the form; see
        // onEditorAction and onKey.
        mPassword.setTransformationMethod(new PasswordTransformationMethod());
        mPassword.setOnEditorActionListener(this);
        mPassword.setOnKeyListener(this);
        mLoginButton.setOnClickListener(this);
        mSkip.setOnClickListener(this);

        // The Facebook helper is built only once the SDK is initialized; otherwise the field stays
        // null and no results are forwarded to it.
        if(FacebookSdk.isInitialized()) {
            mFacebookSignInHelper = new FacebookSignInHelper(mLoginFbBtn, this);
        }
        // Initialize runs last, so every view reference and helper above exists before the
        // presenter can call back into displayForm or goSuccess.
        mPresenter = new PresenterImpl(this);
        mPresenter.initialize();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each result is offered to every helper that exists; each helper is left to recognize its
        // own request code.
        if(mGoogleSignInHelper != null)
            mGoogleSignInHelper.onActivityResult(requestCode, resultCode, data);
        if(mFacebookSignInHelper != null)
            mFacebookSignInHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Marks the registration as cancelled for the caller before the default back handling
        // finishes the activity.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void displayForm(Registration.FormConfig config) {
        setContentView(mForm);
        Ui.setVisibility(mSkip, config.skippable);
        Ui.setDisplaying(mLoginGoogleBtn, config.hasGoogleSignIn);
        // The Google helper exists only when the config reports Google sign-in; otherwise
        // onActivityResult skips it.
        if(config.hasGoogleSignIn) {
            mGoogleSignInHelper = new GoogleSignInHelper(this, mLoginGoogleBtn, RC_SIGN_IN, this, true);
        }
        initHideKeyboardAction();
    }

    @Override
    public String getFirstName() {
        // Values are trimmed, so whitespace-only input reaches the presenter as an empty string.
        return mFirstName.getText().toString().trim();
    }

    @Override
    public String getLastName() {
        return mLastName.getText().toString().trim();
    }

    @Override
    public String getEmail() {
        return mEmail.getText().toString().trim();
    }

    @Override
    public String getPassword() {
        return mPassword.getText().toString().trim();
    }

    @Override
    public void showEmailError(String message) {
        mEmail.setError(getString(R.string.registration__error_invalid_email));
    }

    @Override
    public void showPasswordError(String message) {
        mPassword.setError(message);
    }

    @Override
    public void showResetPasswordPrompt() {
        // The HTML-formatted message embeds the last submitted email. The positive button
        // delegates to the presenter's onResetPassword, while cancel just closes the dialog.
        Spanned msg = Html.fromHtml(getString(R.string.registration__reset_password_dialog, mLastSubmittedEmail));
        new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.registration__error_login_failure))
                        .setMessage(msg)
                        .setPositiveButton(getString(R.string.registration__reset_password), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mPresenter.onResetPassword();
                            }
                        })
                        .setNegativeButton(getString(R.string.popup_cancel), null)
                        .show();
    }

    @Override
    public void gotoResetPasswordScreen() {
        // Opens the reset-request page in whichever app handles VIEW intents for that web address.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.listener-portal.example/user/reset_request")));
    }

    @Override
    public void goSuccess() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void showErrorServiceUnavailable() {
        DialogUtils.showErrorDialog(this, R.string.registration_service_unavailable);
    }

    @Override
    public void showProgress() {
        // Any dialog still showing is dismissed first, so repeated calls do not leave an earlier
        // progress dialog behind.
        hideProgress();
        mProgress = DialogUtils.showProgressDialog(this);
    }

    @Override
    public void hideProgress() {
        if(mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
    }

    @Override
    public void onClick(View v) {
        // Only the login and skip views are registered with this listener in onCreate; the form
        // background has its own listener.
        switch (v.getId()) {
            case R.id.login:
                mLastSubmittedEmail = getEmail();
                mPresenter.onSubmitForm();
                break;
            case R.id.skip:
                mPresenter.onSkip();
                break;
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Reacts only on key down, so a single Enter press submits once rather than on both down
        // and up. Returning false lets the field still process the key.
        if (v.getId() == R.id.password && keyCode == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
            mLastSubmittedEmail = getEmail();
            mPresenter.onSubmitForm();
        }
        return false;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returns false so the default handling of the Done action still runs after the submit.
        if (v.getId() == R.id.password && actionId == EditorInfo.IME_ACTION_DONE) {
            mLastSubmittedEmail = getEmail();
            mPresenter.onSubmitForm();
        }
        return false;
    }

    @Override
    public void onUserFound(@Nullable String email, @Nullable String fname, @Nullable String lname) {
        // A null email means the third-party account gave no address, which is reported as a
        // service error instead of being submitted.
        mLastSubmittedEmail = email;
        if (email != null) {    // submit the data of the third-party account
            Registration.FormData formData = new Registration.FormData();
            formData.firstName = fname;
            formData.lastName = lname;
            formData.email = email;
            mPresenter.onThirdPartySubmit(formData);
        } else {
            showErrorServiceUnavailable();
        }
    }

    private void initHideKeyboardAction() {
        /** Add the click on background event.
                    A click on the form background hides the keyboard.
         */
        mForm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is dismissed against each field's window token in turn.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mFirstName.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(mLastName.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(mEmail.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(mPassword.getWindowToken(), 0);
            }
        });
    }
}
