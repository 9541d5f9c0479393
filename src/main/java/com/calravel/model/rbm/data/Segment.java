/*
 * Models one segment as read from XML by the Simple XML framework, plus fields that are filled
 * only through setters, such as authors, descriptions, image and video urls and navigation hints.
 * The url is trimmed lazily on first read, and hasAudio and hasVideo derive media presence from
 * the url and id fields. equals and hashCode cover the same field set. AirDateConverter turns the
 * air-date text into a Date and falls back to the epoch, while Parent and ShortInfo are small
 * value holders; ShortInfo appends a fresh random uid to matching image urls.
 */
package com.calravel.model.rbm.data;

import androidx.annotation.Nullable;

import com.annimon.stream.Objects;
import com.google.common.base.CharMatcher;
import com.google.common.base.Joiner;
import com.calravel.commons.lang.LangUtils;
import com.calravel.commons.lang.Randoms;
import com.calravel.commons.serialization.SerializedName;
import com.calravel.model.rbm.data.extra.ExtrasService;
import com.calravel.utils.TimeUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.jetbrains.annotations.Contract;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.convert.Convert;
import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

/**
 * With strict set to false, XML elements that have no mapped field are ignored instead of failing
 * the read. Every mapped element is optional, so an absent one leaves the field at its Java
 * default (null, 0 or false).
 */
@Root(name = "segment", strict = false)
public class Segment implements Serializable {
  private static final long serialVersionUID = -4805079786474446539L;

  private static final String TAG = "Segment";

  public static final String PLAY_ICON_URL = "https://station.radiobookmark.com/OnDemandIcons/Video_Play_Overlay.png";

  /**
   * Boxed so that a missing id element stays null rather than 0; equals compares it null-safely.
   */
  @Element(name = "id", required = false)
  private Integer id;

  @Element(name = "title", required = false)
  private String title;

  @Element(name = "url", required = false)
  private String url;

  /**
   * Primitive, so a segment without a length element reads as 0, unlike originalLength, which
   * stays null.
   */
  @Element(name = "length", required = false)
  private int length;

  @Nullable
  private String mYoutubeId;

  @Element(name = "original-length", required = false)
  @Nullable
  private Integer originalLength;

  /**
   * Final and not XML-mapped: it starts empty, grows only through addAuthor or the live list
   * returned by getAuthors, and keeps insertion order and duplicates.
   */
  private final ArrayList<String> authors = new ArrayList<>();

  /**
   * Parsed by AirDateConverter, so unreadable text yields the epoch date rather than a failed
   * read.
   */
  @Element(name = "air-date", required = false)
  @Convert(AirDateConverter.class)
  private Date airDate;

  /**
   * This and the other unannotated fields are not read from XML; they keep null, false or their
   * initial value until a setter assigns them.
   */
  private String segmentDescription;

  private String shortDescription;

  @Element(name = "audio-url", required = false)
  private String audioUrl;

  @Element(name = "position", required = false)
  private int position;

  @Element(name = "expired", required = false)
  private boolean expired;

  @Element(name = "fingerprinting", required = false)
  private boolean fingerprinting;

  @Element(name = "hidePlayer", required = false)
  private boolean hidePlayer;

  @Element(name = "vimeoId", required = false)
  private String vimeoId;

  private String imageUrl;

  private String guid;

  private boolean isNewsFeed;

  private Program program;


  public Program getProgram() {
    return program;
  }

  public void setProgram(Program program) {
    this.program = program;
  }

  public String getVideoUrl() {
    return videoUrl;
  }

  public void setVideoUrl(String videoUrl) {
    this.videoUrl = videoUrl;
  }

  private String videoUrl;

  private String feedUrl;

  private String category;

  private String onDemandSource;

  /**
   * Defaults to UNSPECIFIED, so callers see null only if setDisplayMethod is given null.
   */
  private DisplayMethod mDisplayMethod = DisplayMethod.UNSPECIFIED;

  /**
   * Defaults to UNKNOWN, the one constant without a serialized name.
   */
  private Navigation selectNavigation = Navigation.UNKNOWN;

  @Nullable
  private String mPbsMmShowId;

