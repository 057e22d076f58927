/*
 * Lists a playlist of audio tracks and controls their playback through a bound player service,
 * showing each row's cache state from a bound cache service. The playlist either comes from a
 * manager service, which loads or expands a saved file and answers with local broadcasts, or is
 * built directly from resource arrays. onStart binds both services and registers three receivers,
 * and onStop reverses each step, so live updates arrive only between those calls. Player
 * broadcasts drive the seek bar, times, title and buttons. A background task reconciles cache
 * records and redraws the rows when something changed.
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

public class Audio424962 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean initialized = true;
    /**
     * isParentReachable delegates to this checker with the string "material". Because the field is
     * static, one checker serves every instance of this screen.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means not yet read. onCreate fills it once from ShareHelper.getShareId, and the share
     * actions pass it to ShareHelper.getShareName to build the fallback share text.
     */
    private int appThemeIndex = -1;

    /**
     * Content view of the track-info dialog, inflated in onCreateDialog. onPrepareDialog fills its
     * fields from it and onSaveInstanceState reads its scroll offset from it, so both skip that
     * work while it is null.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info text. It is saved across recreation, reapplied by a
     * posted scrollTo in onPrepareDialog, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The one cache pass in flight. syncCache cancels the old task before starting another, and
     * onStop cancels it and clears the field.
     */
    private Audio424962.CacheSyncTask syncTask;
    /**
     * Set and cleared by cacheConnection's callbacks and cleared again by onStop. onStart binds
     * the cache service only while it is false.
     */
    private boolean cacheBound;
    /**
     * Obtained in onCreate. onStart registers and onStop unregisters the three receivers through
     * it, so it must exist before the first onStart.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Taken from the binder in cacheConnection. While it is null, the context-menu download and
     * delete actions send intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService cacheService;
    /**
     * Last toolbar color reported by onToolbarSwatchReady, used as the background of the music
     * controls. A reported -1 leaves it unchanged.
     */
    private int toolbarColor;

    /**
     * Background pass over the playlist that brings each downloaded track's cache record in line
     * with the settings and the player. Pinned records whose file is gone are unpinned, plain
     * downloads are pinned or reset, stale playing states are stopped and the current track's
     * state is rewritten. It reads the activity's playlist, cacheService and audioService fields
     * directly. Its Boolean result tells onPostExecute whether any record was written, and the
     * rows are redrawn only then.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Assigned by syncCache before execute. doInBackground dereferences it at once, so it must
         * be set first.
         */
        Audio424962 activity;

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            // Set to true by each record write below, and returned as the task's result.
            boolean changed = false;

            // With no playlist or no bound cache service there is nothing to reconcile, and the
            // pass returns false.
            if (activity.playlist != null && activity.cacheService != null)
            {
                // Both settings are read once per pass, so a change made while the task runs takes
                // effect on the next pass.
                boolean keepCache = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownload();

                // With the player reference present, the pass also compares playing states with
                // what the player is doing. Without it, the else branch runs only the pin checks.
                if (activity.audioService != null)
                {
                    // True when the service holds this activity's playlist. Only then is the
                    // service's current item used; otherwise currentItem is AudioItem.empty().
                    // Both later uses of isCurrentItem also test sameList, so rows of a list the
                    // player is not on are never treated as current.
                    boolean sameList = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    // isCancelled is tested before each row, so a cancel from syncCache or onStop
                    // ends the pass between rows rather than part-way through a record.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        // A null row is skipped and the pass goes on with the next index.
                        if (item == null)
                        {
                            continue;
                        }

                        String url = item.uri;
                        boolean isCurrentItem = item.matches(currentItem);

                        // Only tracks the cache service reports as downloaded get their pin flag
                        // and state checked.
                        if (activity.cacheService.isDownloaded(url))
                        {
                            // The record's pinned flag and state decide which branch below runs.
                            CacheItem data = activity.cacheService.getItem(url);

                            // A pinned record stays pinned only while caching is enabled, its file
                            // name is non-empty and the file exists at getCachePath. Otherwise it
                            // is unpinned. For example, turning caching off in settings unpins
                            // every downloaded pinned track on the next pass.
                            if (data.pinned)
                            {
                                // Check whether keep-cached files exist
                                boolean pinned = keepCache && activity.cacheService != null &&
                                        data.fileName != null && data.fileName.length() > 0 &&
                                        new File(activity.cacheService.getCachePath(data.fileName)).exists();

                                if (!pinned)
                                {
                                    activity.cacheService.setPinned(url, false);
                                    changed = true;
                                }
                            }
                            else if (data.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // Check whether keep-cached files exist
                                boolean pinned = keepCache && activity.cacheService != null &&
                                        data.fileName != null && data.fileName.length() > 0 &&
                                        new File(activity.cacheService.getCachePath(data.fileName)).exists();

                                // Switch to keep-cached
                                if (pinned)
                                {
                                    // An unpinned DOWNLOADED record whose file passes the same
                                    // check is promoted to pinned. Otherwise its state is reset to
                                    // NONE. Either way the record counts as changed.
                                    activity.cacheService.setPinned(url, true);
                                }
                                else
                                {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            // Taken from data as fetched above. The tests below act only on
                            // QUEUED, PLAYING and STREAMING, so other states pass through this
                            // step unchanged.
                            CacheItem.CacheState state = data.state;

                            // With auto-download on, queued records start downloading, except
                            // items that are not cacheable and live streams.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED)
                            {
                                // Start queued downloads
                                if (item.isCacheable() && !item.source.isLiveStream())
                                {
                                    activity.cacheService.startDownload(item.uri);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                            {
                                // A record left in PLAYING or STREAMING while the player is on
                                // another list or another track is set to STOPPED. For example,
                                // after moving from track 2 to track 5, track 2's record is
                                // stopped here.
                                if (!sameList || !isCurrentItem)
                                {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // Update the state of the current item
                        if (sameList && isCurrentItem)
                        {
                            // The current track's record is rewritten from the player: STREAMING
                            // or PLAYING while it plays, PAUSED while it is paused. In any other
                            // player state cacheService stays null, so nothing is written and
                            // changed is not set. This step runs whether or not the track is
                            // downloaded.
                            AudioCacheService cacheService = null;
                            CacheItem.CacheState state = CacheItem.CacheState.NONE;

                            if (activity.audioService.isPlaying())
                            {
                                cacheService = activity.cacheService;

                                if (activity.audioService.isStreaming())
                                {
                                    state = CacheItem.CacheState.STREAMING;
                                }
                                else
                                {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else if (activity.audioService.isPaused())
                            {
                                cacheService = activity.cacheService;
                                state = CacheItem.CacheState.PAUSED;
                            }

                            if (cacheService != null)
                            {
                                cacheService.setStatus(url, state);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the player only the pin checks run. Playing states cannot be
                    // compared here and are left as they are.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null)
                        {
                            continue;
                        }

                        String url = item.uri;

                        if (activity.cacheService.isDownloaded(url))
                        {
                            CacheItem data = activity.cacheService.getItem(url);

                            if (data.pinned)
                            {
                                // Check whether keep-cached files exist
                                boolean pinned = keepCache && activity.cacheService != null &&
                                        data.fileName != null && data.fileName.length() > 0 &&
                                        new File(activity.cacheService.getCachePath(data.fileName)).exists();

                                if (!pinned)
                                {
                                    activity.cacheService.setPinned(url, false);
                                    changed = true;
                                }
                            }
                            else if (data.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // Check whether keep-cached files exist
                                boolean pinned = keepCache && activity.cacheService != null &&
                                        data.fileName != null && data.fileName.length() > 0 &&
                                        new File(activity.cacheService.getCachePath(data.fileName)).exists();

                                // Switch to keep-cached
                                if (pinned)
                                {
                                    activity.cacheService.setPinned(url, true);
                                }
                                else
                                {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            {
                if (activity.playlist != null)
                {
                    AudioCacheService cacheService = activity.cacheService;
                }
            }

            // Boxed so the raw AsyncTask result can carry the flag to onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // The Boolean from doInBackground, unboxed in the test below.
            Boolean changedResult = (Boolean)result;
            boolean cancelled = this.isCancelled();

            // Only a finished pass that wrote at least one record triggers a full
            // notifyDataSetChanged. Passes without changes cause no rebind.
            if (!cancelled && changedResult)
            {
                // Refresh the list with the updated cache states
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * The list shown in the rows. It is replaced by PlaylistManagerReceiver, by the direct build
     * in onCreate, or by the service's equivalent list in playerConnection. Most actions treat
     * null as "no playlist" and return or show a toast.
     */
    private Playlist playlist;

    /**
     * Last text passed to setTrackTitle. It is saved in the instance state and compared with the
     * no_track string to decide whether the title is replaced or cleared.
     */
    private String statusText;
    /**
     * Each receiver is non-null exactly while it is registered. onStart creates and registers one
     * only when its field is null, and onStop unregisters it and nulls the field.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Found in onCreate. Several methods call getAdapter on it without a null check, so it must be
     * set before playTrack, updatePlayerControls or any receiver runs.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, kept only when needRefreshAction is true. showRefreshProgress and
     * hideRefreshProgress swap its action view.
     */
    private MenuItem refreshItem;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    /**
     * Created on the first showToast and reused afterwards, so a new message replaces the text of
     * the toast already on screen instead of queuing a second one.
     */
    private Toast toast;
    /**
     * Records a progress request made before the menu existed. showRefreshProgress sets it when
     * refreshItem is null, and onCreateOptionsMenu replays it once the item is found.
     */
    private boolean refreshInProgress;
    /**
     * True for manager-backed playlists. It decides whether the options menu keeps the refresh
     * item.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable for the resource arrays. onRestart and onStop use it to
     * reload, expand or save the list through the manager.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once both the playlist and the player are available. It is consumed
     * by refreshAdapter or by playerConnection.
     */
    private boolean autoPlayFirst;
    /**
     * Track index from the launching intent, -1 for none. Whichever of refreshAdapter and
     * playerConnection first has both playlist and service acts on it, then resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Player service taken from the binder. onStop keeps the reference and onDestroy nulls it.
     */
    private AudioService audioService;
    private AudioCacheListener infoLoader;

    /**
     * serviceBound is set once the player connection reports. serviceBinding marks a bind request
     * sent but not yet answered. onStart binds only when both are false, and onStop unbinds when
     * either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Views looked up lazily and cached. onStop clears seekBar and trackTitleView, so they are
     * looked up again after the next start.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Starting tint, kept until applyThemeColors resolves a color from the theme.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;

    /**
     * These flags gate both the context-menu entries and their handling in onContextItemSelected.
     * All are set to true here.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the paused-time blink. The next blinker tick shows the current time when this is
     * true and hides it when false, then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Bound to the looper of the thread that constructs the activity, so posted runnables touch
     * dialogs and views on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Shows the pause button and hides play only when show is true and the service holds this
     * playlist; in every other case play is shown. For example, show=true while the service plays
     * a different list leaves the play button visible.
     */
    private void updatePlayPauseVisibility(boolean show)
    {
        boolean play = show && isPlayingPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setVisibility(play ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setVisibility(play ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True whenever the bound service's playlist matches this one, whether it is playing, paused
     * or stopped. Most player updates in this class are gated on it.
     */
    private boolean isPlayingPlaylist()
    {
        boolean playing = audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());

        return playing;
    }

    /**
     * Stops the paused-state blink and makes the current time visible again, so a blink stopped
     * during its hidden phase does not leave the label blank.
     */
    void resetTitleBlink()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True for any non-null URL other than lastBadHtml. onPrepareDialog uses it to decide whether
     * a live stream is queried for stream info.
     */
    private boolean isNewHtml(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Called once new info is in the track info fields: it opens scrolled to the top.
     */
    void refreshTrackInfo()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Ends the fetch in progress: no task to cancel and no item to restore.
     */
    void clearTrackInfoState()
    {
        metadataTask = null;
        pendingItem = null;
    }

    /**
     * Contents of the track-info dialog. showTrackInfo fills them, onPrepareDialog copies them
     * into the views, and onSaveInstanceState and onCreate carry them across recreation. A null or
     * empty field hides its whole section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from showTrackInfo until the dialog is dismissed with OK or cancelled. After a
     * recreation, onCreate loads the playlist with max age 0 while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched. It is set before the progress dialog is shown and cleared
     * when the result arrives, the fetch is cancelled, or the asset cannot be opened. It is saved
     * as a Parcelable so a recreation can resume the fetch.
     */
    AudioItem pendingItem;
    /**
     * Task currently fetching info for pendingItem. Cancelling the progress dialog or onDestroy
     * stops it.
     */
    InfoLoadTask metadataTask;
    /**
     * Read by isNewHtml. It is declared volatile and carried across recreation through the
     * instance state.
     */
    volatile String lastBadHtml;

    /**
     * Takes a fetched result and clears the in-flight task and item at once. Then, on the
     * handler's thread, it removes the progress dialog, fills the track-info fields and shows the
     * info dialog; posting lets callbacks from any thread call it. With stream info, the title
     * gains the current song after a blank line and the status lines fill the stream section.
     * Artist, album and year are cleared on every call.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        metadataTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    Audio424962.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcast = "";

                    // info is compared by identity with ShoutcastInfo.empty(), so only a real
                    // result adds the status lines.
                    if (info != null && info != ShoutcastInfo.empty())
                    {
                        String nl = System.getProperty("line.separator");

                        // For example, title "Station X" with song "Song A" becomes "Station X",
                        // an empty line, then "Song A". An empty song title leaves the plain item
                        // title.
                        if (info.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + nl + nl + info.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // Any non-zero status counts as online.
                        int statusID = (info.status != 0) ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline;

                        // Five lines built from string resources and the info's numbers, joined by
                        // the platform line separator, with no separator after the last line.
                        shoutcast = Audio424962.this.getString(statusID) + nl +
                                Audio424962.this.getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + nl +
                                Audio424962.this.getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) + nl +
                                Audio424962.this.getString(R.string.metadata_max_listeners,
                                        info.maxListeners) + nl +
                                Audio424962.this.getString(R.string.metadata_bitrate,
                                        info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // New info always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showDialog reuses a dialog already created for this id, and onPrepareDialog
                    // refills it from the fields set above each time.
                    Audio424962.this.showDialog(DIALOG_TRACK_INFO);
                    Audio424962.this.isNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as -1 for a row no longer bound to the adapter, are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * In the context menu the group id selects the action and the item id carries the row
     * position, as set up in onCreateItemContextMenu.
     */
    private static final int MENU_PLAY_ITEM = 14;
    private static final int MENU_PLAY_LONGCLICK_ITEM = 15;
    private static final int MENU_PAUSE_ITEM = 16;
    private static final int MENU_STOP_ITEM = 17;
    private static final int MENU_REPLAY_ITEM = 18;

    /**
     * The ringtone, notification and alarm group ids double as permission request codes and as
     * pendingRequestCode values, so they must stay distinct from each other and from
     * WRITE_SETTINGS_REQUEST_CODE.
     */
    private static final int MENU_SET_AS_RINGTONE_ITEM = 1;
    private static final int MENU_SET_AS_EXT_NOTIFICATION_ITEM = 2;
    private static final int MENU_SET_AS_ALARM_ITEM = 3;

    private static final int MENU_SHARE_ITEM = 4;

    /**
     * Group ids for download-and-play, queue-for-download and cancel-download, handled in
     * onContextItemSelected.
     */
    private static final int MENU_DOWNLOAD_PLAY_ITEM = 11;
    private static final int MENU_DOWNLOAD_QUEUE_ITEM = 12;
    private static final int MENU_DOWNLOAD_CANCEL_ITEM = 13;

    private static final int MENU_DELETE_FILE_ITEM = 19;
    private static final int MENU_TRACK_INFO_ITEM = 6;

    /**
     * Key of the playlist built in onCreate and in expandPlaylist.
     */
    private static final String PARENT_CACHE_KEY = "Audio424962/playlist_846651_702461_424962";

    /**
     * Every manager intent here names this file, so load, save and expand all work on the same
     * file.
     */
    private static final String DEFAULT_PLAYLIST_FILENAME = "Audio424962_playlist.json";

    /**
     * Launch-intent extra giving a track index to play once ready; -1 or an absent extra means
     * none.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Keys in the activity's own getPreferences store, written by savePlaybackState.
     * refreshAdapter reads PREF_LAST_INDEX to restore the scroll position.
     */
    private static final String PREF_LAST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * Keys in the shared store returned by getPrefs, each holding an enum constant name.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Keys of the saved instance state, written in onSaveInstanceState and read back in onCreate.
     */
    private static final String PREF_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String PREF_LAST_BAD_HTML = "LastBad7Html";
    private static final String PREF_GETTING_TRACK_INFO_ITEM = "GettingTrackInfo";
    private static final String PREF_TRACK_INFO_TRACK_TITLE = "TrackInfoTitle";
    private static final String PREF_TRACK_INFO_TRACK_ALBUM = "TrackInfoAlbum";
    private static final String PREF_TRACK_INFO_TRACK_ARTIST = "TrackInfoArtist";
    private static final String PREF_TRACK_INFO_TRACK_YEAR = "TrackInfoYear";
    private static final String PREF_TRACK_INFO_TRACK_SHOUTCAST = "TrackInfoShoutcast";
    private static final String PREF_TRACK_INFO_TRACK_DESCRIPTION = "TrackInfoDescription";
    private static final String PREF_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String PREF_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String PREF_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PREF_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String PREF_STATUS_TEXT = "StatusText";

    /**
     * Whenever a preference store is returned, the stored name decides, with OFF as default; the
     * playlist and service are consulted only when no store is available. A stored name that is
     * not a RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            String modeName = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup as getRepeatMode, for the shuffle mode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            String modeName = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * The group id picks the action and the item id is the row position. Play, and a sent
     * download-and-play, break to the shared tail; every other handled case returns true directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int groupNum = item.getGroupId();
        int itemNum = item.getItemId();

        // -1 is not a row position, so such items go to the superclass.
        if (itemNum == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (groupNum)
        {
        // Each sound case runs only when its flag is on. Without write-settings access it first
        // asks the user to grant it, and the request is kept in pendingRequestCode and
        // pendingTrackIndex so onActivityResult can resume it.
        case MENU_SET_AS_RINGTONE_ITEM:
            if (ringtoneEnabled)
            {
                if (canWriteSettings())
                {
                    setSoundWithPermission(MENU_SET_AS_RINGTONE_ITEM, itemNum);
                }
                else
                {
                    requestWriteSettingsPermission(MENU_SET_AS_RINGTONE_ITEM, itemNum);
                }
            }
            return true;

        case MENU_SET_AS_EXT_NOTIFICATION_ITEM:
            if (notificationEnabled)
            {
                if (canWriteSettings())
                {
                    setSoundWithPermission(MENU_SET_AS_EXT_NOTIFICATION_ITEM, itemNum);
                }
                else
                {
                    requestWriteSettingsPermission(MENU_SET_AS_EXT_NOTIFICATION_ITEM, itemNum);
                }
            }
            return true;

        case MENU_SET_AS_ALARM_ITEM:
            if (alarmEnabled)
            {
                if (canWriteSettings())
                {
                    setSoundWithPermission(MENU_SET_AS_ALARM_ITEM, itemNum);
                }
                else
                {
                    requestWriteSettingsPermission(MENU_SET_AS_ALARM_ITEM, itemNum);
                }
            }
            return true;

        case MENU_SHARE_ITEM:
            if (shareEnabled)
            {
                Intent intent = null;

                // Shares the row's text through ACTION_SEND. The fallback to the app's share name
                // applies only when buildNowPlayingText returns an empty string.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemNum);

                    if (audioItem != null)
                    {
                        String listeningTo = buildNowPlayingText(audioItem);

                        if (listeningTo.length() == 0)
                        {
                            listeningTo = getString(R.string.listening_to,
                                ShareHelper.getShareName(this, appThemeIndex));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null)
                {
                    startActivity(intent);
                }
            }
            return true;

        // Stores the row's item in pendingItem and shows the progress dialog. The fetch itself
        // starts in onPrepareDialog, which runs when that dialog is shown.
        case MENU_TRACK_INFO_ITEM:
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(itemNum);

                if (audioItem != null)
                {
                    audioItem.source.isLiveStream();
                    pendingItem = audioItem;

                    Audio424962.this.showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;

        // Both play variants start the track and then break to the shared tail.
        case MENU_PLAY_ITEM:
        case MENU_PLAY_LONGCLICK_ITEM:
            playTrack(itemNum);
            break;

        // Sent only when the service holds this list and the row is the service's current index,
        // so pausing any other row does nothing. startIndex 0 and resume-off are set on the
        // service before the request, as in the other service requests here.
        case MENU_PAUSE_ITEM:
            if (audioService != null && playlist != null)
            {
                boolean isCurrentList = playlist.matches(audioService.getPlaylist());

                if (isCurrentList && playlist.isCurrentIndex(itemNum))
                {
                    audioService.startIndex = 0;
                    audioService.setResumeOnStart(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            return true;

        // Same guard as pause, sending the stop action instead.
        case MENU_STOP_ITEM:
            if (audioService != null && playlist != null)
            {
                boolean isCurrentList = playlist.matches(audioService.getPlaylist());

                if (isCurrentList && playlist.isCurrentIndex(itemNum))
                {
                    audioService.startIndex = 0;
                    audioService.setResumeOnStart(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            return true;

        // For the current row of the playing list, this seeks to the start and zeroes its saved
        // progress. For any other row only the saved progress is zeroed, which needs the cache
        // service. The rows are redrawn only when something was reset.
        case MENU_REPLAY_ITEM:
            if (audioService != null && playlist != null)
            {
                boolean handled = false;
                boolean isCurrentList = playlist.matches(audioService.getPlaylist());

                if (isCurrentList && playlist.isCurrentIndex(itemNum))
                {
                    audioService.startIndex = 0;
                    audioService.setResumeOnStart(false);
                    audioService.seekTo(0);

                    if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getFileName(itemNum), 0);
                    }

                    handled = true;
                }
                else if (cacheService != null)
                {
                    cacheService.setProgress(playlist.getFileName(itemNum), 0);
                    handled = true;
                }

                if (handled)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            return true;

        // Deletes through the bound cache service, or sends a DELETE intent to AudioCacheService
        // when it is not bound.
        case MENU_DELETE_FILE_ITEM:
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(itemNum);

                if (audioItem != null)
                {
                    if (cacheService != null)
                    {
                        cacheService.deleteFile(audioItem.uri);
                    }
                    else
                    {
                        Intent intent = new Intent("com.example.btsidol.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.example.btsidol.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
            }
            return true;

        // For a cacheable, non-live item, this builds a PendingIntent that later tells
        // AudioService to play this row, then asks the cache service to download the file with it.
        // Each PendingIntent gets a fresh request code from RequestCodes.next(); otherwise an
        // earlier one with the same action and component but different extras would be returned
        // unchanged under flags 0.
        case MENU_DOWNLOAD_PLAY_ITEM:
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(itemNum);

                if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream())
                {
                    int playCode = RequestCodes.next();
                    Playlist itemPlaylist = playlist;

                    String itemTitle = audioItem.title;

                    Intent playIntent = new Intent("com.example.btsidol.audio.action.PLAY", null,
                        this, AudioService.class);
                    // The extras give the row index, the playlist id and the manager's action
                    // prefix, plus a PendingIntent for the manager's load action on
                    // DEFAULT_PLAYLIST_FILENAME. The title is added only when it is non-empty.
                    playIntent.putExtra("com.example.btsidol.extra.TRACK_INDEX", itemNum);
                    playIntent.putExtra("com.example.btsidol.extra.PLAYER_TYPE", 0);
                    if (itemPlaylist != null)
                    {
                        playIntent.putExtra("com.example.btsidol.extra.PLAYLIST_ID", itemPlaylist.id);
                    }
                    playIntent.putExtra("com.example.btsidol.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio424962_PlaylistManager.getActionPrefix());

                    if (itemTitle != null && !itemTitle.isEmpty())
                    {
                        playIntent.putExtra("com.example.btsidol.extra.TITLE", itemTitle);
                    }

                    Intent loadIntent = Audio424962_PlaylistManager.createLoadIntent(this, DEFAULT_PLAYLIST_FILENAME);
                    playIntent.putExtra("com.example.btsidol.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                    PendingIntent playPendingIntent = PendingIntent.getService(this, playCode, playIntent, 0);

                    // When a PendingIntent is obtained, the download starts and the switch breaks
                    // to the shared tail. Otherwise the error toast below is shown.
                    if (playPendingIntent != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.uri, false, true, playPendingIntent);
                        }
                        else
                        {
                            Intent intent = new Intent("com.example.btsidol.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.example.btsidol.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.example.btsidol.extra.AUTOPLAY", true);
                            intent.putExtra("com.example.btsidol.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(intent);
                        }

                        break;
                    }

                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
            }
            return true;

        // Starts a download without autoplay, either directly or through a DOWNLOAD intent with
        // AUTOPLAY false when the cache service is not bound.
        case MENU_DOWNLOAD_QUEUE_ITEM:
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(itemNum);

                if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream())
                {
                    if (cacheService != null)
                    {
                        cacheService.startDownload(audioItem.uri);
                    }
                    else
                    {
                        Intent intent = new Intent("com.example.btsidol.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.example.btsidol.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.example.btsidol.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            return true;

        // Cancelling needs the bound cache service; while it is unbound the request is dropped.
        case MENU_DOWNLOAD_CANCEL_ITEM:
            if (playlist != null && cacheService != null)
            {
                AudioItem audioItem = playlist.getItem(itemNum);

                if (audioItem != null)
                {
                    cacheService.cancelDownload(audioItem.uri);
                }
            }
            return true;

        // Groups not listed here go to the superclass.
        default:
            return super.onContextItemSelected(item);
        }

        getEventName();
        getActivityTitleForAnalytics();

        return true;
    }

    /**
     * Builds a row's menu with the action as group id and the row position as item id, the pair
     * onContextItemSelected decodes. An invalid position or a null playlist adds no items. The
     * track-info entry is added only when the row has an item.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null || !playlist.isValidIndex(position))
        {
            return;
        }

        AudioItem audioItem = playlist.getItem(position);

        if (audioItem != null)
        {
            menu.setHeaderTitle(audioItem.title);
            menu.add(MENU_TRACK_INFO_ITEM, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Devices without a phone radio get no ringtone entry. startSetSoundService checks this
        // again before acting.
        if (ringtoneEnabled && hasPhoneService())
        {
            menu.add(MENU_SET_AS_RINGTONE_ITEM, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled)
        {
            menu.add(MENU_SET_AS_EXT_NOTIFICATION_ITEM, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled)
        {
            menu.add(MENU_SET_AS_ALARM_ITEM, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled)
        {
            menu.add(MENU_SHARE_ITEM, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Assumes a phone when no TelephonyManager is returned. Otherwise any phone type other than
     * PHONE_TYPE_NONE counts, so a device reporting PHONE_TYPE_NONE returns false.
     */
    private boolean hasPhoneService()
    {
        boolean hasPhone = true;

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(
            Context.TELEPHONY_SERVICE);

        if (telephonyManager != null)
        {
            int phoneType = telephonyManager.getPhoneType();
            hasPhone = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasPhone;
    }

    /**
     * On connect, this takes the service from the binder, refreshes the controls and restarts the
     * paused blink, then reconciles playlists. An empty service receives this list, and an
     * equivalent service list replaces this one so both hold the same object. Pending autoplay
     * requests run here, because this may be the first moment both a playlist and a service exist.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            audioService = (AudioService)((ServiceBinder)iBinder).serviceRef.get();
            serviceBound = true;

            updatePlayerControls();

            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            // Ensure we have an equivalent playlist
            if (playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();

                // A service with no list or an empty list is given this one, with resume-off so
                // nothing starts by itself.
                if (serviceList == null || serviceList.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setResumeOnStart(false);
                }
                else if (playlist.matches(serviceList))
                {
                    // Adopting the service's object means later changes, such as the current
                    // index, are shared by both. The adapter is pointed at the same object.
                    playlist = serviceList;
                    audioService.startIndex = 0;
                    audioService.setResumeOnStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // An explicit track takes precedence over autoPlayFirst, and both requests are
                // cleared after one play.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // The icons are refreshed from the stored modes, not from the service.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIcon(shuffleMode);

            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Starts the given row through the player service. Nothing is sent when the adapter has no
     * item at that index or audioService is null, but the playlist's current index is still
     * moved.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        // The item is taken from the adapter, so nothing is sent unless the index is valid for the
        // adapter's list.
        PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = listAdapter != null ? listAdapter.getItem(trackIndex) : null;

        if (audioItem != null && audioService != null)
        {
            // The whole list is handed to the service first, so the TRACK_INDEX extra refers to
            // this playlist.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setResumeOnStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.example.btsidol.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropped so that the next updatePlayerControls sees no cached view and sets the title
            // from the service.
            trackTitleView = null;

            // When not yet bound, the same play intent is used to bind, and the connection then
            // redraws the controls.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updatePlayerControls();
            }
        }
    }

    // Toggles the current time between visible and invisible while paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run()
        {
            // Skipped until setCurrentTimeText has looked up the time view.
            if (currentTimeView != null)
            {
                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Redraws the seek bar, times, title and buttons from the service. When the service does not
     * hold this list, it resets them to the no-track state and redraws the rows. Returns early
     * when the layout has no seek bar.
     */
    private void updatePlayerControls()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar == null)
        {
            return;
        }

        if (audioService != null && isPlayingPlaylist())
        {
            seekBar.setEnabled(true);

            // Duration and position are read only once the player is prepared; before that the bar
            // sits at 0.
            if (audioService.isPrepared())
            {
                seekBar.setMax(audioService.getDuration());

                // The title is replaced with the service's text only when no title view is cached
                // or the current text is null or no_track, so an error message shown in the title
                // stays.
                if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                String strCurrentTime;
                int position = audioService.getPosition();

                // A position or duration of -1 is shown as 0:00 instead of being formatted.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    strCurrentTime = TimeFormatter.format(position);
                }
                else
                {
                    seekBar.setProgress(0);
                    strCurrentTime = "0:00";
                }

                setCurrentTimeText(strCurrentTime);

                String strTotalTime;
                int duration = audioService.getDuration();

                if (duration != -1)
                {
                    strTotalTime = TimeFormatter.format(duration);
                }
                else
                {
                    strTotalTime = "0:00";
                }

                setTotalTimeText(strTotalTime);

                if (audioService.isPlaying())
                {
                    // Posted on the seek bar, so the updater runs on the UI thread one second
                    // later and keeps rescheduling itself while playback continues.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }

            // The listener is replaced on every call. Only user drags seek, and only while this
            // list is the service's, but the time label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser && audioService != null)
                    {
                        if (isPlayingPlaylist())
                        {
                            audioService.seekTo(progress);
                        }

                        String strPosition = TimeFormatter.format(progress);
                        setCurrentTimeText(strPosition);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            // The argument is whether the service is playing; updatePlayPauseVisibility re-checks
            // the list itself.
            updatePlayPauseVisibility(audioService.isPlaying());
        }
        else
        {
            // The no-track state also stops the blink and redraws every row.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseVisibility(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            setTrackTitle(getString(R.string.no_track));
            resetTitleBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * On connect, this takes the cache service, sets its working file, asks it to load this
     * screen's saved cache file, then runs a sync pass so the rows show cache states. On
     * disconnect it clears the bound flag and infoLoader but keeps cacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            cacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestLoad("Audio424962_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound = false;
            infoLoader = null;
        }
    };

    /**
     * Asks the manager to load DEFAULT_PLAYLIST_FILENAME with the given maximum age. The answer
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent loadIntent = new Intent("com.example.btsidol.Audio424962.PlaylistManager.action.LOAD", null,
            this, Audio424962_PlaylistManager.class);
        loadIntent.putExtra("com.example.btsidol.PlaylistManager.extra.FILENAME", DEFAULT_PLAYLIST_FILENAME);
        loadIntent.putExtra("com.example.btsidol.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Last step of setting a sound. It refuses with a toast when external storage is not mounted,
     * there is no playlist, the index is invalid, the track is a live stream, or a ringtone is
     * requested on a device without a phone radio. Otherwise it hands the item, the playlist
     * folder and the type to SetRingtoneService, whose result is broadcast to SetRingtoneReceiver.
     */
    private void startSetSoundService(int trackIndex, int soundType)
    {
        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

        if (item != null)
        {
            if (item.source.isLiveStream())
            {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
                return;
            }

            if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE)
            {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
                return;
            }

            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.example.btsidol.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.example.btsidol.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.example.btsidol.SetRingtoneService.RINGTONE_TYPE", soundType);
            startService(intent);
        }
        else
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label. Any other type throws, so callers pass only the
     * three types used here.
     */
    private String getSoundTypeLabel(int soundType)
    {
        int resourceID;

        switch (soundType)
        {
        case RingtoneManager.TYPE_RINGTONE:
            resourceID = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            resourceID = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_ALARM:
            resourceID = R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(resourceID);
    }

    /**
     * First step of setting a ringtone, notification or alarm sound. requestCode is 1, 2 or 3 as
     * in the context-menu groups, and trackIndex is stored in pendingTrackIndex.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex)
    {
        // Stored first because the rationale dialog and the permission result arrive later and
        // need both values.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Without storage permission, this either explains first, when the platform says a
        // rationale is due, or requests at once. The sound's code is the permission request code,
        // so onRequestPermissionsResult can tell which sound was asked for.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface inDialog, int inWhich)
                        {
                            switch (inWhich)
                            {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio424962.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel and any other button drop the pending request.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            }
        }
        else
        {
            // With permission already granted, the sound is set at once and the pending pair is
            // cleared. A pendingRequestCode other than 1, 2 or 3 does nothing.
            int soundType = RingtoneManager.TYPE_RINGTONE;

            switch (pendingRequestCode)
            {
            case MENU_SET_AS_RINGTONE_ITEM:
                soundType = RingtoneManager.TYPE_RINGTONE;
                startSetSoundService(pendingTrackIndex, soundType);
                break;

            case MENU_SET_AS_EXT_NOTIFICATION_ITEM:
                soundType = RingtoneManager.TYPE_NOTIFICATION;
                startSetSoundService(pendingTrackIndex, soundType);
                break;

            case MENU_SET_AS_ALARM_ITEM:
                soundType = RingtoneManager.TYPE_ALARM;
                startSetSoundService(pendingTrackIndex, soundType);
                break;

            default:
                // Nothing to do
                break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the user to open the system screen for modifying system settings. The answer returns to
     * onActivityResult under WRITE_SETTINGS_REQUEST_CODE, which resumes from the stored pending
     * pair. Declining or cancelling clears the pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface inDialog, int inWhich)
                {
                    switch (inWhich)
                    {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page of this app directly.
                        intent.setData(Uri.parse("package:com.cyvodor.btsidol"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface)
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Shows a confirm dialog in which OK and Cancel both call okListener, which tells them apart
     * by the button constant. Back or a tap outside goes to cancelListener.
     */
    private void showPermissionDialog(String message,
        DialogInterface.OnClickListener okListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).
            setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Request code for the write-settings screen, distinct from the sound request codes 1 to 3.
     */
    static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Once write access is granted, this re-enters setSoundWithPermission, which then checks
        // the storage permission. If access is still missing, the pending pair is cleared.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before Android M (API 23) writing system settings needs no runtime grant, so the result is
     * true. From M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * A sound request waiting for a permission or dialog answer; -1 in both fields means none.
     * Every answer path clears them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Cached time labels. currentTimeView is also the view the blink toggles.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Polls the service position once a second and stops rescheduling itself once the service is
     * not playing, or when the service or the seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            if (audioService == null)
            {
                return;
            }

            if (seekBar != null)
            {
                String strCurrentTime;
                int position = audioService.getPosition();

                if (position != -1)
                {
                    seekBar.setProgress(position);
                    strCurrentTime = TimeFormatter.format(position);
                }
                else
                {
                    seekBar.setProgress(position);
                    strCurrentTime = "0:00";
                }

                setCurrentTimeText(strCurrentTime);

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Routes the transport and mode buttons. Play hands this playlist to the service and starts
     * its current index, or 0 without a playlist. Pause and stop act on whatever the service
     * plays. Previous and next go through the service when it holds this list; otherwise they only
     * move the local current index and redraw the rows.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int id = view.getId();

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());

                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.example.btsidol.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.example.btsidol.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            if (isPlayingPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF, ONE_TRACK,
            // ALL_TRACKS and back to OFF. Each switch shows a toast.
            Playlist.ShuffleMode mode = getShuffleMode();
            String msg;

            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                msg = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, msg);
            }
            else
            {
                msg = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, msg);
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            String msg;
            Playlist.RepeatMode mode = getRepeatMode();

            switch (mode)
            {
            case OFF:
                msg = getString(R.string.repeating_current_song);
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, msg);
                break;

            case ONE_TRACK:
                msg = getString(R.string.repeating_all_songs);
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, msg);
                break;

            case ALL_TRACKS:
                msg = getString(R.string.repeat_is_off);
                setRepeatMode(Playlist.RepeatMode.OFF, msg);
                break;

            default:
                break;
            }
        }
    }

    /**
     * Inflates the controls, wires the buttons and the list, restores the track-info and menu
     * state, and reads the autoplay extra. It then obtains a playlist: through the manager when
     * the arrays are expandable, or built directly from them otherwise. If the manager is already
     * loading, no new load starts, and a running expansion only shows progress.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio424962_activity_title);

        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);

        if (controls != null)
        {
            controls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps its own root id, which onToolbarSwatchReady
            // later looks up.
            controls.setInflatedId(ViewStub.NO_ID);

            View stubReplace = controls.inflate();

            if (stubReplace == null)
            {
                controls.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton)findViewById(R.id.prev);

        if (prev != null)
        {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton)findViewById(R.id.next);

        if (next != null)
        {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffle != null)
        {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);

        if (repeat != null)
        {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes do not change its own size, so item updates
        // do not relayout its parent.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoredFromInstance = false;

        if (appThemeIndex == -1)
        {
            appThemeIndex = ShareHelper.getShareId(this);
        }

        // restoredFromInstance becomes true only when an info fetch was pending, which makes the
        // next load ask for max age 0.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(PREF_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(PREF_LAST_BAD_HTML);
            pendingItem = savedInstanceState.getParcelable(PREF_GETTING_TRACK_INFO_ITEM);

            if (pendingItem != null)
            {
                restoredFromInstance = true;
            }

            trackInfoTitle = savedInstanceState.getString(PREF_TRACK_INFO_TRACK_TITLE);
            trackInfoAlbum = savedInstanceState.getString(PREF_TRACK_INFO_TRACK_ALBUM);
            trackInfoArtist = savedInstanceState.getString(PREF_TRACK_INFO_TRACK_ARTIST);
            trackInfoYear = savedInstanceState.getString(PREF_TRACK_INFO_TRACK_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(PREF_TRACK_INFO_TRACK_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(PREF_TRACK_INFO_TRACK_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(PREF_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(PREF_STATUS_TEXT);

            // Restoring the title here keeps an error or song text across rotation until the
            // service reports again.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean(PREF_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(PREF_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PREF_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();

        if (intent != null)
        {
            // getIntent returns the launching intent on recreation too, so the extra is read again
            // then.
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        autoPlayFirst = false;

        // When the manager is not already loading, Playlist.isExpandable decides the path. True loads
        // through the manager and offers the refresh action; false builds the list directly from
        // the four resource arrays.
        if (!Audio424962_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio424962_track_types,
                    R.array.Audio424962_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // A fresh start accepts a saved file up to one day old. After a recreation with the
                // track-info dialog or a pending info request, 0 is passed instead.
                long maxAgeMillis = (!showingTrackInfo && !restoredFromInstance) ? DateUtils.DAY_IN_MILLIS : 0;
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // Built with the same key, id and modes that expandPlaylist uses. refreshAdapter
                // then attaches it and starts a cache pass.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistKey = PARENT_CACHE_KEY;
                builder = builder.withResources(
                    this, R.array.Audio424962_track_files, R.array.Audio424962_track_titles,
                    R.array.Audio424962_track_descriptions,
                    R.array.Audio424962_track_types
                );
                builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.playlistId = this.getClass().getName();

                playlist = builder.build();

                refreshAdapter();
            }
        }
        else
        {
            // After a recreation the flags come from the saved state, so they are computed here
            // only on a fresh start.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio424962_track_types, R.array.Audio424962_track_files);
            }

            if (Audio424962_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // Volume keys then change the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    private int lastRotation = -1;

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.check(this, "material");
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Request codes 1 to 3 are the sound types from setSoundWithPermission. A granted first result
     * runs the stored request; a denial, or an empty result array from an interrupted request,
     * does nothing. The pending pair is cleared in every case, including codes passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
        int[] grantResults)
    {
        int soundType;

        switch (requestCode)
        {
        case MENU_SET_AS_RINGTONE_ITEM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                soundType = RingtoneManager.TYPE_RINGTONE;
                startSetSoundService(pendingTrackIndex, soundType);
            }
            break;

        case MENU_SET_AS_EXT_NOTIFICATION_ITEM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                soundType = RingtoneManager.TYPE_NOTIFICATION;
                startSetSoundService(pendingTrackIndex, soundType);
            }
            break;

        case MENU_SET_AS_ALARM_ITEM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                soundType = RingtoneManager.TYPE_ALARM;
                startSetSoundService(pendingTrackIndex, soundType);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For manager-backed lists, returning to the screen expands again when the manager's last
     * status is EXPANDED, or reloads with a one-day limit when it is SAVED. Other statuses do
     * nothing beyond refreshing the ad.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio424962_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Keeps share as an always-shown action when enabled and removes the refresh item for lists
     * that are not manager-backed. A progress request made before the menu existed is replayed
     * once refreshItem is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem share = menu.findItem(R.id.share);

            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshInProgress)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Swaps the refresh item for a progress view and clears the deferred flag. If the menu does
     * not exist yet, it sets refreshInProgress so onCreateOptionsMenu does it later.
     */
    private void showRefreshProgress()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshInProgress = false;
        }
        else
        {
            refreshInProgress = true;
        }
    }

    /**
     * Writes the first fully visible row and the playlist's player state and current index to the
     * activity's private preferences. commit writes synchronously before returning.
     */
    private void savePlaybackState()
    {
        if (layoutManager == null)
        {
            return;
        }

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

        // -1 comes back when no row is fully visible, for example with an empty list, and 0 is
        // stored instead.
        if (listIndex == -1)
        {
            listIndex = 0;
        }

        SharedPreferences settings = getPreferences(MODE_PRIVATE);

        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null)
            {
                editor.putInt(PREF_LAST_INDEX, listIndex);

                if (playlist != null)
                {
                    // The player state is stored as its enum name.
                    editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                    editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Restores the plain refresh icon and clears any deferred progress request.
     */
    private void hideRefreshProgress()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        refreshInProgress = false;
    }

    /**
     * Binds the player unless a bind is done or under way, binds the cache service, and registers
     * each receiver once.
     * onStop unregisters them and nulls the fields so the next start registers them again.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the player service if needed, and playerConnection finishes the
        // setup.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.example.btsidol.audio.action.START", null, this,
                AudioService.class);
            intent.putExtra("com.example.btsidol.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound)
        {
            // The cache service is bound without a start intent; cacheConnection loads its file.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // Player broadcasts handled by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.example.btsidol.broadcast.STATE_CHANGED");
            filter.addAction("com.example.btsidol.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.btsidol.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.btsidol.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.btsidol.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.example.btsidol.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.btsidol.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.example.btsidol.Audio424962.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.btsidol.Audio424962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.btsidol.Audio424962.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.btsidol.Audio424962.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.btsidol.Audio424962.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Draws the controls at once, using the previous audioService reference if there is one,
        // before the connection reports.
        updatePlayerControls();
    }

    /**
     * The SAVE intent carries only the file name, so the playlist is handed over through
     * setLastPlaylist before the service is started.
     */
    private void savePlaylistToFile()
    {
        Intent saveIntent = new Intent("com.example.btsidol.Audio424962.PlaylistManager.action.SAVE", null,
            this, Audio424962_PlaylistManager.class);
        saveIntent.putExtra("com.example.btsidol.PlaylistManager.extra.FILENAME", DEFAULT_PLAYLIST_FILENAME);
        Audio424962_PlaylistManager.setLastPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Records the text in statusText even when the title view is missing, so the saved state and
     * later comparisons still see it.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Writes out an unsaved manager-backed list, cancels the sync task, unbinds the player and the
     * cache service and removes the receivers, mirroring onStart.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Saves only manager-backed lists, and only when the manager is not already saving or
        // expanding.
        if (playlistExpandable && !Audio424962_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistToFile();
        }

        if (syncTask != null)
        {
            // cancel(true) may interrupt the background pass, which also checks isCancelled
            // between rows.
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinding also covers a bind that is still in progress.
        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Flush references immediately
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Cancels any info fetch and drops the player reference before the base class tears down.
     */
    @Override
    protected void onDestroy()
    {
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Looks up and caches the view on first use. Unlike trackTitleView, it is not cleared in
     * onStop.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and save it to
     * DEFAULT_PLAYLIST_FILENAME. A template list with this screen's key, id and current modes is
     * handed over through setLastPlaylist before the intent is sent. PLAYLIST_EXPANDED, or ERROR
     * with ERROR_EXPANDING, hides the progress shown here.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.example.btsidol.Audio424962.PlaylistManager.action.EXPAND",
            null, getApplicationContext(),
            Audio424962_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistKey = PARENT_CACHE_KEY;
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = this.getClass().getName();

        // Handed over before startService, because the intent carries only resource ids and the
        // file name.
        Audio424962_PlaylistManager.setLastPlaylist(builder.build());

        expandIntent.putExtra("com.example.btsidol.PlaylistManager.extra.FILES_RES_ID", R.array.Audio424962_track_files);
        expandIntent.putExtra("com.example.btsidol.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio424962_track_titles);
        expandIntent.putExtra("com.example.btsidol.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio424962_track_descriptions);
        expandIntent.putExtra("com.example.btsidol.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio424962_track_types);
        expandIntent.putExtra("com.example.btsidol.PlaylistManager.extra.FILENAME", DEFAULT_PLAYLIST_FILENAME);
        expandIntent.putExtra("com.example.btsidol.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshProgress();
    }

    /**
     * Registered in onStart for the two SetRingtoneService result actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();

            // Both results are received but nothing is done with them
            if (!"com.example.btsidol.SetRingtoneService.RINGTONE_SET".equals(intentAction))
            {
                "com.example.btsidol.SetRingtoneService.ERROR".equals(intentAction);
            }
        }
    }

    /**
     * Attaches the current playlist to the list, creating the adapter the first time, starts a
     * cache pass, and scrolls to the row stored by savePlaybackState. It then handles pending
     * autoplay. Without a bound service, autoplay waits for playerConnection.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            // The activity serves as click and context-menu listener for every row.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio424962));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        syncCache();

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        int listIndex = 0;

        if (prefs != null)
        {
            // Row 0 is used when nothing was saved.
            listIndex = prefs.getInt(PREF_LAST_INDEX, 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isSameList = playlist.matches(audioService.getPlaylist());

                // Autoplay runs when the service is stopped, or when it is paused on another
                // playlist. The requested track is consumed even if it does not play.
                if (audioService.isStopped() || (audioService.isPaused() && !isSameList))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (autoPlayFirst)
            {
                boolean isSameList = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSameList))
                {
                    playTrack(0);
                }
            }
            else
            {
                // Without an autoplay request autoPlayFirst is already false, so there is nothing
                // more to do.
                return;
            }

            autoPlayFirst = false;
        }
    }

    // Hands the given playlist to the service, keeping the service's current track when it is in the list
    private void syncPlaylistWithService(Playlist newList)
    {
        if (audioService != null && newList != null)
        {
            Playlist serviceList = audioService.getPlaylist();

            if (serviceList != null)
            {
                Playlist.prepare();

                // When the service's list is the same as this activity's list (same id and tracks),
                // index recovery is skipped and only the playback state is copied.
                if (!serviceList.isSame(playlist))
                {
                    // A list unrelated to the service's is not handed over at all; the method
                    // returns here.
                    if (!serviceList.matches(newList))
                    {
                        return;
                    }

                    // The service's own index is trusted only while it still points at the item
                    // the service is playing. Otherwise the playing item is looked up in newList,
                    // first as an equal item and then by URL. For example, if the service is at
                    // index 4 but its item is now row 2 of newList, indexOf gives 2.
                    int currentIndex = serviceList.getCurrentIndex();

                    if (currentIndex == -1 ||
                            !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentServiceItem = audioService.getCurrentItem();

                        if (currentServiceItem != null)
                        {
                            currentIndex = newList.indexOf(currentServiceItem);

                            if (currentIndex == -1)
                            {
                                currentIndex = newList.indexOfUrl(currentServiceItem.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves newList's current index as it was.
                    if (newList.isValidIndex(currentIndex))
                    {
                        newList.setCurrentIndex(currentIndex);
                    }
                }

                // Whenever the service has a list, its playback state is copied so the rows show
                // playing or paused.
                newList.playerState = audioService.getState();
            }

            // Also reached when the service has no list, which then simply receives newList.
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles the manager's results. A loaded or expanded list replaces the playlist, with the
     * stored modes applied, and is synced to the service and the adapter. PLAYLIST_NOT_LOADED
     * falls back to expansion, and an expansion error hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();
            boolean syncToService;

            if ("com.example.btsidol.Audio424962.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction))
            {
                // Decided before playlist is replaced: the service is given the new list below
                // only if it had none or held the old one.
                syncToService = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist fileList = Audio424962_PlaylistManager.getLastPlaylist();

                if (fileList != null)
                {
                    playlist = fileList;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshAdapter();

                    Playlist.ShuffleMode mode = getShuffleMode();
                    updateShuffleIcon(mode);

                    Playlist.RepeatMode rmode = getRepeatMode();
                    updateRepeatIcon(rmode);

                    // A loaded list is saved back through the manager. An expanded one is not
                    // saved here, because the expand intent already asks the manager to save.
                    savePlaylistToFile();

                    if (syncToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerControls();

                    // If the service is paused on this list, the paused blink resumes.
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() ==
                            AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.example.btsidol.Audio424962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction))
            {
                // When the manager reports that no list was loaded, the list is rebuilt from the
                // resources.
                expandPlaylist();
            }
            else if ("com.example.btsidol.Audio424962.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction))
            {
                syncToService = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist fileList = Audio424962_PlaylistManager.getLastPlaylist();

                if (fileList != null)
                {
                    playlist = fileList;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshAdapter();

                    Playlist.ShuffleMode mode = getShuffleMode();
                    updateShuffleIcon(mode);

                    Playlist.RepeatMode rmode = getRepeatMode();
                    updateRepeatIcon(rmode);

                    if (syncToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Hidden for every PLAYLIST_EXPANDED, even when no list was stored.
                hideRefreshProgress();
            }
            else if ("com.example.btsidol.Audio424962.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction))
            {
            }
            else if ("com.example.btsidol.Audio424962.PlaylistManager.broadcast.ERROR".equals(intentAction))
            {
                // The extra holds a PlaylistStatus name; valueOf throws for any other value.
                String statusName = intent.getStringExtra("com.example.btsidol.PlaylistManager.extra.STATUS");

                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status)
                    {
                    case ERROR_SAVING:
                        break;

                    case ERROR_LOADING:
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
     * Refresh saves the scroll and track state, then expands the list again. Share builds its text
     * from the service when it is prepared (its now-playing text plus the URI of a remote item),
     * otherwise from the playlist's current item. Shuffle items stay unhandled and also reach the
     * superclass; repeat items count as handled only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();

        boolean handled = false;

        switch (itemId)
        {
        case R.id.refresh:
            savePlaybackState();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            handled = true;
            break;

        case R.id.stop:
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;

        case R.id.share:
        {
            String listeningTo = "";

            if (audioService != null && audioService.isPrepared())
            {
                String title = audioService.getNowPlayingText();

                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                {
                    listeningTo = getString(R.string.listening_to, title);
                }

                AudioItem currentItem = audioService.getCurrentItem();

                if (currentItem != null && currentItem.isRemote())
                {
                    if (listeningTo.length() > 0)
                    {
                        listeningTo += " ";
                    }

                    listeningTo += currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                AudioItem currentItem = playlist.getCurrentItem();
                listeningTo = buildNowPlayingText(currentItem);
            }

            if (listeningTo.length() == 0)
            {
                listeningTo = getString(R.string.listening_to,
                        ShareHelper.getShareName(this, appThemeIndex));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
            startActivity(intent);
            handled = true;
            break;
        }

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        default:
            break;
        }

        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Saves the scroll and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();

        configChanging = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Builds each managed dialog once per id; its contents are filled in onPrepareDialog whenever
     * showDialog runs. OK or cancel on the info dialog clears showingTrackInfo, so a later
     * recreation no longer treats the dialog as open.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
        case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this).
                setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        showingTrackInfo = false;
                    }
                }).create();

        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling while a fetch runs stops the task and forgets the item. removeDialog
            // discards the dialog, so the next showDialog builds a new one.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface)
                {
                    if (metadataTask != null)
                    {
                        metadataTask.cancel(true);
                        metadataTask = null;
                        pendingItem = null;

                        Audio424962.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });

            return progressDialog;

        default:
            break;
        }

        return super.onCreateDialog(id);
    }

    /**
     * For the info dialog, this copies the fields into the view. For the progress dialog, it
     * starts the fetch that ends in showTrackInfo, choosing a stream, asset or cache task by the
     * item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
        case DIALOG_TRACK_INFO:
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (textView != null)
                {
                    String text;

                    // An empty title shows track_has_no_title instead of a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        text = trackInfoTitle;
                    }
                    else
                    {
                        text = getString(R.string.track_has_no_title);
                    }

                    textView.setText(text);
                }

                // Each optional section has a heading, a rule and a text view. All three are shown
                // with the text when it is non-empty and hidden together otherwise.
                View view, heading = null, rule = null;

                heading = trackInfoView.findViewById(R.id.artist_heading);
                rule = trackInfoView.findViewById(R.id.artist_line);
                view = trackInfoView.findViewById(R.id.artist_text);
                textView = (TextView)view;

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (rule != null)
                    {
                        rule.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (rule != null)
                    {
                        rule.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                rule = trackInfoView.findViewById(R.id.album_line);
                view = trackInfoView.findViewById(R.id.album_text);
                textView = (TextView)view;

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (rule != null)
                    {
                        rule.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (rule != null)
                    {
                        rule.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                rule = trackInfoView.findViewById(R.id.year_line);
                view = trackInfoView.findViewById(R.id.year_text);
                textView = (TextView)view;

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (rule != null)
                    {
                        rule.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (rule != null)
                    {
                        rule.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                rule = trackInfoView.findViewById(R.id.shoutcast_line);
                view = trackInfoView.findViewById(R.id.shoutcast_text);
                textView = (TextView)view;

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (rule != null)
                    {
                        rule.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (rule != null)
                    {
                        rule.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                rule = trackInfoView.findViewById(R.id.description_line);
                view = trackInfoView.findViewById(R.id.description_text);
                textView = (TextView)view;

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (rule != null)
                    {
                        rule.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text has been laid out.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (rule != null)
                    {
                        rule.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }

            break;

        case DIALOG_GETTING_TRACK_INFO:
            // Preparing this dialog starts the metadata request for pendingItem. Preparing it with
            // no pending item removes the dialog again and shows the error.
            if (pendingItem != null)
            {
                final AudioItem item = pendingItem;

                // Live sources are queried for stream info only when isNewHtml accepts the URL.
                // Otherwise the dialog opens with ShoutcastInfo.empty().
                if (item.source.isLiveStream())
                {
                    if (isNewHtml(item.uri))
                    {
                        pendingItem = item;
                        StreamInfoTask.ItemResultListener callback = new Audio424962_AudioItemListener(this, item);

                        // metadataTask holds the task so that cancelling the dialog or onDestroy
                        // can stop it.
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        metadataTask = streamTask;
                        streamTask.execute(new String[] { item.uri });
                    }
                    else
                    {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }

                    break;
                }

                pendingItem = item;
                TrackInfoCallback callback = new Audio424962_TrackInfoReadyListener(this, item);

                // Assets are opened as a file descriptor under the playlist folder when one is
                // set; for example, folder "music" and uri "a.mp3" give "music/a.mp3".
                if (item.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    metadataTask = assetTask;

                    try
                    {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;

                        if (folder != null && !"".equals(folder))
                        {
                            url = folder + "/" + url;
                        }

                        // openFd throws for a missing or compressed asset, and the catch below
                        // handles that IOException.
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(url) });
                    }
                    catch (IOException e)
                    {
                        // When the asset cannot be opened, the request is dropped. The progress
                        // dialog is removed through a handler post rather than from inside
                        // onPrepareDialog, and the title and description are shown alone.
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;

                        if (handler != null)
                        {
                            handler.post(new Audio424962_AudioItemResetTask(Audio424962.this, item));
                        }
                    }
                }
                else
                {
                    // Items that are neither live nor assets are read through the cache task by
                    // URI.
                    CacheInfoTask cacheTask = new CacheInfoTask(callback);
                    metadataTask = cacheTask;
                    cacheTask.execute(new String[] { item.uri });
                }
            }
            else
            {
                if (handler != null)
                {
                    // Posted to the handler so the error task runs after preparation finishes.
                    handler.post(new Audio424962_TrackInfoErrorTask(Audio424962.this));
                }
            }
            break;

        default:
            break;
        }
    }

    /**
     * Formats an item as its title, then whichever of artist, album and year are present in
     * parentheses and separated by commas, then the URI for remote items, all wrapped in the
     * listening_to string. For example, title "T", artist "A", year "Y" and remote uri "u" give "T
     * (A, Y) u". An item without a title uses its URI alone, and a null item gives the template
     * with an empty argument.
     */
    private String buildNowPlayingText(AudioItem currentItem)
    {
        String listeningTo = "";

        if (currentItem != null)
        {
            String title = currentItem.title;

            if (title != null && title.length() > 0)
            {
                String artist = currentItem.artist;
                String album = currentItem.album;
                String year = currentItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear)
                {
                    listeningTo = title + " (";

                    if (hasArtist)
                    {
                        listeningTo += artist;

                        if (hasAlbum)
                        {
                            listeningTo += ", " + album;
                        }

                        if (hasYear)
                        {
                            listeningTo += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        listeningTo += album;

                        if (hasYear)
                        {
                            listeningTo += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        listeningTo += year;
                    }

                    listeningTo += ")";
                }
                else
                {
                    listeningTo = title;
                }

                if (currentItem.isRemote())
                {
                    if (listeningTo.length() > 0)
                    {
                        listeningTo += " ";
                    }

                    listeningTo += currentItem.uri;
                }
            }
            else
            {
                String name = currentItem.uri;

                if (name != null && name.length() > 0)
                {
                    listeningTo = currentItem.uri;
                }
            }
        }

        listeningTo = getString(R.string.listening_to, listeningTo);
        return listeningTo;
    }

    private void showToast(String message)
    {
        // Null or empty messages show nothing.
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Shuffles the local list, then the service's list unless it is that same object (already
     * shuffled), and stores the mode so getShuffleMode returns it.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;

        if (serviceList != null)
        {
            serviceList.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // isSameInstance prevents shuffling one shared object twice, which would otherwise
                // happen after playerConnection adopts the service's list.
                boolean alreadyShuffled = playlist != null ? serviceList.isSameInstance(playlist) : false;

                if (!alreadyShuffled)
                {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                String modeName = shuffleMode.name();
                editor.putString(PREF_PLAYLIST_MODE, modeName);
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
        {
            showToast(msg);
        }
    }

    /**
     * Sets the mode on the service, the local list and the icon, then stores its name in the
     * shared store, so getRepeatMode returns it even before a playlist exists.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                String modeName = repeatMode.name();
                editor.putString(PREF_REPEAT_MODE, modeName);
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
        {
            showToast(msg);
        }
    }

    /**
     * Runs a cache pass over the playlist, so the rows show each track's cache state.
     */
    private void syncCache()
    {
        if (syncTask != null)
        {
            // Only the newest pass should apply: the previous task is cancelled and left to end by
            // itself.
            syncTask.cancel(true);
        }

        // A fresh task is needed each time, because an AsyncTask can be executed only once.
        syncTask = new CacheSyncTask();
        syncTask.activity = this;
        syncTask.execute();
    }

    /**
     * A named store, so every screen opening this name shares it, unlike getPreferences, which is
     * private to this activity class.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.example.btsidol.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies player broadcasts to the controls, but only while the service holds this playlist.
     * Broadcasts about any other list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingPlaylist())
            {
                return;
            }

            if ("com.example.btsidol.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.example.btsidol.extra.STATE");
                intent.getIntExtra("com.example.btsidol.extra.PLAYER_TYPE", 0);

                // valueOf throws if the state extra is missing or is not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                // Preparing sets the title from the service, shows the pause button, stops the
                // blink and resets the position.
                case Preparing:
                    if (audioService != null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updatePlayPauseVisibility(true);
                    resetTitleBlink();

                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText("0:00");
                    break;

                case Playing:
                    updatePlayerControls();
                    updatePlayPauseVisibility(true);
                    resetTitleBlink();
                    break;

                // Paused shows the play button and starts blinking the current time until the next
                // state change.
                case Paused:
                    updatePlayPauseVisibility(false);

                    if (blinker != null)
                    {
                        blinker.start();
                    }
                    break;

                case Stopped:
                    if (seekBar == null)
                    {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }

                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText("0:00");
                    updatePlayPauseVisibility(false);
                    resetTitleBlink();

                    // The title is cleared on stop, except when it is null or already shows
                    // no_track.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }
                    break;

                default:
                    // Nothing to do
                    break;
                }

                // Every state change redraws all rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.example.btsidol.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.example.btsidol.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    String timeText = TimeFormatter.format(position);
                    setCurrentTimeText(timeText);
                }
            }
            else if ("com.example.btsidol.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingTitle = intent.getStringExtra("com.example.btsidol.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track. A non-empty text arriving while the service is
                // stopped blanks the title instead, unless the title is unset or shows no_track,
                // in which case the text is shown.
                if (nowPlayingTitle == null || nowPlayingTitle.length() == 0)
                {
                    nowPlayingTitle = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlayingTitle = "";
                }

                setTrackTitle(nowPlayingTitle);
            }
            else if ("com.example.btsidol.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.example.btsidol.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.example.btsidol.extra.ERROR_MESSAGE");

                // An error message replaces the title; a missing message leaves the title as it
                // is.
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio424962_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Before each display of the menu, checks the submenu entries that match the stored shuffle
     * and repeat modes. Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        SubMenu modeItems = modeItem != null ? modeItem.getSubMenu() : null;

        if (modeItems != null)
        {
            Playlist.ShuffleMode playerMode = getShuffleMode();
            int menuId = playerMode == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;

            MenuItem item = modeItems.findItem(menuId);

            if (item != null)
            {
                item.setChecked(true);
            }
        }

        modeItem = menu.findItem(R.id.repeat_mode);
        modeItems = modeItem != null ? modeItem.getSubMenu() : null;

        if (modeItems != null)
        {
            Playlist.RepeatMode playerMode = getRepeatMode();
            int menuId;

            switch (playerMode)
            {
            case ONE_TRACK:
                menuId = R.id.repeat_mode_single;
                break;

            case ALL_TRACKS:
                menuId = R.id.repeat_mode_all;
                break;

            default:
                menuId = R.id.repeat_mode_off;
                break;
            }

            MenuItem item = modeItems.findItem(menuId);

            if (item != null)
            {
                item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration change in progress; onPause clears the flag.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Reloads the content ad once the base class signals a delayed load.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves the pending fetch item, the info dialog's fields and scroll offset, and the refresh
     * flags and title text that onCreate reads back. pendingItem is written only when set, so a
     * missing key restores as null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
        {
            outState.putParcelable(PREF_GETTING_TRACK_INFO_ITEM, pendingItem);
        }

        outState.putString(PREF_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(PREF_SHOWING_TRACK_INFO, showingTrackInfo);

        // The offset is read from the live view only while the dialog shows. Otherwise the key is
        // absent and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(PREF_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(PREF_TRACK_INFO_TRACK_TITLE, trackInfoTitle);
        outState.putString(PREF_TRACK_INFO_TRACK_ALBUM, trackInfoAlbum);
        outState.putString(PREF_TRACK_INFO_TRACK_ARTIST, trackInfoArtist);
        outState.putString(PREF_TRACK_INFO_TRACK_YEAR, trackInfoYear);
        outState.putString(PREF_TRACK_INFO_TRACK_SHOUTCAST, trackInfoShoutcast);
        outState.putString(PREF_TRACK_INFO_TRACK_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(PREF_START_PROGRESS_WHEN_ACTION_READY, refreshInProgress);
        outState.putBoolean(PREF_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PREF_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(PREF_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Tints the shuffle button with the accent when shuffle is on and with iconColor when it is
     * off. The drawable is reset only for SEQUENTIAL.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            int color;

            switch (shuffleMode)
            {
            case SHUFFLE:
                color = accentColor;
                break;

            default:
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = iconColor;
                break;
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Picks the single-track icon for ONE_TRACK and the plain icon otherwise, tinted with the
     * accent while repeat is on. The SRC_IN filter at the end replaces any filter set in a case.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatButton != null)
        {
            int color;

            switch (repeatMode)
            {
            case OFF:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = iconColor;
                break;

            case ONE_TRACK:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = accentColor;
                break;

            case ALL_TRACKS:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = accentColor;
                break;

            default:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = iconColor;
                break;
            }

            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * A toolbar color other than -1 becomes the background of the controls. The status bar color
     * is passed on as the accent, so -1 there falls back to the theme's toolbar color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor)
    {
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;

            // Found by the id the controls layout keeps after inflation in onCreate.
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(statusBarColor);
    }

    /**
     * With defaultAccent -1 the accent is the toolbar color of the toolbar theme, and it keeps its
     * previous value when that attribute does not resolve. Transport buttons, title and times use
     * the accent; shuffle and repeat use iconColor, the theme's secondary color for the accent.
     */
    private void applyThemeColors(int defaultAccent)
    {
        if (defaultAccent == -1)
        {
            int resourceID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (resourceID != 0)
            {
                Context context = ThemeUtils.getThemedContext(this, resourceID);
                accentColor = ThemeUtils.getToolbarColor(context);
            }
        }
        else
        {
            accentColor = defaultAccent;
        }

        // iconColor starts equal to the accent and is replaced by the theme's secondary color when
        // the theme resolves.
        iconColor = accentColor;

        int resourceID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (resourceID != 0)
        {
            Context context = ThemeUtils.getThemedContext(this, resourceID);
            iconColor = ThemeUtils.getSecondaryColor(context, accentColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);

        if (playButton != null)
        {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);

        if (pauseButton != null)
        {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);

        if (trackTitle != null)
        {
            trackTitle.setTextColor(accentColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);

        if (currentTime != null)
        {
            currentTime.setTextColor(accentColor);
        }

        ImageView prev = (ImageView)findViewById(R.id.prev);

        if (prev != null)
        {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView)findViewById(R.id.next);

        if (next != null)
        {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);

        if (shuffle != null)
        {
            shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeat != null)
        {
            repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);

        if (totalTime != null)
        {
            totalTime.setTextColor(accentColor);
        }
    }
}
