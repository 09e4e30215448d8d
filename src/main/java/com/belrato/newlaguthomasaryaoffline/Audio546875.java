/*
 * Runs a playlist screen that lists audio tracks, drives playback through a bound AudioService and
 * mirrors that service's state in the seek bar, time labels, title and play or pause buttons. The
 * playlist is either built at once from resource arrays or loaded or expanded by a playlist
 * manager service, which answers with local broadcasts that PlaylistManagerReceiver turns into a
 * new playlist field, a service sync and a list refresh. Button, menu and context-menu actions
 * become intents to the audio, cache or ringtone services, and AudioServiceReceiver maps the audio
 * service's broadcasts back onto the controls. onStart binds the service and registers the
 * receivers, and onStop saves the playlist, unbinds and unregisters them. Track info goes through
 * two managed dialogs: id 3 shows progress while a lookup task runs, then id 2 shows the result.
 */
package com.belrato.newlaguthomasaryaoffline;

import android.Manifest;
import android.app.AlertDialog;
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
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio546875 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{
   @SuppressWarnings("unused")
   private static boolean enabled = true;

   /**
    * Static, so one checker is shared by every instance of this activity; isParentReachable asks
    * it about this activity under the "material" key.
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

   /**
    * Last non -1 swatch from onToolbarSwatchReady, painted as the background of the music controls
    * layout.
    */
   private int toolbarColor;
   /**
    * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
    * instance state, and several paths compare it with the no_track string to decide whether an
    * existing title may be overwritten.
    */
   private String statusText;
   /**
    * Taken from the binder in onServiceConnected and set to null in onDestroy, so nearly every use
    * is guarded by a null check; onServiceDisconnected leaves it set.
    */
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;

   /**
    * True while the cache service is bound to this activity.
    */
   private boolean cacheBound;

   /**
    * Set when cacheConnection connects. While it is null, the cache context actions fall back to
    * starting AudioCacheService with DOWNLOAD or DELETE intents instead of calling it directly.
    */
   private AudioCacheService audioCacheService;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private LocalBroadcastManager broadcastManager;
   /**
    * Cancelled and dropped in onStop, so a sync never outlives the started state of the activity.
    */
   private CacheSyncTask cacheSyncTask;
   /**
    * Root view of the track info dialog, inflated in onCreateDialog(2). It stays null until that
    * dialog is first built, and onPrepareDialog and onSaveInstanceState skip their work while it
    * is null.
    */
   private View trackInfoView;

   /**
    * Scroll offset of the info dialog's scroll view, captured in onSaveInstanceState and reapplied
    * after layout in onPrepareDialog so a recreated dialog reopens at the same place.
    */
   int trackInfoScrollY;
   /**
    * The trackInfo text fields hold what the info dialog shows; onSaveInstanceState stores all of
    * them and onCreate reads them back, and onPrepareDialog hides each optional section whose text
    * is null or empty.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose info lookup is in progress. It must be set before showDialog(3), because
    * onPrepareDialog(3) reads it to choose a lookup; it is cleared when the lookup ends or is
    * cancelled, and saved as a parcelable so a recreated activity treats the lookup as still being
    * restored.
    */
   AudioItem pendingTrackItem;
   TrackInfoTask trackInfoTask;
   /**
    * Compared by isNewUrl: a live item whose uri equals this value skips the HTTP lookup and gets
    * empty metadata. Volatile, so a write from a lookup thread is seen by the UI thread; it is
    * saved and restored with instance state.
    */
   volatile String lastBadUrl;

   /**
    * Whether the track types call for expansion by the playlist manager. It decides whether
    * onCreate loads a saved JSON playlist or builds one from resources, and gates the reload in
    * onRestart and the save in onStop.
    */
   private boolean playlistExpandable;
   /**
    * True only on a fresh launch that did not come from a notification. It is consumed once, by
    * onServiceConnected or refreshList, whichever first has both a playlist and a service.
    */
   private boolean autoPlayPending;
   /**
    * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
    */
   private boolean retainingInstance;

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   /**
    * Refresh menu item, kept only when the menu includes refresh. startRefreshAnimation swaps its
    * action view for a spinner, and a null value means the request must wait for
    * onCreateOptionsMenu.
    */
   private MenuItem refreshItem;
   /**
    * Records that the refresh spinner was requested before the menu existed; onCreateOptionsMenu
    * replays the request, and the flag is saved in instance state.
    */
   private boolean startProgressPending;
   /**
    * Whether the refresh item stays in the options menu; set for expandable playlists and saved
    * across recreation.
    */
   private boolean refreshPending;

   /**
    * True from the moment the info dialog is shown until its OK button or a cancel.
    * onSaveInstanceState stores it, and onCreate uses it to pick a zero max age for the playlist
    * load.
    */
   boolean showingTrackInfo;

   /**
    * The playlist shown in the list. Once the service connects and its playlist matches this one,
    * the field is replaced by the service's own instance, so both work on the same object.
    */
   private Playlist playlist;
   private AudioCacheApi pendingPlayback;

   /**
    * Found again on every updatePlaybackUi call and set to null in onStop, so a stale view from a
    * stopped activity is not updated.
    */
   private SeekBar seekBar;

   /**
    * The labels and buttons below are looked up lazily by their setters and cached; onStop and
    * playTrack clear trackTitleView so it is found again.
    */
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;

   /**
    * -1 means the theme has not been resolved; onCreate fills it once from AppThemes, and the
    * share actions pass it when asking for the app name.
    */
   int appTheme = -1;

   /**
    * Request id of a ringtone action waiting on a permission: 1 ringtone, 2 notification sound, 3
    * alarm, -1 none. Every path that ends a permission flow, granted or not, resets it and the
    * track index below to -1.
    */
   private int pendingPermissionRequest = -1;
   /**
    * Track index that the pending permission request applies to, read back in
    * onRequestPermissionsResult and onActivityResult.
    */
   private int pendingPermissionTrack = -1;

   private PlayerType playerType = PlayerType.STREAM;

   /**
    * A single Toast created lazily and reused by showToast, so a new message replaces the text of
    * the current one rather than queuing another toast.
    */
   private Toast toast = null;

   /**
    * Tint for enabled controls; both colors start as the same default and are replaced by
    * applyToolbarColors.
    */
   private int activeColor = 0xDFFFFFFF;
   private int inactiveColor = 0xDFFFFFFF;

   /**
    * serviceBound tracks an established connection and serviceRequested a bind already issued;
    * onStart binds only when both are false, and onStop unbinds when either is true and resets
    * both.
    */
   private boolean serviceBound = false;
   private boolean serviceRequested = false;
   /**
    * These flags control which actions populateContextMenu and onContextItemSelected offer and
    * honour, and whether the share item stays in the options menu.
    */
   private boolean showRingtoneAction = true;
   private boolean showNotificationAction = true;
   private boolean showAlarmAction = true;
   private boolean showShareAction = true;
   private boolean showShareMenuItem = true;
   /**
    * Phase of the current-time blink; each blink tick shows or hides the label and then flips it.
    */
   private boolean blinkVisible = false;
   /**
    * Created during construction on the main thread, so runnables posted from lookup listeners run
    * on the UI thread where dialogs may be shown and removed.
    */
   private final Handler handler = new Handler();
   private int displayRotation = -1;
   /**
    * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. It takes
    * priority over the start-from-zero autoplay and is reset to -1 once used.
    */
   private int pendingAutoPlayTrack = -1;

   /**
    * Binding callbacks for AudioService. On connect, the activity adopts the service's playlist
    * when both describe the same list, hands its own playlist over when the service has none, and
    * leaves a service that is busy with another list alone; then it consumes any pending autoplay
    * and refreshes the mode icons.
    */
   private ServiceConnection audioConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder)
      {
         // The service reaches the activity through a reference held in the binder; the later code
         // checks audioService for null before using it.
         audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
         serviceBound = true;
         // Runs before the playlist sync below, so the controls first reflect the service's state
         // for the playlist field as it was before connecting.
         updatePlaybackUi();

         // A paused service that is on this playlist starts the time blink at once, matching what
         // AudioServiceReceiver does when a Paused broadcast arrives.
         if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.State.Paused)
         {
            if (blinkTimer != null)
            {
               blinkTimer.start();
            }
         }

         if (playlist != null && audioService != null)
         {
            Playlist servicePlaylist = audioService.getPlaylist();

            // A service with a non-empty playlist is adopted only when it matches ours; a
            // non-matching one is left untouched, so connecting never takes over playback of
            // another list. A null or empty service playlist receives ours.
            if (servicePlaylist != null && servicePlaylist.size() != 0)
            {
               if (playlist.matches(servicePlaylist))
               {
                  // Sharing the service's instance means index, modes and player state changes
                  // made by either side are seen by both, and the adapter is switched to the same
                  // instance.
                  playlist = servicePlaylist;
                  audioService.retryCount = 0;
                  audioService.setResumePlayback(false);
                  PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                  if (adapter != null)
                  {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            }
            else
            {
               // The retry counter is reset and resume is turned off whenever this activity
               // installs a playlist, so an earlier failure count does not carry over.
               audioService.setPlaylist(playlist);
               audioService.retryCount = 0;
               audioService.setResumePlayback(false);
            }

            // A track index from the launching intent takes priority over the generic start-from-0
            // autoplay. Both flags are cleared so playback starts only once. As in refreshList,
            // autoplay never interrupts running playback or restarts a paused copy of this list.
            boolean mayAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist());

            // Example: launched with AutoPlayTrack 3 while the service is stopped, so track 3
            // plays and both autoplay flags are cleared. Had the service been playing, nothing
            // would start but the flags would still be cleared.
            if (pendingAutoPlayTrack >= 0)
            {
               if (mayAutoPlay)
               {
                  playTrack(pendingAutoPlayTrack);
               }

               pendingAutoPlayTrack = -1;
               autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
               if (mayAutoPlay)
               {
                  playTrack(0);
               }

               autoPlayPending = false;
            }
         }

         // Icons follow the stored preferences rather than the service, since getShuffleMode and
         // getRepeatMode read the preference file first.
         updateShuffleIcon(getShuffleMode());
         updateRepeatIcon(getRepeatMode());
      }

      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
         // Only the flag is cleared; audioService keeps the old reference, and playTrack uses this
         // flag to decide whether to bind again.
         serviceBound = false;
      }
   };

   /**
    * Binding callbacks for AudioCacheService. On connect the service is switched to the shared
    * "audio_cache.dat" file, and the per-activity cache file is merged into it and deleted.
    */
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder)
      {
         audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
         cacheBound = true;
         audioCacheService.changeCacheFile("audio_cache.dat");
         audioCacheService.mergeAndDelete("Audio546875_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
         cacheBound = false;
         // Disconnect drops the cache pending-playback reference together with the bound flag.
         pendingPlayback = null;
      }
   };

   /**
    * Runnable run by BlinkTimer while playback is paused: each run shows or hides the current-time
    * label. stopBlink stops the timer and forces the label visible, so no stop leaves it hidden.
    */
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
   {
      @Override
      public final void run()
      {
         if (currentTimeView != null)
         {
            if (blinkVisible)
            {
               currentTimeView.setVisibility(View.VISIBLE);
            }
            else
            {
               currentTimeView.setVisibility(View.INVISIBLE);
            }

            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * Updates the seek bar and current-time label from the service, then posts itself again after
    * 1000 ms for as long as the service reports playing. Once playback stops, the next run does
    * not reschedule, so the chain ends by itself.
    */
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public final void run()
      {
         if (audioService != null)
         {
            if (seekBar != null)
            {
               int position = audioService.getCurrentPosition();

               // A position of -1 means none is known; the bar receives -1 as is, and the label
               // shows "0:00" instead of a formatted time.
               if (position != -1)
               {
                  seekBar.setProgress(position);
                  setCurrentTime(TimeFormatter.formatTime(position));
               }
               else
               {
                  seekBar.setProgress(position);
                  setCurrentTime("0:00");
               }

               if (audioService.isPlaying())
               {
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            }
         }
      }
   };

   /**
    * Builds the share text for one track. A track without a title falls back to its uri; with a
    * title, album, artist and year are added in parentheses, skipping empty parts, and a shareable
    * uri is appended. Non-empty text is wrapped in the listening_to string, while empty text is
    * returned as is so callers can substitute the app name.
    */
   private String describeTrack(AudioItem track)
   {
      String out = "";

      if (track != null)
      {
         String title = track.title;

         if (title == null || title.length() <= 0)
         {
            String startUrl = track.uri;

            if (startUrl != null && startUrl.length() > 0)
            {
               out = track.uri;
            }
         }
         else
         {
            String album = track.album;
            String artist = track.artist;
            String year = track.year;

            boolean addAlbum = album != null && album.length() > 0;
            boolean addArtist = artist != null && artist.length() > 0;
            boolean addYear = year != null && year.length() > 0;

            out = title;

            // Example: title "Song", empty album, artist "A", year "2001" gives "Song (A, 2001)";
            // title "Song" with only album "B" gives "Song (B)"; a title alone gets no
            // parentheses.
            if (addAlbum || addArtist || addYear)
            {
               out += " (";

               if (addAlbum)
               {
                  out += album;

                  if (addArtist)
                  {
                     out += ", " + artist;
                  }

                  if (addYear)
                  {
                     out += ", " + year;
                  }
               }
               else if (addArtist)
               {
                  out += artist;

                  if (addYear)
                  {
                     out += ", " + year;
                  }
               }
               else if (addYear)
               {
                  out += year;
               }

               out += ")";
            }

            // The link is appended only in the titled branch; an untitled track already uses its
            // uri as the whole text.
            if (track.isShareableLink())
            {
               if (out.length() > 0)
               {
                  out += " ";
               }

               out += track.uri;
            }
         }
      }

      return out.length() > 0 ? getString(R.string.listening_to, out) : out;
   }

   /**
    * Second step of the ringtone flow, run once write-settings access is settled. It records the
    * request, then either asks for external storage write permission, with a rationale dialog when
    * the platform says one should be shown, or, when already granted, calls setAsRingtone at once.
    * Permission results come back to onRequestPermissionsResult with requestId as the request
    * code.
    */
   private void saveWithPermission(int requestId, int trackIndex)
   {
      pendingPermissionRequest = requestId;
      pendingPermissionTrack = trackIndex;

      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
      {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
            {
               @Override
               public final void onClick(DialogInterface dialog, int which)
               {
                  switch (which)
                  {
                     case DialogInterface.BUTTON_POSITIVE:
                     {
                        // Reads the request id from the field because this listener runs later; it
                        // still equals requestId unless another request overwrote it in between.
                        ActivityCompat.requestPermissions(Audio546875.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                     }
                     break;

                     case DialogInterface.BUTTON_NEGATIVE:
                     {
                        // Cancel, any other button value and a dismissed dialog all clear the
                        // pending request, so a later result cannot act on a stale track.
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                     }
                     break;

                     default:
                     {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                     }
                     break;
                  }
               }
            }, new DialogInterface.OnCancelListener()
            {
               @Override
               public final void onCancel(DialogInterface dialog)
               {
                  pendingPermissionRequest = -1;
                  pendingPermissionTrack = -1;
               }
            });
         }
         else
         {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestId);
         }
      }
      else
      {
         // Request ids map 1 to ringtone, 2 to notification sound and 3 to alarm; other ids do
         // nothing here but still clear the pending state below.
         switch (requestId)
         {
            case 1:
            {
               setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

            case 2:
            {
               setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

            case 3:
            {
               setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         }

         pendingPermissionRequest = -1;
         pendingPermissionTrack = -1;
      }
   }

   /**
    * Asks the playlist manager service to load the saved JSON playlist if it is not older than
    * maxAgeMillis. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
    * the latter makes PlaylistManagerReceiver expand the playlist from resources instead.
    */
   private void loadPlaylist(long maxAgeMillis)
   {
      Intent loadIntent = new Intent("com.belrato.newlaguthomasaryaoffline.Audio546875.PlaylistManager.action.LOAD", null, this, Audio546875_PlaylistManager.class);
      loadIntent.putExtra("com.belrato.newlaguthomasaryaoffline.PlaylistManager.extra.FILENAME", "Audio546875_playlist.json");
      loadIntent.putExtra("com.belrato.newlaguthomasaryaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(loadIntent);
   }

   /**
    * Finishes a track info lookup: it clears the task and pending item at once, then on the
    * handler's thread removes the progress dialog, fills the trackInfo fields and shows dialog 2.
    * Lookup listeners call it with fetched metadata or with TrackMetadata.empty() when there is
    * nothing to show.
    */
   void showTrackInfo(final AudioItem trackItem, final TrackMetadata metadata)
   {
      trackInfoTask = null;
      pendingTrackItem = null;

      if (handler != null)
      {
         handler.post(new Runnable()
         {
            @Override
            public final void run()
            {
               // Dialog 3 is the progress dialog, dialog 2 shows the track info.
               removeDialog(3);

               // Stays empty for items without stream metadata, which makes onPrepareDialog hide
               // the stream statistics section.
               String shoutcastInfo = "";

               // Comparing with TrackMetadata.empty() by reference treats that shared empty value
               // as no metadata.
               if (metadata != null && metadata != TrackMetadata.empty())
               {
                  String lineSeparator = System.getProperty("line.separator");
                  // A non-zero stream status counts as online; the five statistics lines are
                  // joined with the platform line separator in the order status, listeners, peak,
                  // maximum and bitrate.
                  String status = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                  String listeners = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                  String allListeners = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                  String maxListeners = getString(R.string.metadata_max_listeners, metadata.maxListeners);
                  String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);

                  String title = trackItem.title;
                  String metaTitle = metadata.getSongTitle();

                  // A current song title from the stream is appended under the item title after a
                  // blank line, for example "Station" then "Artist - Song".
                  if (metaTitle.length() > 0)
                  {
                     title += lineSeparator + lineSeparator + metadata.getSongTitle();
                  }

                  trackInfoTitle = title;

                  shoutcastInfo = status + lineSeparator + listeners + lineSeparator + allListeners + lineSeparator + maxListeners + lineSeparator + bitrate;
               }
               else
               {
                  trackInfoTitle = trackItem.title;
               }

               trackInfoShoutcast = shoutcastInfo;
               // Artist, album and year are always blanked here, so this path shows only the
               // title, the stream statistics and the description.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = trackItem.description;
               trackInfoScrollY = 0;
               showingTrackInfo = true;

               // The first showDialog(2) builds the dialog in onCreateDialog; every showDialog(2)
               // then passes through onPrepareDialog, which copies the fields set above into the
               // views.
               showDialog(2);

               isNewUrl(trackItem.uri);
            }
         });
      }
   }

   /**
    * Clears what an earlier track-info lookup left, so nothing carries over to the next dialog.
    */
   void clearTrackInfoState()
   {
      trackInfoTitle = "";
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoShoutcast = "";
      trackInfoDescription = "";
      trackInfoScrollY = 0;
   }

   /**
    * Puts the track-info fields into the info dialog's views, when that dialog has been built.
    */
   void updateTrackInfoViews()
   {
      // ids and texts are paired by position, so both arrays must keep the same order and length;
      // views missing from the layout are skipped.
      if (trackInfoView != null)
      {
         int[] ids = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text};
         String[] texts = {trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription};

         for (int i = 0; i < ids.length; i++)
         {
            TextView view = (TextView)trackInfoView.findViewById(ids[i]);

            if (view != null)
            {
               view.setText(texts[i]);
            }
         }
      }
   }

   /**
    * Drops the info dialog built for an earlier lookup, so showDialog(2) builds it anew.
    */
   void prepareTrackInfoDialog()
   {
      // Clearing trackInfoView as well stops onSaveInstanceState and onPrepareDialog from reading
      // the views of the removed dialog.
      removeDialog(2);
      trackInfoView = null;
   }

   /**
    * SEQUENTIAL resets the drawable and uses the inactive tint, SHUFFLE keeps the drawable and
    * uses the active tint, and any other value gets the inactive tint and returns early.
    */
   private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
   {
      ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);

      if (button != null)
      {
         int color;

         switch (shuffleMode)
         {
            case SEQUENTIAL:
            {
               button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               color = inactiveColor;
            }
            break;

            case SHUFFLE:
            {
               color = activeColor;
            }
            break;

            default:
            {
               button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
            return;
         }

         button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Applies a shuffle mode to the activity playlist and to the service playlist, updates the
    * icon, persists the mode under PLAYLIST_MODE and shows the message when it is non-empty. Menu
    * callers pass null and so get no toast.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
   {
      if (playlist != null)
      {
         playlist.shuffleMode = shuffleMode;

         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
         {
            playlist.shuffle();
         }
      }

      Playlist servicePlaylist;

      if (audioService != null)
      {
         servicePlaylist = audioService.getPlaylist();
      }
      else
      {
         servicePlaylist = null;
      }

      if (servicePlaylist != null)
      {
         servicePlaylist.shuffleMode = shuffleMode;

         // The service list is shuffled only when it is a different instance from ours; when both
         // share one instance, shuffling it again would reorder the list a second time.
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.isSameInstance(playlist) : true))
         {
            servicePlaylist.shuffle();
         }
      }

      updateShuffleIcon(shuffleMode);

      SharedPreferences preferences = getModePreferences();

      if (preferences != null)
      {
         SharedPreferences.Editor editor = preferences.edit();

         if (editor != null)
         {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            // commit writes synchronously, so a getShuffleMode call right after this returns the
            // new value.
            editor.commit();
         }
      }

      if (message != null && message.length() > 0)
      {
         showToast(message);
      }
   }

   /**
    * Sets the repeat drawable and tint for a mode: OFF uses the plain icon with the inactive tint,
    * ONE_TRACK the repeat-one icon and ALL_TRACKS the plain icon, both finishing with the active
    * tint applied below.
    */
   private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
   {
      ImageView view = (ImageView)findViewById(R.id.indicator_repeat);

      if (view != null)
      {
         int color;

         switch (repeatMode)
         {
            case OFF:
            {
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               color = inactiveColor;
            }
            break;

            case ONE_TRACK:
            {
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               color = activeColor;
            }
            break;

            case ALL_TRACKS:
            {
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
               color = activeColor;
            }
            break;

            default:
            {
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
            return;
         }

         view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Applies a repeat mode to the service and to the activity playlist, then updates the icon,
    * persists REPEAT_MODE and shows the message when non-empty. The service is updated through its
    * setter rather than through its playlist field.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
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

      SharedPreferences preferences = getModePreferences();

      if (preferences != null)
      {
         SharedPreferences.Editor editor = preferences.edit();

         if (editor != null)
         {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0)
      {
         showToast(message);
      }
   }

   /**
    * Both buttons share one click listener, which tells them apart by the which argument; the
    * cancel listener covers the back key and touches outside the dialog.
    */
   private void showChoiceDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
   {
      new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Shows pause only when the caller reports playing and the service is on this playlist; in
    * every other case play is shown and pause hidden. Both buttons are found lazily and cached.
    */
   private void updatePlayButtons(boolean playing)
   {
      boolean showPause = playing && isPlaylistPlaying();

      if (playButton == null)
      {
         playButton = (ImageButton)findViewById(R.id.play);
      }

      if (playButton != null)
      {
         if (showPause)
         {
            playButton.setVisibility(View.GONE);
         }
         else
         {
            playButton.setVisibility(View.VISIBLE);
         }
      }

      if (pauseButton == null)
      {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }

      if (pauseButton != null)
      {
         if (showPause)
         {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else
         {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   private boolean isCachedFilePresent(String fileName)
   {
      // False when the cache service is not bound or the name is null or empty; otherwise true
      // only if a file exists at the path the service derives for that name.
      return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachePath(fileName)).exists();
   }

   /**
    * A null url is never new. lastBadUrl is restored from saved state, so the comparison survives
    * recreation.
    */
   private boolean isNewUrl(String url)
   {
      return url != null && !url.equals(lastBadUrl);
   }

   /**
    * First step of the ringtone flow when the app may not change system settings. OK opens the
    * system write-settings screen for this package with request code 50, and onActivityResult
    * continues with saveWithPermission if access was granted; cancel or dismissal clears the
    * pending request.
    */
   private void requestWriteSettings(int requestId, int trackIndex)
   {
      pendingPermissionRequest = requestId;
      pendingPermissionTrack = trackIndex;

      showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
      {
         @Override
         public final void onClick(DialogInterface dialog, int which)
         {
            switch (which)
            {
               case DialogInterface.BUTTON_NEGATIVE:
               {
                  pendingPermissionRequest = -1;
                  pendingPermissionTrack = -1;
               }
               break;

               case DialogInterface.BUTTON_POSITIVE:
               {
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:com.belrato.newlaguthomasaryaoffline"));
                  startActivityForResult(intent, 50);
               }
               break;

               default:
               {
                  pendingPermissionRequest = -1;
                  pendingPermissionTrack = -1;
               }
               break;
            }
         }
      }, new DialogInterface.OnCancelListener()
      {
         @Override
         public final void onCancel(DialogInterface dialog)
         {
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
         }
      });
   }

   // Hands the given playlist to the audio service, keeping the service's current track selected.
   private void syncServicePlaylist(Playlist newPlaylist)
   {
      if (audioService != null && newPlaylist != null)
      {
         // When the service has no playlist, the index remap is skipped and the new playlist is
         // handed over directly.
         Playlist servicePlaylist = audioService.getPlaylist();

         if (servicePlaylist != null)
         {
            Playlist.refreshStatus();

            // If the service list is our current playlist object, its index is already ours and no
            // remap is needed; otherwise a service list that does not match the new one belongs to
            // other playback and is left untouched.
            if (!servicePlaylist.isIdentical(playlist))
            {
               if (!servicePlaylist.matches(newPlaylist))
               {
                  return;
               }

               int trackIndex = servicePlaylist.getCurrentIndex();

               // The service's own index is stale when it is -1 or points at a different item than
               // the one the service is playing; the current item is then looked up in the new
               // list, first as an item and then by uri.
               if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
               {
                  AudioItem serviceTrackItem = audioService.getCurrentItem();

                  if (serviceTrackItem != null)
                  {
                     trackIndex = newPlaylist.indexOfItem(serviceTrackItem);

                     if (trackIndex == -1)
                     {
                        trackIndex = newPlaylist.indexOfUri(serviceTrackItem.uri);
                     }
                  }
                  else
                  {
                     trackIndex = -1;
                  }
               }

               // Example: the service plays the item that was at index 4 and now sits at 6 in the
               // new list, so index 6 becomes current. A -1 result leaves the new list's index
               // unchanged.
               if (newPlaylist.isValidIndex(trackIndex))
               {
                  newPlaylist.setCurrentIndex(trackIndex);
               }
            }

            // The player state is copied so the list rows and savePosition describe the service's
            // real state.
            newPlaylist.playerState = audioService.getState();
         }

         audioService.setPlaylist(newPlaylist);
         audioService.retryCount = 0;
      }
   }

   /**
    * Ignores null or empty messages and reuses the single cached Toast, updating its text.
    */
   private void showToast(String message)
   {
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
    * Resolves the active and inactive tints and paints them on the controls. A color of -1 takes
    * the active tint from the toolbar theme's primary color, leaving the previous value when there
    * is no toolbar theme; any other value is used as is. The inactive tint is derived from the
    * active one by the theme helper and equals it when no toolbar theme exists.
    */
   private void applyToolbarColors(int color)
   {
      if (color == -1)
      {
         int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

         if (toolbarTheme != 0)
         {
            activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
         }
      }
      else
      {
         activeColor = color;
      }

      // Shuffle and repeat start with the inactive tint below; updateShuffleIcon and
      // updateRepeatIcon switch them to the active tint when their mode is on.
      inactiveColor = activeColor;

      int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

      if (toolbarTheme != 0)
      {
         inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
      }

      ImageView playView = (ImageView)findViewById(R.id.play);

      if (playView != null)
      {
         playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseView = (ImageView)findViewById(R.id.pause);

      if (pauseView != null)
      {
         pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      TextView titleView = (TextView)findViewById(R.id.track_title);

      if (titleView != null)
      {
         titleView.setTextColor(activeColor);
      }

      TextView currentView = (TextView)findViewById(R.id.time_current);

      if (currentView != null)
      {
         currentView.setTextColor(activeColor);
      }

      ImageView prevView = (ImageView)findViewById(R.id.prev);

      if (prevView != null)
      {
         prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView nextView = (ImageView)findViewById(R.id.next);

      if (nextView != null)
      {
         nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);

      if (shuffleView != null)
      {
         shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);

      if (repeatView != null)
      {
         repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      TextView totalView = (TextView)findViewById(R.id.time_total);

      if (totalView != null)
      {
         totalView.setTextColor(activeColor);
      }
   }

   /**
    * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
    * item is not a live stream and, for a ringtone, that the device has a phone; the first failed
    * check shows its toast and returns. Only when all pass does it start SetRingtoneService with
    * the item, the playlist folder and the ringtone type.
    */
   private void setAsRingtone(int trackIndex, int ringtoneType)
   {
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
      {
         if (playlist != null)
         {
            AudioItem trackItem;

            if (playlist.isValidIndex(trackIndex))
            {
               trackItem = playlist.getItem(trackIndex);
            }
            else
            {
               trackItem = null;
            }

            if (trackItem != null)
            {
               if (trackItem.type.isLive())
               {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                  return;
               }

               // Only the ringtone type needs telephony; notification and alarm sounds are allowed
               // on devices without a phone.
               if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
               {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }

               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("com.belrato.newlaguthomasaryaoffline.SetRingtoneService.AUDIO_ITEM", trackItem);
               intent.putExtra("com.belrato.newlaguthomasaryaoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
               intent.putExtra("com.belrato.newlaguthomasaryaoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
               startService(intent);
               return;
            }

            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
         }

         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }

      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
   }

   private void setTotalTime(String text)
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
    * Makes the index current on the activity playlist, then starts it on the service only when the
    * adapter has an item at that index and audioService is set. If the connection flag shows a
    * disconnect, it binds again with the same intent and returns, leaving the UI refresh to
    * onServiceConnected.
    */
   private void playTrack(int trackIndex)
   {
      if (playlist != null)
      {
         playlist.setCurrentIndex(trackIndex);
      }

      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

      if ((adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null) != null && audioService != null)
      {
         audioService.setPlaylist(playlist);
         audioService.retryCount = 0;
         audioService.setResumePlayback(false);
         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.belrato.newlaguthomasaryaoffline.extra.TRACK_INDEX", trackIndex);
         startService(intent);
         // The cached title view is dropped so the next setTrackTitle finds the view again.
         trackTitleView = null;

         if (!serviceBound)
         {
            serviceRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            return;
         }

         updatePlaybackUi();
      }
   }

   private void setCurrentTime(String text)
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

   private static String getEventName()
   {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Maps a RingtoneManager type to its label string; alarm, ringtone and notification are
    * accepted and any other value throws IllegalArgumentException.
    */
   private String getRingtoneTypeName(int ringtoneType)
   {
      int nameId;

      if (ringtoneType != RingtoneManager.TYPE_ALARM)
      {
         switch (ringtoneType)
         {
            case RingtoneManager.TYPE_RINGTONE:
               nameId = R.string.ringtone;
               break;

            case RingtoneManager.TYPE_NOTIFICATION:
               nameId = R.string.notification_sound;
               break;

            default:
               throw new IllegalArgumentException("Invalid type: " + ringtoneType);
         }
      }
      else
      {
         nameId = R.string.alarm_sound;
      }

      return getString(nameId);
   }

   private void setTrackTitle(String text)
   {
      // Stored before the view lookup, so the text is remembered and saved even when the title
      // view is absent.
      statusText = text;

      if (trackTitleView == null)
      {
         trackTitleView = (TextView)findViewById(R.id.track_title);
      }

      if (trackTitleView != null)
      {
         trackTitleView.setText(text);
      }
   }

   /**
    * Rebuilds the playlist from resources through the playlist manager. An empty expander carrying
    * the name, current modes and owner class is handed over as the manager's current playlist, the
    * EXPAND intent names the resource arrays and asks for a save afterwards, and the spinner
    * starts; a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops it.
    */
   private void expandPlaylist()
   {
      Intent intent = new Intent("com.belrato.newlaguthomasaryaoffline.Audio546875.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio546875_PlaylistManager.class);
      Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
      playlistExpander.name = "Audio546875/playlist_971964_855081_546875";
      playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
      playlistExpander.shuffleMode = getShuffleMode();
      playlistExpander.repeatMode = getRepeatMode();
      playlistExpander.ownerClassName = getClass().getName();
      Audio546875_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
      intent.putExtra("com.belrato.newlaguthomasaryaoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio546875_track_files);
      intent.putExtra("com.belrato.newlaguthomasaryaoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio546875_track_titles);
      intent.putExtra("com.belrato.newlaguthomasaryaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio546875_track_descriptions);
      intent.putExtra("com.belrato.newlaguthomasaryaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio546875_track_types);
      intent.putExtra("com.belrato.newlaguthomasaryaoffline.PlaylistManager.extra.FILENAME", "Audio546875_playlist.json");
      intent.putExtra("com.belrato.newlaguthomasaryaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      startRefreshAnimation();
   }

   /**
    * Shows the current playlist, creating the adapter once and later only swapping its playlist,
    * then scrolls to the row saved by savePosition. When both a playlist and a service exist it
    * consumes the pending autoplay under the same rule as onServiceConnected; without a service,
    * autoplay waits for the connection.
    */
   private void refreshList()
   {
      if (recyclerView == null)
      {
         return;
      }

      if (recyclerView.getAdapter() == null)
      {
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio546875));
      }
      else
      {
         PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

         if (adapter != null)
         {
            adapter.setPlaylist(playlist);
         }
      }

      SharedPreferences preferences = getPreferences(MODE_PRIVATE);

      if (preferences != null)
      {
         int listIndex = preferences.getInt("listIndex", 0);

         if (layoutManager != null)
         {
            layoutManager.scrollToPosition(listIndex);
         }
      }

      if (playlist != null && audioService != null)
      {
         if (pendingAutoPlayTrack >= 0)
         {
            boolean samePlaylist = playlist.matches(audioService.getPlaylist());

            // Example: the service is paused on this same playlist, so nothing restarts; paused on
            // another playlist or stopped, the requested track starts.
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
            {
               playTrack(pendingAutoPlayTrack);
            }

            pendingAutoPlayTrack = -1;
         }
         else
         {
            // The early return keeps autoPlayPending untouched when no autoplay was requested.
            if (!autoPlayPending)
            {
               return;
            }

            boolean samePlaylist = playlist.matches(audioService.getPlaylist());

            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
            {
               playTrack(0);
            }
         }

         autoPlayPending = false;
      }
   }

   private SharedPreferences getModePreferences()
   {
      // A fixed named file rather than getPreferences, so shuffle and repeat are stored apart from
      // the list position and playback state that savePosition writes.
      return getSharedPreferences("com.belrato.newlaguthomasaryaoffline.AudioActivity", MODE_PRIVATE);
   }

   private Playlist.RepeatMode getRepeatMode()
   {
      SharedPreferences preferences = getModePreferences();
      Playlist.RepeatMode repeatMode;

      if (preferences != null)
      {
         // The default name is OFF; a stored name that is not a RepeatMode constant makes valueOf
         // throw rather than return null.
         repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }
      else
      {
         repeatMode = null;
      }

      // Because valueOf never returns null, this fallback chain runs only when no preferences
      // object was returned: the playlist's mode, then the service's, then OFF.
      if (repeatMode == null)
      {
         if (playlist != null)
         {
            return playlist.repeatMode;
         }

         if (audioService != null)
         {
            return audioService.getRepeatMode();
         }

         repeatMode = Playlist.RepeatMode.OFF;
      }

      return repeatMode;
   }

   private Playlist.ShuffleMode getShuffleMode()
   {
      SharedPreferences preferences = getModePreferences();
      Playlist.ShuffleMode shuffleMode;

      if (preferences != null)
      {
         // Default SEQUENTIAL; as with repeat, an unknown stored name throws, and the null
         // fallbacks apply only when no preferences object exists.
         shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      }
      else
      {
         shuffleMode = null;
      }

      if (shuffleMode == null)
      {
         if (playlist != null)
         {
            return playlist.shuffleMode;
         }

         if (audioService != null)
         {
            return audioService.getShuffleMode();
         }

         shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }

      return shuffleMode;
   }

   /**
    * Stores the first fully visible row, with -1 becoming 0 when no row is fully visible, plus the
    * playlist's player state and current index, in this activity's own preferences. refreshList
    * reads listIndex back to restore the scroll position.
    */
   private void savePosition()
   {
      if (layoutManager != null)
      {
         int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

         if (firstVisible == -1)
         {
            firstVisible = 0;
         }

         SharedPreferences preferences = getPreferences(MODE_PRIVATE);

         if (preferences != null)
         {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
               editor.putInt("listIndex", firstVisible);

               if (playlist != null)
               {
                  editor.putString("playerState", playlist.playerState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }
   }

   private boolean isPlaylistPlaying()
   {
      // True whenever the service is set and its playlist matches this one, whether it is playing,
      // paused or stopped; the many callers use it to mean the service is working on this list.
      return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
   }

   private boolean canWriteSettings()
   {
      // Below API 23 no runtime write-settings grant exists, so access counts as available; from
      // API 23 the system is asked.
      return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
   }

   private boolean hasPhone()
   {
      TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      // A missing telephony service counts as having a phone, so the ringtone option is not hidden
      // in that case.
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Shows a spinner in place of the refresh item; when the menu has not been created yet, the
    * request is recorded and replayed by onCreateOptionsMenu.
    */
   private void startRefreshAnimation()
   {
      if (refreshItem != null)
      {
         MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
         startProgressPending = false;
      }
      else
      {
         startProgressPending = true;
      }
   }

   private void stopRefreshAnimation()
   {
      if (refreshItem != null)
      {
         MenuItemCompat.setActionView(refreshItem, null);
      }

      startProgressPending = false;
   }

   /**
    * Brings the controls in line with the service. When the service is on this playlist, the seek
    * bar is enabled and, if a track is loaded, its max, position, time labels and title are
    * updated and the progress updater is scheduled while playing. Otherwise everything is reset to
    * the idle "no track" state and the rows are redrawn.
    */
   private void updatePlaybackUi()
   {
      seekBar = (SeekBar)findViewById(R.id.seekbar);

      if (seekBar != null)
      {
         if (audioService != null && isPlaylistPlaying())
         {
            seekBar.setEnabled(true);

            if (audioService.isTrackLoaded())
            {
               seekBar.setMax(audioService.getDuration());

               // The service's now-playing text replaces the title only when no title view is
               // cached, no status exists, or the status is the no_track text, so a message set by
               // a broadcast is kept.
               if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
               {
                  setTrackTitle(audioService.getNowPlayingText());
               }

               int position = audioService.getCurrentPosition();
               String currentTime;

               if (position != -1)
               {
                  seekBar.setProgress(position);
                  currentTime = TimeFormatter.formatTime(position);
               }
               else
               {
                  seekBar.setProgress(0);
                  currentTime = "0:00";
               }

               setCurrentTime(currentTime);

               int duration = audioService.getDuration();
               // A duration of -1 shows "0:00" rather than formatting the sentinel.
               setTotalTime(duration != -1 ? TimeFormatter.formatTime(duration) : "0:00");

               if (audioService.isPlaying())
               {
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            }
            else
            {
               seekBar.setProgress(0);
            }

            // Seeks reach the service only when it is still on this playlist at the moment of the
            // drag; the label follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
               @Override
               public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
               {
                  if (fromUser && audioService != null)
                  {
                     if (isPlaylistPlaying())
                     {
                        audioService.seekTo(progress);
                     }

                     setCurrentTime(TimeFormatter.formatTime(progress));
                  }
               }

               @Override
               public final void onStartTrackingTouch(SeekBar bar)
               {
               }

               @Override
               public final void onStopTrackingTouch(SeekBar bar)
               {
               }
            });

            updatePlayButtons(audioService.isPlaying());
            return;
         }

         // This idle branch also stops the blink so a paused look does not linger once another
         // playlist owns the service.
         seekBar.setEnabled(false);
         seekBar.setProgress(0);
         updatePlayButtons(false);
         setCurrentTime("0:00");
         setTotalTime("0:00");
         setTrackTitle(getString(R.string.no_track));
         stopBlink();

         RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();

         if (recyclerAdapter != null)
         {
            recyclerAdapter.notifyDataSetChanged();
         }
      }
   }

   /**
    * The manager reads the playlist from its static current slot, so it must be set before the
    * SAVE intent is started.
    */
   private void savePlaylist()
   {
      Intent intent = new Intent("com.belrato.newlaguthomasaryaoffline.Audio546875.PlaylistManager.action.SAVE", null, this, Audio546875_PlaylistManager.class);
      intent.putExtra("com.belrato.newlaguthomasaryaoffline.PlaylistManager.extra.FILENAME", "Audio546875_playlist.json");
      Audio546875_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   private void stopBlink()
   {
      if (blinkTimer != null && currentTimeView != null)
      {
         blinkTimer.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   @Override
   public final void onTrackClick(int position)
   {
      // Negative positions, such as the -1 used for rows without a position, are ignored.
      if (position < 0)
      {
         return;
      }

      playTrack(position);
      getEventName();
      getActivityTitleForAnalytics();
   }

   /**
    * Builds a row's context menu. The group id picks the action (6 info, 1 ringtone, 2
    * notification, 3 alarm, 4 share) and the item id carries the row position, which
    * onContextItemSelected reads back as the track index. Invalid positions get no items at all.
    */
   @Override
   public final void populateContextMenu(ContextMenu menu, int position)
   {
      if (playlist != null && playlist.isValidIndex(position))
      {
         AudioItem trackItem = playlist.getItem(position);

         if (trackItem != null)
         {
            menu.setHeaderTitle(trackItem.title);
            menu.add(Menu.NONE + 6, position, 0, R.string.audio_context_menu_track_info);
         }
         else
         {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // The ringtone entry is offered only on devices with telephony, matching the check in
         // setAsRingtone.
         if (showRingtoneAction && hasPhone())
         {
            menu.add(Menu.NONE + 1, position, 0, R.string.audio_context_menu_ringtone);
         }

         if (showNotificationAction)
         {
            menu.add(Menu.NONE + 2, position, 0, R.string.audio_context_menu_notification_sound);
         }

         if (showAlarmAction)
         {
            menu.add(Menu.NONE + 3, position, 0, R.string.audio_context_menu_alarm_sound);
         }

         if (showShareAction)
         {
            menu.add(Menu.NONE + 4, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio546875_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Audio";
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   @Override
   protected boolean isParentReachable()
   {
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   /**
    * Request code 50 returns from the system write-settings screen opened by requestWriteSettings.
    * If access is now granted and a request is pending, the flow continues with the storage
    * permission step; otherwise the pending request is cleared.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // 50 is the request code used when asking for the write settings permission.
      if (requestCode == 50)
      {
         if (canWriteSettings())
         {
            if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1)
            {
               saveWithPermission(pendingPermissionRequest, pendingPermissionTrack);
            }
         }
         else
         {
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   /**
    * Handles the control bar. Play restarts the service on the playlist's current index, 0 without
    * a playlist; pause and stop forward to the service. Previous and next go to the service when
    * it is on this playlist, and otherwise only move the local current index and redraw the rows,
    * so the highlight changes without playing anything.
    */
   @Override
   public void onClick(View view)
   {
      if (view != null)
      {
         int id = view.getId();

         if (id == R.id.play)
         {
            if (audioService != null)
            {
               // Play reinstalls this playlist in the service before starting, so it also takes
               // over a service that was on another list.
               audioService.setPlaylist(playlist);
               audioService.retryCount = 0;
               Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               startIntent.putExtra("com.belrato.newlaguthomasaryaoffline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
               startIntent.putExtra("com.belrato.newlaguthomasaryaoffline.extra.PLAYER_TYPE", 0);
               startService(startIntent);

               getEventName();
               getActivityTitleForAnalytics();
            }
         }
         else if (id == R.id.pause)
         {
            if (audioService != null)
            {
               Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(pauseIntent);
            }
         }
         else if (id == R.id.stop)
         {
            if (audioService != null)
            {
               Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(stopIntent);
            }
         }
         else if (id == R.id.prev)
         {
            if (isPlaylistPlaying())
            {
               Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
               startService(prevIntent);
            }
            else
            {
               if (playlist != null)
               {
                  playlist.previous();
                  RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();

                  if (recyclerAdapter != null)
                  {
                     recyclerAdapter.notifyDataSetChanged();
                  }
               }
               else
               {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
         }
         else if (id == R.id.next)
         {
            if (isPlaylistPlaying())
            {
               Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               startService(nextIntent);
            }
            else
            {
               if (playlist != null)
               {
                  playlist.next(Playlist.AdvanceReason.MANUAL);
                  RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();

                  if (recyclerAdapter != null)
                  {
                     recyclerAdapter.notifyDataSetChanged();
                  }
               }
               else
               {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
         }
         else if (id == R.id.indicator_shuffle)
         {
            // Any mode other than SEQUENTIAL counts as on, so a press always turns shuffle off in
            // that case.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         }
         else if (id == R.id.indicator_repeat)
         {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
            // step.
            switch (repeatMode)
            {
               case OFF:
               {
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
               }
               break;

               case ONE_TRACK:
               {
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
               }
               break;

               case ALL_TRACKS:
               {
                  setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
               }
               break;
            }
         }
      }
   }

   /**
    * Runs a context-menu action on the track whose index is the item id, with the group id
    * choosing the action. Groups 1 to 3 start the ringtone flow, 4 shares, 6 opens track info, 11
    * and 12 download, 13 cancels a download, 14 and 15 play, 16 to 18 pause, stop or rewind the
    * current track, and 19 deletes a cached file; unknown groups go to the base class.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      int trackIndex = item.getItemId();

      if (trackIndex != -1)
      {
         int groupId = item.getGroupId();

         switch (groupId)
         {
            case 1:
            {
               // When write-settings access is missing, the system screen comes first; otherwise
               // the storage permission step runs directly.
               if (showRingtoneAction)
               {
                  if (canWriteSettings())
                  {
                     saveWithPermission(1, trackIndex);
                  }
                  else
                  {
                     requestWriteSettings(1, trackIndex);
                  }
               }

               return true;
            }

            case 2:
            {
               if (showNotificationAction)
               {
                  if (canWriteSettings())
                  {
                     saveWithPermission(2, trackIndex);
                  }
                  else
                  {
                     requestWriteSettings(2, trackIndex);
                  }
               }

               return true;
            }

            case 3:
            {
               if (showAlarmAction)
               {
                  if (canWriteSettings())
                  {
                     saveWithPermission(3, trackIndex);
                  }
                  else
                  {
                     requestWriteSettings(3, trackIndex);
                  }
               }

               return true;
            }

            case 4:
            {
               if (showShareAction)
               {
                  Intent intent = null;

                  if (playlist != null)
                  {
                     AudioItem trackItem = playlist.getItem(trackIndex);

                     if (trackItem != null)
                     {
                        String trackDescription = describeTrack(trackItem);

                        // An empty description, such as a track with neither title nor uri, falls
                        // back to naming the app.
                        if (trackDescription.length() == 0)
                        {
                           String appTitle = AppThemes.getAppName(this, appTheme);
                           trackDescription = getString(R.string.listening_to, appTitle);
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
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
            }

            case 6:
            {
               if (playlist != null)
               {
                  AudioItem trackItem = playlist.getItem(trackIndex);

                  if (trackItem != null)
                  {
                     trackItem.type.isLive();
                     // The item is stored before showDialog(3) because onPrepareDialog(3) reads it
                     // to choose and start the lookup.
                     pendingTrackItem = trackItem;
                     showDialog(3);
                  }
               }

               return true;
            }

            case 11:
            {
               if (playlist != null)
               {
                  AudioItem trackItem = playlist.getItem(trackIndex);

                  if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLive())
                  {
                     // Download-then-play: a PendingIntent that plays this track, with a second
                     // PendingIntent that reloads the saved playlist attached, is handed to the
                     // cache service to fire after the download. Each PendingIntent takes a fresh
                     // id as request code, so it does not replace an earlier one built from an
                     // equal intent.
                     int notificationId = NotificationIds.nextId();
                     Playlist currentPlaylist = playlist;
                     String title = trackItem.title;
                     Intent intent = new Intent("com.belrato.newlaguthomasaryaoffline.audio.action.PLAY", null, this, AudioService.class);
                     intent.putExtra("com.belrato.newlaguthomasaryaoffline.extra.TRACK_INDEX", trackIndex);
                     intent.putExtra("com.belrato.newlaguthomasaryaoffline.extra.PLAYER_TYPE", 0);

                     if (currentPlaylist != null)
                     {
                        intent.putExtra("com.belrato.newlaguthomasaryaoffline.extra.PLAYLIST_ID", currentPlaylist.id);
                     }

                     intent.putExtra("com.belrato.newlaguthomasaryaoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio546875_PlaylistManager.getActionPrefix());

                     if (title != null && !title.isEmpty())
                     {
                        intent.putExtra("com.belrato.newlaguthomasaryaoffline.extra.TITLE", title);
                     }

                     Intent loadIntent = Audio546875_PlaylistManager.createLoadIntent(this, "Audio546875_playlist.json");
                     intent.putExtra("com.belrato.newlaguthomasaryaoffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));

                     PendingIntent pendingIntent = PendingIntent.getService(this, notificationId, intent, 0);

                     if (pendingIntent != null)
                     {
                        // Without a bound cache service, the same request is sent as a DOWNLOAD
                        // intent with autoplay on and the PendingIntent attached.
                        if (audioCacheService != null)
                        {
                           audioCacheService.download(trackItem.uri, false, true, pendingIntent);
                        }
                        else
                        {
                           Intent cacheIntent = new Intent("com.example.audioplayer.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                           cacheIntent.putExtra("com.example.audioplayer.extra.FROM_URI", trackItem.uri);
                           cacheIntent.putExtra("com.example.audioplayer.extra.AUTOPLAY", true);
                           cacheIntent.putExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT", pendingIntent);
                           startService(cacheIntent);
                        }
                     }
                     else
                     {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                     }
                  }
                  else
                  {
                     return true;
                  }
               }
               else
               {
                  return true;
               }
            }
            break;

            case 12:
            {
               if (playlist != null)
               {
                  AudioItem trackItem = playlist.getItem(trackIndex);

                  // Download without playing: live streams and items that are not downloadable are
                  // skipped without a message.
                  if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLive())
                  {
                     if (audioCacheService != null)
                     {
                        audioCacheService.downloadItem(trackItem.uri);
                     }
                     else
                     {
                        Intent cacheIntent = new Intent("com.example.audioplayer.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.example.audioplayer.extra.FROM_URI", trackItem.uri);
                        cacheIntent.putExtra("com.example.audioplayer.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                     }
                  }
               }

               return true;
            }

            case 13:
            {
               if (playlist != null && audioCacheService != null)
               {
                  AudioItem trackItem = playlist.getItem(trackIndex);

                  if (trackItem != null)
                  {
                     audioCacheService.cancelDownload(trackItem.uri);
                  }
               }

               return true;
            }

            case 14:
            {
               playTrack(trackIndex);
            }
            break;

            case 15:
            {
               playTrack(trackIndex);
            }
            break;

            case 16:
            {
               if (audioService != null && playlist != null)
               {
                  // Pause, stop and rewind act only on the row that is current in a playlist the
                  // service is playing; a tap on any other row is ignored by pause and stop.
                  boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);

                  if (isCurrentTrack)
                  {
                     audioService.retryCount = 0;
                     audioService.setResumePlayback(false);
                     Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                     startService(pauseIntent);
                  }
               }

               return true;
            }

            case 17:
            {
               if (audioService != null && playlist != null)
               {
                  boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);

                  if (isCurrentTrack)
                  {
                     audioService.retryCount = 0;
                     audioService.setResumePlayback(false);
                     Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                     startService(stopIntent);
                  }
               }

               return true;
            }

            case 18:
            {
               if (audioService != null && playlist != null)
               {
                  boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                  boolean changed = false;

                  // The current track is rewound in the service and its saved progress reset; any
                  // other row only has its saved progress reset, which needs the bound cache
                  // service. The rows are redrawn only when something changed.
                  if (isCurrentTrack)
                  {
                     audioService.retryCount = 0;
                     audioService.setResumePlayback(false);
                     audioService.seekTo(0);

                     if (audioCacheService != null)
                     {
                        audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                     }

                     changed = true;
                  }
                  else if (audioCacheService != null)
                  {
                     audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                     changed = true;
                  }

                  if (changed)
                  {
                     RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();

                     if (recyclerAdapter != null)
                     {
                        recyclerAdapter.notifyDataSetChanged();
                     }
                  }
               }

               return true;
            }

            case 19:
            {
               if (playlist != null)
               {
                  AudioItem trackItem = playlist.getItem(trackIndex);

                  if (trackItem != null)
                  {
                     if (audioCacheService != null)
                     {
                        audioCacheService.deleteItem(trackItem.uri);
                     }
                     else
                     {
                        Intent cacheIntent = new Intent("com.example.audioplayer.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.example.audioplayer.extra.FROM_URI", trackItem.uri);
                        startService(cacheIntent);
                     }
                  }
               }

               return true;
            }

            default:
            {
               return super.onContextItemSelected(item);
            }
         }

         getEventName();
         getActivityTitleForAnalytics();

         return true;
      }

      return super.onContextItemSelected(item);
   }

   /**
    * Sets up the screen in a fixed order: controls are inflated and wired, the list is prepared,
    * saved state and launch extras are read, then a playlist is obtained. When the playlist
    * manager is idle, an expandable playlist is loaded from its saved JSON and any other one is
    * built at once from resource arrays; when the manager is busy, its broadcast is awaited.
    * Volume stream, ad, display rotation and tints follow.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      broadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio546875_activity_title);

      ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);

      if (controlsStub != null)
      {
         controlsStub.setLayoutResource(R.layout.music_controls);
         // With NO_ID the inflated view keeps the id from its own layout instead of taking the
         // stub's.
         controlsStub.setInflatedId(View.NO_ID);
         View controlsView = controlsStub.inflate();

         if (controlsView == null)
         {
            controlsStub.setVisibility(View.GONE);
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

      ImageButton button = (ImageButton)findViewById(R.id.prev);

      if (button != null)
      {
         button.setOnClickListener(this);
      }

      button = (ImageButton)findViewById(R.id.next);

      if (button != null)
      {
         button.setOnClickListener(this);
      }

      button = (ImageButton)findViewById(R.id.indicator_shuffle);

      if (button != null)
      {
         button.setOnClickListener(this);
      }

      button = (ImageButton)findViewById(R.id.indicator_repeat);

      if (button != null)
      {
         button.setOnClickListener(this);
      }

      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      // Rows do not change the list's own size, so RecyclerView can skip a full relayout when
      // contents change.
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (appTheme == -1)
      {
         appTheme = AppThemes.getThemeId(this);
      }

      boolean restoringTrackInfo;
      boolean fromNotification = false;

      if (savedInstanceState != null)
      {
         restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = restoringTrackInfo;
         lastBadUrl = savedInstanceState.getString("LastBad7Html");
         pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

         // A lookup still running at save time counts as restoring track info, which also makes
         // the playlist load use a zero max age.
         if (pendingTrackItem != null)
         {
            restoringTrackInfo = true;
         }

         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");

         // The saved title is shown again right away, before the service reconnects.
         if (statusText != null)
         {
            setTrackTitle(statusText);
         }

         startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      else
      {
         restoringTrackInfo = false;
      }

      Intent intent = getIntent();

      if (intent != null)
      {
         pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         fromNotification = intent.getBooleanExtra("fromNotification", false);
      }

      // Example: a fresh launch from the launcher autoplays, while a launch from the notification
      // or any recreation does not.
      autoPlayPending = savedInstanceState == null && !fromNotification;

      if (!Audio546875_PlaylistManager.isLoadingOrExpanding(this))
      {
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio546875_track_types, R.array.Audio546875_track_files);

         if (playlistExpandable)
         {
            // Marks the refresh menu item as wanted, since an expandable playlist can be rebuilt
            // by the user.
            refreshPending = true;
            // Max age one day, or 0 while track info is shown or being restored.
            long maxAgeMillis = !showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
            loadPlaylist(maxAgeMillis);
         }
         else
         {
            Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
            playlistExpander.name = "Audio546875/playlist_971964_855081_546875";
            playlistExpander = playlistExpander.addTracks(this, R.array.Audio546875_track_files, R.array.Audio546875_track_titles, R.array.Audio546875_track_descriptions, R.array
               .Audio546875_track_types);
            playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
            playlistExpander.shuffleMode = getShuffleMode();
            playlistExpander.repeatMode = getRepeatMode();
            playlistExpander.ownerClassName = this.getClass().getName();
            // A non-expandable playlist is ready at once, so the list is filled now; its autoplay
            // waits in refreshList until the service connects.
            playlist = playlistExpander.build();
            refreshList();
         }
      }
      else
      {
         if (savedInstanceState == null)
         {
            // Only a fresh start recomputes expandability here; after recreation the saved flags
            // remain, so a load that is still running keeps its refresh item.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio546875_track_types, R.array.Audio546875_track_files);
            refreshPending = playlistExpandable;
         }

         if (Audio546875_PlaylistManager.isExpanding(this))
         {
            startRefreshAnimation();
         }
      }

      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

      if (display != null)
      {
         displayRotation = display.getRotation();
      }

      applyToolbarColors(-1);
   }

   /**
    * Builds managed dialogs once per id; they are reused until removeDialog drops them, and
    * onPrepareDialog refreshes them before each showing.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      switch (id)
      {
         // Progress dialog shown while track info is loading.
         case 3:
         {
            ProgressDialog progressDialog = new ProgressDialog(this);

            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);

            // Cancelling the progress dialog interrupts the lookup, forgets the pending item and
            // removes the dialog, so the next showDialog(3) builds a fresh one.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public final void onCancel(DialogInterface dialog)
               {
                  if (trackInfoTask != null)
                  {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     pendingTrackItem = null;
                     removeDialog(3);
                  }
               }
            });

            return progressDialog;
         }

         // Track info dialog.
         case 2:
         {
            LayoutInflater inflater = LayoutInflater.from(this);
            // Inflated without a parent, since the dialog supplies its own container; the view is
            // kept for onPrepareDialog and onSaveInstanceState.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            return new AlertDialog.Builder(this).setCancelable(true)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
               {
                  @Override
                  public final void onClick(DialogInterface dialog, int which)
                  {
                     // OK and cancel both clear the flag, so a later recreation does not reopen
                     // the info dialog.
                     showingTrackInfo = false;
                  }
               })
               .setOnCancelListener(new DialogInterface.OnCancelListener()
               {
                  @Override
                  public final void onCancel(DialogInterface dialog)
                  {
                     showingTrackInfo = false;
                  }
               })
               .create();
         }
      }

      return super.onCreateDialog(id);
   }

   /**
    * Inflates the options menu, keeping share pinned to the action bar when enabled and the
    * refresh item only when refreshPending is set. A spinner requested before the menu existed is
    * started here.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      if (showShareMenuItem)
      {
         MenuItem item = menu.findItem(R.id.share);

         if (item != null)
         {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (item != null)
            {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }

      if (refreshPending)
      {
         refreshItem = menu.findItem(R.id.refresh);

         if (startProgressPending)
         {
            startRefreshAnimation();
         }
      }
      else
      {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();
      AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   /**
    * The lookup is cancelled so its listener does not post dialog work into a destroyed activity;
    * the service reference is dropped, while the binding itself was already released in onStop.
    */
   @Override
   protected void onDestroy()
   {
      if (trackInfoTask != null)
      {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }

      pendingTrackItem = null;
      audioService = null;

      super.onDestroy();
   }

   /**
    * Handles the options menu. Refresh saves the list position then expands again; share builds
    * text from the playing track or the current playlist item, falling back to the app name. The
    * shuffle items and unknown ids leave playlistChanged false, so the base class decides the
    * result; repeat items act only when a playlist exists.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean playlistChanged = false;

      switch (item.getItemId())
      {
         case R.id.refresh:
         {
            savePosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();

            playlistChanged = true;
         }
         break;

         case R.id.stop:
         {
            if (audioService != null)
            {
               Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(stopIntent);
            }

            playlistChanged = true;
         }
         break;

         case R.id.share:
         {
            String currentTrackDescription = "";

            // With a loaded track, the text comes from the service's now-playing text plus a
            // shareable link; otherwise the playlist's current item is described through
            // describeTrack.
            if (audioService != null && audioService.isTrackLoaded())
            {
               String trackTitle = audioService.getNowPlayingText();

               // The no_track placeholder is not shared as if it were a title.
               if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
               {
                  currentTrackDescription = getString(R.string.listening_to, trackTitle);
               }

               AudioItem trackItem = audioService.getCurrentItem();

               if (trackItem != null && trackItem.isShareableLink())
               {
                  if (currentTrackDescription.length() > 0)
                  {
                     currentTrackDescription += " ";
                  }

                  currentTrackDescription += trackItem.uri;
               }
            }
            else
            {
               if (playlist != null && playlist.getCurrentIndex() != -1)
               {
                  AudioItem trackItem = playlist.getCurrentItem();
                  currentTrackDescription = describeTrack(trackItem);
               }
            }

            if (currentTrackDescription.length() == 0)
            {
               String appTitle = AppThemes.getAppName(this, appTheme);
               currentTrackDescription = getString(R.string.listening_to, appTitle);
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, currentTrackDescription);
            startActivity(shareIntent);
            playlistChanged = true;
         }
         break;

         case R.id.goto_current_track:
         {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            playlistChanged = true;
         }
         break;

         case R.id.shuffle_mode_on:
         {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
         }
         break;

         case R.id.shuffle_mode_off:
         {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
         }
         break;

         case R.id.repeat_mode_off:
         {
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               playlistChanged = true;
            }
         }
         break;

         case R.id.repeat_mode_all:
         {
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               playlistChanged = true;
            }
         }
         break;

         case R.id.repeat_mode_single:
         {
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               playlistChanged = true;
            }
         }
         break;
      }

      if (playlistChanged)
      {
         return true;
      }
      else
      {
         if (super.onOptionsItemSelected(item))
         {
            return true;
         }
      }

      return false;
   }

   @Override
   protected void onPause()
   {
      super.onPause();
      // Position and player state are saved on every pause, so they are current even if the
      // process is later ended.
      savePosition();
      retainingInstance = false;
   }

   /**
    * Refreshes managed dialogs before they show. For the info dialog, each optional section,
    * artist, album, year, stream statistics and description, shows its heading, divider and text
    * only when its text is non-empty, and is set GONE otherwise. For the progress dialog, it
    * starts the lookup that suits the pending item.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      switch (id)
      {
         // Track info dialog.
         case 2:
         {
            // Nothing is filled while the flag is off or before the view exists, leaving the
            // dialog as last built.
            if (showingTrackInfo && trackInfoView != null)
            {
               TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);

               if (view != null)
               {
                  // An empty title shows the track_has_no_title text instead of a blank line.
                  String titleText = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                  view.setText(titleText);
               }

               View trackInfoCategoryHeading = trackInfoView.findViewById(R.id.artist_heading);
               View trackInfoCategoryLine = trackInfoView.findViewById(R.id.artist_line);
               TextView trackInfoText = (TextView)trackInfoView.findViewById(R.id.artist_text);

               if (trackInfoArtist != null && trackInfoArtist.length() > 0)
               {
                  if (trackInfoCategoryHeading != null)
                  {
                     trackInfoCategoryHeading.setVisibility(View.VISIBLE);
                  }

                  if (trackInfoCategoryLine != null)
                  {
                     trackInfoCategoryLine.setVisibility(View.VISIBLE);
                  }

                  if (trackInfoText != null)
                  {
                     trackInfoText.setText(trackInfoArtist);
                     trackInfoText.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (trackInfoCategoryHeading != null)
                  {
                     trackInfoCategoryHeading.setVisibility(View.GONE);
                  }

                  if (trackInfoCategoryLine != null)
                  {
                     trackInfoCategoryLine.setVisibility(View.GONE);
                  }

                  if (trackInfoText != null)
                  {
                     trackInfoText.setVisibility(View.GONE);
                  }
               }

               trackInfoCategoryHeading = trackInfoView.findViewById(R.id.album_heading);
               trackInfoCategoryLine = trackInfoView.findViewById(R.id.album_line);
               trackInfoText = (TextView)trackInfoView.findViewById(R.id.album_text);

               if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
               {
                  if (trackInfoCategoryHeading != null)
                  {
                     trackInfoCategoryHeading.setVisibility(View.VISIBLE);
                  }

                  if (trackInfoCategoryLine != null)
                  {
                     trackInfoCategoryLine.setVisibility(View.VISIBLE);
                  }

                  if (trackInfoText != null)
                  {
                     trackInfoText.setText(trackInfoAlbum);
                     trackInfoText.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (trackInfoCategoryHeading != null)
                  {
                     trackInfoCategoryHeading.setVisibility(View.GONE);
                  }

                  if (trackInfoCategoryLine != null)
                  {
                     trackInfoCategoryLine.setVisibility(View.GONE);
                  }

                  if (trackInfoText != null)
                  {
                     trackInfoText.setVisibility(View.GONE);
                  }
               }

               trackInfoCategoryHeading = trackInfoView.findViewById(R.id.year_heading);
               trackInfoCategoryLine = trackInfoView.findViewById(R.id.year_line);
               trackInfoText = (TextView)trackInfoView.findViewById(R.id.year_text);

               if (trackInfoYear != null && trackInfoYear.length() > 0)
               {
                  if (trackInfoCategoryHeading != null)
                  {
                     trackInfoCategoryHeading.setVisibility(View.VISIBLE);
                  }

                  if (trackInfoCategoryLine != null)
                  {
                     trackInfoCategoryLine.setVisibility(View.VISIBLE);
                  }

                  if (trackInfoText != null)
                  {
                     trackInfoText.setText(trackInfoYear);
                     trackInfoText.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (trackInfoCategoryHeading != null)
                  {
                     trackInfoCategoryHeading.setVisibility(View.GONE);
                  }

                  if (trackInfoCategoryLine != null)
                  {
                     trackInfoCategoryLine.setVisibility(View.GONE);
                  }

                  if (trackInfoText != null)
                  {
                     trackInfoText.setVisibility(View.GONE);
                  }
               }

               trackInfoCategoryHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
               trackInfoCategoryLine = trackInfoView.findViewById(R.id.shoutcast_line);
               trackInfoText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

               if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
               {
                  if (trackInfoCategoryHeading != null)
                  {
                     trackInfoCategoryHeading.setVisibility(View.VISIBLE);
                  }

                  if (trackInfoCategoryLine != null)
                  {
                     trackInfoCategoryLine.setVisibility(View.VISIBLE);
                  }

                  if (trackInfoText != null)
                  {
                     trackInfoText.setText(trackInfoShoutcast);
                     trackInfoText.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (trackInfoCategoryHeading != null)
                  {
                     trackInfoCategoryHeading.setVisibility(View.GONE);
                  }

                  if (trackInfoCategoryLine != null)
                  {
                     trackInfoCategoryLine.setVisibility(View.GONE);
                  }

                  if (trackInfoText != null)
                  {
                     trackInfoText.setVisibility(View.GONE);
                  }
               }

               trackInfoCategoryHeading = trackInfoView.findViewById(R.id.description_heading);
               trackInfoCategoryLine = trackInfoView.findViewById(R.id.description_line);
               trackInfoText = (TextView)trackInfoView.findViewById(R.id.description_text);

               if (trackInfoDescription != null && trackInfoDescription.length() > 0)
               {
                  if (trackInfoCategoryHeading != null)
                  {
                     trackInfoCategoryHeading.setVisibility(View.VISIBLE);
                  }

                  if (trackInfoCategoryLine != null)
                  {
                     trackInfoCategoryLine.setVisibility(View.VISIBLE);
                  }

                  if (trackInfoText != null)
                  {
                     trackInfoText.setText(trackInfoDescription);
                     trackInfoText.setVisibility(View.VISIBLE);
                     final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                     if (scrollView != null)
                     {
                        // Posted so the scroll runs after the pending layout pass, when the
                        // description's height is known and the saved offset can be reached.
                        scrollView.post(new Runnable()
                        {
                           @Override
                           public final void run()
                           {
                              scrollView.scrollTo(0, trackInfoScrollY);
                           }
                        });
                     }
                  }
               }
               else
               {
                  if (trackInfoCategoryHeading != null)
                  {
                     trackInfoCategoryHeading.setVisibility(View.GONE);
                  }

                  if (trackInfoCategoryLine != null)
                  {
                     trackInfoCategoryLine.setVisibility(View.GONE);
                  }

                  if (trackInfoText != null)
                  {
                     trackInfoText.setVisibility(View.GONE);
                  }
               }
            }
         }
         break;

         // Progress dialog: starts loading the track info.
         case 3:
         {
            // Picks the lookup by item kind: live items use an HTTP task unless their uri is
            // lastBadUrl, assets use a file task on a descriptor opened from the app assets, and
            // any other item uses a stream task. Each task reports through a listener whose
            // gotData shows the result and whose error only removes the progress dialog.
            AudioItem pendingItem = pendingTrackItem;

            if (pendingItem != null)
            {
               // Live items with a uri different from lastBadUrl query over HTTP. A live item whose
               // uri equals lastBadUrl, or a null uri, gets empty metadata at once.
               if (pendingItem.type.isLive())
               {
                  if (isNewUrl(pendingItem.uri))
                  {
                     pendingTrackItem = pendingItem;

                     TrackInfoTask.Listener trackInfoListener = new TrackInfoTask.Listener()
                     {
                        // On error, no info dialog appears; the task and pending item are cleared
                        // and the progress dialog is removed on the handler's thread.
                        public final void error(AudioItem item, final String msg)
                        {
                           trackInfoTask = null;
                           pendingTrackItem = null;

                           if (handler != null)
                           {
                              handler.post(new Runnable()
                              {
                                 @Override
                                 public final void run()
                                 {
                                    removeDialog(3);
                                 }
                              });
                           }
                        }

                        public final void gotData(AudioItem item, final TrackMetadata metadata)
                        {
                           showTrackInfo(item, metadata);
                        }
                     };

                     TrackInfoHttpTask trackTask = new TrackInfoHttpTask(trackInfoListener, pendingItem);
                     trackInfoTask = trackTask;
                     trackTask.execute(pendingItem.uri);
                  }
                  else
                  {
                     showTrackInfo(pendingItem, TrackMetadata.empty());
                  }
               }
               else
               {
                  pendingTrackItem = pendingItem;
                  TrackInfoTask.Listener trackInfoListener = new TrackInfoTask.Listener()
                  {
                     public final void error(AudioItem item, final String msg)
                     {
                        trackInfoTask = null;
                        pendingTrackItem = null;

                        if (handler != null)
                        {
                           handler.post(new Runnable()
                           {
                              @Override
                              public final void run()
                              {
                                 removeDialog(3);
                              }
                           });
                        }
                     }

                     public final void gotData(AudioItem item, final TrackMetadata metadata)
                     {
                        showTrackInfo(item, metadata);
                     }
                  };

                  if (pendingItem.isAsset())
                  {
                     TrackInfoFileTask trackFileTask = new TrackInfoFileTask(trackInfoListener, pendingItem);
                     trackInfoTask = trackFileTask;

                     try
                     {
                        String trackFile = pendingItem.uri;
                        String playlistPath = playlist.folder;

                        // The asset path gains the playlist folder as a prefix: folder "music" and
                        // uri "a.mp3" open "music/a.mp3", while an empty folder opens the uri as
                        // is.
                        if (playlistPath != null && !"".equals(playlistPath))
                        {
                           trackFile = playlistPath + "/" + trackFile;
                        }

                        AssetFileDescriptor trackFd = getAssets().openFd(trackFile);
                        trackFileTask.execute(trackFd);
                     }
                     catch (IOException exception)
                     {
                        // An asset that cannot be opened still gets an info dialog, built from the
                        // item's title and description with empty metadata.
                        exception.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;

                        if (handler != null)
                        {
                           final AudioItem item = pendingItem;

                           handler.post(new Runnable()
                           {
                              @Override
                              public final void run()
                              {
                                 showTrackInfo(item, TrackMetadata.empty());
                              }
                           });
                        }
                     }
                  }
                  else
                  {
                     TrackInfoStreamTask trackStreamTask = new TrackInfoStreamTask(trackInfoListener, pendingItem);
                     trackInfoTask = trackStreamTask;
                     trackStreamTask.execute(pendingItem.uri);
                  }
               }
            }
            else
            {
               // Without a pending item there is nothing to look up, so the progress dialog is
               // removed instead of being left spinning.
               if (handler != null)
               {
                  handler.post(new Runnable()
                  {
                     @Override
                     public final void run()
                     {
                        removeDialog(3);
                     }
                  });
               }
            }
         }
         break;
      }
   }

   /**
    * Checks the radio entries that match the stored shuffle and repeat modes each time the menu
    * opens.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);

      if (shuffleModeMenuItem != null)
      {
         SubMenu shuffleSubMenu = shuffleModeMenuItem.getSubMenu();

         if (shuffleSubMenu != null)
         {
            int id = R.id.shuffle_mode_on;
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
               id = R.id.shuffle_mode_off;
            }

            MenuItem shuffleOption = shuffleSubMenu.findItem(id);

            if (shuffleOption != null)
            {
               shuffleOption.setChecked(true);
            }
         }
      }

      MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);

      if (repeatModeMenuItem != null)
      {
         SubMenu repeatSubMenu = repeatModeMenuItem.getSubMenu();

         if (repeatSubMenu != null)
         {
            // OFF, and any mode not listed in the switch, selects the repeat-off entry.
            int id = R.id.repeat_mode_off;

            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode)
            {
               case ONE_TRACK:
               {
                  id = R.id.repeat_mode_single;
               }
               break;

               case ALL_TRACKS:
               {
                  id = R.id.repeat_mode_all;
               }
               break;
            }

            MenuItem repeatOption = repeatSubMenu.findItem(id);

            if (repeatOption != null)
            {
               repeatOption.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Receives results of the storage permission requested by saveWithPermission, codes 1 to 3. A
    * grant continues with setAsRingtone for the stored track; a denial does nothing more. The
    * pending request is cleared for every code, including ones handed to the base class.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      switch (requestCode)
      {
         case 1:
         {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
            }
         }
         break;

         case 2:
         {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
         }
         break;

         case 3:
         {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
            }
         }
         break;

         default:
         {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         }
         break;
      }

      pendingPermissionRequest = -1;
      pendingPermissionTrack = -1;
   }

   @Override
   protected void onRestart()
   {
      super.onRestart();

      // Coming back to an expandable playlist, the manager's last status picks the refresh: after
      // an expansion the list is expanded again, after a save it is reloaded if no older than a
      // day.
      if (playlistExpandable)
      {
         AdHelper.reset();
         PlaylistStatus status = Audio546875_PlaylistManager.getStatus(this);

         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED)
         {
            loadPlaylist(DateUtils.DAY_IN_MILLIS);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Saves what onCreate reads back under the same keys. The scroll offset is captured only while
    * the info dialog is showing and built; otherwise the stored trackInfoScrollY value is not
    * written.
    */
   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);

      if (pendingTrackItem != null)
      {
         outState.putParcelable("GettingTrackInfo", pendingTrackItem);
      }

      // lastBadUrl is saved so isNewUrl keeps the same comparison after recreation.
      outState.putString("LastBad7Html", lastBadUrl);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

      if (showingTrackInfo && trackInfoView != null)
      {
         View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);

         if (trackInfoScrollView != null)
         {
            trackInfoScrollY = trackInfoScrollView.getScrollY();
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
      outState.putBoolean("NeedRefreshAction", refreshPending);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   /**
    * Binds to AudioService with the START action once per start, registers the audio, ringtone and
    * playlist manager receivers on the local broadcast manager, then refreshes the controls.
    */
   @Override
   protected void onStart()
   {
      super.onStart();

      playerType = PodcastPreferences.getPlayerType(this);

      // serviceRequested stops a second bind while the first is still connecting.
      if (!serviceBound && !serviceRequested)
      {
         serviceRequested = true;
         Intent startIntent = new Intent("com.belrato.newlaguthomasaryaoffline.audio.action.START", null, this, AudioService.class);
         startIntent.putExtra("com.belrato.newlaguthomasaryaoffline.extra.PLAYER_TYPE", 0);
         bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
      }

      // Each receiver is created only when absent, so repeated starts never register one twice;
      // onStop unregisters and clears them.
      if (audioServiceReceiver == null)
      {
         IntentFilter intentFilter = new IntentFilter("com.belrato.newlaguthomasaryaoffline.broadcast.STATE_CHANGED");
         intentFilter.addAction("com.belrato.newlaguthomasaryaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("com.belrato.newlaguthomasaryaoffline.broadcast.POSITION_CHANGED");
         intentFilter.addAction("com.belrato.newlaguthomasaryaoffline.broadcast.TRACK_CHANGED");
         intentFilter.addAction("com.belrato.newlaguthomasaryaoffline.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();

         if (audioServiceReceiver != null)
         {
            broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
         }
      }

      if (setRingtoneReceiver == null)
      {
         IntentFilter intentFilter = new IntentFilter("com.belrato.newlaguthomasaryaoffline.SetRingtoneService.RINGTONE_SET");
         intentFilter.addAction("com.belrato.newlaguthomasaryaoffline.SetRingtoneService.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();

         if (setRingtoneReceiver != null)
         {
            broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
         }
      }

      if (playlistManagerReceiver == null)
      {
         IntentFilter intentFilter = new IntentFilter("com.belrato.newlaguthomasaryaoffline.Audio546875.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter.addAction("com.belrato.newlaguthomasaryaoffline.Audio546875.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction("com.belrato.newlaguthomasaryaoffline.Audio546875.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction("com.belrato.newlaguthomasaryaoffline.Audio546875.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction("com.belrato.newlaguthomasaryaoffline.Audio546875.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();

         if (playlistManagerReceiver != null)
         {
            broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
         }
      }

      updatePlaybackUi();
   }

   /**
    * Releases what onStart took and persists the playlist. Saving is skipped when the manager is
    * already saving or expanding.
    */
   @Override
   protected void onStop()
   {
      super.onStop();

      if (playlistExpandable && !Audio546875_PlaylistManager.isSavingOrExpanding(this))
      {
         savePlaylist();
      }

      if (cacheSyncTask != null)
      {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      // Unbinds a binding and also a request that has not connected yet, so onStart binds again.
      if (serviceBound || serviceRequested)
      {
         unbindService(audioConnection);
         serviceBound = false;
         serviceRequested = false;
      }

      if (audioServiceReceiver != null)
      {
         broadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (setRingtoneReceiver != null)
      {
         broadcastManager.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }

      if (playlistManagerReceiver != null)
      {
         broadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      // Cached views are dropped so the next start looks them up again.
      trackTitleView = null;
      seekBar = null;

      stopRefreshAnimation();
   }

   @Override
   protected void onToolbarSwatchReady(int swatch, int accent)
   {
      // A swatch of -1 leaves the controls' background unchanged; the accent goes to
      // applyToolbarColors, where -1 falls back to the toolbar theme.
      if (swatch != -1)
      {
         toolbarColor = swatch;

         LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

         if (layout != null)
         {
            layout.setBackgroundColor(toolbarColor);
         }
      }

      applyToolbarColors(accent);
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   /**
    * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if (!"com.belrato.newlaguthomasaryaoffline.SetRingtoneService.RINGTONE_SET".equals(action))
         {
            "com.belrato.newlaguthomasaryaoffline.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * Reacts to the playlist manager. Loaded and expanded playlists replace the playlist field,
    * take the stored modes, are synced to the service and shown. A playlist that could not be
    * loaded triggers an expansion from resources, and an expansion error stops the spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.belrato.newlaguthomasaryaoffline.Audio546875.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Only hand the new playlist to the service if it is not playing another playlist.
            boolean couldSyncPlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist loadedPlaylist = Audio546875_PlaylistManager.getCurrentPlaylist();

            if (loadedPlaylist != null)
            {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);

               refreshList();
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());

               // The loaded playlist is saved back, which records the modes just applied.
               savePlaylist();

               // The service's playlist is replaced outright only when it had none or matched the
               // old list; another list's playback is left alone.
               if (couldSyncPlayer)
               {
                  audioService.setPlaylist(playlist);
                  audioService.retryCount = 0;
               }

               updatePlaybackUi();

               // A service paused on this playlist resumes blinking, as in onServiceConnected.
               if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.State.Paused)
               {
                  if (blinkTimer != null)
                  {
                     blinkTimer.start();
                  }
               }
            }
         }
         else if ("com.belrato.newlaguthomasaryaoffline.Audio546875.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            expandPlaylist();
         }
         else if ("com.belrato.newlaguthomasaryaoffline.Audio546875.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            // Only hand the new playlist to the service if it is not playing another playlist.
            boolean couldSyncPlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist expandedPlaylist = Audio546875_PlaylistManager.getCurrentPlaylist();

            if (expandedPlaylist != null)
            {
               playlist = expandedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);

               refreshList();
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());

               if (couldSyncPlayer)
               {
                  audioService.setPlaylist(playlist);
                  audioService.retryCount = 0;
               }
            }

            stopRefreshAnimation();
         }
         else if ("com.belrato.newlaguthomasaryaoffline.Audio546875.PlaylistManager.broadcast.ERROR".equals(action))
         {
            String status = intent.getStringExtra("com.belrato.newlaguthomasaryaoffline.PlaylistManager.extra.STATUS");

            if (status != null)
            {
               // A status string that is not a PlaylistStatus constant makes valueOf throw.
               PlaylistStatus newStatus = PlaylistStatus.valueOf(status);

               switch (newStatus)
               {
                  // Load and save errors change nothing in the UI; only an expansion error stops
                  // the refresh spinner.
                  case ERROR_SAVING:
                  case ERROR_LOADING:
                     break;

                  case ERROR_EXPANDING:
                  {
                     stopRefreshAnimation();
                  }
                  break;

                  default:
                     break;
               }
            }
         }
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
    * Maps audio service broadcasts to the controls, but only while the service is on this
    * playlist; broadcasts about another playlist are ignored.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if (isPlaylistPlaying())
         {
            if ("com.belrato.newlaguthomasaryaoffline.broadcast.STATE_CHANGED".equals(action))
            {
               String stateString = intent.getStringExtra("com.belrato.newlaguthomasaryaoffline.extra.STATE");
               intent.getIntExtra("com.belrato.newlaguthomasaryaoffline.extra.PLAYER_TYPE", 0);
               // A missing or unknown state extra makes valueOf throw.
               AudioService.State state = AudioService.State.valueOf(stateString);

               switch (state)
               {
                  // Preparing already shows the pause button and resets progress to zero, so the
                  // controls respond before audio starts.
                  case Preparing:
                  {
                     if (audioService != null)
                     {
                        setTrackTitle(audioService.getNowPlayingText());
                     }

                     updatePlayButtons(true);
                     stopBlink();

                     if (seekBar != null)
                     {
                        seekBar.setProgress(0);
                     }

                     setCurrentTime("0:00");
                  }
                  break;

                  case Paused:
                  {
                     updatePlayButtons(false);

                     if (blinkTimer != null)
                     {
                        blinkTimer.start();
                     }
                  }
                  break;

                  case Stopped:
                  {
                     // The seek bar may have been dropped in onStop, so it is looked up again
                     // before being reset.
                     if (seekBar == null)
                     {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                     }

                     if (seekBar != null)
                     {
                        seekBar.setProgress(0);
                     }

                     setCurrentTime("0:00");
                     updatePlayButtons(false);
                     stopBlink();

                     // A stopped service blanks the title unless it already shows no_track, which
                     // is kept.
                     if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                     {
                        setTrackTitle("");
                     }
                  }
                  break;

                  case Playing:
                  {
                     // Playing runs the full refresh, which also restarts the progress updater
                     // chain.
                     updatePlaybackUi();
                     updatePlayButtons(true);
                     stopBlink();
                  }
                  break;
               }

               // Rows are redrawn after every state change so the current row's indicator follows
               // the service.
               RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();

               if (recyclerAdapter != null)
               {
                  recyclerAdapter.notifyDataSetChanged();
               }
            }
            else if ("com.belrato.newlaguthomasaryaoffline.broadcast.POSITION_CHANGED".equals(action))
            {
               if (seekBar != null)
               {
                  int seekPosition = intent.getIntExtra("com.belrato.newlaguthomasaryaoffline.extra.SEEK_POSITION", 0);
                  seekBar.setProgress(seekPosition);
                  setCurrentTime(TimeFormatter.formatTime(seekPosition));
               }
            }
            else if ("com.belrato.newlaguthomasaryaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
               String titleText = intent.getStringExtra("com.belrato.newlaguthomasaryaoffline.extra.NOW_PLAYING_TEXT");

               // Example: a null or empty text shows no_track; a non-empty text arriving while the
               // service is stopped and a title other than no_track is showing is replaced with an
               // empty title.
               if (titleText == null || titleText.length() == 0)
               {
                  titleText = getString(R.string.no_track);
               }
               else
               {
                  if (audioService != null && audioService.getState() == AudioService.State.Stopped)
                  {
                     if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                     {
                        titleText = "";
                     }
                  }
               }

               setTrackTitle(titleText);
            }
            else if ("com.belrato.newlaguthomasaryaoffline.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.belrato.newlaguthomasaryaoffline.broadcast.ERROR".equals(action))
            {
               String errorMessage = intent.getStringExtra("com.belrato.newlaguthomasaryaoffline.extra.ERROR_MESSAGE");

               if (errorMessage != null)
               {
                  setTrackTitle(errorMessage);
               }
            }
         }
      }
   }

   /**
    * Reconciles cache records with the files on disk and with the player, off the UI thread. The
    * activity field must be set before execute. Each tracked playlist item has its cached flag or
    * DOWNLOADED status checked against the file, queued items are downloaded when allowed, and,
    * while a service exists, stale PLAYING or STREAMING statuses are stopped and the current
    * track's status follows the service. The result says whether any record changed.
    */
   final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
   {
      Audio546875 activity;

      @Override
      protected final void onCancelled()
      {
      }

      @Override
      protected final Boolean doInBackground(Object... params)
      {
         boolean changed = false;

         if (activity.playlist != null && activity.audioCacheService != null)
         {
            boolean cacheUsable = NetworkUtils.canUseCache();
            boolean downloadAllowed = NetworkUtils.canDownload();

            if (activity.audioService != null)
            {
               boolean currentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
               // When the service is on another playlist, a placeholder item is used;
               // isCurrentTrack is only used together with currentPlaylist, which is false then.
               AudioItem currentTrackItem = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

               int trackCount = activity.playlist.size();

               // The loop checks isCancelled on every pass, so cancelling in onStop ends it early.
               for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex)
               {
                  AudioItem trackItem = activity.playlist.getItem(trackIndex);

                  if (trackItem != null)
                  {
                     String trackFromUrl = trackItem.uri;
                     boolean isCurrentTrack = trackItem.isSameAs(currentTrackItem);

                     if (activity.audioCacheService.isTracked(trackFromUrl))
                     {
                        CacheItem cacheItem = activity.audioCacheService.getItem(trackFromUrl);

                        if (cacheItem.cached)
                        {
                           // A cached flag stays only when the cache is usable and the file
                           // exists; otherwise the flag is cleared.
                           if (!(cacheUsable && activity.isCachedFilePresent(cacheItem.fileName)))
                           {
                              activity.audioCacheService.setItemFlag(trackFromUrl, false);
                              changed = true;
                           }
                        }
                        else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                        {
                           // A finished download without the flag is flagged when its file is
                           // present; otherwise its status drops to NONE, and both outcomes count
                           // as a change.
                           if (cacheUsable && activity.isCachedFilePresent(cacheItem.fileName))
                           {
                              activity.audioCacheService.setItemFlag(trackFromUrl, true);
                           }
                           else
                           {
                              activity.audioCacheService.setItemStatus(trackFromUrl, CacheItem.Status.NONE);
                           }

                           changed = true;
                        }

                        // The status comes from the item snapshot fetched above, so changes made
                        // earlier in this pass are not seen here.
                        CacheItem.Status status = cacheItem.status;

                        if (downloadAllowed && status == CacheItem.Status.QUEUED)
                        {
                           if (trackItem.isDownloadable() && !trackItem.type.isLive())
                           {
                              activity.audioCacheService.downloadItem(trackItem.uri);
                           }
                        }
                        else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                        {
                           // A playing or streaming status on any row other than the service's
                           // current track is reset to STOPPED.
                           if (!currentPlaylist || !isCurrentTrack)
                           {
                              activity.audioCacheService.setItemStatus(trackFromUrl, CacheItem.Status.STOPPED);
                              changed = true;
                           }
                        }
                     }

                     // The current track's status follows the service: STREAMING or PLAYING while
                     // playing, PAUSED while paused, and unchanged when stopped.
                     if (currentPlaylist && isCurrentTrack)
                     {
                        if (activity.audioService.isPlaying())
                        {
                           if (activity.audioService.isStreaming())
                           {
                              activity.audioCacheService.setItemStatus(trackFromUrl, CacheItem.Status.STREAMING);
                           }
                           else
                           {
                              activity.audioCacheService.setItemStatus(trackFromUrl, CacheItem.Status.PLAYING);
                           }

                           changed = true;
                        }
                        else if (activity.audioService.isPaused())
                        {
                           activity.audioCacheService.setItemStatus(trackFromUrl, CacheItem.Status.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            }
            else
            {
               // Without a service, only the file-based flag and status checks run; no downloads
               // are started and no play statuses change.
               int trackCount = activity.playlist.size();

               for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex)
               {
                  AudioItem trackItem = activity.playlist.getItem(trackIndex);

                  if (trackItem != null)
                  {
                     String trackFromUrl = trackItem.uri;

                     if (activity.audioCacheService.isTracked(trackFromUrl))
                     {
                        CacheItem cacheItem = activity.audioCacheService.getItem(trackFromUrl);

                        if (cacheItem.cached)
                        {
                           if (!(cacheUsable && activity.isCachedFilePresent(cacheItem.fileName)))
                           {
                              activity.audioCacheService.setItemFlag(trackFromUrl, false);
                              changed = true;
                           }
                        }
                        else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                        {
                           if (cacheUsable && activity.isCachedFilePresent(cacheItem.fileName))
                           {
                              activity.audioCacheService.setItemFlag(trackFromUrl, true);
                           }
                           else
                           {
                              activity.audioCacheService.setItemStatus(trackFromUrl, CacheItem.Status.NONE);
                           }

                           changed = true;
                        }
                     }
                  }
               }
            }
         }

         return changed;
      }

      @Override
      protected final void onPostExecute(Boolean changed)
      {
         // Rows are redrawn only when something changed and the task was not cancelled.
         if (!isCancelled() && changed)
         {
            if (activity.recyclerView != null)
            {
               RecyclerView.Adapter recyclerAdapter = activity.recyclerView.getAdapter();

               if (recyclerAdapter != null)
               {
                  recyclerAdapter.notifyDataSetChanged();
               }
            }
         }
      }
   }
}
