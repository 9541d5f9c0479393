/*
 * Lets the user add a program to a station's favorites list or edit that list. The static starters
 * stash the station with storeDataForIntent, and onCreate restores it, loads that station's
 * favorites into a working list and shows either the on-demand picker or the list fragment.
 * Picking a program puts it at the head of the working list, saves the whole list and swaps to the
 * list fragment. That fragment is filled from the working list when it attaches, and later edits
 * it reports are saved through the same favorite manager.
 */
package com.calravel.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.calravel.R;
import com.calravel.app.BaseActivity;
import com.calravel.fragments.FavoriteListFragment;
import com.calravel.fragments.OnDemandFragment;
import com.calravel.model.FavoriteItem;
import com.calravel.model.FavoriteManager;
import com.calravel.model.rbm.data.Program;
import com.calravel.model.rbm.data.Station;

import java.util.LinkedList;
import java.util.List;

public class FavoriteSelectActivity extends BaseActivity implements OnDemandFragment.OnProgramSelectListener, FavoriteListFragment.Callback {

    /**
     * Intent extra holding a boolean that chooses the first fragment: true shows the favorites
     * list, false or absent shows the on-demand picker.
     */
    private static final String EXTRA_START_WITH_LIST = "showList";

    private FavoriteManager mFavoriteManager;
    /**
     * Working copy of the station's favorites; a LinkedList so a newly picked program can be put
     * at the front with addFirst.
     */
    private LinkedList<FavoriteItem> mItems;
    /**
     * Created once per onCreate and reused by every loadListFragment call, so onAttachFragment can
     * recognise it by identity.
     */
    private FavoriteListFragment mFavoriteListFragment;

    public static void start(Context ctx, Station station) {
        start(ctx, station, false);
    }

    public static void startWithList(Context ctx, Station station) {
        start(ctx, station, true);
    }

    private static void start(Context ctx, Station station, boolean startWithList) {
        Intent intent = new Intent(ctx, FavoriteSelectActivity.class);
        storeDataForIntent(intent, station);
        intent.putExtra(EXTRA_START_WITH_LIST, startWithList);
        ctx.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View contentView = new View(this);
        contentView.setBackgroundResource(R.drawable.background);
        setContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // The station must have been stored by start(); only the first restored element is read.
        // It can be read once only, so a re-created screen has none and closes.
        Object[] data = restoreDataForIntent(getIntent());
        if (data == null) {
            finish();
            return;
        }
        Station station = (Station) data[0];
        mFavoriteManager = getModel().getFavoriteManager(station);
        mItems = new LinkedList<>(mFavoriteManager.getFavorites());
        mFavoriteListFragment = new FavoriteListFragment();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (getIntent().getBooleanExtra(EXTRA_START_WITH_LIST, false)) {
            loadListFragment();
        } else {
            loadOnDemandFragment();
        }
    }

    @Override
    public void onProgramSelect(Program program) {
        // The new favorite goes first, and the whole working list, not just the new item, is
        // written back through the manager.
        mItems.addFirst(FavoriteItem.create(program));
        mFavoriteManager.store(mItems);
        loadListFragment();
    }

    private void loadOnDemandFragment() {
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new OnDemandFragment()).commit();
    }

    private void loadListFragment() {
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, mFavoriteListFragment).commit();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        // Identity check against the single list instance, so attaching the on-demand picker is
        // ignored; the list gets its items here, before it is shown.
        if (fragment == mFavoriteListFragment) {
            mFavoriteListFragment.updateWith(mItems);
        }
    }

    @Override
    public void onListChanged(List<FavoriteItem> newList) {
        // Edits made in the list fragment are saved as the full new list it reports.
        mFavoriteManager.store(newList);
    }
}
