package com.calravel.dao;

import android.annotation.SuppressLint;
import android.util.Xml;

import androidx.annotation.Nullable;

import com.google.common.base.Joiner;
import com.calravel.commons.connection.http.Httpx;
import com.calravel.model.rbm.RbmApi;
import com.calravel.model.rbm.data.Network;
import com.calravel.model.rbm.data.Program;
import com.calravel.model.rbm.data.Schedule;
import com.calravel.model.rbm.data.Segment;
import com.calravel.model.rbm.data.Station;
import com.calravel.model.rbm.data.extra.ExtrasService;
import com.calravel.model.rbm.impl.ProgramList;
import com.calravel.model.rbm.impl.RbmApiFactory;
import com.calravel.model.rbm.impl.StationList;
import com.calravel.model.rbm.impl.StationUtils;
import com.calravel.utils.LogUtils;
import com.calravel.utils.TimeUtils;
import com.calravel.utils.xml.SimpleXmlHttpClient;

import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;

/**
 * Suppresses the lint warning for String.format calls without an explicit locale; those calls
 * build the request URLs below.
 */
@SuppressLint("DefaultLocale")
public class AndroidPullStationsDAO implements Tags
{

    private static final String TAG = "AndroidPullStationsDAO";
    private static final String UPDATED_SINCE_PARAMETER = "?updated_since=";

    public static final String HOST = System.getProperty("feed.host", "https://www.station-feed.example");
    private static final String STATIONS_SERVICE_URL = HOST + "/stations.xml";

    /**
     * Maps a full request URL to the program list parsed from it. This class only ever adds
     * entries, so a given URL returns the same list object for the life of this DAO. Any change in
     * station, dates, media types or logo flag gives a new key.
     */
    private final Map<String, Object> mMemCache = new HashMap<String, Object>();
    /**
     * Guards mMemCache, because HashMap is not safe for concurrent access.
     */
    private final Object mMemCacheLock = new Object();

    /**
     * Get a station info by id. If station is not found NULL is returned.
     *
     * @param stationId Station ID.
     * @return Station info or NULL if station is not found.
     */
    @Nullable
    public Station getStationInfo( int stationId ) {
        // Media types are joined with commas, so two supported types become "a,b".
        String url = String.format( HOST + "/v2/stations/%d.xml?accepts_media_types=%s",
                                    stationId, getTypes( StationUtils.getSupportedMediaTypes() ) );

        Station station = SimpleXmlHttpClient.doRequest( Station.class, url );
        ExtrasService.setupParentInfo( station );
        return station;
    }

    /**
     * Get a station info by id, requesting authenticated media types.
     * If station is not found NULL is returned.
     *
     * @param stationId Station ID.
     * @return Station info or NULL if station is not found.
     */
    @Nullable
    public Station getAuthenticatedStationInfo( int stationId ) {
        // The media types here are fixed and are not taken from StationUtils.
        String url = String.format( HOST + "/v2/stations/%d.xml?accepts_media_types=%s",
                                    stationId, "authenticated_mp3,authenticated_aac" );

        LogUtils.d( TAG, "getAuthenticatedStationsInfo : " + url );
        Station station = SimpleXmlHttpClient.doRequest( Station.class, url );
        ExtrasService.setupParentInfo( station );
        return station;
    }

    /**
     * Returns a list of stations info for the given stations IDs. Returned list will
     * contain only stations that were able to be downloaded; null IDs are skipped.
     *
     * @param stationsIDs List of stations IDs
     * @return List of stations (never NULL)
     */
    public List<Station> getStationsInfo( List<Integer> stationsIDs ) throws DAOException {
        // Capacity is the number of IDs, but the result can be shorter: null IDs and stations that
        // come back null are dropped. The order of the input is kept.
        List<Station> result = new ArrayList<Station>( stationsIDs.size() );

        for( Integer id : stationsIDs )
            if( null != id ) {
                // Each ID is a separate blocking request, run one after another.
                Station station = getStationInfo( id );
                if( station != null )
                    result.add( station );
            }

        return result;
    }

    /**
     * Returns the list of schedules for the given station ID and date.
     *
     * @param stationId station ID
     * @param date      request date
     * @return schedule list
     */
    public List<Schedule> getLiveSchedule( int stationId, Date date ) {
        // A new API instance is created on every call.
        return new RbmApiFactory().create().getSchedules( stationId, date );
    }

