package de.jalneto.droidio.MetadataManager;

import android.util.Log;

import de.jalneto.droidio.MetadataAttribute;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Reports a stream's metadata without playing it. It runs an AudiostreamMetadataProxy, which
 * requests the stream with Icy-MetaData: 1 and parses headers and in-stream metadata, and reads
 * the proxy's relayed audio itself, dropping it, until the thread is interrupted.
 * The listener is called on the thread that created this retriever.
 */
public class AudiostreamMetadataRetriever implements Runnable, OnMetadataProxyListener {

    public static final String TAG = AudiostreamMetadataRetriever.class.getSimpleName();

    private final OnNewMetadataListener listener;
    private final AudiostreamMetadataProxy proxy;

    public AudiostreamMetadataRetriever(String uri, OnNewMetadataListener listener, String userAgent) {
        this.listener = listener;
        this.proxy = new AudiostreamMetadataProxy(uri, this, userAgent);
    }

    @Override
    public void run() {
        proxy.run();
    }

    @Override
    public void onNewMetadata(MetadataAttribute attr) {
        listener.onNewMetadata(attr);
    }

    @Override
    public void onMetadataProxyReady(final String uri) {
        // Takes the place of the player: reads the relayed audio until the proxy closes it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buf = new byte[16 * 1024];
                try (InputStream in = new URL(uri).openStream()) {
                    while (in.read(buf) >= 0) {
                        // audio is not needed
                    }
                } catch (IOException e) {
                    Log.d(TAG, "Relayed stream ended: " + e.getMessage());
                }
            }
        }).start();
    }

    @Override
    public void onMetadataProxyStopped(Boolean intended) {
        Log.d(TAG, "Stopped, intended=" + intended);
    }

    @Override
    public void onProxyReceivedErrorStatusCode() {
        Log.d(TAG, "Stream server answered with an error status");
    }

    @Override
    public void onMetadataProxySocketTimeout() {
        Log.d(TAG, "Stream server timed out");
    }
}
