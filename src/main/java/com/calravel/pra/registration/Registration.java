package com.calravel.pra.registration;

import androidx.annotation.Nullable;

import com.annimon.stream.Optional;
import com.calravel.model.rbm.Credentials;

import java.io.IOException;

/**
 * The registration gate: its form (View), the flow (Presenter), what is stored (Model) and the
 * sign-in call (Interactor).
 */
public interface Registration {

    interface View {
        void displayForm(FormConfig config);

        String getFirstName();

        String getLastName();

        String getEmail();

        String getPassword();

        void showEmailError(String message);

        void showPasswordError(String message);

        void showResetPasswordPrompt();

        void gotoResetPasswordScreen();

        void goSuccess();

        void showErrorServiceUnavailable();

        void showProgress();

        void hideProgress();
    }

    interface Presenter {
        /** Shows the form when the model asks for it, else goes on at once. */
        void initialize();

        void onResetPassword();

        void onSubmitForm();

        void onSkip();

        void onThirdPartySubmit(FormData data);
    }

    interface Model {
        boolean isValidEmail(String value);

        Optional<Credentials> getCreds();

        void storeCreds(Credentials credentials);

        void countSkip();

        /** Null when no form is needed. */
        @Nullable
        FormConfig getRegistrationFormConfig();
    }

    interface Interactor {
        /**
         * Signs the user in, registering the login first if the server does not know it. Blocks.
         *
         * @throws SignInFailedException when the server refuses the login and password
         * @throws IOException when the server cannot be reached or answers otherwise
         */
        void loginOrRegister(String login, String password, String name, int stationId)
                throws SignInFailedException, IOException;
    }

    class SignInFailedException extends Exception {
        public SignInFailedException(String message) {
            super(message);
        }
    }

    class FormConfig {
        public boolean skippable;
        public boolean hasGoogleSignIn;
    }

    class FormData {
        public String firstName;
        public String lastName;
        public String email;
    }
}