  @Nullable
  private String mPbsMmAssetId;

  private boolean mSelected;

  /**
   * Public and mutable, defaulting to the blank page; it takes part in equals and hashCode like
   * the other fields.
   */
  public String baseUrl = "about:blank";

  /**
   * Excluded from equals and hashCode, so two segments that differ only in internal id compare
   * equal.
   */
  private long mInternalId;

  public String getVimeoId() {
    return vimeoId;
  }

  public void setVimeoId(final String vimeoId) {
    this.vimeoId = vimeoId;
  }

  public String getImageUrl() {
    return imageUrl;
  }

  public void setImageUrl(final String imageUrl) {
    this.imageUrl = imageUrl;
  }

  public String getSegmentDescription() {
    return segmentDescription;
  }

  public void setSegmentDescription(final String segmentDescription) {
    this.segmentDescription = segmentDescription;
  }

  public String getShortDescription() {
    return shortDescription;
  }

  public void setShortDescription(final String shortDescription) {
    this.shortDescription = shortDescription;
  }

  public Date getAirDate() {
    return airDate;
  }

  public void setAirDate(final Date airDate) {
    this.airDate = airDate;
  }

  public String getAudioUrl() {
    return audioUrl;
  }

  public void setAudioUrl(final String audioUrl) {
    this.audioUrl = audioUrl;
  }

  public boolean isExpired() {
    return expired;
  }

  public void setExpired(final boolean expired) {
    this.expired = expired;
  }

  public boolean isHidePlayer() {
    return hidePlayer;
  }

  public void setHidePlayer(final boolean hidePlayer) {
    this.hidePlayer = hidePlayer;
  }

  public boolean isFingerprinting() {
    return fingerprinting;
  }

  public void setFingerprinting(final boolean fingerprinting) {
    this.fingerprinting = fingerprinting;
  }


  public Integer getId() {
    return id;
  }

  public void setId(final Integer id) {
    this.id = id;
  }

  public int getLength() {
    return length;
  }

  public void setLength(final int length) {
    this.length = length;
  }

  @Nullable
  public Integer getOriginalLength() {
    return originalLength;
  }

  public void setOriginalLength(@Nullable final Integer originalLength) {
    this.originalLength = originalLength;
  }

  public int getPosition() {
    return position;
  }

