/*
 * Shows a list of audio tracks and drives playback in AudioService through command intents, while
 * a bound reference reads the service's state. The playlist is either built from resource arrays
 * in onCreate or, when it can expand, loaded or expanded by Audio395912_PlaylistManager and
 * delivered through PlaylistManagerReceiver, which swaps it in, hands it to the service and
 * rebinds the adapter. onStart binds both services and registers three local receivers, and onStop
 * undoes each of these. Playback broadcasts drive the seek bar, buttons, title and a blinking time
 * label, while PlaylistCacheTask updates each row's cache state in the background.
 */
package com.cyvodor.btsidol;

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
 * The activity is its own click listener for the transport buttons, and it is also the adapter's
 * row click and context menu listener, so every user action arrives in onClick, onItemClick,
 * onCreateItemContextMenu or onContextItemSelected.
 */
public class Audio395912 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean debugMode = true;

    /**
     * Share name id used for fallback share text. -1 means it has not been read yet, and onCreate
     * fills it from ShareHelper only in that case.
     */
    int shareId = -1;
    /**
     * permissionRequestCode and pendingTrackIndex carry a sound request (1 ringtone, 2
     * notification, 3 alarm) and its track across the write settings screen and the storage
     * permission prompt. Every ending path, whether granted, denied or cancelled, puts both back
     * to -1, and onActivityResult resumes only when neither is -1.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Static, so one checker serves every instance of this screen; isParentReachable passes it
     * this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for play, pause, prev, next, the title and time labels, and for active shuffle or
     * repeat icons. The starting value is replaced by applyThemeColor in onCreate when a toolbar
     * theme resolves, and again when the toolbar swatch arrives.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for inactive shuffle and repeat icons, derived from primaryColor in applyThemeColor
     * when a toolbar theme resolves.
     */
    private int secondaryColor = -536870913;

    /**
     * Background given to the music controls bar once the toolbar swatch reports a color.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitleText. It is kept even when the title view is missing, and
     * it is saved across recreation. Several places compare it with R.string.no_track to decide
     * whether a new title may overwrite it.
     */
    private String statusText;

    /**
     * serviceBound turns true in onServiceConnected, and bindRequested turns true when bindService
     * is called. onStart binds only when both are false, and onStop unbinds when either is true
     * and then clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioService audioService;
    /**
     * Connection for AudioService. On connect it reconciles the two playlists, starts any autoplay
     * recorded from the launch intent, and refreshes the controls and mode icons.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is taken as a ServiceBinder and its serviceRef is read; the code below
            // still checks audioService for null before using it.
            audioService = ((AudioService) ((ServiceBinder) service).serviceRef.get());
            serviceBound = true;
            // The controls are refreshed before any playlist handoff, so they reflect what the
            // service was already doing when this screen came up.
            updateSeekBarState();
            // A service already paused on this playlist gets the same blinking time label that a
            // Paused state broadcast starts.
            if ((audioService != null) && (isPlayingCurrentPlaylist()) &&
                (audioService.getState() == AudioService.PlaybackState.Paused) &&
                (blinkController != null)) {
                blinkController.start();
            }
            // There are three outcomes. If the service holds this playlist, the activity adopts
            // the service's object and both share one current index. If the service holds nothing,
            // it is given the activity's playlist. If it holds a different non-empty playlist,
            // that playlist is left alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // Adopt the service's copy when it holds this playlist
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // startIndex is set to 0 and resume on start is turned off after each
                        // playlist handoff in this class, in this same order.
                        audioService.startIndex = 0;
                        audioService.setResumeOnStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setResumeOnStart(false);
                }

                // An explicit AutoPlayTrack index from the launch intent wins over
                // autoPlayPending, which starts track 0. Both are cleared after one use, so a
                // reconnect does not play again. Example: AutoPlayTrack=2 plays index 2 and sets
                // autoPlayTrackIndex back to -1.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The icons follow the stored modes rather than the service's, because getShuffleMode
            // and getRepeatMode read preferences first.
            setShuffleIcon(getShuffleMode());
            setRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag drops. audioService keeps its last reference until onDestroy clears
            // it.
            serviceBound = false;
        }
    };

    /**
     * Set when the cache service connects. PlaylistCacheTask does no per-row work while it is
     * null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = ((AudioCacheService) ((ServiceBinder) service).serviceRef.get());
            cacheServiceBound = true;
            // syncCache runs after these calls because PlaylistCacheTask skips every row while
            // audioCacheService is null, so any pass started before the connection changed
            // nothing.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestLoad("Audio395912_cache.dat");
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheListener is dropped together with the connection.
            cacheServiceBound = false;
            cacheListener = null;
        }
    };

    /**
     * Each receiver is null while it is unregistered. onStart creates and registers one only when
     * its field is null, and onStop unregisters it and sets the field back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * All receivers here listen for local broadcasts, which stay inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Feature switches, checked both when the row context menu is built and again when an entry is
     * chosen. The ringtone entry also needs telephony, and shareMenuEnabled decides whether the
     * toolbar share action stays.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    // Toggles the current time label to make it blink while paused
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                int visibility = View.VISIBLE;
                // blinkVisible is true while the label is hidden, so each tick flips it. From
                // false, the label is hidden and the flag set; from true, the label is shown and
                // the flag cleared. With the flag starting false, the ticks run hidden, shown,
                // hidden, and so on.
                if (blinkVisible) {
                    blinkVisible = false;
                    currentTimeView.setVisibility(visibility);
                } else {
                    blinkVisible = true;
                    // View.INVISIBLE keeps the label's space, so the controls do not
                    // shift while it blinks.
                    visibility = View.INVISIBLE;
                    currentTimeView.setVisibility(visibility);
                }

            }
        }
    });
    /**
     * stopBlinking forces the label visible but leaves this flag as it is, so after a stop the
     * next blink may begin with a tick that changes nothing on screen.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, which is the main thread, and used to post
     * dialog work from the track info callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Contents of the track info dialog (id 2). showTrackInfo or the fetch listeners fill them,
     * onPrepareDialog copies them into the view, and onSaveInstanceState and onCreate carry them
     * across recreation. trackInfoScrollY restores the description's scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info the progress dialog (id 3) is fetching. It is saved as a parcelable, so a
     * recreated screen treats the fetch as still requested. It is cleared once the info is shown,
     * the fetch fails or the dialog is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch. It is cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    InfoLoadTask trackInfoTask;
    /**
     * A live stream whose URL equals this value is not fetched again; onPrepareDialog shows empty
     * stream info for it at once. The value is saved and restored with instance state, and it is
     * volatile so a write made on another thread is seen here.
     */
    volatile String lastBadHtml;

    /**
     * Screen rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Set when the track arrays describe a playlist that must be loaded or expanded rather than
     * built in place. It decides the save in onStop and the reload in onRestart, and it survives
     * recreation in the bundle.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next point where both a playlist and the service exist starts track 0.
     * onCreate clears it, and each use clears it again.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu entry whose action view becomes a progress spinner. It is null before the menu
     * is created, or when the refresh entry was removed.
     */
    private MenuItem refreshItem;
    /**
     * Records that showRefreshItem ran before refreshItem existed, so onCreateOptionsMenu can
     * start the spinner later. hideRefreshItem clears it, and it is saved across recreation.
     */
    private boolean startProgressPending;
    /**
     * Whether the options menu keeps the refresh entry; it is set for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is meant to be open. The dialog's OK and cancel listeners
     * clear it.
     */
    boolean showingTrackInfo;

    /**
     * The playlist shown in the list. It is replaced by the manager's playlist on load or
     * expansion broadcasts, and by the service's object when the service holds the same playlist,
     * so object identity matters for the isSameInstance and isSame checks.
     */
    private Playlist playlist;
    private AudioCacheListener cacheListener;
    private PlaylistCacheTask loadTask;
    private View trackInfoView;

    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1 for none. It is used once,
     * by onServiceConnected or by refreshAdapter.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Play and pause are cached because updatePlayPauseButtons switches their visibility often.
     * Both are looked up again whenever they are null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    private SeekBar seekBar;

    /**
     * These views are looked up lazily by their setters. trackTitleView and seekBar are set to
     * null in onStop, and trackTitleView also in playTrack, so the next use finds them again with
     * findViewById.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Sets up the controls and the list, restores saved state, and then chooses how the playlist
     * arrives. The playlist is not handed to the service here; that happens in onServiceConnected
     * or refreshAdapter once both exist.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Taken before onStart, which registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio395912_activity_title);

        // The music controls come from a ViewStub. If inflation yields nothing, the stub is hidden.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated root keep the id from its own layout.
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Only play and pause are kept in fields; the other buttons need nothing beyond their
        // click listener.
        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // recyclerView is used without null checks in playTrack, refreshAdapter and the receivers,
        // so the layout must provide R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not depend on its rows, which lets RecyclerView skip a full
        // layout pass when items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (shareId == -1) {
            shareId = ShareHelper.getShareId(this);
        }

        // Set from the saved dialog flag, and also by a saved pending fetch item even when the
        // dialog flag was false.
        boolean trackInfoRequested;
        if (bundle != null) {
            trackInfoRequested = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoRequested;
            // The saved track info fields come back so onPrepareDialog can rebuild the dialog
            // without another fetch.
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackInfoItem = bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoRequested = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // Title text is restored only when some was saved; otherwise the controls keep their
            // layout text until the service connects.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            // These three flags restore the refresh spinner and the menu entry, and they stand in
            // for recomputing expandability when the manager is busy below.
            startProgressPending = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoRequested = false;
        }

        // AutoPlayTrack is -1 when absent, meaning no autoplay.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the playlist manager is idle, an expandable playlist is requested from it, and any
        // other playlist is built here and shown at once. When the manager is busy, its result
        // will arrive by broadcast, so only the menu flags are set, and the spinner is shown
        // during an expansion.
        if (!Audio395912_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio395912_track_types,
                    R.array.Audio395912_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist may be a day old, unless track info is being restored
                startPlaylistLoad(!showingTrackInfo && !trackInfoRequested ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // expandPlaylist sets the same key, id and expansion mode, and both take their
                // modes from preferences.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistKey = "Audio395912/playlist_846651_702461_395912";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Audio395912_track_files,
                        R.array.Audio395912_track_titles,
                        R.array.Audio395912_track_descriptions,
                        R.array.Audio395912_track_types);
                resourceBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.playlistId = getClass().getName();
                playlist = resourceBuilder.build();
                // Creates the adapter for the new playlist and starts the first cache pass.
                refreshAdapter();
            }
        } else {
            // On a fresh start with the manager busy, expandability is computed once and also
            // turns on the refresh entry. After recreation the saved flags are kept.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio395912_track_types,
                        R.array.Audio395912_track_files);
            }
            if (Audio395912_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // The volume keys adjust music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The display may be null, in which case lastRotation stays -1.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // -1 asks for the toolbar theme color until onToolbarSwatchReady supplies a real one.
        applyThemeColor(-1);
    }

    /**
     * A row tap plays that row's track. Negative positions, such as RecyclerView.NO_POSITION, are
     * ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getLowercaseEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu. The group id names the action and the item id carries the row position,
     * which onContextItemSelected reads back. Track info is offered only when the row has an item,
     * and the ringtone entry also needs telephony. An invalid position adds nothing.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if ((this.playlist != null) && (this.playlist.isValidIndex(position))) {
            AudioItem item = this.playlist.getItem(position);

            if (item != null)
            {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if ((this.ringtoneEnabled) && (hasTelephony())) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id set by the row menu, with the item id as the track position. An
     * item id of -1 carries no track, so it goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId;
        Intent intent = null;

        itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
        default:
            return super.onContextItemSelected(item);
        case 1: // Ringtone
            if (ringtoneEnabled) {
                // Cases 1 to 3 share one flow. Where system settings can be written, the storage
                // step runs at once; otherwise the user is first sent to the write settings
                // screen, which returns through onActivityResult with code 50. Example on Android
                // M or later without the grant: requestWriteSettingsPermission(1, 4), OK, settings
                // screen, onActivityResult(50), requestStoragePermissionAndSave(1, 4), then
                // setItemAsSound(4, TYPE_RINGTONE).
                if (canWriteSettings()) {
                    requestStoragePermissionAndSave(1, itemId);
                } else {
                    requestWriteSettingsPermission(1, itemId);
                }
            }
            return true;
        case 2: // Notification
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermissionAndSave(2, itemId);
                } else {
                    requestWriteSettingsPermission(2, itemId);
                }
            }
            return true;
        case 3: // Alarm
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermissionAndSave(3, itemId);
                } else {
                    requestWriteSettingsPermission(3, itemId);
                }
            }
            return true;
        case 4: // Share
            if (shareEnabled) {
                // messageId stays -1 unless something failed. On failure a long toast explains it
                // and no share intent is sent.
                int messageId = -1;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {
                        String message = describeItem(audioItem);

                        // An empty description falls back to the share name from ShareHelper.
                        if (message.length() == 0) {
                            message = getString(R.string.listening_to, ShareHelper.getShareName(this, shareId));
                        }
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", message);
                    } else {
                        messageId = R.string.error_could_not_get_selected_item;
                    }
                } else {
                    messageId = R.string.error_no_playlist;
                }
                if (messageId != -1) {
                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    this.startActivity(intent);
                }
            }

            return true;
        case 6: // Show track info
            if (playlist != null) {
                // Only stores the item and opens progress dialog 3; onPrepareDialog starts the
                // matching fetch.
                AudioItem item2 = playlist.getItem(itemId);
                if (item2 != null) {
                    item2.source.isLiveStream();
                    pendingTrackInfoItem = item2;
                    showDialog(3);
                }
            }
            return true;
        // Download then play, skipped for items that cannot be cached or are live streams.
        // Playback is started later by a PendingIntent that the cache service fires, so the PLAY
        // intent carries everything AudioService needs without this activity: track index, player
        // type, playlist id, manager prefix, title, and a nested PendingIntent that loads the
        // saved playlist file.
        case 11: // Download and play
            if (playlist != null) {
                AudioItem item2 = playlist.getItem(itemId);

                if ((item2 != null) && (item2.isCacheable()) && (!item2.source.isLiveStream())) {
                    // A fresh request code for each PendingIntent keeps, for example, the PLAY
                    // intents of two different tracks apart, because PendingIntent matching
                    // ignores extras such as TRACK_INDEX.
                    int requestCode = RequestCodes.next();
                    Playlist currentPlaylist = playlist;
                    String title = item2.title;
                    Intent playIntent = new Intent("com.example.btsidol.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.example.btsidol.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.example.btsidol.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.example.btsidol.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.example.btsidol.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio395912_PlaylistManager.getActionPrefix());
                    if ((title != null) && (!title.isEmpty())) {
                        playIntent.putExtra("com.example.btsidol.extra.TITLE", title);
                    }
                    Intent loadIntent = Audio395912_PlaylistManager.loadIntent(this, "Audio395912_playlist.json");
                    playIntent.putExtra("com.example.btsidol.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    // A null PendingIntent ends the request with a toast before anything is
                    // downloaded.
                    if (autoplayIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    // A bound cache service is called directly. Otherwise the same request goes
                    // out as a DOWNLOAD intent with AUTOPLAY on, which also starts the service.
                    if (audioCacheService != null) {
                        audioCacheService.download(item2.uri, false, true, autoplayIntent);
                    } else {
                        Intent downloadIntent = new Intent("com.example.btsidol.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.example.btsidol.extra.FROM_URI", item2.uri);
                        downloadIntent.putExtra("com.example.btsidol.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.example.btsidol.extra.AUTOPLAY_INTENT", autoplayIntent);
                        startService(downloadIntent);
                    }
                    getLowercaseEventName();
                    getActivityTitleForAnalytics();
                }
            }
            return true;
        // Download only: the bound service starts the download directly, or else a DOWNLOAD intent
        // with AUTOPLAY off is sent.
        case 12: // Download
            if (playlist != null) {
                AudioItem item2 = playlist.getItem(itemId);

                if ((item2 != null) && (item2.isCacheable()) && (!item2.source.isLiveStream())) {
                    if (audioCacheService != null) {
                        audioCacheService.startDownload(item2.uri);
                        return true;
                    }
                    Intent downloadIntent = new Intent("com.example.btsidol.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.example.btsidol.extra.FROM_URI", item2.uri);
                    downloadIntent.putExtra("com.example.btsidol.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
            }
            return true;
        // Cancelling needs the bound cache service; without it this choice does nothing.
        case 13: // Stop downloading
            if ((playlist != null) && (audioCacheService != null)) {
                AudioItem item2 = playlist.getItem(itemId);

                if (item2 != null) {
                    audioCacheService.cancelDownload(item2.uri);
                }
            }
            return true;
        // Groups 14 and 15 both play the row's track.
        case 14: // Start playing
        case 15:
            playTrack(itemId);
            getLowercaseEventName();
            getActivityTitleForAnalytics();
            return true;
        // Pause and stop act only when the service holds this playlist and the row is its current
        // track, so choosing them on another row does nothing.
        case 16: // Pause playing
            if ((audioService != null) && (playlist != null))
            {
                boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                if ((playingThisPlaylist) && (playlist.isCurrentIndex(itemId))) {
                    audioService.startIndex = 0;
                    audioService.setResumeOnStart(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            return true;
        case 17: // Stop playing
            if ((audioService != null) && (playlist != null))
            {
                boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                if ((playingThisPlaylist) && (playlist.isCurrentIndex(itemId))) {
                    audioService.startIndex = 0;
                    audioService.setResumeOnStart(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            return true;
        // Reset progress. For the service's current track it seeks to 0 and zeroes the stored
        // progress; for any other row it only zeroes the stored progress, which needs the cache
        // service. The rows redraw only when something changed.
        case 18: // Reset progress
            if ((audioService != null) && (playlist != null))
            {
                boolean changed = false;
                boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                if ((playingThisPlaylist) && (playlist.isCurrentIndex(itemId))) {
                    audioService.startIndex = 0;
                    audioService.setResumeOnStart(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getFileName(itemId), 0);
                    }
                    changed = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getFileName(itemId), 0);
                    changed = true;
                }

                if (changed) {
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            return true;
        // Deletes the cached file through the bound service, or through a DELETE intent that
        // starts the service.
        case 19: // Delete cached file
            if (playlist != null)
            {
                AudioItem item2 = playlist.getItem(itemId);
                if (item2 != null)
                {
                    if (audioCacheService != null) {
                        audioCacheService.deleteFile(item2.uri);
                        return true;
                    }
                    Intent deleteIntent = new Intent("com.example.btsidol.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.example.btsidol.extra.FROM_URI", item2.uri);
                    startService(deleteIntent);
                }
            }
            return true;
        }
    }

    /**
     * Routes the transport buttons. Play, pause and stop do nothing until the service is bound,
     * because their intents use actions read from audioService.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int viewId = view.getId();
        if (viewId == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(this.playlist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex;
                // Play starts from the playlist's current index, so a track selected with prev or
                // next before playback begins is the one that plays. With no playlist it asks for
                // index 0.
                if (this.playlist != null) {
                    trackIndex = this.playlist.getCurrentIndex();
                } else {
                    trackIndex = 0;
                }
                playIntent.putExtra("com.example.btsidol.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.example.btsidol.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getLowercaseEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause)
        {
            if (audioService != null)
            {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (viewId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (viewId == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(previousIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * opens, so the radio marks stay in step with button taps.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu;
        if (shuffleItem != null) {
            subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem shuffleChoice = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleChoice != null) {
                    shuffleChoice.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Starts at the OFF entry, so any mode other than ONE_TRACK and ALL_TRACKS marks
                // OFF.
                int repeatChoiceId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatChoiceId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatChoiceId = R.id.repeat_mode_all;
                }
                MenuItem repeatChoice = subMenu.findItem(repeatChoiceId);
                if (repeatChoice != null) {
                    repeatChoice.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId()) {
        // When the service is prepared, share builds its text from what the service plays: the now
        // playing text unless it is empty or the no_track placeholder, then the URI for remote
        // items, separated by a space. Otherwise it describes the playlist's current item.
        // Example: text Song on a remote item gives the listening_to text for Song, a space, then
        // the URI.
        case R.id.share:
            String currentTrackMessage = "";
            if ((audioService != null) && (audioService.isPrepared()))
            {
                String mediaMessage = audioService.getNowPlayingText();
                if ((mediaMessage != null) && (mediaMessage.length() > 0)
                        && (!mediaMessage.equals(getString(R.string.no_track))))
                {
                    currentTrackMessage = getString(R.string.listening_to, mediaMessage);
                }
                AudioItem nowPlayingItem = audioService.getCurrentItem();
                if ((nowPlayingItem != null) && (nowPlayingItem.isRemote()))
                {
                    if (currentTrackMessage.length() > 0)
                        currentTrackMessage = currentTrackMessage + " ";
                    currentTrackMessage = currentTrackMessage + nowPlayingItem.uri;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                currentTrackMessage = describeItem(playlist.getCurrentItem());
            }

            // With nothing usable, the text falls back to the share name.
            if (currentTrackMessage.length() == 0) {
                currentTrackMessage = getString(R.string.listening_to, ShareHelper.getShareName(this, shareId));
            }
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", currentTrackMessage);
            startActivity(intent);
            handled = true;
            break;
        // The list position is saved first, because the expanded playlist rebuilds the adapter and
        // refreshAdapter scrolls back to that position.
        case R.id.refresh:
            savePlaybackPosition();
            expandPlaylist();
            getLowercaseEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        // The shuffle entries leave handled false, so after the mode changes the item still
        // reaches the superclass.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.repeat_mode_off:
            // The repeat entries act only when a playlist exists; without one they fall through to
            // the superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }

            handled = true;
            break;
        default:
            break;
        }

        if (handled) {
            return true;
        }
        if (super.onOptionsItemSelected(item))
        {
            return true;
        }
        return false;
    }

    /**
     * Inflates the list menu, pins share as an always-shown action or removes it, and keeps
     * refresh only when needRefreshAction is set. A spinner requested before this point starts now
     * through startProgressPending.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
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
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressPending) {
                showRefreshItem();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass overload also takes the inflater, with false as its last argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Before Android M, writing system settings needs no runtime grant.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        return Settings.System.canWrite(this);
    }

    /**
     * Records the pending request, then asks the user whether to open the write settings screen.
     * OK launches it with code 50; Cancel, any other button, or dismissing the dialog clears the
     * pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface di, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this app's own package.
                        settingsIntent.setData(Uri.parse("package:com.cyvodor.btsidol"));
                        startActivityForResult(settingsIntent, 50);
                        break;
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface di) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
    }

    /**
     * Records the pending request, then makes sure external storage can be written before setting
     * the sound. Without the permission it either explains first, when Android suggests a
     * rationale, or prompts at once. The prompt uses the sound request code 1 to 3, which
     * onRequestPermissionsResult maps back to a sound type.
     */
    private void requestStoragePermissionAndSave(final int requestCode, int indexOfTrack) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = indexOfTrack;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the field rather than the parameter. Both hold the same
                                // code unless another request replaced it while the dialog was
                                // open.
                                ActivityCompat.requestPermissions(Audio395912.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionRequestCode);
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            }
        } else {
            // When the permission is already held, the sound is set now and the pending request is
            // cleared.
            int soundType;
            // Menu groups 1, 2 and 3 map to the ringtone, notification and alarm sound types, the
            // only values getSoundTypeName accepts.
            switch (requestCode) {
            case 1:
                soundType = RingtoneManager.TYPE_RINGTONE;
                setItemAsSound(indexOfTrack, soundType);
                break;
            case 2:
                soundType = RingtoneManager.TYPE_NOTIFICATION;
                setItemAsSound(indexOfTrack, soundType);
                break;
            case 3:
                soundType = RingtoneManager.TYPE_ALARM;
                setItemAsSound(indexOfTrack, soundType);
            }

            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Request codes 1 to 3 are the sound types, and the sound is set only when the first result is
     * a grant. The pending request is cleared after every result, including results passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Fills the seek bar, times, title and buttons from the service when it plays this playlist,
     * or resets them all when it does not. It looks the seek bar up again on every call, because
     * onStop drops the cached one.
     */
    private void updateSeekBarState() {
        seekBar = ((SeekBar) findViewById(R.id.seekbar));
        if (seekBar != null) {
            if ((audioService != null) && (isPlayingCurrentPlaylist())) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The maximum is the service's duration, in the same units as getPosition and
                    // TimeFormatter, so the progress and the labels agree.
                    seekBar.setMax(audioService.getDuration());
                    // The title is written from the service only when no title view is cached,
                    // nothing is recorded, or the recorded text is the no_track placeholder, so an
                    // error message or a title already shown stays.
                    if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))))
                    {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    // A position of -1 means the service has none, so the bar and the label show
                    // zero.
                    int position = audioService.getPosition();
                    String timeText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);

                    int duration = audioService.getDuration();
                    if (duration != -1)
                        timeText = TimeFormatter.format(duration);
                    else {
                        timeText = "0:00";
                    }
                    setTotalTimeText(timeText);

                    // While the service plays, progressRunnable starts one second later and then
                    // reposts itself.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000L);
                }
                else {
                    // A service that is not yet prepared leaves the bar at zero but still enabled.
                    seekBar.setProgress(0);
                }

                // Installed on each call. Only drags by the user seek, and the service seeks only
                // while it holds this playlist; the time label follows the drag in every case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // When the service is not playing this playlist, the bar is disabled, the times
                // and title are reset, blinking stops, and the rows redraw so no row keeps a
                // playing mark.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while playing and while the
     * service holds this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        int showPause;
        if ((playing) && (isPlayingCurrentPlaylist())) {
            showPause = 1;
        } else {
            showPause = 0;
        }

        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }

        if (playButton != null) {
            if (showPause != 0) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }

        if (pauseButton != null) {
            if (showPause != 0) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Polls the service once a second while it plays. It stops reposting when playback stops, and
     * does nothing when the service or the seek bar is gone, as after onStop clears seekBar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null)
                return;

            if (seekBar == null)
                return;

            int progress = audioService.getPosition();
            if (progress != -1) {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormatter.format(progress));
            } else {
                // A position of -1 is passed to setProgress, which clamps it into the bar's range,
                // so the bar shows zero.
                seekBar.setProgress(progress);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000L);
            }
        }
    };

    /**
     * SHUFFLE keeps the current drawable and tints it primaryColor. Every other mode sets the
     * shuffle drawable and tints it secondaryColor.
     */
    private void setShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
        {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }

        }
    }

    /**
     * Applies a shuffle mode in this order: the activity's playlist, the service's queue, the
     * icon, the stored preference, then an optional toast. SHUFFLE reshuffles on every call, even
     * when shuffle was already on.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceQueue = null;
        if (audioService != null) {
            serviceQueue = audioService.getPlaylist();
        }

        if (serviceQueue != null) {
            serviceQueue.shuffleMode = mode;
            // The activity playlist was already shuffled above. The service queue is shuffled again
            // unless it is that very same object, as it can be after onServiceConnected.
            if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((playlist != null) ? !serviceQueue.isSameInstance(playlist) : true)) {
                serviceQueue.shuffle();
            }
        }

        setShuffleIcon(mode);

        // The enum name is stored under PLAYLIST_MODE and read back by getShuffleMode with
        // valueOf, so renaming a constant makes valueOf throw for a name stored earlier.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the value is stored before the toast appears.
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * One preferences file holds both the shuffle and repeat modes; savePlaybackPosition uses the
     * activity's own preferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.example.btsidol.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key gives SEQUENTIAL. valueOf throws IllegalArgumentException for a stored
            // name that is not a constant and never returns null, so the fallbacks below run only
            // when no preferences object is returned.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * OFF and ALL_TRACKS share the plain repeat drawable and are told apart by tint:
     * secondaryColor for OFF, primaryColor for ALL_TRACKS. ONE_TRACK uses the repeat-one drawable
     * in primaryColor.
     */
    private void setRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Applies the repeat mode to the service first, then to the activity's playlist, the icon, and
     * preferences under REPEAT_MODE, and then shows the optional toast. Unlike shuffle, the
     * service receives the mode through its own setter.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        setRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Defaults to OFF when nothing is stored. As with shuffle, valueOf throws for an
            // unknown name.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * One Toast is reused, so quick mode changes replace the shown text instead of queuing toasts.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                // Created once with empty text; the caller's message is set before each show.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * PHONE_TYPE_NONE marks a device that cannot place calls, such as a tablet without a phone
     * radio. Such devices get no ringtone entry, and a toast if a ringtone is requested.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Hands the item to SetRingtoneService only after these checks: external storage is mounted, a
     * playlist and a valid index exist, the item is not a live stream, and telephony is present
     * for a ringtone. Each failed check shows a long toast instead.
     */
    private void setItemAsSound(int trackIndex, int soundType) {
        String extState = Environment.getExternalStorageState();
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if (!"mounted".equals(extState)) {
            String toastMsg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));

            Toast.makeText(this, toastMsg, Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                // An invalid index is handled the same way as a missing item.
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (item != null) {
                    if (item.source.isLiveStream()) {
                        String typeName = getSoundTypeName(soundType);
                        String toastMsg = getString(R.string.unable_to_set_live_stream, typeName);

                        Toast.makeText(this, toastMsg, Toast.LENGTH_LONG).show();
                    } else if ((!hasTelephony()) && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService receives the item, the playlist's folder and the
                        // RingtoneManager type. Its result comes back as a RINGTONE_SET or ERROR
                        // local broadcast.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.example.btsidol.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.example.btsidol.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.example.btsidol.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    int msgResId = R.string.error_could_not_get_selected_item;

                    Toast.makeText(this, msgResId, Toast.LENGTH_LONG).show();
                }
            } else {
                int msgResId = R.string.error_no_playlist;

                Toast.makeText(this, msgResId, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Accepts only the RingtoneManager ringtone, notification and alarm types; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int msgResId;

        switch (soundType) {
        default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
        case RingtoneManager.TYPE_RINGTONE:
            msgResId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            msgResId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            msgResId = R.string.alarm_sound;
        }

        return getString(msgResId);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parameters have the same names as the primaryColor and secondaryColor fields and hide
     * them; the fields change only in applyThemeColor. A primary of -1 leaves the controls bar
     * background unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout musicControlsReference = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsReference != null) {
                musicControlsReference.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(secondaryColor);
    }

    // -1 takes the color from the toolbar theme
    private void applyThemeColor(int color) {
        // When no toolbar theme resolves, primaryColor keeps its current value.
        if (color == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getToolbarColor(ThemeUtils.getThemedContext(this, themeResId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }

        // secondaryColor starts as primaryColor and is replaced by ThemeUtils' value when a
        // toolbar theme resolves. Example: with no theme both end up equal, so active and inactive
        // indicator icons look alike.
        secondaryColor = primaryColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat get secondaryColor here whatever the mode; setShuffleIcon and
        // setRepeatIcon later retint them according to the mode.
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    /**
     * True only with a bound service and a playlist that matches the service's playlist. It gates
     * seeking, incoming broadcasts and the routing of the transport buttons.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Stores the first fully visible row under listIndex in the activity's own preferences,
     * together with the playlist's player state and current track. -1, meaning no row is fully
     * visible, is stored as 0. refreshAdapter scrolls back to listIndex.
     */
    private void savePlaybackPosition()
    {
        if (this.layoutManager == null) {
            return;
        }

        int firstPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstPosition == -1) {
            firstPosition = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstPosition);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Binds the current playlist to the list, then runs a cache pass, scrolls to the saved row and
     * starts any pending autoplay. The adapter is created once and afterwards only given the new
     * playlist.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio395912);

            this.recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (playlistAdapter != null)
            {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        syncCache();

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            boolean isPlayingCurrentPlaylist;

            if (autoPlayTrackIndex >= 0) {
                isPlayingCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so this plays when the service is stopped, or when it
                // is paused on some other playlist. A service paused on this playlist, or playing
                // anything, is left alone. Example: stopped gives play; paused on another playlist
                // gives play; paused on this one gives no play.
                if ((audioService.isStopped()) || (audioService.isPaused()) && (!isPlayingCurrentPlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                isPlayingCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                if ((audioService.isStopped()) || (audioService.isPaused()) && (!isPlayingCurrentPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    // Hands a new playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a bound service or a new playlist. If the service holds no
        // playlist, the new one is handed over as it is.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist is the activity's current one, only the player state
                // is copied. Otherwise it must match the new playlist, or the handoff is abandoned
                // and the service's queue is left untouched.
                if (!servicePlaylist.isSame(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept while it still points at the service's
                    // current item; otherwise the item is looked up in the new playlist, first as
                    // an item and then by URL. Example: the service plays the track at index 3,
                    // which sits at index 5 in the new playlist, so indexOf gives 5. If it is not
                    // found, -1 leaves the current index as it is.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state before the handoff.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Selects a track and asks the service to play it. The playlist's current index is set first,
     * even if nothing plays. The item comes from the adapter, so a missing adapter, an empty row
     * or no service ends the call there.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if ((item == null) || (audioService == null)) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setResumeOnStart(false);
        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

        serviceIntent.putExtra("com.example.btsidol.extra.TRACK_INDEX", index);
        startService(serviceIntent);
        // Cleared so the next title update looks the view up again.
        trackTitleView = null;
        // Binds with the play intent when not yet bound. The
        // controls are then updated from onServiceConnected.
        if (!serviceBound) {
            bindRequested = true;
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBarState();
        }
    }

    // Builds the share text: title with artist, album and year in parentheses, then the link for remote items
    private String describeItem(AudioItem item) {
        // Example: title Song, artist A and album B give "Song (A, B)"; title Song with only album
        // B and year Y gives "Song (B, Y)"; with no title, the URI is used. Remote items add a
        // space and the URI after the title. The result is always wrapped in the listening_to
        // string, even when it is empty.
        String shareText = "";
        if (item != null)
        {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                shareText = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    shareText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, shareText);
    }

    private void setTrackTitleText(String str) {
        // Recorded before the view lookup, so the text is kept even when the view does not exist
        // yet.
        this.statusText = str;
        if (this.trackTitleView == null) {
            this.trackTitleView = ((TextView) findViewById(R.id.track_title));
        }
        if (this.trackTitleView != null)
            this.trackTitleView.setText(str);
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null)
        {
            this.currentTimeView = ((TextView) findViewById(R.id.time_current));
        }
        if (this.currentTimeView != null)
            this.currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text)
    {
        if (this.totalTimeView == null)
            this.totalTimeView = ((TextView) findViewById(R.id.time_total));
        if (this.totalTimeView != null)
            this.totalTimeView.setText(text);
    }

    /**
     * Starts an expansion by the playlist manager service. The playlist shell is passed through
     * the manager's static current playlist and the track arrays by resource id, with a request to
     * save after expanding. The manager answers with PLAYLIST_EXPANDED, whose handler reads the
     * current playlist back, and the spinner shows until then.
     */
    private void expandPlaylist() {
        Playlist playlistToExpand = null;

        Intent expandIntent = new Intent("com.example.btsidol.Audio395912.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio395912_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistKey = "Audio395912/playlist_846651_702461_395912";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        playlistToExpand = builder.build();
        Audio395912_PlaylistManager.setCurrentPlaylist(playlistToExpand);

        expandIntent.putExtra("com.example.btsidol.PlaylistManager.extra.FILES_RES_ID", R.array.Audio395912_track_files);
        expandIntent.putExtra("com.example.btsidol.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio395912_track_titles);
        expandIntent.putExtra("com.example.btsidol.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio395912_track_descriptions);
        expandIntent.putExtra("com.example.btsidol.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio395912_track_types);
        expandIntent.putExtra("com.example.btsidol.PlaylistManager.extra.FILENAME", "Audio395912_playlist.json");
        expandIntent.putExtra("com.example.btsidol.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshItem();
    }

    /**
     * maxAge limits how old a saved playlist file may be: onCreate passes a day, or 0 while track
     * info is being restored, and onRestart passes a day. The answer arrives as PLAYLIST_LOADED,
     * or as PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent loadIntent = new Intent("com.example.btsidol.Audio395912.PlaylistManager.action.LOAD", null, this, Audio395912_PlaylistManager.class);
        loadIntent.putExtra("com.example.btsidol.PlaylistManager.extra.FILENAME", "Audio395912_playlist.json");
        loadIntent.putExtra("com.example.btsidol.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Analytics reports this screen under its activity title.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio395912_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The class names of screens that count as parents come from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reconnects to both services and registers the three receivers, each only if that is not
     * already done. It ends with updateSeekBarState, which shows the reset controls until the
     * audio service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested prevents a second bind while one is pending; onStop unbinds and resets
        // both flags, bound or still pending.
        if ((!serviceBound) && (!bindRequested)) {
            bindRequested = true;
            Intent startServiceIntent = new Intent("com.example.btsidol.audio.action.START", null, this, AudioService.class);
            startServiceIntent.putExtra("com.example.btsidol.extra.PLAYER_TYPE", 0);

            bindService(startServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Connect the audio cache service if it's not bound yet
        if (!cacheServiceBound) {
            // The cache service bind has no pending flag; cacheServiceBound turns true only on
            // connect.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.btsidol.broadcast.STATE_CHANGED");
            filter.addAction("com.example.btsidol.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.btsidol.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.btsidol.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.btsidol.broadcast.ERROR");
            // Broadcasts that carry no category still match, because a filter may list categories
            // that the intent lacks.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.btsidol.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.btsidol.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.example.btsidol.Audio395912.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.btsidol.Audio395912.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.btsidol.Audio395912.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.btsidol.Audio395912.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.btsidol.Audio395912.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);

        }

        updateSeekBarState();
    }


    /**
     * Saves an expandable playlist when the manager is idle, cancels the cache pass, unbinds both
     * services, unregisters every receiver and drops the cached views. onStart redoes all of this.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding.
        if ((playlistExpandable) && (!Audio395912_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        // Unbinds once a bind was requested, connected or not; bindRequested is reset along with it.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so lookups after a restart find the current ones;
        // progressRunnable stops as soon as seekBar is null.
        this.trackTitleView = null;
        this.seekBar = null;

        hideRefreshItem();
    }

    /**
     * The playlist reaches the manager through its static current playlist, so setCurrentPlaylist
     * must run before the SAVE intent is sent.
     */
    private void savePlaylist()
    {
        Intent serviceIntent = new Intent("com.example.btsidol.Audio395912.PlaylistManager.action.SAVE", null, this, Audio395912_PlaylistManager.class);

        serviceIntent.putExtra("com.example.btsidol.PlaylistManager.extra.FILENAME", "Audio395912_playlist.json");
        Audio395912_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(serviceIntent);
    }

    /**
     * Dialog 3 is the indeterminate progress shown while track info loads, and dialog 2 shows the
     * result. Both are filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        default:
            return super.onCreateDialog(id);
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // Cancelling the progress dialog stops the fetch, forgets the item so it is
                    // not restored, and removes the dialog so the next request builds a fresh one.
                    // With no task running, cancelling only closes the dialog.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            return progressDialog;
        case 2: // Track info
            LayoutInflater inflater = LayoutInflater.from(this);
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll position.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            };
            DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            };
            return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, onClickListener).setOnCancelListener(onCancelListener).create();
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Starts the fetch that suits the pending item. Each task reports to a listener, and
            // its result reaches the dialog through showTrackInfo or a posted task.
            case 3:
                if (pendingTrackInfoItem != null) {
                    final AudioItem itemHolder = pendingTrackInfoItem;
                    if (itemHolder.source.isLiveStream()) {
                        // A live stream whose URL matches lastBadHtml skips the network fetch and
                        // shows the item's own text with empty stream info.
                        if (isNewBadHtml(itemHolder.uri)) {
                            pendingTrackInfoItem = itemHolder;
                            final Audio395912_AudioItemListener showLiveStreamInfo = new Audio395912_AudioItemListener(this, itemHolder);
                            final StreamInfoTask task = new StreamInfoTask(showLiveStreamInfo);
                            trackInfoTask = task;
                            task.execute(new String[] { itemHolder.uri });
                        } else {
                            showTrackInfo(itemHolder, ShoutcastInfo.empty());
                        }
                    } else  {
                        pendingTrackInfoItem = itemHolder;
                        final Audio395912_TrackInfoReadyListener showPodcastInfo = new Audio395912_TrackInfoReadyListener(this, itemHolder);

                        if (itemHolder.isAsset()) {
                            AssetInfoTask t = new AssetInfoTask(showPodcastInfo);
                            trackInfoTask = t;
                            try {
                                // Asset paths are relative to the playlist's folder when it has
                                // one. openFd throws for compressed assets, which lands in the
                                // catch below.
                                String assetPath = itemHolder.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                if ((assetFolder != null) && (!"".equals(assetFolder))) {
                                    assetPath = assetFolder + "/" + assetPath;
                                }
                                AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
                                t.execute(new AssetFileDescriptor[] {descriptor});
                            } catch (IOException e) {
                                // An unreadable asset shows its title and description alone. The
                                // task is posted because this runs while the dialog is being
                                // prepared.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio395912_AudioItemResetTask(Audio395912.this, itemHolder));
                                }
                            }
                        } else {
                            // Any other item is looked up by its URI through CacheInfoTask.
                            CacheInfoTask t = new CacheInfoTask(showPodcastInfo);
                            trackInfoTask = t;
                            t.execute(new String[] { itemHolder.uri });
                        }
                    }
                } else {
                    // With no pending item there is nothing to load, so the progress dialog is
                    // removed and the error shown on the next pass of the handler.
                    if (handler != null) {
                        handler.post(new Audio395912_TrackInfoErrorTask(Audio395912.this));
                    }
                }
                break;
            // Fills dialog 2 only while showingTrackInfo is set. Each section, namely artist,
            // album, year, stream details and description, shows its heading, divider and text
            // only when its text is non-empty, and hides all three otherwise.
            case 2:
                if ((showingTrackInfo) && (trackInfoView != null)) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty title shows the track_has_no_title string.
                        String titleStr = trackInfoTitle;
                        if ((titleStr == null) || (titleStr.length() <= 0)) {
                            titleStr = getString(R.string.track_has_no_title);
                        }
                        titleView.setText(titleStr);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    String artistStr = trackInfoArtist;
                    if ((artistStr != null) && (artistStr.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(artistStr);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    String albumStr = trackInfoAlbum;
                    if ((albumStr != null) && (albumStr.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(albumStr);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    String yearStr = trackInfoYear;
                    if ((yearStr != null) && (yearStr.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(yearStr);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    String shoutcastStr = trackInfoShoutcast;
                    if ((shoutcastStr != null) && (shoutcastStr.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(shoutcastStr);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    String descriptionStr = trackInfoDescription;
                    if ((descriptionStr != null) && (descriptionStr.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(descriptionStr);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the view has laid out the new
                            // description text.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Clears the fetch state at once, then on the handler's thread removes the progress dialog,
     * fills the info fields and opens dialog 2.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcastText;
                    String lineSeparator = System.getProperty("line.separator");

                    // ShoutcastInfo.empty() is compared by reference, so only that shared
                    // instance, or null, means there is no stream data.
                    if ((metadata != null) && (metadata != ShoutcastInfo.empty())) {
                        if (metadata.getSongTitle().length() > 0) {
                            // Example: item title Radio with song title Track gives Radio, a blank
                            // line, then Track.
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // The stream block lists online or offline according to a nonzero status,
                        // then the listener counts, peak, maximum and bitrate, one per line.
                        StringBuilder builder = new StringBuilder();
                        if (metadata.status != 0) {
                            builder.append(getString(R.string.metadata_status_online));
                        } else {
                            builder.append(getString(R.string.metadata_status_offline));
                        }
                        builder.append(lineSeparator);

                        builder.append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)));
                        builder.append(lineSeparator);

                        builder.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)));
                        builder.append(lineSeparator);

                        builder.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)));
                        builder.append(lineSeparator);

                        builder.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)));

                        shoutcastText = builder.toString();
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are cleared so their sections hide; the description
                    // comes from the item, and the dialog opens scrolled to the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; a null URL is never new.
     */
    private boolean isNewBadHtml(String url)
    {
        if ((url != null) && (!url.equals(lastBadHtml))) {
            return true;
        }
        return false;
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
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * Acts only when the time view is cached. It forces the label visible because the blink may
     * have left it hidden, and it leaves blinkVisible as it is.
     */
    void stopBlinking()
    {
        if ((blinkController != null) && (this.currentTimeView != null))
        {
            blinkController.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saved on every pause so refreshAdapter can scroll back after the playlist is rebuilt.
        savePlaybackPosition();

        retainingInstance = false;
    }

    /**
     * The keys written here are the ones onCreate reads, including LastBad7Html, so changing one
     * needs the matching change there. The pending item is written only when present, and
     * getParcelable then gives null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrollviewReference = trackInfoView.findViewById(R.id.scrollview);
            if (scrollviewReference != null) {
                // The scroll is read from the live dialog view, so a rotation keeps the
                // description's place.
                trackInfoScrollY = scrollviewReference.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cancels a running fetch and drops the service reference before the superclass tears down.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Code 50 is the write settings screen. If the grant is now present and a sound request is
     * pending, it continues to the storage step; otherwise the pending request is dropped. Other
     * codes go only to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((permissionRequestCode != -1) && (pendingTrackIndex != -1)) {
                    requestStoragePermissionAndSave(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Refreshes an expandable playlist on return: an expanded status starts a new expansion, a
     * saved status reloads with a day as the maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio395912_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Removes the spinner and clears any pending start, so a menu created later shows the plain
     * refresh icon.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressPending = false;
    }

    // Starts the refresh progress now, or once the menu item exists
    private void showRefreshItem() {
        boolean pending = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            pending = false;
        }
        startProgressPending = pending;
    }

    /**
     * OK and Cancel share one listener, told apart by the which argument; dismissing the dialog
     * goes to cancelListener.
     */
    private void showConfirmDialog(String question, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(question).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Runs a cache pass over the playlist, so the rows show each track's cache state.
     */
    private void syncCache() {
        // Only one pass runs at a time: the previous one is cancelled, and its loop stops at the
        // next isCancelled check. A new task is built each time because an AsyncTask can run only
        // once.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loadTask = new PlaylistCacheTask();
        // activity must be set before execute, since doInBackground reads it first.
        loadTask.activity = this;
        loadTask.execute();
    }

    /**
     * Returns "audio_event".
     */
    private static String getLowercaseEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED both adopt the manager's current
     * playlist with the stored modes and rebind it; LOADED also saves it and refreshes the
     * controls, and EXPANDED ends the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.btsidol.Audio395912.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service may take the new playlist
                // only when it has none or holds the old one. Example: a service playing another
                // screen's playlist gives false and keeps its queue.
                boolean updateService = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().matches(playlist)))) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist savedPlaylist = Audio395912_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    setShuffleIcon(getShuffleMode());
                    setRepeatIcon(getRepeatMode());
                    // The loaded playlist is written back through the manager straight away.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBarState();

                    if ((audioService != null) && (isPlayingCurrentPlaylist()) &&
                        (audioService.getState() == AudioService.PlaybackState.Paused) &&
                        (blinkController != null)) {
                        blinkController.start();
                    }
                }
            } else if ("com.example.btsidol.Audio395912.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There is no saved playlist to load, so the playlist is built by expansion
                // instead.
                expandPlaylist();
            } else if ("com.example.btsidol.Audio395912.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    boolean ok = true;
                    if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().matches(playlist)))) {
                        ok = false;
                    }

                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    Playlist savedPlaylist = Audio395912_PlaylistManager.getCurrentPlaylist();
                    if (savedPlaylist != null) {
                        playlist = savedPlaylist;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;
                        syncServicePlaylist(playlist);
                        refreshAdapter();
                        setShuffleIcon(getShuffleMode());
                        setRepeatIcon(getRepeatMode());

                        if (ok) {
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                        }
                    }
                    hideRefreshItem();
            } else if (!"com.example.btsidol.Audio395912.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // The status comes as an enum name, and only ERROR_EXPANDING needs the spinner
                // removed. valueOf throws for a name that is not a PlaylistStatus constant.
                if ("com.example.btsidol.Audio395912.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusStr = intent.getStringExtra("com.example.btsidol.PlaylistManager.extra.STATUS");
                    if (statusStr != null) {
                        PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                        switch (status)
                        {
                            case ERROR_SAVING:
                            case ERROR_LOADING:
                                break;
                            case ERROR_EXPANDING:
                                hideRefreshItem();
                                break;
                            default:
                                break;
                        }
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache status changes need no handling here
        }
    }

    /**
     * Mirrors AudioService broadcasts in the controls, but only while the service holds this
     * playlist; broadcasts for any other playlist are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.example.btsidol.broadcast.STATE_CHANGED".equals(action))
            {
                String stateStr = intent.getStringExtra("com.example.btsidol.extra.STATE");
                intent.getIntExtra("com.example.btsidol.extra.PLAYER_TYPE", 0);
                // A missing or unknown STATE string makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state)
                {
                    // Paused shows the play button and starts the blinking time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    // Playing rereads everything, which also restarts progress polling, then shows
                    // pause and stops the blink.
                    case Playing:
                        updateSeekBarState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Preparing shows the service's title and the pause button, and resets the
                    // time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the bar, time and buttons, and blanks the title unless it
                    // already shows the no_track placeholder.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = ((SeekBar) findViewById(R.id.seekbar));
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitleText("");
                        }
                        break;
                    default:
                        break;
                }
                // The rows redraw after every state change so the playing mark follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.example.btsidol.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.example.btsidol.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.example.btsidol.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty text becomes the no_track placeholder. While the service is stopped,
                // new text is blanked if the title already shows real text.
                String displayStr = intent.getStringExtra("com.example.btsidol.extra.NOW_PLAYING_TEXT");
                if ((displayStr != null) && (displayStr.length() != 0)) {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                        displayStr = "";
                } else {
                    displayStr = getString(R.string.no_track);
                }
                setTrackTitleText(displayStr);
            } else if (!"com.example.btsidol.broadcast.TRACK_CHANGED".equals(action))
            {
                // An error message replaces the title; TRACK_CHANGED is not handled.
                if ("com.example.btsidol.broadcast.ERROR".equals(action))
                {
                    String errorMessage = intent.getStringExtra("com.example.btsidol.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitleText(errorMessage);
                    }
                }
            }
        }
    }

    // Brings the cache state of each playlist item in line with the files and the player
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * The owning screen. The task reads its playlist and both service references from the
         * worker thread.
         */
        Audio395912 activity;

        /**
         * Returns true when any row's cache state changed. With a bound audio service it also
         * marks the now playing row and stops stale playing marks; without one it only checks
         * pinned and downloaded files.
         */
        @Override
        protected final Object doInBackground(Object[] parameters) {
            Playlist currentPlaylist = activity.playlist;
            boolean didChange = false;
            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                // With caching off, no file counts as present, so pinned items are unpinned and
                // downloaded ones drop to NONE.
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownload();
                if (activity.audioService != null) {
                    boolean currentPlaylistIsPlaying = activity.playlist.matches(activity.audioService.getPlaylist());

                    // When the service plays another playlist, AudioItem.empty() is compared in
                    // place of the service's current item.
                    AudioItem nowPlayingItem = currentPlaylistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int index = 0; (index < count) && (!isCancelled()); ++index) {
                        AudioItem currentItem = activity.playlist.getItem(index);
                        if (currentItem != null) {
                            String fileName = currentItem.uri;
                            boolean isPlaying = currentItem.matches(nowPlayingItem);

                            if (activity.audioCacheService.isCached(fileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
                                CacheItem.CacheState state;

                                // A pinned item whose file is gone is unpinned. A downloaded item
                                // is pinned when its file exists and reset to NONE otherwise, and
                                // both downloaded outcomes count as a change.
                                if (cacheItem.pinned) {
                                    boolean fileExists = false;
                                    if ((cachingEnabled) && (activity.audioCacheService != null)) {
                                        String cachedFileName = cacheItem.fileName;
                                        if ((cachedFileName != null) && (cachedFileName.length() > 0)) {
                                            String cachedFilePath = activity.audioCacheService.getCachePath(cachedFileName);
                                            if (new File(cachedFilePath).exists()) {
                                                fileExists = true;
                                            }
                                        }
                                    }

                                    if (!fileExists) {
                                        activity.audioCacheService.setPinned(fileName, false);
                                        didChange = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if ((cachingEnabled) && (activity.audioCacheService != null)) {
                                        String cachedFileName = cacheItem.fileName;
                                        if ((cachedFileName != null) && (cachedFileName.length() > 0)) {
                                            String cachedFilePath = activity.audioCacheService.getCachePath(cachedFileName);
                                            if (new File(cachedFilePath).exists()) {
                                                fileExists = true;
                                            }
                                        }
                                    }
                                    if (fileExists) {
                                        activity.audioCacheService.setPinned(fileName, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                    didChange = true;
                                }

                                // Queued items start downloading when auto download is on, the
                                // item can be cached and it is not live. A row still marked
                                // playing or streaming that is not the now playing item is set to
                                // STOPPED.
                                state = cacheItem.state;
                                if ((autoDownloadEnabled) && (state == CacheItem.CacheState.QUEUED)) {
                                    if ((currentItem.isCacheable()) && (!currentItem.source.isLiveStream())) {
                                        activity.audioCacheService.startDownload(currentItem.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (
                                    (!currentPlaylistIsPlaying) || (!isPlaying))) {
                                    activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
                                    didChange = true;
                                }
                            }

                            // The now playing row is marked STREAMING or PLAYING while the service
                            // plays and PAUSED while it is paused, whether or not the row is
                            // cached.
                            if ((currentPlaylistIsPlaying) && (isPlaying)) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.PLAYING);
                                    }
                                    didChange = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.PAUSED);
                                    didChange = true;
                                }
                            }
                        }
                    }

                } else {
                    // With no audio service, only the pinned and downloaded file checks run, and
                    // rows that are not cached are skipped.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); ++i) {
                        AudioItem currentItem2 = activity.playlist.getItem(i);
                        if (currentItem2 != null) {
                            String fileName = currentItem2.uri;
                            if (!activity.audioCacheService.isCached(fileName)) {
                                continue;
                            }

                            CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
                            if (cacheItem.pinned) {
                                boolean fileExists = false;

                                if ((cachingEnabled) && (activity.audioCacheService != null)) {
                                    String cachedFileName = cacheItem.fileName;
                                    if ((cachedFileName != null) && (cachedFileName.length() > 0)) {
                                        String cachedFilePath = activity.audioCacheService.getCachePath(cachedFileName);
                                        if (new File(cachedFilePath).exists()) {
                                            fileExists = true;
                                        }
                                    }
                                }
                                if (!fileExists) {
                                    activity.audioCacheService.setPinned(fileName, false);
                                    didChange = true;
                                }

                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = false;

                                if ((cachingEnabled) && (activity.audioCacheService != null)) {
                                    String cachedFileName = cacheItem.fileName;

                                    if ((cachedFileName != null) && (cachedFileName.length() > 0)) {
                                        String cachedFilePath = activity.audioCacheService.getCachePath(cachedFileName);
                                        if (new File(cachedFilePath).exists()) {
                                            fileExists = true;
                                        }
                                    }
                                }

                                if (fileExists) {
                                    activity.audioCacheService.setPinned(fileName, true);
                                } else {
                                    activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);
                                }
                                didChange = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(didChange);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Redraws the rows on the main thread only when the pass finished without being cancelled
         * and changed something.
         */
        @Override
        protected void onPostExecute(Object result) {

            Boolean boolResult = (Boolean) result;

            if ((!isCancelled()) && (boolResult) && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
