/*
 * Runs a full-screen video screen that plays one video, given by URL and metadata in intent
 * extras, through an adapter chosen by TypeOfPlayer. Launcher writes those extras and can first
 * resolve the viewer's access, starting the screen only when access is granted. In onCreate a
 * YouTube URL may be handed to an external viewer instead; otherwise the adapter is initialized,
 * and its success callback resolves redirects before the final URI reaches the video view,
 * registers a close receiver and sends an analytics event. mIsPlaying, set by that callback and
 * cleared by the stop paths, decides whether onResume starts the view. A Cast connection, or
 * remote playback starting, hands control to ExpandedControlsActivity and closes this screen.
 */
package com.calravel.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.calravel.App;
import com.calravel.R;
import com.calravel.app.BaseActivity;
import com.calravel.app.BaseIntentBuilder;
import com.calravel.commons.android.app.RequestException;
import com.calravel.commons.android.app.RequestListener;
import com.calravel.commons.android.app.RequestTask;
import com.calravel.commons.android.app.Res;
import com.calravel.commons.android.util.Ui;
import com.calravel.commons.connection.http.RedirectionChecker;
import com.calravel.commons.func.Function;
import com.calravel.commons.func.trycatch.Try;
import com.calravel.commons.lang.LangUtils;
import com.calravel.fragments.LiveFragment;
import com.calravel.messaging.GoogleServices;
import com.calravel.model.rbm.data.Station;
import com.calravel.player.SbtPlayer;
import com.calravel.player.legacy.AudioServiceStatus;
import com.calravel.player.legacy.PlayerListener;
import com.calravel.player.remote.cast.ExpandedControlsActivity;
import com.calravel.player.remote.cast.RemoteCastSessionListener;
import com.calravel.player.video.ExoVideoPlayerAdapter;
import com.calravel.player.video.Player;
import com.calravel.player.video.SbtVideoView;
import com.calravel.player.video.SbtVideoViewAdapter;
import com.calravel.pra.metrics.google.OpenOnDemandItemParams;
import com.calravel.pra.metrics.google.OpenSectionItemParams;
import com.calravel.pra.pbs.passport.LoginActivity;
import com.calravel.pra.pbs.passport.PbsPassportManager;
import com.calravel.pra.pbs.passport.PbsPassportUtils;
import com.calravel.pra.player.CastHelper;
import com.calravel.utils.BroadcastCommunicator;
import com.calravel.utils.ShareUtils;
import com.calravel.utils.UrlUtils;
import com.calravel.video.YoutubeViewAdapter;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.concurrent.atomic.AtomicReference;

public class VideoPlayerActivity extends BaseActivity {
	private static final String TAG = MainActivity.class.getSimpleName();
	private static final String KEY_CURRENT_POSITION = App.keys.extra( "KEY_CURRENT_POSITION" );
	private static final String KEY_IS_PLAYING = App.keys.extra( "KEY_IS_PLAYING" );

	/**
	 * Gives the view's position divided by 1000 with integer truncation (65400 becomes 65), or
	 * null while mVideoView is unset; onResume hands it to the session metrics so they can read
	 * the position when they need it.
	 */
	private final Supplier<Integer> mPositionSupplier = new Supplier<Integer>() {
		@Override
		public Integer get() {
			return mVideoView != null? mVideoView.getPosition() / 1000 : null;
		}
	};