  public void setPosition(final int position) {
    this.position = position;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(final String title) {
    this.title = title;
  }


  /**
   * Guards the one-time trim in initUrl; setUrl resets it, so a newly set url is trimmed on its
   * first getUrl.
   */
  private boolean initedUrl;

  @Nullable
  public String getUrl() {
    return initedUrl ? url : initUrl();
  }

  // Trims the url once, on first access
  @Nullable
  private String initUrl() {
    initedUrl = true;
    if (url != null) {
      url = CharMatcher.whitespace().trimFrom(url);
    }
    return url;
  }

  /**
   * Clearing the flag defers trimming to the next getUrl; until then equals and hashCode see the
   * untrimmed value.
   */
  public void setUrl(final String url) {
    this.url = url;
    initedUrl = false;
  }


  public String getGuid() {
    return guid;
  }

  public void setGuid(String guid) {
    this.guid = guid;
  }

  public boolean isNewsFeed() {
    return isNewsFeed;
  }

  public void setNewsFeed(boolean newsFeed) {
    isNewsFeed = newsFeed;
  }

  /**
   * Returns the backing list itself, so changes made by the caller alter this segment and its
   * equals and hashCode.
   */
  public ArrayList<String> getAuthors() {
    return authors;
  }

  public void addAuthor(String author) {
    this.authors.add(author);
  }


  public DisplayMethod getDisplayMethod() {
    return mDisplayMethod;
  }

  public void setDisplayMethod(DisplayMethod displayMethod) {
    this.mDisplayMethod = displayMethod;
  }

  public Navigation getSelectNavigation() {
    return selectNavigation;
  }

  public void setSelectNavigation(Navigation selectNavigation) {
    this.selectNavigation = selectNavigation;
  }


  public String getOnDemandSource() {
    return onDemandSource;
  }

  public void setOnDemandSource(String onDemandSource) {
    this.onDemandSource = onDemandSource;
  }

  public String getFeedUrl() {
    return feedUrl;
  }

  public void setFeedUrl(String feedUrl) {
    this.feedUrl = feedUrl;
  }

  public String getCategory() {
    return category;
  }

  public void setCategory(String category) {
    this.category = category;
  }

  @Nullable
  public String getPbsMmShowId() {
    return mPbsMmShowId;
  }

  public void setPbsMmShowId(@Nullable String pbsMmShowId) {
    this.mPbsMmShowId = pbsMmShowId;
  }

  @Nullable
  public String getPbsMmAssetId() {
    return mPbsMmAssetId;
  }

  public void setPbsMmAssetId(@Nullable String pbsMmAssetId) {
    this.mPbsMmAssetId = pbsMmAssetId;
  }

  public boolean isSelected() {
    return mSelected;
  }

  public void setSelected(boolean isSelected) {
    this.mSelected = isSelected;
  }


  public long getInternalId() {
    return mInternalId;
  }

  public void setInternalId(long id) {
    mInternalId = id;
  }

  @Override
  public String toString() {
    return title;
  }

  public boolean hasAudio() {
    return LangUtils.isNotEmpty(audioUrl);
  }

  /**
   * Any one of the three video sources is enough, and a segment can report both audio and video at
   * once.
   */
  public boolean hasVideo() {
    return LangUtils.isNotEmpty(videoUrl) || LangUtils.isNotEmpty(vimeoId) || LangUtils.isNotEmpty(mYoutubeId);
  }

  public boolean isVimeo() {
    return LangUtils.isNotEmpty(vimeoId);
  }

  /**
   * The match ignores case, and a null onDemandSource gives false because the call is made on the
   * literal.
   */
  public boolean isRBMOnDemandLastEpisode() {
    return "RBMOnDemandLastEpisode".equalsIgnoreCase(onDemandSource);
  }

  /**
   * Joins in insertion order with a comma and a space: ["A", "B"] gives "A, B", and an empty list
   * gives an empty string. A null author makes Guava's Joiner throw NullPointerException.
   */
  public String formatAuthors() {
    return Joiner.on(", ").join(authors);
  }

  /**
   * Created on the first call to extras() and left out of equals and hashCode.
   */
  @Nullable
  private ExtrasService.SegmentExtra extras;

  /**
   * Lazily creates the holder, so callers always get a non-null instance and repeated calls return
   * the same one.
   */
  public ExtrasService.SegmentExtra extras() {
    if (extras == null) {
      extras = new ExtrasService.SegmentExtra();
    }
    return extras;
  }

  /**
   * Maps each display method to its wire string; UNSPECIFIED has none and stands for absent or
   * unrecognised input.
   */
  public enum DisplayMethod {
    IN_APP_LINK("InAppLink"),
    IN_APP_DESCRIPTION("InAppDescription"),
    IN_BROWSER_LINK("InBrowserLink"),
    IN_NEWS_RIVER_LINK("InNewsRiverLink"),
    UNSPECIFIED(null);

    @Nullable private final String serializedValue;

    DisplayMethod(@Nullable String serializedValue) {
      this.serializedValue = serializedValue;
    }

    @Nullable
    public String getSerializedValue() {
      return serializedValue;
    }

    /**
     * Matching ignores case, so "inapplink" returns IN_APP_LINK, while null, empty or unmatched
     * text returns UNSPECIFIED. The loop also visits UNSPECIFIED, but its null serialized value
     * never matches because equalsIgnoreCase(null) is false.
     */
    public static DisplayMethod fromStringIgnoreCase(@Nullable String value) {
      if (LangUtils.isEmpty(value)) return UNSPECIFIED;
      for (DisplayMethod displayMethod : values()) {
        if (value.equalsIgnoreCase(displayMethod.serializedValue)) {
          return displayMethod;
        }
      }
      return UNSPECIFIED;
    }
  }

  /**
   * Target screens for selection navigation, each tagged with the name used when serialized;
   * UNKNOWN has no tag and is the field default.
   */
  public enum Navigation {
    @SerializedName("Live")
    SELECT_NAVIGATION_LIVE_SCREEN,
    @SerializedName("News")
    SELECT_NAVIGATION_NEWS_SCREEN,
    @SerializedName("OnDemand")
    SELECT_NAVIGATION_ONDEMAND_SCREEN,
    @SerializedName("MemberBenefits")
    SELECT_NAVIGATION_MEMBER_BENEFITS_SCREEN,
    @SerializedName("Bookmark")
    SELECT_NAVIGATION_BOOKMARKS_SCREEN,
    @SerializedName("Search")
    SELECT_NAVIGATION_SEARCH_SCREEN,
    @SerializedName("Stations")
    SELECT_NAVIGATION_STATIONS_SCREEN,
    @SerializedName("Alarm")
    SELECT_NAVIGATION_ALARM_SCREEN,
    @SerializedName("SleepTimer")
    SELECT_NAVIGATION_SLEEP_TIMER_SCREEN,
    @SerializedName("HelpAndSupport")
    SELECT_NAVIGATION_HELP_AND_SUPPORT_SCREEN,
    @SerializedName("AuthorizedLogin")
    SELECT_NAVIGATION_AUTHORIZED_LOGIN,
    @SerializedName("AllegianceAuthorizedLogin")
    SELECT_NAVIGATION_ALLEGIANCE_AUTHORIZED_LOGIN,
    @SerializedName("VoiceRecording")
    SELECT_NAVIGATION_VOICE_RECORDING,
    @SerializedName("Donation")
    DONATION,
    UNKNOWN
  }

  /**
   * Requires the exact same class, so a subclass instance never equals a Segment. The url is
   * compared as stored, trimmed or not, and mInternalId, extras and initedUrl are not compared.
   */
  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    final Segment segment = (Segment) o;
    return expired == segment.expired &&
        fingerprinting == segment.fingerprinting &&
        hidePlayer == segment.hidePlayer &&
        length == segment.length &&
        Objects.equals(originalLength, segment.originalLength) &&
        position == segment.position &&
        isNewsFeed == segment.isNewsFeed &&
        mSelected == segment.mSelected &&
        Objects.equals(id, segment.id) &&
        Objects.equals(title, segment.title) &&
        Objects.equals(airDate, segment.airDate) &&
        Objects.equals(audioUrl, segment.audioUrl) &&
        Objects.equals(url, segment.url) &&
        Objects.equals(vimeoId, segment.vimeoId) &&
        Objects.equals(program, segment.program) &&
        Objects.equals(segmentDescription, segment.segmentDescription) &&
        Objects.equals(shortDescription, segment.shortDescription) &&
        Objects.equals(imageUrl, segment.imageUrl) &&
        Objects.equals(guid, segment.guid) &&
        Objects.equals(videoUrl, segment.videoUrl) &&
        Objects.equals(authors, segment.authors) &&
        mDisplayMethod == segment.mDisplayMethod &&
        Objects.equals(selectNavigation, segment.selectNavigation) &&
        Objects.equals(onDemandSource, segment.onDemandSource) &&
        Objects.equals(feedUrl, segment.feedUrl) &&
        Objects.equals(category, segment.category) &&
        Objects.equals(mPbsMmShowId, segment.mPbsMmShowId) &&
        Objects.equals(mPbsMmAssetId, segment.mPbsMmAssetId) &&
        Objects.equals(mYoutubeId, segment.mYoutubeId) &&
        Objects.equals(baseUrl, segment.baseUrl);
  }

