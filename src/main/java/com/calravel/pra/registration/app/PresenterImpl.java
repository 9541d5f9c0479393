/*
 * Reads fields from the view, checks them, then passes them to submit. submit shows progress, runs
 * the blocking interactor call in an AsyncTask, and back on the main thread hides progress and
 * picks one outcome: store the credentials and go on, offer a password reset for a refused
 * sign-in, or report the service unavailable. The form and third-party paths both go through
 * submit; skipping only counts the skip before moving on.
 */
package com.calravel.pra.registration.app;

import android.os.AsyncTask;

import com.calravel.App;
import com.calravel.R;
import com.calravel.commons.android.app.Res;
import com.calravel.commons.func.trycatch.Try;
import com.calravel.model.rbm.Credentials;
import com.calravel.pra.registration.Registration;

/**
 * Runs the registration form: validates it, signs in or registers through the interactor, stores
 * the credentials on success and offers the reset-password prompt when the server refuses them.
 */
public class PresenterImpl implements Registration.Presenter {
    private final Registration.View mView;
    /**
     * Read from the app context when the presenter is built, so App must be ready before
     * construction.
     */
    private final Registration.Model mModel = App.ctx().model().registration();
    private final Registration.Interactor mInteractor = new InteractorImpl();

    public PresenterImpl(Registration.View view) {
        mView = view;
    }

    @Override
    public void initialize() {
        Registration.FormConfig config = mModel.getRegistrationFormConfig();
        if (config != null) {
            mView.displayForm(config);
        } else {
            mView.goSuccess();
        }
    }

    @Override
    public void onResetPassword() {
        mView.gotoResetPasswordScreen();
    }

    @Override
    public void onSubmitForm() {
        String email = mView.getEmail();
        String password = mView.getPassword();
        if (!mModel.isValidEmail(email)) {
            mView.showEmailError(Res.str(R.string.registration__error_invalid_email));
        } else if (password.isEmpty()) {
            mView.showPasswordError(Res.str(R.string.registration__error_empty_password));
        } else {
            // With both names blank, " " trims to "" and the email becomes the name.
            String name = (mView.getFirstName() + " " + mView.getLastName()).trim();
            submit(email, password, name.isEmpty() ? email : name);
        }
    }

    @Override
    public void onSkip() {
        mModel.countSkip();
        mView.goSuccess();
    }

    /** A third-party account brings a checked email and no password. */
    @Override
    public void onThirdPartySubmit(Registration.FormData data) {
        String name = ((data.firstName == null ? "" : data.firstName) + " "
                + (data.lastName == null ? "" : data.lastName)).trim();
        // The empty password is sent to the interactor and is also what storeCreds saves on
        // success.
        submit(data.email, "", name.isEmpty() ? data.email : name);
    }

    private void submit(String login, String password, String name) {
        mView.showProgress();
        // Read on the calling thread before the task starts.
        int stationId = App.getSettings().getStationId();
        new AsyncTask<Void, Void, Try<Void>>() {
            @Override
            protected Try<Void> doInBackground(Void... params) {
                return Try.run(() -> mInteractor.loginOrRegister(login, password, name, stationId));
            }

            @Override
            protected void onPostExecute(Try<Void> result) {
                mView.hideProgress();
                if (!result.isFailure()) {
                    mModel.storeCreds(new Credentials(login, password));
                    mView.goSuccess();
                } else if (result.getException() instanceof Registration.SignInFailedException) {
                    mView.showResetPasswordPrompt();
                } else {
                    mView.showErrorServiceUnavailable();
                }
            }
        }.execute();
    }
}
