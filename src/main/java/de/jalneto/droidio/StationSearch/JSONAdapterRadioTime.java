/*
 * Shows station search results held in a JSONArray as rows of a ListView that sits inside a
 * ScrollView, and completes each row from a per-station detail request. A caller passes new
 * results to updateData or empties them with clearList; both notify the list and then stretch the
 * ListView to the summed height of its rows so the outer ScrollView scrolls the whole list. For
 * each row getView draws the name and current track from the search entry, then fetches the
 * station's XML details through RadioTimeAPI. It stores the parsed object back into the results
 * array and only then enables the row's play and favourite buttons, which hand that detail object
 * to RadioTimeAPI.
 */
package de.jalneto.droidio.StationSearch;

import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import de.jalneto.droidio.AddFavoriteListener;
import de.jalneto.droidio.PlayRadioStationListener;
import de.jalneto.droidio.R;
import de.jalneto.util.ResizeKeepRatioTransformation;
import de.jalneto.util.StringJoiner;

import java.io.IOException;
import java.io.StringReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class JSONAdapterRadioTime extends BaseAdapter {

    private Context context;
    private LayoutInflater layoutInflater;
    private JSONArray stations;
    private ListView listView;
    private ScrollView scrollView;
    private PlayRadioStationListener radioStationListener;
    private AddFavoriteListener addFavoriteListener;
    /**
     * One asynchronous client shared by every detail request this adapter sends; its callbacks
     * write into row views and into the results array.
     */
    AsyncHttpClient httpClient = new AsyncHttpClient();
    /**
     * Created non-cancellable with a searching message; nothing in this class shows it, but
     * updateData dismisses it when results or a timeout arrive.
     */
    private ProgressDialog searchDialog;
    private RadioTimeAPI stationApi;

    /**
     * Registers itself as the ListView's adapter at once, so the list is bound to an empty results
     * array until updateData is called.
     */
    public JSONAdapterRadioTime(Context context, LayoutInflater inflater, ListView listview, ScrollView scrollview) {
        this.context = context;
        this.layoutInflater = inflater;
        this.listView = listview;
        this.scrollView = scrollview;
        stations = new JSONArray();
        this.listView.setAdapter(this);
        searchDialog = new ProgressDialog(context);
        searchDialog.setMessage(context.getString(R.string.msg_searching));
        searchDialog.setCancelable(false);
        stationApi = RadioTimeAPI.getInstance(getContext());
    }

    /**
     * The play button's click handler reads this field at click time, so a listener set after rows
     * are drawn still takes effect.
     */
    public void setRadioStationListener(PlayRadioStationListener listener) {
        radioStationListener = listener;
    }

    public void setAddFavoriteStationListener(AddFavoriteListener listener) {
        addFavoriteListener = listener;
    }

    public ProgressDialog getSearchDialog() {
        return searchDialog;
    }

    public Context getContext() {
        return context;
    }

    public void updateData(JSONArray stationData) {
        updateData(stationData, false);
    }

    /**
     * Replaces the results wholesale rather than appending, then shows a timeout toast when
     * timeout is true, a no-stations toast when the array is empty, or otherwise scrolls down to
     * the list; a timeout with stations still shows only the timeout toast.
     */
    public void updateData(JSONArray stationData, boolean timeout) {
        // Replace station data by new data
        stations = stationData;
        notifyDataSetChanged();
        // Without this call the height set by the previous call would remain, sized for the old
        // result count.
        setListViewHeightBasedOnChildren(listView);
        if (searchDialog!=null) searchDialog.dismiss();

        Log.d("JSONAdapterRadioTime", "updateData(): stations found: " + stations.length());

        if (timeout) Toast.makeText(context, R.string.toast_search_timeout, Toast.LENGTH_SHORT).show();
        else if (stations.length()==0) Toast.makeText(context, R.string.toast_no_stations_found, Toast.LENGTH_SHORT).show();
        else {
            // Scroll to the list
            scrollView.post(new Runnable() {
                public void run() {
                    // Posted to the view's queue so the scroll happens after the current updates,
                    // using the list's top offset inside the ScrollView.
                    scrollView.smoothScrollTo(0, listView.getTop());
                }
            });
        }
    }

    /**
     * Unlike updateData it shows no toast and leaves the dialog alone; pending detail responses
     * still write into the array they started from, not this new one.
     */
    public void clearList() {
        // Replace station data by an empty list
        stations = new JSONArray();
        notifyDataSetChanged();
        setListViewHeightBasedOnChildren(listView);
    }

    @Override
    public int getCount() {
        return stations.length();
    }

    @Override
    public Object getItem(int position) {
        // Returns null when the position is out of range or the entry is not a JSON object;
        // getView then returns no row.
        return stations.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final JSONAdapterRadioTime adapter = this;
        final JSONObject station = (JSONObject)getItem(position);

        if (station==null) {
            return null;
        }

        // A fresh row is inflated on every call and convertView is ignored, so the holder below
        // always starts with detailsRequested false and each call sends its own detail request.
        convertView = layoutInflater.inflate(R.layout.result_station, null);

        ViewHolder holder = new ViewHolder();
        holder.stationName = (TextView)convertView.findViewById(R.id.result_station_name);
        holder.stationCurrent = (TextView)convertView.findViewById(R.id.result_station_current);
        holder.stationMetadata = (TextView)convertView.findViewById(R.id.result_station_metadata);
        holder.playButton = (Button)convertView.findViewById(R.id.results_button_play);
        holder.addFavButton = (Button)convertView.findViewById(R.id.results_button_addfav);
        holder.thumbnailImage = (ImageView)convertView.findViewById(R.id.img_thumbnail);
        convertView.setTag(holder);

        // Both buttons stay disabled until the detail response is parsed and their click handlers
        // are attached.
        holder.addFavButton.setEnabled(false);
        holder.playButton.setEnabled(false);

        // optString yields an empty string for missing keys, so a missing artist leaves the
        // current-track line unset; artist "A" with title "B" shows "A: B".
        holder.stationName.setText(station.optString("callsign"));
        // Assemble current artist/ title
        if (station.optString("artist").length()>0) {
            if (station.optString("title").length()>0) holder.stationCurrent.setText(station.optString("artist") + ": " + station.optString("title"));
            else holder.stationCurrent.setText(station.optString("artist"));
        }

        holder.thumbnailImage.setImageResource(R.drawable.note);

        if (!holder.detailsRequested) {
            // Request the station details only once per holder
            holder.detailsRequested = true;
            // The details belong to the results this row was drawn from, even if a new search
            // or Clear has replaced them by the time they arrive.
            final JSONArray rowStations = stations;

            // optInt gives 0 when station_id is absent. The handler runs later, when the row may
            // already have been redrawn or the results replaced.
            httpClient.get(getContext(), stationApi.getStationDetailURLXML( station.optInt("station_id") ), new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String response) {
                    // This object, not the search entry, becomes the row's data and what the
                    // buttons pass on, so fields found only in the search result are not carried
                    // over.
                    final JSONObject station = new JSONObject();
                    // Parse station details & store to station data object for later use
                    XmlPullParser parser = Xml.newPullParser();
                    try {
                        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                        parser.setInput(new StringReader(response));

                        // Advance past the first two tags to the station tag
                        parser.nextTag();
                        // nextTag skips whitespace, so two calls reach the root's start tag and
                        // then its first child; require throws unless that child is station, which
                        // ends in the catch below with the buttons still disabled.
                        parser.nextTag();
                        parser.require(XmlPullParser.START_TAG, null, "station");
                        // Get all elements from the station tag
                        while (parser.next() != XmlPullParser.END_TAG) {
                            // The loop ends at the first END_TAG it reads, which for flat
                            // text-only children is the station's closing tag.
                            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
                            String name = parser.getName();
                            // Only store elements that contain text
                            if (parser.next()== XmlPullParser.TEXT) {
                                // Text is stored under its tag name without newlines, e.g. "Music,
                                // Rock\n" in a genre tag becomes genre "Music, Rock"; a repeated
                                // tag name overwrites the earlier value.
                                station.put(name, parser.getText().replace("\n", ""));
                                // Moves onto the child's end tag so the loop's next() reads past
                                // it instead of stopping the loop there.
                                parser.next();
                            }
                        }

                        // Strip category prefixes from the genre
                        station.put("genre", station.optString("genre").replace("Music, ",""));
                        // e.g. "Music, Rock" becomes "Rock" and "Talk, News" becomes "News"; an
                        // absent genre is stored as an empty string, which formatMetadata skips.
                        station.put("genre", station.optString("genre").replace("Talk, ",""));
                        // Replace station data at the row's position in its results array
                        rowStations.put(position, station);

                        if (station.has("imageurl") && !station.optString("imageurl").equals("")) {
                            // The resize uses the thumbnail's measured height and width at the
                            // moment the response arrives.
                            Picasso.with(context).load(station.optString("imageurl")).placeholder(R.drawable.note).transform(new ResizeKeepRatioTransformation(holder.thumbnailImage.getMeasuredHeight(), holder.thumbnailImage.getMeasuredWidth(), 30.0)).into(holder.thumbnailImage);
                        } else {
                            holder.thumbnailImage.setImageResource(R.drawable.note);
                        }

                        // Formatted before the bitrate conversion below, so the metadata shows the
                        // bitrate text as received.
                        holder.stationMetadata.setText(formatMetadata(station));

                        String bitrate = station.optString("bitrate");
                        bitrate = bitrate.replaceAll("[\\D]",""); // Remove all non-digit chars
                        // Keeps only digits and stores them as an Integer, e.g. "128 kbps" becomes
                        // 128; with no digits the value is left unchanged.
                        if (!TextUtils.isEmpty(bitrate)) station.put("bitrate", Integer.valueOf(bitrate));

                        holder.playButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Passes the parsed detail object together with the listener field
                                // as it is at click time.
                                RadioTimeAPI.getInstance(getContext()).getStationStreamingURLAndPlay(station, radioStationListener, adapter);
                            }
                        });
                        holder.addFavButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                RadioTimeAPI.getInstance(getContext()).getStationStreamingURLAndAddFavorite(station, addFavoriteListener, adapter);
                            }
                        });

                        // Reached only when parsing and storing succeeded; any exception above
                        // leaves both buttons disabled.
                        holder.addFavButton.setEnabled(true);
                        holder.playButton.setEnabled(true);

                    } catch (XmlPullParserException e) {
                        Log.e("JSONAdapterRadioTime",e.getMessage());
                    } catch (IOException e) {
                        Log.e("JSONAdapterRadioTime",e.getMessage());
                    } catch (JSONException e) {
                        Log.e("JSONAdapterRadioTime",e.getMessage());
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, String response, Throwable e) {
                    // A failed request is only logged; the row keeps the note image and disabled
                    // buttons.
                    Log.e("JSONAdapterRadioTime",statusCode + " " + e.getMessage());
                }
            });

        }

        return convertView;
    }

    /**
     * Gives the ListView an explicit height of its measured rows plus dividers so it fits inside
     * the ScrollView; it measures through the list's adapter, so every row is built again by
     * getView.
     */
    public void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null)
            return;

        // Rows are measured at most as wide as the list, so text wraps as it will when shown.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
        int totalHeight = 0;
        View view = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // Each row is measured with the list's width as an upper bound and unlimited height,
            // and the heights are summed.
            view = listAdapter.getView(i, view, listView);
            view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        Log.d("JSONAdapterRadioTime","totalHeight: " + totalHeight);
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // e.g. 3 rows of 120 px with a 2 px divider give 360 + 2 × 2 = 364 px.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        // With no rows the divider term is negative (0 + 2 × -1 = -2), so it is raised to 0.
        if (params.height < 0) params.height = 0;
        Log.d("JSONAdapterRadioTime","params.height: " + params.height);
        listView.setLayoutParams(params);
        listView.invalidate();

    }

    /**
     * Adds genre, encoding, bitrate and language in that order, skipping any absent or empty one,
     * joined with a spaced bullet; encoding is upper-cased, e.g. "mp3" becomes "MP3".
     */
    private String formatMetadata(JSONObject station) {
        StringJoiner joiner = new StringJoiner(" \u2022 ");
        // Add genre to metadata string
        if (station.has("genre") && !station.optString("genre").equals("")) joiner.add(station.optString("genre"));
        // Add compression format to metadata string
        if (station.has("encoding") && !station.optString("encoding").equals("")) joiner.add(station.optString("encoding").toUpperCase());
        // Add bitrate to metadata string
        if (station.has("bitrate") && !station.optString("bitrate").equals("")) joiner.add(station.optString("bitrate"));
        // Add language to metadata string
        if (station.has("language") && !station.optString("language").equals("")) joiner.add(station.optString("language"));
        return joiner.toString();
    }

    /**
     * Holds a row's views and is attached with setTag; the detail callback captures it and fills
     * the views in later.
     */
    public static class ViewHolder {
        public TextView stationName;
        public TextView stationCurrent;
        public TextView stationMetadata;
        public Button addFavButton;
        public Button playButton;
        public ImageView thumbnailImage;
        /**
         * Set before the detail request is sent so the same holder does not start a second one.
         */
        public boolean detailsRequested = false;
    }
}
