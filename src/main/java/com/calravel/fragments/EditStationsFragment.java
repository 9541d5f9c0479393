/*
 * Lets the user edit the ordered list of live stations shown on the live screen. A station
 * returned by AddStationActivity is appended. Drag and drop reorders the list, and a contextual
 * action mode deletes the checked rows. After each change the station ids are written to the
 * settings and LiveFragment.updateStationsTable is set, so the live screen rebuilds its table.
 * Selection state lives in the adapter, and mActionMode is non-null only while the contextual bar
 * is showing.
 */
package com.calravel.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.calravel.App;
import com.calravel.R;
import com.calravel.activity.AddStationActivity;
import com.calravel.activity.MainActivity;
import com.calravel.app.BaseFragment;
import com.calravel.component.DragAndDropAdapter;
import com.calravel.component.DragAndDropListView;
import com.calravel.component.DragListener;
import com.calravel.component.DropListener;
import com.calravel.configuration.SettingsProvider;
import com.calravel.model.rbm.data.Station;

import java.util.ArrayList;
import java.util.List;

public class EditStationsFragment extends BaseFragment implements AdapterView.OnItemClickListener, DropListener, DragListener
{
    /**
     * Request code used with startActivityForResult, so onActivityResult can tell its own result
     * from others.
     */
    private static final int ADD_STATION_REQUEST = 1;

    private DragAndDropListView mListView;

    private DragAndDropAdapter mAdapter;

