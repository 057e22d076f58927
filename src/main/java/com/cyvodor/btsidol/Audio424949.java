/*
 * Runs the audio list screen: it builds a playlist from track resource arrays or a saved playlist
 * file, shows it in a RecyclerView, and drives AudioService for playback and AudioCacheService for
 * downloads. onStart binds both services and registers local broadcast receivers, and onStop may
 * save the playlist, then unbinds and unregisters, so service fields stay null until a connection
 * callback arrives. Playlists from Audio424949_PlaylistManager arrive as broadcasts and are handed
 * to the service when it holds no playlist or a matching one. Shuffle and repeat modes live in
 * shared preferences, and a per-row context menu drives track info, sound assignment, sharing and
 * cache actions.
 */
package com.cyvodor.btsidol;

import android.Manifest;
import android.app.Activity;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

import com.cyvodor.btsidol.AudioService.PlaybackState;
import com.cyvodor.btsidol.CacheItem.CacheState;
import com.cyvodor.btsidol.Playlist.AdvanceReason;
import com.cyvodor.btsidol.Playlist.RepeatMode;
import com.cyvodor.btsidol.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own row and context-menu
 * listener for PlaylistAdapter, so row positions come back here as plain indexes into the
 * playlist.
 */
public class Audio424949
        extends AndromoActivity
        implements View.OnClickListener,
                PlaylistAdapter.ItemClickListener,
                PlaylistAdapter.ContextMenuListener {
    /**
     * Reported by getActivityTypeForAnalytics and lower-cased into the event name, giving
     * "audio_event".
     */
    private static final String ANALYTICS_ACTIVITY_TYPE = "Audio";

    private static final String PLAYLIST_ID = "846651_702461_424949";
    /**
     * Used as the playlist key of every PlaylistBuilder this class creates, both when building
     * from resources and when starting an expansion.
     */
    private static final String PLAYLIST_CLASS_NAME = "Audio424949/playlist_" + PLAYLIST_ID;
    /**
     * One file name is passed to the playlist manager for load, save and expand, so all three
     * operate on the same saved playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio424949_playlist.json";

    /**
     * Names the shared preferences file that holds the shuffle and repeat modes; it is separate
     * from getPreferences, which holds the per-activity list state under INDEX_KEY and the two
     * keys after it.
     */
    private static final String SHARED_PREFS_NAME = "com.example.btsidol.AudioActivity";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * Keys of the activity-private preferences written by saveListState; only INDEX_KEY is read
     * back here, by refreshAdapter to restore the scroll position.
     */
    protected static final String INDEX_KEY = "listIndex";
    protected static final String PLAYER_STATE_KEY = "playerState";
    protected static final String CURRENT_TRACK_KEY = "currentTrack";
    /**
     * This key and the ones below it name Bundle entries written in onSaveInstanceState and read
     * back in onCreate.
     */
    private static final String HTML_KEY = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PROGRESS_ON_KEY = "StartProgressWhenActionReady";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * Static, so one checker serves every instance; isParentReachable is its only caller here.
     */
    private static ParentChecker navigationHelper = new ParentChecker();

    private static boolean ready = true;
    /**
     * Holds the display rotation read in onCreate; stays -1 if no display was returned.
     */
    private int displayRotation = -1;
    /**
     * -1 until onCreate asks ShareHelper for an id; the id then selects the fallback share name
     * when no track text is available.
     */
    int sourceId = -1;

    /**
     * Set from the palette swatch in onToolbarSwatchReady and used as the background of the music
     * control bar.
     */
    private int toolbarColor;
    /**
     * Both colors are recomputed by applyThemeColors; accent tints the play, pause, previous, next
     * buttons and time texts, muted tints the shuffle and repeat indicators when their mode is
     * off.
     */
    private int accentColor = -536870913;
    private int mutedColor = -536870913;

    /**
     * Carry the chosen sound type and track across the rationale dialog, the system permission
     * prompt and the write-settings screen; -1 in both means nothing is pending, and every ending
     * path resets them to -1.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Feature switches that gate the context menu entries and the share action; all start enabled.
     */
    private boolean alarmEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Both come from the launching intent and are consumed once: either when the player service
     * connects or when refreshAdapter runs with a playlist and a bound service, whichever comes
     * first.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * Mirrors the text last put in the title view, kept even when the view is missing so it can be
     * saved under STATUS_TEXT_KEY and compared against the no_track string.
     */
    private String statusText;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean configChanging;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A single Toast is reused by showToast, so a new message replaces the text of the previous
     * one.
     */
    private Toast toast = null;
    /**
     * Present only while the options menu contains the refresh item; refreshInProgress records a
     * progress request made before the menu existed so onCreateOptionsMenu can show it later.
     */
    private MenuItem refreshMenuItem;
    private boolean needsRefresh;
    private boolean refreshInProgress;
    /**
     * True when the track resources need expansion by the playlist manager; it decides between
     * loading and building from resources in onCreate, and whether onStop saves and onRestart
     * reloads.
     */
    private boolean playlistExpandable;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStop unbinds when either is set and clears both, which stops onStart from binding
     * twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Obtained in onCreate; the receivers registered through it in onStart are unregistered
     * through it in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Connection to the cache service; on connect it keeps the service, selects the cache files
     * for this activity and runs syncCache so the rows show each track's cache state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The shared cache file name is set before this activity's own cache file is
            // requested.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestLoad("Audio424949_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag and the pending session are cleared; cacheService keeps its
            // reference.
            cacheBound = false;
            pendingSession = null;
        }
    };
    private AudioCacheListener pendingSession;

    /**
     * Filled by playerConnection; null until the binding completes and after onDestroy.
     */
    private AudioService audioService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private Playlist playlist;
    private AudioCacheService cacheService;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Read again from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created on the thread that constructs the activity, so runnables posted to it run on the
     * main thread.
     */
    private final Handler handler = new Handler();
    /**
     * The blink runnable toggles the current-time text between visible and invisible on each tick,
     * so the elapsed time flashes while playback is paused; stopBlink ends it and restores
     * visibility.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                    blinkState = !blinkState;
                }
            }
        });
    private boolean blinkState = false;
    /**
     * Polls the service once a second for the position and shows it on the seek bar and time text;
     * it reschedules itself only while the service is playing, so a pause or stop ends the
     * polling.
     */
    private Runnable progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (audioService != null && seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means no position is available, so the time text falls back
                    // to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        };

    /**
     * Player connection; on connect it refreshes the controls, resumes blinking for a paused
     * session of this playlist, reconciles the two playlist instances and then runs any pending
     * auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference that can return null, which is why the steps below
            // check audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist reconciliation below, so it sees the activity's playlist
            // instance.
            refreshPlayerUi();
            if (audioService != null) {
                if (isPlayingPlaylist() && audioService.getState() == PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Three cases: the service has no tracks and takes this playlist, the service holds a
            // matching playlist and the activity adopts the service's instance, or the service
            // plays a different playlist and is left untouched.
            if (playlist != null && audioService != null) {
                Playlist oldPlaylist = audioService.getPlaylist();
                if (oldPlaylist == null || oldPlaylist.size() == 0) {
                    // The service has no playlist yet - give it this activity's playlist.
                    audioService.setPlaylist(playlist);
                    // startIndex is set to 0 and resume-on-start turned off before every hand-off
                    // in this class.
                    audioService.startIndex = 0;
                    audioService.setResumeOnStart(false);
                } else if (playlist.matches(oldPlaylist)) {
                    // The service is playing this playlist - use the service's instance.
                    playlist = oldPlaylist;
                    audioService.startIndex = 0;
                    audioService.setResumeOnStart(false);
                    // The adapter must show the service's instance too, or its rows would track a
                    // current index the service no longer moves.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(oldPlaylist);
                    }
                }

                // A requested track wins over a plain auto-play, which starts from track 0; both
                // flags are cleared so the request runs only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The icons are refreshed from the saved modes after the service is available.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Creates the share text for the provided AudioItem: its title, followed by the album,
     * artist and year in parentheses where they are not empty, followed by the item's URI
     * for online radio streams.
     * @param item    an AudioItem
     * @return        the "listening to" text describing the song
     */
    private String buildNowPlayingText(final AudioItem item) {
        String text = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;

                final boolean haveAlbum = album != null && album.length() > 0;
                final boolean haveArtist = artist != null && artist.length() > 0;
                final boolean haveYear = year != null && year.length() > 0;

                // Example: title "Song", album empty, artist "Band", year "1999" gives "Song
                // (Band, 1999)"; with all three filled it gives "Song (Album, Band, 1999)".
                if (haveAlbum || haveArtist || haveYear) {
                    text = title + " (";
                    if (haveAlbum) {
                        text += album;
                        if (haveArtist) {
                            text += ", " + artist;
                        }
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveArtist) {
                        text += artist;
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = title;
                }

                // Remote items also carry their URI after a space, for example "Song (Band) "
                // followed by the stream address.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                // With no title the URI alone is used, and with neither the text stays empty
                // before the format below.
                String secondaryText = item.uri;
                if (secondaryText != null && secondaryText.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // The collected text is always passed through the listening_to format string, even when it
        // is empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the sound type and track for the callbacks, then shows a rationale dialog, asks the
     * system for write-storage permission, or, when it is already granted, sets the sound at once
     * and clears the pending state. An unknown request code only clears the state.
     */
    private void requestStorageAndSet(final int requestCode, final int index) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = index;

        // We need write-access to set the selected track as a system sound. Check for permission
        // and ask if not granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why write access to storage is needed.
                DialogInterface.OnClickListener onClickListener
                        = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The positive button asks for the permission with the stored code, so
                        // onRequestPermissionsResult can tell which sound type to set; any other
                        // button drops the pending request.
                        switch (which) {
                            case AlertDialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio424949.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;

                            case AlertDialog.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener
                        = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), onClickListener,
                        onCancelListener);
            } else {
                // No explanation needed - go ahead and ask. The request code we pass in will come
                // back to us in the callback, so we know which media type to set.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // We already have the needed permissions - go ahead and do it.
            switch (requestCode) {
                // Request codes map one-to-one to RingtoneManager types: ringtone, notification
                // and alarm.
                case RINGTONE_REQUEST_CODE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_REQUEST_CODE:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_REQUEST_CODE:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Writing system sounds needs the modify-settings grant, which the user gives on a settings
     * screen rather than a runtime prompt. The stored code and track survive the trip, and
     * onActivityResult continues with requestStorageAndSet when the grant was given.
     */
    private void requestWriteSettingsAndSet(final int requestCode, final int index) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = index;

        // Ask the user to allow this app to modify system settings.
        DialogInterface.OnClickListener onClickListener
                = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case AlertDialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen is opened for this application's own package, and
                        // its result returns with WRITE_SETTINGS_REQUEST_CODE.
                        intent.setData(Uri.parse("package:com.cyvodor.btsidol"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;

                    case AlertDialog.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener
                = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), onClickListener,
                onCancelListener);
    }

    /**
     * Row clicks start playback of the tapped position; negative positions, such as a row no
     * longer in the adapter, are ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries the row position as its item id and the action as its group id, so
     * onContextItemSelected recovers both; long-pressing row 4 for a ringtone gives item id 4 in
     * RINGTONE_GROUP_ID.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        // Invalid positions get no menu at all, not even a header.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(INFO_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is offered only when the device reports telephony.
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(RINGTONE_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(NOTIFICATION_GROUP_ID, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(ALARM_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(SHARE_GROUP_ID, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // Entries added here always use a row position as id, so -1 belongs to some other menu and
        // goes to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        switch (groupId) {
            // The track is parked in pendingItem and only the progress dialog is shown;
            // onPrepareDialog starts the actual lookup.
            case INFO_GROUP_ID:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        item.source.isLiveStream();
                        pendingItem = item;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    }
                }
                return true;
            case RINGTONE_GROUP_ID:
                if (ringtoneEnabled) {
                    // On devices needing the modify-settings grant, that grant is asked first;
                    // requestStorageAndSet then handles the storage permission.
                    if (canWriteSettings()) {
                        requestStorageAndSet(RINGTONE_REQUEST_CODE, itemId);
                    } else {
                        requestWriteSettingsAndSet(RINGTONE_REQUEST_CODE, itemId);
                    }
                }
                return true;
            case NOTIFICATION_GROUP_ID:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(NOTIFICATION_REQUEST_CODE, itemId);
                    } else {
                        requestWriteSettingsAndSet(NOTIFICATION_REQUEST_CODE, itemId);
                    }
                }
                return true;
            case ALARM_GROUP_ID:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(ALARM_REQUEST_CODE, itemId);
                    } else {
                        requestWriteSettingsAndSet(ALARM_REQUEST_CODE, itemId);
                    }
                }
                return true;
            case SHARE_GROUP_ID:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            String text = buildNowPlayingText(item);
                            // If the built text is empty, the share falls back to the name looked
                            // up for sourceId.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        ShareHelper.getShareName(this, sourceId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            // Downloads the track and starts it once the download completes: the PLAY intent for
            // AudioService is wrapped in a PendingIntent handed to the cache service, together
            // with a PendingIntent that reloads this playlist file.
            case DOWNLOAD_AND_PLAY_GROUP_ID:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.source.isLiveStream()) {
                        // Each PendingIntent uses a fresh request code from RequestCodes, so two
                        // requests for different tracks are not merged into one PendingIntent by
                        // the system.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.example.btsidol.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.example.btsidol.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.example.btsidol.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.example.btsidol.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.example.btsidol.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio424949_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.example.btsidol.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio424949_PlaylistManager.createLoadIntent(this,
                                PLAYLIST_FILENAME);
                        playIntent.putExtra("com.example.btsidol.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingPlayIntent
                                = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // Without a PendingIntent there is nothing for the cache service to fire
                        // after the download, so the action stops with an error toast.
                        if (pendingPlayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise the same request is
                        // sent as a DOWNLOAD intent that starts the service, with autoplay on and
                        // the play intent attached.
                        if (cacheService != null) {
                            cacheService.download(item.uri, false, true, pendingPlayIntent);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.example.btsidol.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.example.btsidol.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.example.btsidol.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.example.btsidol.extra.AUTOPLAY_INTENT",
                                    pendingPlayIntent);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;
            // Plain download without autoplay; only cacheable items that are not live streams
            // qualify.
            case DOWNLOAD_GROUP_ID:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.source.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.startDownload(item.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent(
                                "com.example.btsidol.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.example.btsidol.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.example.btsidol.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            // Cancelling needs a bound cache service; there is no intent fallback as for download
            // and delete.
            case CANCEL_DOWNLOAD_GROUP_ID:
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                return true;
            case PLAY_GROUP_ID:
            case PLAY_NOW_GROUP_ID:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the service holds a matching playlist and the row is
            // its current track, so the menu cannot pause some other playlist's playback.
            case PAUSE_GROUP_ID:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setResumeOnStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
                return true;
            case STOP_GROUP_ID:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setResumeOnStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                return true;
            // Rewinds a track: for the service's current track it seeks to 0 and clears the stored
            // progress, for any other track it only clears the stored progress, which needs the
            // cache service. Rows are redrawn only when something changed.
            case RESET_GROUP_ID:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setResumeOnStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getFileName(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getFileName(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // A bound cache service deletes the cached file directly; otherwise a DELETE intent
            // starts the service with the track URI.
            case DELETE_GROUP_ID:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(item.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent(
                                "com.example.btsidol.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.example.btsidol.extra.FROM_URI", item.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Repeat changes need a playlist; without one the item falls through to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio424949.this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // When the service has a prepared track, its now-playing text is shared, skipping the
            // no_track placeholder; otherwise the playlist's current track is described by
            // buildNowPlayingText.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    // Use the service's current track instead of the track at the top of the list.
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        // Online radio streams also share their URL.
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem topItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(topItem);
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ShareHelper.getShareName(this, sourceId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            // The scroll position is saved first, so refreshAdapter can scroll back to the same
            // row after the expanded playlist arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        } else {
            return true;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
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
        // refreshMenuItem must be reset to null when the item is removed, because
        // showRefreshProgress and hideRefreshProgress act on it.
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Make sure the playlist modes are up to date when creating the menu, even if the
        // underlying playlist or settings values have changed.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu submenu = shuffleModeItem.getSubMenu();
            if (submenu != null) {
                // The check marks follow the saved preference rather than the playlist, so they
                // stay right after rotation or a playlist reload.
                int id = (getSavedShuffleMode() == ShuffleMode.SEQUENTIAL)
                         ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu submenu = repeatModeItem.getSubMenu();
            if (submenu != null) {
                RepeatMode repeatMode = getSavedRepeatMode();
                int id = R.id.repeat_mode_off;
                // Any mode other than ONE_TRACK and ALL_TRACKS checks the off item.
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingTrackIndex was stored by requestStorageAndSet before the prompt
                    // appeared.
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the settings screen, the grant is checked again because the result code
        // does not report it; if granted, the stored request moves on to the storage permission
        // step.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStorageAndSet(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onDestroy() {
        // The running track info lookup is cancelled so it does not report to a destroyed
        // activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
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
            case TRACK_INFO_PROGRESS_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and removes the dialog so it
                // is built fresh next time.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (pendingTask != null) {
                                pendingTask.cancel(true);
                                pendingTask = null;
                                pendingItem = null;
                                removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                            }
                        }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Get the name of the analytics events reported for this activity type.
     *
     * @return an event name composed of the activity type and "_event", e.g. "audio_event".
     */
    private static String getAnalyticsEventName() {
        return ANALYTICS_ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_ACTIVITY_TYPE;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio424949_activity_title);
    }

    /**
     * Show a dialog with the given prompt; both of its buttons report to the given listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private boolean canWriteSettings() {
        // Before API level M there is no separate modify-settings grant, so writing is taken as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhoneService() {
        // A missing telephony manager counts as having phone service; only PHONE_TYPE_NONE, as on
        // devices without a cellular radio, returns false.
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showRefreshProgress() {
        // Without a menu item the request is only remembered in refreshInProgress, and
        // onCreateOptionsMenu shows the spinner once the item exists.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshInProgress = false;
    }

    /**
     * Selects the track in the playlist, then, only if the adapter has an item there and the
     * service is known, hands the playlist to the service and sends PLAY with the track index.
     */
    private void playTrack(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(pos) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setResumeOnStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Audio424949.this, audioService.getClass());
            intent.putExtra("com.example.btsidol.extra.TRACK_INDEX", pos);
            startService(intent);
            // Dropping the cached view makes the next setTrackTitle look the title view up again.
            titleView = null;
            // When the service is not bound yet, the same play intent is used to bind, so the
            // connection callback can refresh the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, the playlist and track exist, the track is
     * not a live stream and a ringtone request has telephony, then hands track, folder and type to
     * SetRingtoneService; each failed check shows its own toast.
     */
    private void setAsSound(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds work without telephony; only ringtones are
                    // refused on such devices.
                    if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.example.btsidol.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.example.btsidol.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.example.btsidol.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types used above are expected; any other value
                // throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * statusText is updated even if the view cannot be found, so the text can still be saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Play and pause share one slot and exactly one of them is visible; pause shows only while
     * playing and the service holds this playlist, so another playlist's playback leaves the play
     * button showing.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        // While this playlist is playing, show the pause button instead of the play button.
        boolean showPause = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * pendingItem is the track whose info is being fetched and is saved with the instance state;
     * pendingTask is the running lookup, cancelled on destroy or when the progress dialog is
     * cancelled.
     */
    AudioItem pendingItem;
    InfoLoadTask pendingTask;

    /**
     * Called once new info is in the track info fields: it opens scrolled to the top.
     */
    void refreshTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Ends the lookup in progress: no task to cancel and no item to restore.
     */
    void clearTrackInfoState() {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * Called when a lookup finishes: it clears the pending state and posts the dialog change,
     * which removes the progress dialog, fills the info fields and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo stats) {
            pendingTask = null;
            pendingItem = null;

            if (handler != null) {
                // Posted, so the dialogs change after the current call, such as onPrepareDialog,
                // has returned.
                handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                            String shoutcastInfo = "";
                            // The stream statistics are used only when present and not the shared
                            // empty instance, which is compared by identity.
                            if (stats != null && stats != ShoutcastInfo.empty()) {
                                final String lineSeparator = System.getProperty("line.separator");
                                if (stats.getSongTitle().length() > 0) {
                                    // A known song title goes under the item title after a blank
                                    // line; for example "Radio One", a blank line, then "Current
                                    // Song".
                                    trackInfoTitle = item.title + lineSeparator + lineSeparator
                                            + stats.getSongTitle();
                                } else {
                                    trackInfoTitle = item.title;
                                }
                                // The statistics text is five lines: online or offline by whether
                                // status is nonzero, current and unique listeners, peak, maximum
                                // and bitrate.
                                shoutcastInfo = getString(stats.status != 0
                                        ? R.string.metadata_status_online
                                                : R.string.metadata_status_offline)
                                        + lineSeparator
                                        + getString(R.string.metadata_current_listeners,
                                            stats.currentListeners, stats.uniqueListeners)
                                        + lineSeparator
                                        + getString(R.string.metadata_peak_listeners,
                                            stats.peakListeners)
                                        + lineSeparator
                                        + getString(R.string.metadata_max_listeners,
                                            stats.maxListeners)
                                        + lineSeparator
                                        + getString(R.string.metadata_bitrate, stats.bitrate);
                            } else {
                                trackInfoTitle = item.title;
                            }

                            trackInfoShoutcast = shoutcastInfo;
                            // This path fills no artist, album or year, so those sections are
                            // hidden by onPrepareDialog.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            // A fresh result always opens scrolled to the top.
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(TRACK_INFO_DIALOG_ID);

                            isDifferentFromLastHtml(item.uri);
                        }
                    });
            }
    }

    /**
     * False for a null URI, and false when it equals lastBadHtml, which onPrepareDialog takes to
     * mean the stream should not be queried again.
     */
    private boolean isDifferentFromLastHtml(final String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * volatile, so a value written on another thread is seen by the main thread; it is saved and
     * restored under HTML_KEY.
     */
    volatile String lastBadHtml;
    int trackInfoScrollY;
    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;
    boolean showingTrackInfo;
    private View trackInfoView;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    String trackInfoTitle;

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // Only a dialog marked as showing is filled, so a stale show request leaves the
                // view as it was.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A missing or empty title shows the track_has_no_title text instead.
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, divider line and text are shown together only when
                    // its field is non-empty, and hidden together otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out; scrolling before layout would have no room to move.
                                scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case TRACK_INFO_PROGRESS_DIALOG_ID:
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams are queried for stream metadata unless their URI matches
                    // lastBadHtml, in which case the dialog opens with title and description only.
                    if (item.source.isLiveStream()) {
                        // Streams need to have the stream source queried for metadata.
                        if (isDifferentFromLastHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask streamTask = new StreamInfoTask(
                                    new Audio424949_AudioItemListener(this, item));
                            pendingTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        // Files and assets read tags from the media itself; both paths report
                        // through the same ready listener.
                        TrackInfoCallback delegate = new Audio424949_TrackInfoReadyListener(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(delegate);
                            pendingTask = assetTask;
                            try {
                                String path = item.uri;
                                // An asset path is prefixed with the playlist folder when one is
                                // set; folder "audio" and uri "a.mp3" give "audio/a.mp3".
                                if (playlist != null && playlist.folder != null
                                        && !"".equals(playlist.folder)) {
                                    path = playlist.folder +
                                            "/" + path;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{
                                        getAssets().openFd(path)});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the dialog is still shown,
                                // posted, with only the item's title and description.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio424949_AudioItemResetTask(this, item));
                                }
                            }
                        } else {
                            // URL - enough of the file must be downloaded to read the metadata.
                            CacheInfoTask cacheInfoTask = new CacheInfoTask(delegate);
                            pendingTask = cacheInfoTask;
                            cacheInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        // With no pending item there is nothing to look up. The progress dialog is
                        // removed and the error shown in a posted call, after this call returns.
                        handler.post(new Audio424949_TrackInfoErrorTask(this));
                    }
                }
                break;
        }
    }

    /**
     * Receives local broadcasts from the player service and updates the controls and rows, but
     * only while the service holds this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                // Ignore broadcasts while the service isn't playing this activity's playlist.
                return;
            }

            if ("com.example.btsidol.broadcast.STATE_CHANGED".equals(action)) {

                String stateStr = intent.getStringExtra(
                        "com.example.btsidol.extra.STATE");

                intent.getIntExtra(
                        "com.example.btsidol.extra.PLAYER_TYPE",
                        0);

                PlaybackState state = PlaybackState.valueOf(stateStr);

                switch (state) {
                    // Preparing shows the new title and the pause button and resets the progress
                    // to zero; blinking stops because the time is no longer paused.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // A stopped player clears the title, unless it already shows the no_track
                    // text, and returns the controls to their idle state.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseVisibility(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshPlayerUi reads the duration and position and restarts the
                        // once-a-second progress polling.
                        refreshPlayerUi();
                        updatePlayPauseVisibility(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseVisibility(false);
                        // Paused playback makes the elapsed time blink until the next state
                        // change.
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Rows show per-track playback state, so every state change redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.example.btsidol.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra(
                            "com.example.btsidol.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.example.btsidol.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.example.btsidol.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track string; a stopped player whose title was already
                // changed to something else gets an empty title instead of the new text.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if (!"com.example.btsidol.broadcast.TRACK_CHANGED".equals(action)
                    && "com.example.btsidol.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.example.btsidol.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Request codes 1 to 3 stand for ringtone, notification and alarm; onRequestPermissionsResult
     * and requestStorageAndSet both switch on them.
     */
    public static final int ALARM_REQUEST_CODE = 3;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the playlist manager: loaded and expanded playlists replace the current one, a
     * failed load starts an expansion, and expansion errors end the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.btsidol.Audio424949.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // The new playlist is pushed into the service unless the service is playing
                // a different playlist.
                boolean maybeOutOfSync = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().matches(playlist)));
                // Saved modes override whatever modes came with the loaded file.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio424949_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeTracks(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    // The loaded playlist is written back through the manager, which also makes it
                    // the manager's current playlist.
                    savePlaylist();

                    if (maybeOutOfSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerUi();
                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getState() == PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.example.btsidol.Audio424949.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.example.btsidol.Audio424949.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // The new playlist is pushed into the service unless the service is playing
                // a different playlist.
                boolean maybeOutOfSync = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio424949_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeTracks(playlist);
                    refreshAdapter();
                    updateModeIcons();

                    if (maybeOutOfSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when no playlist was returned, so it cannot stay on
                // after the expansion ends.
                hideRefreshProgress();
            } else if ("com.example.btsidol.Audio424949.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent.getStringExtra(
                        "com.example.btsidol.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    // Only an expansion error needs action here, since the refresh spinner belongs
                    // to expansion.
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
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

    /**
     * Attaches the playlist to the list, creating the adapter once and reusing it later, then
     * syncs cache state, restores the saved scroll row and runs any pending auto-play.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_audio424949));
        } else {
            // Keep the existing adapter, but give it the current playlist
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        syncCache();

        // Set the list to display the saved row.
        SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
        if (prefs != null) {
            int firstVisible = prefs.getInt(INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisible);
            }
        }

        // Auto-play starts only if the service is stopped, or paused on a different playlist, so
        // it never interrupts a session of this playlist; the request is cleared either way, so
        // for example a service paused on this playlist leaves it paused and the request is
        // dropped.
        if (playlist != null && audioService != null) {
            // Auto-start a track if requested
            if (autoPlayTrack >= 0) {
                boolean playlistsAreTheSame
                        = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playlistsAreTheSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playlistsAreTheSame
                        = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playlistsAreTheSame)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            Audio424949.this, audioService.getClass());
                    // Play starts from the playlist's current index, or 0 when there is no
                    // playlist.
                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.example.btsidol.extra.TRACK_INDEX", index);
                    intent.putExtra("com.example.btsidol.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            Audio424949.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio424949.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            Audio424949.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Without service playback only the highlighted row moves, and the list is
                    // redrawn to show it.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio424949.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            Audio424949.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio424949.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between its two modes based on the saved value, not the
                // playlist's own field.
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Sets an empty playlist with the saved modes as the manager's current playlist, then asks the
     * manager to fill it from the four track resource arrays and save it; the spinner runs until
     * the EXPANDED or expansion-error broadcast.
     */
    private void expandPlaylist() {
        Intent serviceIntent
                = new Intent("com.example.btsidol.Audio424949.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio424949_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistKey = PLAYLIST_CLASS_NAME;
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.playlistId = getClass().getName();

        // The shell playlist must be set before the intent starts the manager, which fills this
        // shared current playlist.
        Audio424949_PlaylistManager.setCurrentPlaylist(builder.build());
        serviceIntent.putExtra(
                "com.example.btsidol.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio424949_track_files);
        serviceIntent.putExtra(
                "com.example.btsidol.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio424949_track_titles);
        serviceIntent.putExtra(
                "com.example.btsidol.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio424949_track_descriptions);
        serviceIntent.putExtra(
                "com.example.btsidol.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio424949_track_types);
        serviceIntent.putExtra(
                "com.example.btsidol.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        serviceIntent.putExtra("com.example.btsidol.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(serviceIntent);
        showRefreshProgress();
    }

    /**
     * Rebuilds the control bar from the service: the seek bar is enabled and tracking only while
     * the service holds this playlist, and everything resets to idle otherwise.
     */
    private void refreshPlayerUi() {
        // The seek bar is looked up afresh on every call because onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The seek bar range is the track duration, so progress values are positions
                    // in the same unit the service reports.
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when no other status text, such as
                    // an error, is on screen.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        // Only set the track title if it's not being overridden by the
                        // current status text.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String current = "0:00";
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        current = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText(current);
                    String total = "0:00";
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        total = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(total);

                    // Polling is scheduled only while playing; progressUpdater stops itself once
                    // playback ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser) {
                        // Only user drags seek, and only when the service plays this playlist;
                        // programmatic progress updates pass fromUser false and are ignored.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String current = TimeFormatter.format(progress);
                            setCurrentTimeText(current);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                // Update the seekbar so that it matches the state of the track title
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                // Redraw all the rows of the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Does nothing until the time view has been found; when it runs, the text is made visible
     * because a blink may have left it hidden.
     */
    void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getSavedShuffleMode());
        updateRepeatIcon(getSavedRepeatMode());
    }

    /**
     * Group ids and request codes are separate namespaces, so RINGTONE_GROUP_ID and
     * RINGTONE_REQUEST_CODE may share the value 1.
     */
    private static final int INFO_GROUP_ID = 6;

    private static final int RINGTONE_REQUEST_CODE = 1;

    private static final int RINGTONE_GROUP_ID = 1;

    private static final int NOTIFICATION_REQUEST_CODE = 2;

    private static final int NOTIFICATION_GROUP_ID = 2;

    private static final int ALARM_GROUP_ID = 3;

    private static final int SHARE_GROUP_ID = 4;

    /**
     * Group ids for cache and playback entries handled in onContextItemSelected; none is added by
     * onCreateItemContextMenu.
     */
    private static final int DOWNLOAD_AND_PLAY_GROUP_ID = 11;
    private static final int DOWNLOAD_GROUP_ID = 12;
    private static final int CANCEL_DOWNLOAD_GROUP_ID = 13;
    private static final int PLAY_GROUP_ID = 14;
    private static final int PLAY_NOW_GROUP_ID = 15;
    private static final int PAUSE_GROUP_ID = 16;
    private static final int STOP_GROUP_ID = 17;
    private static final int RESET_GROUP_ID = 18;
    private static final int DELETE_GROUP_ID = 19;

    /**
     * Kept apart from the permission codes 1 to 3, since onActivityResult recognises the settings
     * screen by this value.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Named preferences are shared by every component that opens the same name, unlike
     * getPreferences, which is private to this activity.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences(SHARED_PREFS_NAME, Activity.MODE_PRIVATE);
    }

    /**
     * The stored name defaults to SEQUENTIAL, so the fallback chain through playlist and service
     * runs only when no preferences are returned.
     */
    private ShuffleMode getSavedShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String name = prefs.getString(PLAYLIST_MODE_KEY, ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null){
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Applies the mode to the activity's playlist and to the service's, shuffling each once, then
     * updates the icon, persists the mode and shows the optional message.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                // Shuffling happens on the switch to SHUFFLE; switching back to SEQUENTIAL only
                // changes the mode field.
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when isSameInstance reports that it differs
                // from the activity's list, which was just shuffled above.
                boolean playlistsAreSame =
                        (playlist != null) ? servicePlaylist.isSameInstance(playlist) : false;
                if (!playlistsAreSame) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                // commit writes synchronously, so the mode is stored before the next read of the
                // preference.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Defaults to OFF when nothing is stored; like the shuffle reader, the fallbacks apply only
     * without preferences.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String name = prefs.getString(REPEAT_MODE_KEY, RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null){
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * The service gets the mode through its setter, while the activity's playlist has its field
     * set; then the icon, the preference and the optional toast follow.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The playlist is handed over through the manager's static current playlist before the SAVE
     * intent starts it, so the manager writes this exact instance.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.example.btsidol.Audio424949.PlaylistManager.action.SAVE",
                null, this,
                Audio424949_PlaylistManager.class);
        intent.putExtra("com.example.btsidol.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Audio424949_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * player state and current index in the activity-private preferences.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(INDEX_KEY, firstVisible);

                    // Save the playlist's player state and the index of its current track.
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Uses matches rather than identity, so a separately loaded copy of the same playlist still
     * counts as playing.
     */
    private boolean isPlayingPlaylist() {
        boolean playing = false;
        if (audioService != null && playlist != null) {
            playing = playlist.matches(audioService.getPlaylist());
        }
        return playing;
    }

    /**
     * Runs a cache pass over the playlist, so the rows show each track's cache state.
     */
    private void syncCache() {
        // An earlier pass is cancelled so only the latest one updates the cache states.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.owner = this;
        cacheTask.execute();
    }

    /**
     * True only with a bound cache service, a non-empty name and a file at the path the service
     * reports.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio424949_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);

            // With NO_ID the inflated layout keeps the id of its own root view.
            musicControls.setInflatedId(View.NO_ID);
            View inflatedLayout = musicControls.inflate();
            if (inflatedLayout == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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

        // Set up the recycler view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (sourceId == -1) {
            sourceId = ShareHelper.getShareId(this);
        }

        // Set when a track info dialog was showing or a lookup was pending at save time; either
        // disables the age limit on the playlist load below.
        boolean dialogNeeded = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            dialogNeeded = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(HTML_KEY);

            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingItem != null) {
                dialogNeeded = true;
            }

            trackInfoTitle = savedInstanceState
                    .getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState
                    .getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState
                    .getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState
                    .getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState
                    .getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription
                    = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState
                    .getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean(PROGRESS_ON_KEY);
            needsRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Track index to start automatically; -1 means no specific track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        if (!Audio424949_PlaylistManager.isLoading(this)) {
            // Figure out whether the playlist can be expanded
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio424949_track_types,
                    R.array.Audio424949_track_files);

            if (playlistExpandable) {
                // Load the playlist file; it is expanded again if missing or older than
                // 24 hours. While a track info dialog is to be shown, any saved file is used.
                needsRefresh = true;
                // A max age of 86,400,000 ms is 24 × 60 × 60 × 1000, one day. Passing 0 turns
                // the age check off, so a saved file of any age is loaded.
                startPlaylistLoad(!showingTrackInfo && !dialogNeeded
                        ? 24L * 60L * 60L * 1000L : 0L);
            } else {
                // Non-expandable tracks are built straight from the four resource arrays, so no
                // manager round trip or spinner is needed.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistKey = PLAYLIST_CLASS_NAME;
                Playlist.PlaylistBuilder trackBuilder = builder.withResources(this,
                        R.array.Audio424949_track_files,
                        R.array.Audio424949_track_titles,
                        R.array.Audio424949_track_descriptions,
                        R.array.Audio424949_track_types);
                trackBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                trackBuilder.shuffleMode = getSavedShuffleMode();
                trackBuilder.repeatMode = getSavedRepeatMode();
                trackBuilder.playlistId = getClass().getName();
                playlist = trackBuilder.build();
                refreshAdapter();
            }
        } else {
            // The playlist is being loaded; its broadcast is handled when it's ready.
            if (savedInstanceState == null) {
                needsRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio424949_track_types,
                        R.array.Audio424949_track_files);
            }

            // A running expansion shows the spinner, which the EXPANDED broadcast will hide.
            if (Audio424949_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors resolve the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Asks the manager to load the saved playlist file; files older than the given age are
     * rejected, and the manager reports the result as a broadcast.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent serviceIntent
                = new Intent("com.example.btsidol.Audio424949.PlaylistManager.action.LOAD",
                null, this,
                Audio424949_PlaylistManager.class);
        serviceIntent.putExtra(
                "com.example.btsidol.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        serviceIntent.putExtra(
                "com.example.btsidol.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent(
                    "com.example.btsidol.audio.action.START", null,
                    this, AudioService.class);
            // Player type 0 is sent with every play and start intent in this class.
            serviceIntent.putExtra("com.example.btsidol.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Connect the audio cache service if it's not bound yet
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop nulls the field
        // after unregistering, so start and stop stay paired.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.example.btsidol.broadcast.STATE_CHANGED");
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

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.example.btsidol.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.example.btsidol.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.example.btsidol.Audio424949.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(
                    "com.example.btsidol.Audio424949.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                    "com.example.btsidol.Audio424949.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(
                    "com.example.btsidol.Audio424949.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction(
                    "com.example.btsidol.Audio424949.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable
                && !Audio424949_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Disconnect from the audio cache service
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are dropped so the next start looks them up again.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being recreated for a configuration change; onPause clears
        // the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll row is saved on every pause so refreshAdapter can restore it.
        saveListState();
        configChanging = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            // Expand the playlist again or reload it, depending on its saved status.
            PlaylistStatus status
                    = Audio424949_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24L * 60L * 60L * 1000L);
            }
        }
    }

    private void showToast(final String text) {
        // Empty or null text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.check(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The superclass reads possible parent activities from this string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }
        outState.putString(HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        outState.putBoolean(PROGRESS_ON_KEY, refreshInProgress);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needsRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the service's current track
     * selected when the service was playing another instance of the same playlist.
     */
    private void mergeTracks(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // The service's current index is kept only when the service holds another instance
                // that matches the new playlist.
                Playlist.prepare();
                if (!servicePlaylist.isSame(playlist)) {
                    // A service playing some other playlist keeps it; returning here skips the
                    // hand-off below.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // If the service's index no longer points at its current item, the item is
                    // searched in the new playlist by identity and then by URL; an item not found
                    // in either gives -1.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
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
                    // An index not valid in the new playlist leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state, so rows show the right
                // marker at once.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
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
     * Sets the accent color from the given text color, or from the toolbar theme when it is -1,
     * and derives the muted color from the accent; with no toolbar theme attribute, accent keeps
     * its last value and muted equals it.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int toolbarPopupThemeId =
                    ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarPopupThemeId != 0) {
                textColor = ThemeUtils.getToolbarColor(
                        ThemeUtils.getThemedContext(this, toolbarPopupThemeId));
                accentColor = textColor;
            }
        } else {
            accentColor = textColor;
        }
        mutedColor = accentColor;

        int toolbarPopupThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarPopupThemeId != 0) {
            mutedColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, toolbarPopupThemeId), accentColor);
        }

        // Play, pause, previous, next, the title and both time texts get the accent color; the
        // shuffle and repeat indicators start muted.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Shuffle on uses the accent tint; sequential or any other mode resets the drawable and uses
     * the muted tint.
     */
    private void updateShuffleIcon(final ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int colorFilter;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorFilter = mutedColor;
                    break;
                case SHUFFLE:
                    colorFilter = accentColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorFilter = mutedColor;
                    break;
            }

            shuffleButton.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and ALL_TRACKS use the accent tint
     * and OFF the muted one, applied after the switch.
     */
    private void updateRepeatIcon(final RepeatMode mode) {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int resId = R.drawable.ic_repeat_black_24dp;
            int colorFilter = mutedColor;
            switch (mode) {
                case OFF:
                    resId = R.drawable.ic_repeat_black_24dp;
                    colorFilter = mutedColor;
                    break;
                case ALL_TRACKS:
                    resId = R.drawable.ic_repeat_black_24dp;
                    repeatButton.setImageDrawable(getResources().getDrawable(resId));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    colorFilter = accentColor;
                    break;
                case ONE_TRACK:
                    resId = R.drawable.ic_repeat_one_black_24dp;
                    colorFilter = accentColor;
                    break;
            }

            repeatButton.setImageDrawable(getResources().getDrawable(resId));
            repeatButton.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The running cache pass, kept so syncCache and onStop can cancel it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Reconciles the cache service's records with the playlist in the background: it fixes pinned
     * and downloaded flags, starts queued downloads and mirrors the service's playback state on
     * its current track; owner must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio424949 owner;
        @Override
        protected final Object doInBackground(final Object[] args) {
            Playlist ownerPlaylist = owner.playlist;
            boolean updated = false;
            if (ownerPlaylist != null && owner.cacheService != null) {
                // Both cache settings are read once per pass, so a change during the pass applies
                // on the next one.
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownload();

                if (owner.audioService != null) {
                    boolean serviceIsPlaying = owner.playlist.matches(
                            owner.audioService.getPlaylist());
                    // When the service is not playing this playlist, its track is replaced by an
                    // empty item for the per-track match below.
                    AudioItem serviceTrack = serviceIsPlaying
                            ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    // The loop checks isCancelled on every track, so a cancelled pass stops
                    // between tracks.
                    for (int playlistPos = 0, count = owner.playlist.size();
                         playlistPos < count && !isCancelled(); ++playlistPos) {
                        AudioItem playlistItem = owner.playlist.getItem(playlistPos);
                        if (playlistItem != null) {
                            String playlistItemUri = playlistItem.uri;
                            boolean isServiceTrack = playlistItem.matches(serviceTrack);

                            if (owner.cacheService.isDownloaded(playlistItemUri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(playlistItemUri);
                                // A pinned item stays pinned only when the caching
                                // setting is on and its cached file still exists. Otherwise it is
                                // unpinned.
                                if (cacheItem.pinned) {
                                    // Pinned items whose cached file is gone are unpinned.
                                    if (!(cachingEnabled
                                            && owner.cachedFileExists(cacheItem.fileName))) {
                                        owner.cacheService.setPinned(playlistItemUri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (cachingEnabled
                                            && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.cacheService.setPinned(playlistItemUri, true);
                                    } else {
                                        owner.cacheService.setStatus(playlistItemUri,
                                                CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                // Queued items are downloaded; items shown as playing that
                                // aren't the service's current track are marked stopped.
                                CacheState state = cacheItem.state;
                                // With auto-download on, a queued track starts downloading, again
                                // only for cacheable non-live items.
                                if (autoDownload && state == CacheState.QUEUED) {
                                    if (playlistItem.isCacheable()
                                            && !playlistItem.source.isLiveStream()) {
                                        owner.cacheService.startDownload(playlistItem.uri);
                                    }
                                } else if ((state == CacheState.PLAYING
                                        || state == CacheState.STREAMING)
                                        && (!serviceIsPlaying || !isServiceTrack)) {
                                    owner.cacheService.setStatus(playlistItemUri,
                                            CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The service's current track is marked STREAMING, PLAYING or PAUSED
                            // from the service state; a stopped service leaves the record as is.
                            if (serviceIsPlaying && isServiceTrack) {
                                // Mirror the service's playback state for its current track.
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(playlistItemUri,
                                                CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setStatus(playlistItemUri,
                                                CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(playlistItemUri,
                                            CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player service only the pinned and downloaded flags are
                    // reconciled; no playback state is mirrored.
                    for (int playlistPos = 0, count = owner.playlist.size();
                         playlistPos < count && !isCancelled(); ++playlistPos) {
                        AudioItem playlistItem = owner.playlist.getItem(playlistPos);
                        if (playlistItem != null) {
                            String playlistItemUri = playlistItem.uri;
                            if (owner.cacheService.isDownloaded(playlistItemUri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(playlistItemUri);
                                if (cacheItem.pinned) {
                                    if (cachingEnabled
                                            && owner.cachedFileExists(cacheItem.fileName)) {
                                        // A pinned item with caching on and its file present needs
                                        // no change, so it is skipped without marking the pass as
                                        // updated.
                                        continue;
                                    }
                                    owner.cacheService.setPinned(playlistItemUri, false);
                                } else {
                                    // Unpinned items in any state other than DOWNLOADED are left
                                    // alone.
                                    if (cacheItem.state != CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled
                                            && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.cacheService.setPinned(playlistItemUri, true);
                                    } else {
                                        owner.cacheService.setStatus(playlistItemUri,
                                                CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }
            // The flag travels to onPostExecute as a Boolean.
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            Boolean updated = (Boolean) result;
            // Rows are redrawn only when the pass finished uncancelled and changed at least one
            // record.
            if (!isCancelled() && updated && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
