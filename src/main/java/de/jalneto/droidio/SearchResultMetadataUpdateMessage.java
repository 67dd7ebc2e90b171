/*
 * Pairs HTTP response headers with the list-row view holder they belong to, set only in the
 * constructor and read back by SearchResultMetadataUpdateHandler through the getters.
 */
package de.jalneto.droidio;

import cz.msebera.android.httpclient.Header;

import de.jalneto.droidio.StationSearch.JSONAdapterUber;

public class SearchResultMetadataUpdateMessage {
    private Header[] headers;
    private JSONAdapterUber.ViewHolder viewHolder;

    public Header[] getHeaders() {
        return headers;
    }

    public JSONAdapterUber.ViewHolder getViewHolder() {
        return viewHolder;
    }

    public SearchResultMetadataUpdateMessage(Header[] headers, JSONAdapterUber.ViewHolder viewHolder) {
        this.headers = headers;
        this.viewHolder = viewHolder;
    }
}
