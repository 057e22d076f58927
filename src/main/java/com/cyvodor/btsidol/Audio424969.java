/*
 * Runs a screen that lists a playlist of audio tracks and controls their playback, downloads,
 * sharing and use as phone sounds. The playlist is either fixed or built at run time. Playback
 * lives in AudioService and file caching in AudioCacheService; the activity binds to both in
 * onStart and unbinds in onStop, calling them directly when bound and sending started-service
 * intents otherwise. Their state changes come back as local broadcasts, handled by three inner
 * receivers that are registered and unregistered in the same start/stop pair. An expandable
 * playlist is loaded, expanded and saved by Audio424969_PlaylistManager, with the Playlist object
 * passed both ways through that class's static current-playlist slot and each result announced by
 * broadcast. Shuffle and repeat modes persist in shared preferences, and track info runs as two
 * managed dialogs: progress dialog 3 starts a metadata task, and result dialog 2 shows what it
 * found.
 */
package com.cyvodor.btsidol;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click listener for the control bar buttons, and as the row click and row
 * context-menu listener handed to PlaylistAdapter in refreshPlaylistAdapter. Rows report taps
 * through onItemClick and build their menus through onCreateItemContextMenu, and the chosen menu
 * items come back through onContextItemSelected.
 */
public class Audio424969 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so a single checker is shared by every instance of this activity; it is consulted
     * only from isParentReachable.
     */
    private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();

    /**
     * Holds the last toolbar swatch colour that was not -1; onToolbarSwatchReady paints the bottom
     * control bar with it.
     */
    private int toolbarColor;

    // State info
    int appLabelId = -1;
    /**
     * Each receiver field is non-null exactly while that receiver is registered with
     * broadcastManager. onStart creates and registers it only when null, and onStop unregisters it
     * and sets it back to null, so repeated starts cannot register it twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Created once in onCreate and reused for every bindService and unbindService call, because
     * unbinding must pass the same connection object that was bound.
     */
    private ServiceConnection audioConnection;
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection;
    /**
     * serviceStarting is set just before bindService, and serviceBound is set once
     * onServiceConnected runs. onStop unbinds when either one is set and then clears both, so a
     * bind that has not connected yet is still released.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Set by the cache connection callbacks and cleared in onStop after unbinding; onStart binds
     * the cache service only while this is false.
     */
    private boolean cacheBound;
    /**
     * The list shown in the rows. It can be swapped for the service's own instance in
     * onServiceConnected, or for a list from the playlist manager in PlaylistManagerReceiver, so
     * code must not keep an old reference to it.
     */
    private Playlist playlist;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, where -1 means none. Whichever
     * of onServiceConnected or refreshPlaylistAdapter first sees both a playlist and a bound
     * service uses it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * When set, those same two places start track 0 instead; onCreate clears it on every creation.
     */
    private boolean autoPlayPending;
    /**
     * Remember which sound action (1 ringtone, 2 notification, 3 alarm) and which track are
     * waiting on a permission answer. A value of -1 in both means nothing is pending, and each
     * decline, cancel or result path resets them to -1.
     */
    private int pendingPermissionCode = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Track info
    boolean showingTrackInfo;
    /**
     * The running metadata task for the track info dialog. onDestroy and the progress dialog's
     * cancel listener cancel it, and showTrackInfo and clearTrackInfoState set it back to null.
     */
    InfoLoadTask metadataTask;
    /**
     * Uri checked by hasNewHtml; a live stream whose uri equals it skips the fetch and shows empty
     * stream info. It survives recreation under the LastBad7Html key, and volatile makes a write
     * from any thread visible to the UI thread that reads it.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is being fetched. It is parcelled into the saved state, and on restore
     * onCreate treats a non-null value as an open info dialog.
     */
    AudioItem pendingItem;
    /**
     * Text shown by dialog 2. showTrackInfo fills these fields, and onSaveInstanceState writes
     * them out so the dialog can be refilled after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's scroll view. It is captured on save and
     * reapplied in onPrepareDialog, and zero opens the dialog at the top.
     */
    int trackInfoScrollY;
    /**
     * Inflated by onCreateDialog(2) and read by onPrepareDialog and onSaveInstanceState; it stays
     * null until dialog 2 has been created once.
     */
    private View trackInfoView;

    /**
     * Only one cache pass runs at a time: syncCache cancels the previous task before starting a
     * new one, and onStop cancels it and sets this to null.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * True when the playlist is built at run time by the playlist manager; it turns on saving in
     * onStop and reloading or re-expanding in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Toggles the current-time label to show that a track is paused. It starts when the service is
     * found or reported Paused, and stopBlinking stops it.
     */
    private BlinkController blinker;
    /**
     * Refresh action item, captured in onCreateOptionsMenu only when needRefreshAction holds.
     * While it is null the spinner cannot be shown, so a request is queued through
     * startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    private LocalBroadcastManager broadcastManager;
    /**
     * Keeps the refresh item in the options menu. It is set whenever the playlist is expandable
     * and is saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing a second toast.
     */
    private Toast toast = null;

    /**
     * Starting tint for both states. applyToolbarColors replaces them from the theme or the
     * swatch; it is called at the end of onCreate and again for each swatch.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Each flag gates both the context menu entry and its action in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Current phase of the blink. The blinker runnable applies it and then flips it, so starting
     * from false the first tick hides the label.
     */
    private boolean blinkVisible = false;
    /**
     * Copy of the text last given to setTrackTitle. It is saved in instance state and compared
     * with the no_track string to decide whether the title may be overwritten.
     */
    private String statusText;
    /**
     * Created with the activity on the main thread, so work posted through it runs on the UI
     * thread after the current callback returns.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Builds the control bar and list, restores saved state, then picks how the playlist arrives.
     * If the manager is already busy it waits for that result; if the list is expandable it asks
     * the manager to load the saved copy; otherwise it builds a fixed list from resource arrays at
     * once. The two service connections and the blinker are only created here, and binding happens
     * later in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio424969_activity_title);

        // Add controls to the toolbar
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // A layout without the stub leaves the control bar out, and every later lookup of its
        // buttons then finds null.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps its own root id.
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Add click listeners for the player buttons
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        // Play and pause are cached in fields because updatePlayPauseButtons toggles them often;
        // the other buttons only need a listener.
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Create the recycler view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Adapter updates never change the RecyclerView's own size, so it can skip relaying itself
        // out when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the app label id
        if (appLabelId == -1) {
            // Looked up once per instance; -1 marks it as not fetched yet.
            appLabelId = ShareHelper.getShareId(this);
        }

        // Show the track info dialog?
        boolean haveInfoDialog = false;

        // Restore instance state
        if (savedInstanceState != null) {
            // Restore track info
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Either an open result dialog or a pending fetch counts as an open info dialog; this
            // choice sets the playlist age limit further down.
            haveInfoDialog = showingTrackInfo;
            // The key spelling must match the one in onSaveInstanceState exactly, or the value is
            // lost on recreation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                haveInfoDialog = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // A missing key defaults to 0, the top of the dialog.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Remember the status text
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Puts the restored text back on the label at once, before the service connects
                // and updateControls may replace it.
                setTrackTitle(statusText);
            }

            // Refresh state
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // Restored here so onCreateOptionsMenu, which runs later, knows whether to keep the
            // refresh item and show its spinner.
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        if (startIntent != null) {
            // -1 when the extra is absent, which means no automatic start.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is busy, no new load is sent, because its broadcast will deliver the
        // list. Only a fresh creation recomputes the expandable flags; a restore keeps the saved
        // ones. The spinner appears only while an expansion is running.
        if (Audio424969_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                // Does the playlist expand at run time?
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio424969_track_types, R.array.Audio424969_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio424969_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            // Does the playlist expand at run time?
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio424969_track_types, R.array.Audio424969_track_files);
            if (playlistExpandable) {
                // Always show the refresh button
                needRefreshAction = true;

                // Load the saved playlist
                long ttl = 0;
                // Restoring with the track info dialog up, or with an info fetch pending, passes a
                // max age of 0. Otherwise the saved playlist may be up to one day old.
                if (!showingTrackInfo && !haveInfoDialog) {
                    // One day is 86,400,000 ms; any other case passes 0.
                    ttl = DateUtils.DAY_IN_MILLIS;
                }
                // The list arrives later through PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Until
                // then playlist stays null and no adapter is set.
                loadPlaylist(ttl);
            } else {
                // Create the playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Uses the same key and id that expandPlaylist gives the list it hands to the
                // manager.
                builder.playlistKey = "Audio424969/playlist_846651_702461_424969";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                        R.array.Audio424969_track_files,
                        R.array.Audio424969_track_titles,
                        R.array.Audio424969_track_descriptions,
                        R.array.Audio424969_track_types
                );
                resourceBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                // Shuffle and repeat come from preferences, so the fixed list starts in the modes
                // the user last chose.
                resourceBuilder.shuffleMode = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.playlistId = getClass().getName();
                playlist = resourceBuilder.build();

                // Update the adapter
                refreshPlaylistAdapter();
            }
        }

        // Volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Connection for audio service
        audioConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder baseBinder) {
                audioService = (AudioService) ((ServiceBinder) baseBinder).serviceRef.get();
                serviceBound = true;
                updateControls();
                // A paused service on this list makes the time label blink.
                if (audioService != null && isPlayingPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }

                // Nothing below runs until both the playlist and the service exist. A fixed
                // playlist exists from onCreate, but an expandable one may still be loading, in
                // which case PlaylistManagerReceiver hands it to the service later.
                if (playlist != null && audioService != null) {
                    Playlist audioList = audioService.getPlaylist();
                    // A non-empty service list that matches this one replaces the local instance,
                    // so the activity and the service share one Playlist object. A different
                    // non-empty list keeps playing and is not touched.
                    if (audioList != null && audioList.size() != 0) {
                        if (playlist.matches(audioList)) {
                            playlist = audioList;
                            // Every hand-over to the service also resets startIndex to 0 and turns
                            // off resume-on-start.
                            audioService.startIndex = 0;
                            audioService.setResumeOnStart(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(audioList);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setResumeOnStart(false);
                    }

                    // Do we need to auto play?
                    if (autoPlayTrack >= 0) {
                        // An explicit track wins over the pending flag. Both are cleared so that a
                        // later reconnect does not start playback again.
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }

                // The indicators follow the saved preferences, not the service's own modes.
                updateShuffleIndicator(getSavedShuffleMode());
                updateRepeatIndicator(getSavedRepeatMode());
            }
            @Override
            public void onServiceDisconnected(ComponentName className) {
                // Only the flag changes here; audioService keeps its reference until onDestroy.
                serviceBound = false;
            }
        };

        // Connection for audio cache service
        cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder baseBinder) {
                // Names the cache data files the service should use before syncCache starts its
                // pass.
                audioCacheService = (AudioCacheService) ((ServiceBinder) baseBinder).serviceRef.get();
                cacheBound = true;
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.requestLoad("Audio424969_cache.dat");
                syncCache();
            }
            @Override
            public void onServiceDisconnected(ComponentName className) {
                cacheBound = false;
                // The listener is dropped along with the connection.
                cacheListener = null;
            }
        };

        // Blinking indicator controller
        blinker = new BlinkController(new Runnable() {
            // Each tick writes the current phase and then flips it, so the label alternates
            // between hidden and shown. Ticks do nothing until currentTimeView has been looked up.
            @Override
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(
                            blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });

        // Do we need ads?
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // getRotation returns one of the Surface.ROTATION_* constants.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to take its colours from the toolbar theme, since no swatch
        // exists yet.
        applyToolbarColors(-1);
    }

    /**
     * Lowercases the category and appends a suffix: Audio becomes audio_event.
     */
    private static String getEventName() {
        String category = "Audio";
        return category.toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio424969_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        // audio_main must contain the recycler, music_controls and contentAdLayout ids that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the content ad again once the base class reports a delayed ad load.
        super.onDelayedAdLoad();

        // Do we need ads?
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor) {
        // -1 means no swatch colour, so the bar keeps its layout colour; applyToolbarColors still
        // runs with the status bar colour.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            // Set the bottom control bar color
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(statusBarColor);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the material key.
        return sharedHelper.check(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        // Tears down in a fixed order: save the expandable list, cancel the cache pass, unbind
        // both services, unregister all three receivers, then drop the cached views and the
        // refresh spinner. onStart rebuilds each piece, so any new binding or receiver needs a
        // matching release here.
        super.onStop();

        // A save that is already running in the manager is not started a second time.
        if (playlistExpandable && ! Audio424969_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Disconnect from audio service
        if (serviceBound || serviceStarting) {
            // Unbinding is needed even when only serviceStarting is set, because bindService has
            // already been called.
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        // Disconnect from audio cache service
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Stop receiving audio service broadcast messages
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Stop receiving set ringtone broadcast messages
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Stop receiving playlist manager broadcast messages
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The next setTrackTitle and updateControls calls look these views up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Binds the two services if they are not bound, registers the three receivers if they are
     * missing, then refreshes the controls. onStop undoes each of these steps.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start, so a changed preference applies without recreating the activity.
        playerType = PodcastPreferences.getPlayerType(this);

        // Connect the audio service if it's not bound yet
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true; // Prevent double binding if onStart is called again before onStop
            Intent startIntent = new Intent("com.example.btsidol.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.example.btsidol.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Connect the audio cache service if it's not bound yet
        if (!cacheBound) {
            // A plain intent binds the cache service, and BIND_AUTO_CREATE creates it if it is not
            // running.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receive broadcast messages from audio service
        if (audioServiceReceiver == null) {
            // All five service actions go to one receiver, which switches on the action string.
            IntentFilter intentFilter = new IntentFilter("com.example.btsidol.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.example.btsidol.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.example.btsidol.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.example.btsidol.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.example.btsidol.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Receive broadcast messages from ringtone set events
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.btsidol.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.example.btsidol.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Receive broadcast messages from playlist manager
        if (playlistManagerReceiver == null) {
            // The five playlist manager actions go to PlaylistManagerReceiver, which handles load,
            // expand and error results.
            IntentFilter intentFilter = new IntentFilter("com.example.btsidol.Audio424969.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.example.btsidol.Audio424969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.example.btsidol.Audio424969.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.example.btsidol.Audio424969.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.example.btsidol.Audio424969.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Brings the controls up to date at once. While the service is not bound they show the
        // idle state until onServiceConnected calls this again.
        updateControls();
    }

    /**
     * Saves the scroll and player state on every pause, so they are current even if the process is
     * later killed.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Stores the first fully visible row, the playlist's player state and its current index in
     * this activity's private preferences; refreshPlaylistAdapter scrolls back to listIndex.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // Example: when the list is empty or no row fits completely, the layout manager
            // returns NO_POSITION (-1), which is stored as 0.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // Stored by enum name, so a renamed PlaybackState constant would no longer
                        // match values saved earlier.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the call
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * A gate used across the screen: service broadcasts, seeking, prev/next and the play/pause
     * buttons act on the service only when it holds a list that matches this one.
     */
    private boolean isPlayingPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            Playlist audioList = audioService.getPlaylist();
            result = playlist.matches(audioList);
        }
        return result;
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Example: if the service is playing another screen's list, isPlaying true becomes false
        // here and the play button stays visible.
        isPlaying = isPlaying && isPlayingPlaylist();
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * A fixed playlist needs nothing on restart. An expandable one follows the manager's status:
     * EXPANDED runs the expansion again, SAVED reloads the file with a one-day age limit, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio424969_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload the saved playlist
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels an unfinished info fetch and drops the service reference before the base class
        // tears the activity down.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Call up the chain to do whatever super does
        super.onSaveInstanceState(outState);

        // Written only while a fetch is pending; onCreate treats its presence as an open info
        // dialog.
        if(pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        // Make track info persistent
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is written only while the result dialog is up; otherwise the key is
        // absent and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            // Get the scroll position of the track info view
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Refresh stuff
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        // These three flags let onCreate skip recomputing the playlist type, and let
        // onCreateOptionsMenu restore the refresh item and its spinner.
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the status text
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is in progress; onPause sets it back to false.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check selection for shuffle and repeat mode
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        // The radio checks are read from saved preferences each time the menu is shown, so they
        // stay in step with the control bar toggles.
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                // Any mode other than SEQUENTIAL checks the on item.
                int startItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem startMenuItem = shuffleSubMenu.findItem(startItemId);
                if (startMenuItem != null) {
                    startMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                // A mode the switch does not list falls back to the off item.
                int startItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        startItemId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        startItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        startItemId = R.id.repeat_mode_single;
                        break;
                }
                MenuItem startMenuItem = repeatSubMenu.findItem(startItemId);
                if (startMenuItem != null) {
                    startMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, the share item is forced into the action bar with its icon; when disabled,
        // it is removed from the menu.
        if (shareMenuEnabled) {
            // Set an icon in the ActionBar
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // Captured so that showRefreshProgress and hideRefreshProgress can swap its action
            // view later.
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Are we doing something that needs to show progress?
            if (startProgressWhenReady) {
                // A spinner requested before the menu existed is shown now.
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            // Without a refresh item the field is nulled, so later spinner calls only set the
            // queue flag.
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean handled = false;

        switch(id) {
            // Always answers with the no_current_track toast and consumes the item.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: {
                // Saves the scroll position before the list is rebuilt, so refreshPlaylistAdapter
                // can scroll back to it.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // The repeat items count as handled only when a playlist exists; without one the item
            // falls through to the base class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // The text comes from the service's now-playing text and remote uri when a track is
            // prepared. Otherwise it comes from the playlist's current item, and failing that from
            // the app share name. Example: now-playing text Song on a remote item gives
            // listening_to applied to Song, then a space, then the uri.
            case R.id.share: {
                String text = "";

                // Make list title and link
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            ! trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();

                    text = buildTrackLabel(currentItem);
                }
                // Any path that left the text empty ends with the app share name.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ShareHelper.getShareName(this, appLabelId));
                }

                // Share it
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(share);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                // With no bound service nothing is sent, but the item still counts as handled.
                if (audioService != null) {
                    // Ask the service to stop
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        } // switch (id)

        if ( ! handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes are ignored.
        if(index < 0) {
            return;
        }

        playTrackAt(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Dispatches the control bar by view id. Play, pause and stop go to the service as
     * started-service intents, prev and next go there only while it plays this list, and the
     * shuffle and repeat indicators cycle the saved modes.
     */
    @Override
    public void onClick(View v) {
        if(v != null) {
            int id = v.getId();

            if(id == R.id.play) {
                // Start the service playing if it's not already.
                if (audioService != null) {
                    // The activity's list is handed over first, so the track index in the play
                    // intent refers to this list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent playIntent = new Intent(
                            audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    // Example: with no playlist, the index sent is 0.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.example.btsidol.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.example.btsidol.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                // Pause the service
                if (audioService != null) {
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if(id == R.id.stop) {
                if (audioService != null) {
                    // Ask the service to stop
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if(id == R.id.prev) {
                // Start previous track playing
                if (isPlayingPlaylist()) {
                    // The service performs the step, and its broadcasts redraw the screen.
                    Intent prevIntent = new Intent(
                            audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    // When the service is not playing this list, only the local cursor moves and
                    // the rows are redrawn; nothing starts playing.
                    playlist.previous();
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
                if (isPlayingPlaylist()) {
                    // Start next track playing
                    Intent nextIntent = new Intent(
                            audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    // Moves the local cursor forward as a manual advance; no playback starts.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle) {
                // A two-state toggle: SEQUENTIAL goes to SHUFFLE and any other mode goes to
                // SEQUENTIAL, each with a toast.
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new mode.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids carry the track index and group ids select the action (see
        // onCreateItemContextMenu). An id of -1 goes straight to super.
        int index = item.getItemId();
        // -1 marks an item without a track index; onCreateItemContextMenu always uses the row's
        // trackIndex as the item id.
        if (index != -1) {
            int menuGroup = item.getGroupId();
            AudioItem audioItem;
            switch (menuGroup) {
                // Sound actions need two grants in order: WRITE_SETTINGS first, then storage
                // through runWithStoragePermission. The group number doubles as the permission
                // request code, which onRequestPermissionsResult maps back to a sound type.
                case 1: // Ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            runWithStoragePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;

                case 2: // Notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            runWithStoragePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;

                case 3: // Alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            runWithStoragePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;

                case 4: // Share
                    // The label is built from the chosen row's item, not from what the service is
                    // playing.
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String text = buildTrackLabel(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            ShareHelper.getShareName(this, appLabelId));
                                }
                                // Share it
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6: // Track info
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.source.isLiveStream();
                            // pendingItem is set before showDialog, so onPrepareDialog(3) finds
                            // the item and starts the matching metadata task.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 11: // Download and play
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        // Live streams and items that cannot be cached are skipped without a
                        // message.
                        if (audioItem != null &&
                                audioItem.isCacheable() &&
                                ! audioItem.source.isLiveStream())
                        {
                            // Separate request codes keep the play and load PendingIntents apart,
                            // since the system treats PendingIntents with equal intents and
                            // request codes as the same one.
                            int playRequestCode = RequestCodes.next();
                            Playlist audioList = playlist;
                            String title = audioItem.title;

                            // The play intent names AudioService directly and is wrapped in a
                            // PendingIntent that travels with the download request, so it does not
                            // depend on this activity's binding.
                            Intent playIntent = new Intent(
                                    "com.example.btsidol.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.example.btsidol.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.example.btsidol.extra.PLAYER_TYPE", 0);
                            if (audioList != null) {
                                playIntent.putExtra("com.example.btsidol.extra.PLAYLIST_ID", audioList.id);
                            }
                            playIntent.putExtra("com.example.btsidol.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio424969_PlaylistManager.getPackagePrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.example.btsidol.extra.TITLE", title);
                            }

                            // Carried inside the play intent as the PLAYLIST_LOAD_INTENT extra; it
                            // asks the manager to load the saved playlist file.
                            Intent loadIntent =
                                    Audio424969_PlaylistManager.createLoadIntent(this, "Audio424969_playlist.json");
                            PendingIntent serviceLoadIntent = PendingIntent.getService(
                                    this, RequestCodes.next(),
                                    loadIntent, 0);
                            playIntent.putExtra("com.example.btsidol.extra.PLAYLIST_LOAD_INTENT", serviceLoadIntent);

                            PendingIntent playPending = PendingIntent.getService(
                                    this, playRequestCode,
                                    playIntent, 0);
                            if (playPending != null) {
                                // A bound cache service gets a direct call. Otherwise the same
                                // download with autoplay is requested through a started-service
                                // intent that carries the play PendingIntent as an extra.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, playPending);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.example.btsidol.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra(
                                            "com.example.btsidol.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.example.btsidol.extra.AUTOPLAY",
                                            true);
                                    downloadIntent.putExtra("com.example.btsidol.extra.AUTOPLAY_INTENT", playPending);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12: // Download
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null &&
                                audioItem.isCacheable() &&
                                ! audioItem.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                // A plain download: no play intent is attached, and the fallback
                                // intent sets AUTOPLAY to false.
                                audioCacheService.startDownload(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.example.btsidol.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.example.btsidol.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.example.btsidol.extra.AUTOPLAY",
                                        false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                case 13: // Cancel download
                    // Cancelling needs the bound service; with none bound this does nothing.
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14:
                // Both group ids play the chosen row.
                case 15: // Play
                    playTrackAt(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16: // Pause
                    // Pause and stop act only when the service plays this list and the index is
                    // the current track.
                    if (audioService != null &&
                            playlist != null && playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        // Resume-on-start is turned off before pausing, as on every other path
                        // that acts on the service's list.
                        audioService.startIndex = 0;
                        audioService.setResumeOnStart(false);
                        Intent pauseIntent = new Intent(
                                audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case 17: // Stop
                    if (audioService != null &&
                            playlist != null && playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setResumeOnStart(false);
                        Intent stopIntent = new Intent(
                                audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                case 18: // Reset progress
                    // Example: if row 3 is the current track and the service plays this list,
                    // playback seeks to 0 and the cached progress for its file is cleared. For any
                    // other row only the cached progress is cleared, and only when the cache
                    // service is bound.
                    if (audioService != null && playlist != null) {
                        boolean reset = false;
                        if (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index)) {
                            // Reset the individual track
                            audioService.startIndex = 0;
                            audioService.setResumeOnStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getFileName(index), 0);
                            }
                            reset = true;
                        } else if (audioCacheService != null) {
                            // Set the audio cache progress to 0
                            audioCacheService.setProgress(
                                    playlist.getFileName(index), 0);
                            reset = true;
                        }
                        // The rows are redrawn only when something was reset.
                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19: // Delete download
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // A bound service deletes the file directly; otherwise a DELETE intent
                            // carrying the item's uri is started.
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent(
                                        "com.example.btsidol.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra(
                                        "com.example.btsidol.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups go to the base class. Each known group returns true, even
                    // when its guard stopped the action.
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Points the local playlist at the index, hands that list to the service and starts it with
     * the index as an extra. This needs an adapter row at the index and a service reference.
     * Without a service reference nothing is sent, and only the local index change remains.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The row is checked through the adapter; an index the adapter does not hold yields no
        // item, and playback does not start.
        AudioItem itemClicked = adapter != null ? adapter.getItem(index) : null;
        if (itemClicked != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setResumeOnStart(false);

            Intent playIntent = new Intent(
                    audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playIntent.putExtra("com.example.btsidol.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Forces the next title update to look up the label again.
            trackTitleView = null;
            // If the connection has dropped but the reference remains, the same play intent is
            // used to bind again, and serviceStarting keeps onStart from binding a second time.
            if (!serviceBound) {
                serviceStarting = true; // Prevent double binding if onStart is called again before onStop
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Reflect changes in the ui
                updateControls();
            }
        }
    }

    /**
     * Asks the manager to read the saved JSON playlist. The answer is a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.example.btsidol.Audio424969.PlaylistManager.action.LOAD",
                null, this, Audio424969_PlaylistManager.class);
        intent.putExtra("com.example.btsidol.PlaylistManager.extra.FILENAME", "Audio424969_playlist.json");
        // Age in milliseconds. Callers pass one day (DateUtils.DAY_IN_MILLIS) or 0.
        intent.putExtra("com.example.btsidol.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Builds an empty playlist that carries only the key, id and saved modes, places it in the
     * manager's static slot, and sends the resource array ids for the manager to fill it from.
     * SAVE_AFTER_EXPANDING asks for the result to be written to the same JSON file that
     * loadPlaylist reads. The spinner starts at once and is hidden by the EXPANDED or
     * expansion-error broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.example.btsidol.Audio424969.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio424969_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistKey = "Audio424969/playlist_846651_702461_424969";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.playlistId = getClass().getName();
        // Set before startService, so the slot already holds this list when the intent is sent.
        Audio424969_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.example.btsidol.PlaylistManager.extra.FILES_RES_ID", R.array.Audio424969_track_files);
        intent.putExtra("com.example.btsidol.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio424969_track_titles);
        intent.putExtra("com.example.btsidol.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio424969_track_descriptions);
        intent.putExtra("com.example.btsidol.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio424969_track_types);
        intent.putExtra("com.example.btsidol.PlaylistManager.extra.FILENAME", "Audio424969_playlist.json");
        intent.putExtra("com.example.btsidol.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    private void savePlaylist() {
        Intent intent = new Intent(
                "com.example.btsidol.Audio424969.PlaylistManager.action.SAVE",
                null, this, Audio424969_PlaylistManager.class);

        // Hand the playlist to the playlist manager, which saves it in the background
        intent.putExtra("com.example.btsidol.PlaylistManager.extra.FILENAME", "Audio424969_playlist.json");
        // The list travels through the manager's static slot, not as an intent extra.
        Audio424969_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Attaches the current playlist to the rows, creating the adapter on first use. It then starts
     * a cache pass, scrolls back to the saved row and handles any pending auto-play; it runs each
     * time playlist is replaced.
     */
    private void refreshPlaylistAdapter() {
        // There is nothing to update before onCreate has set the recycler.
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            // Create an adapter and set it on the recycler view
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio424969));
        } else {
            // Update the adapter with the new playlist
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        syncCache();

        // Scroll to the last position we were at
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            // Reads the store that savePlaybackState writes through getPreferences; a missing key
            // scrolls to row 0.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play waits until both the playlist and a bound service exist; otherwise
        // onServiceConnected handles it.
        if (playlist != null && audioService != null) {

            // Do we need to auto play?
            if (autoPlayTrack >= 0) {
                boolean playingList = playlist.matches(audioService.getPlaylist());
                // Reads as isStopped() || (isPaused() && !playingList). Auto play starts when
                // isStopped() is true, or when the service is paused on a different list. A service
                // paused on this same list stays paused.
                if (audioService.isStopped() || audioService.isPaused() && !playingList) {
                    playTrackAt(autoPlayTrack);
                }
                // Cleared even when the service state blocked playback, so the request is used up
                // either way.
                autoPlayTrack = -1;
            } else {
                // With nothing pending, the method returns without touching autoPlayPending.
                if (!autoPlayPending) {
                    return;
                }
                boolean playingList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingList) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file shared by any code that opens the same name. It is separate from
     * getPreferences, which holds only this activity's scroll and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.example.btsidol.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored mode, or SEQUENTIAL when none is stored. valueOf throws
     * IllegalArgumentException for a name that is not a constant; stored names come from
     * setShuffleMode. The playlist, service and SEQUENTIAL fallbacks below apply only when no
     * preferences object is returned.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            String savedName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(savedName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same scheme as getSavedShuffleMode, under the REPEAT_MODE key, with OFF as the default.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            String savedName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(savedName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Applies the mode to the local list and to the service's list, updates the indicator, stores
     * the mode and shows the toast if there is one. Shuffling happens once per Playlist instance:
     * when both references point to the same object, only the local shuffle runs.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        Playlist servicePlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // isSameInstance keeps a list that onServiceConnected made shared with the service
            // from being shuffled a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || ! servicePlaylist.isSameInstance(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        // Update the shuffle indicator
        updateShuffleIndicator(shuffleMode);

        // Save the shuffle mode for future use
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Raise a toast
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the mode on the service and on the local playlist, updates the indicator, stores it
     * under REPEAT_MODE and shows the toast if there is one. Null or empty toast text shows
     * nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // Set repeat mode on the audio service
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // Set repeat on the playlist as well
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update the repeat indicator
        updateRepeatIndicator(repeatMode);

        // Save the repeat mode for future use
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Raise a toast
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Tints the shuffle button with activeColor for SHUFFLE and inactiveColor otherwise; only the
     * SEQUENTIAL branch resets the drawable.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            int color;
            switch (shuffleMode) {
                case SHUFFLE:
                    color = activeColor;
                    break;

                case SEQUENTIAL:
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
            }
            shuffle.setColorFilter(color,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Chooses the repeat icon (repeat-one for ONE_TRACK, plain repeat otherwise). It tints the
     * icon active for either repeat mode and inactive for OFF, and the final SRC_IN filter is the
     * one left on the view.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            int color;
            switch (repeatMode) {
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                case OFF:
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
            }
            repeat.setColorFilter(color,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Below Android M there is no runtime check, and true is returned.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Storage step for groups 1, 2 and 3. It remembers the action and track, then acts at once if
     * storage access is already granted. Otherwise it asks for access, showing a rationale dialog
     * first when the system recommends one, and the answer arrives in onRequestPermissionsResult
     * under requestId.
     */
    private void runWithStoragePermission(int requestId, int track) {
        pendingPermissionCode = requestId;
        pendingPermissionTrack = track;

        // Request WRITE_EXTERNAL_STORAGE permission
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Check if we should show the request rationale
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the field, which still holds requestId unless
                                        // another action was started while the dialog was open.
                                        ActivityCompat.requestPermissions(Audio424969.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or dismissing clears the pending action, so a
                                        // later result cannot run it.
                                        pendingPermissionCode = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingPermissionTrack = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestId);
            }

            // onRequestPermissionsResult will be called with the result
        } else {
            // Example: requestId 2 with track 5 sets track 5 as the notification sound.
            switch (requestId) {
                case 1:
                    setAsRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The pending action is cleared once it has been carried out.
            pendingPermissionCode = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Opens the system WRITE_SETTINGS screen once the user agrees. The answer comes back in
     * onActivityResult with request code 50, which must match the check there.
     */
    private void requestWriteSettingsPermission(int requestCode, int track) {
        pendingPermissionCode = requestCode;
        pendingPermissionTrack = track;

        // Ask for permission to write system settings
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The package uri points the settings screen at this app.
                        Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:com.cyvodor.btsidol"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionCode = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Item ids carry trackIndex and group ids pick the action, matching onContextItemSelected.
     * Nothing is added for an invalid index. The track info entry appears only when the row has an
     * item, and the ringtone entry only on a device with phone service.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handles service broadcasts only while the service plays this list. Each state maps to title,
     * seek bar, button and blink updates, and every state change redraws the rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignore broadcast messages if we're not attached to the playlist
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.example.btsidol.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.example.btsidol.extra.STATE");
                intent.getIntExtra("com.example.btsidol.extra.PLAYER_TYPE", 0);
                // The state names come from the broadcast and must match PlaybackState constants.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // A new track is starting: the title comes from the service, pause is shown,
                    // and the seek bar and time go back to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // After a stop the title is cleared, unless it already shows no_track.
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updateControls picks up the new duration and starts the one-second
                        // position updates.
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        if(blinker != null) {
                            blinker.start();
                        }
                        break;
                }

                // Rows show per-track state, so they are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.example.btsidol.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same units as the seek bar's max, which
                    // updateControls sets from getDuration.
                    int currentPos = intent.getIntExtra("com.example.btsidol.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPos);
                    setCurrentTimeText(TimeFormatter.format(currentPos));
                }
            } else if ("com.example.btsidol.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.example.btsidol.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped, a title other than
                // no_track is blanked instead, matching the Stopped case above.
                if(text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        ! statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.example.btsidol.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.example.btsidol.broadcast.ERROR".equals(action)) {
                // An error text replaces the title; if there is none, the title stays.
                String errorText = intent.getStringExtra("com.example.btsidol.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * The title, time and seek views are looked up lazily and cached; onStop and playTrackAt null
     * some of them to force a fresh lookup.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Set on connect and cleared in onDestroy.
     */
    private AudioService audioService;
    private AudioCacheListener cacheListener;

    // Runnable that updates the play time text
    private Runnable seekUpdater = new Runnable() {
        // Reposts itself every 1000 ms while the service reports playing, so the chain ends by
        // itself on pause or stop; updateControls starts it.
        @Override
        public void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int playPosn = audioService.getPosition();
                    // -1 means no position: the bar is given -1 and the label shows 0:00.
                    if(playPosn != -1) {
                        seekBar.setProgress(playPosn);
                        setCurrentTimeText(TimeFormatter.format(playPosn));
                    } else {
                        seekBar.setProgress(playPosn);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Check again after a second
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                }
            }
        }
    };

    private void setTrackTitle(String trackTitle) {
        // statusText is updated even when the label is missing, so the saved state still carries
        // the text.
        statusText = trackTitle;
        if(trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setCurrentTimeText(String text) {
        if(currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if(totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
        if(totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    void stopBlinking() {
        // Does nothing until the time label has been looked up; after stopping, the label is left
        // visible.
        if(blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws the whole control bar. When the service plays this list, it enables seeking, sets
     * the max, position, both time labels and the title, and starts the one-second updater while
     * playing. Otherwise it disables the bar, zeroes everything and shows no_track.
     */
    private void updateControls() {
        // Looked up every time, since onStop clears the cached view.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                // Allow the user to reposition
                seekBar.setEnabled(true);

                // Set the total duration
                if (audioService.isPrepared()) {
                    // Max equals the duration, so progress values map straight to service
                    // positions for seekTo.
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when nothing meaningful is showing, so an error
                    // text set by a broadcast is kept.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPos = audioService.getPosition();
                    String text;
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        text = TimeFormatter.format(currentPos);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);

                    int total = audioService.getDuration();
                    // Example: getDuration returning -1 makes the total show 0:00.
                    text = total != -1 ? TimeFormatter.format(total) : "0:00";
                    setTotalTimeText(text);

                    // Update the time every second
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Handle time seeking
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    // Reacts only to user drags. The seek goes to the service only while it plays
                    // this list, but the label follows the thumb either way.
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                // Update the play pause buttons
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // When the service is not playing this list, the bar is disabled and reset, and
                // the rows are redrawn to drop any playing state.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                // Update the play pause buttons
                updatePlayPauseButtons(false);

                // Reset the track title and durations
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Hands the loaded playlist to the audio service, keeping the current track if it is still in the list
    private void syncServicePlaylist(Playlist loadedList) {
        // If the service's list is neither the same as the activity's list nor a match for the
        // loaded one, nothing changes. Otherwise the current track carries over. It is kept when
        // the service list's current item is the one playing; if not, it is found in the loaded
        // list by item and then by uri. The player state is copied before setPlaylist.
        if (audioService != null && loadedList != null) {
            Playlist audioList = audioService.getPlaylist();
            if (audioList != null) {
                Playlist.prepare();
                // When PlaylistManagerReceiver calls this, playlist already refers to the loaded
                // list.
                if (! audioList.isSame(playlist)) {
                    if (! audioList.matches(loadedList)) {
                        return;
                    }
                    // Find the current track index
                    int index = audioList.getCurrentIndex();
                    // Example: the service list's current index is 4 but the service is playing a
                    // different item, so that item is looked up in the loaded list; if it is found
                    // at 6, the loaded list's current index becomes 6.
                    if (index == -1 || ! AudioItem.areSame(audioList.getItem(index), audioService.getCurrentItem())) {
                        // Find the current track in the playlist
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = loadedList.indexOf(audioItem);
                            if (index == -1) {
                                // Find the current item by file
                                index = loadedList.indexOfUrl(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the loaded list's current index
                    // unchanged.
                    if (loadedList.isValidIndex(index)) {
                        loadedList.setCurrentIndex(index);
                    }
                }
                // The loaded list takes over the service's playback state.
                loadedList.playerState = audioService.getState();
            }
            // When the service has no list at all, the loaded list is handed over without any
            // index matching.
            audioService.setPlaylist(loadedList);
            audioService.startIndex = 0;
        }
    }

    /**
     * Receives the manager's results. A loaded or expanded list replaces playlist, takes the saved
     * modes, and goes to the service and the rows. A list that could not be loaded leads to an
     * expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.btsidol.Audio424969.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced below, while matches still compares
                // against the old list. A service with no playlist at all counts as playing this
                // one.
                boolean playingList = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                // The modes are read from preferences before the swap, so the loaded list takes
                // the user's saved choice rather than the modes it was stored with.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // The manager passes the list through its static slot; null means there is nothing
                // to swap in.
                Playlist loadedList = Audio424969_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Update the adapter
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // Save the playlist in the background
                    savePlaylist();

                    // playingList was computed before the swap, so the service also gets the new
                    // list if it had no list or had the old matching one.
                    if (playingList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Update the audio controls
                    updateControls();

                    if(audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.example.btsidol.Audio424969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If the playlist wasn't loaded, expand it
                expandPlaylist();
            } else if ("com.example.btsidol.Audio424969.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, except that nothing is saved here, because the
                // expansion request already asked for a save. The spinner is hidden whether or not
                // a list arrived.
                boolean playingList = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist loadedList = Audio424969_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Update the adapter
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (playingList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshProgress();
            } else if ("com.example.btsidol.Audio424969.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.example.btsidol.Audio424969.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateStr = intent.getStringExtra("com.example.btsidol.PlaylistManager.extra.STATUS");
                if (stateStr != null) {
                    // The status string must name a PlaylistStatus constant. Only an expansion
                    // error changes the screen, by stopping the spinner.
                    PlaylistStatus state = PlaylistStatus.valueOf(stateStr);
                    switch (state) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.example.btsidol.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.example.btsidol.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles only request 50 from requestWriteSettingsPermission, rechecking the grant itself
     * rather than trusting resultCode; every result then goes to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        if (requestCode == 50) {
            // Did we get permission?
            if (canWriteSettings()) {
                // Resumes only a fully recorded action; the storage step then follows, as it would
                // for a direct choice.
                if (pendingPermissionCode != -1 && pendingPermissionTrack != -1) {
                    // Request the pending action
                    runWithStoragePermission(
                            pendingPermissionCode,
                            pendingPermissionTrack);
                }
            } else {
                // The permission is still missing, so the pending action is dropped.
                pendingPermissionCode = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Request codes 1, 2 and 3 match the context menu groups, so each grant applies its own
        // sound type to pendingPermissionTrack; a denial does nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, whether granted or not.
        pendingPermissionCode = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Sets a track as the ringtone, notification or alarm sound through SetRingtoneService. Each
     * check along the way ends in a toast when it fails: storage mounted, playlist present, valid
     * index, not a live stream, and phone service for the ringtone type only.
     */
    private void setAsRingtone(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.source.isLiveStream()) {
                        // Live streams can't be used
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        boolean cellPhoneServiceAvailable = hasPhoneService();
                        // Example: on a device without phone service, notification and alarm
                        // requests still go through, while a ringtone request shows the
                        // unable_to_set_ringtone_on_wifi toast.
                        if (cellPhoneServiceAvailable || type != RingtoneManager.TYPE_RINGTONE) {
                            // Let the SetRingtoneService set the audio item as a ringtone
                            Intent setIntent = new Intent(this, SetRingtoneService.class);
                            setIntent.putExtra("com.example.btsidol.SetRingtoneService.AUDIO_ITEM", audioItem);
                            setIntent.putExtra("com.example.btsidol.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setIntent.putExtra("com.example.btsidol.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The callers here pass only the three RingtoneManager types handled below; any other value
     * throws IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        String s;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                s = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_ALARM:
                s = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                s = getString(R.string.notification_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return s;
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE reports
        // none.
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by which; a back press or
        // outside tap reaches cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Runs a cache pass over the playlist, so the rows show each track's cache state.
     */
    private void syncCache() {
        // cancel(true) only requests a stop. The running loop checks isCancelled between rows, and
        // a cancelled pass does not redraw the rows.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    // Checks whether a cached file is present on storage
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
                new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Background pass that reconciles each playlist row with the cache service. It corrects pinned
     * and downloaded flags against the caching settings and the files on disk, starts queued
     * auto-downloads, and marks the current track's playback state. It returns whether anything
     * changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, String, Object> {
        /**
         * Set by syncCache before execute; the pass reads the activity's fields through it from
         * the worker thread.
         */
        Audio424969 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentList = activity.playlist;
            boolean dirty = false;
            if (currentList != null && activity.audioCacheService != null) {
                // The settings are read once per pass, so a change during the pass applies on the
                // next run.
                boolean cacheOn = CacheSettings.isCachingEnabled();
                boolean autoDownloadOn = CacheSettings.isAutoDownload();

                if (activity.audioService != null) {
                    // Outside this list no row can be current, so an empty item is compared
                    // instead.
                    boolean playingList = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    for (int i = 0; i < size && ! isCancelled(); ++ i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            // A row counts as current only when the service plays this list; every
                            // use below also checks playingList.
                            boolean current = audioItem.matches(currentItem);

                            // Only entries the cache service reports as downloaded are reconciled.
                            // A pinned entry is unpinned when caching is off or its file is gone.
                            // An unpinned DOWNLOADED entry is pinned when its file exists and
                            // reset to NONE otherwise.
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (! (cacheOn && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        // Unpin this item
                                        activity.audioCacheService.setPinned(uri, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheOn && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        // Mark the file as not downloaded
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // A queued row starts downloading when auto-download is on. A row
                                // marked PLAYING or STREAMING that is not the current track of
                                // this list is set to STOPPED.
                                if (autoDownloadOn && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && ! audioItem.source.isLiveStream()) {
                                        activity.audioCacheService.startDownload(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) &&
                                        (!playingList || !current)) {
                                    // Not the item that is actually playing
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }

                            // Mark the current track with its playback state
                            if (playingList && current) {
                                CacheItem.CacheState status;
                                // Example: the current row becomes STREAMING while the service
                                // streams, PLAYING while it plays a local file, and PAUSED while
                                // paused; in any other state the row is left as it is.
                                if (activity.audioService.isPlaying()) {
                                    status = activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING;
                                } else {
                                    if (! activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, status);
                                dirty = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the pin and downloaded checks run, and
                    // playback marks are left alone.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && ! isCancelled(); ++ i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (cacheOn && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    // Unpin this item
                                    activity.audioCacheService.setPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheOn && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        // Mark the file as not downloaded
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                dirty = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(dirty);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The rows are redrawn only when the pass changed something and was not cancelled.
            Boolean dirty = (Boolean)result;
            if (! isCancelled() && dirty && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Resolves the active tint from the swatch, or from the toolbar theme when -1 is passed, and
     * derives the inactive tint from it. It then tints the control bar: transport buttons and time
     * labels active, shuffle and repeat inactive until their indicators are updated.
     */
    private void applyToolbarColors(int statusBarColor) {
        if (statusBarColor == -1) {
            // A theme id of 0 means the attribute is not set, and activeColor then keeps its
            // previous value.
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                Context context = ThemeUtils.getThemedContext(this, theme);
                statusBarColor = ThemeUtils.getToolbarColor(context);
                activeColor = statusBarColor;
            }
        } else {
            activeColor = statusBarColor;
        }

        // Example: with no toolbar theme, inactiveColor equals activeColor, so the indicators do
        // not change colour with their mode.
        inactiveColor = activeColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            Context context = ThemeUtils.getThemedContext(this, theme);
            inactiveColor = ThemeUtils.getSecondaryColor(context, activeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Dialog 2 is refilled from the track info fields each time it is shown, and dialog 3 starts a
     * metadata fetch each time it is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                // Track title
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(
                            (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                    trackInfoTitle :
                                    getString(R.string.track_has_no_title)
                    );
                }

                // Artist
                View artistHeader = (View)trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = (View)trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each optional section shows its heading, divider and text only when its field is
                // non-empty; otherwise all three are GONE.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeader != null) { artistHeader.setVisibility(View.VISIBLE); }
                    if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeader != null) { artistHeader.setVisibility(View.GONE); }
                    if (artistLine != null) { artistLine.setVisibility(View.GONE); }
                    if (artistView != null) { artistView.setVisibility(View.GONE); }
                }

                // Album
                View albumHeader = (View)trackInfoView.findViewById(R.id.album_heading);
                View albumLine = (View)trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeader != null) { albumHeader.setVisibility(View.VISIBLE); }
                    if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeader != null) { albumHeader.setVisibility(View.GONE); }
                    if (albumLine != null) { albumLine.setVisibility(View.GONE); }
                    if (albumView != null) { albumView.setVisibility(View.GONE); }
                }

                // Year
                View yearHeader = (View)trackInfoView.findViewById(R.id.year_heading);
                View yearLine = (View)trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeader != null) { yearHeader.setVisibility(View.VISIBLE); }
                    if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeader != null) { yearHeader.setVisibility(View.GONE); }
                    if (yearLine != null) { yearLine.setVisibility(View.GONE); }
                    if (yearView != null) { yearView.setVisibility(View.GONE); }
                }

                // SHOUTcast info
                View shoutcastHeader = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = (View)trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeader != null) { shoutcastHeader.setVisibility(View.VISIBLE); }
                    if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeader != null) { shoutcastHeader.setVisibility(View.GONE); }
                    if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
                    if (shoutcastView != null) { shoutcastView.setVisibility(View.GONE); }
                }

                // Description
                View descriptionHeader = (View)trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = (View)trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeader != null) { descriptionHeader.setVisibility(View.VISIBLE); }
                    if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The scroll is posted so that it runs after the new text is laid out; an
                        // earlier scroll would be limited by the old content height.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeader != null) { descriptionHeader.setVisibility(View.GONE); }
                    if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
                    if (descriptionView != null) { descriptionView.setVisibility(View.GONE); }
                }
            }
        } else if (id == 3) {
            // Picks the fetch by item kind. A live stream uses StreamInfoTask, unless its uri
            // equals lastBadHtml, in which case empty info is shown at once. An asset uses
            // AssetInfoTask on a descriptor opened from the app assets, and any other item uses
            // CacheInfoTask.
            AudioItem item = pendingItem;
            if (item != null) {
                if (item.source.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask infoTask = new StreamInfoTask(new AudioItemListener(this, item));
                        metadataTask = infoTask;
                        infoTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoReadyListener readyListener = new TrackInfoReadyListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask infoTask = new AssetInfoTask(readyListener);
                        metadataTask = infoTask;
                        try {
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder music with uri a.mp3 gives music/a.mp3; a null or
                            // empty folder uses the uri alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
                            infoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // openFd failed, so the state is cleared here and a task posted to run
                            // after this method returns shows the title and description alone.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if(uiHandler != null ) {
                                uiHandler.post(
                                        new AudioItemResetTask(Audio424969.this, item));
                            }
                        }
                    } else {
                        CacheInfoTask infoTask = new CacheInfoTask(readyListener);
                        metadataTask = infoTask;
                        infoTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item, the error is shown by a task posted instead.
                if(uiHandler != null ) {
                    uiHandler.post(new TrackInfoErrorTask(Audio424969.this));
                }
            }
        }
    }

    /**
     * Dialog 3 is an indeterminate progress dialog whose cancel stops the fetch, and dialog 2 is
     * the result dialog built around trackInfoView. Both are managed dialogs, created once and
     * reused until removeDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the loading of the track metadata
                        if (metadataTask != null) {
                            // Cancelling removes dialog 3, so the next request creates a fresh
                            // one; with no task running, the dialog is only cancelled.
                            metadataTask.cancel(true);
                            metadataTask = null;

                            // Remove pendingItem since the dialog is cancelled
                            pendingItem = null;

                            // Remove the dialog
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            case 2:
                // Inflated without a parent, because the AlertDialog supplies the container.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing with OK or cancel clears the flag, so a later recreation
                                // does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share text: the title with album, artist and year in parentheses, then the link when
     * isRemote() holds. Without a title, only the uri is used. The result always passes through the
     * listening_to string.
     */
    private String buildTrackLabel(AudioItem audioItem) {
        String text = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                // Only a non-empty album, artist or year counts.
                boolean hasAlbum = audioItem.album != null && audioItem.album.length() > 0;
                boolean hasArtist = audioItem.artist != null && audioItem.artist.length() > 0;
                boolean hasYear = audioItem.year != null && audioItem.year.length() > 0;

                // Get title
                text = title;

                // Get album, artist and year
                if (hasAlbum || hasArtist || hasYear) {
                    // Example: title Song with artist Band and no album or year gives Song (Band);
                    // adding album Live gives Song (Live, Band).
                    text += " (";
                    if (hasAlbum) {
                        text += audioItem.album;
                        if (hasArtist) {
                            text += ", " + audioItem.artist;
                        }
                        if (hasYear) {
                            text += ", " + audioItem.year;
                        }
                    } else if (hasArtist) {
                        text += audioItem.artist;
                        if (hasYear) {
                            text += ", " + audioItem.year;
                        }
                    } else if (hasYear) {
                        text += audioItem.year;
                    }
                    text += ")";
                }

                // Get the link if we have one
                if (audioItem.isRemote()) {
                    // The uri is appended after a space, and only for remote items.
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else {
                // With no title, a non-empty uri is the whole label; with neither, the text stays
                // empty before formatting.
                String link = audioItem.uri;
                if (link != null && link.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }

        // Always formatted through listening_to, even when the text is empty.
        text = getString(R.string.listening_to, text);

        return text;
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // Created once with empty text and reused after that.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private boolean hasNewHtml(String url) {
        // A null uri counts as not new. Example: when lastBadHtml holds U, asking for U again
        // returns false, and onPrepareDialog shows empty info without a fetch.
        return url != null && ! url.equals(lastBadHtml);
    }

    /**
     * Called once new info is in the track info fields: it opens scrolled to the top.
     */
    void refreshTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Ends the fetch in progress: no task to cancel and no item to restore.
     */
    void clearTrackInfoState() {
        metadataTask = null;
        pendingItem = null;
    }

    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // The fetch is marked finished at once. The dialog work is posted to uiHandler and runs on
        // the UI thread after the caller returns.
        metadataTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Remove the progress dialog
                    removeDialog(3);

                    // Show the collected info in the dialog box
                    if (info != null && info != ShoutcastInfo.empty()) {
                        // info is compared by reference with ShoutcastInfo.empty(); only a
                        // different object fills the stats block.
                        String newLine = System.getProperty("line.separator");
                        // A non-empty stream song title follows the title, separated by two
                        // line separators.
                        trackInfoTitle = info.getSongTitle().length() > 0 ?
                                item.title + newLine + newLine + info.getSongTitle() : item.title;
                        StringBuilder builder = new StringBuilder();
                        // Status, listener counts, peak, max and bitrate each go on their own
                        // line, and a non-zero status reads as online.
                        builder.append(getString(
                                info.status != 0 ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline))
                                .append(newLine)
                                .append(getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                                .append(newLine)
                                .append(getString(R.string.metadata_peak_listeners,
                                        Integer.valueOf(info.peakListeners)))
                                .append(newLine)
                                .append(getString(R.string.metadata_max_listeners,
                                        Integer.valueOf(info.maxListeners)))
                                .append(newLine)
                                .append(getString(R.string.metadata_bitrate,
                                        Integer.valueOf(info.bitrate)));
                        trackInfoShoutcast = builder.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Fields this path has no data for are blanked, so onPrepareDialog hides their
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag must be set before showDialog(2), because onPrepareDialog fills the
                    // view only while it is true.
                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Puts a progress view on the refresh item. If the menu is not built yet, it sets
     * startProgressWhenReady instead, so onCreateOptionsMenu shows the spinner later.
     */
    private void showRefreshProgress() {
        boolean queue;
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            queue = false;
        } else {
            queue = true;
        }
        startProgressWhenReady = queue;
    }

    private void hideRefreshProgress() {
        // Clears the spinner and any queued request, so a later menu build does not show it again.
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Saved across recreation; true means a spinner was requested before the refresh item existed.
     */
    private boolean startProgressWhenReady;
}
