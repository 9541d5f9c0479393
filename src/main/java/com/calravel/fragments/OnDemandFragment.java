/*
 * Shows the on-demand programs of the station picked in a tab strip, as either a plain list or a
 * sticky-header grid, sorted by the method picked from the action bar's drop-down and narrowed by
 * the search box. Opening the view reads the selected station. reloadData drops the cached
 * programs when the station changes, then either starts a LoadProgramsTask or, when programs are
 * already cached, re-applies the stored sort at once. Each sort path saves the choice, sorts the
 * shared mPrograms in place and rebuilds the adapters from it. The alphabetical sort adds a letter
 * side index whose touches jump the list. Tapping an item goes to a listener, by default the
 * fragment itself, which opens a show screen or a details screen.
 */
package com.calravel.fragments;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import com.google.common.base.Objects;
import com.google.common.collect.Ordering;
import com.calravel.App;
import com.calravel.R;
import com.calravel.activity.ProgramDetailsActivity;
import com.calravel.adapters.GridOnDemandAdapter;
import com.calravel.adapters.ProgramFilter;
import com.calravel.adapters.StreamPickerAdapter;
import com.calravel.commons.android.app.Ctx;
import com.calravel.commons.android.app.SimplePreferences;
import com.calravel.component.PagedTabsView;
import com.calravel.component.ProgramsAlphabetAdapter;
import com.calravel.component.ProgramsComposer;
import com.calravel.dao.DAOException;
import com.calravel.exception.ExceptionHandler;
import com.calravel.model.rbm.data.Program;
import com.calravel.model.rbm.data.Station;
import com.calravel.pra.pbs.mm.ui.show.ShowActivity;
import com.calravel.refactoring.persistence.mem.MemoryStorage;
import com.calravel.utils.LogUtils;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapterWrapper;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

@SuppressWarnings("ConstantConditions")
public class OnDemandFragment extends BaseBookmarkFragment implements ActionBar.OnNavigationListener, AdapterView.OnItemClickListener {

    private final static String TAG = "ProgramsActivity";

    /**
     * Tab strip of on-demand stations; it is shown only when there are two or more stations.
     */
    private PagedTabsView stationIndicator;
    private ListView listView;
    private StickyGridHeadersGridView gridView;
    private ProgressBar progressBar;
    private View listViewContainer;
    /**
     * The latest load. A new load cancels the previous one first, so at most one result is
     * delivered.
     */
    private LoadProgramsTask mLoadProgramTask;
    /**
     * Station whose programs mPrograms holds. A change of station clears the cache in reloadData,
     * which forces a reload.
     */
    private Station mSelectedStation;
    /**
     * Set in onAttach to the host activity when it implements the interface; otherwise to a
     * forwarder that calls this fragment's own onProgramSelect.
     */
    private OnProgramSelectListener mListener;
    /**
     * Null until onCreateOptionsMenu has run, so changeMode checks it before setting the icon.
     */
    private MenuItem modeMenuItem;

    /**
     * Builds the mixed list of headers and programs for the alphabetical view, and the
     * letter-to-position map that is read back after each aggregate call.
     */
    private final ProgramsComposer programsComposer = new ProgramsComposer();

    private int selectedTabIndex;

    /**
     * Shared cache of the loaded programs. The sort methods reorder it in place, and the grid
     * adapter is handed this same list. An empty cache is what triggers a new load.
     */
    private final List<Program> mPrograms = new ArrayList<Program>(20);

    private LinearLayout sideIndex;
    /**
     * Number of letters in the side index, set in initSideIndex and used as the divisor in
     * displayListItem.
     */
    private int indexListSize;

    // Holds the alphabetical index of programs by title. The key is the first
    // letter of the program title and the value is the position in the list.
    private Map<String, Integer> alphabetIndexer;

    // letters of the side index
    private final String[] alphabet = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    /**
     * Y offset of the last touch on the side index, in that view's pixels. It is static, so every
     * instance of the fragment shares it.
     */
    private static float sideIndexY = 0;
    /**
     * Pixel height of the side index. It is re-read on each touch, because it is 0 before layout.
     */
    private int sideIndexHeight;


    /**
     * Keeps track of the current list view mode
     */
    boolean mGridMode;

