/*
 * Shows one playlist of audio tracks in a list with player controls and a track-info dialog, and
 * forwards play, cache, ringtone and share actions to background services as started-service
 * intents. The playlist is either built straight from resource arrays or loaded or expanded by a
 * playlist manager service, which reports back through local broadcasts; each received playlist is
 * reconciled with the one the bound playback service holds. onStart binds the playback and cache
 * services and registers three local receivers, onStop undoes all of that, and every UI refresh
 * checks isPlayingCurrentPlaylist so that a service busy with another playlist does not drive this
 * screen. Setting a sound first needs the system write-settings grant, then storage permission,
 * with the pending request carried across the prompts in two fields. Shuffle and repeat modes
 * persist in a named preferences file, while the list scroll position goes to the activity's own
 * preferences.
 */
package com.prirodex.walii;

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

import java.io.File;
import java.io.IOException;

public class Audio609496 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.AdapterItemListener, AudioListAdapter.AdapterClickListener {

    /**
     * Permission request codes. The three SET values serve both as the requestPermissions code and
     * as the pendingPermissionRequest marker, so onRequestPermissionsResult can switch on them
     * directly; REQUEST_NONE (-1) means nothing is pending. REQUEST_WRITE_SETTINGS only tags the
     * result of the system settings screen in onActivityResult.
     */
    private static final int REQUEST_NONE = -1;
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Context menu actions are stored as the menu group id, while the item id carries the track
     * position; onContextItemSelected switches on the group and reads the position back from
     * getItemId.
     */
    private static final int CONTEXT_MENU_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_SET_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_GET_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_PLAY_FROM_CACHE = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESET = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    /**
     * Ids for the managed dialogs created in onCreateDialog and refilled in onPrepareDialog each
     * time showDialog runs.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Shared by every instance; only isParentReachable uses it, to test the current theme.
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

    /**
     * Content view of the track-info dialog, inflated in onCreateDialog. onPrepareDialog fills its
     * rows and onSaveInstanceState reads its scroll offset, so both do nothing until the dialog
     * has been created once.
     */
    private View trackInfoView;

    /**
     * Runs when the playback service binds. It stores the service, refreshes the controls, then
     * reconciles playlists: a non-empty service playlist that is the same as ours replaces our
     * instance, so index and state come from the service, while an empty or missing one is given
     * ours. A pending auto-play request is served last, once a service is there to play it.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service hands back a LocalBinder; its service field yields the AudioService
            // instance, and the null checks below guard every use of it.
            LocalBinder binder = (LocalBinder) service;
            Audio609496.this.audioService = (AudioService) binder.service.get();
            Audio609496.this.playerBound = true;

            // Refreshes before any playlist swap so the controls leave the placeholder state as
            // soon as the binding exists.
            Audio609496.this.refreshPlayerUi();

            // A paused session on this playlist is shown by blinking the current-time text, as the
            // STATE_CHANGED receiver does for a later pause.
            if (Audio609496.this.audioService != null && Audio609496.this.isPlayingCurrentPlaylist() && Audio609496.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio609496.this.startBlink();
            }

            if (Audio609496.this.playlist != null) {
                if (Audio609496.this.audioService != null) {
                    Playlist servicePlaylist = Audio609496.this.audioService.getPlaylist();
                    // A service playlist with tracks is kept as the master copy; only when it has
                    // none, or is missing, does the service receive the activity's list.
                    if (servicePlaylist != null && servicePlaylist.getCount() != 0) {
                        // Adopting the service's object means later changes to the current index
                        // or shuffle order are seen by both sides without copying.
                        if (Audio609496.this.playlist.isSamePlaylist(servicePlaylist)) {
                            Audio609496.this.playlist = servicePlaylist;
                            // Zero start position with restoring turned off makes the next play
                            // begin at the start of the track instead of a saved offset.
                            Audio609496.this.audioService.startPosition = 0;
                            Audio609496.this.audioService.setRestorePosition(false);
                            AudioListAdapter adapter = (AudioListAdapter) Audio609496.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        Audio609496.this.audioService.setPlaylist(Audio609496.this.playlist);
                        Audio609496.this.audioService.startPosition = 0;
                        Audio609496.this.audioService.setRestorePosition(false);
                    }

                    // An explicit track from the launching intent wins over the generic auto-play
                    // of track 0; both flags are cleared so the request runs only once.
                    if (Audio609496.this.autoPlayTrack >= 0) {
                        Audio609496.this.playTrackAt(Audio609496.this.autoPlayTrack);
                        Audio609496.this.autoPlayTrack = -1;
                        Audio609496.this.autoPlayPending = false;
                    } else if (Audio609496.this.autoPlayPending) {
                        Audio609496.this.playTrackAt(0);
                        Audio609496.this.autoPlayPending = false;
                    }
                }
            }

            // Redraws the shuffle and repeat indicators from the saved modes after the service
            // state is known.
            Audio609496.this.updateModeButtons();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Audio609496.this.playerBound = false;
        }
    };

    /**
     * Runs when the cache service binds; the cache sync task can only run after this, since it
     * reads audioCacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            Audio609496.this.audioCacheService = (AudioCacheService) binder.service.get();
            Audio609496.this.cacheBound = true;

            // Two fixed file names are passed to the cache service before the sync task starts.
            Audio609496.this.audioCacheService.preloadFile("audio_cache.dat");
            Audio609496.this.audioCacheService.setCurrentFileRequest("Audio609496_cache.dat");

            // A fresh task per connection, since an AsyncTask can run only once; onStop cancels
            // and drops it.
            Audio609496.this.cacheSyncTask = new CacheSyncTask();
            Audio609496.this.cacheSyncTask.activity = Audio609496.this;
            Audio609496.this.cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Audio609496.this.cacheBound = false;
            // Losing the cache service also drops the cache handle, and cacheBound going false
            // lets onStart bind again.
            Audio609496.this.cacheHandle = null;
        }
    };

    /**
     * Local (in-process) broadcast hub used to register and unregister all three receivers.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is null while unregistered; onStart registers only null ones and onStop
     * unregisters and nulls them, so a start/stop pair never registers twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The activity's playlist. It may be replaced by the service's own instance in
     * onServiceConnected or by a manager-loaded one in PlaylistManagerReceiver, so other code must
     * not hold an old reference.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Cleared on cache disconnect.
     */
    private AudioCacheApi cacheHandle;
    private CacheSyncTask cacheSyncTask;

    private boolean retainingInstance;
    /**
     * playerBound is true once the connection callback ran; playerBinding is true from the
     * bindService call on, so onStart does not bind a second time while a bind is still pending.
     */
    private boolean playerBound = false;
    private boolean playerBinding = false;
    private boolean cacheBound;
    /**
     * Read from podcast preferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * autoPlayPending asks for track 0 once the list and service are ready; autoPlayTrack holds an
     * explicit index from the launch intent, with -1 meaning none.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    private SeekBar seekBar;
    private TextView timeCurrentView, timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton;

    /**
     * Created with the activity on the main thread, so runnables posted here run on the main
     * thread; loader callbacks post their dialog changes through it.
     */
    private final Handler handler = new Handler();

