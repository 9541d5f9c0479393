/*
 * Holds one station parsed by Simple XML from a station element, with every element optional.
 * Identity is the id alone: equals, hashCode and the final tiebreak of compareTo all use it. Most
 * getters return fields as stored. The display name falls back to the name, the underwriting delay
 * is converted to milliseconds, and the default stream is picked from the stream list.
 */
package com.calravel.model.rbm.data;

import androidx.annotation.Nullable;

import com.google.common.base.Strings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * A station of the feed: its names and place, its links and accounts, its streams, layouts and
 * underwriting. Stations are equal when their ids are; the natural order is by state, then by
 * display name.
 */
@Root(name = "station", strict = false)
public class Station implements Serializable, Comparable<Station> {
    private static final long serialVersionUID = 1L;

    @Element(name = "id", required = false)
    private int id;
    @Element(name = "parent-id", required = false)
    private int parentId;
    @Element(name = "name", required = false)
    private String name;
    @Element(name = "display-name", required = false)
    private String displayName;
    @Element(name = "tagline", required = false)
    private String tagline;
    /**
     * Starts as empty, but a parsed state element replaces it, and compareTo still treats null as
     * empty.
     */
    @Element(name = "state", required = false)
    private String state = "";
    @Element(name = "format", required = false)
    private String format;
    @Element(name = "latitude", required = false)
    private double latitude;
    @Element(name = "longitude", required = false)
    private double longitude;
    @Element(name = "url", required = false)
    private String url;
    @Element(name = "renewal-url", required = false)
    private String renewalUrl;
    @Element(name = "full-large-logo-url", required = false)
    private String fullLargeLogoUrl;
    @Element(name = "channel-logo", required = false)
    private String channelLogo;
    @Element(name = "feedback-phone", required = false)
    private String feedbackPhone;
    @Element(name = "feedback-email", required = false)
    private String feedbackEmail;
    @Element(name = "feedback-email-subject", required = false)
    private String feedbackEmailSubject;
    @Element(name = "facebook-account", required = false)
    private String facebookAccount;
    @Element(name = "twitter-account", required = false)
    private String twitterAccount;
    @Element(name = "sms-donation-number", required = false)
    private String smsDonationNumber;
    @Element(name = "sms-donation-text", required = false)
    private String smsDonationText;
    @Element(name = "donation-phone", required = false)
    private String donationPhone;
    /** "RBMOnDemand", "None" or another source of on-demand content. */
    @Element(name = "on-demand-source", required = false)
    private String onDemandSource;
    @Element(name = "pbs-on-demand", required = false)
    private boolean pbsOnDemand;
    /** Seconds between underwriting refreshes; 0 or less means none. */
    @Element(name = "refresh-underwriting-delay", required = false)
    private int refreshUnderwritingDelay;
    /**
     * The three lists start empty and are returned directly by their getters, so edits made by
     * callers change the station.
     */
    @ElementList(name = "streams", required = false)
    private ArrayList<Stream> streams = new ArrayList<>();
    @ElementList(name = "station-layouts", required = false)
    private ArrayList<StationLayout> stationLayouts = new ArrayList<>();
    @ElementList(name = "underwritings", required = false)
    private ArrayList<Underwriting> underwritings = new ArrayList<>();

    public int getId() {
        return id;
    }

    /** The id of the station this one is a channel of; 0 for a first-level station. */
    public int getParentId() {
        return parentId;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        // Falls back to the raw name when no display name was parsed; both may still be null.
        return displayName != null ? displayName : name;
    }

    public String getTagline() {
        return tagline;
    }

    public String getState() {
        return state;
    }

    /** "news", "music" or another format. */
    public String getFormat() {
        return format;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getUrl() {
        return url;
    }

    public String getRenewalUrl() {
        return renewalUrl;
    }

    public String getFullLargeLogoUrl() {
        return fullLargeLogoUrl;
    }

    @Nullable
    public String getChannelLogo() {
        return channelLogo;
    }

    public String getFeedbackPhone() {
        return feedbackPhone;
    }

    public String getFeedbackEmail() {
        return feedbackEmail;
    }

    public String getFeedbackEmailSubject() {
        return feedbackEmailSubject;
    }

    public String getFacebookAccount() {
        return facebookAccount;
    }

    public String getTwitterAccount() {
        return twitterAccount;
    }

    public String getSmsDonationNumber() {
        return smsDonationNumber;
    }

    public String getSmsDonationText() {
        return smsDonationText;
    }

    public String getDonationPhone() {
        return donationPhone;
    }

    public String getOnDemandSource() {
        return onDemandSource;
    }

    public boolean isPbsOnDemand() {
        return pbsOnDemand;
    }

    public long getRefreshUnderwritingDelayMillis() {
        // Multiplying by 1000L makes the arithmetic long, so large second counts cannot overflow
        // an int; for example, 90 gives 90000.
        return refreshUnderwritingDelay * 1000L;
    }

    public List<Stream> getStreams() {
        return streams;
    }

    /**
     * The stream marked default, else the first one; null for a station without streams.
     */
    @Nullable
    public Stream getDefaultStream() {
        // The first stream flagged as default wins, even when several are flagged.
        for (Stream stream : streams) {
            if (stream.isDefault()) return stream;
        }
        return streams.isEmpty() ? null : streams.get(0);
    }

    public List<StationLayout> getStationLayouts() {
        return stationLayouts;
    }

    public List<Underwriting> getUnderwritings() {
        return underwritings;
    }

    @Override
    public boolean equals(Object o) {
        // Only ids are compared, so two parses of the same station with different fields are
        // equal.
        return o instanceof Station && ((Station) o).id == id;
    }

    @Override
    public int hashCode() {
        // Returns the id itself, which stays consistent with equals.
        return id;
    }

    @Override
    public String toString() {
        return getDisplayName();
    }

    @Override
    public int compareTo(Station other) {
        // States compare case-insensitively with null read as empty, so stations without a state
        // sort first.
        int byState = Strings.nullToEmpty(state).compareToIgnoreCase(Strings.nullToEmpty(other.state));
        if (byState != 0) return byState;
        int byName = new ByDisplayNameComparator().compare(this, other);
        // Ties on state and name fall back to the id, so compareTo gives 0 only for equal ids,
        // which matches equals.
        return byName != 0 ? byName : Integer.compare(id, other.id);
    }

    /**
     * Orders stations by display name, ignoring case.
     */
    public static class ByDisplayNameComparator implements Comparator<Station>, Serializable {
        private static final long serialVersionUID = 1L;

        @Override
        public int compare(Station a, Station b) {
            // Null display names count as empty and sort first. This comparator has no id
            // tiebreak, so distinct stations with the same name compare as 0.
            return Strings.nullToEmpty(a.getDisplayName()).compareToIgnoreCase(Strings.nullToEmpty(b.getDisplayName()));
        }
    }
}