    /**
     * Non-null only while the delete bar is showing; onDestroyActionMode clears it.
     */
    private ActionMode mActionMode;

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        return inflater.inflate( R.layout.edit_stations_tab, container, false );
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState ) {
        super.onActivityCreated( savedInstanceState );

        getActionBar().setNavigationMode( ActionBar.NAVIGATION_MODE_STANDARD );
        // The live screen leaves its custom header in place of the title.
        getActionBar().setDisplayShowCustomEnabled( false );
        getActionBar().setDisplayShowTitleEnabled( true );
        getActionBar().setTitle( getString( R.string.edit_stations_fragment_title ) );

        mListView = findView( R.id.edit_live_stations );
        mListView.setOnItemClickListener( this );
        mListView.setDropListener( this );
        mListView.setDragListener( this );

        mAdapter = new DragAndDropAdapter(
            getActivity(),
            new int[]{ R.layout.edit_station_item },
            new int[]{ R.id.edit_station_name },
            getModel().getLiveStations() );

        mListView.setAdapter( mAdapter );
    }

    @Override
    protected int getMenuRes() {
        return R.menu.edit_stations_menu;
    }

    @Override
    public void onPrepareOptionsMenu( Menu menu ) {
        MenuItem menuItem = menu.findItem( R.id.menu_add_stations );
        // mutate() gives this icon its own drawable state, so the color filter does not tint other
        // users of the same icon resource.
        Drawable icon = menuItem.getIcon().mutate();
        icon.setColorFilter( getResources().getColor( R.color.actionbar_icons ), PorterDuff.Mode.MULTIPLY );
        menuItem.setIcon( icon );

        super.onPrepareOptionsMenu( menu );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        switch( item.getItemId() ) {
            case R.id.menu_add_stations:
                startActivityForResult( AddStationActivity.getIntent( getActivity() ), ADD_STATION_REQUEST );
                return true;
            default:
                return super.onOptionsItemSelected( item );
        }
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ) {
        if( requestCode == ADD_STATION_REQUEST && resultCode == Activity.RESULT_OK ) {
            Station station = AddStationActivity.getSelectedStation( data );
            DragAndDropAdapter adapter = (DragAndDropAdapter) mListView.getAdapter();
            // A station already in the list is ignored. The saved ids are copied before they are
            // changed, and an id is appended only if it is absent. Example: saved [3, 7] plus
            // station 9 gives [3, 7, 9].
            if( station != null && !adapter.contains( station ) ) {
                adapter.add( station );

                ArrayList<Integer> ids = new ArrayList<Integer>( App.getSettings().getLiveStationIds() );
                if( !ids.contains( station.getId() ) ) {
                    ids.add( station.getId() );
                    App.getSettings().setLiveStations( ids );
                }
                // Static flag read by the live screen to know its station table must be rebuilt.
                LiveFragment.updateStationsTable = true;
            }
        } else {
            super.onActivityResult( requestCode, resultCode, data );
        }
    }

    @Override
    public void onDrag( int x, int y, ListView listView ) {

    }

    @Override
    public void onDrop( int from, int to ) {
        // The order is written only when the list is backed by the drag-and-drop adapter, because
        // only that adapter can apply the move.
        final ListAdapter adapter = mListView.getAdapter();
        if( adapter instanceof DragAndDropAdapter ) {
            ( (DragAndDropAdapter) adapter ).onDrop( from, to );
            mListView.invalidateViews();
            LiveFragment.updateStationsTable = true;

            // The saved order is rebuilt from the model's live station list, not from the adapter,
            // after the adapter has applied the move.
            List<Station> liveStations = getModel().getLiveStations();

            // Collections2.transform returns a lazy view; copying it into an ArrayList fixes the
            // ids at this moment before they are saved.
            ArrayList<Integer> ids = new ArrayList<Integer>( Collections2.transform( liveStations, new Function<Station, Integer>()
            {
                @Override
                public Integer apply( Station station ) {
                    return station.getId();
                }
            } ) );
            App.getSettings().setLiveStations( ids );
        }
    }

    @Override
    public void onStartDrag( View itemView ) {
        // The dragged row is hidden while it is being dragged and shown again in onStopDrag, which
        // tolerates a null view.
        itemView.setVisibility( View.GONE );
    }

    @Override
    public void onStopDrag( View itemView ) {
        if( itemView != null ) {
            itemView.setVisibility( View.VISIBLE );
        }
    }

    @Override
    public void onItemClick( AdapterView<?> adapterView, View view, int i, long l ) {
        onListItemSelect( i );
    }

    private void onListItemSelect( int i ) {
        // The bar opens on the first checked row and closes when the last one is unchecked. Its
        // title is the count followed by a string resource, for example 2 followed by the selected
        // text.
        mAdapter.toggleSelection( i );
        boolean hasCheckedItems = mAdapter.getSelectedCount() > 0;

        if( hasCheckedItems && mActionMode == null ) {
            // there are some selected items, start the actionMode
            mActionMode = ( (MainActivity) getActivity() ).startActionMode( new ActionModeCallback() );
        } else if( !hasCheckedItems && mActionMode != null ) {
            // there no selected items, finish the actionMode
            mActionMode.finish();
        }

        if( mActionMode != null ) {
            mActionMode.setTitle( mAdapter.getSelectedCount() + getString( R.string.edit_stations_fragment_selected ) );
        }
    }


    private class ActionModeCallback implements android.view.ActionMode.Callback
    {
        @Override
        public boolean onCreateActionMode( android.view.ActionMode mode, Menu menu ) {
            mode.getMenuInflater().inflate( R.menu.context_edit_stations_menu, menu );
            return true;
        }

        @Override
        public boolean onPrepareActionMode( android.view.ActionMode mode, Menu menu ) {
            // Returning false tells the framework the menu was not changed after creation.
            return false;
        }

        @Override
        public boolean onActionItemClicked( android.view.ActionMode mode, MenuItem item ) {
            switch( item.getItemId() ) {
                case R.id.menu_delete:
                    // delete the selected stations
                    SettingsProvider settings = SettingsProvider.getInstance();
                    // This list is edited in place and then saved back.
                    ArrayList<Integer> idsToDelete = settings.getLiveStationIds();

                    SparseBooleanArray selectedItems = mAdapter.getSelectedIds();
                    // SparseBooleanArray keys are positions in ascending order, so walking from
                    // the last key down removes higher positions first. Example: with rows 1 and 3
                    // checked, row 3 is removed before row 1, so position 1 still points at the
                    // right station.
                    for( int i = (selectedItems.size() - 1); i >= 0; i-- ) {
                        if( selectedItems.valueAt( i ) ) {
                            Station selectedItem = mAdapter.getItem( selectedItems.keyAt( i ) );
                            if( idsToDelete.contains( selectedItem.getId() ) ) {
                                // Boxing the id makes this call remove(Object), removing that id
                                // value rather than the element at an index equal to the id.
                                idsToDelete.remove( Integer.valueOf( selectedItem.getId() ) );
                            }
                            mAdapter.remove( selectedItem );
                        }
                    }
                    settings.setLiveStations( idsToDelete );
                    mAdapter.notifyDataSetChanged();
                    LiveFragment.updateStationsTable = true;
                    mode.finish();
                    return true;

                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode( android.view.ActionMode mode ) {
            // Runs on every finish, including the one in onListItemSelect. It clears both the
            // selection and mActionMode, so the next check starts a new bar.
            mAdapter.removeSelection();
            mActionMode = null;
        }
    }
}