    /**
     * needRefreshAction keeps the refresh menu item; startProgressWhenReady remembers a refresh
     * animation asked for before the menu existed.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    private boolean playlistExpandable;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item; the refresh animation methods use it
     * to decide between acting now and deferring.
     */
    private MenuItem refreshMenuItem;

    /**
     * Flipped on every blink tick to alternate the current-time text between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Both tints start equal and are overwritten by applyThemeColors; activeColor tints enabled
     * controls and inactiveColor the shuffle and repeat indicators when off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private int toolbarColor;

    /**
     * Display rotation recorded at creation.
     */
    private int lastRotation = -1;

    /**
     * One Toast reused by showToast so a new message replaces the one on screen instead of queuing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Mirror of the text last put in the title view; compared with the no_track string to decide
     * whether the title may be overwritten, and saved across recreation.
     */
    private String statusText;

    /**
     * Gates for the context menu entries and the share action; each starts true.
     */
    private boolean ringtoneAllowed = true, notificationAllowed = true, alarmAllowed = true;
    private boolean shareAllowed = true, shareVisible = true;

    /**
     * -1 means the app-name resource has not been looked up yet; onCreate fills it once for the
     * share fallback text.
     */
    int appNameResId = -1;
    /**
     * Set before any permission prompt and reset to REQUEST_NONE and -1 once the request is
     * served, declined or cancelled, so a stale request is never replayed.
     */
    private int pendingPermissionRequest = REQUEST_NONE;
    private int pendingPermissionSound = -1;

    /**
     * Track-info dialog state; each of these is written to the saved instance state and read back
     * in onCreate so the dialog survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up. Non-null means a lookup is wanted; loader callbacks test
     * it to decide whether their result should still be shown.
     */
    AudioItem pendingItem;
    /**
     * The running lookup, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoLoader currentTask;
    /**
     * URL compared by isNewUrl to skip a repeat stream lookup; volatile so a write on one thread
     * is seen by reads on another.
     */
    volatile String lastUrl;
    /**
     * True while the info dialog should be on screen; its OK and cancel handlers clear it so
     * recreation does not bring it back.
     */
    boolean showingTrackInfo;

