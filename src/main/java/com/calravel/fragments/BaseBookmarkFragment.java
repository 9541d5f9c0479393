/*
 * Builds and runs a station's donation menu from a resource table in which each row holds a kind
 * key, a display label and an address. getStationItems turns the rows that apply to the current
 * station and device into labels. onStationClicked shows those labels in a dialog, or acts at once
 * if there is only one. onDonationItemPressed maps the chosen label back to its row and opens a
 * dialog or a browser. Subclasses supply the fallback member and visit addresses.
 */
package com.calravel.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.net.Uri;

import com.calravel.App;
import com.calravel.R;
import com.calravel.app.BaseFragment;
import com.calravel.commons.lang.LangUtils;
import com.calravel.commons.lang.MathUtils;
import com.calravel.model.rbm.data.Station;
import com.calravel.utils.DialogUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseBookmarkFragment extends BaseFragment
{

    private static final String TAG = "BaseBookmarkFragment";
    private ArrayList<CharSequence> mStationItems;

    private static final String FACEBOOK_ACCESS_TOKEN_KEY = "access_token";
    private static final String FACEBOOK_ACCESS_EXPIRES_KEY = "access_expires";

    private static String getFacebookAppId( Context context ) {
        return context.getResources().getString( R.string.facebookAppId ).replaceAll( "id", "" );
    }

    /**
     * The saved tab index is passed through MathUtils.opt with bounds 0 and stations.size() - 1
     * before indexing, so the station follows the live tab the user last selected.
     */
    private Station getCurrentStation() {
        List<Station> stations = getModel().getLiveStations();
        int currentTab = MathUtils.opt( App.getSettings().getSelectedTabStationIndex(), 0, stations.size() - 1 );
        return stations.get( currentTab );
    }

    /**
     * Method should provide list of associated items
     *
     * @return list string items
     */
    public ArrayList<CharSequence> getStationItems() {
        PackageManager pm = getActivity().getPackageManager();
        Station activeStation = getCurrentStation();

        // Items are built once per press of the pledge button (onStationClicked clears them), so
        // they follow the station on screen.
        if( mStationItems == null ) {
            // SMS and phone rows are kept only when the station has the needed numbers or text and
            // the device reports telephony. Member, visit and link rows are always kept. Rows with
            // any other key are dropped, and the label in slot 1 is what gets stored.
            mStationItems = new ArrayList<CharSequence>();
            String[][] array = getDonationArray();
            for( String[] itemArray : array ) {
                if( itemArray[0].equalsIgnoreCase( "sms_donation" )
                        && LangUtils.isNotEmpty( activeStation.getSmsDonationNumber() )
                        && LangUtils.isNotEmpty( activeStation.getSmsDonationText() )
                        && pm.hasSystemFeature( PackageManager.FEATURE_TELEPHONY ) ) {
                    mStationItems.add( itemArray[1] );
                } else if( itemArray[0].equalsIgnoreCase( "phone_donation" )
                        && LangUtils.isNotEmpty( activeStation.getDonationPhone() )
                        && pm.hasSystemFeature( PackageManager.FEATURE_TELEPHONY ) ) {
                    mStationItems.add( itemArray[1] );
                } else if( itemArray[0].equalsIgnoreCase( "member_url" ) ) {
                    mStationItems.add( itemArray[1] );
                } else if( itemArray[0].equalsIgnoreCase( "visit_url" ) ) {
                    mStationItems.add( itemArray[1] );
                } else if( itemArray[0].equalsIgnoreCase( "link" ) ) {
                    mStationItems.add( itemArray[1] );
                }
            }
        }

        return mStationItems;
    }

    private String[][] getDonationArray() {
        String[][] donationsList;
        // Each entry of donationArray is the id of another string array, which becomes one row; an
        // entry with id 0 leaves its row unset.
        TypedArray a = getResources().obtainTypedArray( R.array.donationArray );
        int typedArrayResourceLength = a.length();
        donationsList = new String[typedArrayResourceLength][];

        for( int i = 0; i < typedArrayResourceLength; i++ ) {
            int id = a.getResourceId( i, 0 );
            if( id > 0 ) {
                donationsList[i] = getResources().getStringArray( id );
            }
        }
        // The TypedArray is released once its ids are copied, since no later code reads it.
        a.recycle();
        return donationsList;
    }

    /**
     * Handling donation actions
     */
    protected void onStationClicked() {
        // prompt user what to do
        AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
        builder.setTitle( R.string.popup_station_title );
        builder.setIcon( R.drawable.ic_pledge );
        // Because the cache is dropped here, both the items array and the list read inside the
        // click listener come from one fresh build, so index `which` in the dialog matches the
        // list.
        mStationItems = null;
        CharSequence[] items = getStationItems().toArray( new String[getStationItems().size()] );
        if( items.length > 1 ) {
            builder.setItems( items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick( DialogInterface dialog, int which ) {
                    String actionItemName = getStationItems().get( which ).toString();
                    onDonationItemPressed( actionItemName );
                }
            } );
            builder.create().show();
        } else if( items.length != 0 ) {
            onDonationItemPressed( getStationItems().get( 0 ).toString() );
        }
    }

    private void onDonationItemPressed( String actionItemName ) {
        String url = null;
        String[][] array = getDonationArray();
        // The label is matched case-insensitively against slot 1 of each row, and the address is
        // taken from slot 2. If several rows match, the last one wins.
        for( String[] itemArray : array ) {
            if( actionItemName.equalsIgnoreCase( itemArray[1] ) ) {
                url = itemArray[2];
                // prepend a scheme when the address has none
                if( ( null != url ) && ( url.length() > 0 ) && !( url.contains( "http://" ) || url.contains( "https://" ) ) ) {
                    url = "http://" + url;
                }
            }
        }

        if( actionItemName.equalsIgnoreCase( getString( R.string.popup_donation ) ) ) {
            DialogUtils.showDonationDialog( getCurrentStation(), getActivity() );
        } else if( actionItemName.equalsIgnoreCase( getString( R.string.popup_donation_phone ) ) ) {
            DialogUtils.showDonationPhoneDialog( getCurrentStation(), getActivity() );
        } else if( actionItemName.equalsIgnoreCase( getString( R.string.popup_member ) ) ) {
            // For the member and visit actions, an empty or missing row address falls back to the
            // subclass hook.
            if( url != null && url.length() > 0 ) {
                showBrowser( url );
            } else {
                showBrowser( getBecomeMemberUrl() );
            }
        } else if( actionItemName.equalsIgnoreCase( getString( R.string.popup_visit ) ) ) {
            if( url != null && url.length() > 0 ) {
                showBrowser( url );
            } else {
                showBrowser( getVisitUrl() );
            }
        } else {
            // open the specified URL
            showBrowser( url );
        }
    }

    protected void showBrowser( String url ) {
        Intent launchWeb = new Intent( Intent.ACTION_VIEW );
        launchWeb.setData( Uri.parse( url ) );
        startActivity( launchWeb );
    }

    /**
     * Returns an empty string by default; subclasses override it to give the member page used when
     * the row has no address.
     */
    protected String getBecomeMemberUrl() {
        return "";
    }

    /**
     * Returns an empty string by default; subclasses override it to give the visit page used when
     * the row has no address.
     */
    protected String getVisitUrl() {
        return "";
    }


}
