package unnamed;

import android.os.Handler;
import android.os.Message;

import de.jalneto.droidio.MetadataAttribute;
import de.jalneto.droidio.MetadataManager.OnMetadataProxyListener;

/**
 * Turns AudiostreamMetadataProxy's messages into listener calls on the looper of the thread that
 * created it: 0 proxy URL, 1 stopped (Boolean), 2 MetadataAttribute, 3 socket timeout, 4 error
 * status.
 */
public class ListenerHandler extends Handler {
    private final OnMetadataProxyListener listener;

    public ListenerHandler(OnMetadataProxyListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                listener.onMetadataProxyReady((String) msg.obj);
                break;
            case 1:
                listener.onMetadataProxyStopped((Boolean) msg.obj);
                break;
            case 2:
                listener.onNewMetadata((MetadataAttribute) msg.obj);
                break;
            case 3:
                listener.onMetadataProxySocketTimeout();
                break;
            case 4:
                listener.onProxyReceivedErrorStatusCode();
                break;
        }
    }
}