    /**
     * Called by the base activity to inflate the screen layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The parent (up) navigation is offered only under the material theme.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.isTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio609496_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Row tap from the adapter. A negative index is dropped here, before playTrackAt would pass it
     * to the playlist and the adapter.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) return;
        playTrackAt(index);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * True only when a service is bound, this activity has a playlist and the service's playlist
     * is the same one; controls, seek bar and receivers are all gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Stopping the blinker can leave the time text invisible mid-cycle, so it is made visible
     * again here.
     */
    private void stopBlinkTimer() {
        if (this.blinkTimer != null && this.timeCurrentView != null) {
            this.blinkTimer.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Started when playback of this playlist is paused; the blinker drives the runnable in
     * blinkTimer.
     */
    private void startBlink() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Reads both modes from preferences and redraws their indicators.
     */
    private void updateModeButtons() {
        updateShuffleButton(getShuffleMode());
        updateRepeatButton(getRepeatMode());
    }

    /**
     * Maps a RingtoneManager type to its label for error messages; any other type throws
     * IllegalArgumentException, and callers pass only the three handled types.
     */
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * A null URL never counts as new. With lastUrl null, any non-null URL is new; with lastUrl
     * "a", "a" is not and "b" is.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(this.lastUrl);
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service builds for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * Builds share text. With a title, any of album, artist and year go in parentheses,
     * comma-separated, in that order: title "Song", no album, artist "A", year "1999" gives "Song
     * (A, 1999)". Remote items append their URI after a space; with no title the URI alone is
     * used. The result is always passed through the listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying = title + " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlaying += artist;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                } else {
                    nowPlaying = title;
                }
                // Remote tracks also share their address so the recipient can open the stream.
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                String streamUrl = item.uri;
                if (streamUrl != null && streamUrl.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        // Even an empty description ends up inside the listening_to template.
        nowPlaying = getString(R.string.listening_to, nowPlaying);

        return nowPlaying;
    }

    /**
     * Assumes a phone unless TelephonyManager reports PHONE_TYPE_NONE, as devices without
     * telephony do; a missing TelephonyManager also counts as a phone.
     */
    private boolean hasPhoneService() {
        boolean hasPhone = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhone = false;
            }
        }
        return hasPhone;
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so only API 23 and later
     * ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    /**
     * Final step of setting a sound. It needs mounted external storage, a playlist, a valid
     * position and a non-live item; a ringtone also needs a phone. Each failed check shows its own
     * toast; on success SetRingtoneService does the work and replies through local broadcasts.
     */
    private void setSound(int position, int type) {
        String state = Environment.getExternalStorageState();
        // The file is written to external storage, so nothing happens unless it is mounted.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }
                if (item != null) {
                    // A live stream has no fixed file to use as a sound, so it is refused with a
                    // message naming the sound type.
                    if (item.type.isLiveStream()) {
                        String errorMessage = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The item, its folder and the RingtoneManager type are all the service
                        // gets; the folder lets it find asset files stored under a subfolder.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.prirodex.walii.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.prirodex.walii.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.prirodex.walii.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String errorMessage = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the pending request, then asks the user to open the system write-settings screen for
     * this package. The screen's result returns to onActivityResult with REQUEST_WRITE_SETTINGS,
     * which resumes the request; declining or cancelling the dialog clears the pending state.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        this.pendingPermissionRequest = type;
        this.pendingPermissionSound = position;
        String request = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // showConfirmDialog wires this listener to both buttons, so the button is told
                // apart by which.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Opens the write-settings page for this package only, instead of the
                        // general list.
                        intent.setData(Uri.parse("package:com.prirodex.walii"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio609496.this.pendingPermissionRequest = REQUEST_NONE;
                        Audio609496.this.pendingPermissionSound = -1;
                        break;
                    default:
                        Audio609496.this.pendingPermissionRequest = REQUEST_NONE;
                        Audio609496.this.pendingPermissionSound = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                Audio609496.this.pendingPermissionRequest = REQUEST_NONE;
                Audio609496.this.pendingPermissionSound = -1;
            }
        };

        showConfirmDialog(request, onClickListener, onCancelListener);
    }

    /**
     * Second step of setting a sound, reached once write-settings is allowed. Without storage
     * permission it asks, showing the rationale first when the platform says to; the answer
     * arrives in onRequestPermissionsResult with the type as request code. With permission the
     * type is mapped and setSound runs at once.
     */
    private void setSoundWithPermission(int type, int position) {
        // Saved first so the rationale dialog and the permission result can both find the request.
        this.pendingPermissionRequest = type;
        this.pendingPermissionSound = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String rationale = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored request as the code, so
                                // onRequestPermissionsResult picks the matching sound type.
                                ActivityCompat.requestPermissions(Audio609496.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio609496.this.pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio609496.this.pendingPermissionRequest = REQUEST_NONE;
                                Audio609496.this.pendingPermissionSound = -1;
                                break;
                            default:
                                Audio609496.this.pendingPermissionRequest = REQUEST_NONE;
                                Audio609496.this.pendingPermissionSound = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Audio609496.this.pendingPermissionRequest = REQUEST_NONE;
                        Audio609496.this.pendingPermissionSound = -1;
                    }
                };

                showConfirmDialog(rationale, onClickListener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Maps request code to sound type: REQUEST_SET_ALARM (3) becomes
            // RingtoneManager.TYPE_ALARM. An unknown code sets nothing but still clears the
            // pending request.
            int setToType;
            switch (type) {
                case REQUEST_SET_RINGTONE:
                    setToType = RingtoneManager.TYPE_RINGTONE;
                    setSound(position, setToType);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    setToType = RingtoneManager.TYPE_NOTIFICATION;
                    setSound(position, setToType);
                    break;
                case REQUEST_SET_ALARM:
                    setToType = RingtoneManager.TYPE_ALARM;
                    setSound(position, setToType);
                    break;
            }

            this.pendingPermissionRequest = REQUEST_NONE;
            this.pendingPermissionSound = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist. maxAge is passed as the max-age
     * extra; onCreate sends 24*60*60*1000 = 86,400,000 ms, or 0 when a dialog is being restored.
     * The reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.prirodex.walii.Audio609496.PlaylistManager.action.LOAD", null, this, Audio609496_PlaylistManager.class);
        intent.putExtra("com.prirodex.walii.PlaylistManager.extra.FILENAME", "Audio609496_playlist.json");
        intent.putExtra("com.prirodex.walii.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the dialog fields from a stream lookup. Download.empty() is compared by reference as
     * the no-data value; with data the title gets the stream's song title after two line
     * separators, and the stream block lists status, listener counts and bitrate. Artist, album
     * and year are blanked so their rows are hidden.
     */
    private void fillTrackInfo(AudioItem item, Download download) {
        String shoutcast;
        if (download != null && download != Download.empty()) {
            String newline = System.getProperty("line.separator");

            String songTitle = download.getSongTitle();
            this.trackInfoTitle = songTitle.length() > 0 ? item.title + newline + newline + songTitle : item.title;

            int status = download.streamStatus;
            // Any non-zero stream status counts as online.
            String statusText = getString(status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

            shoutcast = statusText + newline + getString(R.string.metadata_current_listeners, download.currentListeners, download.uniqueListeners) + newline + getString(R.string.metadata_peak_listeners, download.peakListeners) + newline + getString(R.string.metadata_max_listeners, download.maxListeners) + newline + getString(R.string.metadata_bitrate, download.bitrate);
        } else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }

        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Called when a lookup finishes. Clearing currentTask and pendingItem first makes later
     * callbacks treat the lookup as over; the dialog swap is posted to the main-thread handler
     * because the caller may run elsewhere.
     */
    void showTrackInfo(AudioItem item, Download download) {
        currentTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not dismissed, so the next lookup creates a
                    // fresh one.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    Audio609496.this.fillTrackInfo(item, download);
                    // New info always opens at the top; a saved offset only applies when restoring
                    // the same dialog.
                    Audio609496.this.trackInfoScrollY = 0;

                    Audio609496.this.showingTrackInfo = true;
                    Audio609496.this.showDialog(Audio609496.DIALOG_TRACK_INFO);

                    Audio609496.this.isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Ends a lookup: the running loader, the pending item and the shown fields are cleared.
     */
    void resetTrackInfo() {
        this.currentTask = null;
        this.pendingItem = null;
        this.trackInfoTitle = this.trackInfoArtist = this.trackInfoAlbum = this.trackInfoYear = null;
        this.trackInfoShoutcast = this.trackInfoDescription = null;
    }

    /**
     * Info freshly fetched for an item's URL is shown from the top of the dialog.
     */
    void showTrackInfoFromURL() {
        this.trackInfoScrollY = 0;
    }

    /**
     * The controls show the service's playback state again.
     */
    void reflectStatus() {
        refreshPlayerUi();
    }

    /**
     * Saves the first fully visible row (0 when none), and with a playlist also its player state
     * name and current index, in the activity's own preferences. refreshList reads listIndex back
     * to scroll; commit writes synchronously before returning.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) index = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Moves the seek bar once per second while playing. It reschedules itself on the seek bar only
     * while the service reports playing, so it stops by itself on pause or stop. A position of -1
     * shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (Audio609496.this.audioService != null) {
                if (Audio609496.this.seekBar != null) {
                    int timeSecs = Audio609496.this.audioService.getPosition();
                    if (timeSecs != -1) {
                        Audio609496.this.seekBar.setProgress(timeSecs);
                        Audio609496.this.setCurrentTimeText(TimeFormat.format(timeSecs));
                    } else {
                        Audio609496.this.seekBar.setProgress(timeSecs);
                        Audio609496.this.setCurrentTimeText("0:00");
                    }

                    if (Audio609496.this.audioService.isPlaying()) {
                        Audio609496.this.seekBar.postDelayed(Audio609496.this.progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each tick flips the current-time text between visible and invisible; the timing comes from
     * Blinker, and startBlink and stopBlinkTimer control it.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (Audio609496.this.timeCurrentView != null) {
                if (Audio609496.this.blinkVisible) {
                    Audio609496.this.timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    Audio609496.this.timeCurrentView.setVisibility(View.INVISIBLE);
                }
                Audio609496.this.blinkVisible = !Audio609496.this.blinkVisible;
            }
        }
    });

    /**
     * Reconciles the cache service's records with the files on disk and with what the playback
     * service is doing, on a background thread. It returns whether any record changed, and
     * onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio609496 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;

            // Both a playlist and a bound cache service are needed; otherwise the task returns
            // false and the list is left alone.
            if (playlist != null && this.activity.audioCacheService != null) {
                boolean allowCache = CacheSettings.isEnabled();
                boolean allowDownload = CacheSettings.isAutoDownloadEnabled();

                // With the player bound, play states are also synced; without it only the
                // downloaded flags are checked, in the else branch.
                if (this.activity.audioService != null) {
                    boolean isSameList = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item is used so no track
                    // here matches as current.
                    AudioItem currentItem = isSameList ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = this.activity.playlist.getCount();
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem playlistItem = this.activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String filename = playlistItem.uri;
                            boolean isCurrentItem = playlistItem.matches(currentItem);

                            // Only tracks the cache service already knows are reconciled against
                            // disk; unknown tracks can still get a play state below.
                            if (this.activity.audioCacheService.hasItem(filename)) {
                                CacheItem item = this.activity.audioCacheService.getCacheItem(filename);
                                if (item.cached) {
                                    // A record marked cached whose file is gone, or with caching
                                    // turned off, is marked not downloaded.
                                    if (!(allowCache && this.activity.isCachedFileAvailable(item.cacheFile))) {
                                        this.activity.audioCacheService.setItemDownloaded(filename, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowCache && this.activity.isCachedFileAvailable(item.cacheFile)) {
                                        this.activity.audioCacheService.setItemDownloaded(filename, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Uses the state from the record fetched above, before this pass
                                // updated it.
                                CacheItem.CacheState currentState = item.state;

                                // With auto-download on, queued tracks start downloading here;
                                // live streams and non-cacheable tracks are skipped.
                                if (allowDownload && currentState == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(playlistItem.uri);
                                    }
                                } else if ((currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) && (!isSameList || !isCurrentItem)) {
                                    this.activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while playing,
                            // PAUSED while paused, and keeps its state when stopped.
                            if (isSameList && isCurrentItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Same disk reconciliation without a player; continue skips records that
                    // already match so they do not count as changes.
                    int numItems = this.activity.playlist.getCount();
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem playlistItem = this.activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String filename = playlistItem.uri;

                            if (this.activity.audioCacheService.hasItem(filename)) {
                                CacheItem item = this.activity.audioCacheService.getCacheItem(filename);
                                if (item.cached) {
                                    if (allowCache && this.activity.isCachedFileAvailable(item.cacheFile)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemDownloaded(filename, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (allowCache && this.activity.isCachedFileAvailable(item.cacheFile)) {
                                        this.activity.audioCacheService.setItemDownloaded(filename, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread; a cancelled task or an unchanged cache leaves the list as
            // drawn.
            Boolean resultBool = (Boolean) result;
            if (!isCancelled() && resultBool.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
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
     * SHUFFLE keeps the current drawable tinted active; SEQUENTIAL and any other mode set the
     * shuffle icon tinted inactive.
     */
    private void updateShuffleButton(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (mode) {
                case SHUFFLE:
                    color = this.activeColor;
                    shuffleButton.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    shuffleButton.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist, reshuffling it on SHUFFLE, then to the
     * service's playlist. The service's list is reshuffled only when its order differs from ours,
     * so the two are not shuffled twice into different orders. The mode is then shown, saved as
     * PLAYLIST_MODE and announced when a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (!(this.playlist != null && servicePlaylist.hasSameOrder(this.playlist))) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleButton(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both in the active tint;
     * OFF and any other mode show the repeat icon in the inactive tint.
     */
    private void updateRepeatButton(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color;
            switch (mode) {
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    repeatButton.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The SRC_IN filter set two lines below replaces this one, so the active tint
                    // is what shows.
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    repeatButton.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    repeatButton.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    repeatButton.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service hears the mode first so playback follows it at once; the playlist, indicator and
     * REPEAT_MODE preference follow.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        updateRepeatButton(mode);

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
     * Both buttons share one click listener, so it must switch on which; back or a tap outside
     * reaches the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Named file for the shuffle and repeat modes, separate from getPreferences, which holds the
     * list position.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.prirodex.walii.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF when absent; a stored name such as "ONE_TRACK" maps to
     * that mode through valueOf. valueOf never returns null, so the playlist and service fallbacks
     * below run only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Exactly one of play and pause is visible: pause only when the service is playing this
     * playlist, play in every other case. The buttons are looked up lazily because onStop does not
     * keep them fresh.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean currentIsPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (currentIsPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (currentIsPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Empty or null messages are ignored; the shared Toast gets the new text and is shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the playing track. If the
     * service's list is different from ours and not the same playlist, it returns without touching
     * the service; otherwise the playing item's index is found in the new list and the service's
     * state is copied over. A service without a playlist simply receives the new one.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Prepares the comparisons made below.
                Playlist.prepareCompare();
                if (!servicePlaylist.isIdenticalTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it still points at the item the
                    // service is playing; otherwise the item is searched, first as an object, then
                    // by URI. Example: service index 3 holds X while Y plays, Y is at 5 in the new
                    // list, so the new list's current index becomes 5.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(trackIndex), this.audioService.getCurrentItem())) {
                        AudioItem playingItem = this.audioService.getCurrentItem();
                        if (playingItem != null) {
                            trackIndex = newPlaylist.indexOf(playingItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copies the service's playback state so the list can show which row is playing.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Tints the controls. A color of -1 means none was supplied, so the active tint comes from the
     * toolbar theme's text color when that theme exists; the inactive tint is a faded version of
     * it. Transport buttons and texts get the active tint, shuffle and repeat the inactive one
     * until their update methods run.
     */
    private void applyThemeColors(int color) {
        if (color != -1) {
            this.activeColor = color;
        } else {
            int resId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.wrap(this, resId));
            }
        }

        // Falls back to the active tint when no toolbar theme is set, so the indicators are never
        // left on an older value.
        this.inactiveColor = this.activeColor;
        int resId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            this.inactiveColor = ThemeUtils.getFadedColor(ThemeUtils.wrap(this, resId), this.activeColor);
        }

        ImageView iv;

        iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView tv;

        tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.activeColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.activeColor);
        }

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(this.inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(this.inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(this.activeColor);
        }
    }

    /**
     * Redraws the player strip from the service. When the service plays this playlist and is
     * ready, seek bar range, position, times and title come from it and the once-per-second
     * updater is scheduled if it is playing. Otherwise everything is reset to the placeholder and
     * the list is redrawn so no row stays marked as playing.
     */
    private void refreshPlayerUi() {
        // Looked up every time because onStop clears the cached seek bar.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isReady()) {
                    // The seek bar runs in the same units as getDuration and getPosition, so a
                    // progress value can be passed to seekTo unchanged.
                    this.seekBar.setMax(this.audioService.getDuration());

                    // The title is replaced only when no title view is cached or it shows nothing
                    // or the no-track text, so an error message set by the receiver is not
                    // overwritten. playTrackAt clears the cached view to force a replacement.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    String currentTime;
                    int timeSecs = this.audioService.getPosition();
                    if (timeSecs != -1) {
                        this.seekBar.setProgress(timeSecs);
                        currentTime = TimeFormat.format(timeSecs);
                    } else {
                        this.seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);

                    timeSecs = this.audioService.getDuration();
                    String timeText = timeSecs != -1 ? TimeFormat.format(timeSecs) : "0:00";
                    setTotalTimeText(timeText);

                    if (this.audioService.isPlaying()) {
                        // A further updater post while one is already pending makes both run; each
                        // stops once playback stops.
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // User drags seek only when this playlist is playing; the time text follows the
                // drag either way.
                this.seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                if (fromUser && Audio609496.this.audioService != null) {
                                    boolean isPlayingCurrentPlaylist = Audio609496.this.isPlayingCurrentPlaylist();
                                    if (isPlayingCurrentPlaylist) {
                                        Audio609496.this.audioService.seekTo(progress);
                                    }
                                    String currentTime = TimeFormat.format(progress);
                                    Audio609496.this.setCurrentTimeText(currentTime);
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        }
                );

                // Reached only with a non-null service, checked at the top of the branch.
                boolean isActive = this.audioService.isPlaying();
                updatePlayPauseButtons(isActive);
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinkTimer();
                // recyclerView is set in onCreate, which always runs before the onStart call that
                // first reaches here.
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Zeroes the seek bar and the current-time text, looking the bar up if onStop cleared it.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * statusText is updated even when the view is missing, so the text is saved and restored with
     * the instance state.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (this.timeTotalView == null) {
            this.timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (this.timeTotalView != null) {
            this.timeTotalView.setText(text);
        }
    }

    /**
     * Before onCreateOptionsMenu there is no item to animate, so the flag makes that method start
     * the animation later.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Also drops a deferred request so a finished refresh does not start animating afterwards.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Plays one track. The playlist's current index is moved first so the list highlights it; the
     * item comes from the adapter, and nothing is sent without both an item and a service. The
     * service gets our playlist, starts at zero and receives the play action with the index.
     */
    private void playTrackAt(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(position);
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;

            this.audioService.setRestorePosition(false);

            Intent intent = new Intent(this.audioService.getPlayAction(), null, Audio609496.this, this.audioService.getClass());
            intent.putExtra("com.prirodex.walii.extra.TRACK_INDEX", position);

            startService(intent);
            // Clearing the cached title view makes the next refreshPlayerUi write the new track's
            // title.
            this.trackTitleView = null;
            // Without a binding yet, the play intent itself is used to bind, and
            // onServiceConnected will refresh the UI.
            if (!this.playerBound) {
                this.playerBinding = true;
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Shows the current playlist: the adapter is created on the first call and only given the new
     * list after that. The saved list position is restored, then a pending auto-play request is
     * served when the service is stopped, or paused on another playlist, so a running session is
     * not cut off. Both flags are cleared either way, so the request is tried once.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter == null) {
            // The activity is passed as both item listener and click listener.
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio609496));
        } else {
            AudioListAdapter audioListAdapter = (AudioListAdapter) adapter;
            audioListAdapter.setPlaylist(this.playlist);
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }

        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                Playlist servicePlaylist = this.audioService.getPlaylist();
                boolean isSameList = this.playlist.isSamePlaylist(servicePlaylist);
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSameList)) {
                    playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
                this.autoPlayPending = false;
            } else if (this.autoPlayPending) {
                Playlist servicePlaylist = this.audioService.getPlaylist();
                boolean isSameList = this.playlist.isSamePlaylist(servicePlaylist);
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSameList)) {
                    playTrackAt(0);
                }

                this.autoPlayPending = false;
            }
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. The playlist description,
     * with current modes, goes through the manager's static setter because only resource ids and
     * flags travel in the intent. The manager saves the result and replies with PLAYLIST_EXPANDED
     * or an ERROR status, both of which stop the animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.prirodex.walii.Audio609496.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio609496_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio609496/playlist_1049555_591227_609496";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio609496_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.prirodex.walii.PlaylistManager.extra.FILES_RES_ID", R.array.Audio609496_track_files);
        intent.putExtra("com.prirodex.walii.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio609496_track_titles);
        intent.putExtra("com.prirodex.walii.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio609496_track_descriptions);
        intent.putExtra("com.prirodex.walii.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio609496_track_types);
        intent.putExtra("com.prirodex.walii.PlaylistManager.extra.FILENAME", "Audio609496_playlist.json");
        intent.putExtra("com.prirodex.walii.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The playlist object itself travels through the manager's static setter; the intent names
     * only the action and the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.prirodex.walii.Audio609496.PlaylistManager.action.SAVE", null, this, Audio609496_PlaylistManager.class);
        intent.putExtra("com.prirodex.walii.PlaylistManager.extra.FILENAME", "Audio609496_playlist.json");
        Audio609496_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Always yields "audio_event".
     */
    private static String getEventKey() {
        String activityType = "Audio".toLowerCase();
        return activityType + "_event";
    }

    /**
     * Sets up views and listeners, restores dialog and refresh state, then gets a playlist.
     * Bindings and receivers wait until onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent;

        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio609496_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id from its own layout.
            musicControls.setInflatedId(View.NO_ID);
            View v = musicControls.inflate();
            if (v == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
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

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The row size does not depend on the content, so the list skips re-measuring itself on
        // data changes.
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.appNameResId == -1) {
            this.appNameResId = ColorUtils.getAppNameRes(this);
        }

        boolean showingDialog = false;

        // Restores what onSaveInstanceState wrote; a restored info dialog or pending lookup also
        // changes the playlist's load age below.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingDialog = this.showingTrackInfo;

            this.lastUrl = savedInstanceState.getString("LastBad7Html");

            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                showingDialog = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean autoPlay = false;

        intent = getIntent();
        if (intent != null) {
            // An explicit track index from the launching intent; coming from the notification
            // suppresses the generic auto-play of track 0.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            autoPlay = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of track 0 is only for a fresh start that did not come from the notification.
        this.autoPlayPending = savedInstanceState == null && !autoPlay;

        // When the manager is idle, an expandable playlist is loaded from its saved file, or
        // expanded if none loads, and a fixed one is built straight from resources. When it is
        // busy, recreation only restores the flags and the animation; the manager's broadcast
        // delivers the playlist.
        if (!Audio609496_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio609496_track_types, R.array.Audio609496_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 24 h = 86,400,000 ms for a normal start; a dialog being restored asks for 0.
                long maxAge = !this.showingTrackInfo && !showingDialog ? 24 * 60 * 60 * 1000L : 0L;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio609496/playlist_1049555_591227_609496";
                // Files, titles, descriptions and types come from parallel resource arrays,
                // indexed alike.
                builder = builder.fromResources(this, R.array.Audio609496_track_files, R.array.Audio609496_track_titles, R.array.Audio609496_track_descriptions, R.array.Audio609496_track_types);
                builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                this.playlist = builder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio609496_track_types, R.array.Audio609496_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio609496_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        // Display rotation recorded at creation.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }

        // -1 derives the tints from the toolbar theme; onToolbarSwatchReady may recolor them
        // later.
        applyThemeColors(-1);

    }

    /**
     * Binds the playback and cache services and registers the three local receivers, each only
     * when not already done, then draws the placeholder until the playback connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!this.playerBound && !this.playerBinding) {
            this.playerBinding = true;
            // The START action tells the service to come up; the answer arrives in
            // playerConnection.
            Intent intent = new Intent("com.prirodex.walii.audio.action.START", null, Audio609496.this, AudioService.class);
            intent.putExtra("com.prirodex.walii.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!this.cacheBound) {
            // cacheBound takes bindService's result, so a failed bind stays false and is tried
            // again on the next start.
            this.cacheBound = bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.prirodex.walii.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.prirodex.walii.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.prirodex.walii.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.prirodex.walii.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.prirodex.walii.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.prirodex.walii.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.prirodex.walii.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.prirodex.walii.Audio609496.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.prirodex.walii.Audio609496.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.prirodex.walii.Audio609496.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.prirodex.walii.Audio609496.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.prirodex.walii.Audio609496.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }

        refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is busy with it, cancels the cache sync,
     * unbinds both services and unregisters all receivers. Cached views are dropped so onStart
     * looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (this.playlistExpandable) {
            if (!Audio609496_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // A completed or a pending bind is unbound. Both flags are reset so onStart binds again.
        if (this.playerBound || this.playerBinding) {
            unbindService(this.playerConnection);
            this.playerBound = false;
            this.playerBinding = false;
        }

        // Unbinding only a bind that succeeded avoids unbinding a connection that was never made.
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Cancels a running info lookup so its callback does not touch a finished activity.
     */
    @Override
    protected void onDestroy() {
        if (this.currentTask != null) {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;

        super.onDestroy();
    }

    /**
     * Returning from the system write-settings screen. If writing is now allowed, the pending
     * request moves on to the storage-permission step; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (this.pendingPermissionRequest != REQUEST_NONE && this.pendingPermissionSound != -1) {
                    setSoundWithPermission(this.pendingPermissionRequest, this.pendingPermissionSound);
                }
            } else {
                this.pendingPermissionRequest = REQUEST_NONE;
                this.pendingPermissionSound = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is one of the REQUEST_SET_* values; a grant sets the matching sound at the
     * stored position. The pending request is cleared for every code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(this.pendingPermissionSound, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(this.pendingPermissionSound, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(this.pendingPermissionSound, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionRequest = REQUEST_NONE;
        this.pendingPermissionSound = -1;
    }

    /**
     * Runs before each showing of a managed dialog. For the info dialog it fills each row from the
     * fields, hiding heading, line and text when a value is empty. For the progress dialog it
     * starts the lookup for pendingItem, which also happens when the framework restores that
     * dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (this.showingTrackInfo) {
                if (this.trackInfoView != null) {
                    TextView dialogTitle = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (dialogTitle != null) {
                        String trackTitle;
                        // An empty title falls back to a fixed string so the dialog header is
                        // never blank.
                        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                            trackTitle = this.trackInfoTitle;
                        } else {
                            trackTitle = getString(R.string.track_has_no_title);
                        }
                        dialogTitle.setText(trackTitle);
                    }

                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(this.trackInfoArtist);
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

                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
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

                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(this.trackInfoYear);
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

                    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(this.trackInfoShoutcast);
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

                    View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(this.trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Scrolling is posted because the view must be laid out before the
                            // saved offset can be applied.
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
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
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // With no pending item there is nothing to look up, so the progress dialog is removed.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // Live streams are asked for stream metadata over the network; files use their own
                // tags.
                if (item.type.isLiveStream()) {
                    // Only a URL other than lastUrl starts a new stream lookup.
                    if (this.isNewUrl(item.uri)) {
                        this.pendingItem = item;
                        final Audio609496_StreamInfoListener streamHelper = new Audio609496_StreamInfoListener(this, item);
                        Downloader.DownloadListener downloadListener = new Downloader.DownloadListener() {
                            @Override
                            public void onStatusChanged(String url, int status) {
                                streamHelper.onStatusChanged(url, status);
                                // A failed lookup ends here with the toast; onDownloaded then
                                // finds no pending item.
                                if (Audio609496.this.pendingItem != null) {
                                    Audio609496.this.resetTrackInfo();
                                    Audio609496.this.handler.post(new Audio609496_ShowInfoFailure(Audio609496.this));
                                }
                            }

                            @Override
                            public void onDownloaded(Download download) {
                                // A pending item means the result is still wanted; otherwise the
                                // lookup was dropped and only the progress dialog is cleaned up.
                                if (Audio609496.this.pendingItem != null) {
                                    streamHelper.onDownloaded(download);
                                } else {
                                    Audio609496.this.currentTask = null;
                                    if (Audio609496.this.handler != null) {
                                        Audio609496.this.handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Audio609496.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            }
                                        });
                                    }
                                }
                            }
                        };

                        Downloader downloader = new Downloader(downloadListener);
                        // Stored so cancelling the progress dialog or onDestroy can stop it.
                        this.currentTask = downloader;
                        downloader.execute(new String[]{item.uri});
                    } else {
                        // For the same URL as before, the dialog is shown from the item alone,
                        // without stream data.
                        showTrackInfo(item, Download.empty());
                    }
                } else {
                    this.pendingItem = item;
                    // Tag lookup for files; the helper receives the metadata while the item is
                    // still pending.
                    final Audio609496_TagInfoCallback tagHelper = new Audio609496_TagInfoCallback(this, item);
                    TrackInfoCallback localMetadataListener = new TrackInfoCallback() {
                        @Override
                        public void onResult(TrackInfo metadata) {
                            if (Audio609496.this.pendingItem != null) {
                                tagHelper.onResult(metadata);
                            } else {
                                Audio609496.this.currentTask = null;
                                if (Audio609496.this.handler != null) {
                                    Audio609496.this.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Audio609496.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        }
                    };

                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(localMetadataListener);
                        this.currentTask = assetTask;
                        try {
                            String filename = item.uri;
                            // An asset is looked up under the playlist folder when there is one:
                            // folder "music" and URI "a.mp3" open "music/a.mp3".
                            String folder = this.playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(filename);
                            assetTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.currentTask = null;
                            this.pendingItem = null;

                            if (this.handler != null) {
                                this.handler.post(new Audio609496_ShowItemInfo(this, item));
                            }
                        }
                    } else {
                        // Non-asset files are read from their URI.
                        UrlMetadataTask urlTask = new UrlMetadataTask(localMetadataListener);
                        this.currentTask = urlTask;
                        urlTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Audio609496.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Creates the two managed dialogs. Cancelling the progress dialog cancels the loader and
     * clears the pending item; removing the dialog makes the next showDialog build a new one. The
     * info dialog's OK and cancel clear showingTrackInfo so it is not restored later.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (Audio609496.this.currentTask != null) {
                            Audio609496.this.currentTask.cancel(true);
                            Audio609496.this.currentTask = null;
                            Audio609496.this.pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Builds the row menu with the row position as each item's id and the action as its group.
     * Info appears only for a real item; the ringtone entry also needs a phone.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GET_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneAllowed) {
                if (hasPhoneService()) {
                    menu.add(CONTEXT_MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (this.notificationAllowed) {
                menu.add(CONTEXT_MENU_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(CONTEXT_MENU_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
            addPlayerContextItems(menu, position, item);
        }
    }

    /**
     * The cache actions follow the item's cache state and the play actions the service's state;
     * each is handled in onContextItemSelected.
     */
    private void addPlayerContextItems(ContextMenu menu, int position, AudioItem item) {
        if (item != null && item.isCacheable() && this.audioCacheService != null) {
            CacheItem cacheItem = this.audioCacheService.getCacheItem(item.uri);
            if (cacheItem.cached) {
                menu.add(CONTEXT_MENU_PLAY_FROM_CACHE, position, 0, R.string.audio_context_menu_play_from_cache);
                menu.add(CONTEXT_MENU_RESET, position, 0, R.string.audio_context_menu_reset);
                menu.add(CONTEXT_MENU_DELETE, position, 0, R.string.audio_context_menu_delete);
            } else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
            } else {
                menu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(CONTEXT_MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
            }
        }
        if (this.audioService != null && isPlayingCurrentPlaylist() && this.playlist.isCurrentIndex(position) && !this.audioService.isStopped()) {
            menu.add(this.audioService.isPlaying() ? CONTEXT_MENU_PAUSE : CONTEXT_MENU_PLAY, position, 0, this.audioService.isPlaying() ? R.string.audio_context_menu_pause : R.string.audio_context_menu_play);
            menu.add(CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
        } else {
            menu.add(CONTEXT_MENU_PLAY, position, 0, R.string.audio_context_menu_play);
        }
    }

    /**
     * Item id -1 carries no position and goes to the base class. Each action reads its track back
     * from the playlist by the item id.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;

        int menuIndex = item.getItemId();

        if (menuIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case CONTEXT_MENU_GET_INFO:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(menuIndex);
                    if (audioItem != null) {
                        boolean isLive = audioItem.type.isLiveStream();
                        // The progress dialog's onPrepareDialog starts the lookup for this pending
                        // item.
                        this.pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case CONTEXT_MENU_SET_RINGTONE:
                if (this.ringtoneAllowed) {
                    // The write-settings grant is checked first; setSoundWithPermission then
                    // handles storage permission.
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_SET_RINGTONE, menuIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, menuIndex);
                    }
                }
                break;

            case CONTEXT_MENU_SET_NOTIFICATION:
                if (this.notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_SET_NOTIFICATION, menuIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, menuIndex);
                    }
                }
                break;

            case CONTEXT_MENU_SET_ALARM:
                if (this.alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_SET_ALARM, menuIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM, menuIndex);
                    }
                }
                break;

            case CONTEXT_MENU_SHARE:
                if (this.shareAllowed) {

                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(menuIndex);
                        if (audioItem != null) {
                            // Uses the selected row's details, not the playing track.
                            String nowPlaying = buildNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, ColorUtils.getAppName(this, this.appNameResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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

            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(menuIndex);
                    // Live streams and non-cacheable items cannot be downloaded, so they are
                    // skipped.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Separate request codes for the two pending intents keep them from
                        // replacing each other, since pending intents with equal codes and
                        // matching intents are shared.
                        int requestCode = IdGenerator.next();
                        Playlist localPlaylist = this.playlist;
                        String audioTitle = audioItem.title;
                        // The play request fired after the download; it carries the track index,
                        // playlist id and manager prefix so the service can reload and play this
                        // playlist later.
                        Intent autoPlayIntent = new Intent("com.prirodex.walii.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.prirodex.walii.extra.TRACK_INDEX", menuIndex);
                        autoPlayIntent.putExtra("com.prirodex.walii.extra.PLAYER_TYPE", 0);
                        if (localPlaylist != null) {
                            autoPlayIntent.putExtra("com.prirodex.walii.extra.PLAYLIST_ID", localPlaylist.id);
                        }
                        autoPlayIntent.putExtra("com.prirodex.walii.extra.PLAYLIST_MANAGER_PREFIX", Audio609496_PlaylistManager.getActionPrefix());
                        if (audioTitle != null && !audioTitle.isEmpty()) {
                            autoPlayIntent.putExtra("com.prirodex.walii.extra.TITLE", audioTitle);
                        }
                        // Wrapped so the service can ask the manager to load this playlist file
                        // before playing.
                        Intent loadIntent = Audio609496_PlaylistManager.createLoadIntent(this, "Audio609496_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        autoPlayIntent.putExtra("com.prirodex.walii.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                        if (autoPlayPendingIntent != null) {
                            // A bound cache service gets the request directly; otherwise it is
                            // started with the download action and the same auto-play intent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(audioItem.uri, false, true, autoPlayPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.prirodex.walii.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.prirodex.walii.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.prirodex.walii.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.prirodex.walii.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case CONTEXT_MENU_DOWNLOAD:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(menuIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.prirodex.walii.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.prirodex.walii.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.prirodex.walii.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                if (this.playlist != null) {
                    if (this.audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(menuIndex);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;

            case CONTEXT_MENU_PLAY:
            case CONTEXT_MENU_PLAY_FROM_CACHE:
                playTrackAt(menuIndex);
                getEventKey();
                getActivityTitleForAnalytics();
                break;

            case CONTEXT_MENU_PAUSE:
                // Pause and stop act only on the track the service is playing from this playlist.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuIndex)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setRestorePosition(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;

            case CONTEXT_MENU_STOP:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuIndex)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setRestorePosition(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;

            // For the current track the player seeks to zero and the stored position resets; for
            // another track only the stored position resets. The list is redrawn only when
            // something was reset.
            case CONTEXT_MENU_RESET:
                if (this.audioService != null && this.playlist != null) {
                    boolean reset = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuIndex)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setRestorePosition(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setPlayPosition(this.playlist.getUri(menuIndex), 0);
                        }
                        reset = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setPlayPosition(this.playlist.getUri(menuIndex), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case CONTEXT_MENU_DELETE:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(menuIndex);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.prirodex.walii.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.prirodex.walii.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Checks the radio item for each saved mode. Shuffle starts from the on item and switches to
     * off for SEQUENTIAL; repeat starts from off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuId = R.id.shuffle_mode_on;
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        menuId = R.id.shuffle_mode_off;
                        break;
                    case SHUFFLE:
                        break;
                }
                MenuItem menuItem = subMenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem menuItem = subMenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share is shown on the bar when visible and removed otherwise. The refresh item is kept only
     * when needRefreshAction is set, and a deferred refresh animation starts here once the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareVisible) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    /**
     * Handles the options menu; anything not marked handled goes on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saves the scroll position first so the rebuilt list can restore it.
                savePlaylistState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Prefers the service's now-playing text and adds the URI of a remote track; without a
            // ready service the playlist's current item is described. With neither, the app name
            // fills the listening_to template.
            case R.id.share: {
                String nowPlaying = "";
                if (this.audioService != null && this.audioService.isReady()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem playingItem = this.audioService.getCurrentItem();
                    if (playingItem != null && playingItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += playingItem.uri;
                    }
                } else if (this.playlist != null) {
                    if (this.playlist.getCurrentIndex() != -1) {
                        AudioItem playlistItem = this.playlist.getCurrentItem();
                        nowPlaying = buildNowPlayingText(playlistItem);
                    }
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, ColorUtils.getAppName(this, this.appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
            }
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }

        return handled;
    }

    /**
     * Set while a configuration change is keeping the instance; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Back from stopped: an expandable playlist is expanded again if the manager's last result was
     * an expansion, or reloaded with 24 h = 86,400,000 ms max age if it was saved.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Audio609496_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    /**
     * A primary color of -1 means none was found, so the controls keep their background; the tints
     * are recomputed either way, with -1 falling back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int titleColor) {
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(titleColor);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the keys onCreate reads back. The scroll offset is taken from the live dialog only
     * while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (this.pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", this.lastUrl);

        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        if (this.showingTrackInfo) {
            if (this.trackInfoView != null) {
                View sv = this.trackInfoView.findViewById(R.id.scrollview);
                if (sv != null) {
                    this.trackInfoScrollY = sv.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        savedInstanceState.putString("StatusText", this.statusText);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the list position on every pause so onCreate and refreshList can return to it.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        this.retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport and mode buttons. Play sends the current index, or 0 without a playlist. Prev and
     * next go to the service while it plays this playlist, and otherwise only move the selection
     * in our list.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        Intent intent;
        switch (v.getId()) {
            case R.id.play:
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    intent = new Intent(this.audioService.getPlayAction(), null, Audio609496.this, this.audioService.getClass());
                    int position = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.prirodex.walii.extra.TRACK_INDEX", position);
                    intent.putExtra("com.prirodex.walii.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getPauseAction(), null, Audio609496.this, this.audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, Audio609496.this, this.audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(this.audioService.getPrevAction(), null, Audio609496.this, this.audioService.getClass());
                    startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();

                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(this.audioService.getNextAction(), null, Audio609496.this, this.audioService.getClass());
                    startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    String message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                } else {
                    String message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                }
                break;
            case R.id.indicator_repeat:
                // Each tap advances the repeat mode: OFF to ONE_TRACK to ALL_TRACKS and back to
                // OFF, with a toast naming the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        String message = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                        break;
                    case ONE_TRACK:
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                        break;
                    case ALL_TRACKS:
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, message);
                        break;
                }
                break;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the manager's replies. A loaded or expanded playlist takes the saved modes, is
     * synced to the service, listed and shown; a failed load falls back to expansion; only an
     * expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.prirodex.walii.Audio609496.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                int autoPlayIndex = 0;

                // Decided against the old playlist, before it is replaced: the service may take
                // the new list only if it has none or holds this same playlist.
                boolean autoPlayPlaylist = Audio609496.this.audioService != null && (Audio609496.this.audioService.getPlaylist() == null || Audio609496.this.audioService.getPlaylist().isSamePlaylist(Audio609496.this.playlist));

                Playlist.RepeatMode repeatMode = Audio609496.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio609496.this.getShuffleMode();

                Playlist loaded = Audio609496_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio609496.this.playlist = loaded;

                    Audio609496.this.playlist.repeatMode = repeatMode;
                    Audio609496.this.playlist.shuffleMode = shuffleMode;

                    Audio609496.this.syncServicePlaylist(Audio609496.this.playlist);

                    Audio609496.this.refreshList();

                    Playlist.ShuffleMode newShuffleMode = Audio609496.this.getShuffleMode();
                    Audio609496.this.updateShuffleButton(newShuffleMode);

                    Playlist.RepeatMode newRepeatMode = Audio609496.this.getRepeatMode();
                    Audio609496.this.updateRepeatButton(newRepeatMode);

                    // The loaded list, now with current modes, is written back to its file.
                    Audio609496.this.savePlaylist();

                    // The service gets the new list with start position 0.
                    if (autoPlayPlaylist) {
                        Audio609496.this.audioService.setPlaylist(Audio609496.this.playlist);
                        Audio609496.this.audioService.startPosition = autoPlayIndex;
                    }

                    Audio609496.this.refreshPlayerUi();

                    if (Audio609496.this.audioService != null && Audio609496.this.isPlayingCurrentPlaylist() && Audio609496.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio609496.this.startBlink();
                    }
                }
            } else if ("com.prirodex.walii.Audio609496.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.prirodex.walii.Audio609496.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                int autoPlayIndex = 0;

                boolean autoPlayPlaylist = Audio609496.this.audioService != null && (Audio609496.this.audioService.getPlaylist() == null || Audio609496.this.audioService.getPlaylist().isSamePlaylist(Audio609496.this.playlist));

                Playlist.RepeatMode repeatMode = Audio609496.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio609496.this.getShuffleMode();

                Playlist loaded = Audio609496_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio609496.this.playlist = loaded;

                    Audio609496.this.playlist.repeatMode = repeatMode;
                    Audio609496.this.playlist.shuffleMode = shuffleMode;

                    Audio609496.this.syncServicePlaylist(Audio609496.this.playlist);

                    Audio609496.this.refreshList();

                    Playlist.ShuffleMode newShuffleMode = Audio609496.this.getShuffleMode();
                    Audio609496.this.updateShuffleButton(newShuffleMode);

                    Playlist.RepeatMode newRepeatMode = Audio609496.this.getRepeatMode();
                    Audio609496.this.updateRepeatButton(newRepeatMode);

                    // No save here; the expansion request already asked the manager to save.
                    if (autoPlayPlaylist) {
                        Audio609496.this.audioService.setPlaylist(Audio609496.this.playlist);
                        Audio609496.this.audioService.startPosition = autoPlayIndex;
                    }
                }

                // Runs even when no playlist came back, so the animation always stops on this
                // broadcast.
                stopRefreshAnimation();
            } else if (!"com.prirodex.walii.Audio609496.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.prirodex.walii.Audio609496.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus value; only ERROR_EXPANDING needs
                // action, to stop the refresh animation.
                String status = intent.getStringExtra("com.prirodex.walii.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reflects the playback service's broadcasts, but only while it plays this activity's
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.prirodex.walii.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.prirodex.walii.extra.STATE");
                intent.getIntExtra("com.prirodex.walii.extra.PLAYER_TYPE", 0);
                // Paused shows play and blinks the time; Playing redraws the strip, restarting the
                // updater; Preparing shows the new title and zeroes the progress; Stopped resets
                // it and blanks any title other than the no-track text.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    case Paused:
                        updatePlayPauseButtons(false);
                        Audio609496.this.startBlink();
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinkTimer();
                        break;
                    case Preparing:
                        if (Audio609496.this.audioService != null) {
                            setTrackTitle(Audio609496.this.audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        Audio609496.this.stopBlinkTimer();
                        if (Audio609496.this.seekBar != null) {
                            Audio609496.this.seekBar.setProgress(0);
                        }
                        Audio609496.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        Audio609496.this.resetSeekBar();

                        updatePlayPauseButtons(false);
                        Audio609496.this.stopBlinkTimer();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Redrawn after every state change so each row shows its current play state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.prirodex.walii.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.prirodex.walii.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    Audio609496.this.setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.prirodex.walii.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.prirodex.walii.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track placeholder; a text arriving while stopped
                // blanks the title unless it already shows that placeholder.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (Audio609496.this.audioService != null && Audio609496.this.audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                Audio609496.this.setTrackTitle(nowPlaying);
            } else if (!"com.prirodex.walii.broadcast.TRACK_CHANGED".equals(action)
                    && "com.prirodex.walii.broadcast.ERROR".equals(action)) {
                // An error message replaces the title, and refreshPlayerUi keeps it because
                // statusText is not the no-track text.
                String errorMessage = intent.getStringExtra("com.prirodex.walii.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.prirodex.walii.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.prirodex.walii.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