  @Override
  public int hashCode() {
    // Hashes exactly the fields that equals compares, so equal segments share a hash. All of them
    // are mutable, so changing one, such as the selected flag, changes the hash of a segment
    // already held in a hash set or map.
    return Objects.hash(id, title, airDate, audioUrl, expired, fingerprinting, hidePlayer, length, originalLength, position,
        url, vimeoId, program, segmentDescription, shortDescription, imageUrl, guid, isNewsFeed, videoUrl,
        authors, mDisplayMethod, selectNavigation, onDemandSource, feedUrl, category, mPbsMmShowId, mPbsMmAssetId,
        mYoutubeId, mSelected, baseUrl);
  }


  /**
   * Reads air-date text with the format from TimeUtils.getAirDateFormat and writes the Date's
   * toString in upper case.
   */
  public static class AirDateConverter implements Converter<Date> {
    @Override
    public Date read(InputNode node) {
      try {
        String value = node.getValue();
        return TimeUtils.getAirDateFormat().parse(value);
      } catch (ParseException e) {
        e.printStackTrace();
      } catch (Exception e) {
        e.printStackTrace();
      }
      // Reached after any parse error or other exception, including missing node text; returning
      // Date(0), the epoch, lets the segment still load with a non-null air date.
      return new Date(0);
    }

