package com.priderex.bupeng.voicechat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of the playlist a screen hands over (setPlaylist). The screen binds it to read
 * its state, and starts it with the intents of its action getters to control it. It keeps
 * playing after the screen unbinds, as a foreground service whose notification opens the
 * playlist's screen again. It reports its state by local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    public enum State
    {
        Stopped, Preparing, Playing, Paused
    }

    private static final String PREFIX = "com.priderex.bupeng.voicechat.";
    private static final String ACTION_PREFIX = PREFIX + "audio.action.";
    private static final String EXTRA_PREFIX = PREFIX + "extra.";
    private static final String CHANNEL_ID = PREFIX + "playback";
    /** How often the position is broadcast while playing, in milliseconds. */
    private static final long POSITION_INTERVAL = 1000;
    /** The service that fired a playlist manager's load intent and waits for the list. */
    private static volatile AudioService waiting;

    /** The PLAYER_TYPE of the last PLAY, broadcast with each state: 0 player, 1 soundboard. */
    public int playerType;
    /**
     * Created on the main thread, where services are made, so posted tasks run there.
     */
    private final Handler handler = new Handler();
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private State state = State.Stopped;
    private String nowPlayingText;
    private boolean prepared;
    private boolean streaming;
    /** Whether the list a playlist manager reports is played; screens clear it on handing over. */
    private boolean autoPlay;
    private String pendingPlaylistId;
    private int pendingIndex;
    private final Runnable positionTask = new Runnable()
    {
        @Override
        public void run()
        {
            broadcastPosition(getPosition());
            // It reposts itself; only removeCallbacks in pause and release stops it.
            handler.postDelayed(this, POSITION_INTERVAL);
        }
    };

    /** Called by a playlist manager, on its worker thread, with a list it has loaded. */
    public static void onPlaylistLoaded(Playlist playlist)
    {
        deliver(playlist);
    }

    /** Called by a playlist manager, on its worker thread, with the list it has expanded. */
    public static void onPlaylistExpanded(Playlist playlist)
    {
        deliver(playlist);
    }

    /** Plays the list that a waiting service asked for, on the main thread. */
    private static void deliver(final Playlist loaded)
    {
        // waiting is read once, since a manager's worker thread calls this while the main thread
        // may change it.
        final AudioService service = waiting;
        if (service == null || loaded == null)
            return;
        service.handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Checked again on the main thread: another PLAY, onDestroy or a cleared autoPlay
                // since the post drops the list. Empty lists and lists of another id are ignored,
                // and the service keeps waiting.
                if (waiting == service && service.autoPlay && loaded.size() > 0
                        && loaded.id != null && loaded.id.equals(service.pendingPlaylistId))
                {
                    // Cleared before playing so a second delivery of the same list is ignored.
                    waiting = null;
                    service.playlist = loaded;
                    service.play(service.pendingIndex);
                }
            }
        });
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        nowPlayingText = getString(R.string.no_track);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent counts as no action.
        final String action = intent == null ? null : intent.getAction();
        // equals on the constant is null-safe; next and previous are ignored without a playlist.
        if (getPlayAction().equals(action))
            play(intent);
        else if (getPauseAction().equals(action))
            pause();
        else if (getStopAction().equals(action))
            stop();
        else if (playlist != null && (getNextAction().equals(action) || getPreviousAction().equals(action)))
        {
            if (getNextAction().equals(action))
                playlist.advance(Playlist.AdvanceMode.MANUAL);
            else
                playlist.previous();
            play(playlist.getCurrentIndex());
        }
        // The system does not recreate the service after killing its process.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        release();
        // Cleared only when it still points here, so another instance that took over keeps its
        // wait.
        if (waiting == this)
            waiting = null;
        super.onDestroy();
    }

    public String getPlayAction()
    {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction()
    {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction()
    {
        return ACTION_PREFIX + "STOP";
    }

    public String getNextAction()
    {
        return ACTION_PREFIX + "NEXT";
    }

    public String getPreviousAction()
    {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay)
    {
        this.autoPlay = autoPlay;
    }

    public boolean isPlaying()
    {
        return state == State.Playing;
    }

    public boolean isPaused()
    {
        return state == State.Paused;
    }

    public boolean isStopped()
    {
        return state == State.Stopped;
    }

    /** @return Whether a track is loaded, so its duration is known. */
    public boolean hasCurrentTrack()
    {
        return prepared;
    }

    /** @return Whether the track plays from the network, not from the app's assets. */
    public boolean isStreaming()
    {
        return streaming;
    }

    public String getNowPlayingText()
    {
        return nowPlayingText;
    }

    /** @return The position in the track in milliseconds, -1 with no track loaded. */
    public int getPosition()
    {
        // player is non-null whenever prepared is true, as release clears both together.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** @return The track's length in milliseconds, -1 with no track loaded. */
    public int getDuration()
    {
        return prepared ? player.getDuration() : -1;
    }

    public State getPlaybackState()
    {
        return state;
    }

    /** @return The track last played, or null. */
    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public void seekTo(int millisecs)
    {
        if (prepared)
        {
            player.seekTo(millisecs);
            // The requested position is broadcast at once rather than at the next tick.
            broadcastPosition(millisecs);
        }
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Plays the track at TRACK_INDEX. A PLAYLIST_ID that is not the current list's, with a
     * PLAYLIST_LOAD_INTENT, has that list loaded first; onPlaylistLoaded then plays it.
     */
    private void play(Intent intent)
    {
        // PLAYER_TYPE keeps its last value when the intent has none.
        playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        final int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", 0);
        final String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
        // Without both an id and a load intent, or when the id is the current list's, the current
        // list is played at once.
        if (playlistId == null || loadIntent == null || (playlist != null && playlistId.equals(playlist.id)))
        {
            play(index);
            return;
        }
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        // autoPlay and waiting are set before the load intent is sent, so a list delivered right
        // after is accepted.
        autoPlay = true;
        waiting = this;
        // The intent's TITLE is shown while the list loads.
        if (intent.getStringExtra(EXTRA_PREFIX + "TITLE") != null)
            setNowPlayingText(intent.getStringExtra(EXTRA_PREFIX + "TITLE"));
        try
        {
            loadIntent.send();
        }
        catch (PendingIntent.CanceledException e)
        {
            // A load intent that was cancelled can never deliver the list, so playback stops with
            // an error.
            error();
        }
    }

    /**
     * Plays the playlist's track at index: an asset, the cache's copy when it keeps one, else the
     * URL (streaming). A PLAY of the track loaded resumes it.
     */
    private void play(int index)
    {
        // A missing playlist or an index with no item stops playback and clears the current item.
        final AudioItem item = playlist == null ? null : playlist.getItem(index);
        if (item == null)
        {
            currentItem = null;
            setNowPlayingText(getString(R.string.no_track));
            stop();
            return;
        }
        // The index is stored before the same-track check, so a PLAY of the loaded track still
        // moves the current index.
        playlist.setCurrentIndex(index);
        // Same track means same url, title and type; a Preparing or Playing track is left as it
        // is.
        if (player != null && AudioItem.areSame(currentItem, item))
        {
            if (state == State.Paused)
                start();
            return;
        }
        // release resets prepared and streaming, so an asset or cached track is never reported as
        // streaming.
        release();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Only the map registered as "audio_cache.dat" is consulted; with none registered, remote
        // tracks stream.
        final AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        try
        {
            if (item.isAsset())
            {
                final String folder = playlist.folder;
                // A null or empty folder uses the asset name as is; folder "songs" and url "a.mp3"
                // give "songs/a.mp3". The descriptor may be closed once setDataSource returns.
                try (AssetFileDescriptor fd = getAssets().openFd(folder == null || folder.isEmpty() ? item.url : folder + "/" + item.url))
                {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            }
            else if (cache != null && cache.isCached(item.url) && cache.getPath(item.url).length() > 0)
                player.setDataSource(cache.getPath(item.url));
            else
            {
                // Reached too when the cache flags the item kept but holds no path for it.
                streaming = true;
                player.setDataSource(item.url);
            }
            // The title is set before startForeground because the notification reads
            // nowPlayingText.
            setNowPlayingText(item.title);
            broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
            // State becomes Preparing before prepareAsync, so onPrepared's start always follows
            // it.
            setState(State.Preparing);
            player.prepareAsync();
            // The id is the class name's hash, the same for every track, so each call replaces the
            // notification.
            startForeground(getClass().getName().hashCode(), notification());
        }
        catch (IOException | IllegalArgumentException e)
        {
            // IOException covers an asset that cannot be opened, IllegalArgumentException a data
            // source the player rejects.
            e.printStackTrace();
            error();
        }
    }

    private void start()
    {
        player.start();
        setState(State.Playing);
        // The position task runs at once and then reposts itself.
        handler.post(positionTask);
    }

    private void pause()
    {
        // Pausing while Preparing is ignored, and onPrepared still starts the track.
        if (state == State.Playing)
        {
            player.pause();
            handler.removeCallbacks(positionTask);
            setState(State.Paused);
        }
    }

    private void stop()
    {
        release();
        setState(State.Stopped);
        // stopSelf ends the service only once no screen is bound to it.
        stopForeground(true);
        stopSelf();
    }

    private void release()
    {
        handler.removeCallbacks(positionTask);
        if (player != null)
            player.release();
        player = null;
        prepared = false;
        streaming = false;
    }

    /** Stops, then shows the error in place of the title. */
    private void error()
    {
        // stop comes first, so the error broadcast follows the Stopped state broadcast.
        stop();
        broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE",
                getString(R.string.unable_to_play_track)));
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        // Only the current player counts, so a callback from a replaced player starts nothing.
        if (mp == player)
        {
            prepared = true;
            start();
        }
    }

    /** Plays the same track again, the next one or none, by the playlist's repeat and shuffle modes. */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // No playlist, or no current index, stops playback.
        final int index = playlist == null ? -1 : playlist.getCurrentIndex();
        if (index < 0)
        {
            stop();
            return;
        }
        // ONE_TRACK leaves the index alone, so the same track plays again.
        if (playlist.repeatMode != Playlist.RepeatMode.ONE_TRACK)
            playlist.advance(Playlist.AdvanceMode.MANUAL);
        // With repeat OFF, playback stops when advance leaves the index where it was.
        if (playlist.getCurrentIndex() == index && playlist.repeatMode == Playlist.RepeatMode.OFF)
            stop();
        else
        {
            // release comes first; otherwise play would find the same track loaded and return
            // without restarting it.
            release();
            play(playlist.getCurrentIndex());
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        error();
        // Returning true marks the error handled, so onCompletion is not called as well.
        return true;
    }

    private void setState(State state)
    {
        this.state = state;
        // The state is mirrored into the playlist too.
        if (playlist != null)
            playlist.playbackState = state;
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(EXTRA_PREFIX + "STATE", state.name())
                .putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType));
    }

    private void setNowPlayingText(String text)
    {
        nowPlayingText = text;
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", text));
    }

    private void broadcastPosition(int millisecs)
    {
        broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", millisecs));
    }

    private void broadcast(Intent intent)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** The foreground notification: the track's title; a tap opens the playlist's screen. */
    private Notification notification()
    {
        // Channels exist only from API 26; creating an existing channel again is allowed, so this
        // runs for every notification.
        if (Build.VERSION.SDK_INT >= 26)
        {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.playback_channel_name), NotificationManager.IMPORTANCE_LOW));
        }
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText).setOngoing(true);
        // playlist is non-null here, as notification is only called from play with one of its
        // tracks.
        if (playlist.ownerClassName != null)
        {
            // NEW_TASK is needed to start an activity from a service.
            final Intent intent = new Intent().setClassName(this, playlist.ownerClassName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("fromNotification", true).putExtra("AutoPlayTrack", playlist.getCurrentIndex());
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
            // extras, so AutoPlayTrack is always the latest index.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }
}
