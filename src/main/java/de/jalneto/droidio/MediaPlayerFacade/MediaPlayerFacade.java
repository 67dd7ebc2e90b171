/*
 * Plays one audio stream from a URL through an ExoPlayer instance, with a countdown that gives up
 * on the connection if buffering takes too long. Callers set the source and a status listener,
 * then call start, which builds a fresh player, prepares it with playback held off and starts the
 * timer. The class listens to its own player. Once the state reaches ready, it cancels the timer
 * and lets playback begin; on an error, it cancels the timer and forwards the exception. The
 * playing flag, shared by the callbacks and stop, decides whether stop halts the player or only
 * releases it.
 */
package de.jalneto.droidio.MediaPlayerFacade;

import android.content.Context;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Process;
import android.util.Log;
import android.widget.Chronometer;
import android.widget.Toast;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import de.jalneto.droidio.R;

public class MediaPlayerFacade implements ExoPlayer.EventListener
{
    private final String        logTag                  = getClass().getSimpleName();
    private SimpleExoPlayer player;
    private Context             context;
    private String              dataSource;
    /**
     * Set to true only when the player reports ready, so before that a plain stop() does nothing.
     */
    private boolean             playing                 = false;
    private OnMediaPlayerStatusListener     listener;
    /**
     * Counts down the buffering timeout read from the integer resource, in milliseconds, ticking
     * once per second; it is started in start and cancelled on ready, on error or in stop.
     */
    private ConnectionTimeoutTimer timeoutTimer;

    public MediaPlayerFacade(Context context) {
        this.context    =   context;
        timeoutTimer = new ConnectionTimeoutTimer(context.getResources().getInteger(R.integer.timeoutBuffer), 1000);
    }

    public MediaPlayerFacade setChronometer(Chronometer chronometer) {
        return this;
    }

    public MediaPlayerFacade setDataSource(String dataSource) {
        this.dataSource = dataSource;
        return this;
    }

    public MediaPlayerFacade setListener(OnMediaPlayerStatusListener listener) {
        this.listener = listener;
        return this;
    }

    public void stop()
    {
        stop(false);
    }

    /**
     * Without forceStop the call is ignored unless playback has begun; forceStop lets the timeout
     * path release a player that was prepared but never became ready. player.stop() runs only
     * while playing, but release runs for any existing player. Any exception is logged and
     * swallowed, so a failure before the notification means the listener is not told.
     */
    public void stop(boolean forceStop)
    {
        if (playing || forceStop) {
            try {
                if(player != null)
                {
                    Log.d(logTag, "Stopping ExoPlayer");
                    if(playing) player.stop();
                    player.release();
                }
                playing = false;

                timeoutTimer.cancel();

                // Notify listeners
                if(this.listener != null)
                {
                    this.listener.onPlayerStopped();
                }
            } catch (Exception e) {
                Log.d(logTag, "Problem stopping player.", e);
            }
        }
    }

    /**
     * Needs a non-empty source and a listener; if either is missing, only an error is logged and
     * no player is created. Each successful call builds a new player and a new media source from
     * the current dataSource.
     */
    public void start()
    {
        if(dataSource != null && !dataSource.isEmpty() && dataSource != "")
        {
            if(this.listener == null)
            {
                Log.e(logTag, "Listener is undefined.");
            }
            else
            {
                Log.d(logTag, "Starting ExoPlayer");

                // Start ExoPlayer
                TrackSelector trackSelector =   new DefaultTrackSelector();
                LoadControl loadControl     =   new DefaultLoadControl();

                player  =   new SimpleExoPlayer.Builder(context).setTrackSelector(trackSelector).setLoadControl(loadControl).build();
                DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(context, "dRoidio");

                // Produces Extractor instances for parsing the media data
                ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();

                // This is the MediaSource representing the media to be played
                MediaSource audioSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(Uri.parse(dataSource));

                // Prepare player
                player.addListener(this);
                // Playback stays off until onPlayerStateChanged sees STATE_READY, which switches
                // it on and marks the facade as playing.
                player.setPlayWhenReady(false);
                player.prepare(audioSource);

                // The timer starts after prepare, so if the stream is not ready within the
                // configured time, onFinish stops the player.
                timeoutTimer.start();
            }
        }
        else
        {
            Log.e(logTag, "Source URL is undefined.");
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException e)
    {
        Log.d(logTag, "ExoPlayer.EventListener: onPlayerError: " + e);
        timeoutTimer.cancel();
        // Notify listeners
        if(this.listener != null)
        {
            this.listener.onPlayerException(e);
        }
    }

    @Override
    public void onLoadingChanged(boolean isLoading)
    {
        Log.d(logTag, "ExoPlayer.EventListener: onLoadingChanged: isLoading: " + isLoading);
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState)
    {
        Log.d(logTag, "ExoPlayer.EventListener: onPlayerStateChanged: playWhenReady: " + playWhenReady + ", playbackState: " + playbackState);

        // Every ready report, including later ones after rebuffering, cancels the timer,
        // re-enables playback and raises the thread priority; other states are only logged.
        if(playbackState == ExoPlayer.STATE_READY)
        {
            timeoutTimer.cancel();

            player.setPlayWhenReady(true);
            playing = true;

            // Elevate priority of the player Thread
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        }
    }

    @Override
    public void onPositionDiscontinuity(int reason)
    {
        Log.d(logTag, "ExoPlayer.EventListener: onPositionDiscontinuity");
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections)
    {
        Log.d(logTag, "ExoPlayer.EventListener: onTracksChanged");
    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason)
    {
        Log.d(logTag, "ExoPlayer.EventListener: onTimelineChanged");
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        Log.d(logTag, "ExoPlayer.EventListener: onPlaybackParametersChanged");
    }

    /**
     * Fires once after the buffering timeout unless cancelled first; each tick only writes a log
     * line.
     */
    class ConnectionTimeoutTimer extends CountDownTimer {

        ConnectionTimeoutTimer(long millisInFuture, long countDownInterval)
        {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish()
        {
            // The stream did not become ready in time, so the user sees a notice and the player is
            // stopped and released although it never started playing.
            Toast.makeText(context, R.string.connection_timeout, Toast.LENGTH_SHORT).show();
            // forceStop is needed because playing is still false at this point, and a plain stop()
            // would skip the release.
            stop(true);
            listener.onPlayerStopped();
        }

        @Override
        public void onTick(long millisUntilFinished)
        {
            Log.d("MyCountDownTimer", "Tick");
        }
    }
}
