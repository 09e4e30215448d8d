/*
 * Does playlist work on the IntentService worker thread. Load reads a saved playlist file, checks
 * its age and publishes it. Expand rebuilds the current playlist from four string-array resources
 * and can then save it, and save writes the current playlist to a named file. Each step records a
 * PlaylistStatus in a field and in shared preferences, so other components can poll it through the
 * static getters, and each step reports its outcome as a local broadcast. Actions hand results to
 * each other through the static currentPlaylist, and a cancel intent, seen on the main thread in
 * onStartCommand, flags the loader and expander the worker is using.
 */
package com.belrato.newlaguthomasaryaoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio546879_PlaylistManager extends IntentService {
    private static final String PACKAGE = "com.belrato.newlaguthomasaryaoffline.";
    public static final String ACTION_LOAD_PLAYLIST = PACKAGE + "Audio546879.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE_PLAYLIST = PACKAGE + "Audio546879.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND_PLAYLIST = PACKAGE + "Audio546879.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL_PLAYLIST = PACKAGE + "Audio546879.PlaylistManager.action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE + "Audio546879.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE + "Audio546879.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE + "Audio546879.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE + "Audio546879.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = PACKAGE + "Audio546879.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_FILENAME = PACKAGE + "PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = PACKAGE + "PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = PACKAGE + "PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = PACKAGE + "PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_FILES_RES_ID = PACKAGE + "PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String PREFS_NAME = PACKAGE + "Audio546879.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Shared by every instance and caller. Load and expand replace it on success, and the expand
     * and save actions read it as their input.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy cancel these on the main thread while
     * onHandleIntent uses them on the worker thread. Each load or save replaces loader with a new
     * one.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only a cancel intent sets this, and nothing here clears it, so it stays true for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the last status passed to setStatus. Broadcasts take their EXTRA_STATUS from this
     * field, not from the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio546879_PlaylistManager() {
        super("Audio546879_PlaylistManager");
    }

    public static String getActionPrefix() {
        return PACKAGE + "Audio546879.PlaylistManager.";
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file loaded through this
     * intent is used however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio546879_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the status the service last committed, so any component can call it, even while the
     * service is not running. With no stored value it returns UNKNOWN, and a stored string that
     * names no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Intents run one at a time in arrival order. A cancel intent that reaches here matches no
     * branch, so it does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an intent without this extra falls back to one day; createLoadIntent always
                // supplies 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename != null && !("".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any of three cancel signals discards the result: the cancelled flag, a
                    // cancelled loader, or a cancelled expander still held from an earlier expand
                    // in this instance. A fresh playlist has already gone to AudioService inside
                    // loadPlaylist by this point.
                    if (!cancelled && (this.loader == null || !this.loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        // The broadcast carries the status loadPlaylist left behind: STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        if (playlist == null) {
                            Intent playlistIntent = new Intent();
                            playlistIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            playlistIntent.putExtra(EXTRA_STATUS, status.name());
                            if (filename != null)
                                playlistIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(playlistIntent);
                        } else if (playlist != null) {
                            Intent playlistIntent = new Intent();
                            playlistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            if (filename != null)
                                playlistIntent.putExtra(EXTRA_FILENAME, filename);
                            playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(playlistIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist inPlaylist = currentPlaylist;

                if (inPlaylist != null) {
                    String playlistId = inPlaylist.id;
                    // A missing extra leaves 0, which names no resource, so getStringArray below
                    // throws Resources.NotFoundException. All four ids must name string arrays.
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, because "".equals(null) is false. The save
                    // is then attempted and savePlaylist reports ERROR_SAVING. Only an empty
                    // filename or a false or missing flag turns saving off.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist playlist;
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inPlaylist.id);
                    } else {
                        playlist = null;
                        if (inPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                expander = new Playlist.PlaylistExpander(inPlaylist.id, inPlaylist.name);
                                if (expander != null) {
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] filenames = res.getStringArray(filesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    expander.description = inPlaylist.description;
                                    expander.genre = inPlaylist.genre;
                                    expander.artist = inPlaylist.artist;
                                    expander.coverImage = inPlaylist.coverImage;
                                    // The arrays go to expand in the order files, titles,
                                    // descriptions, track types, which is not the order they were
                                    // read in.
                                    playlist = expander.expand(filenames, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Cancellation during expansion takes precedence over a built playlist, so a
                    // cancelled expander's result never becomes currentPlaylist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist. currentPlaylist switches to
                        // it just below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent playlistIntent = new Intent();
                            playlistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(playlistIntent);

                        }
                        // The save runs here on the worker thread. The final status becomes SAVED
                        // or ERROR_SAVING, and a saved or error broadcast follows the expanded
                        // one.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        // A cancel seen before expanding was reported above.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // savePlaylist sets SAVING again, or replaces it with ERROR_SAVING when the
                // current playlist or the filename is missing.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued. A cancel therefore takes effect while
     * the worker is still busy with an earlier load, save or expand, instead of waiting in the
     * queue behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL_PLAYLIST.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While a save is running, the loader is left alone, so stopping the service does not mark
        // that save cancelled. A loader that is loading is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * A null playlist or a null or empty filename is reported as ERROR_SAVING without creating a
     * loader. Otherwise the result is SAVED with a saved broadcast, or ERROR_SAVING with an error
     * broadcast on IOException.
     */
    private void savePlaylist(Playlist inPlaylist, String filename) {
        if (inPlaylist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Storing it in the shared field makes this save's loader the one a cancel intent
            // marks.
            loader = new Playlist.PlaylistLoader(inPlaylist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent playlistIntent = new Intent();
                    playlistIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (filename != null)
                        playlistIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(playlistIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Returns a playlist only when the load succeeds, is not cancelled and the file is fresh
     * enough; every other case returns null. AudioService receives a fresh playlist here, before
     * the caller sends its loaded broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist ret = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so the age is measured from when loading began, not from when
                // it finished.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loader was cancelled, null is returned and the status stays LOADING. A
                // file that holds no playlist gives ERROR_LOADING.
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else if (!loader.isCancelled()) {
                    // With the one-day default, a file saved 30 hours before now has age 108000000
                    // ms. That is over 86400000, so the result is STALE and null. A savedAtMillis
                    // later than now gives a negative age and is also STALE.
                    long age = now - loader.savedAtMillis;
                    // A non-positive max age disables the staleness check
                    if (maxAgeMillis > 0) {
                        if (age < 0 || age > maxAgeMillis) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                    ret = loader.createPlaylist(Audio546879_PlaylistManager.this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(ret);
                }
            } catch (FileNotFoundException e) {
                // This handler must come before the IOException one because FileNotFoundException
                // is a subclass. A missing file becomes NOT_FOUND, with no stack trace.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return ret;
    }

    /**
     * commit() writes synchronously, unlike apply(), so getStatus in other components sees the new
     * status before this worker thread goes on to its next step or broadcast.
     */
    private void setStatus(PlaylistStatus inStatus) {
        status = inStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PREF_STATUS, inStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * Reads the status field, so callers must call setStatus first. The filename and playlist id
     * extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }
}