    @Override
    public void write(OutputNode node, Date value) {
      // Uses Date.toString rather than the air-date format, so the written text follows the
      // default Date pattern in upper case.
      node.setValue(value.toString().toUpperCase());
    }
  }


  /**
   * Immutable reference to a parent item by type, numeric id, title and two optional links; the
   * constructor stores its arguments as given.
   */
  public static class Parent {
    @Nullable public final String type;
    public final long id;
    public final String title;
    @Nullable public final String apiLink;
    @Nullable public final String htmlLink;

    public Parent(String type, long id, String title, String apiLink, String htmlLink) {
      this.type = type;
      this.id = id;
      this.title = title;
      this.apiLink = apiLink;
      this.htmlLink = htmlLink;
    }
  }

  /**
   * Lightweight view of a segment for list display. Image urls that contain a fixed host-and-path
   * marker are flagged at construction. Each flagged url is returned with an "&c=" parameter
   * carrying a random value, which generateNextDfpUid replaces on demand.
   */
  public static class ShortInfo {
    /**
     * Shared by all ShortInfo instances; each call to next supplies the value appended after
     * "&c=".
     */
    private static final Randoms.RndSeq<String> UID_RND = Randoms.onAlphabet("0123456789", 9);
    public final long internalId;
    @Nullable public final String title;
    @Nullable private final String imageUrl;
    public final boolean hasAudio;
    public final boolean hasVideo;
    @Nullable public final String category;
    public final boolean selected;
    @Nullable private final String summary;

    private final boolean dfp;
    /**
     * Holds the last generated suffix. It stays null for unflagged items, and getImageUrl reads it
     * only for flagged ones.
     */
    private String dfpUidUrlPart;

    public ShortInfo(long internalId, @Nullable String title, @Nullable String imageUrl,
                     boolean hasAudio, boolean hasVideo, @Nullable String category, boolean selected,
                     @Nullable String summary) {
      this.internalId = internalId;
      this.title = title;
      this.imageUrl = imageUrl;
      this.hasAudio = hasAudio;
      this.hasVideo = hasVideo;
      this.category = category;
      this.selected = selected;
      this.summary = summary;
      // Must run before generateNextDfpUid, which acts only when dfp is already set.
      dfp = isDfpUrl(imageUrl);
      generateNextDfpUid();
    }

    /**
     * Each call draws a new value, so calling it before a redraw makes a flagged item's image url
     * differ from the previous one; unflagged items are untouched.
     */
    public void generateNextDfpUid() {
      // Called first by the constructor, so a dfp item's url always carries a uid.
      if (dfp) updateAndGetDfpUidUrlPart();
    }

    @Nullable
    public String getImageUrl() {
      // For a flagged url u, the result is u followed by "&c=" and the current random value; other
      // urls, null included, come back unchanged.
      return dfp ? imageUrl + dfpUidUrlPart : imageUrl;
    }

    @Nullable
    public String getSummary() {
      // The summary is shown as given; only the image url carries the uid.
      return summary;
    }

    @Contract("null -> false; _ -> _")
    private static boolean isDfpUrl(@Nullable String url) {
      // Null or empty urls are rejected before contains runs, which the contract annotation
      // records as null giving false.
      return LangUtils.isNotEmpty(url) && url.contains("pubads.g.doubleclick.net/gampad");
    }

    private String updateAndGetDfpUidUrlPart() {
      // Assigns and returns in one expression; the caller ignores the return value and relies on
      // the stored field.
      return dfpUidUrlPart = "&c=" + UID_RND.next();
    }
  }
}
