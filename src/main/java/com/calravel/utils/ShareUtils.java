/*
 * Builds and launches the app's share actions for stations and segments: email, SMS, Twitter,
 * Facebook, bookmarks, and station feedback by email or phone. The instance part works in order:
 * updateShareItems filters a resource-defined list of share options against the station, the
 * segment and the device, filling two index-aligned lists. showShareDialog then shows those labels
 * through ShareAdapter, so a dialog position matches the type at the same index of getShareTypes.
 * The static helpers fill message templates by replacing %% placeholders and shorten URLs through
 * UrlUtils before starting an intent. Bookmarks are created on an AsyncTask, with progress and
 * result dialogs on the UI thread.
 */
package com.calravel.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.brightcove.mobile.mediaapi.model.Video;
import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.common.base.Strings;
import com.calravel.R;
import com.calravel.activity.InitialActivity;
import com.calravel.activity.share.TwitterActivity;
import com.calravel.commons.android.app.Ctx;
import com.calravel.commons.lang.LangUtils;
import com.calravel.exception.BookmarkDAOException;
import com.calravel.exception.ExceptionHandler;
import com.calravel.model.rbm.data.Bookmark;
import com.calravel.model.rbm.data.Program;
import com.calravel.model.rbm.data.Segment;
import com.calravel.model.rbm.data.Station;
import com.calravel.model.rbm.impl.StationUtils;
import com.calravel.pra.common.CallAction;
import com.calravel.pra.nowplaying.service.SongInfo;
import com.calravel.service.StationsCacheService;

import java.util.ArrayList;
import java.util.Calendar;

public class ShareUtils {
	public static final String TAG = "ShareUtils";
	
	/**
	 * Share type keys that updateShareItems compares case-insensitively with the first string of
	 * each entry in the share resource array.
	 */
	public static final String BOOKMARK_TYPE = "bookmark_type";
	public static final String TWITTER_TYPE = "twitter_type";
	public static final String EMAIL_TYPE = "email_type";
	public static final String SMS_TYPE = "sms_type";
	public static final String FACEBOOK_TYPE = "facebook_type";
	public static final String FEEDBACK_PHONE_TYPE = "feedback_phone_type";
	public static final String FEEDBACK_EMAIL_TYPE = "feedback_email_type";

	public static final String CACHE_NAME_FORMAT = "TokenCache";
    private static final String CACHE_USER_ID_KEY = "SwitchUserSampleUserId";
    private static final String CACHE_USER_NAME_KEY = "SwitchUserSampleUserName";
    private static String userId = null;
    private static String userName = null;
	
	/**
	 * Set by updateShareItems; getShareArray reads resources through it, so updateShareItems must
	 * run before the list getters or showShareDialog are used.
	 */
	private Context mContext;

	private Station mStation;

	private Segment mSegment;
	
	/**
	 * Parallel to mShareItems: index i holds the type key for the label at index i. Both stay null
	 * until updateShareItems runs.
	 */
	private ArrayList<String> mShareTypes;
	
	private ArrayList<CharSequence> mShareItems;
	

	/**
	 * Rebuilds both lists on every call, so an earlier filter result never leaks into a later one.
	 * Feedback phone needs a non-empty phone number and a device with telephony. Feedback email
	 * needs both a non-empty address and a non-empty subject. Bookmark is dropped only for a
	 * news-feed segment. Every other type is always kept. For example, a station with an email
	 * address but no subject loses the feedback email row.
	 */
	public void updateShareItems(Context context, Station station, Segment segment) {
		mStation = station;
		mSegment = segment;
		mContext = context;
		
		mShareItems = new ArrayList<CharSequence>();
		
		PackageManager pm = mContext.getPackageManager();
		
		// Each entry holds the type key at index 0 and the display label at index 1.
		String[][] allShareItems = getShareArray();
		
		mShareTypes = new ArrayList<String>();
		
		for (String[] s : allShareItems) {
			if (s[0].equalsIgnoreCase(FEEDBACK_PHONE_TYPE)) {
				if (mStation != null) {
					if ((mStation.getFeedbackPhone() != null) && (mStation.getFeedbackPhone().length() > 0)) {						
						// Hides the call option on devices that cannot place calls, such as
						// tablets without telephony.
						if (pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
							mShareTypes.add(s[0]);
							mShareItems.add(s[1]);
						}
					}				
				}
			} else if (s[0].equalsIgnoreCase(FEEDBACK_EMAIL_TYPE)) {
				if (mStation != null) {
					if ((mStation.getFeedbackEmail() != null) && (mStation.getFeedbackEmail().length() > 0)) {						
						if ((mStation.getFeedbackEmailSubject() != null) && (mStation.getFeedbackEmailSubject().length() > 0)) {
							mShareTypes.add(s[0]);
							mShareItems.add(s[1]);
						}
					}
				}	
			} else if (s[0].equalsIgnoreCase(BOOKMARK_TYPE) && mSegment != null) {
				if (!mSegment.isNewsFeed()) {
					mShareTypes.add(s[0]);
					mShareItems.add(s[1]);
				}
			} else {
				mShareTypes.add(s[0]);
				mShareItems.add(s[1]);
			}
		}
	}
	
