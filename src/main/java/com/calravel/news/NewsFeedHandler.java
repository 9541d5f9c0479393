/*
 * Turns RSS items and Atom entries into Segment objects while a SAX parse streams through a feed.
 * startElement opens a segment on item or entry and reads links and media held in attributes.
 * characters buffers text, and endElement applies that text to the open segment by element name.
 * When an item or entry closes, its segment goes to the listener. Tags outside any item or entry
 * are ignored, so channel titles and links never reach a segment. With a positive maximum, the
 * parse aborts with BreakParsingException right after that many segments, and callers must treat
 * that exception as a normal end.
 */
package com.calravel.news;

import androidx.annotation.Nullable;

import com.google.common.primitives.Ints;
import com.calravel.model.rbm.data.Program;
import com.calravel.model.rbm.data.Segment;
import com.calravel.model.rbm.impl.SegmentNavigationConverter;
import com.calravel.utils.TimeUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the items of an RSS or Atom feed into news segments, handing each to the listener, and
 * stops the parse once the maximum count is handed on. Element names come with their prefixes
 * ("media:content"), as the parser reports them with namespaces off.
 */
public class NewsFeedHandler extends DefaultHandler {

    /**
     * Called synchronously from endElement, once per finished item or entry, in feed order.
     */
    public interface Listener {
        void onSegmentParsed(Segment it);
    }

    /** Ends the parse once the maximum count of segments is reached. */
    public static class BreakParsingException extends SAXException {
        public BreakParsingException() {
            super("Max segments count reached");
        }
    }

    private final String mFeedUrl;
    private final int mMaxSegmentsCount;
    private final Listener mListener;
    /**
     * Holds the text of the current element only, since it is cleared at every start and end tag.
     * At a parent's end tag it therefore holds just what follows the parent's last child.
     */
    private final StringBuilder mText = new StringBuilder();
    @Nullable private Segment mSegment;
    /**
     * True between author tags, so a name element counts as an author only inside one.
     */
    private boolean mInAuthor;
    /**
     * Counts the segments handed on so far; it advances only when a maximum is set.
     */
    private int mCount;