	/**
	 * Stores every input as an intent extra; onCreate and checkRedirections rebuild a Launcher
	 * from the intent with from() to read the same values back.
	 */
	public static class Launcher extends BaseIntentBuilder<Launcher> {
		private static final String EXTRA_IMAGE_URL = App.keys.extra( "IMAGE_URL" );
		private static final String EXTRA_DURATION = App.keys.extra( "DURATION" );
		private static final String EXTRA_DESCRIPTION = App.keys.extra( "DESCRIPTION" );
		private static final String EXTRA_VIDEO_PATH = App.keys.extra( "VIDEO_PATH" );
		private static final String EXTRA_CHILD_SECURITY = App.keys.extra( "CHILD_SECURITY" );
		private static final String EXTRA_VIDEO_TITLE = App.keys.extra( "VIDEO_TITLE" );
		private static final String EXTRA_PARENT_NAME = App.keys.extra( "PARENT_NAME" );
		private static final String EXTRA_PARENT_TYPE = App.keys.extra( "PARENT_TYPE" );
		private static final String EXTRA_VIDEO_COLLECTION = App.keys.extra( "VIDEO_COLLECTION" );
		private static final String EXTRA_VIDEO_SUBTITLE = App.keys.extra( "VIDEO_SUBTITLE" );
		private static final String EXTRA_CHAPTERS = App.keys.extra( "CHAPTERS" );
		private static final String EXTRA_SHARE_INTENT = App.keys.extra( "SHARE_INTENT" );
		private static final String EXTRA_SHARE_SUBJECT = App.keys.extra( "SHARE_SUBJECT" );
		private static final String EXTRA_SHARE_TEXT = App.keys.extra( "SHARE_TEXT" );
		private static final String EXTRA_SHARE_URL = App.keys.extra( "SHARE_URL" );

		public Launcher() {
			super( VideoPlayerActivity.class );
		}

		/**
		 * Resolves the access state in a RequestTask; a failure shows a toast, and on success only
		 * ACCESS_GRANTED starts the activity, LOGIN_REQUIRED and ACCESS_DENIED show a dialog, and
		 * any other state does nothing.
		 */
		public void startWithPassportCheck( final Context ctx, final boolean requireSignIn ) {
			new RequestTask<PbsPassportManager.AccessState>() {
				@Override
				protected PbsPassportManager.AccessState loadDataFromNetwork() throws Exception {
					return PbsPassportManager.AccessState.resolve( App.ctx().pbsCove(), requireSignIn );
				}
			}.execute( new RequestListener<PbsPassportManager.AccessState>() {
				@Override
				public void onRequestFailure( RequestException e ) {
					App.toast( ctx.getString( R.string.video_player_activity_cannot_verify_access ) );
				}
				@Override
				public void onRequestSuccess( PbsPassportManager.AccessState state ) {
					switch ( state ) {
						case LOGIN_REQUIRED:
							VideoPlayerActivity.showLoginAlertDialog( ctx );
							break;
						case ACCESS_DENIED:
							VideoPlayerActivity.showMVaultAlertDialog( ctx );
							break;
						case ACCESS_GRANTED:
							Launcher.this.start( ctx );
							break;
					}
				}
			} );
		}



		public Launcher videoTitle( String title ) { extras().putString( EXTRA_VIDEO_TITLE, title ); return this; }
		public Launcher videoPath( String url ) { extras().putString( EXTRA_VIDEO_PATH, url ); return this; }
		public Launcher childSecurity( boolean enabled ) { extras().putBoolean( EXTRA_CHILD_SECURITY, enabled ); return this; }
		public Launcher description( CharSequence description ) { extras().putCharSequence( EXTRA_DESCRIPTION, description ); return this; }
		public Launcher imageUrl( String url ) { extras().putString( EXTRA_IMAGE_URL, url ); return this; }
		public Launcher parentName( String name ) { extras().putString( EXTRA_PARENT_NAME, name ); return this; }
		public Launcher parentType( String type ) { extras().putString( EXTRA_PARENT_TYPE, type ); return this; }
		public Launcher videoCollection( String collection ) { extras().putString( EXTRA_VIDEO_COLLECTION, collection ); return this; }
		public Launcher videoSubtitle( String subtitle ) { extras().putString( EXTRA_VIDEO_SUBTITLE, subtitle ); return this; }

		public Launcher chapters( long[] chapters ) { extras().putLongArray( EXTRA_CHAPTERS, chapters ); return this; }

		public Launcher shareSubject( String subject ) { extras().putString( EXTRA_SHARE_SUBJECT, subject ); return this; }
		public Launcher shareText( String text ) { extras().putString( EXTRA_SHARE_TEXT, text ); return this; }
		public Launcher shareUrl( String url ) { extras().putString( EXTRA_SHARE_URL, url ); return this; }
		/**
		 * An Intent cannot go into a string extra directly, so it is stored as its URI form and
		 * rebuilt by shareIntent(); passing null stores a null string, which reads back as no
		 * intent.
		 */
		public Launcher shareIntent( @Nullable Intent intent ) {
			extras().putString( EXTRA_SHARE_INTENT, intent == null ? null : intent.toUri( 0 ) );
			return this;
		}

