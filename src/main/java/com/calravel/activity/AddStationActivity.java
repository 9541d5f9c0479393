/*
 * Station picker with All, News, Music and Local tabs, a collapsible search box and an alphabet
 * side index. The full list is loaded once in the background, from a process-wide soft-reference
 * cache or the DAO, and is sorted into allStations. Each tab sets currentStations: news and music
 * by exact format match, and local by the first location received after the permission request.
 * Search filters currentStations by name fields, and collapsing it restores the tab's adapter. In
 * favourite mode a pick stores the id in settings and returns RESULT_OK without data; otherwise
 * the station's info is fetched and returned under EXTRA_SELECTED_STATION.
 */
package com.calravel.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import com.calravel.App;
import com.calravel.R;
import com.calravel.app.BaseActivity;
import com.calravel.commons.android.app.Permissions;
import com.calravel.commons.android.location.LocationProvider;
import com.calravel.commons.lang.LangUtils;
import com.calravel.component.BaseStationAdapter;
import com.calravel.component.LocalStationAdapter;
import com.calravel.component.LocationComposer;
import com.calravel.component.StationsComposer;
import com.calravel.component.TabPageAdapter;
import com.calravel.component.TabPageIndicator;
import com.calravel.dao.AndroidPullStationsDAO;
import com.calravel.exception.ExceptionHandler;
import com.calravel.model.rbm.data.Station;
import com.calravel.utils.DialogUtils;
import com.calravel.utils.StringUtils;