    /**
     * @param maxSegmentsCount the most segments handed on; 0 means all
     */
    public NewsFeedHandler(String feedUrl, @Nullable String userAgent, int timeout, int maxSegmentsCount, Listener listener) {
        mFeedUrl = feedUrl;
        mMaxSegmentsCount = maxSegmentsCount;
        mListener = listener;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attrs) {
        // Cleared so that text from before this tag does not leak into it.
        mText.setLength(0);
        if (qName.equals("item") || qName.equals("entry")) {
            mSegment = new Segment();
            mSegment.setNewsFeed(true);
            mSegment.setFeedUrl(mFeedUrl);
            return;
        }
        // Tags outside an item or entry carry no segment data.
        if (mSegment == null) return;
        String url = attrs.getValue("url");
        // Media RSS may give the kind as medium ("image", "audio", "video") instead of a MIME
        // type. Both are matched by prefix below; for example, "image/jpeg" and "image" both count
        // as images.
        String type = attrs.getValue("type") != null ? attrs.getValue("type") : attrs.getValue("medium");
        switch (qName) {
            case "author":
                mInAuthor = true;
                break;
            case "link":
                // Atom: <link rel="alternate" href="..."/>
                String rel = attrs.getValue("rel");
                // A link with rel="self" or rel="enclosure" is skipped; only the alternate link,
                // or one with no rel, is taken as the page.
                if (attrs.getValue("href") != null && (rel == null || rel.equals("alternate"))) {
                    mSegment.setUrl(attrs.getValue("href"));
                }
                break;
            case "media:thumbnail":
                // The first image wins, whether it came from a thumbnail or from an image
                // enclosure.
                if (mSegment.getImageUrl() == null) mSegment.setImageUrl(url);
                break;
            case "enclosure":
            case "media:content":
                if (url == null || type == null) break;
                if (type.startsWith("image")) {
                    if (mSegment.getImageUrl() == null) mSegment.setImageUrl(url);
                } else if (type.startsWith("audio")) {
                    // Audio and video keep the last URL seen, unlike images.
                    mSegment.setAudioUrl(url);
                } else if (type.startsWith("video")) {
                    mSegment.setVideoUrl(url);
                }
                break;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        mText.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // Copied into a local variable because mSegment is cleared before the listener runs.
        Segment segment = mSegment;
        if (segment == null) return;
        String text = mText.toString().trim();
        mText.setLength(0);
        switch (qName) {
            case "item":
            case "entry":
                // Cleared before the listener runs, so the tags that follow, up to the next item,
                // are ignored.
                mSegment = null;
                mListener.onSegmentParsed(segment);
                // With a maximum of 3, the third segment is handed on, the count reaches 3, and
                // the parse stops. With 0, the count is never incremented or checked.
                if (mMaxSegmentsCount > 0 && ++mCount >= mMaxSegmentsCount) throw new BreakParsingException();
                break;
            case "title":
                segment.setTitle(text);
                break;
            case "link":
                // RSS puts the link in the text. Atom's empty link tag leaves its text empty,
                // which keeps the href already set at the start tag.
                if (!text.isEmpty()) segment.setUrl(text);
                break;
            case "guid":
            case "id":
                segment.setGuid(text);
                break;
            case "pubDate":
            case "published":
            case "dc:date":
                segment.setAirDate(parseDate(text));
                break;
            case "description":
            case "summary":
                segment.setShortDescription(stripTags(text));
                // The description, with its tags stripped, becomes the short text. It also becomes
                // the long text unless content sets one, whichever of the two comes first.
                if (segment.getSegmentDescription() == null) segment.setSegmentDescription(text);
                break;
            case "content:encoded":
            case "content":
                segment.setSegmentDescription(text);
                break;
            case "category":
                // Only the first category is kept.
                if (segment.getCategory() == null) segment.setCategory(text);
                break;
            case "dc:creator":
                segment.addAuthor(text);
                break;
            case "name":
                if (mInAuthor) segment.addAuthor(text);
                break;
            case "author":
                // RSS authors are text; Atom ones hold a <name>, read above.
                if (!text.isEmpty()) segment.addAuthor(text);
                // Reset when the author ends, so a name tag elsewhere in the entry is not taken as
                // an author.
                mInAuthor = false;
                break;
            case "ondemand-source":
                segment.setOnDemandSource(text);
                break;
            case "program-id":
                // Ints.tryParse gives null for text that is not a number, and the Program is built
                // with that null.
                segment.setProgram(new Program(Ints.tryParse(text)));
                break;
            case "navigation":
                // A name that matches no constant becomes Segment.Navigation.UNKNOWN.
                segment.setSelectNavigation(new SegmentNavigationConverter().deserialize(text));
                break;
            case "pbs-show-id":
                segment.setPbsMmShowId(text);
                break;
            case "pbs-asset-id":
                segment.setPbsMmAssetId(text);
                break;
            case "vimeo-id":
                segment.setVimeoId(text);
                break;
        }
    }

    private static String stripTags(String html) {
        // Drops everything between angle brackets: "<p>Hi <b>there</b></p>" gives "Hi there".
        // Entities are left as they are.
        return html.replaceAll("<[^>]*>", "").trim();
    }

    /** RFC 822 (RSS) or ISO 8601 (Atom) dates; null when neither fits. */
    @Nullable
    public static Date parseDate(String text) {
        try {
            // The RSS form uses English day and month names, hence Locale.US.
            return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).parse(text);
        } catch (ParseException ignored) {
        }
        // Normalizes an ISO time for the air-date format. A trailing Z becomes +0000, the colon in
        // the offset is dropped, and fractional seconds before the offset are removed; for
        // example, "T12:30:00.250+02:00" ends as "T12:30:00+0200".
        String iso = text.replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2")
                .replaceFirst("\\.\\d+(?=[+-]\\d{4}$)", "");
        try {
            return TimeUtils.getAirDateFormat().parse(iso);
        } catch (ParseException e) {
            return null;
        }
    }
}