    /**
     * Returns the list of available programs for the given station ID, start/end date and
     * media types. Results are cached in memory by request URL.
     *
     * @param stationId       station ID
     * @param fromDate        request start date
     * @param toDate          request end date
     * @param mediaTypes      list of media types
     * @param enableLogo      flag to enable logo request for available on demand content
     * @return program list
     */
    public List<Program> getIndividualOnDemandPrograms( int stationId, Date fromDate, Date toDate, RbmApi.MediaType[] mediaTypes, boolean enableLogo ) {
        // Both dates use TimeUtils' date format; enable_logo is sent as "true" or "false".
        String url = String.format( HOST + "/v2/stations/%d/programs.xml" +
                                            "?start_date=%s" +
                                            "&end_date=%s" +
                                            "&accepts_media_types=%s" +
                                            "&enable_logo=%s",
            stationId, TimeUtils.getDateFormat().format( fromDate ), TimeUtils.getDateFormat().format( toDate ), getTypes( mediaTypes ), Boolean.toString( enableLogo ) );

        // The lookup and the network request both run under the lock. Concurrent callers wait,
        // even for other URLs, and the same URL is never fetched twice at once. A null result is
        // stored, but get returns null for it, so the next call requests it again.
        synchronized( mMemCacheLock ) {
            Object cachedData = mMemCache.get( url );
            if( cachedData != null ) {
                // The cached list is the same instance handed to earlier callers, so all callers
                // share it.
                return (List<Program>) cachedData;
            } else {
                List<Program> programs = SimpleXmlHttpClient.doRequestForList( ProgramList.class, url );
                mMemCache.put( url, programs );
                return programs;
            }
        }
    }

    /**
     * Get all remotely available on-demand programs for the given media type(s).
     *
     * @param mediaTypes list of media types
     * @return program list
     */
    public List<Program> getOnDemandPrograms( RbmApi.MediaType[] mediaTypes ) {
        String url = String.format( HOST + "/programs.xml" +
                                            "?accepts_media_types=%s", getTypes( mediaTypes ) );

        return SimpleXmlHttpClient.doRequestForList( ProgramList.class, url );
    }

    /**
     * Returns on-demand segments data by start and end dates for the given program.
     *
     * @param programId program ID
     * @param fromDate  request start date
     * @param toDate    request end date
     * @return Program instance filled with segments list or null if the request yields nothing
     */
    @Nullable
    public Program getOnDemandProgramSegments( int programId, Date fromDate, Date toDate ) {
        String url = String.format( HOST + "/v2/programs/%d/segments.xml" +
                                            "?start_date=%s" +
                                            "&end_date=%s", programId, TimeUtils.getDateFormat().format( fromDate ), TimeUtils.getDateFormat().format( toDate ) );
        return SimpleXmlHttpClient.doRequest( Program.class, url );
    }