import io.reactivex.disposables.Disposable;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class AddStationActivity extends BaseActivity implements TabPageIndicator.OnTabChangedListener, TabPageAdapter,
		AdapterView.OnItemClickListener {
	
	private static final String TAG = "AddStationActivity";

    public static final String EXTRA_SELECTED_STATION = "com.calravel.extra.SELECTED_STATION";

    public static final String EXTRA_FAVOURITE_GROUP = "com.calravel.extra.FAVOURITE_GROUP";

	/**
	 * Only the presence of this extra turns on favourite mode.
	 */
	private static final String EXTRA_SELECT_STATION = key(AddStationActivity.class, "FAVOURITE_STATION_SELECTION");

	public static Intent getIntentSelectPrimaryStation(final Activity activity) {
		return new Intent(activity, AddStationActivity.class).putExtra(EXTRA_SELECT_STATION, true);
	}

    public static Intent getIntent(final Context context) {
        return new Intent(context, AddStationActivity.class);
    }

	/**
	 * Returns null when the result intent carries no station under EXTRA_SELECTED_STATION.
	 */
	@Nullable
    public static Station getSelectedStation(final Intent data) {
        return (Station) data.getSerializableExtra(EXTRA_SELECTED_STATION);
    }

	@Nullable
    public static List<Station> getFavoriteGroup(final Intent data) {
        return (List<Station>) data.getExtras().get(EXTRA_FAVOURITE_GROUP);
    }

	/**
	 * Tab ids double as tab positions; TAB_COUNT is what getCount reports to the indicator.
	 */
	private static final int TAB_ALL = 0;
	private static final int TAB_NEWS = 1;
	private static final int TAB_MUSIC = 2;
	private static final int TAB_LOCAL = 3;
	private static final int TAB_COUNT = 4;

	/**
	 * Static, so every instance in the process shares it; once the garbage collector clears the
	 * referent, the next load goes back to the DAO.
	 */
	private static SoftReference<List<Station>> sStationsCache = new SoftReference<>(null);

	private final StationsComposer stationsComposer = new StationsComposer();
	private final LocationComposer locationComposer = new LocationComposer();

    private ListView listView;
    private ListAdapter tabAdapter;
    private LinearLayout sideIndex;
    private TabPageIndicator tabIndicator;

    private final List<Station> allStations = new ArrayList<>();
    /**
     * Points at the list that the current tab shows, which may be allStations itself; search
     * filters this list.
     */
    private List<Station> currentStations = new ArrayList<>();

    private SearchView searchView;
	private MenuItem searchMenuItem;
    /**
     * Reused for every search result; it is cleared at the start of each filterList call.
     */
    private final List<Station> filteredStations = new ArrayList<>();
    private boolean searchMode;

	private Location currentLocation;
	@Nullable
	private Disposable locationRequest;

    /**
     * Touch geometry for the side index; displayListItem turns the Y position into a letter
     * position.
     */
    private int sideIndexHeight;
    private static float sideIndexY;
    private int indexListSize;
    /**
     * Maps each letter to a list position; it is rebuilt for every non-local tab from that tab's
     * grouped list.
     */
    private Map<Character, Integer> alphabetIndexer;
    private boolean isFavouriteSelection;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The favourite mode runs before any station is chosen.
        setChildSecurityCheckEnabled(false);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_add_station);
        getSupportActionBar().setTitle(R.string.menu_add_station_title);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        listView = findView(R.id.list);
        sideIndex = findView(R.id.sideIndex);
        tabIndicator = findView(R.id.indicator);

        listView.setOnItemClickListener(this);

		tabIndicator.setDataAdapter(this);
        tabIndicator.setOnTabChangedListener(this);

        if (getIntent().getExtras() != null) {
			// Any value counts, because only non-null is tested, so a false extra would still
			// select favourite mode.
			isFavouriteSelection = getIntent().getExtras().get(EXTRA_SELECT_STATION) != null;
        }

		loadStations();
    }

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
        // A new SearchView is built each time the menu is created, with the action bar's themed
        // context.
        searchView = new SearchView(getSupportActionBar().getThemedContext());
        searchView.setQueryHint(getString(R.string.search_hint));
        searchView.setOnQueryTextListener(onQueryTextListener);

		searchMenuItem = menu.add(getString(R.string.add_station_activity_search));
		searchMenuItem.setIcon(R.drawable.abc_ic_search_api_material);
		searchMenuItem.setActionView(searchView);
        // COLLAPSE_ACTION_VIEW lets the search collapse back to an icon, which fires
        // onSearchExpandListener.
        searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		MenuItemCompat.setOnActionExpandListener(searchMenuItem, onSearchExpandListener);

		return super.onCreateOptionsMenu(menu);
	}

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

	/**
	 * No icons or program names are supplied; only the titles from getPageTitle describe the tabs.
	 */
	@Override
	public String getActiveIcon(final int position) {
		return null;
	}

	@Override
	public String getInactiveIcon(final int position) {
        return null;
    }

	@Override
	public String getProgramName(final int position) {
		return null;
	}

	@Override
	public int getCount() {
		return TAB_COUNT;
	}

	@Override
	public String getPageTitle(final int position) {
		switch (position) {
		case TAB_ALL:
			return getString(R.string.button_all);

		case TAB_NEWS:
			return getString(R.string.button_news_talk);

		case TAB_MUSIC:
			return getString(R.string.button_music);

		case TAB_LOCAL:
			return getString(R.string.button_local);

		default:
			return "";
		}
	}

	@Override
	public void onTabChanged(final int id) {
		// Search is cleared first, so that the new tab's list is shown unfiltered.
		resetSearchMode();

		switch (id) {
		case TAB_ALL:
			updateListView(allStations);
			break;

		case TAB_NEWS:
			// Match is exact and case sensitive, so a format of "News" would not appear in this
			// tab.
			updateListView(filterStations(allStations, "news"));
			break;

		case TAB_MUSIC:
			updateListView(filterStations(allStations, "music"));
			break;

		case TAB_LOCAL:
			// Asynchronous: the list changes only once a location arrives.
			processLocal();
			break;
		}
	}

    @Override
    public void onBackPressed() {
        // RESULT_CANCELED tells the caller that nothing was chosen.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

	@Override
	public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
		// Rows whose adapter item is not a Station are ignored.
		final Object station = listView.getAdapter().getItem(position);

		if (station instanceof Station) {
			onStationSelect((Station) station);
		}
	}

	protected void onStationSelect(final Station station) {
        final int stationId = station.getId();

        // In favourite mode no data intent is returned, so the caller must read the id back from
        // settings.
        if (isFavouriteSelection) {
            App.getSettings().setStationId(stationId);
            setResult(RESULT_OK);
            finish();
		} else {
			loadStationInfoInBackground(stationId);
		}
    }

    protected ListView getListView() {
        return listView;
    }

	protected LinearLayout getSideIndex() {
        return sideIndex;
    }

    protected Map<Character, Integer> getAlphabetIndexer() {
        return alphabetIndexer;
    }

	private void loadStations() {
        final ProgressDialog progressDialog = DialogUtils.showProgressDialog(this);

        new AsyncTask<Void, Void, Exception>() {
            @Override
            protected Exception doInBackground(final Void... params) {
                try {
                    final List<Station> stations;
                    // Runs off the main thread; allStations is filled here before onPostExecute
                    // shows it.
                    if ((sStationsCache != null) && (sStationsCache.get() != null)) {
                        stations = sStationsCache.get();
                    } else {
                        stations = AndroidPullStationsDAO.getAllStations();
                        sStationsCache = new SoftReference<>(stations);
                    }

                    allStations.addAll(stations);

                    // Sorts the activity's own copy by Station's natural order, so the cached list
                    // keeps its order.
                    Collections.sort(allStations);

                    return null;
                } catch (final Exception e) {
                    return e;
                }
            }
	
	@Override
            protected void onPostExecute(final Exception result) {
                if (result == null) {
					// After a successful load the All tab is shown; the dialog is dismissed on
					// both paths.
					onTabChanged(TAB_ALL);
				} else {
                    ExceptionHandler.handle(AddStationActivity.this, result);
				}

                progressDialog.dismiss();
	}
        }.execute();
        }
	
    private void updateListView(final List<Station> stations) {
        currentStations = stations;

        // Stations are grouped by the composer, then flattened into rows; the letter index is
        // built from the same grouping, so its positions match the adapter.
        final Map<String, Set<Station>> stationsMap = stationsComposer.createStatesMap(stations);
    	
        final List<Object> stationsForList = stationsComposer.aggregate(stationsMap);

        // tabAdapter is kept so that clearing or collapsing the search can restore this list.
        listView.setAdapter(tabAdapter = new BaseStationAdapter(this, stationsForList));

        alphabetIndexer = stationsComposer.createAlphabetIndexer(stationsMap, StringUtils.alphabet);

        initSideIndex();
    }
	
	private void updateListViewForLocal(final List<Station> stations, final Location location) {
        locationComposer.setCurrentLocation(location);

		// Localized labels for the distance groups are handed to the composer.
		final String distance100String = getString(R.string.dinstance100);
		final String distance250String = getString(R.string.dinstance250);

		final List<Object> stationsForList = locationComposer.aggregate(stations, distance100String, distance250String);

        listView.setAdapter(tabAdapter = new LocalStationAdapter(this, stationsForList));

        // Search on the Local tab filters only the nearby stations that the composer selected.
        currentStations = locationComposer.getNearbyStations();

		// The alphabet index is hidden because this list is grouped by distance, not by letter.
		getSideIndex().setVisibility(View.GONE);
	}

    private void loadStationInfoInBackground(final int stationId) {
        final ProgressDialog progressDialog = DialogUtils.showProgressDialog(this);

        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(final Void... params) {
				// Expected to yield a Station on success or an Exception on failure; any other
				// result only dismisses the dialog.
				return getStationsService().getStationInfo(stationId);
            }

			@Override
            protected void onPostExecute(final Object result) {
                if (result instanceof Station) {
					final Station station = (Station) result;
                    final Intent intent = new Intent();
                    intent.putExtra(EXTRA_SELECTED_STATION, station);
                    setResult(RESULT_OK, intent);
                    finish();
                } else if (result instanceof Exception) {
                    ExceptionHandler.handle(AddStationActivity.this, (Exception) result);
                }

                progressDialog.dismiss();
            }
        }.execute();
    }

    protected void initSideIndex() {
		getSideIndex().setVisibility(View.VISIBLE);
		// The height is read now and again on each touch, as it is 0 until the side index has been
		// laid out.
		sideIndexHeight = getSideIndex().getHeight();

		getSideIndex().removeAllViews();
		// Each letter gets layout weight 1, so the letters share the index height evenly.
		indexListSize = StringUtils.alphabet.length;

		for (final char c : StringUtils.alphabet) {
			final TextView textView = new TextView(this);
			textView.setText(String.valueOf(c));

			textView.setGravity(Gravity.CENTER);
			textView.setTextSize(10);
			textView.setTypeface(null, Typeface.BOLD);
			textView.setTextColor(getResources().getColor(R.color.gray));

            textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			getSideIndex().addView(textView);
        }

        getSideIndex().setOnTouchListener(new View.OnTouchListener() {
            @Override
			public boolean onTouch(final View v, final MotionEvent event) {
                // Returns false so the touch is not consumed.
                sideIndexHeight = v.getHeight();
                sideIndexY = event.getY();
                displayListItem();
				return false;
            }
        });
    }

    private void displayListItem() {
		// For example, a height of 520 with 26 letters gives 20 per letter, and a touch at Y 130
		// selects index 6; a touch past the last slot is clamped to the final letter.
		double sizePerIndex = (double) sideIndexHeight / indexListSize;
		int index = (int) (sideIndexY / sizePerIndex);

		if (index >= StringUtils.alphabet.length) {
			index = StringUtils.alphabet.length - 1;
        }

        getListView().setSelection(getAlphabetIndexer().get(StringUtils.alphabet[index]));
    }

    SearchView.OnQueryTextListener onQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
		public boolean onQueryTextSubmit(final String text) {
			// An empty submit is left to the SearchView, and a non-empty one filters at once.
			if (text.length() > 0) {
                searchMode = true;
                filterList(text);
                return true;
            } else {
                return false;
			}
		}

        @Override
		public boolean onQueryTextChange(final String text) {
			if (text.length() > 0) {
                searchMode = true;
                filterList(text);
                return true;
            } else {
                // Clearing the text restores the tab's list, but searchMode stays true until the
                // view collapses.
                listView.setAdapter(tabAdapter);
                return false;
			}
		}
    };

    MenuItemCompat.OnActionExpandListener onSearchExpandListener = new MenuItemCompat.OnActionExpandListener() {
        @Override
		public boolean onMenuItemActionCollapse(final MenuItem item) {
            searchMode = false;
            // Restores the list of the current tab as it was before the search.
            listView.setAdapter(tabAdapter);
            return true;
        }

        @Override
		public boolean onMenuItemActionExpand(final MenuItem item) {
            return true;
        }
    };

	private void resetSearchMode() {
        if (searchMode) {
			// Collapsing fires the collapse listener, which restores tabAdapter; filterList("")
			// then refills filteredStations from the current tab.
			searchMenuItem.collapseActionView();
            searchMode = false;
            filterList("");
        }
    }

    private List<Station> filterStations(final List<Station> listToFilter, final String filterType) {
		final List<Station> filteredList = new ArrayList<>();

		for (final Station station : listToFilter) {
			// A station with a null format never matches, because equals is called on the filter
			// string.
			if (filterType.equals(station.getFormat())) {
				filteredList.add(station);
			}
		}

		return filteredList;
	}
	
    private void filterList(final String text) {
        filteredStations.clear();

        // Empty text copies the whole current list instead of filtering it.
        if (LangUtils.isEmpty(text)) {
            filteredStations.addAll(currentStations);
        } else {
            for (final Station station : currentStations) {
                if (isStationContains(station, text)) {
                    filteredStations.add(station);
                }
            }
        }

        listView.setAdapter(new BaseStationAdapter(this, filteredStations));
    }

    private boolean isStationContains(final Station station, final String text) {
        // A station matches when its display name, name or tagline contains the text, ignoring
        // case.
        return LangUtils.isEmpty(text)
                || containsIgnoreCaseAndNull(station.getDisplayName(), text)
                || containsIgnoreCaseAndNull(station.getName(), text)
                || containsIgnoreCaseAndNull(station.getTagline(), text);
    }

	private static boolean containsIgnoreCaseAndNull(@Nullable final String s1, @Nullable final String s2) {
		// Two nulls count as a match, and a single null does not; since the text here is
		// non-empty, null fields never match.
		return ((s1 == null) && (s2 == null)) || ((s1 != null) && (s2 != null) && containsIgnoreCase(s1, s2));
    }

    private static boolean containsIgnoreCase(final String s1, final String s2) {
        // Lowercasing with Locale.US keeps matching independent of the device locale's case rules.
        return s1.toLowerCase(Locale.US).contains(s2.toLowerCase(Locale.US));
    }

    private void processLocal() {
		final ProgressDialog pd = DialogUtils.showProgressDialog(this);
		// The location is requested only after the permission completes, and the first fix is
		// used. The dialog is dismissed on a fix, an error or an empty completion; an error,
		// including a denied permission, shows the no-location dialog.
		locationRequest = Permissions.locations().on(this)
				.andThen(LocationProvider.locations(this))
				.firstElement()
				.doOnEvent((location, e) -> pd.dismiss())
				.subscribe(this::applyLocation, (e) -> DialogUtils.showDialog(this, R.string.local_title, R.string.local_no_location));
    }

	@Override
	protected void onDestroy() {
		// Disposes the pending request so that its callbacks cannot reach a destroyed activity.
		if (locationRequest != null) {
			locationRequest.dispose();
		}
		super.onDestroy();
	}

	private void applyLocation(final Location location) {
		Log.i(TAG, "longitude: " + location.getLongitude());
		Log.i(TAG, "latitude: " + location.getLatitude());

		showLocalStations(location);
    }

	private void showLocalStations(final Location location) {
		// The full list is passed; the composer picks the nearby stations from it.
		updateListViewForLocal(allStations, location);
    }
}