    /**
     * A host activity that implements this takes over what happens when a program is tapped.
     */
    public interface OnProgramSelectListener {
        void onProgramSelect(Program program);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        final OnProgramSelectListener supposedListener = new OnProgramSelectListener() {
            @Override
            public void onProgramSelect(Program program) {
                OnDemandFragment.this.onProgramSelect(program);
            }
        };
        // The anonymous listener only forwards to onProgramSelect below, so without a listening
        // host the fragment opens the program itself.
        mListener = (activity instanceof OnProgramSelectListener)? (OnProgramSelectListener) activity: supposedListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starting mode comes from a boolean resource; toggling later changes only this field, not
        // the resource.
        mGridMode = Ctx.resBool(R.bool.showOnDemandAsGridByDefault);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.layout_on_demand, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        App.ctx().metrics().selectMenuOnDemand();


        // The progress bar, list and grid are looked up on the activity, so they must exist in the
        // activity's view tree by this point.
        progressBar = getActivity().findViewById(R.id.progress_bar);

        // The views must be initialised before reloadData, because loadOnDemandData and
        // fillListView write to progressBar, gridView, listView and listViewContainer.
        initListView();
        initGridView();

        Station currentStation = StreamPickerAdapter.getOnDemandInstance().getSelectedStation();
        reloadData(currentStation);
        App.ctx().metrics().selectTabOnDemand(currentStation.getId());

        // From this view: the live screen's strip, of the same id, may not be removed yet.
        stationIndicator = getView().findViewById(R.id.indicator);
        // The strip reads stations from the shared on-demand adapter and pairs with a page
        // indicator from this fragment's view.
        stationIndicator.setDataAdapter(StreamPickerAdapter.getOnDemandInstance(), getView().findViewById(R.id.pageIndicator));
        stationIndicator.setCurrentItem(StreamPickerAdapter.getOnDemandInstance().getSelectedIndex());
        stationIndicator.setOnTabSelectListener(new PagedTabsView.OnTabSelectListener() {
            @Override
            public void onTabSelect(int index) {
                final StreamPickerAdapter adapter = StreamPickerAdapter.getOnDemandInstance();
                // The shared adapter's selection is updated first, so getSelectedStation returns
                // the newly tapped station for reloadData.
                adapter.setSelectedIndex(index);
                final Station station = adapter.getSelectedStation();
                reloadData(station);
                App.ctx().metrics().selectTabOnDemand(station.getId());
            }
        });
        
        if (StreamPickerAdapter.getOnDemandInstance().getCount() > 1) {
            stationIndicator.setVisibility(View.VISIBLE);
        } else {
            stationIndicator.setVisibility(View.GONE);
        }
        // Applies mGridMode to the visibility of the list and grid, and to the menu icon if the
        // menu already exists.
        changeMode();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Lets the strip re-measure its tabs for the new configuration before the base class
        // handles the change.
        stationIndicator.notifyDataSetChanged();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        selectedTabIndex = itemPosition;

        // Positions map straight to enum constants, because initActionBar builds the drop-down
        // from SortMethod.values() in order.
        SortMethod.values()[itemPosition].onSelect(this);
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Re-installs the sort drop-down each time the menu is built and selects the saved sort.
        initActionBar();
        
        // Clearing first means items from an earlier inflation are not kept alongside the new
        // ones.
        menu.clear();
        inflater.inflate(getMenuRes(), menu);

        modeMenuItem = menu.findItem(R.id.menu_mode);
        // The icon shows the mode a tap switches to: in grid mode it shows the list icon.
        int resId = mGridMode? R.drawable.ic_action_view_as_list: R.drawable.ic_action_view_as_grid;
        // mutate() gives this drawable its own state, so the colour filter does not tint other
        // users of the same resource.
        Drawable d = getResources().getDrawable(resId).mutate();
        d.setColorFilter(getResources().getColor(R.color.actionbar_icons), PorterDuff.Mode.MULTIPLY);
        if(modeMenuItem != null) {
            modeMenuItem.setIcon(d);
        }

        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();

       /* The following filter the on demand list and grid of On Demand Fragment */
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling; filtering
                // already happens on each keystroke.
                return false;
            }

