/*
 * Fetches news segments for a feed address and picks the source by substrings of its URL. YouTube
 * API or combiner JSON addresses go to YoutubeClient, and addresses holding an access token or on
 * facebook.com go to FacebookClient. Any other address is downloaded over HTTP and parsed as XML
 * with SAX through NewsFeedHandler. Segments are either returned as a list or pushed to the
 * caller's listener one by one. On the SAX path, a listener means the caller gets segments only
 * through callbacks and a null return; without one, a private collecting listener builds the
 * returned list.
 */
package com.calravel.model;

import android.util.Log;

import androidx.annotation.Nullable;

import com.google.common.net.MediaType;
import com.calravel.commons.connection.http.Httpx;
import com.calravel.commons.lang.LangUtils;
import com.calravel.model.impl.web.FacebookClient;
import com.calravel.model.impl.web.YoutubeClient;
import com.calravel.model.rbm.data.Segment;
import com.calravel.news.NewsFeedHandler;

import java.io.IOException;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import okhttp3.HttpUrl;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Feed provider for News segment type (RSS, YouTube and Facebook feeds).
 */
public final class LiveFeeds {

	private static final String TAG = LiveFeeds.class.getSimpleName();

	/**
	 * 
	 * @param feedUrl RSS feed address
	 * @param userAgent user agent value for request's headers
	 * @param timeout read operation timeout
	 * @param maxSegmentsCount max count of created segments
	 * @return list of feed elements
	 */
	@Nullable
	public static ArrayList<Segment> fetchNews(URL feedUrl,
	                                           @Nullable String userAgent,
	                                           int timeout,
	                                           @Nullable Integer maxSegmentsCount,
	                                           @Nullable String authorization,
	                                           @Nullable NewsFeedHandler.Listener listener) {
		Log.d(TAG, "- fetchNews");
		final String feedUri = feedUrl.toString();
		// Order matters: a YouTube match never reaches the Facebook checks, and a facebook.com URL
		// that also holds access_token takes the token branch, not the plain facebook.com one.
		if (feedUri.contains("www.googleapis.com/youtube/v3") || feedUri.contains("youtubecombiner.json")) {
			final ArrayList<Segment> segments = YoutubeClient.parseYouTubeFeed(feedUri);
			// The listener is called only after the whole list is fetched, and the list is still
			// returned, unlike the SAX path.
			if (listener != null) {
				for (Segment it : segments)
					listener.onSegmentParsed(it);
			}
			return segments;
		} else if (feedUri.contains("access_token")) {
			final ArrayList<Segment> segments = FacebookClient.requestFacebookFeed(feedUri);
			if (listener != null) {
				for (Segment it : segments)
					listener.onSegmentParsed(it);
			}
			return segments;
		} else if (feedUri.contains("facebook.com")) {
			final ArrayList<Segment> segments = FacebookClient.getSegments(feedUri);
			if (listener != null) {
				for (Segment it : segments)
					listener.onSegmentParsed(it);
			}
			return segments;
		} else {
			// With no listener, segments are collected so the caller still gets a list back.
			if (listener == null) {
				SegmentListBuilder builder = new SegmentListBuilder();
				fetchNewsBySAX(feedUrl, userAgent, timeout, maxSegmentsCount, authorization, builder);
				return builder.segments;
			} else {
				// Segments reach the listener while parsing runs; this null return is not a
				// failure signal.
				fetchNewsBySAX(feedUrl, userAgent, timeout, maxSegmentsCount, authorization, listener);
				return null;
			}
		}
	}

	/**
	 * Request and parse errors are logged and swallowed, so a failed fetch just stops delivery,
	 * and segments already passed to the listener stay delivered.
	 */
	@Nullable
	private static void fetchNewsBySAX(URL feedUrl,
	                                   @Nullable String userAgent,
	                                   int timeout,
	                                   @Nullable Integer maxSegmentsCount,
	                                   @Nullable String authorization,
	                                   NewsFeedHandler.Listener listener) {
		Log.d(TAG, "#fetchNewsBySAX feedUrl = " + feedUrl);
		NewsFeedHandler handler = new NewsFeedHandler(feedUrl.toString(),
				userAgent,
				timeout,
				LangUtils.intValue(maxSegmentsCount),
				listener);

		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// With namespace processing off and prefixes reported, the handler sees element names
			// exactly as written, prefix included.
			factory.setFeature("http://xml.org/sax/features/namespaces", false);
			factory.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
			SAXParser parser = factory.newSAXParser();
			XMLReader reader = parser.getXMLReader();
			reader.setContentHandler(handler);

			final Httpx.Builder builder = Httpx.request(HttpUrl.get(feedUrl));
			// The Authorization header is sent only when a non-empty value was given.
			if (LangUtils.isNotEmpty(authorization))
				builder.addHeader("Authorization", authorization);
			// try-with-resources closes the body reader even when parsing throws, including the
			// break exception.
			try (Reader stream = builder
					.addHeader("Accept-Encoding", "UTF-8")
					.addHeader("Content-Type", MediaType.ANY_APPLICATION_TYPE.toString())
					.execute()
					.body().charStream()) {
				final InputSource source = new InputSource(stream);
				reader.parse(source);
			}
		} catch (NewsFeedHandler.BreakParsingException e) {
			Log.v(TAG, "Exceed max segments count");
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Collects segments in the order the handler parses them, for the no-listener case.
	 */
	private static class SegmentListBuilder implements NewsFeedHandler.Listener {

		public final ArrayList<Segment> segments = new ArrayList<>();

		@Override
		public void onSegmentParsed(Segment it) {
			segments.add(it);
		}

	}

}
