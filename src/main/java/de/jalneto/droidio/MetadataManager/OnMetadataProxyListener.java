package de.jalneto.droidio.MetadataManager;

/**
 * Hears from AudiostreamMetadataProxy, through unnamed.ListenerHandler on the thread that created
 * the proxy.
 */
public interface OnMetadataProxyListener extends OnNewMetadataListener {
    void onMetadataProxyReady(String uri);

    void onMetadataProxyStopped(Boolean intended);

    void onProxyReceivedErrorStatusCode();

    void onMetadataProxySocketTimeout();
}
