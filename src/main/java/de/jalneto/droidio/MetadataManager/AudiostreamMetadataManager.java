/*
 * Keeps one shared, lazily created instance that runs a background thread reading metadata from an
 * audio stream. Setters store the stream address, user agent and listener and return the instance
 * for chaining; the user agent defaults to the VLC value. Both start and startWithProxy stop any
 * running thread before launching a new one with a retriever or proxy runnable. stop interrupts
 * that thread and clears the running flag.
 */
package de.jalneto.droidio.MetadataManager;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

/**
 * Retrieve Meta-data from audio-streams
 */

public class AudiostreamMetadataManager
{
    private static AudiostreamMetadataManager instance;

    private boolean                            running;
    private Thread                             thread;
    private String                             uri;
    private String                             userAgent;

    private OnNewMetadataListener listener;

    public final static String LOG_TAG = AudiostreamMetadataManager.class.getName();

    private AudiostreamMetadataManager()
    {
        running = false;
        userAgent   =   UserAgent.VLC.toString();
    }

    public static AudiostreamMetadataManager getInstance()
    {
        if (instance == null)
        {
            instance = new AudiostreamMetadataManager();
        }

        return instance;
    }

    public AudiostreamMetadataManager setUri(String uri)
    {
        this.uri    =   uri;

        return this;
    }

    public AudiostreamMetadataManager setUri(Uri uri)
    {
        this.uri    =   uri.toString();

        return this;
    }

    public AudiostreamMetadataManager setUserAgent(String userAgent)
    {
        this.userAgent    =   userAgent;

        return this;
    }

    public AudiostreamMetadataManager setUserAgent(UserAgent userAgent)
    {
        this.userAgent    = userAgent.toString();

        return this;
    }

    public AudiostreamMetadataManager setOnNewMetadataListener(OnNewMetadataListener listener)
    {
        this.listener   = listener;

        return this;
    }

    public void start()
    {
        // If the address or user agent is empty or the listener is null, only an error is logged
        // and any thread already running keeps going.
        if(!TextUtils.isEmpty(this.uri) && !TextUtils.isEmpty(this.userAgent) && this.listener != null)
        {
            this.stop();
            thread = new Thread(new AudiostreamMetadataRetriever(this.uri, this.listener, this.userAgent));
            thread.start();
            this.running = true;
        }
        else
        {
            Log.e(LOG_TAG, "Error.");
        }
    }

    /**
     * Uses the listener passed here, not the one stored by setOnNewMetadataListener.
     */
    public void startWithProxy(final OnMetadataProxyListener listener)
    {
        if(!TextUtils.isEmpty(this.uri) && !TextUtils.isEmpty(this.userAgent) && listener != null)
        {
            this.stop();
            thread = new Thread(new AudiostreamMetadataProxy(this.uri, listener, this.userAgent));
            thread.start();
            this.running = true;
        }
        else
        {
            Log.e(LOG_TAG, "Error.");
        }
    }
    
    public void stop()
    {
        // Only interrupt is called, so the thread ends only if its runnable reacts to the
        // interruption; when running is already false, nothing happens.
        if(this.running && thread != null && !thread.isInterrupted())
        {
            this.thread.interrupt();
            this.running = false;
        }
    }

    public boolean isRunning()
    {
        return this.running;
    }
}