		public CharSequence description() { return extras().getCharSequence( EXTRA_DESCRIPTION ); }
		public String videoPath() { return extras().getString( EXTRA_VIDEO_PATH ); }
		public String videoTitle() { return extras().getString( EXTRA_VIDEO_TITLE ); }
		public String videoCollection() { return extras().getString( EXTRA_VIDEO_COLLECTION ); }
		public String videoSubtitle() { return extras().getString( EXTRA_VIDEO_SUBTITLE ); }
		/**
		 * Defaults to true, so child security stays on unless a caller turned it off explicitly.
		 */
		public boolean childSecurity() { return extras().getBoolean( EXTRA_CHILD_SECURITY, true ); }
		public String imageUrl() { return extras().getString( EXTRA_IMAGE_URL ); }
		public String parentName() { return extras().getString( EXTRA_PARENT_NAME ); }
		public String parentType() { return extras().getString( EXTRA_PARENT_TYPE ); }

		public long[] chapters() { return extras().getLongArray( EXTRA_CHAPTERS ); }

		@Nullable
		public Intent shareIntent() {
			String uri = extras().getString( EXTRA_SHARE_INTENT );
			// Returns null when the extra is missing or empty, and also when parsing fails,
			// because Try turns the parse exception into null.
			return LangUtils.isNotEmpty( uri )? Try.of( () -> Intent.parseUri( uri, 0 ) ).orNull() : null;
		}
		public String shareSubject() { return extras().getString( EXTRA_SHARE_SUBJECT ); }
		public String shareText() { return extras().getString( EXTRA_SHARE_TEXT ); }
		public String shareUrl() { return extras().getString( EXTRA_SHARE_URL ); }

		public static Launcher from( Intent intent ) { return new Launcher().copyFrom( intent ); }
	}

	/**
	 * Starts the screen directly, with no access check and with child security on.
	 */
	@Deprecated
	public static void start(Context context, String videoPath, String videoTitle) {
		new Launcher()
				.videoPath( videoPath )
				.videoTitle( videoTitle )
				.childSecurity( true )
				.start( context );
	}

	/**
	 * Cancel only dismisses; the neutral button opens the learn-more page and the positive one
	 * starts LoginActivity.
	 */
	private static void showLoginAlertDialog( final Context context ) {
		new AlertDialog.Builder( context )
			.setMessage( R.string.pbs_passport_required )
			.setNegativeButton( android.R.string.cancel, null )
			.setNeutralButton( R.string.pbs__passport_learn_more, ( d, id ) -> PbsPassportUtils.startLearnMore( context ) )
			.setPositiveButton( R.string.login, ( dialog, i ) -> LoginActivity.start( context, true ) )
			.show();
	}

	private static void showMVaultAlertDialog( final Context context ) {
		new AlertDialog.Builder( context )
			.setMessage( R.string.pbs_mvault_check_failed )
			.setNegativeButton( android.R.string.ok, null )
			.show();
	}

	/**
	 * Never written or read by the code that runs; it is only set by loadPlayerInfo.
	 */
	private int mCurrentPosition;
	private BroadcastCommunicator mBroadcastCommunicator;
	/**
	 * Whether playback should be running: set by the adapter's success callback, cleared by
	 * stopPlayback, stopLocal and a child security violation; onResume starts the view only while
	 * it is true.
	 */
	private boolean mIsPlaying;
	private SbtVideoView mVideoView;
	private @Nullable String mTitle;
	/**
	 * Registered in onStart and removed in onStop, both only when CastHelper.isEnabled().
	 */
	private SessionManagerListener<CastSession> mCastSessionListener = new CastSessionListener();
	/**
	 * Non-null exactly while the close receiver is registered, so onDestroy unregisters only a
	 * live receiver.
	 */
	private @Nullable BroadcastReceiver mCloseReceiver;

