/*
 * Runs one audio playlist screen: a RecyclerView of tracks plus a control bar that drives a bound
 * AudioService through action intents and follows its local broadcasts in AudioServiceReceiver.
 * The playlist is built from resource arrays or obtained from Audio469241_PlaylistManager, which
 * loads, expands and saves it and replies through PlaylistManagerReceiver; onServiceConnected and
 * syncServicePlaylist reconcile it with the service's copy. Row context menus set sounds after a
 * permission flow kept in pendingType and pendingTrackIndex, share, show track info fetched by
 * background tasks, or manage cached downloads. Shuffle and repeat modes persist in preferences;
 * binding and receivers span onStart to onStop.
 */
package com.dev.app.nawal.zoghbi;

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

/**
 * Serves as the click listener for the control bar and as the adapter's item-click and
 * context-menu listener, so every row event arrives here with the row's position in the playlist.
 */
public class Audio469241 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * One helper shared by all instances; isParentReachable asks it whether the parent screen can
     * be reached.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as -1 for a row with no adapter position, are dropped; any
        // other position is played through playTrackAt, which also points the playlist's current
        // index at it.
        if (position < 0)
        {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Fills the long-press menu for the row at index item. Each entry's group id names the action
     * and its item id carries the row index, which onContextItemSelected reads back; with no
     * playlist or an out-of-range index the menu stays empty.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int item)
    {
        if (playlist == null || !playlist.isValidIndex(item))
        {
            return;
        }

        AudioItem audioItem = playlist.getItem(item);

        // context menu groups: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info
        if (audioItem != null)
        {
            // A known item puts its title in the header and gets a track-info entry; the generic
            // header is used only when the index is valid but getItem returns null.
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, item, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            int str_id = R.string.audio_context_menu_title;
            menu.setHeaderTitle(str_id);
        }

        // hasNonGsmPhone is true when no TelephonyManager is available or the device reports any
        // phone type other than NONE, so a device reporting PHONE_TYPE_NONE gets no ringtone
        // entry.
        if (ringtoneEnabled && hasNonGsmPhone())
        {
            menu.add(1, item, Menu.NONE, R.string.audio_context_menu_ringtone);
        }

        // The remaining entries depend only on their enabled flags, all initialised to true in the
        // fields below.
        if (notificationEnabled)
        {
            menu.add(2, item, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled)
        {
            menu.add(3, item, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled)
        {
            menu.add(4, item, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Decodes a context menu choice: the group id selects the action and the item id is the
     * playlist index set in onCreateContextMenu. Groups 1 to 4 and 6 match that menu; groups 11 to
     * 19 cover download, playback and cache actions.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();

        // An item id of -1 cannot be a row index, so such entries belong to the base class.
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // every known group consumes the selection, even when nothing could be done
        switch (groupId)
        {
            // Groups 1 to 3 share one path: with write-settings access the request goes to
            // requestSetAsSound, which may still ask for storage permission; without it the group
            // and index are parked and the user is sent to system settings, and onActivityResult
            // resumes the same request.
            case 1: // ringtone
                if (!ringtoneEnabled)
                {
                    break;
                }

                if (canWriteSettings())
                {
                    requestSetAsSound(1, itemId);
                } else {
                    requestWriteSettingsPermission(1, itemId);
                }
                break;

            case 2: // notification sound
                if (!notificationEnabled)
                {
                    break;
                }

                if (canWriteSettings())
                {
                    requestSetAsSound(2, itemId);
                } else {
                    requestWriteSettingsPermission(2, itemId);
                }
                break;

            case 3: // alarm sound
                if (!alarmEnabled)
                {
                    break;
                }

                if (canWriteSettings())
                {
                    requestSetAsSound(3, itemId);
                } else {
                    requestWriteSettingsPermission(3, itemId);
                }
                break;

            case 4: // share track
                if (!shareEnabled)
                {
                    break;
                }

                // Sharing sends plain text through ACTION_SEND, so any app accepting text can be
                // chosen. describeTrack builds the text and the app name is used if it comes back
                // empty. A missing playlist or item shows a toast and starts nothing, because
                // intent stays null.
                int error_id;
                Intent intent = null;

                if (playlist != null)
                {
                    AudioItem ai = playlist.getItem(itemId);
                    if (ai != null)
                    {
                        String text = describeTrack(ai);
                        if (text.length() == 0)
                        {
                            text = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelResId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        error_id = R.string.error_could_not_get_selected_item;
                        Toast.makeText(this, error_id, Toast.LENGTH_LONG).show();
                    }
                } else {
                    error_id = R.string.error_no_playlist;
                    Toast.makeText(this, error_id, Toast.LENGTH_LONG).show();
                }

                if (intent != null)
                {
                    startActivity(intent);
                }
                break;

            case 6: // track info
                if (playlist != null)
                {
                    AudioItem ai = playlist.getItem(itemId);
                    if (ai != null)
                    {
                        ai.source.isLive();

                        // The row is stored in pendingTrack before showDialog(3), because
                        // onPrepareDialog for the loading dialog reads it to start the metadata
                        // fetch, and onSaveInstanceState keeps it across recreation.
                        pendingTrack = ai;
                        showDialog(3);
                    }
                }
                break;

            case 11: // download and play
                if (playlist != null)
                {
                    AudioItem ai = playlist.getItem(itemId);
                    // Only cacheable, non-live items are downloaded; for anything else the
                    // selection is consumed silently.
                    if (ai != null && ai.isCacheable() && !ai.source.isLive())
                    {
                        // A fresh request code per download keeps this PendingIntent from matching
                        // one made for an earlier download, which with flags 0 would keep that
                        // earlier intent's extras.
                        int requestCode = IdGenerator.next();

                        Playlist p = playlist;
                        String playlistTitle = ai.title;

                        // This PLAY intent is what the cache service fires once the file is ready:
                        // it names the track index, player type 0, the playlist id, the manager's
                        // broadcast prefix and, when non-empty, the track title. It also carries a
                        // PendingIntent that starts the manager's load of the saved playlist file.
                        Intent audioIntent = new Intent("com.dev.app.nawal.zoghbi.audio.action.PLAY", null, this, AudioService.class);
                        audioIntent.putExtra("com.dev.app.nawal.zoghbi.extra.TRACK_INDEX", itemId);
                        audioIntent.putExtra("com.dev.app.nawal.zoghbi.extra.PLAYER_TYPE", 0);
                        if (p != null)
                        {
                            audioIntent.putExtra("com.dev.app.nawal.zoghbi.extra.PLAYLIST_ID", p.id);
                        }
                        audioIntent.putExtra("com.dev.app.nawal.zoghbi.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio469241_PlaylistManager.getBroadcastPrefix());
                        if (playlistTitle != null && ! playlistTitle.isEmpty())
                        {
                            audioIntent.putExtra("com.dev.app.nawal.zoghbi.extra.TITLE", playlistTitle);
                        }
                        Intent playlistLoadIntent = Audio469241_PlaylistManager.createLoadIntent(this, "Audio469241_playlist.json");
                        audioIntent.putExtra("com.dev.app.nawal.zoghbi.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

                        int flags = 0;
                        PendingIntent audioServiceIntent = PendingIntent.getService(this, requestCode, audioIntent, flags);
                        // A bound cache service takes the download call directly; otherwise the
                        // same URL and autoplay PendingIntent travel in a DOWNLOAD intent that
                        // starts the service. If no PendingIntent came back, a toast is shown and
                        // the selection is consumed without the analytics calls.
                        if (audioServiceIntent != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(ai.url, false, true, audioServiceIntent);
                            } else {
                                Intent audioCacheIntent = new Intent("com.dev.app.nawal.zoghbi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                audioCacheIntent.putExtra("com.dev.app.nawal.zoghbi.extra.FROM_URI", ai.url);
                                audioCacheIntent.putExtra("com.dev.app.nawal.zoghbi.extra.AUTOPLAY", true);
                                audioCacheIntent.putExtra("com.dev.app.nawal.zoghbi.extra.AUTOPLAY_INTENT", audioServiceIntent);
                                startService(audioCacheIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case 12: // download
                if (playlist != null)
                {
                    AudioItem ai = playlist.getItem(itemId);
                    if (ai != null && ai.isCacheable() && !ai.source.isLive())
                    {
                        // Plain download: the bound service's downloadFile, or a DOWNLOAD intent
                        // with AUTOPLAY false and no autoplay intent.
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadFile(ai.url);
                        } else {
                            Intent audioCacheIntent = new Intent("com.dev.app.nawal.zoghbi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            audioCacheIntent.putExtra("com.dev.app.nawal.zoghbi.extra.FROM_URI", ai.url);
                            audioCacheIntent.putExtra("com.dev.app.nawal.zoghbi.extra.AUTOPLAY", false);
                            startService(audioCacheIntent);
                        }
                    }
                }
                break;

            case 13: // cancel download
                // Cancelling needs the bound cache service; there is no intent fallback, so
                // without a binding nothing happens.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem ai = playlist.getItem(itemId);
                    if (ai != null)
                    {
                        audioCacheService.cancelDownload(ai.url);
                    }
                }
                break;

            // Groups 14 and 15 both start the row through playTrackAt.
            case 14: // play
            case 15:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16: // pause
                // Pause and stop act only when the service holds this screen's playlist and the
                // row is playable, so playback of another playlist is left alone. Both first reset
                // startIndex and turn off autostart on the service.
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(itemId))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

            case 17: // stop
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(itemId))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            case 18: // restart
                if (audioService != null && playlist != null)
                {
                    // Restart seeks the service to 0 when it holds this playlist, and in both
                    // branches zeroes the cached progress stored for the row's URL. sync stays
                    // false only when the service holds another playlist and no cache service is
                    // bound, in which case the list is not redrawn.
                    boolean sync = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(itemId))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        // reset the cached progress for this item
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUrl(itemId), 0);
                        }
                        sync = true;
                    } else if (audioCacheService != null) {
                        // reset the cached progress for this item
                        audioCacheService.setProgress(playlist.getUrl(itemId), 0);
                        sync = true;
                    }
                    if (sync)
                    {
                        RecyclerView.Adapter trackAdapter = trackList.getAdapter();
                        if (trackAdapter != null)
                        {
                            trackAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19: // delete download
                if (playlist != null)
                {
                    AudioItem ai = playlist.getItem(itemId);
                    if (ai != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.delete(ai.url);
                        } else {
                            // Without a bound cache service the delete is sent as a DELETE intent
                            // carrying the URL.
                            Intent audioCacheIntent = new Intent("com.dev.app.nawal.zoghbi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            audioCacheIntent.putExtra("com.dev.app.nawal.zoghbi.extra.FROM_URI", ai.url);
                            startService(audioCacheIntent);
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
     * Handles the control bar, dispatching on the clicked view's id. A null view or an unknown id
     * does nothing.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play)
        {
            // Play gives the service this screen's playlist and starts at its current index, 0
            // without a playlist. Until the service connects, audioService is null and the tap is
            // ignored.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null)
                {
                    trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.dev.app.nawal.zoghbi.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.dev.app.nawal.zoghbi.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // Previous and next go to the service only while it holds this playlist. Otherwise
            // they just move the local playlist's cursor and redraw the list so the highlighted
            // row follows, without starting playback; with no playlist a toast is shown.
            if (isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter trackAdapter = trackList.getAdapter();
                if (trackAdapter != null)
                {
                    trackAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter trackAdapter = trackList.getAdapter();
                if (trackAdapter != null)
                {
                    trackAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches back
            // to SEQUENTIAL. The current mode is read from preferences through getShuffleMode, so
            // it reflects the last saved choice.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new mode
            // each time.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Supplies audio_main as this screen's layout.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen and chooses how the playlist is obtained. broadcastManager must be set
     * here because onStart registers all three receivers through it. Saved state is restored
     * before the playlist decision, since a restored track-info dialog or pending fetch changes
     * the load age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio469241_activity_title);

        // The stub is inflated with NO_ID as its inflated id, so the inflated view keeps the id it
        // has in the music_controls layout; a null result hides the stub.
        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(ViewStub.NO_ID);
            View controlsFrame = controlsStub.inflate();
            if (controlsFrame == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields that updatePlayPauseButtons also fills
        // lazily; the other buttons only need their listener.
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // setHasFixedSize declares that adapter changes do not alter the RecyclerView's own size,
        // which lets it skip a full relayout on each notify.
        trackList = findViewById(R.id.recycler);

        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // true when track info was being shown or fetched before the activity was recreated
        boolean recentlyResumed = false;

        // -1 marks appLabelResId as not yet set.
        if (appLabelResId == -1)
        {
            // Resolved once per instance; both share actions pass it to AppInfo.getAppName for
            // their fallback text.
            appLabelResId = AppInfo.getLabelResId(this);
        }

        // Restores what onSaveInstanceState wrote. recentlyResumed turns true when the track-info
        // dialog was open or a fetch was pending, and below it keeps the playlist load from using
        // the 24-hour limit.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(ShowingTrackInfo);
            recentlyResumed = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LastBad7Html);
            pendingTrack = savedInstanceState.getParcelable(GettingTrackInfo);
            if (pendingTrack != null)
            {
                recentlyResumed = true;
            }
            trackInfoTitle = savedInstanceState.getString(TrackInfoTitle);
            trackInfoAlbum = savedInstanceState.getString(TrackInfoAlbum);
            trackInfoArtist = savedInstanceState.getString(TrackInfoArtist);
            trackInfoYear = savedInstanceState.getString(TrackInfoYear);
            trackInfoShoutcast = savedInstanceState.getString(TrackInfoShoutcast);
            trackInfoDescription = savedInstanceState.getString(TrackInfoDescription);
            trackInfoScrollY = savedInstanceState.getInt(TrackInfoScrollY, 0);
            // A restored status line is shown right away, so the title survives rotation before
            // the service reconnects.
            statusText = savedInstanceState.getString(StatusText);
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            // refreshAnimating restores a spinner that was running; onCreateOptionsMenu starts it
            // once the refresh item exists.
            refreshAnimating = savedInstanceState.getBoolean(StartProgressWhenActionReady);
            needRefreshAction = savedInstanceState.getBoolean(NeedRefreshAction);
            playlistExpandable = savedInstanceState.getBoolean(PlaylistIsExpandable);
        }

        Intent args = getIntent();
        if (args != null)
        {
            // The launching intent may name a track index to play; -1 means none.
            // onServiceConnected or refreshPlaylistAdapter consumes it, whichever runs first with
            // a service and a playlist, and resets it to -1.
            autoPlayTrack = args.getIntExtra(AutoPlayTrack, -1);
            args.getBooleanExtra(fromNotification, false);
        }

        needsRefresh = false;

        // While the manager is already loading or expanding, no new request is sent from here.
        boolean loadingOrExpanding = Audio469241_PlaylistManager.isLoadingOrExpanding(this);
        if(!loadingOrExpanding)
        {
            // isExpandable inspects the track types and files arrays; its answer decides between
            // loading through the manager and building the playlist right here.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio469241_track_types, R.array.Audio469241_track_files);
            if (playlistExpandable)
            {
                // needRefreshAction makes onCreateOptionsMenu keep the refresh item. The age limit
                // is 24*60*60*1000 = 86,400,000 ms, which fits an int before widening to long; it
                // stays 0 when track info was on screen or being fetched.
                needRefreshAction = true;
                long ageMax = 0;
                if (!showingTrackInfo && !recentlyResumed)
                {
                    // reload only if the saved playlist is older than 24 hours
                    ageMax = 24 * 60 * 60 * 1000;
                }
                startPlaylistLoad(ageMax);
            } else {
                // playlist is not downloadable
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Non-expandable playlists are built synchronously from the four resource arrays
                // with the saved shuffle and repeat modes, using the same key and class-name id
                // that expandPlaylist uses.
                expander.key = "Audio469241/playlist_897663_532887_469241";
                Playlist.PlaylistExpander sources = expander.withResources(this, R.array.Audio469241_track_files, R.array.Audio469241_track_titles, R.array.Audio469241_track_descriptions, R.array.Audio469241_track_types);
                sources.loadMode = Playlist.LoadMode.AUTOMATIC;
                sources.shuffleMode = getShuffleMode();
                sources.repeatMode = getRepeatMode();
                sources.playlistId = getClass().getName();
                playlist = sources.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start while the manager is busy, only the flags are computed; after
            // recreation the restored values are kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio469241_track_types, R.array.Audio469241_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expand in progress keeps the refresh spinner going, or marks it to start when the
            // menu is built.
            if (Audio469241_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, findViewById(R.id.contentAdLayout));

        // Records the current display rotation in displayRotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Saves the dialog and status fields that onCreate reads back. pendingTrack is written only
     * when a fetch is pending. The scroll offset is read live from the dialog and written only
     * while it is shown; otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null)
        {
            outState.putParcelable(GettingTrackInfo, pendingTrack);
        }
        outState.putString(LastBad7Html, lastBadHtml);
        outState.putBoolean(ShowingTrackInfo, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null)
            {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt(TrackInfoScrollY, trackInfoScrollY);
            }
        }
        outState.putString(TrackInfoTitle, trackInfoTitle);
        outState.putString(TrackInfoAlbum, trackInfoAlbum);
        outState.putString(TrackInfoArtist, trackInfoArtist);
        outState.putString(TrackInfoYear, trackInfoYear);
        outState.putString(TrackInfoShoutcast, trackInfoShoutcast);
        outState.putString(TrackInfoDescription, trackInfoDescription);
        outState.putBoolean(StartProgressWhenActionReady, refreshAnimating);
        outState.putBoolean(NeedRefreshAction, needRefreshAction);
        outState.putBoolean(PlaylistIsExpandable, playlistExpandable);
        outState.putString(StatusText, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds the audio service and registers the three local receivers. Each step is guarded, by
     * bindRequested or a null receiver field, so a repeated onStart without onStop does not bind
     * or register twice. refreshPlayerUi then redraws the controls from whatever service reference
     * is held.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // streamType is reread from the podcast preferences on every start.
        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            // BIND_AUTO_CREATE creates the service if it is not running; the connection callback
            // sets serviceBound.
            Intent intent = new Intent("com.dev.app.nawal.zoghbi.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dev.app.nawal.zoghbi.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // Service broadcasts for state, now-playing text, position, track change and error.
            IntentFilter audioServiceFilter = new IntentFilter("com.dev.app.nawal.zoghbi.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.dev.app.nawal.zoghbi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.dev.app.nawal.zoghbi.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.dev.app.nawal.zoghbi.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.dev.app.nawal.zoghbi.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            // Result broadcasts of SetRingtoneService.
            IntentFilter ringtoneFilter = new IntentFilter("com.dev.app.nawal.zoghbi.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dev.app.nawal.zoghbi.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new Audio469241.SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null)
        {
            // Playlist manager results for load, missing file, save, expand and error.
            IntentFilter playlistFilter = new IntentFilter("com.dev.app.nawal.zoghbi.Audio469241.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.dev.app.nawal.zoghbi.Audio469241.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dev.app.nawal.zoghbi.Audio469241.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dev.app.nawal.zoghbi.Audio469241.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dev.app.nawal.zoghbi.Audio469241.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new Audio469241.PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        refreshPlayerUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache task, unbinds and unregisters receivers. The cached title and
     * seek bar views are dropped so they are looked up again on the next start.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio469241_PlaylistManager.isSavingOrExpanding(Audio469241.this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // unbindService is called even when only a bind was requested, because the connection must
        // be released once bindService has been called; both flags are reset so onStart binds
        // again.
        if (serviceBound || bindRequested)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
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

        titleView = null;
        seekBar = null;

        // refreshAnimating is cleared here, so a spinner running at stop is not restarted by the
        // next menu creation.
        stopRefreshAnimation();
    }

    /**
     * Runs between onStop and onStart when the screen comes back. For expandable playlists it asks
     * the manager for its status: EXPANDED starts a fresh expand, SAVED reloads with the
     * 86,400,000 ms (24 h) age limit, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio469241_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Saves list scroll position and playback position each time the screen leaves the foreground,
     * then clears wasRetained.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaylistState();
        wasRetained = false;
    }

    /**
     * Cancels an in-flight metadata task with interruption before the activity goes away, and
     * drops the service reference and pending track.
     */
    @Override
    protected void onDestroy()
    {
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Attaches the ad into contentAdLayout again after the base class reports a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.attach(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isParentReachable()
    {
        boolean returnValue = activityHelper.isReachable(this, "material");
        return (boolean)returnValue;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio469241_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return (boolean)false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return (boolean)true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        boolean returnValue = false;
        return (boolean)returnValue;
    }

    /**
     * A primary of -1 means no swatch color, so the control background is left as is. The text
     * color then becomes defaultColor, and -1 again falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int text)
    {
        if (primary != -1)
        {
            toolbarColor = primary;
            LinearLayout bg = findViewById(R.id.music_controls);
            if (bg != null) {
                bg.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(text);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Marks the instance as retained through a configuration change; the next onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        wasRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Creates the two managed dialogs: 2 shows track info and 3 is the loading spinner.
     * onPrepareDialog fills 2 and starts the fetch for 3 each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2: // track info
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which)
                    {
                        // Closing by OK or by cancel clears showingTrackInfo, so a later save does
                        // not mark the dialog as open.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();

            case 3: // loading track info
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the spinner stops the fetch, clears the pending state and removes the
                // dialog, so the next showDialog(3) creates it again and onPrepareDialog starts a
                // new fetch. With no task running, cancelling does none of this.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Fills a managed dialog each time it is shown. For id 2 each section hides its heading, rule
     * and text when the value is null or empty. For id 3 it starts the matching background fetch
     * for pendingTrack and stores it in pendingTask so cancel and destroy can stop it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // An empty or missing title shows track_has_no_title instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream details and description all follow this pattern,
                // each guarding every view lookup against null.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // restore the scroll position once the dialog is laid out
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // trackInfoScrollY is 0 for freshly shown info, set by
                                    // showTrackInfo, so only a dialog restored after recreation
                                    // scrolls.
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            final AudioItem track = pendingTrack;
            if (track != null)
            {
                // Live streams go to MetadataTask unless isNewBadHtml rejects the URL, in which
                // case the info is shown at once with ResolvedTrack.empty(). Example: lastBadHtml
                // holding the same URL as the track skips the fetch.
                if (track.source.isLive())
                {
                    if (isNewBadHtml(track.url))
                    {
                        pendingTrack = track;
                        MetadataTask task = new MetadataTask(new Audio469241TrackResultListener(this, track));
                        pendingTask = task;
                        task.execute(new String[]{track.url});
                        return;
                    }
                    showTrackInfo(track, ResolvedTrack.empty());
                    return;
                }
                // Non-live tracks use one callback for both task types: asset tracks are read
                // through an asset file descriptor, all others from their URL by StreamInfoTask.
                pendingTrack = track;
                InfoCallback listener = new Audio469241TrackInfoCallback(this, track);
                if (track.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    pendingTask = task;
                    try
                    {
                        // The asset path prefixes the playlist folder when it is non-empty: folder
                        // "music" and url "a.mp3" give "music/a.mp3"; a null or empty folder
                        // leaves "a.mp3".
                        String url = track.url;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingTrack = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    showTrackInfo(track, ResolvedTrack.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask task = new StreamInfoTask(listener);
                pendingTask = task;
                task.execute(new String[]{track.url});
                return;
            }
            // With no pending track the dialog is removed on a later handler pass rather than
            // during its own preparation.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Inflates the options menu and trims it: share is pinned to the bar or removed, and refresh
     * is kept only when needRefreshAction is set. A spinner requested before the menu existed,
     * marked by refreshAnimating, starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
            {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu is about to show.
     * Any shuffle mode other than SEQUENTIAL checks the on entry; a repeat mode without its own
     * case checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null)
        {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem modeItem = shuffleMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatResId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        repeatResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatResId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatItem = repeatMenu.findItem(repeatResId);
                if (repeatItem != null)
                {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true when an item is consumed; others go to the base class. The shuffle items leave
     * handled false, so after switching mode they are also passed to the base class, and the
     * repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        int id = item.getItemId();
        switch (id)
        {
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // This item only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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

            case R.id.refresh:
                // Refresh saves scroll and playback position first, then asks the manager to
                // rebuild the playlist from resources and save it; the spinner runs until
                // PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
                savePlaylistState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.share:
            {
                String text = "";
                // With a track in the service, the text is listening_to with the service's title,
                // unless that title equals no_track, followed by a space and the URL for remote
                // items. Without one, the local current item is described when the current index
                // is not -1. Empty text falls back to the app name.
                if (audioService != null && audioService.hasTrack())
                {
                    String trackTitle = audioService.getCurrentTitle();
                    if (trackTitle != null && trackTitle.length() > 0)
                    {
                        if (! trackTitle.equals(getString(R.string.no_track)))
                        {
                            text = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null)
                    {
                        if (audioItem.isRemote())
                        {
                            if (text.length() > 0)
                            {
                                text += " ";
                            }
                            text += audioItem.url;
                        }
                    }
                } else {
                    if (playlist != null)
                    {
                        if (playlist.getCurrentIndex() != -1)
                        {
                            text = describeTrack(playlist.getCurrentItem());
                        }
                    }
                }
                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
        }
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    /**
     * Builds "audio_event" by lowercasing "Audio" and appending "_event".
     */
    private static String getEventName()
    {
        String name = "Audio";
        return name.toLowerCase() + "_event";
    }

    /**
     * On connect the service is taken from the binder's reference, the controls are redrawn and
     * blinking resumes when the service is paused on this playlist. Playlists are then reconciled:
     * an empty or missing service playlist gets ours with autostart off; a matching one replaces
     * ours; a different one is left alone. A pending autoPlayTrack, or needsRefresh, then starts
     * playback.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            refreshPlayerUi();

            if (audioService != null && isPlayingCurrentPlaylist())
            {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    if (blinkTask != null)
                    {
                        blinkTask.start();
                    }
                }
            }
            if (playlist != null && audioService != null)
            {
                Playlist service_playlist = audioService.getPlaylist();
                if (service_playlist == null || service_playlist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else {
                    if (playlist.isSamePlaylist(service_playlist))
                    {
                        // Adopting the service's instance means later shuffle, repeat and index
                        // changes here act on the service's playlist directly.
                        playlist = service_playlist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(service_playlist);
                        }
                    }
                }
                // autoPlayTrack is consumed here only when a playlist exists; otherwise
                // refreshPlaylistAdapter takes it after the playlist arrives.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsRefresh = false;
                } else if (needsRefresh) {
                    playTrackAt(0);
                    needsRefresh = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only serviceBound is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Writes the first fully visible row, 0 when the layout manager reports -1 because none is
     * fully visible, plus the playlist's playback state name and current index, to this activity's
     * private preferences. refreshPlaylistAdapter reads listIndex back; commit writes
     * synchronously.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
            {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Sets defaultColor and activeColor and tints the controls. An argument of -1 resolves the
     * toolbar theme's primary color; if the theme attribute is missing (0) the field keeps its
     * previous value. Transport buttons, title and times get defaultColor; the shuffle and repeat
     * indicators start with activeColor.
     */
    private void applyThemeColors(int defaultColor)
    {
        if (defaultColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                defaultColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.defaultColor = defaultColor;
            }
        } else {
            this.defaultColor = defaultColor;
        }
        // activeColor is the theme's secondary color, falling back to defaultColor, so without a
        // toolbar theme both tints are equal and the indicators cannot show their on state by
        // color.
        activeColor = this.defaultColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            activeColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.defaultColor);
        }
        ImageView button = findViewById(R.id.play);
        if (button != null)
        {
            button.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.pause);
        if (button != null)
        {
            button.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = findViewById(R.id.track_title);
        if (text != null)
        {
            text.setTextColor(this.defaultColor);
        }
        text = findViewById(R.id.time_current);
        if (text != null)
        {
            text.setTextColor(this.defaultColor);
        }
        button = findViewById(R.id.prev);
        if (button != null)
        {
            button.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.next);
        if (button != null)
        {
            button.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        text = findViewById(R.id.time_total);
        if (text != null)
        {
            text.setTextColor(this.defaultColor);
        }
    }

    private String formatTime(int milliseconds)
    {
        return TimeFormatter.format(milliseconds);
    }

    /**
     * Attaches the playlist to the list, creating the adapter on the first call and swapping its
     * playlist afterwards, then scrolls to the saved listIndex. With a connected service, a
     * pending autoplay index or needsRefresh starts playback only when the service is stopped, or
     * paused on a different playlist; either way the request is cleared. Example: service playing
     * another list and autoPlayTrack 2 starts nothing and resets it to -1.
     */
    private void refreshPlaylistAdapter()
    {
        if (trackList == null)
        {
            return;
        }

        if (trackList.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio469241);
            trackList.setAdapter(adapter);
        } else {
            PlaylistAdapter trackAdapter = (PlaylistAdapter) trackList.getAdapter();
            if (trackAdapter != null)
            {
                trackAdapter.setPlaylist(playlist);
            }
        }
        // This is the same file savePlaylistState writes.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int defaultIndex = 0;
            int position = prefs.getInt("listIndex", defaultIndex);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(position);
            }
        }
        if (playlist != null)
        {
            if (audioService != null)
            {
                boolean sameList;

                if (autoPlayTrack >= 0)
                {
                    Playlist service_playlist = audioService.getPlaylist();
                    sameList = playlist.isSamePlaylist(service_playlist);
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                    {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    needsRefresh = false;
                } else if (needsRefresh) {
                    Playlist service_playlist = audioService.getPlaylist();
                    sameList = playlist.isSamePlaylist(service_playlist);
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                    {
                        playTrackAt(0);
                    }
                    needsRefresh = false;
                }
            }
        }
    }

    /**
     * Selects and plays the row at position. The track is looked up through the adapter, so the
     * index must match the adapter's rows; without a track or a connected service nothing is sent.
     * The PLAY intent goes through startService so playback continues after the activity unbinds.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        AudioItem track = null;
        PlaylistAdapter trackAdapter = (PlaylistAdapter) trackList.getAdapter();
        if (trackAdapter != null)
        {
            track = trackAdapter.getItem(position);
        }
        if (track != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);

                // If the connection dropped, bind again and let onServiceConnected redraw;
                // otherwise redraw now.
                boolean bindForThisSession = !serviceBound;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dev.app.nawal.zoghbi.extra.TRACK_INDEX", position);
                startService(intent);

                // titleView is cleared so refreshPlayerUi re-reads the title from the service.
                titleView = null;

                if (bindForThisSession)
                {
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                    // set seek bar information in service connection
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * Redraws the seek bar, times, title and play/pause state from the service. The seek bar is
     * looked up on every call because onStop clears the field; with no seek bar in the layout
     * nothing changes. When the service is missing or holds another playlist, the controls reset
     * to 0:00 and no_track and the list is redrawn.
     */
    private void refreshPlayerUi()
    {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService == null || !isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinkingTitle();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.hasTrack())
            {
                seekBar.setMax(audioService.getDuration());
                // The title is taken from the service only when no title view is cached or the
                // status is empty or no_track, so a title set by a NOW_PLAYING_TEXT broadcast is
                // kept.
                if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
                {
                    String trackTitle = audioService.getCurrentTitle();
                    setTrackTitle(trackTitle);
                }

                int position = audioService.getPosition();
                String positionText = "0:00";
                // A position of -1 shows as progress 0 and 0:00; the same rule applies to a
                // duration of -1.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    positionText = formatTime(position);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTimeText(positionText);

                String totalText = "0:00";
                int duration = audioService.getDuration();
                if (duration != -1)
                {
                    totalText = formatTime(duration);
                }
                setTotalTimeText(totalText);

                // While playing, seekBarUpdater is scheduled in 1000 ms and reposts itself each
                // second.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(seekBarUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
                {
                    // fromUser separates drags from setProgress calls by the updater and
                    // broadcasts, which must not cause seeks. Seeking reaches the service only
                    // when it holds this playlist, but the time label follows the drag either way.
                    if (fromUser && audioService != null)
                    {
                        if (isPlayingCurrentPlaylist())
                        {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(formatTime(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(final SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(final SeekBar seekBar)
                {
                }
            });

            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
    }

    /**
     * Asks the manager to write the current playlist to Audio469241_playlist.json. The playlist
     * object goes through the static setCurrentPlaylist rather than the intent, so it is set
     * before startService.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.dev.app.nawal.zoghbi.Audio469241.PlaylistManager.action.SAVE", null, this, Audio469241_PlaylistManager.class);
        intent.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.FILENAME", "Audio469241_playlist.json");
        Audio469241_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved playlist file with the given age limit in milliseconds;
     * the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long maxQuietMillis)
    {
        Intent intent = new Intent("com.dev.app.nawal.zoghbi.Audio469241.PlaylistManager.action.LOAD", null, this, Audio469241_PlaylistManager.class);
        intent.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.FILENAME", "Audio469241_playlist.json");
        intent.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxQuietMillis);
        startService(intent);
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and save it
     * afterwards. A shell playlist carrying the key, load mode, stored modes and id is handed over
     * through setCurrentPlaylist, while the array ids travel in the intent. The spinner starts and
     * runs until the manager reports.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.dev.app.nawal.zoghbi.Audio469241.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio469241_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio469241/playlist_897663_532887_469241";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio469241_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio469241_track_files);
        intent.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio469241_track_titles);
        intent.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio469241_track_descriptions);
        intent.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio469241_track_types);
        intent.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.FILENAME", "Audio469241_playlist.json");
        intent.putExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * refreshAnimating also goes into saved state, so a spinner still owed to an unbuilt menu
     * survives recreation.
     */
    private void startRefreshAnimation()
    {
        // without a menu item yet, remember to start once the options menu is created
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Collapses the refresh action view if present and clears the pending-start flag in every
     * case.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Returns true for a non-null source that differs from lastBadHtml; null or an equal string
     * returns false. Example: lastBadHtml null and any URL given returns true.
     */
    private boolean isNewBadHtml(String htmlSource)
    {
        if (htmlSource == null)
        {
            return false;
        }
        if (htmlSource.equals(lastBadHtml))
        {
            return false;
        }
        return true;
    }

    /**
     * Takes the fetch result for a track, clears the pending state and posts the dialog update to
     * handler, so the UI work runs on the activity's thread whichever thread calls in.
     * ResolvedTrack.empty() is compared by reference: only another result adds the stream title
     * after a blank line and a five-line listener and bitrate summary. Artist, album and year are
     * cleared, the description comes from the track and the scroll resets to 0.
     */
    void showTrackInfo(AudioItem track, ResolvedTrack resolved)
    {
        pendingTask = null;
        pendingTrack = null;
        if (handler != null)
        {
            final AudioItem finalTrack = track;
            final ResolvedTrack finalResolved = resolved;
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    String shoutcast = "";
                    if (finalResolved != null && finalResolved != ResolvedTrack.empty())
                    {
                        String newline = System.getProperty("line.separator");
                        String title = finalTrack.title;
                        if (finalResolved.getStreamTitle().length() > 0)
                        {
                            title += newline + newline + finalResolved.getStreamTitle();
                        }
                        trackInfoTitle = title;
                        String status = getString(finalResolved.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners, finalResolved.currentListeners, finalResolved.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, finalResolved.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, finalResolved.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, finalResolved.bitrate);
                        shoutcast = status + newline + currentListeners + newline + peakListeners + newline + maxListeners + newline + bitrate;
                    } else {
                        trackInfoTitle = finalTrack.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = finalTrack.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(finalTrack.url);
                }
            });
        }
    }

    /**
     * Shows a message with OK and Cancel wired to the same listener, which tells them apart by its
     * which argument; back or touching outside goes to onCancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onPermissionResultListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(Audio469241.this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onPermissionResultListener)
                .setNegativeButton(android.R.string.cancel, onPermissionResultListener)
                .setOnCancelListener(onCancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void requestWriteSettingsPermission(final int what, final int arg)
    {
        // pendingType holds the menu group (1 ringtone, 2 notification, 3 alarm) and
        // pendingTrackIndex holds the track index. -1 means nothing is pending.
        pendingType = what;
        // OK opens the system write-settings screen for this package under request code 50,
        // handled in onActivityResult; Cancel, back or outside clears the pending request.
        pendingTrackIndex = arg;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dev.app.nawal.zoghbi"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Stores the request, then checks WRITE_EXTERNAL_STORAGE. Without it, the permission is
     * requested with what (1 to 3) as request code, after a rationale dialog when the system asks
     * for one, and onRequestPermissionsResult finishes the job. With it, the sound is set at once
     * and the pending request cleared.
     */
    private void requestSetAsSound(final int what, final int arg)
    {
        pendingType = what;
        pendingTrackIndex = arg;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from pendingType when OK is
                                        // pressed, which still equals what unless another request
                                        // replaced it meanwhile.
                                        ActivityCompat.requestPermissions(Audio469241.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, what);
            }
            return;
        }
        // what maps 1 to ringtone, 2 to notification and 3 to alarm; other values set nothing.
        switch (what)
        {
            case 1:
                setAsSound(arg, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(arg, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(arg, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Request codes 1 to 3 come from requestSetAsSound, and the track index comes from
        // pendingTrackIndex.
        switch (requestCode)
        {
            // Codes 1 to 3 map to the same sound types as in requestSetAsSound; a denied request
            // does nothing. The pending request is cleared after every code, including those
            // passed to the base class.
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData)
    {
        switch (requestCode)
        {
            // After the settings screen, access is checked again; if granted and a request is
            // still pending, requestSetAsSound continues, possibly to the storage prompt.
            // Otherwise the pending request is dropped.
            case 50: // write settings
            {
                if (canWriteSettings())
                {
                    if (pendingType != -1 && pendingTrackIndex != -1)
                    {
                        requestSetAsSound(pendingType, pendingTrackIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * Applies a shuffle mode to the local playlist and, when connected, the service's playlist,
     * reshuffling on SHUFFLE. The service playlist is reshuffled only when hasSameTracks reports
     * it differs from the local one, so the same tracks are not shuffled twice. The mode is saved
     * under PLAYLIST_MODE, and a toast appears only for a non-empty message; menu choices pass
     * null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist s_playlist = null;
        if (audioService != null)
        {
            s_playlist = audioService.getPlaylist();
        }
        if (s_playlist != null)
        {
            s_playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist != null)
                {
                    if (! s_playlist.hasSameTracks(playlist))
                    {
                        s_playlist.shuffle();
                    }
                } else {
                    s_playlist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Reads the mode from preferences, SEQUENTIAL when unset; valueOf throws
     * IllegalArgumentException for an unknown stored name. The playlist, service and SEQUENTIAL
     * fallbacks apply only if getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String modeId = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeId);
        }

        if (mode == null)
        {
            if (playlist != null)
            {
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
     * Tints the shuffle indicator: SEQUENTIAL resets the icon and uses activeColor, SHUFFLE uses
     * defaultColor on the current icon. applyThemeColors leaves both indicators in activeColor
     * until this runs.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            switch (mode)
            {
                default:
                case SEQUENTIAL:
                    {
                        shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                        shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    }
                    break;
                case SHUFFLE:
                    {
                        shuffleButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    }
                    break;
            }
        }
    }

    /**
     * Applies the repeat mode to the service and the local playlist, which may be the same object,
     * then saves it under REPEAT_MODE in the same file as the shuffle mode. A toast appears only
     * for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Same lookup as getShuffleMode with OFF as the default; valueOf throws for an unknown stored
     * name.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String modeId = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeId);
        }

        if (mode == null)
        {
            if (playlist != null)
            {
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
     * OFF shows the plain repeat icon in activeColor; ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both in defaultColor. In ALL_TRACKS the second setColorFilter
     * replaces the first.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            switch (mode)
            {
                default:
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private SharedPreferences getPrefs()
    {
        // This named file holds the shuffle and repeat modes, apart from
        // the getPreferences file used for list position.
        return getSharedPreferences("com.dev.app.nawal.zoghbi.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Compares playlists only and does not check whether the service is actually playing; false
     * when either side is missing.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        boolean isMine =
            (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));

        return isMine;
    }

    // Hands the freshly loaded playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist loaded)
    {
        // Nothing happens without a service or a loaded playlist. A service playlist that differs
        // from the activity's and is a different playlist is kept. Otherwise the service's current
        // index is carried over, or found again in loaded by item and then by URL when that index
        // no longer points at the service's current item. Example: service at index 3 still on the
        // same track gives loaded index 3.
        if (audioService != null && loaded != null)
        {
            Playlist s_playlist = audioService.getPlaylist();
            if (s_playlist != null)
            {
                Playlist.checkState();
                if (! s_playlist.isEqualTo(playlist))
                {
                    if (! s_playlist.isSamePlaylist(loaded))
                    {
                        return;
                    }
                    int currentIndex = s_playlist.getCurrentIndex();
                    if (currentIndex == -1 || ! AudioItem.areSameTrack(s_playlist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentIndex = loaded.indexOf(currentItem);
                            if (currentIndex == -1)
                            {
                                currentIndex = loaded.indexOfUrl(currentItem.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (loaded.isValidIndex(currentIndex))
                    {
                        loaded.setCurrentIndex(currentIndex);
                    }
                }
                // loaded takes the service's playback state before it replaces the service
                // playlist, with startIndex reset to 0.
                loaded.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loaded);
            audioService.startIndex = 0;
        }
    }

    /**
     * On connect the cache service is told its current file name and loaded from this screen's
     * cache file; disconnect clears cacheBound and pendingBinding.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrent("audio_cache.dat");
            audioCacheService.load("Audio469241_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            pendingBinding = null;
        }
    };

    /**
     * serviceBound is true from onServiceConnected until unbind or disconnect; bindRequested from
     * a bindService call in onStart or playTrackAt until onStop. Together they keep onStart from
     * binding twice and tell onStop when to unbind.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Before API 23 WRITE_SETTINGS is granted at install, so true is returned; from 23 on the user
     * must allow it, which Settings.System.canWrite reports.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * True when no TelephonyManager is available or the reported phone type is anything other than
     * PHONE_TYPE_NONE, such as GSM or CDMA.
     */
    private boolean hasNonGsmPhone()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Hands a track to SetRingtoneService as the given RingtoneManager type. It needs mounted
     * external storage, a valid index, a non-live track and, for ringtones only, a true
     * hasNonGsmPhone; each failure shows its own toast. The service gets the item, the playlist
     * folder and the type, and its result broadcast goes to SetRingtoneReceiver.
     */
    private void setAsSound(final int selectedIndex, final int soundType)
    {
        boolean isMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (! isMounted)
        {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType));
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
            return;
        }
        AudioItem track = null;
        if (playlist != null)
        {
            if (playlist.isValidIndex(selectedIndex))
            {
                track = playlist.getItem(selectedIndex);
            }
            if (track != null)
            {
                if (!track.source.isLive())
                {
                    if (hasNonGsmPhone() || soundType != RingtoneManager.TYPE_RINGTONE)
                    {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.dev.app.nawal.zoghbi.SetRingtoneService.AUDIO_ITEM", track);
                        ringtoneIntent.putExtra("com.dev.app.nawal.zoghbi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.dev.app.nawal.zoghbi.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(ringtoneIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                toast.show();
                return;
            }
        } else {
            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
            toast.show();
            return;
        }
    }

    /**
     * Maps a RingtoneManager type to its label and throws IllegalArgumentException for anything
     * else; setAsSound is its only caller and passes one of the three supported types.
     */
    private String getSoundTypeLabel(int soundType)
    {
        int typeName = 0;
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(typeName);
    }

    /**
     * Reuses one Toast, so rapid mode toggles replace its text instead of queueing separate
     * toasts.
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
     * statusText mirrors the shown title; it is saved with the instance state and compared with
     * no_track when deciding whether to overwrite or blank the title.
     */
    private void setTrackTitle(String trackTitle)
    {
        statusText = trackTitle;
        if (titleView == null)
        {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(trackTitle);
        }
    }

    /**
     * The time views are looked up once and cached in fields.
     */
    private void setCurrentTimeText(String positionText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(positionText);
        }
    }

    private void setTotalTimeText(String totalText)
    {
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(totalText);
        }
    }

    /**
     * Stops blinking and forces the current time visible, since a blink tick may have left it
     * INVISIBLE. Does nothing until currentTimeView has been looked up.
     */
    void stopBlinkingTitle()
    {
        if (blinkTask != null)
        {
            if (currentTimeView != null)
            {
                blinkTask.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds share text for a track. With a title, non-empty album, artist and year are added in
     * parentheses, comma separated in that order, and remote tracks get a space and their URL.
     * Example: a local track titled "Song" with artist "Band" only gives "Song (Band)". Without a
     * title the URL is used, or an empty string. Every path wraps the result in listening_to.
     */
    private String describeTrack(AudioItem track)
    {
        String title = "";
        if (track != null)
        {
            title = track.title;
            if (title != null && title.length() > 0)
            {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;

                boolean hasAlbum = (album != null && album.length() > 0) ? true : false;
                boolean hasArtist = (artist != null && artist.length() > 0) ? true : false;
                boolean hasYear = (year != null && year.length() > 0) ? true : false;
                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                        {
                            title += ", " + artist;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    } else {
                        if (hasArtist)
                        {
                            title += artist;
                            if (hasYear)
                            {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear)
                            {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                if (track.isRemote())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += track.url;
                }
            } else {
                String url = track.url;
                if (url != null && url.length() > 0)
                {
                    title = track.url;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Follows the service's local broadcasts but ignores all of them while the service holds a
     * different playlist, so another screen's playback does not alter these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            if ("com.dev.app.nawal.zoghbi.broadcast.STATE_CHANGED".equals(action))
            {
                // STATE carries a PlaybackState name. Preparing shows the new title and the pause
                // button at 0:00, Stopped resets everything and blanks the title unless it reads
                // no_track, Paused shows play and starts blinking, Playing does a full refresh.
                // The list is redrawn after every state so row indicators follow.
                String stateString = intent.getStringExtra("com.dev.app.nawal.zoghbi.extra.STATE");
                intent.getIntExtra("com.dev.app.nawal.zoghbi.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state)
                {
                    case Preparing:
                        if (audioService != null)
                        {
                            String trackTitle = audioService.getCurrentTitle();
                            setTrackTitle(trackTitle);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinkingTitle();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinkingTitle();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null)
                        {
                            blinkTask.start();
                        }
                        break;

                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinkingTitle();
                        break;
                }

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dev.app.nawal.zoghbi.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates apply only while a seek bar is cached, between refreshPlayerUi
                // and onStop.
                if (seekBar != null)
                {
                    int progress = intent.getIntExtra("com.dev.app.nawal.zoghbi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(formatTime(progress));
                }
            }
            else if ("com.dev.app.nawal.zoghbi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text shows no_track. When the service is stopped and the title shows
                // anything but no_track, the new text is replaced by an empty string, matching the
                // Stopped state above.
                String trackTitle = intent.getStringExtra("com.dev.app.nawal.zoghbi.extra.NOW_PLAYING_TEXT");
                if (trackTitle == null || trackTitle.length() == 0)
                {
                    trackTitle = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
                        {
                            trackTitle = "";
                        }
                    }
                }
                setTrackTitle(trackTitle);
            }
            else if ("com.dev.app.nawal.zoghbi.broadcast.ERROR".equals(action))
            {
                // An error message takes over the title line.
                String error = intent.getStringExtra("com.dev.app.nawal.zoghbi.extra.ERROR_MESSAGE");
                if (error != null)
                {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Shows exactly one of play and pause: pause only when isPlaying is true and the service holds
     * this playlist. The buttons are looked up lazily as in onCreate.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean isMine = false;

        if (isPlaying && isPlayingCurrentPlaylist())
        {
            isMine = true;
        }
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isMine)
            {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isMine)
            {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies playlist manager results. Loaded and expanded playlists replace the activity's, take
     * the stored modes, which win over those in the file, and are synced into the service and
     * shown. A missing saved file falls back to expandPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dev.app.nawal.zoghbi.Audio469241.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // restartService is decided before the playlist is replaced: true when a service
                // exists and holds no playlist or the same one as before. Example: a null service,
                // or one holding another screen's playlist, gives false, so the service is not
                // handed the new object here.
                boolean restartService = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    restartService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio469241_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist, now carrying the stored modes, is written back through
                    // the manager.
                    savePlaylist();

                    if (restartService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerUi();

                    // Resumes blinking when the service is paused on the reloaded playlist.
                    if (audioService != null && isPlayingCurrentPlaylist())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkTask != null)
                            {
                                blinkTask.start();
                            }
                        }
                    }
                }
            }
            else if ("com.dev.app.nawal.zoghbi.Audio469241.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // previous data not found
                expandPlaylist();
            }
            else if ("com.dev.app.nawal.zoghbi.Audio469241.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as PLAYLIST_LOADED without the save, since expandPlaylist already
                // asked for saving after expanding; the spinner stops whether or not a playlist
                // came back.
                boolean restartService = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    restartService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio469241_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (restartService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.dev.app.nawal.zoghbi.Audio469241.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.dev.app.nawal.zoghbi.Audio469241.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // STATUS carries a PlaylistStatus name; only ERROR_EXPANDING has an effect,
                // stopping the spinner. valueOf throws for an unknown name.
                String statusString = intent.getStringExtra("com.dev.app.nawal.zoghbi.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate.
     */
    private static final String LastBad7Html = "LastBad7Html";
    private static final String ShowingTrackInfo = "ShowingTrackInfo";
    private static final String GettingTrackInfo = "GettingTrackInfo";
    private static final String TrackInfoTitle = "TrackInfoTitle";
    private static final String TrackInfoAlbum = "TrackInfoAlbum";
    private static final String TrackInfoArtist = "TrackInfoArtist";
    private static final String TrackInfoYear = "TrackInfoYear";
    private static final String TrackInfoShoutcast = "TrackInfoShoutcast";
    private static final String TrackInfoDescription = "TrackInfoDescription";
    private static final String TrackInfoScrollY = "TrackInfoScrollY";
    /**
     * Intent extra keys read in onCreate.
     */
    private static final String AutoPlayTrack = "AutoPlayTrack";
    private static final String StartProgressWhenActionReady = "StartProgressWhenActionReady";
    private static final String NeedRefreshAction = "NeedRefreshAction";
    private static final String PlaylistIsExpandable = "PlaylistIsExpandable";
    private static final String StatusText = "StatusText";
    private static final String fromNotification = "fromNotification";

    /**
     * -1 means not set, and onCreate replaces it with AppInfo.getLabelResId.
     */
    int appLabelResId = -1;
    private int pendingType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Player type from preferences, reread in every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Initial tints, used until applyThemeColors replaces them; defaultColor keeps this value if
     * the toolbar theme cannot be resolved.
     */
    private int defaultColor = -536870913;
    private int activeColor = -536870913;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheRefreshTask cacheTask;
    /**
     * Root view of the track-info dialog, set in onCreateDialog.
     */
    private View trackInfoView;
    /**
     * Current track-info dialog contents, filled by showTrackInfo and saved across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track and task of an in-flight info fetch; both null when none is running.
     */
    AudioItem pendingTrack;
    BaseLoadTask pendingTask;
    /**
     * Source that isNewBadHtml treats as already seen; volatile, so a write on any thread is
     * visible when isNewBadHtml reads it.
     */
    volatile String lastBadHtml;

    private int toolbarColor;

    /**
     * Receives SetRingtoneService result broadcasts; neither action changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dev.app.nawal.zoghbi.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.dev.app.nawal.zoghbi.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Flags that gate both the context menu entries and their handlers.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Keeps the share action pinned in the toolbar when true; otherwise onCreateOptionsMenu
     * removes it.
     */
    private boolean showShareAction = true;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, null before the menu exists or when refresh was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * refreshAnimating marks a spinner owed to a menu not yet built; needRefreshAction keeps
     * refresh in the menu; needsRefresh plays index 0 at the next connection or adapter refresh.
     */
    private boolean refreshAnimating;
    private boolean needRefreshAction;
    private boolean needsRefresh;
    /**
     * showingTrackInfo means dialog 2 is open and is saved across recreation; playlistExpandable
     * means the playlist comes from the manager rather than straight from resources.
     */
    boolean showingTrackInfo;
    private boolean playlistExpandable;
    /**
     * May be the same object as the service's playlist after onServiceConnected or a load.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cached title view; null makes the next setTrackTitle look it up and refreshPlayerUi re-read
     * the title.
     */
    private TextView titleView;
    private String statusText;
    private boolean cacheBound;

    /**
     * Reconciles the cache service's records with files on disk and with playback, on a background
     * thread, walking the activity's playlist until done or cancelled. It returns whether any
     * record changed, and onPostExecute then redraws the list. onStop cancels it.
     */
    final class CacheRefreshTask extends AsyncTask
    {
        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean updated = false;

            Playlist playlist = activity.playlist;
            AudioCacheService service = activity.audioCacheService;
            if (playlist != null && service != null)
            {
                boolean lowStorage;
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
                CacheItem update;
                CacheItem.CacheState cacheState;
                AudioService audioService = activity.audioService;
                if (audioService != null)
                {
                    // When the service holds another playlist, rows are compared against
                    // AudioItem.empty() rather than the service's current item.
                    boolean samePlaylist = activity.playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = (samePlaylist) ? audioService.getCurrentItem() : AudioItem.empty();
                    boolean isValid;
                    AudioItem item;
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && ! isCancelled(); i++)
                    {
                        item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.url;
                            boolean isSameTrack = item.isSameTrack(currentItem);
                            if (service.isTracked(url))
                            {
                                update = service.getItem(url);
                                // A flagged record keeps its flag only when caching is enabled and
                                // its file still exists; otherwise the flag is cleared.
                                if (update.flagged)
                                {
                                    isValid = false;
                                    if (keepCached)
                                    {
                                        if (activity.audioCacheService != null)
                                        {
                                            String filename = update.filePath;
                                            if (filename != null && filename.length() > 0)
                                            {
                                                File f = new File(activity.audioCacheService.getFilePath(filename));
                                                if (f.exists())
                                                {
                                                    isValid = true;
                                                }
                                            }
                                        }
                                    }
                                    if (! isValid)
                                    {
                                        service.setFlag(url, false);
                                        updated = true;
                                    }
                                } else if (update.state == CacheItem.CacheState.DOWNLOADED) {
                                    isValid = false;
                                    if (keepCached)
                                    {
                                        if (activity.audioCacheService != null)
                                        {
                                            String filename = update.filePath;
                                            if (filename != null && filename.length() > 0)
                                            {
                                                File f = new File(activity.audioCacheService.getFilePath(filename));
                                                if (f.exists())
                                                {
                                                    isValid = true;
                                                }
                                            }
                                        }
                                    }
                                    if (isValid)
                                    {
                                        service.setFlag(url, true);
                                    } else {
                                        service.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                cacheState = update.state;
                                // Queued records start downloading when auto-download is on and
                                // the item is cacheable and not live; PLAYING or STREAMING records
                                // that are not the service's current track become STOPPED.
                                if (downloadQueued && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.source.isLive())
                                    {
                                        service.downloadFile(item.url);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isSameTrack)) {
                                    service.setStatus(url, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused, and unchanged otherwise.
                            if (samePlaylist && isSameTrack)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        service.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        service.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (audioService.isPaused()) {
                                    service.setStatus(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; lowStorage here is true exactly
                    // when caching is on and the cached file exists.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && ! isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.url;
                            if (service.isTracked(url))
                            {
                                update = service.getItem(url);
                                if (update.flagged)
                                {
                                    lowStorage = false;
                                    if (keepCached && activity.audioCacheService != null)
                                    {
                                        String filename = update.filePath;
                                        if (filename != null && filename.length() > 0)
                                        {
                                            File f = new File(activity.audioCacheService.getFilePath(filename));
                                            if (f.exists())
                                            {
                                                lowStorage = true;
                                            }
                                        }
                                    }
                                    if (! lowStorage)
                                    {
                                        service.setFlag(url, false);
                                        updated = true;
                                    }
                                } else if (update.state == CacheItem.CacheState.DOWNLOADED) {
                                    lowStorage = false;
                                    if (keepCached && activity.audioCacheService != null)
                                    {
                                        String filename = update.filePath;
                                        if (filename != null && filename.length() > 0)
                                        {
                                            File f = new File(activity.audioCacheService.getFilePath(filename));
                                            if (f.exists())
                                            {
                                                lowStorage = true;
                                            }
                                        }
                                    }
                                    if (! lowStorage)
                                    {
                                        service.setStatus(url, CacheItem.CacheState.NONE);
                                    } else {
                                        service.setFlag(url, true);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(updated);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // A cancelled task does not touch the list.
            if (! isCancelled())
            {
                if (changed && activity.trackList != null)
                {
                    RecyclerView.Adapter trackAdapter = activity.trackList.getAdapter();
                    if (trackAdapter != null)
                    {
                        trackAdapter.notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * Screen whose playlist and services the task reads; doInBackground dereferences it
         * without a null check, so it must be set before execute.
         */
        Audio469241 activity;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi pendingBinding;

    /**
     * Track index to play once possible; -1 when none.
     */
    private int autoPlayTrack = -1;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean wasRetained;

    /**
     * Blinks the current time while paused; blinkVisible is the visibility the next tick applies.
     */
    private BlinkController blinkTask;
    private boolean blinkVisible = false;

    /**
     * Seek bar ticker, created in the initializer below.
     */
    private Runnable seekBarUpdater;

    /**
     * Created with the activity, so posted work runs on the looper of the thread that constructed
     * it.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    {
        // blinks the current time while playback is paused
        blinkTask = new BlinkController(new Runnable()
        {
            @Override
            public void run()
            {
                // Each tick flips the current time between VISIBLE and INVISIBLE; ticks before the
                // view is looked up do nothing.
                if (currentTimeView != null)
                {
                    currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });

        // Updates the seek bar and time once, then reposts itself in 1000 ms while the service is
        // playing. A seek bar cleared by onStop or a missing service ends the chain. A position of
        // -1 is passed to the seek bar, which clamps it to 0, and shows 0:00.
        seekBarUpdater = new Runnable()
        {
            @Override
            public void run()
            {
                if (audioService != null && seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        String timeString = formatTime(position);
                        setCurrentTimeText(timeString);
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        };
    }
}
