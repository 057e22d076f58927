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
import android.media.MediaMetadataRetriever;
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

import com.cyvodor.btsidol.AudioService.PlaybackState;
import com.cyvodor.btsidol.CacheItem.CacheState;
import com.cyvodor.btsidol.Playlist.AdvanceReason;
import com.cyvodor.btsidol.Playlist.ExpansionMode;
import com.cyvodor.btsidol.Playlist.RepeatMode;
import com.cyvodor.btsidol.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the adapter, which receives this three times when refreshAdapter
 * creates it. Taps on rows and buttons therefore all end in playTrack, onClick,
 * populateContextMenu or onContextItemSelected in this class.
 */
public class Audio424972 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so one checker is shared by every instance of the activity; isParentReachable passes
     * it this activity and the string "material".
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;
    /**
     * Share identifier, -1 until onCreate reads it from ShareHelper; it supplies the fallback
     * share text when a track gives nothing to describe.
     */
    int shareId = -1;
    /**
     * Each receiver field is non-null only between onStart, which creates and registers it, and
     * onStop, which unregisters it and sets it back to null, so every onStart registers a fresh
     * instance.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Replaced at runtime by the service's matching instance when the service connects, and by the
     * manager's playlist on PLAYLIST_LOADED or PLAYLIST_EXPANDED. It stays null until one of
     * those, or onCreate's direct build from resources, sets it.
     */
    private Playlist playlist;
    private PlaylistManagerReceiver playlistReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True while track info dialog 2 is meant to be up; showTrackInfo sets it, the dialog's OK
     * button or cancel clears it, and it is saved across recreation as ShowingTrackInfo so
     * onPrepareDialog refills the dialog.
     */
    boolean showingTrackInfo;
    /**
     * When set, the first track is started once both the playlist and the service exist, by
     * refreshAdapter or onServiceConnected, which then clear it; onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * A live stream whose uri equals this value is not queried again by onPrepareDialog, which
     * falls back to the item's own metadata. volatile makes a write on any thread visible to the
     * others; it is saved as LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Remembers that the refresh spinner must start while the menu item did not exist yet;
     * onCreateOptionsMenu starts it once the item is found, and the flag survives recreation as
     * StartProgressWhenActionReady.
     */
    private boolean refreshSpinning;
    /**
     * Set when a configuration change retains state and cleared again in onPause.
     */
    private boolean resumeFromRetain;
    /**
     * Both service references come from the binders in the connection callbacks. playerService is
     * set to null only in onDestroy, so after onStop unbinds it may still hold the last instance.
     */
    private AudioCacheService cacheService;
    private AudioService playerService;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Sound type awaiting a permission, 1 for ringtone, 2 for notification, 3 for alarm, or -1
     * when nothing waits. The same number is used as the permission request code, so
     * onRequestPermissionsResult can tell the type from the code alone.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the track position for the pending ringtone action. -1 means nothing is pending.
     */
    private int pendingTrackPosition = -1;
    /**
     * Keeps the refresh item in the options menu; true once the playlist is found expandable, and
     * restored as NeedRefreshAction.
     */
    private boolean needRefresh;
    /**
     * Last text given to setTrackTitle, saved as StatusText; comparing it with the no_track string
     * tells a real title from the placeholder in several places.
     */
    private String currentTrackTitle;
    /**
     * True when the track resources need the manager to expand them; only then is the playlist
     * saved in onStop and reloaded or re-expanded in onRestart.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and reused, so each new message replaces the text of the
     * same Toast instead of stacking new ones.
     */
    private Toast toast = null;
    private AudioCacheListener lastCacheEntry;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills its text views
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Last swatch other than -1 from onToolbarSwatchReady, used as the background of the music
     * controls bar.
     */
    private int toolbarColor;
    /**
     * Defaults until applyThemeColors replaces them; accentColor tints the transport buttons,
     * title and times, iconColor the shuffle and repeat indicators.
     */
    private int accentColor = 0xDFFFFFFF;
    private int iconColor = 0xDFFFFFFF;
    /**
     * serviceBindPending is set the moment bindService is called, before onServiceConnected sets
     * serviceBound, so onStart cannot bind twice while a connection is under way. onStop unbinds
     * when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * Set in the cache connection callback and cleared on disconnect or in onStop, which unbinds
     * only when it is set.
     */
    private boolean cacheBound;
    /**
     * At most one cache pass runs at a time: syncCache cancels the previous task before starting a
     * new one, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Vertical scroll of the info dialog. onSaveInstanceState captures it only while the dialog
     * shows, onPrepareDialog restores it with a posted scrollTo, and new info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Text for the info dialog sections. fillTrackInfo writes them for stream metadata, onCreate
     * restores them from the saved bundle, and onPrepareDialog hides each section whose value is
     * null or empty.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 shows; onPrepareDialog reads it to
     * start the fetch, and it is saved as GettingTrackInfo and cleared when the fetch ends or is
     * cancelled.
     */
    AudioItem pendingInfoItem;
    /**
     * The running info fetch; the progress dialog's cancel and onDestroy cancel it with
     * interruption.
     */
    InfoLoadTask infoLoadTask;
    /**
     * Gate both the context menu entries and their handlers for the ringtone, notification, alarm
     * and share actions.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share item.
     */
    private boolean shareMenuVisible = true;
    /**
     * Phase of the blinking current-time view, flipped on each blinker tick.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created with the activity on its main thread, so posted work, such as showTrackInfo's dialog
     * steps and the info error and reset tasks, runs there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int rotationIndex = -1;
    /**
     * Track to start, read from the AutoPlayTrack intent extra, -1 for none; refreshAdapter or
     * onServiceConnected consumes and resets it, whichever finds both playlist and service first.
     */
    private int autoPlayIndex = -1;
    /**
     * Entered after bindService from onStart or playTrack. It adopts the service's playlist when
     * that matches ours, or hands ours over when the service has none, then starts any pending
     * auto-play and redraws the mode indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // called when connection to service is established
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service object; the checks that follow allow
            // for it being null.
            playerService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // Reconnecting while this playlist sits paused in the service restarts the blinking
            // current-time view, as a Paused broadcast would.
            if (playerService != null && isPlaylistPlaying() && playerService.getState() == PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }
            if (playlist != null && playerService != null) {
                // The local name shadows the field; Audio424972.this.playlist is the activity's
                // own list.
                Playlist playlist = playerService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    // A non-empty service playlist that matches ours replaces the field, so the
                    // screen and service work on one object and the adapter shows the service's
                    // current index. A non-matching one is left alone and ours is not handed over.
                    if (Audio424972.this.playlist.matches(playlist)) {
                        Audio424972.this.playlist = playlist;
                        playerService.startIndex = 0;
                        playerService.setResumeOnStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    // A service with no playlist or an empty one receives ours, with startIndex
                    // reset and resume-on-start off as in playTrack.
                    playerService.setPlaylist(Audio424972.this.playlist);
                    playerService.startIndex = 0;
                    playerService.setResumeOnStart(false);
                }
                // An explicit AutoPlayTrack index takes priority over the pending flag; both are
                // cleared after one start so a later reconnect does not start the track again.
                if (autoPlayIndex >= 0) {
                    Audio424972.this.playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    Audio424972.this.playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators follow the stored preferences rather than the service's own modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // called when the connection to the service is lost (called only in case of abnormal disconnection)
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag changes; playerService keeps its last reference.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // called when connection to service is established
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            // The service is given its data file names before the load request, and syncCache then
            // reconciles the playlist rows with the cache records.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestLoad("Audio424972_cache.dat");
            syncCache();
        }

        // called when the connection to the service is lost (called only in case of abnormal disconnection)
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // lastCacheEntry is dropped with the connection, while cacheService keeps its
            // reference.
            cacheBound = false;
            lastCacheEntry = null;
        }
    };
    /**
     * Each tick flips the current-time view between visible and invisible, so a paused track's
     * time blinks; stopTitleBlink stops it and leaves the view visible.
     */
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    /**
     * Polls the service once a second and reposts itself only while the service reports playing,
     * so the loop ends by itself after a pause or stop; updatePlaybackUi is what starts it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (playerService != null && seekBar != null) {
                int position = playerService.getPosition();
                // -1 means the service has no position; the bar is still set to that value and the
                // text shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (playerService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Builds the share line. A title "Song" with artist "A" and year "2001" but no album gives
     * "Song (A, 2001)". The URL is appended after a space when the item is remote. With no title
     * the URL alone is used, and with neither the argument is empty.
     */
    private String describeNowPlaying(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                boolean artistValid = artist != null && artist.length() > 0;
                String album = item.album;
                boolean albumValid = album != null && album.length() > 0;
                String year = item.year;
                boolean yearValid = year != null && year.length() > 0;
                // Non-empty parts go inside one parenthesis in artist, album, year order, comma
                // separated: album "B" and year "2001" with no artist give "Song (B, 2001)", and a
                // year alone gives "Song (2001)".
                if (artistValid || albumValid || yearValid) {
                    String details = title + " (";
                    if (artistValid) {
                        details = details + artist;
                        if (albumValid) {
                            details = details + ", " + album;
                        }
                        if (yearValid) {
                            details = details + ", " + year;
                        }
                    } else if (albumValid) {
                        details = details + album;
                        if (yearValid) {
                            details = details + ", " + year;
                        }
                    } else if (yearValid) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // The title is non-empty at this point, so a remote item's text is the title, one
                // space, then the uri.
                if (item.isRemote()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else {
                // Without a title only the uri is used; with neither, text stays empty.
                String src = item.uri;
                if (src != null && src.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // The text, empty or not, is wrapped in the listening_to format string.
        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of the sound flow, after canWriteSettings. With storage write permission it sets
     * the sound at once; without it, it asks with type as the request code, and
     * onRequestPermissionsResult finishes using the stored pendingTrackPosition. The pair is
     * stored first because every later branch reads or clears it.
     */
    private void checkRingtonePermission(int type, int position) {
        pendingRequestCode = type;
        pendingTrackPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android reports that a rationale is due, the confirm dialog explains first; OK
            // requests the permission, while Cancel, any other button or dismissing the dialog
            // clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio424972.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                    }
                });
            } else {
                // No rationale is due, so the system prompt is shown directly.
                ActivityCompat.requestPermissions(Audio424972.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
            }
        } else {
            // Any type other than 1, 2 or 3 sets nothing, but the pair is still cleared below.
            if (type == 1)
                setRingtoneFor(position, RingtoneManager.TYPE_RINGTONE);
            else if (type == 2)
                setRingtoneFor(position, RingtoneManager.TYPE_NOTIFICATION);
            else if (type == 3)
                setRingtoneFor(position, RingtoneManager.TYPE_ALARM);
            pendingRequestCode = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * maxAgeMilliSecs limits how old a saved playlist may be. Callers pass one day
     * (DateUtils.DAY_IN_MILLIS) or 0. The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.example.btsidol.Audio424972.PlaylistManager.action.LOAD");
        intent.setClass(this, Audio424972_PlaylistManager.class);
        intent.putExtra("com.example.btsidol.PlaylistManager.extra.FILENAME", "Audio424972_playlist.json");
        intent.putExtra("com.example.btsidol.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        // Handled by Audio424972_PlaylistManager; PlaylistManagerReceiver adopts a loaded
        // playlist, and a PLAYLIST_NOT_LOADED reply makes it call expandPlaylist instead.
        startService(intent);
    }

    /**
     * Fills the info fields from a stream's metadata. Station statistics are built only when info
     * is non-null and not the ShoutcastInfo.empty() instance, compared by reference. Artist, album
     * and year are blanked, so onPrepareDialog hides those sections for this path.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        String status;
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty stream song title goes two line separators below the item title, giving
            // the item title, an empty line, then the song title.
            if (info.getSongTitle().length() > 0) {
                infoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            } else {
                infoTitle = item.title;
            }
            // A status other than 0 reads as online, and each statistic sits on its own line.
            status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            infoTitle = item.title;
            status = "";
        }
        infoShoutcast = status;

        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    /**
     * Called once new info is in the info fields: it opens scrolled to the top.
     */
    void refreshTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Ends the fetch in progress: no task to cancel and no item to restore.
     */
    void clearTrackInfoState() {
        infoLoadTask = null;
        pendingInfoItem = null;
    }

    /**
     * Takes fetched stream info and shows it. The dialog work is posted to handler so it runs on
     * the main thread: progress dialog 3 is removed, the fields filled, the scroll reset to the
     * top, and dialog 2 shown, which onPrepareDialog then fills from the fields.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoLoadTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                final public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the icon color; SHUFFLE keeps the current drawable and
     * tints it with the accent. Any other value resets icon and tint and returns before the shared
     * tint step.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both the screen's and the service's playlist, shuffling the service's
     * copy only when it is a separate object. The mode is stored as PLAYLIST_MODE with commit,
     * which writes synchronously, and the message is toasted only when non-empty, so menu callers
     * passing null stay silent.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (playerService != null) {
            servicePlaylist = playerService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // Don't shuffle the same playlist twice
            if (mode == ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.isSameInstance(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain repeat icon in the icon color, ONE_TRACK the repeat-one icon in the
     * accent, ALL_TRACKS the plain icon in the accent, so the icon tells one from all and the tint
     * tells on from off.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode through its setter, the screen's playlist through its field; the
     * stored REPEAT_MODE value is what getRepeatMode returns afterwards.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (playerService != null) {
            playerService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets up the contextMenu if required
     *
     * @param contextMenu The context menu
     * @param index       The index of the item selected
     */
    private void populateContextMenu(ContextMenu contextMenu, int index) {
        // Each entry's item id is the track index and its group id the action: 6 info, 1 ringtone,
        // 2 notification, 3 alarm, 4 share, which onContextItemSelected reads back. An invalid
        // index adds nothing, and a null item still gets the sound and share entries under a
        // generic header.
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching setRingtoneFor, which refuses
            // ringtones on devices without it.
            if (ringtoneAllowed && hasTelephony()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // Is the html file different from the last one that failed?
    private boolean isNewBadHtml(String webPage) {
        // A null page never counts as new; while lastBadHtml is null, any non-null page does.
        return webPage != null && !webPage.equals(lastBadHtml);
    }

    /**
     * False without a cache service or with an empty name; otherwise checks that the file exists
     * at the service's cache path. CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Hands newPlaylist to the service while keeping the service's current track selected. Callers
     * assign the field first, so the isSame test compares the service's playlist with newPlaylist
     * itself. If the service holds a different object that does not match newPlaylist, the method
     * returns and the service keeps its playlist; with no service playlist, newPlaylist is handed
     * over as is.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (playerService != null && newPlaylist != null) {
            Playlist current = playerService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.isSame(playlist)) {
                    if (!current.matches(newPlaylist)) {
                        return;
                    }
                    // Keep the track the service is playing selected in the new playlist
                    int index = current.getCurrentIndex();
                    // The service playlist's own index is kept when it points at the service's
                    // current item; otherwise that item is looked up in newPlaylist with indexOf
                    // and then by uri with indexOfUrl, and -1 leaves newPlaylist's index
                    // unchanged.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), playerService.getCurrentItem())) {
                        AudioItem item = playerService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // newPlaylist takes over the service's playback state, which savePlaylistState
                // later writes as playerState.
                newPlaylist.playerState = playerService.getState();
            }
            playerService.setPlaylist(newPlaylist);
            playerService.startIndex = 0;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; cancelListener
     * covers dismissal without a button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private void updatePlayPauseButtons(boolean show) {
        // Hide the play button and show the pause button, or show the play button and hide the pause button
        show = show && isPlaylistPlaying();

        // Update Play button
        if (playButton == null)
            playButton = findViewById(R.id.play);
        // Both button views are looked up once and then cached in their fields.
        if (playButton != null) {
            if (show)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        // Update Pause button
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (show)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Shows a Toast with the given text.
     *
     * @param text Text to show
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * First step of the sound flow, used when the app may not change system settings, which
     * canWriteSettings only reports on Android M and later. After confirmation it opens the system
     * write-settings screen for this package with request code 50, and onActivityResult continues
     * with checkRingtonePermission; declining or cancelling clears the pending pair.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingRequestCode = type;
        pendingTrackPosition = position;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.cyvodor.btsidol"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        });
    }

    /**
     * A swatch of -1 means deriving the accent from the toolbar theme; if that theme attribute
     * does not resolve, accentColor keeps its earlier value. iconColor is the theme's secondary
     * color for that accent, or the accent itself without a theme. The accent tints play, pause,
     * previous, next, the title and both times, while iconColor tints shuffle and repeat.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            // Determine the accent color
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                swatchColor = ThemeUtils.getToolbarColor(ThemeUtils.getThemedContext(this, themeId));
                accentColor = swatchColor;
            }
        } else {
            accentColor = swatchColor;
        }

        iconColor = accentColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
        }

        ImageView view = findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(accentColor);
        }

        TextView time = findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(accentColor);
        }

        view = findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        time = findViewById(R.id.time_total);
        if (time != null) {
            time.setTextColor(accentColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, an item at position, not a live
     * stream, and telephony when the type is a ringtone; each failure shows a long toast naming
     * the problem. Otherwise SetRingtoneService gets the item, the playlist folder and the
     * RingtoneManager type, and its replies arrive at SetRingtoneReceiver.
     */
    private void setRingtoneFor(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        String typeStr = getRingtoneTypeName(type);
                        String limitStr = getString(R.string.unable_to_set_live_stream, typeStr);
                        Toast toast = Toast.makeText(this, limitStr, Toast.LENGTH_LONG);
                        toast.show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        // Set the ringtone
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.example.btsidol.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.example.btsidol.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.example.btsidol.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            String typeStr = getRingtoneTypeName(type);
            String limitStr = getString(R.string.unable_to_set_no_external_storage, typeStr);
            Toast toast = Toast.makeText(this, limitStr, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Runs a cache pass over the playlist, so the rows show each track's cache state.
     */
    private void syncCache() {
        if (cacheSyncTask != null) {
            // cancel(true) makes the old pass stop at its next isCancelled check, and a cancelled
            // task does not run onPostExecute.
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // activity must be set before execute, since doInBackground reads the playlist and both
        // services through it.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Sets the text for the current time in the user interface.
     *
     * @param text Text to display
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The current index is saved before the item is fetched. The play intent is sent only when the
     * adapter has an item at this position and playerService is set.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            // Save this track as the current track
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = adapter.getItem(position);
        if (item != null && playerService != null) {
            // The service gets this screen's playlist before the play intent, which carries
            // position as TRACK_INDEX.
            playerService.setPlaylist(playlist);
            playerService.startIndex = 0;
            playerService.setResumeOnStart(false);

            Intent intent = new Intent(playerService.getPlayAction());
            intent.setClass(this, playerService.getClass());
            intent.putExtra("com.example.btsidol.extra.TRACK_INDEX", position);
            startService(intent);

            // Dropping the cached title view makes the next setTrackTitle look it up again.
            titleView = null;

            // Not yet bound: binding with the same intent lets onServiceConnected refresh the UI
            // later; when already bound, the UI is refreshed now.
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private static String getEventName() {
        // Builds the lowercase event name "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for the toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }

        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Sets the text for the title in the user interface.
     *
     * @param text Text to display
     */
    private void setTrackTitle(String text) {
        // Remember this title and display it when the interface resumes
        currentTrackTitle = text;

        if (titleView == null)
            titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Parks a playlist built with the current modes but no resources as the manager's current
     * playlist, then asks the manager to expand it from the four track resource arrays and save it
     * to the JSON file. The result arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING,
     * and either one stops the spinner started here.
     */
    private void expandPlaylist() {
        // Fire off a job to expand the playlist data
        Intent intent = new Intent("com.example.btsidol.Audio424972.PlaylistManager.action.EXPAND");
        intent.setClass(getApplicationContext(), Audio424972_PlaylistManager.class);

        // Build the playlist
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistKey = "Audio424972/playlist_846651_702461_424972";

        builder.expansionMode = ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();

        Audio424972_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.example.btsidol.PlaylistManager.extra.FILES_RES_ID", R.array.Audio424972_track_files);
        intent.putExtra("com.example.btsidol.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio424972_track_titles);
        intent.putExtra("com.example.btsidol.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio424972_track_descriptions);
        intent.putExtra("com.example.btsidol.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio424972_track_types);
        intent.putExtra("com.example.btsidol.PlaylistManager.extra.FILENAME", "Audio424972_playlist.json");
        intent.putExtra("com.example.btsidol.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and otherwise hands it the current playlist, starts a
     * cache pass and scrolls to the saved listIndex. Auto-play runs only once both playlist and
     * service exist; otherwise autoPlayIndex and autoPlayPending are kept for onServiceConnected.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            // Init the adapter
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio424972));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        syncCache();

        // getPreferences(MODE_PRIVATE) is this activity's private preferences file. It holds listIndex and
        // the track state, while getPrefs holds the shuffle and repeat modes.
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int scrollTo = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null)
                this.layoutManager.scrollToPosition(scrollTo);
        }

        if (playlist != null && playerService != null) {
            if (autoPlayIndex >= 0) {
                boolean samePlaylist = playlist.matches(playerService.getPlaylist());
                // Autoplay starts only if the service is stopped, or if it is paused on a different
                // playlist. A service paused on this same playlist is not restarted.
                if (playerService.isStopped() || (playerService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayIndex);
                }
                // The index is consumed even when playback was not started, so it applies only
                // once.
                autoPlayIndex = -1;
            } else {
                // With no index and no pending flag there is nothing to start; autoPlayPending is
                // cleared below only after a start attempt.
                if (!autoPlayPending)
                    return;
                boolean samePlaylist = playlist.matches(playerService.getPlaylist());
                if (playerService.isStopped() || (playerService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.example.btsidol.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored REPEAT_MODE name is parsed with valueOf, so it must be a constant name as
     * setRepeatMode writes it. valueOf does not return null, so the playlist, service and OFF
     * fallbacks apply only when getSharedPreferences returns null.
     */
    private RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        RepeatMode mode = null;
        if (prefs != null) {
            String repeatModeText = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(repeatModeText);
        }
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (playerService != null)
                mode = playerService.getRepeatMode();
            else
                mode = RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        ShuffleMode mode = null;
        if (prefs != null) {
            String shuffleModeText = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(shuffleModeText);
        }
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (playerService != null)
                mode = playerService.getShuffleMode();
            else
                mode = ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * RecyclerView.NO_POSITION (-1) is stored as 0. The values go to getPreferences(MODE_PRIVATE), which
     * refreshAdapter reads back as listIndex.
     */
    private void savePlaylistState() {
        if (layoutManager == null)
            return;

        int firstCompletelyVisiblePosition = 0;
        int fcvPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (fcvPosition != RecyclerView.NO_POSITION)
            firstCompletelyVisiblePosition = fcvPosition;

        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putInt("listIndex", firstCompletelyVisiblePosition);
                // Track state is written only with a playlist, while listIndex is written either
                // way.
                if (playlist != null) {
                    prefsEditor.putString("playerState", playlist.playerState.name());
                    prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                prefsEditor.commit();
            }
        }
    }

    /**
     * True whenever the service's playlist matches this one, whether it is playing, paused or
     * stopped; UI updates and the service receiver are gated on it.
     */
    private boolean isPlaylistPlaying() {
        return (playerService != null && playlist != null && playlist.matches(playerService.getPlaylist()));
    }

    /**
     * Before Android M there is no such check here, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as telephony; PHONE_TYPE_NONE, as on devices without a
     * phone radio, does not.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With a menu item, its action view becomes the refresh_progress layout; without one,
     * refreshSpinning is set so onCreateOptionsMenu starts it once the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshSpinning = false;
        } else {
            // Remember the need to spin
            refreshSpinning = true;
        }
    }

    /**
     * Clears the flag as well, so onCreateOptionsMenu does not restart a spinner that was stopped.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshSpinning = false;
    }

    /**
     * Looks up the seek bar each time because onStop drops it. Without a service, or when the
     * service holds another playlist, it resets to the idle state; otherwise it enables seeking,
     * fills duration, position, times and title from a prepared service, starts progressRunnable
     * while playing, and installs the seek listener again.
     */
    private void updatePlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (playerService == null || !isPlaylistPlaying()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();

            // Update the adapter
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();

            return;
        }

        seekBar.setEnabled(true);

        if (playerService.isPrepared()) {
            seekBar.setMax(playerService.getDuration());
            // The service's now-playing text replaces the title only when no title view is cached,
            // no title is remembered, or the no_track placeholder shows.
            if (titleView == null || currentTrackTitle == null || currentTrackTitle.equals(getString(R.string.no_track))) {
                setTrackTitle(playerService.getNowPlayingText());
            }

            int position = playerService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            int duration = playerService.getDuration();
            if (duration != -1) {
                setTotalTimeText(TimeFormatter.format(duration));
            } else {
                setTotalTimeText("0:00");
            }

            if (playerService.isPlaying()) {
                // Begin updating the seekbar progress
                seekBar.postDelayed(progressRunnable, 1000);
            }
        } else {
            // A service that is not prepared only resets the bar; times and title stay as they
            // were.
            seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Updates from progressRunnable and the receiver arrive with fromUser false, so
                // they do not seek the service back to the value just read.
                if (!fromUser || playerService == null)
                    return;

                // Is it the current playlist?
                if (isPlaylistPlaying()) {
                    // Seek to the supplied progress
                    playerService.seekTo(progress);
                }

                // Set the current time
                setCurrentTimeText(TimeFormatter.format(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // updatePlayPauseButtons further requires this playlist to be in the service before the
        // pause button is shown.
        updatePlayPauseButtons(playerService.isPlaying());
    }

    /**
     * The playlist travels through the manager's static slot, since this intent carries only the
     * file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.example.btsidol.Audio424972.PlaylistManager.action.SAVE");
        intent.setClass(this, Audio424972_PlaylistManager.class);
        intent.putExtra("com.example.btsidol.PlaylistManager.extra.FILENAME", "Audio424972_playlist.json");

        Audio424972_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Does nothing until the current-time view has been looked up.
     */
    void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;

        // Play the selected track
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        populateContextMenu(contextMenu, index);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio424972_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen
        if (requestCode == 50) {
            // Request 50 comes from requestWriteSettingsPermission. If the permission is now
            // granted and a choice is still pending, the storage step follows; if it is still
            // refused, the choice is dropped.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackPosition != -1)
                    checkRingtonePermission(pendingRequestCode, pendingTrackPosition);
            } else {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id. Previous and next go to the service when it holds
     * this playlist; otherwise they only move this playlist's selection and redraw the rows.
     * Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS
     * and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play) {
            if (playerService != null) {
                // Set the playlist
                playerService.setPlaylist(playlist);
                playerService.startIndex = 0;

                // Start the player service
                Intent intent = new Intent(playerService.getPlayAction());
                intent.setClass(this, playerService.getClass());
                // Play starts at the playlist's current index, or 0 without a playlist, and does
                // nothing while no service is bound.
                int trackIndex = 0;
                if (playlist != null)
                    trackIndex = playlist.getCurrentIndex();
                intent.putExtra("com.example.btsidol.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.example.btsidol.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (playerService != null) {
                Intent intent = new Intent(playerService.getPauseAction());
                intent.setClass(this, playerService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (playerService != null) {
                Intent intent = new Intent(playerService.getStopAction());
                intent.setClass(this, playerService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(playerService.getPreviousAction());
                intent.setClass(this, playerService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(playerService.getNextAction());
                intent.setClass(this, playerService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            String message;
            ShuffleMode mode = getShuffleMode();
            if (mode == ShuffleMode.SEQUENTIAL) {
                mode = ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            } else {
                mode = ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }
            setShuffleMode(mode, message);
        } else if (id == R.id.indicator_repeat) {
            String message;
            RepeatMode mode = getRepeatMode();
            // For example a stored ONE_TRACK moves to ALL_TRACKS with the repeating_all_songs
            // toast.
            switch (mode) {
                case OFF:
                    mode = RepeatMode.ONE_TRACK;
                    message = getString(R.string.repeating_current_song);
                    setRepeatMode(mode, message);
                    break;
                case ONE_TRACK:
                    mode = RepeatMode.ALL_TRACKS;
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(mode, message);
                    break;
                case ALL_TRACKS:
                    mode = RepeatMode.OFF;
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(mode, message);
                    break;
            }
        }
    }

    /**
     * The item id is the track index and the group id the action, as populateContextMenu assigns
     * them for groups 1 to 6; groups 11 to 19 cover download, cancel, play, pause, stop, rewind
     * and delete, and unknown groups go to the parent.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            // Nothing selected?
            return super.onContextItemSelected(item);
        }

        Intent intent;
        int groupId = item.getGroupId();
        switch (groupId) {
            case 6:
                // Shows the track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.source.isLiveStream();
                        // The fetch itself starts in onPrepareDialog for dialog 3, which reads
                        // pendingInfoItem, so it is set before showDialog.
                        pendingInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 1:
                // Sets the selected item as the ringtone
                if (ringtoneAllowed) {
                    // Write-settings comes first, then the storage permission; both steps keep the
                    // type and index in the pending pair.
                    if (canWriteSettings()) {
                        checkRingtonePermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                // Sets the selected item as the notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        checkRingtonePermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                // Sets the selected item as the alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        checkRingtonePermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            case 4:
                // Share action
                if (shareAllowed) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String nowPlaying = describeNowPlaying(audioItem);
                            // A describeNowPlaying result of length 0 falls back to the share
                            // name.
                            if (nowPlaying.length() == 0)
                                nowPlaying = getString(R.string.listening_to, ShareHelper.getShareName(this, shareId));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    // Without an item nothing is started and the selection still counts as
                    // handled.
                    if (intent != null)
                        startActivity(intent);
                    else
                        return true;
                }
                break;
            case 11:
                // Caches the audio file to the device and plays it when ready
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                        // Separate request codes keep the play and load PendingIntents distinct,
                        // since PendingIntents that differ only in extras are treated as the same
                        // one.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        // The play intent targets AudioService with the track index, player type
                        // 0, the playlist id, the manager's action prefix, the title when present,
                        // and a PendingIntent that starts the manager's load of the JSON file.
                        Intent playIntent = new Intent("com.example.btsidol.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.example.btsidol.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.example.btsidol.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.example.btsidol.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.example.btsidol.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio424972_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.example.btsidol.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio424972_PlaylistManager.createLoadIntent(this, "Audio424972_playlist.json");
                        playIntent.putExtra("com.example.btsidol.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound the download is queued directly;
                            // otherwise a DOWNLOAD intent starts the service with the same
                            // autoplay PendingIntent.
                            if (cacheService != null) {
                                // Add the item to the download queue, and reference the callback so we can autoplay
                                cacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                // Start the cache service, which will autoplay through the callback
                                intent = new Intent("com.example.btsidol.AudioCache.action.DOWNLOAD");
                                intent.setClass(getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.example.btsidol.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.example.btsidol.extra.AUTOPLAY", true);
                                intent.putExtra("com.example.btsidol.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                            toast.show();
                            return true;
                        }
                    }
                }
                break;
            case 12:
                // Caches the audio file to the device
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Group 12 downloads without autoplay; live streams and items that are not
                    // cacheable are skipped silently.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.uri);
                        } else {
                            intent = new Intent("com.example.btsidol.AudioCache.action.DOWNLOAD");
                            intent.setClass(getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.example.btsidol.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.example.btsidol.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancels an audio file currently being cached
                if (playlist != null && cacheService != null) {
                    // Cancelling needs a bound cache service; while unbound nothing happens.
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // Plays the selected audio item
                playTrack(trackIndex);

                getEventName();
                getActivityTitleForAnalytics();

                break;
            case 16:
                // Pauses the selected audio item
                if (playerService != null && playlist != null) {
                    // Pause and stop act only when this playlist is in the service and trackIndex
                    // is its current track.
                    if (playlist.matches(playerService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        playerService.startIndex = 0;
                        playerService.setResumeOnStart(false);

                        // Pause it
                        intent = new Intent(playerService.getPauseAction());
                        intent.setClass(this, playerService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                // Stops the selected audio item
                if (playerService != null && playlist != null) {
                    if (playlist.matches(playerService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        playerService.startIndex = 0;
                        playerService.setResumeOnStart(false);

                        intent = new Intent(playerService.getStopAction());
                        intent.setClass(this, playerService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                // Seeks the selected audio to the start
                if (playerService != null && playlist != null) {
                    boolean changed = false;
                    // Rewind seeks the player only for this playlist's current track, but resets
                    // the stored cache progress for any track when the cache service is bound.
                    if (playlist.matches(playerService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        // Seek player to start
                        playerService.startIndex = 0;
                        playerService.setResumeOnStart(false);
                        playerService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getFileName(trackIndex), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getFileName(trackIndex), 0);
                        changed = true;
                    }

                    // Update the adapter
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                // Deletes the selected audio item from the device
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Deletion goes through the bound service, or through a DELETE intent that
                        // starts it.
                        if (cacheService != null) {
                            cacheService.deleteFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.example.btsidol.AudioCache.action.DELETE");
                            intent.setClass(getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.example.btsidol.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // We have handled it
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: the controls stub is inflated before the buttons are looked up, and
        // the recycler and layout manager exist before any refreshAdapter call. Saved state is
        // restored before the playlist decision, since trackInfoActive and showingTrackInfo choose
        // the load age.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio424972_activity_title);

        // Inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated layout keep its own id instead of taking the stub's.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                // Hide it
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // updatePlaybackUi and the receivers call recyclerView.getAdapter() without a null check,
        // so the layout must provide this view.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (shareId == -1) {
            shareId = ShareHelper.getShareId(this);
        }

        // Get the ids
        String currentPlaylistId = getClass().getName();

        // Whether track info is shown or being fetched
        boolean trackInfoActive;
        // Keys mirror onSaveInstanceState; a pending fetch item also counts as active track info.
        if (savedInstanceState != null) {
            // Restore the saved instance
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                trackInfoActive = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            currentTrackTitle = savedInstanceState.getString("StatusText");
            if (currentTrackTitle != null) {
                setTrackTitle(currentTrackTitle);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }

        // Auto-play at a particular index?
        Intent intent = this.getIntent();
        if (intent != null) {
            // A missing extra gives -1, meaning no auto-play.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Does the playlist require loading/expanding? If not,
        // just build it from its resources
        if (!Audio424972_PlaylistManager.isLoadingOrExpanding(this)) {
            // The track types and files decide whether the manager must expand them.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio424972_track_types,
                    R.array.Audio424972_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // Accept a day-old playlist unless track info is being shown or fetched
                loadPlaylist(!showingTrackInfo && !trackInfoActive ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A fixed playlist is built straight from the four resource arrays with the stored
                // modes and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistKey = "Audio424972/playlist_846651_702461_424972";

                builder = builder.withResources(this,
                        R.array.Audio424972_track_files,
                        R.array.Audio424972_track_titles,
                        R.array.Audio424972_track_descriptions,
                        R.array.Audio424972_track_types);

                builder.expansionMode = ExpansionMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.playlistId = currentPlaylistId;

                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // We expect the "Load/Expand" to capture the playlist
            if (savedInstanceState == null) {
                // Only a fresh start recomputes the flags; a restored instance keeps the saved
                // values.
                needRefresh = Playlist.isExpandable(this, R.array.Audio424972_track_types,
                        R.array.Audio424972_track_files);
                playlistExpandable = needRefresh;
            }

            // Remember if we need to display refresh as a spinner
            if (Audio424972_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad is loaded here and again in onDelayedAdLoad.
        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotationIndex = display.getRotation();
        }

        // -1 takes colors from the toolbar theme until onToolbarSwatchReady supplies a swatch.
        applyThemeColors(-1);
    }

    /**
     * Id 2 is the track info dialog and id 3 the indeterminate progress shown while info loads. OK
     * and cancel on dialog 2 both clear showingTrackInfo; cancelling dialog 3 stops a running
     * fetch, and with no task running it leaves pendingInfoItem set.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                // Track info dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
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
            case 3:
                // Progress dialog while the track info is fetched
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the info task and remove the dialog
                        if (infoLoadTask != null) {
                            infoLoadTask.cancel(true);
                            infoLoadTask = null;
                            pendingInfoItem = null;
                            // removeDialog discards the managed instance, so the next
                            // showDialog(3) builds a new one.
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the toolbar with its icon; with shareMenuVisible false it is
        // removed.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        // The refresh item stays only when needRefresh is set, and a spin requested before the
        // menu existed starts now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    @Override
    protected void onDestroy() {
        // A running fetch is cancelled with interruption and the service reference is dropped.
        if (infoLoadTask != null) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }
        pendingInfoItem = null;

        playerService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // message stays null, so mode changes from the menu show no toast. Shuffle items leave
        // handled false, so the parent also sees them and its result is returned; repeat items
        // need a playlist and otherwise fall through to the parent.
        String message = null;
        ShuffleMode shuffleMode;
        RepeatMode repeatMode;
        int id = item.getItemId();
        switch (id) {
            case R.id.goto_current_track:
                // Shows the no_current_track toast whatever the playback state.
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                break;
            case R.id.refresh:
                // The scroll position is saved before the expansion replaces the playlist.
                savePlaylistState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, message);
                } else
                    handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, message);
                } else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, message);
                } else
                    handled = false;
                break;
            case R.id.share:
                String nowPlaying = "";
                // A prepared service supplies its now-playing text, skipped when it equals the
                // no_track placeholder, and a remote item's uri is appended after a space; without
                // a prepared service, the playlist's current item is described instead.
                if (playerService != null && playerService.isPrepared()) {
                    String title = playerService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            nowPlaying = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem audioItem = playerService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlaying = describeNowPlaying(audioItem);
                }
                // Empty text falls back to the share name.
                if (nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to, ShareHelper.getShareName(this, shareId));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, message);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, message);
                handled = false;
                break;
            case R.id.stop:
                // Stop any playing music
                if (playerService != null) {
                    Intent stopIntent = new Intent(playerService.getStopAction());
                    stopIntent.setClass(this, playerService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                handled = false;
                break;
        }

        // If not handled, let the parent take a look
        if (!handled)
            if (super.onOptionsItemSelected(item))
                return true;
            else
                return false;

        return true;
    }

    @Override
    protected void onPause() {
        // Saving here keeps the scroll position and track state for refreshAdapter when the screen
        // returns.
        super.onPause();

        // Save our state
        savePlaylistState();

        resumeFromRetain = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Call the super class
        super.onPrepareDialog(id, dialog);

        // For id 2 each section's heading, rule and text are shown only when its field is
        // non-empty, and a missing title shows track_has_no_title.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = trackInfoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);

                    if (artistView != null) {
                        artistView.setText(infoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistView != null)
                        artistView.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = trackInfoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumView != null) {
                        albumView.setText(infoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumView != null)
                        albumView.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = trackInfoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearView != null) {
                        yearView.setText(infoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearView != null)
                        yearView.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastView != null) {
                        shoutcastView.setText(infoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastView != null)
                        shoutcastView.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);

                    if (descriptionView != null) {
                        descriptionView.setText(infoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog lays out the
                        // description, when the saved offset can be reached.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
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
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionView != null)
                        descriptionView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // If no item is pending, for example after the fetch was cancelled, the progress
            // dialog is removed and the error is shown. This is posted rather than done here
            // because the dialog is still being prepared.
            final AudioItem audioItem = pendingInfoItem;
            if (audioItem != null) {
                // Streams fetch station info over the network with StreamInfoTask; other items
                // read their tags from an asset descriptor or through CacheInfoTask by uri.
                if (audioItem.source.isLiveStream()) {
                    // Only query the stream if this page did not fail last time
                    if (isNewBadHtml(audioItem.uri)) {
                        pendingInfoItem = audioItem;

                        StreamInfoTask streamTask = new StreamInfoTask(new Audio424972_AudioItemListener(this, audioItem));
                        infoLoadTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                    } else {
                        // Do the best we can here. Use the existing metadata
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                } else {
                    pendingInfoItem = audioItem;

                    // The file's tags fill title, artist, album and year, with the item's
                    // description, and no station info.
                    final TrackInfoCallback fileCallback = new Audio424972_TrackInfoReadyListener(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(fileCallback);
                        infoLoadTask = task;
                        try {
                            String src = audioItem.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            boolean customAssetFolder = assetFolder != null && !assetFolder.equals("");
                            String srcFilename = src;
                            // A playlist folder prefixes the asset path: folder "music" and uri
                            // "a.mp3" open "music/a.mp3".
                            if (customAssetFolder)
                                srcFilename = assetFolder + "/" + src;

                            // If the asset cannot be opened, the fetch is abandoned, but the info
                            // dialog still opens with just the item title and description.
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(srcFilename);
                            task.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        } catch (IOException e) {
                            e.printStackTrace();

                            infoLoadTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio424972_AudioItemResetTask(Audio424972.this, audioItem));
                            }
                        }
                    } else {
                        CacheInfoTask task = new CacheInfoTask(fileCallback);
                        infoLoadTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Audio424972_TrackInfoErrorTask(Audio424972.this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio item matching the stored modes: any shuffle mode other than SEQUENTIAL
        // checks shuffle_mode_on, and repeat defaults to repeat_mode_off.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                int itemId = R.id.shuffle_mode_on;
                if (shuffleMode == ShuffleMode.SEQUENTIAL)
                    itemId = R.id.shuffle_mode_off;
                MenuItem item = shuffleMenu.findItem(itemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = repeatMenu.findItem(itemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1 to 3 come from checkRingtonePermission. The track position is read from
        // pendingTrackPosition, which must still hold the value stored before the request.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pair is cleared after every result, including codes handed to the parent.
        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed: an EXPANDED status re-expands from resources, a
        // SAVED one reloads the file within a day's age, and other statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio424972_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        resumeFromRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // First call parent
        super.onSaveInstanceState(bundle);

        // Store the item whose info is being fetched, if any
        if (pendingInfoItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingInfoItem);

        // The key LastBad7Html must match the one onCreate reads.
        bundle.putString("LastBad7Html", lastBadHtml);

        // Store whether we are showing the track info
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken only while the dialog shows; otherwise the key is absent and
        // onCreate reads 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollContent = trackInfoView.findViewById(R.id.scrollview);
                if (scrollContent != null) {
                    trackInfoScrollY = scrollContent.getScrollY();
                    bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        // Store the track info being displayed
        bundle.putString("TrackInfoTitle", infoTitle);
        bundle.putString("TrackInfoAlbum", infoAlbum);
        bundle.putString("TrackInfoArtist", infoArtist);
        bundle.putString("TrackInfoYear", infoYear);
        bundle.putString("TrackInfoShoutcast", infoShoutcast);
        bundle.putString("TrackInfoDescription", infoDescription);

        // Remember the need to spin
        bundle.putBoolean("StartProgressWhenActionReady", refreshSpinning);

        // Remember the need to refresh
        bundle.putBoolean("NeedRefreshAction", needRefresh);

        // Remember the Playlist is expandable
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Remember the status text so we can restore the view should the activity be destroyed
        bundle.putString("StatusText", currentTrackTitle);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The player binding uses the START action with player type 0; serviceBindPending blocks a
        // second bind until onStop.
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent intent = new Intent("com.example.btsidol.audio.action.START");
            intent.setClass(this, AudioService.class);
            intent.putExtra("com.example.btsidol.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Connect the audio cache service if it's not bound yet
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Make sure we register the broadcast receivers
        if (audioReceiver == null) {
            // Receivers are registered on the LocalBroadcastManager, so only broadcasts sent
            // through it within this process arrive.
            IntentFilter intentFilter = new IntentFilter("com.example.btsidol.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.example.btsidol.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.example.btsidol.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.example.btsidol.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.example.btsidol.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.btsidol.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.example.btsidol.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.btsidol.Audio424972.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.example.btsidol.Audio424972.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.example.btsidol.Audio424972.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.example.btsidol.Audio424972.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.example.btsidol.Audio424972.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Update the playback UI to reflect the playback status
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Do we need to save anything?
        if (playlistExpandable && !Audio424972_PlaylistManager.isSavingOrExpanding(this)) {
            // Saving is skipped while the manager is already saving or expanding.
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even when the connection has not come up yet, since bindService was already
        // called.
        if (serviceBound || serviceBindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindPending = false;
        }

        // Disconnect from audio cache service
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Destroy some UI references
        titleView = null;
        seekBar = null;

        // Also clears refreshSpinning, so a stopped screen does not carry a spin request forward.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentSwatch) {
        // Update the music controls color to use the swatch
        if (swatchColor != -1) {
            // Remember the color
            toolbarColor = swatchColor;

            // The controls bar takes the swatch as background; accentSwatch, -1 included, goes to
            // applyThemeColors, where -1 falls back to the theme.
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(accentSwatch);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * onReceive does nothing.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        // called when we receive a message from the service
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to AudioService broadcasts only while the service holds this playlist, so playback of
     * another list leaves this screen unchanged.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        // called when we receive a message from the service
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Make sure this playlist is really playing, or ignore the event
            if (!isPlaylistPlaying())
                return;

            if ("com.example.btsidol.broadcast.STATE_CHANGED".equals(action)) {
                // Retrieve the player state
                String playerStateText = intent.getStringExtra("com.example.btsidol.extra.STATE");
                intent.getIntExtra("com.example.btsidol.extra.PLAYER_TYPE", 0);

                // The state extra is parsed with valueOf, so it must be a PlaybackState name.
                PlaybackState playerState = PlaybackState.valueOf(playerStateText);
                switch (playerState) {
                    case Preparing:
                        if (playerService != null) {
                            setTrackTitle(playerService.getNowPlayingText());
                        }
                        // Preparing shows the pause button and resets the bar and time before the
                        // new track loads.
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // Stopped clears a real title to empty but leaves the no_track placeholder
                        // in place.
                        if (currentTrackTitle != null && !currentTrackTitle.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                    }
                    break;
                    case Paused:
                        // Paused shows the play button and starts the blinking time view.
                        updatePlayPauseButtons(false);

                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                }

                // Rows are redrawn after each state change so they reflect the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.example.btsidol.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 and is applied only once the seek bar has been
                    // looked up.
                    int position = intent.getIntExtra("com.example.btsidol.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.example.btsidol.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.example.btsidol.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; while stopped with a real title showing, the text is
                // blanked instead.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else {
                    // Are we stopped?
                    if (playerService != null && playerService.getState() == PlaybackState.Stopped) {
                        // Do we have a title other than the default?
                        if (currentTrackTitle != null && !currentTrackTitle.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.example.btsidol.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.example.btsidol.broadcast.ERROR".equals(action)) {
                // An ERROR broadcast shows its message in the title line; a missing message
                // changes nothing.
                String error = intent.getStringExtra("com.example.btsidol.extra.ERROR_MESSAGE");
                if (error != null)
                    setTrackTitle(error);
            }
        }
    }

    /**
     * Reconciles each playlist track's cache record on a background thread and redraws the rows
     * when anything changed. Downloaded tracks are pinned when caching is enabled and their file
     * exists, and unpinned or reset to NONE otherwise. With a service it also starts queued
     * auto-downloads, moves PLAYING or STREAMING records of other tracks to STOPPED, and marks the
     * service's current track STREAMING, PLAYING or PAUSED.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio424972 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Without both a playlist and a cache service nothing is reconciled and the result is
            // false.
            boolean cleanup = activity.playlist != null && activity.cacheService != null;
            boolean changed = false;
            if (cleanup) {
                boolean isEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownload();

                if (activity.playerService != null) {
                    boolean isSamePlaylist = activity.playlist.matches(activity.playerService.getPlaylist());
                    AudioItem currentItem;
                    // trackPlaying only counts together with isSamePlaylist, so the
                    // AudioItem.empty() placeholder used for another playlist never marks a track.
                    if (isSamePlaylist)
                        currentItem = activity.playerService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();
                    int size = activity.playlist.size();
                    // The loop stops early once cancellation is requested.
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String trackUrl = audioItem.uri;
                            boolean trackPlaying = audioItem.matches(currentItem);

                            if (activity.cacheService.isDownloaded(trackUrl)) {
                                CacheItem cacheItem = activity.cacheService.getItem(trackUrl);
                                // A pinned record loses its pin when caching is off or the file is
                                // gone; an unpinned DOWNLOADED record is pinned when the file is
                                // there and reset to NONE otherwise.
                                if (cacheItem.pinned) {
                                    if (!(isEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        // The cached file is gone
                                        activity.cacheService.setPinned(trackUrl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (isEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.cacheService.setPinned(trackUrl, true);
                                    else
                                        activity.cacheService.setStatus(trackUrl, CacheState.NONE);
                                    changed = true;
                                }

                                // Kick off auto-downloads on queued items
                                CacheState cacheState = cacheItem.state;
                                // Only cacheable, non-live QUEUED items are started, and only with
                                // auto-download on.
                                if (autoDownload && cacheState == CacheState.QUEUED) {
                                    // Is it downloadable?
                                    if (audioItem.isCacheable() && !audioItem.source.isLiveStream())
                                        activity.cacheService.startDownload(audioItem.uri);
                                } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
                                        && (!isSamePlaylist || !trackPlaying)) {
                                    // Only the current track may be in a playing state
                                    activity.cacheService.setStatus(trackUrl, CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Set the status of the currently playing track (stream/play/pause)
                            if (isSamePlaylist && trackPlaying) {
                                if (activity.playerService.isPlaying()) {
                                    // Is it a stream?
                                    if (activity.playerService.isStreaming()) {
                                        activity.cacheService.setStatus(trackUrl, CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(trackUrl, CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.playerService.isPaused()) {
                                    activity.cacheService.setStatus(trackUrl, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the pin rules run; continue skips records that need
                    // no change, so they do not set changed.
                    int size = activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String trackUrl = audioItem.uri;
                            if (activity.cacheService.isDownloaded(trackUrl)) {
                                CacheItem cacheItem = activity.cacheService.getItem(trackUrl);
                                if (cacheItem.pinned) {
                                    if (isEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setPinned(trackUrl, false);
                                } else {
                                    if (cacheItem.state != CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.cacheService.setPinned(trackUrl, true);
                                    else
                                        activity.cacheService.setStatus(trackUrl, CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled pass or one with no changes leaves the rows alone.
            if (!isCancelled() && changed.booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Both branches do nothing.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.btsidol.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.example.btsidol.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Turns manager results into screen updates: a loaded or expanded playlist becomes the field
     * with the stored modes, goes to the service, and refreshes rows and indicators.
     * PLAYLIST_NOT_LOADED falls back to expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        // called when we receive a message from the manager
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.btsidol.Audio424972.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the new playlist to the service only if it has none or already holds this one
                boolean bindRequired = !(playerService == null || playerService.getPlaylist() != null
                        && !playerService.getPlaylist().matches(playlist));

                // Extract the two current player values
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio424972_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Store the modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Update the audio view
                    refreshAdapter();

                    // Update the shuffle and repeat indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is written back through savePlaylist.
                    savePlaylist();

                    if (bindRequired) {
                        playerService.setPlaylist(playlist);
                        playerService.startIndex = 0;
                    }

                    // Update the playback UI
                    updatePlaybackUi();

                    // A paused service on this playlist restarts the blinking time view.
                    if (playerService != null && isPlaylistPlaying()) {
                        if (playerService.getState() == PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.example.btsidol.Audio424972.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that produced no playlist falls back to expanding from resources.
                expandPlaylist();
            } else if ("com.example.btsidol.Audio424972.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean bindRequired = !(playerService == null || playerService.getPlaylist() != null
                        && !playerService.getPlaylist().matches(playlist));

                // Extract the two current player values
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio424972_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Store the modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Update the adapter
                    refreshAdapter();

                    // Update the shuffle and repeat indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (bindRequired) {
                        playerService.setPlaylist(playlist);
                        playerService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager had no playlist to hand over.
                stopRefreshAnimation();
            } else if ("com.example.btsidol.Audio424972.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.example.btsidol.Audio424972.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.example.btsidol.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    // Save and load errors change nothing; only an expansion error stops the
                    // spinner.
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }
}
