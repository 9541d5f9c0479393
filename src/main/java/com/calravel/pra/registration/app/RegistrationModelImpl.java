/*
 * Backs the registration presenter with email validation, stored credentials and a persistent skip
 * counter. The constructor pushes any saved credentials into the API client.
 * getRegistrationFormConfig returns a form config only when registration is enabled in resources,
 * the saved credentials are missing or their username fails the email pattern, and the skip limit
 * has not been reached. countSkip and isSkipLimitExhausted share the same preference-backed
 * counter and the same resource maximum.
 */
package com.calravel.pra.registration.app;

import androidx.annotation.Nullable;

import com.annimon.stream.Optional;
import com.calravel.R;
import com.calravel.commons.android.app.Res;
import com.calravel.commons.android.app.SimplePreferences;
import com.calravel.commons.lang.LangUtils;
import com.calravel.configuration.SettingsProvider;
import com.calravel.messaging.GoogleServices;
import com.calravel.model.rbm.Credentials;
import com.calravel.model.rbm.RbmApi;
import com.calravel.pra.registration.Registration;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegistrationModelImpl implements Registration.Model {

    @SuppressWarnings("FieldCanBeLocal")
    private final String EMAIL_REGEXPR = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

    public RegistrationModelImpl(RbmApi api) {
        // With no stored credentials the client is given null.
        api.setCredentials(getCreds().orElse(null));
    }

    @Override
    public boolean isValidEmail(String value) {
        Pattern pattern = Pattern.compile(EMAIL_REGEXPR);
        Matcher matcher = pattern.matcher(value);
        return matcher.matches();
    }

    @Override
    public Optional<Credentials> getCreds() {
        Credentials storedCreds = SettingsProvider.getInstance().restoreCreds();
        return Optional.ofNullable(storedCreds);
    }

    @Override
    public void storeCreds(Credentials credentials) {
        SettingsProvider.getInstance().storeCreds(credentials);
    }

    @Override
    public void countSkip() {
        int skipMax = Res.intg(R.integer.registration_skip_max_count);
        // A maximum of zero or less turns skip counting off. Otherwise the count stops at the
        // maximum: with a maximum of 3 the stored value goes 1, 2, 3 and then stays at 3.
        if(skipMax > 0) {
            int count = Settings.skipCount();
            if (count < skipMax) {
                Settings.skipCount(++count);
            }
        }
    }

    @Override
    @Nullable
    public Registration.FormConfig getRegistrationFormConfig() {
        if(shouldPerformManualRegistration()) {
            return config();
        } else {
            return null;
        }
    }

    private boolean shouldPerformManualRegistration() {
        Optional<Credentials> creds = getCreds();
        // Stored credentials whose username is not a valid email also need registration.
        boolean needsRegistration = !creds.isPresent() ||
                        (creds.isPresent() && !isValidEmail(creds.get().username));
        return isEnabled() && needsRegistration && !isSkipLimitExhausted();
    }

    private static boolean isSkipLimitExhausted() {
        int skipMax = Res.intg(R.integer.registration_skip_max_count);
        // With a maximum of 0 the limit is never exhausted, which matches countSkip never counting
        // in that case.
        return skipMax > 0 && Settings.skipCount() >= skipMax;
    }

    private static Registration.FormConfig config() {
        Registration.FormConfig config = new Registration.FormConfig();
        config.skippable = Res.bool(R.bool.registration__skippable);
        config.hasGoogleSignIn = GoogleServices.isAvailable();
        return config;
    }

    private boolean isEnabled() {
        return Res.bool(R.bool.registration__enabled);
    }

    /**
     * Each static accessor builds a new wrapper over the preference store named settings; the
     * counter is declared with a default of 0.
     */
    private static class Settings extends SimplePreferences {
        private Settings() {
            super("settings");
        }

        Pref<Integer> skipCount = pref("registration.skipCount", Integer.class, 0);

        static int skipCount() {
            return LangUtils.intValue(new Settings().skipCount.get());
        }

        static void skipCount(int value) {
            new Settings().skipCount.set(value);
        }
    }
}
