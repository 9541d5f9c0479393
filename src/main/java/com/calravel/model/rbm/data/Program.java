/*
 * Data holder for a program, filled from a program XML element in which every element is optional.
 * Some getters substitute defaults for missing values: display order 100, popularity 0 and
 * grouping SEPARATE. Equality compares titles only, and toString returns the title.
 */
package com.calravel.model.rbm.data;

import com.annimon.stream.Objects;
import com.calravel.commons.lang.LangUtils;
import com.calravel.model.rbm.RbmApi;
import com.calravel.model.rbm.impl.MediaTypeConverter;
import com.calravel.model.rbm.impl.ProgramGroupingStyleConverter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.convert.Convert;

/**
 * strict = false makes the parser skip XML elements that have no matching field instead of
 * failing.
 */
@Root(name = "program", strict = false)
public class Program implements Serializable {
    private static final long serialVersionUID = 2236845323569586520L;

    public static final String LAST_OPENED_FIELD_NAME = "lastOpened";

    /**
     * Read from segment-grouping-style through a converter; an unset value reads back as SEPARATE.
     */
    public static enum ProgramGroupingStyle {
        SEPARATE, DAY, WEEK, MONTH, YEAR
    }
	
	/**
	 * Starts as an empty list, so a program built by a constructor has non-null lists until a
	 * setter replaces them.
	 */
	@ElementList(name = "audio-insert-times", required = false)
	private List<AudioInsertTime> audioInsertTimes = new ArrayList<AudioInsertTime>();
    @ElementList(name = "segments", required = false)
    private List<Segment> segments = new ArrayList<Segment>();
    /**
     * The converter maps the media-type element text to RbmApi.MediaType.
     */
    @Element(name = "media-type", required = false)
    @Convert(MediaTypeConverter.class)
    private RbmApi.MediaType mediaType;
    @Element(name = "display-order", required = false)
    private Integer displayOrder;
    @Element(name = "program-logo-header", required = false)
    private String programLogo;
    @Element(name = "url", required = false)
    private String url;
    /**
     * Primitive flags read as false when never set.
     */
    @Element(name = "enabled", required = false)
    private boolean enabled;
    @Element(name = "auto-segue", required = false)
    private boolean autoSegue;
    @Element(name = "network", required = false)
    private Network network;
    @Element(name = "title", required = false)
    private String title;
    @Element(name = "id", required = false)
    private Integer id;
    @Element(name = "cove-feed", required = false)
    private boolean coveFeed;
    @Element(name = "bookmarkable", required = false)
    private boolean bookmarkable;
    @Element(name = "direct-feed-url", required = false)
    private String directFeedUrl;
    @Element(name = "direct-feed", required = false)
    private boolean directFeed;
    @Element(name = "popularity-score", required = false)
    private Integer popularityScore;
    /**
     * Unlike the other strings, this one starts empty rather than null.
     */
    @Element(name = "cove-nola-root", required = false)
    private String coveNolaRoot = "";

    @Element(name = "segment-grouping-style", required = false)
    @Convert(ProgramGroupingStyleConverter.class)
    private ProgramGroupingStyle groupingStyle;

    @Element(name = "mm-show-id", required = false)
    private String mShowId;
    @Element(name = "mm-slug", required = false)
    private String mSlug;

    public Program() {
    }

    /**
     * Sets only the title; every other field keeps its default.
     */
    public Program(String title) {
        this.title = title;
    }

    public Program(Integer id) {
        this.id = id;
    }

	public Integer getDisplayOrder() {
		// An unset order reads as 100, so a program with display-order 5 returns 5 and one without
		// returns 100; callers never get null.
		return displayOrder != null ? displayOrder : 100; 
	}

    public void setDisplayOrder(Integer displayOrder) {
        this.displayOrder = displayOrder;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    @Deprecated
    public boolean isCoveFeed() {
        return coveFeed;
    }

    public void setCoveFeed(boolean coveFeed) {
        this.coveFeed = coveFeed;
    }

    public boolean isBookmarkable() {
        return bookmarkable;
    }

    public void setBookmarkable(boolean bookmarkable) {
        this.bookmarkable = bookmarkable;
    }

    public String getDirectFeedUrl() {
        return directFeedUrl;
    }

    public void setDirectFeedUrl(String directFeedUrl) {
        this.directFeedUrl = directFeedUrl;
    }

    public Integer getPopularityScore() {
        // An unset score reads as 0, so callers never get null.
        return popularityScore != null ? popularityScore : 0;
    }

    public void setPopularityScore(Integer popularityScore) {
        this.popularityScore = popularityScore;
    }

    public RbmApi.MediaType getMediaType() {
        return mediaType;
    }

    public void setMediaType(RbmApi.MediaType mediaType) {
        this.mediaType = mediaType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isDirectFeed() {
        return directFeed;
    }

    public void setDirectFeed(boolean directFeed) {
        this.directFeed = directFeed;
    }

    public String getProgramLogo() {
        return programLogo;
    }

    public void setProgramLogo(String programLogo) {
        this.programLogo = programLogo;
    }

    public List<AudioInsertTime> getAudioInsertTimes() {
        // Returns the stored list itself, so changes made by the caller change this program.
        return audioInsertTimes;
    }

    public void setAudioInsertTimes(List<AudioInsertTime> audioInsertTimes) {
        this.audioInsertTimes = audioInsertTimes;
    }

    public Network getNetwork() {
        return network;
    }

    public void setNetwork(Network network) {
        this.network = network;
    }

    public List<Segment> getSegments() {
        // Returns the live list; there is no setter, so changes go through this reference.
        return segments;
    }

    @Override
    public String toString() {
        // Returns null when no title is set.
        return title;
    }

    public void setGroupingStyle(ProgramGroupingStyle groupingStyle) {
        this.groupingStyle = groupingStyle;
    }

    public ProgramGroupingStyle getGroupingStyle() {
        // Fallback for programs whose XML had no grouping style.
        return groupingStyle != null ? groupingStyle : ProgramGroupingStyle.SEPARATE;
    }

    @Override
    public boolean equals(Object other) {
        // Two programs are equal when their titles are equal, both null included, regardless of id
        // or any other field; other objects fall back to identity through Object.equals.
        if (other == null) {
            return false;
        } else if (other instanceof Program) {
            return Objects.equals(title, ((Program)other).title);
        }
        return super.equals(other);
    }

	public String getCoveNolaRoot() {
		return coveNolaRoot;
	}

	public void setCoveNolaRoot(String coveNolaRoot) {
		this.coveNolaRoot = coveNolaRoot;
	}

	public boolean isAutoSegue() {
		return autoSegue;
	}

	public void setAutoSegue(boolean autoSegue) {
		this.autoSegue = autoSegue;
	}

    public String getShowId() {
        return mShowId;
    }

    public void setShowId(String mShowId) {
        this.mShowId = mShowId;
    }

    public boolean isShow() {
        // A program counts as a show when its mm-show-id value is non-empty.
        return LangUtils.isNotEmpty(mShowId);
    }

    public String getSlug() {
        return mSlug;
    }

    public void setSlug(String mSlug) {
        this.mSlug = mSlug;
    }

    public boolean isEnabled() {
        return enabled;
    }

}