	@Override
	public void onCreate( final Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		final Launcher extras = Launcher.from( getIntent() );

		// When the URL is sent to an external viewer, the screen closes before any field is set;
		// finish() inside onCreate goes straight to onDestroy, which reads only mCloseReceiver.
		if ( checkAndResolveYoutubePlayer( extras.videoPath() ) ) {
			finish();
			return;
		}

		setChildSecurityCheckEnabled( extras.childSecurity() );
		// Full screen, shown above the lock screen, and dismissing the keyguard so the video is
		// visible at once.
		getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN |
			WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
			WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD );
		setContentView( R.layout.activity_video_player );

		mVideoView = findViewById( R.id.videoView );

		// The YouTube adapter is chosen when the URL yields a YouTube id; any other URL gets the
		// ExoPlayer adapter.
		SbtVideoViewAdapter adapter = TypeOfPlayer.resolve( this, extras.videoPath() );

		mVideoView.setAdapter( adapter );
		mBroadcastCommunicator = new BroadcastCommunicator( this, new VideoPlayerPresenter() );

		// A fresh launch clears the position and playing keys left in this activity's preferences;
		// a recreated instance keeps them.
		if ( savedInstanceState == null ) {
			resetCurrentPosition();
		}

		mVideoView.setExtraAdGroupMarkers( extras.chapters() );
		// Prepared hides the progress bar; an error shows a toast, cancels the playback
		// notification and closes; completion stops everything and closes.
		mVideoView.setListener( new Player.Listener() {
			@Override
			public void onPrepared() {
				findViewById( R.id.progress_bar ).setVisibility( View.GONE );
			}

			@Override
			public void onError() {
				App.toast( getString( R.string.video_player_activity_unable_to_play_video ) );
				App.ctx().notification().cancel();
				finish();
			}

			@Override
			public void onCompletion() {
				stopPlayback();
				finish();
			}
		} );


		mTitle = extras.videoTitle();

		// Without a connected remote player the app's audio service is stopped, so its stream does
		// not play over the video.
		if ( ! SbtPlayer.sRemote.isConnected() ) {
			App.getAudioService().stop();
		}

		final View detailsHolder = findView( R.id.videoDetails );
		Ui.setText( detailsHolder, R.id.videoTitle, mTitle );
		Ui.setText( detailsHolder, R.id.videoDescription, extras.description() );
		// emptyToNull lets an empty collection or subtitle hide its view instead of showing a
		// blank line.
		Ui.setTextOrGone( detailsHolder, R.id.videoCollection, Strings.emptyToNull( extras.videoCollection() ) );
		Ui.setTextOrGone( detailsHolder, R.id.videoSubtitle, Strings.emptyToNull( extras.videoSubtitle() ) );

		// A ready-made share intent is used only if the adapter supports one; otherwise an intent
		// is built on demand from whichever of text, URL and subject were given.
		if ( adapter.useShareIntent() && extras.shareIntent() != null ) {
			mVideoView.setShareIntent( extras.shareIntent() );
		} else if ( extras.shareText() != null || extras.shareUrl() != null || extras.shareSubject() != null ) {
			final AtomicReference<Dialog> dialogRef = new AtomicReference<>( null );
			// The shortened URL feeds the share intent, and cache() makes later share taps reuse
			// the first result instead of shortening again. A progress dialog is shown on each
			// subscription and dismissed when the result or error arrives; the AtomicReference
			// holds it because the lambdas cannot reassign a local.
			mVideoView.setShareIntentLoader( UrlUtils.shorten( extras.shareUrl() )
					// If no shortened link was retrieved, an empty link is passed on
					.toSingle( "" )
					.map( shortUrl -> ShareUtils.createShareIntent( extras.shareSubject(), extras.shareText(), shortUrl ) )
					.cache()
					.observeOn( AndroidSchedulers.mainThread() )
					.doOnSubscribe( unused -> dialogRef.set( ProgressDialog.show( this, null, Res.str( R.string.progress_bar_title ) ) ) )
					.doOnTerminate( () -> dialogRef.get().dismiss() )
			);
		}
		mVideoView.setDisplayCast( CastHelper.isEnabled() );