    /**
     * Returns the segments found by text query with pagination support.
     *
     * @param text   text search query
     * @param offset pagination offset
     * @param limit  pagination limit
     * @return segments search data, never NULL
     */
    public List<Segment> searchSegments( String text, int offset, int limit ) throws DAOException {
        String encodedText;
        try {
            // Only the free-text query needs encoding; offset and limit are plain integers. UTF-8
            // is a charset every Java platform must support.
            encodedText = URLEncoder.encode( text, "UTF-8" );
        } catch( UnsupportedEncodingException e ) {
            throw new DAOException( e );
        }
        String url = String.format( HOST + "/segments/search.xml" +
                                            "?q=%s" +
                                            "&offset=%d" +
                                            "&limit=%d",
            encodedText, offset, limit );

        List<Segment> result = new ArrayList<Segment>();

        XmlPullParser parser;
        parser = Xml.newPullParser();

        Program currProgram = null;
        Segment currSegment = null;
        // The top of the stack is the element that owns nested id, title and url tags, so an <id>
        // inside <program> goes to the program and not the segment. A pushed Network matches
        // neither owner, so a network's id, title and url are ignored.
        Stack<Class<?>> st = new Stack<Class<?>>();

        // Set at </segments> so parsing stops without reading on to END_DOCUMENT.
        boolean done = false;
        int eventType;
        try( Reader body = Httpx.get( url ).charStream() ) {
            parser.setInput( body );
            eventType = parser.getEventType();
            while( eventType != XmlPullParser.END_DOCUMENT && !done ) {
                switch( eventType ) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        String tag = parser.getName();
                        if( tag.equalsIgnoreCase( "segment" ) ) {
                            currSegment = new Segment();
                            st.push( Segment.class );
                        } else if( currSegment != null ) {
                            if( tag.equalsIgnoreCase( "id" ) && Segment.class.equals( st.peek() ) ) {
                                // nextText reads up to the matching end tag, so the loop never
                                // sees END_TAG for these leaf elements. An id that is not numeric
                                // throws, and the catch below wraps it.
                                currSegment.setId( Integer.valueOf( parser.nextText() ) );
                            } else if( tag.equalsIgnoreCase( "title" ) && Segment.class.equals( st.peek() ) ) {
                                currSegment.setTitle( parser.nextText() );
                            } else if( tag.equalsIgnoreCase( "url" ) && Segment.class.equals( st.peek() ) ) {
                                currSegment.setUrl( parser.nextText() );
                            } else if( tag.equalsIgnoreCase( "audio-url" ) ) {
                                currSegment.setAudioUrl( parser.nextText() );
                            } else if( tag.equalsIgnoreCase( "air-date" ) ) {
                                currSegment.setAirDate( TimeUtils.getAirDateFormat().parse( parser.nextText() ) );
                            } else if( tag.equalsIgnoreCase( "program" ) ) {
                                // Each <program> replaces currProgram; a program already attached
                                // to an earlier segment stays attached to it.
                                currProgram = new Program();
                                st.push( Program.class );
                            } else {
                                if( tag.equalsIgnoreCase( "id" ) && Program.class.equals( st.peek() ) ) {
                                    currProgram.setId( Integer.valueOf( parser.nextText() ) );
                                } else if( tag.equalsIgnoreCase( "title" ) && Program.class.equals( st.peek() ) ) {
                                    currProgram.setTitle( parser.nextText() );
                                } else if( tag.equalsIgnoreCase( "url" ) && Program.class.equals( st.peek() ) ) {
                                    currProgram.setUrl( parser.nextText() );
                                } else if( tag.equalsIgnoreCase( "network" ) ) {
                                    st.push( Network.class );
                                }
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        tag = parser.getName();
                        if( tag.equalsIgnoreCase( "network" ) && Network.class.equals( st.peek() ) ) {
                            st.pop();
                        }

                        // A program is attached to the current segment when the program closes.
                        // Each pop happens only when the top of the stack matches, so an unmatched
                        // close leaves the stack unchanged.
                        if( tag.equalsIgnoreCase( "program" ) && currProgram != null ) {
                            currSegment.setProgram( currProgram );
                            if( Program.class.equals( st.peek() ) ) {
                                st.pop();
                            }
                        } else if( tag.equalsIgnoreCase( "segment" ) && currSegment != null ) {
                            result.add( currSegment );
                            if( Segment.class.equals( st.peek() ) ) {
                                st.pop();
                            }
                        } else if( tag.equalsIgnoreCase( "segments" ) ) {
                            done = true;
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch( Exception e ) {
            throw new DAOException( e );
        }
        return result;
    }

    /**
     * Get all remotely available stations.
     *
     * @return list of stations
     */
    public static List<Station> getAllStations() {
        // Null means no updated_since filter, so every station is requested.
        return getAllStations( null );
    }

    /**
     * Get all remotely available stations. Parameter updatedSince adds suffix to the request to search by date updated ?updated_since="date",
     * if parameter is null "?updated_since=" will not be added.
     *
     * @return list of stations
     */
    public static List<Station> getAllStations( @Nullable Date updatedSince ) {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append( STATIONS_SERVICE_URL );
        if( updatedSince != null ) {
            urlBuilder.append( UPDATED_SINCE_PARAMETER );
            // The URL becomes STATIONS_SERVICE_URL + "?updated_since=" + the date in TimeUtils'
            // date format.
            String date = TimeUtils.getDateFormat().format( updatedSince );
            urlBuilder.append( date );
        }
        return SimpleXmlHttpClient.doRequestForList( StationList.class, urlBuilder.toString() );
    }

    private static String getTypes( RbmApi.MediaType[] mediaTypes ) {
        // Joins each type's toString with commas and no spaces.
        return Joiner.on( ',' ).join( mediaTypes );
    }

}
