/*
 * Shows an audio playlist screen with transport controls, a seek bar, shuffle and repeat
 * indicators and per-track context commands, backed by a bound playback service and a bound cache
 * service. The playlist is either built directly from resource arrays or loaded, expanded and
 * saved by the playlist manager service, whose answers arrive as local broadcasts that install the
 * playlist here and may hand it to the playback service. Playback state flows back through
 * AudioServiceReceiver and a one-second progress runnable, and is only used while the service
 * plays a playlist matching this one. Bindings and receivers are set up in onStart and released in
 * onStop, and the shuffle and repeat modes live in shared preferences that both the activity's and
 * the service's playlists follow. Track info runs through showDialog(3), whose onPrepareDialog
 * starts a background lookup, and showTrackInfo then fills the info fields and opens dialog 2.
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
 * The activity passes itself three times to the PlaylistAdapter constructor in
 * refreshPlaylistAdapter, matching its roles as row click listener and context menu listener, and
 * it also handles the clicks of the transport buttons and indicators registered in onCreate.
 */
public class Audio424956 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable delegates to it with the
     * activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

    /**
     * Id of the resource containing the string used for sharing.
     */
    int shareSourceId = -1;

    /**
     * Controls the blinking of the current time view while paused.
     */
    private BlinkController timeBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each run flips the time view once: visible when timeVisible was true, invisible
            // otherwise, and then the flag is inverted, so repeated runs make the view blink.
            // Nothing happens until setCurrentTimeText has looked the view up.
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });
    /**
     * Playlist to display.
     */
    private Playlist playlist;
    /**
     * Set when audioConnection connects and cleared only in onDestroy; code that can run before
     * the binding completes checks it for null.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection; while it is null, the cache commands in onContextItemSelected fall
     * back to sending intents to AudioCacheService, and CacheStatusTask changes nothing.
     */
    private AudioCacheService cacheService;
    /**
     * True from cacheConnection's connect callback until onStop unbinds or the service
     * disconnects; onStart binds the cache service again only while it is false.
     */
    private boolean cacheBound;
    /**
     * The three receivers are created and registered in onStart and unregistered and set to null
     * in onStop, so the null checks in onStart keep each one from being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Manager used to register broadcast receivers.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one cache pass is tracked: syncCache cancels the previous task before starting a new
     * one, and onStop cancels and clears it.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * The request code used for the last permission request.
     */
    private int permissionRequestCode = -1;
    /**
     * The track index used for the last permission request.
     */
    private int permissionTrackIndex = -1;
    /**
     * Flag indicating if the first track needs to begin playback when the playlist is ready.
     */
    private boolean refreshPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Last primary color other than -1 received in onToolbarSwatchReady, used as the music
     * controls background.
     */
    private int toolbarColor;
    /**
     * Text last passed to setTrackTitle; it is saved in the instance state, restored in onCreate,
     * and compared with the no_track string to tell a real title from the placeholder.
     */
    private String statusText;
    /**
     * Stays -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;
    /**
     * Index of track to play automatically.
     */
    private int autoPlayTrack = -1;
    /**
     * Replaced in onStart with the player type from PodcastPreferences.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheListener cacheCallback;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder is cast to ServiceBinder and its serviceRef read; the null checks below
            // cover a reference that yields no service.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // With this flag set, playTrack updates the controls directly and onStart skips
            // another bindService call.
            Audio424956.this.serviceBound = true;
            updatePlaybackControls();
            // Reconnecting to a service that is paused on this playlist restarts the blinking time
            // display, as the Paused broadcast would.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }
            // Make sure changes to the service track list are updated.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // A non-empty service playlist that matches this one replaces the activity's
                    // instance, so both sides share one object with the service's current index
                    // and order; a non-matching one is left untouched and the service keeps
                    // playing it.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setResumeOnStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or missing service playlist is replaced with the activity's, reset
                    // the same way playTrack does before a start.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setResumeOnStart(false);
                }
                // A track requested by the AutoPlayTrack intent extra wins over refreshPending;
                // both are consumed here, so a later refreshPlaylistAdapter does not start
                // playback again. Unlike that method, this path plays without checking whether the
                // service is stopped or paused.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // The indicators are redrawn from the stored modes, which getShuffleMode and
            // getRepeatMode read from preferences first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            Audio424956.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // Same cast as for the audio binder.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Once bound, the cache service is pointed at its files and a cache pass runs, because
            // CacheStatusTask changes nothing while cacheService is null.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestLoad("Audio424956_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheCallback = null;
        }
    };
    /**
     * Updates the seek bar and time display while a track is playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Without a service the loop ends here and is not posted again.
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service reports none; the time text then falls back
                // to 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                // The runnable reposts itself on the seek bar every 1000 ms only while the service
                // plays; once playback pauses or stops the chain ends, and updatePlaybackControls
                // posts it again when playing resumes.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(Audio424956.this.progressUpdater, 1000L);
                }
            }
        }
    };
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created on the first showToast call and reused, so each new message replaces the text of the
     * same toast.
     */
    private Toast toast = null;
    /**
     * Primary and secondary colors used for highlighting elements.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators; applyThemeColors derives it from the toolbar
     * theme or copies accentColor.
     */
    private int iconColor = 0xdfffffff;
    /**
     * Keeps track of whether service is bound to activity or not.
     */
    private boolean serviceBound = false;
    /**
     * Keeps track of whether a bind request has been started.
     */
    private boolean bindRequested = false;
    /**
     * These flags gate the context menu entries built in onCreateItemContextMenu and the matching
     * commands in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is shown in the toolbar or removed.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Drives the alternation in timeBlinker's runnable.
     */
    private boolean timeVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it
     * touch the views on that thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * The item whose track info is being retrieved, and the task retrieving it.
     */
    AudioItem pendingItem;
    /**
     * Kept so the progress dialog's cancel listener and onDestroy can stop the retrieval with
     * cancel(true).
     */
    InfoLoadTask pendingTask;

    /**
     * Compared with a live stream's URL by isNewTrackHtml; when they are equal the stream lookup
     * is skipped and the info dialog opens with empty stream details. It is saved and restored
     * under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * Vertical scroll of the track info dialog's scroll view; saved while the dialog shows,
     * restored through a post in onPrepareDialog, and reset to 0 whenever new info is filled in.
     */
    int trackInfoScrollY;

    /**
     * Track info content fields.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated in onCreateDialog for dialog 2 and reused by onPrepareDialog and
     * onSaveInstanceState; null until that dialog has been created.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog is open; OK or cancel clears it, and onCreate restores it
     * so a recreated activity shows the same content.
     */
    boolean showingTrackInfo;
    /**
     * Null before the menu is built or when needRefresh removed the refresh item; the refresh
     * animation helpers check it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Assigned in onCreate; playTrack, onClick and the receivers call getAdapter on it directly,
     * so they depend on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Flag indicating the refresh animation should run once the options menu item is ready.
     */
    private boolean refreshAnimating;
    /**
     * Set from Playlist.isExpandable over the track type and file arrays. When true the playlist
     * comes through the playlist manager, is saved in onStop and is reloaded or expanded in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Whether the refresh item stays in the options menu; saved and restored with the instance
     * state.
     */
    private boolean needRefresh;

    /**
     * Builds the share text for one item. Title "Song", artist "Band" and year "1999" give "Song
     * (Band, 1999)". A space and the URL follow when the item is remote. Without a title only
     * the URL is used. The result always passes through the listening_to format string.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                nowPlaying = title;
                // Only the present fields go inside the parentheses, joined with commas in artist,
                // album, year order; for example no artist, album "Live" and year "2001" give
                // "Song (Live, 2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying = title + " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                // The URL is appended only for remote items, after the title and any parenthesised
                // details.
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                // Without a title a non-empty URL is used on its own, whether the item is remote
                // or not, with no parentheses.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Records the request code and track index first, because the answer may arrive later in the
     * rationale dialog, onRequestPermissionsResult or onActivityResult. When storage access is
     * already granted the sound is set at once: code 1 sets the ringtone, 2 the notification sound
     * and 3 the alarm sound, the same numbers the context menu groups use.
     */
    private void requestStoragePermissionAndSet(int requestCode, final int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the confirm dialog explains first
            // and only its OK button issues the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Uses the stored field rather than the requestCode parameter, so
                            // onRequestPermissionsResult sees the same code that was recorded.
                            ActivityCompat.requestPermissions(Audio424956.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Cancel, or any other button, drops the stored request so
                            // onActivityResult and onRequestPermissionsResult have nothing
                            // pending.
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing with back or by touching outside clears the request just as
                        // Cancel does.
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, listener, cancelListener);
            } else {
                // Without a rationale the system request goes out directly; its result arrives in
                // onRequestPermissionsResult with this code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes other than 1 to 3 set nothing, and the stored request is cleared in every
            // case.
            switch (requestCode) {
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Asks for confirmation and then opens the system screen that manages write-settings access
     * for this package, with request code 50. The code and index stored here let onActivityResult
     * continue to the storage step when the user returns with access granted.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.cyvodor.btsidol"));
                    startActivityForResult(intent, 50);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    // Cancel or any other button forgets the pending request.
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Starts the playlist manager service with a LOAD action for the saved playlist file, passing
     * limitMillis as the maximum age. PlaylistManagerReceiver handles the answer: PLAYLIST_LOADED
     * installs the playlist, PLAYLIST_NOT_LOADED makes it expand the playlist instead.
     */
    private void loadPlaylist(long limitMillis) {
        Intent intent = new Intent("com.example.btsidol.Audio424956.PlaylistManager.action.LOAD",
                null, this, Audio424956_PlaylistManager.class);
        intent.putExtra("com.example.btsidol.PlaylistManager.extra.FILENAME", "Audio424956_playlist.json");
        intent.putExtra("com.example.btsidol.PlaylistManager.extra.MAX_AGE_MILLISECS", limitMillis);
        startService(intent);
    }

    /**
     * The pending retrieval is cleared at once, and the dialogs are changed on the UI thread. For
     * non-empty stream info, the stream's song title goes two line breaks below the title. The
     * stream details become status, listeners, peak, maximum and bitrate, each on its own line.
     * Artist, album and year are blanked so values from an earlier file are not shown.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Cleared on the calling thread before the post, so from this point a cancel of the
        // progress dialog finds no task to cancel.
        pendingTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Removes the progress dialog before the info dialog is shown.
                    removeDialog(3);
                    String shoutcast = "";
                    // The comparison is by reference, so only the object returned by empty()
                    // counts as empty; any other info object is formatted.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String br = System.getProperty("line.separator");
                        String songTitle = info.getSongTitle();
                        // For example item title "Radio" and song title "Tune" give "Radio", two
                        // line breaks, then "Tune"; an empty song title leaves the item title
                        // alone.
                        if (songTitle.length() > 0) {
                            shoutcast += songTitle;
                            trackInfoTitle = item.title + br + br + shoutcast;
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status picks the online string and zero the offline one; the
                        // local text now holds these details instead of the song title.
                        shoutcast = getString(info.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + br + getString(R.string.metadata_current_listeners,
                                Integer.valueOf(info.currentListeners),
                                Integer.valueOf(info.uniqueListeners))
                                + br + getString(R.string.metadata_peak_listeners,
                                Integer.valueOf(info.peakListeners))
                                + br + getString(R.string.metadata_max_listeners,
                                Integer.valueOf(info.maxListeners))
                                + br + getString(R.string.metadata_bitrate,
                                Integer.valueOf(info.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The fields must be assigned before showDialog(2), because onPrepareDialog
                    // reads them to fill or hide each section.
                    showDialog(2);
                    isNewTrackHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the activity's playlist and the service's playlist, updates the
     * indicator, stores the mode under PLAYLIST_MODE where getShuffleMode reads it, and shows the
     * message if one is given; the options menu passes null and so gets no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service playlist is shuffled separately only when it is a different object,
                // so a playlist shared with the service is not shuffled twice.
                if (playlist == null || !svcPlaylist.isSameInstance(playlist)) {
                    svcPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so an immediate getShuffleMode call sees the new
                // value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Tints the shuffle indicator with accentColor while shuffling and with iconColor when
     * sequential; SRC_IN replaces the drawable's own colors with the tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            int color;
            switch (mode) {
            case SEQUENTIAL:
                shuffle.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                color = iconColor;
                break;
            case SHUFFLE:
                color = accentColor;
                break;
            default:
                shuffle.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service receives the mode through setRepeatMode while the activity's playlist gets it by
     * field; the mode is stored under REPEAT_MODE, which getRepeatMode and onPrepareOptionsMenu
     * read.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in iconColor, ONE_TRACK the repeat-one icon in accentColor,
     * and ALL_TRACKS the plain icon in accentColor; the SRC_IN tint after the switch decides the
     * final color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            int color;
            switch (mode) {
            case OFF:
                repeat.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                color = iconColor;
                break;
            case ONE_TRACK:
                repeat.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                color = accentColor;
                break;
            case ALL_TRACKS:
                repeat.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(
                        ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = accentColor;
                break;
            default:
                repeat.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The same click listener serves both buttons, so it must tell OK from Cancel by its which
     * argument; the cancel listener runs only for dismissals without a button.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener okListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of the two buttons: pause only when asked for and the service is playing
     * this playlist, play otherwise. So while another playlist plays, this screen still offers
     * play.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        showPause = showPause && isPlayingCurrentPlaylist();
        if (playButton == null) {
            // Both buttons are looked up once and cached; onStop does not reset these two.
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
     * False without a bound cache service or with a null or empty name; otherwise the file at the
     * service's cache path for that name must exist.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * True only for a non-null URL that differs from lastBadHtml; a null URL gives false.
     */
    private boolean isNewTrackHtml(String newUrl) {
        return newUrl != null && !newUrl.equals(lastBadHtml);
    }

    /**
     * Called once new info is in the track info fields: it opens scrolled to the top.
     */
    void refreshTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Ends the retrieval in progress: no task to cancel and no item to restore.
     */
    void clearTrackInfoState() {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * Runs a cache pass over the playlist, so the rows show each track's cache state.
     */
    private void syncCache() {
        // cancel(true) ends the old pass early through its isCancelled checks, and AsyncTask then
        // calls onCancelled instead of onPostExecute, so only the newest pass redraws the list.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
        }
        cacheStatusTask = new CacheStatusTask();
        cacheStatusTask.execute();
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track
     * selected when both playlists hold the same tracks.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a bound service or a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.prepare();
                // When the service's playlist is not the same as the activity's, the new playlist
                // is handed over only if it matches; otherwise the method returns and the service
                // keeps its own.
                if (!svcPlaylist.isSame(playlist)) {
                    if (!svcPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = svcPlaylist.getCurrentIndex();
                    // The service's own index is trusted only if its item is the service's current
                    // item; otherwise the current item is searched in the new playlist, first as
                    // an item and then by URL. For example a track playing at index 4 that sits at
                    // index 2 of the new list gives 2.
                    if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, from a failed search or no current item, leaves the new
                    // playlist's index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so the rows can show it.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the service has no playlist, the same playlist, or a matching one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void showToast(String message) {
        // Empty and null messages are ignored.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets the music control colors from the toolbar theme, or from the given color.
     */
    private void applyThemeColors(int accent) {
        // -1 asks for the toolbar theme's color; when the theme attribute is missing, accentColor
        // keeps its previous value.
        if (accent == -1) {
            int res = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (res != 0) {
                Context context = ThemeUtils.getThemedContext(this, res);
                accent = ThemeUtils.getToolbarColor(context);
                accentColor = accent;
            }
        } else {
            accentColor = accent;
        }
        // iconColor starts equal to accentColor and is replaced by the theme's secondary color
        // when the toolbar theme resolves.
        iconColor = accentColor;
        int res = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (res != 0) {
            Context context = ThemeUtils.getThemedContext(this, res);
            iconColor = ThemeUtils.getSecondaryColor(context, accentColor);
        }

        // Transport buttons and texts take accentColor and the shuffle and repeat indicators
        // iconColor; updateShuffleIndicator and updateRepeatIndicator may later switch an
        // indicator to accentColor.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView track_title = (TextView) findViewById(R.id.track_title);
        if (track_title != null) {
            track_title.setTextColor(accentColor);
        }
        TextView time_current = (TextView) findViewById(R.id.time_current);
        if (time_current != null) {
            time_current.setTextColor(accentColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView time_total = (TextView) findViewById(R.id.time_total);
        if (time_total != null) {
            time_total.setTextColor(accentColor);
        }
    }

    /**
     * Sets the specified track as the ringtone, notification or alarm sound.
     */
    private void setAsSound(int trackIndex, int type) {
        // Checks run in order: external storage mounted, a playlist, a valid index, not a live
        // stream, and for ringtones a telephony device. The live stream and telephony failures
        // return with their own toast; the other failures collect text that is shown once at the
        // end.
        String toastText = null;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        // There is no local file to send for live streams.
                        String message = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The work itself happens in SetRingtoneService with the item, the playlist
                    // folder and the sound type; its result comes back as a local broadcast to
                    // SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.example.btsidol.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.example.btsidol.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.example.btsidol.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    toastText = getString(R.string.error_could_not_get_selected_item);
                }
            } else {
                toastText = getString(R.string.error_no_playlist);
            }
        } else {
            toastText = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type));
        }
        if (toastText != null) {
            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        // Looked up lazily and then cached.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Plays the track at the selected position.
     */
    private void playTrack(int position) {
        // The index is set even when nothing starts, so the current row follows the tap.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        // The item comes from the adapter at the same position; without an item or a service
        // nothing starts.
        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            // The service gets the activity's playlist and is reset before the play action carries
            // the position as TRACK_INDEX.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setResumeOnStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Audio424956.this,
                    audioService.getClass());
            intent.putExtra("com.example.btsidol.extra.TRACK_INDEX", position);
            startService(intent);

            // Dropping the cached title view makes the next setTrackTitle look it up again.
            titleView = null;
            // When the service is not bound yet it is bound with the same intent and
            // onServiceConnected updates the controls; otherwise they are updated now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackControls();
            }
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

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to display names for the error toasts; any other type
     * throws IllegalArgumentException, and setAsSound, its only caller, is only given those three.
     */
    private String getSoundTypeName(int type) {
        int id;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            id = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            id = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            id = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Sets the text view above the transport buttons to the given title.
     */
    private void setTrackTitle(String title) {
        // statusText is updated even if the view is missing, so the saved state and the no_track
        // comparisons stay correct.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to expand the playlist from the track resources.
     */
    private void expandPlaylist() {
        // The playlist settings travel through the manager's static current playlist, set before
        // the service starts, while the intent carries the resource arrays to expand and asks for
        // the result to be saved. PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops the
        // animation started at the end.
        Intent intent = new Intent("com.example.btsidol.Audio424956.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio424956_PlaylistManager.class);
        Playlist.PlaylistBuilder builder =
                new Playlist.PlaylistBuilder(this);
        builder.playlistKey = "Audio424956/playlist_846651_702461_424956";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio424956_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.example.btsidol.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio424956_track_files);
        intent.putExtra("com.example.btsidol.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio424956_track_titles);
        intent.putExtra("com.example.btsidol.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio424956_track_descriptions);
        intent.putExtra("com.example.btsidol.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio424956_track_types);
        intent.putExtra("com.example.btsidol.PlaylistManager.extra.FILENAME", "Audio424956_playlist.json");
        intent.putExtra("com.example.btsidol.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Attaches the playlist to the list, restores the list position and starts any pending
     * playback.
     */
    private void refreshPlaylistAdapter() {
        // Returns early before onCreate has assigned the list.
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity's row layout; later calls only
        // swap the playlist into it.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist,
                    R.layout.audio_list_row_audio424956
            ));
        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // A new cache pass refreshes each row's cache state for the new playlist.
        syncCache();
        // Restore top index.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is written by savePlaybackState; 0 is used when nothing is stored.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Pending playback starts only when the service is stopped, or is paused on a different
        // playlist. A paused track from this playlist is left alone. The pending request is
        // cleared either way.
        if (playlist != null && audioService != null) {
            // For example, with the service paused on another playlist, an AutoPlayTrack of 3
            // starts track 3 here; with it paused on this playlist, the request is dropped.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                refreshPending = false;
            } else if (refreshPending) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * All instances share this named preferences file for the shuffle and repeat modes, unlike
     * getPreferences, which is private to the activity class and holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.example.btsidol.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the RepeatMode stored in shared preferences, or else from the current instance,
     * or else the default mode of OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        // getString falls back to OFF's name, and valueOf throws IllegalArgumentException if a
        // stored name is not a RepeatMode constant.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Returns the ShuffleMode stored in shared preferences, or else from the current instance,
     * or else the default mode of SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        // Same lookup as getRepeatMode, with SEQUENTIAL's name as the default.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the list position and playlist state, so they can be restored next time.
     */
    private void savePlaybackState() {
        // Nothing is saved before the layout manager exists.
        if (layoutManager != null) {
            // The first fully visible row; -1 when no row is fully visible, which is saved as 0.
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topIndex == -1) {
                topIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topIndex);
                    // Player state and current index are written only when a playlist exists; the
                    // list position is written regardless.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is bound and its playlist matches this one; the controls, the seek
     * bar listener and AudioServiceReceiver ignore the service otherwise.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean match = false;
        if (audioService != null) {
            match = playlist != null
                    && playlist.matches(audioService.getPlaylist());
        }
        return match;
    }

    /**
     * Below API level M write-settings access is granted at install time, so this returns true;
     * from M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            canWrite = true;
        } else {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Returns true if this device has a telephony service.
     */
    private boolean hasTelephony() {
        // A missing telephony manager counts as having telephony; only a phone type of NONE gives
        // false.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Starts animating the refresh menu item, or remembers to once the item exists.
     */
    private void startRefreshAnimation() {
        // The flag is set first and cleared once the progress layout replaces the item's view; if
        // the item does not exist yet, onCreateOptionsMenu sees the flag and calls this again.
        refreshAnimating = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshAnimating = false;
        }
    }

    private void resetProgress() {
        // Returns the seek bar to 0 and the time to 0:00, looking the seek bar up if onStop
        // dropped it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Stops animating the refresh menu item.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshAnimating = false;
    }

    /**
     * Updates the seek bar, time display, title and buttons from the audio service.
     */
    private void updatePlaybackControls() {
        // The seek bar is looked up on every call because onStop sets it to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // With a service playing this playlist the bar is enabled and filled from the service;
            // otherwise the else branch shows the no-track state.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // Before the service is prepared only the progress is reset; duration and position
                // are not read.
                if (!audioService.isPrepared()) {
                    seekBar.setProgress(0);
                } else {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is taken from the service only when no title view is cached, no
                    // text is known or the placeholder is showing, so a title set by a broadcast
                    // is not overwritten.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String label;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        label = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        label = "0:00";
                    }
                    setCurrentTimeText(label);

                    duration = audioService.getDuration();
                    label = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(label);

                    // Starts the one-second progress loop when playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int newPosition,
                            boolean fromUser) {
                        // Only drags by the user seek, and only while the service plays this
                        // playlist; the time text follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(newPosition);
                            }
                            setCurrentTimeText(TimeFormatter.format(newPosition));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                boolean showPause = audioService.isPlaying();
                updatePlayPauseButtons(showPause);
            } else {
                // Without a matching service everything resets: a disabled bar, zero times, the
                // play button, the placeholder title, no blinking, and redrawn rows.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                boolean showPause = false;
                updatePlayPauseButtons(showPause);
                String label = "0:00";
                setCurrentTimeText(label);
                label = "0:00";
                setTotalTimeText(label);
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Saves the current playlist using the playlist manager.
     */
    private void savePlaylist() {
        // The playlist is handed over through the manager's static current playlist rather than
        // the intent, so it is set before the service starts.
        Intent intent = new Intent("com.example.btsidol.Audio424956.PlaylistManager.action.SAVE",
                null, this, Audio424956_PlaylistManager.class);
        intent.putExtra("com.example.btsidol.PlaylistManager.extra.FILENAME", "Audio424956_playlist.json");
        Audio424956_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the current time view from blinking and makes it visible.
     */
    void stopTimeBlink() {
        // Needs both the blinker and a looked-up time view; otherwise nothing changes.
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Fills the context menu for the item at the specified position.  The group id is specific
     * to the command, and the item id is the position.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemPosition) {
        // Invalid positions leave the menu empty.
        if (playlist == null || !playlist.isValidIndex(itemPosition)) {
            return;
        }
        int group;
        // Item ids carry the row position and groups carry the command: 6 track info, 1 ringtone,
        // 2 notification sound, 3 alarm sound and 4 share, which onContextItemSelected reads back.
        // The ringtone entry needs a telephony device as well as its flag.
        AudioItem item = playlist.getItem(itemPosition);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            group = 6;
            menu.add(group, itemPosition, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        boolean hasTelephony = hasTelephony();
        if (ringtoneEnabled && hasTelephony) {
            group = 1;
            menu.add(group, itemPosition, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            group = 2;
            menu.add(group, itemPosition, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            group = 3;
            menu.add(group, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            group = 4;
            menu.add(group, itemPosition, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio424956_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Receives the result of the request for the "write settings" permission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsPermission; the
        // result code is not used and the access itself is checked again. With access and a stored
        // request the storage step follows and may prompt again; without access the stored request
        // is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    requestStoragePermissionAndSet(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        // Every result, handled here or not, is passed on to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands the activity's playlist to the service and starts at its current index,
            // or 0 without a playlist, with player type 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                        Audio424956.this,
                        audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.example.btsidol.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.example.btsidol.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause and stop only send the action; the buttons change when
                // AudioServiceReceiver sees the state change.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                        Audio424956.this,
                        audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                        Audio424956.this,
                        audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // With the service on this playlist the service moves to the previous track;
                // otherwise only the local index moves and the rows are redrawn to show the new
                // current track.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                        Audio424956.this,
                        audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                        Audio424956.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle; for example a stored SEQUENTIAL becomes
                // SHUFFLE with the shuffle-on toast.
                String message = null;
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(mode, message);
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
                // toast.
                switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    String message = getString(R.string.repeating_current_song);
                    setRepeatMode(mode, message);
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(mode, message);
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(mode, message);
                    break;
                }
            }
        }
    }

    /**
     * Handles the context menu commands; the group id is the command and the item id the track.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position and the group id is the command, as set in
        // onCreateItemContextMenu. Cases that break instead of returning continue to the analytics
        // calls after the switch.
        int trackIndex = item.getItemId();
        String message;
        // An item id of -1 carries no track and goes to the base class.
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
            case 1:
                // Groups 1 to 3 use the two-step permission chain: write-settings access first
                // when missing, then storage access, then setAsSound with the same code.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                return true;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                return true;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                return true;
            case 4:
                // Share sends plain text with ACTION_SEND; the share name is used only if the
                // formatted text is empty.
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String nowPlaying = getNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) {
                                message = getString(R.string.listening_to,
                                        ShareHelper.getShareName(this, shareSourceId));
                            } else {
                                message = nowPlaying;
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            String key = Intent.EXTRA_TEXT;
                            intent.putExtra(key, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.source.isLiveStream();
                        // Stores the item for onPrepareDialog, which starts the lookup each time
                        // progress dialog 3 is shown.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Download then play: only cacheable items that are not live streams qualify.
                    if (audioItem != null && audioItem.isCacheable() &&
                            !audioItem.source.isLiveStream()) {
                        // The play request is wrapped in a PendingIntent for AudioService with the
                        // track index, playlist id, manager prefix, optional title and a nested
                        // PendingIntent that reloads the playlist file, and is passed along with
                        // the download.
                        int downloadCallbackRequestCode = RequestCodes.next();
                        String title = audioItem.title;
                        Intent playTrackIntent = new Intent("com.example.btsidol.audio.action.PLAY",
                                null, this, AudioService.class);
                        playTrackIntent.putExtra("com.example.btsidol.extra.TRACK_INDEX", trackIndex);
                        playTrackIntent.putExtra("com.example.btsidol.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playTrackIntent.putExtra("com.example.btsidol.extra.PLAYLIST_ID", playlist.id);
                        }
                        playTrackIntent.putExtra("com.example.btsidol.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio424956_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playTrackIntent.putExtra("com.example.btsidol.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio424956_PlaylistManager.createLoadIntent(this,
                                "Audio424956_playlist.json");
                        playTrackIntent.putExtra("com.example.btsidol.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(this,
                                downloadCallbackRequestCode, playTrackIntent, 0);
                        // If no PendingIntent could be made, a toast explains and nothing is
                        // downloaded.
                        if (playIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        String fromUrl = audioItem.uri;
                        // A bound cache service receives the PendingIntent directly; otherwise a
                        // DOWNLOAD intent with AUTOPLAY true and the PendingIntent starts the
                        // cache service.
                        if (cacheService != null) {
                            cacheService.download(fromUrl, false, true, playIntent);
                        } else {
                            Intent intent = new Intent("com.example.btsidol.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.example.btsidol.extra.FROM_URI", fromUrl);
                            intent.putExtra("com.example.btsidol.extra.AUTOPLAY", true);
                            intent.putExtra("com.example.btsidol.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Download only: the same checks as above, and AUTOPLAY false on the intent
                    // path.
                    if (audioItem != null && audioItem.isCacheable() &&
                            !audioItem.source.isLiveStream()) {
                        String fromUrl = audioItem.uri;
                        if (cacheService != null) {
                            cacheService.startDownload(fromUrl);
                        } else {
                            Intent intent = new Intent("com.example.btsidol.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.example.btsidol.extra.FROM_URI", fromUrl);
                            intent.putExtra("com.example.btsidol.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            case 13:
                // Cancelling needs a bound cache service; without one nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String fromUrl = audioItem.uri;
                        cacheService.cancelDownload(fromUrl);
                    }
                }
                return true;
            case 14:
            case 15:
                // Both groups play the chosen track.
                playTrack(trackIndex);
                break;
            case 16:
                if (audioService != null && playlist != null) {
                    // Pause, stop and restart act only when the row is the current track of the
                    // playlist the service is playing.
                    boolean matchesPlaylist = playlist.matches(audioService.getPlaylist());
                    boolean matchesPosition = matchesPlaylist && playlist.isCurrentIndex(trackIndex);
                    if (matchesPosition) {
                        audioService.startIndex = 0;
                        audioService.setResumeOnStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                            Audio424956.this,
                            audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean matchesPlaylist = playlist.matches(audioService.getPlaylist());
                    boolean matchesPosition = matchesPlaylist && playlist.isCurrentIndex(trackIndex);
                    if (matchesPosition) {
                        audioService.startIndex = 0;
                        audioService.setResumeOnStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio424956.this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            case 18: {
                boolean restart = false;
                if (audioService != null && playlist != null) {
                    boolean matchesPlaylist = playlist.matches(audioService.getPlaylist());
                    boolean matchesPosition = matchesPlaylist && playlist.isCurrentIndex(trackIndex);
                    if (matchesPosition) {
                        // Restart seeks the service to 0 and clears the cache's saved progress for
                        // the track's file.
                        audioService.startIndex = 0;
                        audioService.setResumeOnStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getFileName(trackIndex), 0);
                        }
                        restart = true;
                    } else if (cacheService != null) {
                        // Without a matching playing track, just reset the saved progress.
                        cacheService.setProgress(playlist.getFileName(trackIndex), 0);
                        restart = true;
                    }
                    // The rows are redrawn so they show the reset.
                    if (restart) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            return true;
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String fromUrl = audioItem.uri;
                        // Deletes the cached file, directly through a bound cache service or with
                        // a DELETE intent.
                        if (cacheService != null) {
                            cacheService.deleteFile(fromUrl);
                        } else {
                            Intent intent = new Intent("com.example.btsidol.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.example.btsidol.extra.FROM_URI", fromUrl);
                            startService(intent);
                        }
                    }
                }
            }
            return true;
            default:
                return super.onContextItemSelected(item);
            }
            getEventName();
            getActivityTitleForAnalytics();
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onStart registers the receivers through this manager, so it must exist before onStart
        // runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio424956_activity_title);

        // The music controls layout is inflated into the stub; NO_ID keeps the inflated root's own
        // id, so the control ids are found below.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The transport buttons and indicators route their clicks to onClick.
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
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list gets a fixed size and a linear layout manager, which savePlaybackState and
        // refreshPlaylistAdapter use for the list position.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (shareSourceId == -1) {
            shareSourceId = ShareHelper.getShareId(this);
        }
        boolean restoreTrackInfo = false;
        // Restores the track info state; a pending item means a lookup was under way, so the info
        // counts as being returned to.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoreTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoreTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restores the refresh animation request and menu flags written in
            // onSaveInstanceState.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // An AutoPlayTrack of -1 means no track is requested; a requested track plays once the
            // service and the playlist are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Load playlist.
        refreshPending = false;
        // While the manager is already loading or expanding, no new request starts; its broadcast
        // delivers the playlist later.
        boolean loadingOrExpanding = Audio424956_PlaylistManager
                .isLoadingOrExpanding(this);
        if (!loadingOrExpanding) {
            // An expandable playlist is loaded from the saved file through the manager; otherwise
            // it is built directly from the four resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio424956_track_types,
                    R.array.Audio424956_track_files
            );
            if (playlistExpandable) {
                // Load a saved playlist no older than a day, or any saved playlist when
                // returning to the track info dialog.
                needRefresh = true;
                boolean returning = showingTrackInfo || restoreTrackInfo;
                // One day, the same limit onRestart uses.
                long maxAge = returning ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);
                builder.playlistKey = "Audio424956/playlist_846651_702461_424956";
                builder = builder.withResources(this,
                        R.array.Audio424956_track_files,
                        R.array.Audio424956_track_titles,
                        R.array.Audio424956_track_descriptions,
                        R.array.Audio424956_track_types);
                builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.playlistId = getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // The expandable flag is computed here only on a fresh start; after recreation it came
            // from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio424956_track_types,
                        R.array.Audio424956_track_files
                );
                needRefresh = playlistExpandable;
            }
            // A running expansion restarts the refresh animation, which the menu shows once it
            // exists.
            boolean expanding = Audio424956_PlaylistManager.isExpanding(this);
            if (expanding) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        // Reads the rotation once at creation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int itemId) {
        // Dialog 2 shows the track info and dialog 3 the progress of its retrieval; as managed
        // dialogs they are created once and refilled by onPrepareDialog each time they are shown.
        switch(itemId) {
        case 2: {
            LayoutInflater factory = LayoutInflater.from(this);
            // The view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
            trackInfoView =
                    factory.inflate(R.layout.audio_track_info, null);

            DialogInterface.OnClickListener okListener =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    };
            DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    };
            Dialog dialog;
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView).setPositiveButton(android.R.string.ok, okListener)
                    .setOnCancelListener(cancelListener).create();
            return dialog;
        }
        case 3: {
            // Progress dialog that lets the user cancel the track info retrieval.
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling during a lookup cancels the task, forgets the item and
                            // removes the progress dialog so it is rebuilt next time; with no task
                            // the dialog just closes.
                            if (pendingTask != null) {
                                pendingTask.cancel(true);
                                pendingTask = null;
                                pendingItem = null;
                                removeDialog(3);
                            }
                        }
                    };
            progress.setOnCancelListener(cancelListener);
            return progress;
        }
        default:
            return super.onCreateDialog(itemId);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // An enabled share item is forced into the toolbar with its icon; a disabled one is
        // removed.
        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefresh is set; an animation requested before the
        // menu existed starts now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class's three-argument overload finishes the menu.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        // Reloads the content ad into the same layout that onCreate used.
        AdManager.loadContentAd(this, contentAdLayout);
    }

    @Override
    protected void onDestroy() {
        // Cancels any track info lookup and drops the service reference; unbinding already
        // happened in onStop.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;
        switch (itemId) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                    .show();
            handled = true;
            break;
        case R.id.refresh: {
            // The list position is saved before expanding, so refreshPlaylistAdapter can restore
            // it when the expanded playlist arrives.
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        }
        case R.id.shuffle_mode_on:
            // The shuffle items change the mode without a toast.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_off:
            // Repeat items apply only when a playlist exists.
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
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.stop: {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        Audio424956.this,
                        audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        }
        case R.id.share: {
            String message = "";
            // The share text prefers the service's current track. It uses the track's title unless
            // that is the no_track placeholder, and adds the URL of a remote item.
            if (audioService != null && audioService.isPrepared()) {
                // For example service text "Song" for a remote item gives the listening_to text
                // for "Song", a space and the item's URL; without a prepared service the
                // playlist's current item is formatted by getNowPlayingText.
                String currentTitle = audioService.getNowPlayingText();
                if (currentTitle != null && currentTitle.length() > 0 &&
                        !currentTitle.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, currentTitle);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    String url = currentItem.uri;
                    message += url;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem currentItem = playlist.getCurrentItem();
                message = getNowPlayingText(currentItem);
            }
            // With nothing else to say, the share name from shareSourceId fills the listening_to
            // format.
            if (message.length() == 0) {
                message = getString(R.string.listening_to,
                        ShareHelper.getShareName(this, shareSourceId));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            String key = Intent.EXTRA_TEXT;
            intent.putExtra(key, message);

            startActivity(intent);
            handled = true;
            break;
        }
        }
        // Unhandled items go to the base class, which decides the return value.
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
    protected void onPause() {
        super.onPause();
        // The list position and playlist state are saved whenever the activity leaves the
        // foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int itemId, Dialog dialog) {
        super.onPrepareDialog(itemId, dialog);
        switch (itemId) {
        case 2: {
            String value;
            // Runs only while the info dialog is meant to show and its view exists. Each section,
            // artist, album, year, stream details and description, shows its heading, divider and
            // text only when its field is non-empty, and is hidden entirely otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title falls back to the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        value = trackInfoTitle;
                    } else {
                        value = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(value);
                }
                View artistSectionHeading = trackInfoView
                        .findViewById(R.id.artist_heading);
                View artistSectionLine = trackInfoView
                        .findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistSectionHeading != null) {
                        artistSectionHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistSectionLine != null) {
                        artistSectionLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistSectionHeading != null) {
                        artistSectionHeading.setVisibility(View.GONE);
                    }
                    if (artistSectionLine != null) {
                        artistSectionLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumSectionHeading = trackInfoView
                        .findViewById(R.id.album_heading);
                View albumSectionLine = trackInfoView
                        .findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumSectionHeading != null) {
                        albumSectionHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumSectionLine != null) {
                        albumSectionLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumSectionHeading != null) {
                        albumSectionHeading.setVisibility(View.GONE);
                    }
                    if (albumSectionLine != null) {
                        albumSectionLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearSectionHeading = trackInfoView
                        .findViewById(R.id.year_heading);
                View yearSectionLine = trackInfoView
                        .findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView
                        .findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearSectionHeading != null) {
                        yearSectionHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearSectionLine != null) {
                        yearSectionLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearSectionHeading != null) {
                        yearSectionHeading.setVisibility(View.GONE);
                    }
                    if (yearSectionLine != null) {
                        yearSectionLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastSectionHeading = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                View shoutcastSectionLine = trackInfoView
                        .findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastSectionHeading != null) {
                        shoutcastSectionHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastSectionLine != null) {
                        shoutcastSectionLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastSectionHeading != null) {
                        shoutcastSectionHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastSectionLine != null) {
                        shoutcastSectionLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionSectionHeading = trackInfoView
                        .findViewById(R.id.description_heading);
                View descriptionSectionLine = trackInfoView
                        .findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionSectionHeading != null) {
                        descriptionSectionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionSectionLine != null) {
                        descriptionSectionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll view is scrolled to trackInfoScrollY, restoring the position
                        // saved before recreation.
                        final ScrollView scroll = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // Delay scrolling until the view has been laid out.
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionSectionHeading != null) {
                        descriptionSectionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionSectionLine != null) {
                        descriptionSectionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        break;
        case 3: {
            // Runs on every showDialog(3) and starts the lookup that suits pendingItem; each
            // listener is given this activity and the item.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                // Live streams query the stream URL unless it equals lastBadHtml, in which case
                // the info dialog opens at once with empty stream details.
                if (audioItem.source.isLiveStream()) {
                    boolean reload = isNewTrackHtml(audioItem.uri);
                    if (reload) {
                        pendingItem = audioItem;
                        Audio424956_AudioItemListener infoListener = new Audio424956_AudioItemListener(this, audioItem);
                        StreamInfoTask task =
                                new StreamInfoTask(infoListener);
                        pendingTask = task;
                        task.execute(audioItem.uri);
                    } else {
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                } else {
                    pendingItem = audioItem;
                    Audio424956_TrackInfoReadyListener infoListener = new Audio424956_TrackInfoReadyListener(this, audioItem);
                    // Asset tracks are read through a file descriptor opened from the app's
                    // assets, with any playlist folder prefixed, so folder "music" and file
                    // "a.mp3" open "music/a.mp3".
                    if (audioItem.isAsset()) {
                        AssetInfoTask task =
                                new AssetInfoTask(infoListener);
                        pendingTask = task;
                        try {
                            String filename = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            task.execute(getAssets().openFd(filename));
                        } catch (IOException e) {
                            // If the asset cannot be opened, the dialog still opens with the
                            // item's own title and description.
                            e.printStackTrace();
                            // On failure the task is dropped and a reset task for the item is
                            // posted.
                            pendingTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Audio424956_AudioItemResetTask(Audio424956.this, audioItem));
                            }
                        }
                    } else {
                        // Other tracks are looked up by URL with CacheInfoTask.
                        CacheInfoTask task = new CacheInfoTask(infoListener);
                        pendingTask = task;
                        task.execute(audioItem.uri);
                    }
                }
            } else {
                // Without an item there is nothing to retrieve. The removal and an error toast are
                // posted rather than done inside this prepare call.
                if (uiHandler != null) {
                    uiHandler.post(new Audio424956_TrackInfoErrorTask(Audio424956.this));
                }
            }
        }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu shows, the radio items matching the stored shuffle and repeat modes
        // are checked.
        MenuItem shuffleModeItemGroup = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItemGroup != null) {
            SubMenu subMenu = shuffleModeItemGroup.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem shuffleModeItem = subMenu.findItem(id);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItemGroup = menu.findItem(R.id.repeat_mode);
        if (repeatModeItemGroup != null) {
            SubMenu subMenu = repeatModeItemGroup.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                case OFF:
                    id = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                }
                MenuItem repeatModeItem = subMenu.findItem(id);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Receives the result of the storage permission request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from requestStoragePermissionAndSet and use the stored track index; an
        // empty result array, as from an interrupted request, counts as denied.
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(permissionTrackIndex,
                        RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // The stored request is cleared after every result, including those passed to the base
        // class.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed: EXPANDED status expands again, SAVED reloads
        // the file if it is at most a day old, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio424956_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long limitMillis = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(limitMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the instance as retained across the configuration change; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The keys match those read in onCreate. The item is written only during a lookup, so
        // onCreate's null check decides whether the lookup resumes.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog shows; otherwise
        // the key is absent and onCreate uses 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reads the player type each time the activity becomes visible.
        playbackMode = PodcastPreferences.getPlayerType(this);
        // bindRequested prevents a second bind while the first connection is still on its way; the
        // START intent with player type 0 binds and, through BIND_AUTO_CREATE, creates the audio
        // service.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.example.btsidol.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.example.btsidol.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound beside the audio service, when not bound yet.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            // Receivers are registered with the local broadcast manager, so they only get
            // broadcasts sent through it inside this app.
            IntentFilter filter = new IntentFilter("com.example.btsidol.broadcast.STATE_CHANGED");
            filter.addAction("com.example.btsidol.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.btsidol.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.btsidol.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.btsidol.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.btsidol.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.btsidol.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.example.btsidol.Audio424956.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.btsidol.Audio424956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.btsidol.Audio424956.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.btsidol.Audio424956.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.btsidol.Audio424956.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Brings the controls in line with whatever service reference is held right now;
        // onServiceConnected repeats this once the binding completes.
        updatePlaybackControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio424956_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        // A pending bind is released along with a completed one, and both flags are reset so
        // onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached views are dropped so the next updates look them up again.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Paints the music controls to match the toolbar swatch.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int swatchAccentColor) {
        // -1 means no primary color and leaves the background unchanged; an accent of -1 makes
        // applyThemeColors use the toolbar theme instead.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchAccentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // onCreate expects this layout to hold the music_controls stub and the recycler list.
        setContentView(R.layout.audio_main);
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A loaded playlist replaces the activity's, takes the stored shuffle and repeat
            // modes, goes to the service, refills the list and is saved again.
            boolean loaded = "com.example.btsidol.Audio424956.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean updateService = true;
            if (loaded) {
                // The service is switched only when bound and not playing a different non-null
                // playlist, so playback of another playlist continues undisturbed.
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                // The stored modes are read before the playlist is replaced, so they override
                // whatever the loaded file holds.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio424956_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackControls();
                    // A service paused on this playlist restarts the blinking time display.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
                return;
            }
            // With no usable saved playlist, the playlist is expanded from the resources instead.
            if ("com.example.btsidol.Audio424956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.example.btsidol.Audio424956.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // An expanded playlist goes through the same steps as a loaded one except the save
                // and the controls update, and the refresh animation stops.
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio424956_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            if (!"com.example.btsidol.Audio424956.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.example.btsidol.Audio424956.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The ERROR status extra names a PlaylistStatus; ERROR_EXPANDING stops the
                // animation, and valueOf throws IllegalArgumentException for a name outside the
                // enum.
                String status = intent.getStringExtra("com.example.btsidol.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        return;
                    default:
                        return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this activity's playlist.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.example.btsidol.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.example.btsidol.extra.STATE");
                intent.getIntExtra("com.example.btsidol.extra.PLAYER_TYPE", 0);
                // Preparing shows the service title, the pause button and a zero position; Stopped
                // resets progress and blanks a real title; Playing refreshes everything, which
                // restarts the progress loop; Paused shows play and starts blinking.
                switch (AudioService.PlaybackState.valueOf(state)) {
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopTimeBlink();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Playing:
                    updatePlaybackControls();
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    if (timeBlinker != null) {
                        timeBlinker.start();
                    }
                    break;
                default:
                    break;
                }
                // The rows are redrawn after every state change so the current row shows the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.example.btsidol.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position extra defaults to 0.
                    int position = intent.getIntExtra("com.example.btsidol.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.example.btsidol.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.example.btsidol.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track placeholder; a non-empty text while
                // the service is stopped blanks the title instead, unless the placeholder is
                // showing.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            if (!"com.example.btsidol.broadcast.TRACK_CHANGED".equals(action)
                    && "com.example.btsidol.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves it as it is.
                String errorMessage = intent.getStringExtra("com.example.btsidol.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist's tracks in line with the cached files and the
     * playback state; returns whether anything changed.
     */
    final class CacheStatusTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs off the main thread; the loops check isCancelled on each track so syncCache or
            // onStop can end a pass early.
            boolean changed = false;
            if (playlist != null && cacheService != null) {
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownload();
                if (audioService != null) {
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                    // When the service plays another playlist the current item is the empty item,
                    // so no track here counts as current.
                    AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            boolean isCurrent = track.matches(currentItem);
                            if (cacheService.isCached(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);
                                // A downloaded flag whose file is missing, or with caching off,
                                // is cleared. A DOWNLOADED state without the flag
                                // becomes downloaded if the file exists, and NONE otherwise.
                                if (cacheItem.pinned) {
                                    if (!(cachingEnabled && cacheFileExists(cacheItem.fileName))) {
                                        cacheService.setPinned(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && cacheFileExists(cacheItem.fileName)) {
                                        cacheService.setPinned(url, true);
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start only when auto download is on. A track
                                // left in PLAYING or STREAMING that is no longer current is set to
                                // STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.source.isLiveStream()) {
                                        cacheService.startDownload(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state follows playback: STREAMING when playing a
                            // stream, PLAYING when playing otherwise, PAUSED when paused; in any
                            // other state, such as stopped, it keeps its state and the loop moves
                            // on.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded flag and the DOWNLOADED state
                    // are reconciled.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            if (cacheService.isCached(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    if (cachingEnabled && cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setPinned(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && cacheFileExists(cacheItem.fileName)) {
                                        cacheService.setPinned(url, true);
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }
            // The result tells onPostExecute whether any cache entry changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The rows are redrawn only when something changed and the pass was not cancelled.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