		// Everything that needs the initialized adapter runs in onSuccess: loading the URL,
		// layout, the close receiver and analytics.
		adapter
			.initialize( new SbtVideoViewAdapter.Listener() {
				@Override
				public void onSuccess() {
					if ( extras.videoPath() != null ) {
						checkRedirections( extras.videoPath() );
					}
					else {
						App.toast( getString( R.string.video_player_activity_no_video_to_play ) );
					}

					// Set before the next onResume so that it starts playback.
					mIsPlaying = true;
					// Applies the current orientation at once; later changes arrive through
					// onConfigurationChanged.
					updateLayoutParams( getResources().getConfiguration() );
					// The receiver unregisters itself on the first close event or at destroy, so it
					// handles at most one broadcast.
					registerReceiver( mCloseReceiver = new BroadcastReceiver() {
						@Override
						public void onReceive( Context context, Intent intent ) {
							unregisterReceiver( this );
							mCloseReceiver = null;
							stopPlayback();
						}
					}, new IntentFilter( "close-application-event" ) );

					// The analytics event carries the audio service's current station; with no
					// station both id and name are null.
					final Station station = App.getAudioService().getStation();
					final String stationId = station == null ? null : String.valueOf( station.getId() ), stationName = station == null ? null : station.getName();
					// The parent type is compared with LiveFragment's simple class name: a match
					// logs a section-item open, anything else, including a missing type, logs an
					// on-demand open.
					if ( LiveFragment.class.getSimpleName().equals( extras.parentType() ) ) {
						App.ctx().metrics().analytics().openSectionItem(
							new OpenSectionItemParams( stationId,
								stationName, extras.parentName(), extras.videoTitle(), null, "video" ) );
					} else {
						App.ctx().metrics().analytics().openOnDemandItem( new OpenOnDemandItemParams( stationId,
								stationName, extras.parentName(), extras.videoTitle(), null, "video" ) );
					}
				}
			} );
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registered here and unregistered only in stopPlayback, so the presenter's commands reach
		// this screen from start until playback is stopped.
		mBroadcastCommunicator.register();
		if ( CastHelper.isEnabled() ) {
			CastContext
				.getSharedInstance( this )
				.getSessionManager()
				.addSessionManagerListener( mCastSessionListener, CastSession.class );
		}

	}

	@Override
	protected boolean isAllowedToRotate() {
		return true;
	}

	@Override
	protected  void onResume() {
		Log.d( TAG, "onResume" );
		super.onResume();
		// Restarts only a video that should be playing and is not; each restart also restarts the
		// session metrics and refreshes the notification, titled "Video" when no station is set.
		if ( mIsPlaying && ! mVideoView.isPlaying() ) {
			mVideoView.start();
			App.ctx().metrics().sessions().playVideo( this, mTitle, mPositionSupplier );

			Station station = App.getAudioService().getStation();
			String stationName = station == null ? "Video" : station.getName();

			App.ctx().notification().update( stationName, mTitle, "", true );

		}
	}


	@Override
	protected void onStop() {
		// Pauses rather than stops, so onResume can continue; the Cast listener removal mirrors
		// onStart under the same CastHelper check.
		mVideoView.pause();
		if ( CastHelper.isEnabled() ) {
			CastContext
					.getSharedInstance( this )
					.getSessionManager()
					.removeSessionManagerListener( mCastSessionListener, CastSession.class );
		}
		super.onStop();
	}



	@Override
	protected void onDestroy() {
		// Covers the case where no close event arrived; the receiver nulls this field itself when
		// it handles one, so it is never unregistered twice.
		if ( mCloseReceiver != null ) {
			unregisterReceiver( mCloseReceiver );
		}
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged( final Configuration newConfig ) {
		super.onConfigurationChanged( newConfig );
		updateLayoutParams( newConfig );
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Runs after the superclass handled the back press, so playback and metrics are stopped
		// even though the screen is already finishing.
		stopPlayback();
	}

	@Override
	public void onViolateChildSecurity() {
		super.onViolateChildSecurity();
		// Clearing the flag keeps onResume from restarting the video after the violation.
		mIsPlaying = false;
	}

	/**
	 * Shared by back press, completion, the close broadcast and the presenter's toggle. stopLocal
	 * cancels the notification only when the local view was playing, so with a remote player
	 * connected it is cancelled here as well.
	 */
	void stopPlayback() {
		mIsPlaying = false;

		stopLocal();

		if ( SbtPlayer.sRemote.isConnected() ) {
			App.ctx().notification().cancel();
		}

		mBroadcastCommunicator.unregister();
	}

	/**
	 * Metrics stop and notification cancel happen only when the view was playing, so a second call
	 * does nothing besides clearing the flag.
	 */
	private void stopLocal() {
		mIsPlaying = false;
		if ( mVideoView.isPlaying() ) {
			mVideoView.stop();
			App.ctx().metrics().sessions().stop( this );
			App.ctx().notification().cancel();
		}

	}

	/**
	 * Portrait shows the details and sizes the video view as 0 by 0, which ConstraintLayout treats
	 * as match constraints inside a holder that wraps its content; landscape hides the details and
	 * makes the holder and the view fill the parent. requestLayout on the holder applies the new
	 * sizes.
	 */
	private void updateLayoutParams( final Configuration configuration ) {
		final boolean isOrientationPortrait = configuration.orientation == Configuration.ORIENTATION_PORTRAIT;
		Ui.setDisplaying( findView( R.id.videoDetails ), isOrientationPortrait );
		final ConstraintLayout videoViewHolder = findView( R.id.videoViewHolder );
		videoViewHolder.getLayoutParams().height = isOrientationPortrait? ConstraintLayout.LayoutParams.WRAP_CONTENT : ConstraintLayout.LayoutParams.MATCH_PARENT;
		mVideoView.getLayoutParams().height = isOrientationPortrait ? 0 : ConstraintLayout.LayoutParams.MATCH_PARENT;
		mVideoView.getLayoutParams().width = isOrientationPortrait ? 0 : ConstraintLayout.LayoutParams.MATCH_PARENT;
		videoViewHolder.requestLayout();
	}

	private void savePlayerInfo() {
		Log.d( TAG, "savePlayerInfo" );
		getPreferences( MODE_PRIVATE )
			.edit()
			.putInt( KEY_CURRENT_POSITION, mVideoView.getPosition() )
			.putBoolean( KEY_IS_PLAYING, mVideoView.isPlaying() )
			.commit();
	}

	private void loadPlayerInfo() {
		Log.d( TAG, "loadPlayerInfo" );
		final SharedPreferences sp = getPreferences( MODE_PRIVATE );
		mCurrentPosition = sp.getInt( KEY_CURRENT_POSITION, 0 );
		mIsPlaying = sp.getBoolean( KEY_IS_PLAYING, true );
	}

	/**
	 * Removes both saved keys; commit() writes them out synchronously before onCreate goes on.
	 */
	private void resetCurrentPosition() {
		Log.d( TAG, "resetCurrentPosition" );
		getPreferences( MODE_PRIVATE )
			.edit()
			.remove( KEY_CURRENT_POSITION )
			.remove( KEY_IS_PLAYING )
			.commit();
	}

	/**
	 * Resolves redirects off the main thread; onPostExecute then runs on the main thread, where a
	 * null result becomes Uri.EMPTY and the view's info is filled from the intent before the URI
	 * is set. With a remote player connected, a listener is installed to go to the expanded
	 * controls once remote playback starts.
	 */
	private void checkRedirections( final String urlToCheck ) {
		new RedirectionChecker.UrlCheckAsync() {
			@Override
			protected void onPostExecute( final String checkedUrl ) {
				Log.i( TAG, "redirect ? :" + (urlToCheck != null && !urlToCheck.equals( checkedUrl ) ) );

				final Uri uri = checkedUrl == null ? Uri.EMPTY : Uri.parse( checkedUrl );

				Launcher launcher = Launcher.from( getIntent() );
				mVideoView.info
					.description( launcher.description() )
					.imageUrl( launcher.imageUrl() )
					.subtitle( Strings.nullToEmpty( launcher.videoSubtitle() ) )
					.title( mTitle );

				mVideoView.setUri( uri );
				if ( SbtPlayer.sRemote.isConnected() ) {
					SbtPlayer.sRemote.setAudioServiceListener( new RemotePlayerListener() );
				}
			}
		}.execute( urlToCheck );
	}

	/**
	 * Replaces this screen with the Cast controls instead of stacking them on top of it.
	 */
	void gotoExpandedCastControls() {
		startActivity( new Intent( this, ExpandedControlsActivity.class ) );
		finish();
	}

	/**
	 * Reacts only to START_PLAYING, by opening the Cast controls; that status, an error or
	 * completion detaches the listener, so it acts at most once.
	 */
	private class RemotePlayerListener implements PlayerListener {
		@Override
		public void onStatusUpdated( AudioServiceStatus status, long position ) {
			if ( status == AudioServiceStatus.START_PLAYING ) {
				gotoExpandedCastControls();
				SbtPlayer.sRemote.setAudioServiceListener( null );
			}
		}

		@Override
		public void onError( @Nullable Object error ) {
			SbtPlayer.sRemote.setAudioServiceListener( null );
		}

		@Override
		public void onCompletion() {
			SbtPlayer.sRemote.setAudioServiceListener( null );
		}

		@Override
		public void onBufferingUpdate( int percent ) {

		}
	}

	/**
	 * Any connected Cast session moves playback control to the expanded controls; a disconnect
	 * needs no action here.
	 */
	private class CastSessionListener implements RemoteCastSessionListener {
		@Override
		public void onConnected( CastSession castSession ) {
			gotoExpandedCastControls();
		}

		@Override
		public void onDisconnected( CastSession castSession ) {

		}
	}

	static boolean isYouTube( String videoUrl ) {
		return UrlUtils.findYoutubeId( videoUrl ) != null;
	}

	/**
	 * Returns true only when the URL was handed to another app, telling onCreate to finish. A
	 * YouTube URL with a non-empty developer key and available Google APIs returns false, so
	 * TypeOfPlayer later picks the embedded YouTube adapter.
	 */
	private boolean checkAndResolveYoutubePlayer( String videoUrl ) {
		if ( ! TypeOfPlayer.YOUTUBE.canPlay( videoUrl ) ) {
			return false;
		}
		// With a YouTube developer key and available Google APIs,
		// the embedded youtube player is used.
		if ( LangUtils.isNotEmpty( Res.str( R.string.youtubeDeveloperKey ) ) &&
			GoogleServices.isApiAvailable() ) {

			return false;
		}

		// Without a key or without Google APIs the video is handed to an external viewer
		final Intent intent = new Intent( Intent.ACTION_VIEW );
		intent.setData( Uri.parse( videoUrl ) );
		startActivity( intent );
		return true;
	}

	/**
	 * resolve() checks values in declaration order, so YOUTUBE must stay before DEFAULT, whose
	 * validator accepts every URL, null included.
	 */
	public enum TypeOfPlayer {
		YOUTUBE( VideoPlayerActivity::isYouTube, YoutubeViewAdapter::new ),
		DEFAULT( videoUrl -> true , ExoVideoPlayerAdapter::new );

		private final Predicate<String> validator;
		/**
		 * Creates a new adapter for the given context on each call.
		 */
		private final Function<Context, SbtVideoViewAdapter> provider;

		TypeOfPlayer( Predicate<String> validator, Function<Context, SbtVideoViewAdapter> provider ) {
			this.validator = validator;
			this.provider = provider;
		}

		public boolean canPlay( final String videoUrl ) {
			return validator.apply( videoUrl );
		}

		public static SbtVideoViewAdapter resolve( final Context context, final String videoPath ) {
			for ( TypeOfPlayer type : values() ) {
				if ( type.canPlay( videoPath ) ) {
					return type.provider.apply( context );
				}
			}
			return DEFAULT.provider.apply( context );
		}
	}

	/**
	 * Only the play/pause toggle acts: while the video plays it stops playback and closes the
	 * screen; every other command is ignored.
	 */
	private class VideoPlayerPresenter implements com.calravel.pra.player.Player.Presenter {
		@Override
		public void doTogglePlayPause() {
			if ( mVideoView.isPlaying() ) {
				stopPlayback();
				finish();
			}
		}

		@Override
		public void onViewLifecycleStart() {

		}

		@Override
		public void onViewLifecycleStop() {

		}

		@Override
		public void doStop() {
		}

		@Override
		public void doBackward() {
		}

		@Override
		public void doForward() {
		}

		@Override
		public void doSwitchToLive() {
		}

		@Override
		public void listenToTimelineChange( final boolean autoUpdate ) {
		}
	}
}
