/*
 * Lets the user edit the stored login and password and see or change the favourite station. On
 * save, the trimmed fields go to InteractorImpl.loginOrRegister on a background thread, and the
 * model stores them only if that call returns without throwing; a failure goes to
 * ExceptionHandler.handleAuthentication. When StationUtils.getBrandStation returns 0, the
 * favourite can be changed, and a receiver for SETTINGS_UPDATE_FAVOURITE_STATION refreshes the
 * label from settings until onDestroy unregisters it under the same check. onActivityResult writes
 * a newly selected station into settings and then broadcasts it with the previous station id.
 */
package com.calravel.activity;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calravel.App;
import com.calravel.R;
import com.calravel.app.BaseActivity;
import com.calravel.commons.func.trycatch.Try;
import com.calravel.configuration.SettingsProvider;
import com.calravel.exception.ExceptionHandler;
import com.calravel.fragments.SettingsFragment;
import com.calravel.model.rbm.Credentials;
import com.calravel.model.rbm.data.Station;
import com.calravel.model.rbm.impl.StationUtils;
import com.calravel.pra.registration.app.InteractorImpl;
import com.calravel.utils.DialogUtils;
import com.calravel.utils.LogUtils;
import com.calravel.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class AccountSettingsActivity extends BaseActivity {
	private static final String TAG = "SettingsActivity";
	
	/**
	 * Request code that onActivityResult handles; results for any other code are ignored.
	 */
	private static final int SET_FAVOURITE_STATION = 1;

    /**
     * Action shared by the broadcast that update sends and the filter registered in
     * initFavouriteSelection.
     */
    public static final String SETTINGS_UPDATE_FAVOURITE_STATION = SettingsFragment.class.getName() + ".UPDATE";

    /**
     * Extra keys carried by the update broadcast: the new station, its group and the station id
     * that was set before.
     */
    public static final String FAVOURITE_STATION = "favouriteStation";
    public static final String FAVOURITE_GROUP = "favouriteGroup";
    public static final String OLD_FAVOURITE_STATION_ID = "oldFavouriteStationId";

    private EditText login;
    private EditText password;

    private TextView favouriteStation;
    /**
     * Holds the last broadcast sent, so that the next update call can pass it to
     * removeStickyBroadcast before sending a new one.
     */
    private Intent lastUpdateBroadcast;
    /**
     * A single instance per activity, so the object unregistered in onDestroy is the same one that
     * was registered.
     */
    private final BroadcastReceiver updateHeaderReceiver = new UpdateReceiver();

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_account_settings);
		getSupportActionBar().setTitle(R.string.account_settings);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);

		initPage();

		initFavouriteSelection();

        initHideKeyboardAction();
	}

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            onBackPressed();
            return true;
        // Save falls through to super.onOptionsItemSelected after the break, while home returns
        // true at once.
        case R.id.menu_save:
            LogUtils.d(TAG, "Register user");

            hideKeyboard();

            // Both fields are read even when the resource flag hides them; they still hold the
            // stored credentials that initPage loaded.
            final String currentLogin = login.getText().toString().trim();
            final String currentPassword = password.getText().toString().trim();

            saveInBackground(currentLogin, currentPassword);

            break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void initPage() {
        // One boolean resource sets the visibility of both fields and both of their labels.
        final boolean isDisplay = getResources().getBoolean(R.bool.displayAccountSettingsLoginId);
        final int displayParam = isDisplay ? View.VISIBLE : View.GONE;

        login = getActivity().findViewById(R.id.email);
        // With no stored credentials, an empty pair is used, so both fields start blank.
        final Credentials c = getModel().registration().getCreds().orElse(new Credentials("", ""));
        login.setText(c.username);
        login.setVisibility(displayParam);
        getActivity().findViewById(R.id.email_label).setVisibility(displayParam);

        password = getActivity().findViewById(R.id.password);
        password.setTransformationMethod(new PasswordTransformationMethod());
        password.setText(c.password);
        password.setVisibility(displayParam);
        getActivity().findViewById(R.id.password_label).setVisibility(displayParam);
    }

	private void initFavouriteSelection() {
		favouriteStation = getActivity().findViewById(R.id.favorite_station);
		final Button button = getActivity().findViewById(R.id.change_favourite_button);

		final String station = App.getSettings().getStationName();

        final int brand = StationUtils.getBrandStation(getActivity());

        // A nonzero brand fixes the station: the change button is hidden, the name appears in a
        // separate label, and no receiver is registered.
        if (brand != 0) {
			favouriteStation.setVisibility(View.GONE);
			button.setVisibility(View.GONE);
			final TextView label = getActivity().findViewById(R.id.default_favourite_station);
			label.setText(station);
			label.setVisibility(View.VISIBLE);
		} else {
			favouriteStation.setText(station);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				@TargetApi(Build.VERSION_CODES.HONEYCOMB)
				public void onClick(final View v) {
					// Clears the stored station id, then starts InitialActivity with NEW_TASK and
					// CLEAR_TASK, which removes this screen from the back stack; CLEAR_TASK needs
					// API 11, hence the annotation.
					SettingsProvider.getInstance().setStationId(0);
                    final Intent intent = new Intent();
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.setClass(getActivity(), InitialActivity.class);
					startActivity(intent);
				}

			});
            // Registered only in this branch, so onDestroy must repeat the brand check before it
            // unregisters.
            getActivity().registerReceiver(updateHeaderReceiver, new IntentFilter(SETTINGS_UPDATE_FAVOURITE_STATION));
        }
	}
	
    @Override
    protected void onDestroy() {
        // Same condition as in initFavouriteSelection, so unregister runs only when registration
        // took place.
        if (StationUtils.getBrandStation(getActivity()) == 0) {
            getActivity().unregisterReceiver(updateHeaderReceiver);
        }
        super.onDestroy();
    }

    private void saveInBackground(final String login, final String password) {
		// The dialog is shown on the UI thread before the task starts and is dismissed in
		// onPostExecute.
		final ProgressDialog pd = DialogUtils.showProgressDialog(getActivity());

        new AsyncTask<Void, Void, Try<Void>>() {
            @Override
            protected Try<Void> doInBackground(final Void... params) {
                // Try.run captures any exception. storeCreds runs only after loginOrRegister
                // returns, so credentials are saved only on success. The login value is passed as
                // both the first and the third argument.
                return Try.run(() -> {
                    new InteractorImpl().loginOrRegister(login, password, login, App.getSettings().getStationId());
                    LogUtils.d(TAG, "Registered user: " + login);
                    getModel().registration().storeCreds(new Credentials(login, password));
                });
            }

            @Override
            protected void onPostExecute(final Try<Void> result) {
                if (pd != null) {
                    // Any exception from dismiss is printed and swallowed, so the result below is
                    // still checked.
                    try {
                        pd.dismiss();
                    }
                    catch (final Exception e) {
                        e.printStackTrace();
                    }
                }

                // A success shows nothing further; only a failure reaches the user.
                if (result.isFailure()) {
                    ExceptionHandler.handleAuthentication(AccountSettingsActivity.this, result.getException());
                }
            }
        }.execute();
	}

    private void initHideKeyboardAction() {
        final LinearLayout accountSettingsPage = getActivity().findViewById(R.id.accountSettingsPage);

        // Tapping the page background hides the keyboard from either field.
        accountSettingsPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                hideKeyboard();
            }
        });
    }

    private void hideKeyboard() {
        UiUtils.hideKeyboard(login);
        UiUtils.hideKeyboard(password);
    }

    @Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		// The menu is cleared before inflating, so repeated calls do not add the save item twice.
		menu.clear();

		inflater.inflate(R.menu.account_settings_menu, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case SET_FAVOURITE_STATION:
			if (resultCode == RESULT_OK) {
				final Station selectedStation = AddStationActivity.getSelectedStation(data);
				final List<Station> favouriteGroup = AddStationActivity.getFavoriteGroup(data);

				LogUtils.d(TAG, "Selected favourite station: " + selectedStation.getId());

				// The old id is captured before it is overwritten, so the broadcast can carry both
				// the old and the new favourite.
				final Integer oldFavouriteStationId = App.getSettings().getStationId();

                // Settings are written before the broadcast because UpdateReceiver reads the name
                // from settings, not from the extras.
                App.getSettings().setStationId(selectedStation.getId());
				App.getSettings().setStationName(selectedStation.getName());
				
				update(selectedStation, favouriteGroup, oldFavouriteStationId);
			}
			break;
		}
	}

    private void update(final Station selectedStation, final List<Station> favouriteGroup, final Integer oldFavouriteStationId) {
        if (lastUpdateBroadcast != null) {
            getActivity().removeStickyBroadcast(lastUpdateBroadcast);
        }

        lastUpdateBroadcast = new Intent(SETTINGS_UPDATE_FAVOURITE_STATION);
        lastUpdateBroadcast.putExtra(FAVOURITE_STATION, selectedStation);
        // Cast so the list goes in as a Serializable extra; the list must be an ArrayList at
        // runtime.
        lastUpdateBroadcast.putExtra(FAVOURITE_GROUP, (ArrayList<Station>) favouriteGroup);
        lastUpdateBroadcast.putExtra(OLD_FAVOURITE_STATION_ID, oldFavouriteStationId);

        getActivity().sendBroadcast(lastUpdateBroadcast);
    }

    private class UpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            favouriteStation.setText(App.getSettings().getStationName());
        }
    }
}