            // Both adapters are filtered on every change, so the hidden view matches the visible
            // one when the mode is toggled.
            @Override
            public boolean onQueryTextChange(String text) {
                ((Filterable)OnDemandFragment.this.getGridAdapter()).getFilter().filter(text);
                ((Filterable)OnDemandFragment.this.getListAdapter()).getFilter().filter(text);
                return true;
            }
        });
    }

    ListAdapter getListAdapter() {
        return listView.getAdapter();
    }

    StickyGridHeadersBaseAdapter getGridAdapter() {
        // StickyGridHeadersGridView wraps the adapter it is given; unwrapping returns the
        // GridOnDemandAdapter set in updateListView or updateAbcListView.
        return (StickyGridHeadersBaseAdapter)((StickyGridHeadersBaseAdapterWrapper)gridView.getAdapter()).getWrappedAdapter();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the mode item is handled here, and every item is still passed on to the base class.
        if(item.getItemId() == R.id.menu_mode) {
            toggleMode();
        }
        return super.onOptionsItemSelected(item);
    }

    private void toggleMode() {
        mGridMode = !mGridMode;
        changeMode();
    }

    /**
     * Swaps visibility between the list container and the grid, then shows the icon of the other
     * mode, tinted like the one in onCreateOptionsMenu.
     */
    private void changeMode() {
        final Drawable d;
        if(mGridMode) {
            listViewContainer.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);
            d = getResources().getDrawable(R.drawable.ic_action_view_as_list);
        } else {
            listViewContainer.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.GONE);
            d = getResources().getDrawable(R.drawable.ic_action_view_as_grid);
        }
        d.mutate();
        d.setColorFilter(getResources().getColor(R.color.actionbar_icons), PorterDuff.Mode.MULTIPLY);
        if(modeMenuItem != null) {
            modeMenuItem.setIcon(d);
        }
    }

    private void initActionBar() {
        // ArrayAdapter labels its rows with toString(), which SortMethod overrides to return the
        // localised title.
        final ArrayAdapter<SortMethod> adapter = new ArrayAdapter<SortMethod>(getActionBar().getThemedContext(), android.R.layout.simple_spinner_item, SortMethod.values());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        getActionBar().setTitle(R.string.menu_on_demand_title);
        getActionBar().setListNavigationCallbacks(adapter, this);
        getActionBar().setDisplayShowTitleEnabled(true);
        getActionBar().setDisplayShowCustomEnabled(false);
        // The saved sort's ordinal is its position in the drop-down, because the adapter lists
        // SortMethod.values() in order.
        getActionBar().setSelectedNavigationItem(preferences.sortType.get().ordinal());
    }

    /**
     * Each constant calls its own select method on the fragment. Constant order fixes both the
     * drop-down positions and the ordinal used by initActionBar.
     */
    public enum SortMethod {
        ALL(R.string.button_all) {
            @Override void onSelect(OnDemandFragment owner) {
                owner.selectAll();
            }},

        POPULAR(R.string.button_popular) {
            @Override void onSelect(OnDemandFragment owner) {
                owner.selectPopular();
            }},

        RECENT(R.string.button_recent) {
            @Override void onSelect(OnDemandFragment owner) {
                owner.selectRecent();
            }};

        public final String title;

        private SortMethod(int title) {
            // Enum constants are created once, so the title keeps the string resolved from the app
            // context at that moment.
            this.title = App.ctx().getString(title);
        }

        @Override
        public String toString() {
            return title;
        }

        abstract void onSelect(OnDemandFragment owner);
    }

    protected ListView getListView() {
        return listView;
    }

    protected LinearLayout getSideIndex() {
        return sideIndex;
    }

    protected Map<String, Integer> getAlphabetIndexer() {
        return alphabetIndexer;
    }

    /**
     * Objects.equal also handles the first call, when mSelectedStation is still null. Re-selecting
     * the same station keeps the cache, so loadOnDemandData just re-sorts it without a network
     * load.
     */
    private void reloadData(Station selectedStation) {
        if (!Objects.equal(mSelectedStation, selectedStation)) {
            mPrograms.clear();
            mSelectedStation = selectedStation;
        }

        final String onDemandSource = selectedStation.getOnDemandSource();
        // The sort drop-down is shown only for the two source values named here; any other source
        // switches the action bar to standard mode.
        final boolean show = ("RBMOnDemand".equals(onDemandSource) || "None".equals(onDemandSource));
        if(!show) {
            hideNavigation();
        } else {
            showNavigation();
        }
        
        loadOnDemandData();
    }

    private void loadOnDemandData() {
        // While loading, only the view for the current mode is hidden behind the progress bar;
        // LoadProgramsTask shows it again.
        if(mPrograms.isEmpty()) {
            progressBar.setVisibility(View.VISIBLE);
            if(mGridMode) {
                gridView.setVisibility(View.GONE);
            } else {
                listViewContainer.setVisibility(View.GONE);
            }
            createLoadProgramTask().execute();
        } else {
            fillListView();
        }
    }

    private LoadProgramsTask createLoadProgramTask() {
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so a slower earlier
        // load cannot overwrite mPrograms after a station switch.
        if (mLoadProgramTask != null) {
            mLoadProgramTask.cancel(true);
        }
        mLoadProgramTask = new LoadProgramsTask();
        return mLoadProgramTask;
    }

    /**
     * Replaces the cache. A null collection leaves it empty, which makes the next loadOnDemandData
     * start another load.
     */
    void setPrograms(final Collection<Program> programs) {
        mPrograms.clear();
        if(programs != null) {
            this.mPrograms.addAll(programs);
        }
    }

    private void hideNavigation() {
        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }

    private void showNavigation() {
        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
    }

    /**
     * Re-applies the sort saved in preferences, which also rebuilds both adapters from mPrograms.
     */
    private void fillListView() {
        final SortMethod sortType = preferences.sortType.get();
        switch(sortType) {

            case ALL:
                selectAll();
                break;
            case POPULAR:
                selectPopular();
                break;
            case RECENT:
                selectRecent();
                break;
        }
    }

    /**
     * Loads programs for mSelectedStation off the UI thread and hands them to mPrograms on it; a
     * non-null result is passed to ExceptionHandler.
     */
    private class LoadProgramsTask extends AsyncTask<Void, Void, Exception> {
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask runs these one after the
         * other, on different threads.
         */
        private Collection<Program> mLoaded;

        protected LoadProgramsTask() {}

        @Override
        protected DAOException doInBackground(Void... ignored) {
            LogUtils.v(TAG, "LoadProgramsTask.doInBackground");

            // Id 0 uses getOnDemandPrograms; any other id asks for that station's own programs by
            // id.
            final int id = mSelectedStation.getId();
            if (id == 0) {
                mLoaded = App.getStationsService().getOnDemandPrograms();
            } else {
                mLoaded = App.getStationsService().getIndividualOnDemandPrograms(id, false);
            }
            Log.i(TAG, "profile: end getting programs");
            return null;
        }

        @Override
        protected void onPostExecute(Exception error) {
            // The cache is replaced and the view made visible even after detach. Only the steps
            // that need the activity are skipped.
            setPrograms(mLoaded);
            if(mGridMode) {
                gridView.setVisibility(View.VISIBLE);
            } else {
                listViewContainer.setVisibility(View.VISIBLE);
            }
            
            // getActivity() is null once the fragment is detached; the progress bar and adapters
            // are then left alone.
            if (getActivity() != null) {
                progressBar.setVisibility(View.GONE);
                if (error == null) {
                    fillListView();
                } else {
                    ExceptionHandler.handle(progressBar.getContext(), error);
                }
            }
        }
    }

    private void initListView() {
        listViewContainer = getActivity().findViewById(R.id.listContainer);
        
        listView = getActivity().findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        // The side index is filled only by initSideIndex, on the alphabetical path.
        sideIndex = getActivity().findViewById(R.id.sideIndex);
    }

    public void initGridView() {
        gridView = getActivity().findViewById(R.id.news_grid);
        gridView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> av, View view, int position, long id) {
        // The grid view hands over a position already unwrapped from its sticky-header wrapper.
        final ListAdapter adapter = av == gridView ? getGridAdapter() : (ListAdapter) av.getAdapter();
        final Object item = adapter.getItem(position);
        
        // The alphabetical adapter also holds header rows, which are not Program instances, so
        // taps on them do nothing.
        if (item instanceof Program) {
            Program program = (Program) item;
            mListener.onProgramSelect(program);
        }
    }

    public void onProgramSelect(Program program) {
        // Shows open through ShowActivity by show id; every other program opens
        // ProgramDetailsActivity with the whole object.
        if (program.isShow()) {
            ShowActivity.starter(program.getShowId()).start(this);
        } else {
            ProgramDetailsActivity.start(getActivity(), program);
        }
    }

    private void updateListView() {
        // Letter positions only fit the alphabetical list, so the side index is hidden for the
        // popular and recent orders.
        getSideIndex().setVisibility(View.GONE);

        // The adapter is backed by a copy, so clear()/addAll() in publishResults leave mPrograms whole.
        listView.setAdapter(new ArrayAdapter<Program>(getActivity(), R.layout.program_list_item, new ArrayList<>(mPrograms)) {
            @Override
            @NonNull
            public Filter getFilter() {
                final ArrayAdapter<Program> thisAdapter = this;
                // Each filtering starts from all of mPrograms, so clearing the text restores them.
                return new ProgramFilter(mPrograms) {
                    @Override
                    protected void publishResults(CharSequence constraint, FilterResults results) {
                        thisAdapter.clear();
                        //noinspection unchecked
                        thisAdapter.addAll((List<Program>)results.values);
                        thisAdapter.notifyDataSetChanged();
                    }
                };
            }
        });
        // The grid gets mPrograms itself, not a copy, so it shows the order the sort method just
        // set.
        gridView.setAdapter(new GridOnDemandAdapter(mSelectedStation, mPrograms, getActivity()));
        updateGridViewColumnWidth();
    }

    //by ABC
    private void updateAbcListView() {
        // Order matters: sortAbc runs before topPrograms and aggregate; the indexer is read after
        // aggregate and before initSideIndex, because touches on the side index look positions up
        // in it.
        if (mPrograms != null) {
            sortAbc();
            final ArrayList<Object> topPrograms = topPrograms();
            final List<Object> programsAndHeaders = programsComposer.aggregate(mPrograms, topPrograms, getAlphabet(), mSelectedStation.getName());
            alphabetIndexer = programsComposer.getAlphabetIndexer();

            listView.setAdapter(new ProgramsAlphabetAdapter(getActivity(), R.layout.program_list_item, programsAndHeaders));
            gridView.setAdapter(new GridOnDemandAdapter(mSelectedStation, mPrograms, getActivity()));
            updateGridViewColumnWidth();
            initSideIndex();
        }
    }

    /**
     * For PBS stations a column is the box width plus padding on both sides; with a 150 px box and
     * 8 px padding that gives 166 px. The fraction is dropped by the int cast.
     */
    private void updateGridViewColumnWidth() {
        float width;
        if (mSelectedStation.isPbsOnDemand()) {
            width = getResources().getDimension(R.dimen.ondemand_pbs_box_width) + getResources().getDimension(R.dimen.ondemand_pbs_padding) * 2f;
        } else {
            width = getResources().getDimension(R.dimen.ondemand_box_size);
        }
        gridView.setColumnWidth((int)width);
    }


    private void selectAll() {
        // Each select method saves its choice first, so fillListView and the next initActionBar
        // restore it.
        preferences.sortType.set(SortMethod.ALL);
        updateAbcListView();
    }

    private void selectRecent() {
        preferences.sortType.set(SortMethod.RECENT);
        sortRecent();
        updateListView();
    }

    private void selectPopular() {
        preferences.sortType.set(SortMethod.POPULAR);
        sortPopular();
        updateListView();
    }

    /**
     * Sorts by popularity score, highest first: scores 90, 40, 75 come out as 90, 75, 40.
     */
    private void sortPopular() {
        if (mPrograms != null) {
            // descending order
            Collections.sort(mPrograms, new Comparator<Program>() {
                @Override
                public int compare(Program item1, Program item2) {
                    return item2.getPopularityScore().compareTo(item1.getPopularityScore());
                }
            });
        }
    }

    /**
     * Returns the programs whose display order is above the lowest one, highest order first.
     * Orders 0, 3, 0, 1 give the programs with 3 and 1. The result is empty when mPrograms is
     * empty or every program has the same order.
     */
    private ArrayList<Object> topPrograms() {
        final ArrayList<Object> programs = new ArrayList<Object>();

        if (mPrograms != null) {
            if (mPrograms.size() > 0) {
                final Integer maxDisplayOrder = Collections.max(mPrograms, new Comparator<Program>() {
                    @Override
                    public int compare(Program item1, Program item2) {
                        return item1.getDisplayOrder().compareTo(item2.getDisplayOrder());
                    }
                }).getDisplayOrder();
                final Integer minDisplayOrder = Collections.min(mPrograms, new Comparator<Program>() {
                    @Override
                    public int compare(Program item1, Program item2) {
                        return item1.getDisplayOrder().compareTo(item2.getDisplayOrder());
                    }
                }).getDisplayOrder();
                if (!Objects.equal(maxDisplayOrder, minDisplayOrder)) {
                    for (Program item : mPrograms) {
                        if (!Objects.equal(item.getDisplayOrder(), minDisplayOrder)) {
                            programs.add(item);
                        }
                    }

                    // descending order of the display order
                    Collections.sort(programs, new Comparator<Object>() {
                        @Override
                        public int compare(Object lhs, Object rhs) {
                            Program left = (Program) lhs;
                            Program right = (Program) rhs;

                            if (left.getDisplayOrder() < right.getDisplayOrder()) {
                                return 1;
                            } else if (left.getDisplayOrder() > right.getDisplayOrder()) {
                                return -1;
                            } else {
                                return 0;
                            }
                        }

                    });
                }
            }
        }
        return programs;
    }

    /**
     * Sorts by display order, highest first, and then by title, ignoring case. ("b",1), ("A",0),
     * ("c",1) become b, c, A.
     */
    private void sortAbc() {
        if (mPrograms != null) {
            Collections.sort(mPrograms, Ordering.from(
                    new Comparator<Program>() {
                        @Override
                        public int compare(Program program1, Program program2) {
                            return program2.getDisplayOrder().compareTo(program1.getDisplayOrder());
                        }
                    }).compound(new Comparator<Program>() {
                        @Override
                        public int compare(Program program1, Program program2) {
                            return program1.getTitle().compareToIgnoreCase(program2.getTitle());
                        }
                    }
            ));
        }
    }

    /**
     * Programs with a stored view date come first, most recent first. Programs never viewed
     * follow, ordered by a case-sensitive title compare.
     */
    private void sortRecent() {
        if (mPrograms != null) {
            Collections.sort(mPrograms, new Comparator<Program>() {
                @Override
                public int compare(Program program1, Program program2) {
                    Date time1 = MemoryStorage.Daos.programViewDate.get(program1.getId());
                    Date time2 = MemoryStorage.Daos.programViewDate.get(program2.getId());

                    if (time1 == null) {
                        if (time2 == null) {
                            return program1.getTitle().compareTo(program2.getTitle());
                        } else {
                            // Only program1 lacks a view date, so it goes after program2.
                            return 1;
                        }
                    }

                    if (time2 == null) {
                        return -1;
                    }

                    return time2.compareTo(time1);
                }
            });
        }
    }


    /**
     * Builds one TextView per letter and a touch listener that turns the touch height into a
     * letter.
     */
    protected void initSideIndex() {
        getSideIndex().setVisibility(View.VISIBLE);
        // The height is read when the index is built and again on each touch, as it is 0 until
        // layout has run.
        sideIndexHeight = getSideIndex().getHeight();

        // remove all views
        getSideIndex().removeAllViews();

        // With the 26 letters above, each letter takes 1/26 of the index height in
        // displayListItem.
        indexListSize = alphabet.length;
        for (String anAlphabet : alphabet) {
            TextView textView = new TextView(getActivity());
            textView.setText(anAlphabet);
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(10);
            textView.setTypeface(null, Typeface.BOLD);
            textView.setTextColor(getResources().getColor(R.color.gray));
            // Equal weights of 1 split the index height evenly between letters, which is the
            // spacing displayListItem assumes.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            textView.setLayoutParams(params);
            getSideIndex().addView(textView);
        }

        getSideIndex().setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                sideIndexHeight = v.getHeight();
                sideIndexY = event.getY();
                displayListItem();
                return false;
            }
        });
    }

    private void displayListItem() {
        // compute number of pixels for every side index item
        double pixelPerIndex = sideIndexHeight / (double)indexListSize;

        // compute the item index for given event position belongs to
        int itemPosition = (int) (sideIndexY / pixelPerIndex);

        // A touch at the very bottom edge, y = 520 in the example, gives 26; it is clamped to 25,
        // letter "Z".
        if (itemPosition >= alphabet.length) {
            itemPosition = alphabet.length - 1;
        }
        // get and show the list item
        int position = getAlphabetIndexer().get(alphabet[itemPosition]);
        getListView().setSelection(position);
    }

    protected String[] getAlphabet() {
        return alphabet;
    }

    @Override
    protected int getMenuRes() {
        return R.menu.ondemand_menu;
    }
    
    /**
     * Settings are stored under the name "OnDemandFragment"; the sort falls back to ALL until one
     * is saved.
     */
    protected static class Preferences extends SimplePreferences {
        Preferences() {
            super("OnDemandFragment");
        }

        final Pref<SortMethod> sortType = pref("SortMethod", SortMethod.class, SortMethod.ALL);
    }
    
    protected final Preferences preferences = new Preferences();
}
