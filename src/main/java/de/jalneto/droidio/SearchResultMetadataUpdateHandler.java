/*
 * Passes search-result metadata updates to a listener on the handler's thread. A message with what
 * equal to ACTION_UPDATE_METADATA carries a SearchResultMetadataUpdateMessage in obj, and
 * handleMessage unpacks its headers and view holder into the listener's callback. The listener is
 * held weakly, so after it is collected, queued messages are dropped.
 */
package de.jalneto.droidio;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class SearchResultMetadataUpdateHandler extends Handler {
    private WeakReference<SearchResultMetadataUpdateListener> listenerRef;
    public static final int ACTION_UPDATE_METADATA = 0;

    public SearchResultMetadataUpdateHandler(SearchResultMetadataUpdateListener searchResultMetadataUpdateListener) {
        super();
        listenerRef = new WeakReference<SearchResultMetadataUpdateListener>( searchResultMetadataUpdateListener);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        SearchResultMetadataUpdateListener listener = listenerRef.get();
        SearchResultMetadataUpdateMessage resultMessage;
        if (listener != null) {
            switch (msg.what) {
                case ACTION_UPDATE_METADATA:
                    // The cast relies on every ACTION_UPDATE_METADATA message carrying this type
                    // in obj.
                    resultMessage = (SearchResultMetadataUpdateMessage) msg.obj;
                    listener.searchResultMetadataUpdate(resultMessage.getHeaders(), resultMessage.getViewHolder());
                    break;
            }
        }
    }
}
