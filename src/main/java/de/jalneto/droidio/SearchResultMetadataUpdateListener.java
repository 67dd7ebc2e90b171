/*
 * Receives the HTTP response headers for a search result, together with the view holder of the row
 * they belong to.
 */
package de.jalneto.droidio;

import cz.msebera.android.httpclient.Header;

import de.jalneto.droidio.StationSearch.JSONAdapterUber;

public interface SearchResultMetadataUpdateListener {
    void searchResultMetadataUpdate(Header[] headers, JSONAdapterUber.ViewHolder viewHolder);
}
