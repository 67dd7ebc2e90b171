/*
 * Checks that SearchResultMetadataUpdateHandler, given a message from a background thread, passes
 * the message's headers and row holder to its listener only when the main looper runs, and passes
 * the same objects rather than copies.
 */
package de.jalneto.droidio;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

import de.jalneto.droidio.StationSearch.JSONAdapterUber;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchResultMetadataUpdateHandlerTest {

    private Header[] receivedHeaders;
    private JSONAdapterUber.ViewHolder receivedHolder;
    /**
     * Kept in a field rather than a local variable, so the listener stays strongly reachable for
     * the whole test.
     */
    private SearchResultMetadataUpdateListener listener;

    @Test
    public void handsHeadersAndRowToListenerOnItsLooper() throws Exception {
        // The handler holds its listener weakly, so the test keeps it reachable.
        listener = new SearchResultMetadataUpdateListener() {
            @Override
            public void searchResultMetadataUpdate(Header[] headers, JSONAdapterUber.ViewHolder viewHolder) {
                receivedHeaders = headers;
                receivedHolder = viewHolder;
            }
        };
        // The handler is created on the test thread, and Robolectric runs that thread on the main
        // looper, so messages it receives are handled there.
        SearchResultMetadataUpdateHandler handler = new SearchResultMetadataUpdateHandler(listener);
        final Header[] headers = {new BasicHeader("icy-name", "Test FM")};
        final JSONAdapterUber.ViewHolder holder = new JSONAdapterUber.ViewHolder();

        // obtainMessage wraps the headers and the holder into one message under the update code,
        // and it is sent from a separate thread.
        Thread sender = new Thread(() -> handler.sendMessage(handler.obtainMessage(
                SearchResultMetadataUpdateHandler.ACTION_UPDATE_METADATA, new SearchResultMetadataUpdateMessage(headers, holder))));
        sender.start();
        // Joining makes sure the message is queued before the check that nothing has been
        // delivered yet.
        sender.join();
        // Still null, because queued messages are handled only when the main looper runs.
        assertNull(receivedHeaders);

        // Running the looper delivers the message; assertSame checks that the listener got the
        // very same headers and holder objects.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(headers, receivedHeaders);
        assertSame(holder, receivedHolder);
    }
}