	/**
	 * R.array.shareArray is a typed array of references to string arrays. Each slot is resolved to
	 * its string array, and a slot with no resource id stays null. recycle releases the TypedArray
	 * and must come after the last getResourceId call.
	 */
	private String[][] getShareArray() {
		Resources r = mContext.getResources();
		TypedArray a = r.obtainTypedArray(R.array.shareArray);
		String[][] shareArray = new String[a.length()][];
		for (int i = 0; i < shareArray.length; i++) {
		    int id = a.getResourceId(i, 0);
		    if (id > 0) {
		        shareArray[i] = r.getStringArray(id);
		    }
		}
		a.recycle();
		
		return shareArray;
	}

	/**
	 * The rows are the labels from the most recent updateShareItems call. clickListener receives
	 * the tapped position, which indexes getShareTypes.
	 */
	public void showShareDialog(Context context, Station station,
			DialogInterface.OnClickListener clickListener, Segment segment) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.popup_share_title);
		builder.setIcon(android.R.drawable.ic_menu_share);
		builder.setAdapter(new ShareAdapter(context, getShareItems()), clickListener);
    	AlertDialog alert = builder.create();
    	alert.show();
	}

	public ArrayList<String> getShareTypes() {
		return mShareTypes;
	}
	
	public ArrayList<CharSequence> getShareItems() {
		return mShareItems;
	}
	
	/**
	 * Leaves the key absent when the value is null or empty, rather than storing an empty string.
	 */
	private static void addToFacebookBundleIfNotNull(Bundle bundle, String key, String value) {
		if (value != null && value.length() > 0) {
			bundle.putString(key, value);
		}
	}

	/**
	 * The intent is built inside the shortening callback, so nothing opens until UrlUtils returns
	 * a short URL. The body starts with a newline and puts the program title first when one
	 * exists. For example, program "Morning Show", title "<b>News</b>" and footer F give
	 * "\nMorning Show\nNews\n<short>\n\nF". Html.fromHtml strips the markup from the segment
	 * title.
	 */
	public static void shareThroughEmail(final Context context, final Segment segment) {
		Log.d(TAG, "Sharing through email...");
		UrlUtils.shorten(Ctx.activity(context), segment.getUrl(), (shortUrl) -> {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(Intent.EXTRA_SUBJECT,
					context.getString(R.string.share_default_subject));
            String footer = context.getString(R.string.share_message_footer);
            if (segment.getProgram() != null && segment.getProgram().getTitle() != null) {
                emailIntent.putExtra(Intent.EXTRA_TEXT,
                        String.format("\n%s\n%s\n%s\n\n%s",
                                segment.getProgram().getTitle(),
                                Html.fromHtml(segment.getTitle()).toString(),
                                shortUrl, footer));
            } else {
                emailIntent.putExtra(Intent.EXTRA_TEXT,
                        String.format("\n%s\n%s\n\n%s",
                                Html.fromHtml(segment.getTitle()).toString(),
                                shortUrl, footer));
            }
            // When no app handles message/rfc822, the user sees an alert instead of a crash.
            try {
                context.startActivity(emailIntent);
            } catch (ActivityNotFoundException ex) {
                Log.w(TAG, "No activity found to send emails", ex);
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(context.getString(R.string.no_email_clients));
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
	}

	/**
	 * A null segment does nothing. A segment without a program is bookmarked by station id and
	 * GUID. A segment with a program is bookmarked by program id and segment id.
	 */
	public static void shareThroughBookmark(final Context context,
							                final int stationId, final Segment segment, final StationsCacheService stationsCacheService) {
		if (segment != null) {
			// Without a program, the GUID must be non-empty. With a program, both ids must be zero
			// or more. For example, segment id -1 with program id 5 gives false and shows the
			// cannot-be-bookmarked alert.
			boolean canBookmark = segment.getProgram() == null ? segment.getGuid() != null && segment.getGuid().length() > 0 : segment.getId().intValue() >= 0 && segment.getProgram().getId().intValue() >= 0;
			if (canBookmark) {
				// The service call runs in doInBackground. The progress dialog and the result
				// dialogs run on the UI thread in onPreExecute and onPostExecute.
				new AsyncTask<Void, Void, Result>() {

					private ProgressDialog mProgressDialog;

					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						mProgressDialog = DialogUtils.showProgressDialog(context);
					}

					@Override
					protected Result doInBackground(Void... params) {
						try {
							Bookmark bookmark = null;
							if (segment.getProgram() != null) {
								bookmark = stationsCacheService.createBookmarkByProgramAndSegment(0, segment
										.getProgram().getId().intValue(), segment.getId().intValue());
							} else {
								bookmark = stationsCacheService
										.createBookmarkByStationIdAndGuid(stationId, segment.getGuid());
							}
							return new Result(bookmark, null);
						} catch (BookmarkDAOException ex) {
							// The failure travels back in Result so onPostExecute can report it on
							// the UI thread.
							Log.e(TAG, "Failed to create bookmark", ex);
							return new Result(null, ex);
						}
					}

					@Override
					protected void onPostExecute(Result result) {
						// A failed dismiss is only printed, so the outcome dialog below is still
						// shown.
						if (mProgressDialog != null) {
							try {
								mProgressDialog.dismiss();
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
						// Name choice: the bookmark's own program title wins. Otherwise the
						// StationUtils name is used, falling back to the stripped segment title
						// when that name is empty or the segment had no program.
						if (result.getBookmark() != null) {
							String programName = StationUtils.getProgramName(result
									.getBookmark());
							if (result.getBookmark().getProgram() != null) {
								programName = result.getBookmark().getProgram()
										.getTitle();
							} else if (programName == null || programName.length() == 0
									|| segment.getProgram() == null) {
								programName = Html.fromHtml(segment.getTitle())
										.toString();
							}
							String message = null;
							// A bookmark with a segment is ready now. One with only an expected
							// time reports the whole hours until then. One with neither is
							// reported as not available.
							if (result.getBookmark().getSegment() != null) {
								message = context.getString(
										R.string.bookmark_created, programName);
							} else if (result.getBookmark()
									.getSegmentExpectedAt() != null) {
								int hours = TimeUtils
										.getRangeInHours(
												Calendar.getInstance().getTime(),
												result.getBookmark()
														.getSegmentExpectedAt());
								message = context.getString(
										R.string.bookmark_available, programName,
										hours);
							} else {
								message = context.getString(
										R.string.bookmark_not_available, programName);
							}
							DialogUtils.showInfoDialog(context, message);
						} else {
							// Reached when the service threw BookmarkDAOException, so the
							// exception is non-null.
							ExceptionHandler
									.handle(context, result.getException());
						}
					}

				}.execute();
			} else {
				DialogUtils
						.showAlertDialog(
								context,
								String.format(
										context.getString(R.string.bookmark_cannot_be_bookmarked),
										Html.fromHtml(segment.getTitle()).toString()));
			}
		}
	}

	/**
	 * Carries the outcome of doInBackground to onPostExecute: the bookmark on success, or the
	 * BookmarkDAOException on failure. Callers test the bookmark first.
	 */
	private static class Result {

		private final Bookmark bookmark;

		private final Exception exception;

		private Result(Bookmark bookmark, Exception exception) {
			this.bookmark = bookmark;
			this.exception = exception;
		}

		public Bookmark getBookmark() {
			return bookmark;
		}

		public Exception getException() {
			return exception;
		}

	}

	/**
	 * Bookmarks whatever the station played timeShift seconds ago. The progress dialog is shown on
	 * the calling thread before the task starts, so this must be called from the UI thread.
	 */
	public static void shareThroughBookmark(final Context context, final int stationId, final int timeShift, final StationsCacheService stationsCacheService) {
		final ProgressDialog mDialog = DialogUtils.showProgressDialog(context);
		new AsyncTask<Void, Void, Result>() {

			@Override
			protected Result doInBackground(Void... params) {
				LogUtils.d(TAG, "Bookmark shift: " + timeShift);
				Bookmark bookmark = null;
				try {
					Calendar calendar = Calendar.getInstance();
					// The shift is subtracted from the current time. For example, timeShift 90 at
					// 10:00:00 asks for the item at 09:58:30.
					calendar.add(Calendar.SECOND, -timeShift);
					LogUtils.d(TAG, "Create bookmark: " + calendar);
					bookmark = stationsCacheService.createBookmarkByTime(0, stationId, calendar.getTime());
					return new Result(bookmark, null);
				} catch (BookmarkDAOException ex) {
					return new Result(null, ex);
				}
			}

			@Override
			protected void onPostExecute(Result result) {
				if (result.getBookmark() != null) {
					String message = null;
					if (result.getBookmark().getSegmentExpectedAt() != null) {
						int hours = TimeUtils.getRangeInHours(Calendar.getInstance().getTime(), result.getBookmark().getSegmentExpectedAt());
						// Choosing by hours: 0 gives the available-soon text, 1 gives the
						// available-in-an-hour text, and any other value, such as 3, fills
						// bookmark_available with the count.
						if (hours == 0) {
							message = context.getString(R.string.bookmark_available_soon, StationUtils.getProgramName(result.getBookmark()));
						} else if (hours == 1){
							message = context.getString(R.string.bookmark_available_in_hour, StationUtils.getProgramName(result.getBookmark()));
						} else {
							message = context.getString(R.string.bookmark_available,
									StationUtils.getProgramName(result.getBookmark()),
									hours);
						}
					} else {
						message = context.getString(R.string.bookmark_created,
								StationUtils.getProgramName(result.getBookmark()));
					}
					if (context != null) {
						DialogUtils.showInfoDialog(context, message);
					}
				} else {
					ExceptionHandler.handle(context, result.getException());
				}
				// In this overload the progress dialog closes after the result dialog opens,
				// unlike the segment overload, which closes it first.
				if (mDialog != null) {
					try {
						mDialog.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}.execute();
	}

	public static void shareThroughFeedbackEmail(Context context, Station station) {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
		// ACTION_SENDTO with a mailto URI limits the chooser to email apps. NEW_TASK on the chooser
		// lets this start from a non-Activity context.
		emailIntent.setData(Uri.parse("mailto:" + station.getFeedbackEmail()));
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, station.getFeedbackEmailSubject());
		emailIntent.putExtra(Intent.EXTRA_TEXT, "");
		emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.email_share_title))
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
	
	/**
	 * Hands the station's feedback number to CallAction, which performs the call from this
	 * context.
	 */
	public static void shareThroughFeedbackPhone(Context context, Station station) {
		String phoneNumber = station.getFeedbackPhone();
		new CallAction(phoneNumber).perform(context);       
	}	
	
	/**
	 * The song template is used only when songInfo passes
	 * PlaylistDatasource.isValidToShowInPlaylist. Otherwise the plain live caption names only the
	 * stream, the program and the account.
	 */
	public static void shareWithFacebookLive(Context context, Station station, @Nullable SongInfo songInfo, String programTitle, String url) {
		String facebookID = station.getFacebookAccount();
		String streamTitle = station.getName();
		if (!PlaylistDatasource.isValidToShowInPlaylist(songInfo)) {
			String message = context.getString(R.string.facebookShareCaption);
			message = fmtLiveShareMsgTpl(message, streamTitle, programTitle, facebookID);
			shareWithFacebook(context, message, url, null, station.getFullLargeLogoUrl());
		} else {
			String message = context.getString(R.string.facebookLiveShareCaption);
			message = fmtLiveSongShareMsgTpl(message, streamTitle, programTitle, songInfo, facebookID);
			shareWithFacebook(context, message, url, null, station.getFullLargeLogoUrl());
		}
	}

	/**
	 * The video name fills both %%Stream and %%Program, and %%Account becomes empty.
	 */
	public static void shareWithFacebook(Context context, Video video) {
		String message = context.getString(R.string.facebookShareCaption);
		String programTitle = video.getName();
		message = fmtLiveShareMsgTpl(message, video.getName(), programTitle, "");
		shareWithFacebook(context, message, video.getFlvUrl(), null, video.getThumbnailUrl());
	}

	/**
	 * A null station falls back to the favorite station from InitialActivity. A news-feed segment
	 * with its own image uses that image; every other case uses the station's large logo. A
	 * segment without a program gets an empty program title, so %%Program is replaced with
	 * nothing.
	 */
	public static void shareWithFacebookOnDemand(Context context, Station station, Segment segment) {
		if(station == null) station = InitialActivity.getFavoriteStationInfo();
		String mediaImageUrl = (segment.isNewsFeed() && LangUtils.isNotEmpty(segment.getImageUrl()))
				? segment.getImageUrl()
				: station.getFullLargeLogoUrl();
		String programTitle = null;
		if(segment.getProgram() != null) programTitle = segment.getProgram().getTitle();
		if(programTitle == null) programTitle = "";
		String segmentTitle = Html.fromHtml(segment.getTitle()).toString();
		String facebookID = station.getFacebookAccount();
		String message = context.getString(R.string.facebookOnDemandShareCaption);
		message = fmtSegmentShareMsgTpl(message, programTitle, segmentTitle, facebookID);
		shareWithFacebook(context, message, segment.getUrl(), programTitle, mediaImageUrl);
	}

	/**
	 * context must be an Activity because ShareDialog.show receives it through a cast. The message
	 * goes in as the quote, and the link is attached only when url is non-empty.
	 */
	public static void shareWithFacebook(Context context, String message, String url, String mediaTitle,	String mediaImageUrl) {
		// The SDK is started only when something is shared on Facebook.
		if (!FacebookSdk.isInitialized()) FacebookSdk.sdkInitialize(context.getApplicationContext());
		ShareLinkContent content = new ShareLinkContent.Builder()
			.setQuote(message)
			.setContentUrl(LangUtils.isNotEmpty(url) ? Uri.parse(url) : null)
			.build();
		ShareDialog.show((Activity) context, content);
	}


	/**
	 * The video name alone is the caption, and the video's FLV URL is the link.
	 */
	public static void shareWithTwitterVideo(Context context, Video video) {
		String message = video.getName();
		shareWithTwitter(context, message, video.getFlvUrl());
	}

	/**
	 * A null station falls back to the favorite station. Its Twitter account fills %%Account.
	 */
	public static void shareWithTwitterOnDemand(Context context, Station station, Segment segment) {
		if(station == null) station = InitialActivity.getFavoriteStationInfo();
		String template = context.getString(R.string.twitterOnDemandShareCaption);
		String message = buildOnDemandMsg(template, segment, station.getTwitterAccount());
		shareWithTwitter(context, message, segment.getUrl());
	}

	/**
	 * Share live station stream on Twitter, including current playing track if available.
	 */
	public static void shareWithTwitterLive(Context context, Station station, @Nullable SongInfo songInfo, String programName, String url) {
		// Both templates are loaded up front, and buildLiveMessage picks one based on whether the
		// song can be shown.
		String stationName = station.getName();
		String twitterID = station.getTwitterAccount();
		String liveTmpl = context.getString(R.string.twitterShareCaption);
		String songTmpl = context.getString(R.string.twitterLiveShareCaption);
		String message = buildLiveMessage(liveTmpl, songTmpl, songInfo, stationName, programName, twitterID);
		shareWithTwitter(context, message, url);
	}

	/**
	 * With a URL, TwitterActivity starts only from the shortening callback. The caption is then
	 * truncated against the shortened URL and the short URL is passed as twitterUrl. Without a
	 * URL, the caption goes unchanged and no twitterUrl extra is set.
	 */
	private static void shareWithTwitter(Context context, String message, String url) {
		Intent intent = new Intent(context, TwitterActivity.class);
		if (LangUtils.isNotEmpty(url)) {
			Log.v("Twitter url", url);
			UrlUtils.shorten(Ctx.activity(context), url, (result) -> {
				String twitterMessage = truncateTwitterMsgIfNeeded(message, result);
				intent.putExtra("twitterCaption", twitterMessage);
				intent.putExtra("twitterUrl", result);
				context.startActivity(intent);
			});
		} else {
			intent.putExtra("twitterCaption", message);
			context.startActivity(intent);
		}

	}

	/**
	 * The message is kept whole when message plus URL is shorter than MAX_TWITTER_LENGTH.
	 * Otherwise it is cut.
	 */
	static String truncateTwitterMsgIfNeeded(String twitterMsg, String shortenedUrl) {
		return isTwitterMessageNotLong(twitterMsg, shortenedUrl)
				? twitterMsg
				: truncateTwitterMessage(twitterMsg, shortenedUrl);
	}

	private static String truncateTwitterMessage(String twitterMsg, String shortenedUrl) {
		// Space is reserved for the URL, one separator and five spare characters. For example, a
		// 23-character URL gives 140-23-1-5 = 111, so a 130-character message becomes its first
		// 111 characters plus an ellipsis. Only called when message plus URL is at least 140
		// characters, so the message is always longer than charLimit.
		int charLimit = MAX_TWITTER_LENGTH - shortenedUrl.length() - 1 - 5;
		return twitterMsg.substring(0, charLimit) + "\u2026";
	}

	private static boolean isTwitterMessageNotLong(String twitterMsg, String shortenedUrl) {
		// The test is strict, so a total of exactly 140 characters is still truncated.
		return twitterMsg.length() + shortenedUrl.length() < MAX_TWITTER_LENGTH;
	}

	/**
	 * Same template selection as the Twitter live share, but with SMS templates. The station's
	 * Twitter account still fills %%Account.
	 */
	public static void shareWithSmsLive(Context context, Station station, SongInfo song, String programName, String url) {
		String stationName = station.getName();
		String twitterID = station.getTwitterAccount();
		String liveTmpl = context.getString(R.string.shareSmsLiveTpl);
		String songTmpl = context.getString(R.string.shareSmsSongTpl);
		String message = buildLiveMessage(liveTmpl, songTmpl, song, stationName, programName, twitterID);
		shareWithSms(context, message, url);
	}

	/**
	 * A null station falls back to the favorite station. A segment without a program sends only
	 * its stripped title.
	 */
	public static void shareWithSmsOnDemand(Context context, Station station, Segment segment) {
		if(station == null) station = InitialActivity.getFavoriteStationInfo();
		String template = context.getString(R.string.shareSmsOnDemandTpl);
		String message = buildOnDemandMsg(template, segment, station.getTwitterAccount());
		shareWithSms(context, message, segment.getUrl());
	}

	/**
	 * The length limit applies to tweets and also to SMS bodies, through appendUrl.
	 */
	private static final int MAX_TWITTER_LENGTH = 140;

	/**
	 * ACTION_VIEW on a bare sms: URI opens the messaging app with an empty recipient, and the
	 * sms_body extra prefills the text. With a URL, the app opens only after shortening completes.
	 */
	public static void shareWithSms(Context context, String message, String url) {
		Intent shareIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"));
		if (LangUtils.isNotEmpty(url)) {
			UrlUtils.shorten(Ctx.activity(context), url, (result) -> {
				String smsBody = appendUrl(message, result);
				shareIntent.putExtra("sms_body", smsBody);
				context.startActivity(shareIntent);
			});
		} else {
			shareIntent.putExtra("sms_body", message);
			context.startActivity(shareIntent);
		}
	}

	/**
	 * Appends <code>url</code> to the <code>twitterMsg</code> ensuring it fits within the
	 * {@link ShareUtils#MAX_TWITTER_LENGTH} character limit.
	 *
	 * @param twitterMsg   Base twitter message, the beginning of the final output message.
	 * @param shortenedUrl URL string to append to <code>twitterMsg</code>.
	 * @return <code>twitterMsg</code> appended with the <code>url</code> or a truncated version
	 * thereof if the total length exceeded {@link ShareUtils#MAX_TWITTER_LENGTH}.
	 */
	static String appendUrl(String twitterMsg, String shortenedUrl) {
		// Example: a 120-character message with a 23-character URL totals 143, so the message is
		// cut to 111 characters plus an ellipsis. After the space and the URL the result is 136
		// characters.
		String truncatedMsg = truncateTwitterMsgIfNeeded(twitterMsg, shortenedUrl);
		return truncatedMsg + " " + shortenedUrl;
	}

	/**
	 * Every occurrence of each placeholder is replaced. Only the account is null-safe;
	 * String.replace throws on a null program or stream title when the template contains that
	 * placeholder. For example, "%%Program on %%Stream" with "Morning Show" and "Station One"
	 * gives "Morning Show on Station One".
	 */
	private static String fmtLiveShareMsgTpl(String message, String streamTitle, String programTitle, String twitterID) {
		if (message.contains("%%Program")) {
			message = message.replace("%%Program", programTitle);
		}
		if (message.contains("%%Stream")) {
			message = message.replace("%%Stream", streamTitle);
		}
		if (message.contains("%%Account")) {
			message = message.replace("%%Account", Strings.nullToEmpty(twitterID));
		}
		return message;
	}

	/**
	 * Song and artist placeholders are filled first, then stream, program and account. A null
	 * artist becomes an empty string.
	 */
	private static String fmtLiveSongShareMsgTpl(String message, String streamTitle, String programTitle, @Nullable SongInfo songInfo, String twitterID) {
		if (message.contains("%%Song")) {
			// Only called with a song that names its track; a song may lack its artist.
			message = message.replace("%%Song", songInfo.trackName);
		}
		if (message.contains("%%Artist")) {
			message = message.replace("%%Artist", Strings.nullToEmpty(songInfo.artistName));
		}
		if (message.contains("%%Stream")) {
			message = message.replace("%%Stream", streamTitle);
		}
		if (message.contains("%%Program")) {
			message = message.replace("%%Program", programTitle);
		}
		if (message.contains("%%Account")) {
			message = message.replace("%%Account", Strings.nullToEmpty(twitterID));
		}
		return message;
	}

	/**
	 * Fills the on-demand template. programTitle and segmentTitle must be non-null when the
	 * template uses their placeholders, since String.replace rejects null.
	 */
	private static String fmtSegmentShareMsgTpl(String message, String programTitle, String segmentTitle, String twitterID) {
		if (message.contains("%%Program")) {
			message = message.replace("%%Program", programTitle);
		}
		if (message.contains("%%Segment")) {
			message = message.replace("%%Segment", segmentTitle);
		}
		if (message.contains("%%Account")) {
			message = message.replace("%%Account", Strings.nullToEmpty(twitterID));
		}
		return message;
	}

	/**
	 * The template is used only when the segment has a program, and a null program title becomes
	 * empty. Without a program, the stripped segment title alone is returned and the account is
	 * dropped.
	 */
	private static String buildOnDemandMsg(String template, Segment segment, String twitterID) {
		String segmentTitle = Html.fromHtml(segment.getTitle()).toString();
		Program prog = segment.getProgram();
		if (prog != null) {
			return fmtSegmentShareMsgTpl(template, Strings.nullToEmpty(prog.getTitle()), segmentTitle, twitterID);
		} else {
			return segmentTitle;
		}
	}

	/**
	 * Picks the song template only when songInfo passes
	 * PlaylistDatasource.isValidToShowInPlaylist. Otherwise the live template is used and songInfo
	 * is never read.
	 */
	private static String buildLiveMessage(String liveTmpl, String songTmpl, @Nullable SongInfo songInfo, String stationName, String programName, String twitterId) {
		return !PlaylistDatasource.isValidToShowInPlaylist(songInfo)
				? fmtLiveShareMsgTpl(liveTmpl, stationName, programName, twitterId)
				: fmtLiveSongShareMsgTpl(songTmpl, stationName, programName, songInfo, twitterId);
	}
	public ShareUtils() {}

	/**
	 * An inner class, so each adapter belongs to a ShareUtils instance. It shows the labels passed
	 * in, one item_share row each. Item ids are always 0, so callers rely on positions.
	 */
	public class ShareAdapter extends BaseAdapter {

		private final ArrayList<CharSequence> mItems;
		private final LayoutInflater mLInflater;

		public ShareAdapter(Context context, ArrayList<CharSequence> items) {
			this.mItems = items;
			this.mLInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public CharSequence getItem(int i) {
			return mItems.get(i);
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Reuses a recycled row when the list offers one, and inflates only otherwise.
			if (convertView == null)
				convertView = mLInflater.inflate(R.layout.item_share, parent, false);

			TextView text = convertView.findViewById(R.id.title);
			text.setText(getItem(position));

			return convertView;
		}
	}

    /**
     * Creates an intent to share the provided message.
     */
    public static Intent createShareIntent(String subject, String text, String link) {
        // Subject and text go in as plain-text extras, with the link on its own line after the
        // text. A null link appears as the word null, by Java string concatenation.
        return new Intent()
                .setAction(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, text + "\n" + link)
                .setType("text/plain");
    }
}
