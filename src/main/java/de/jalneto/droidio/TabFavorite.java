/*
 * Shows the user's favorite radio stations in a drag-sortable list and stores them as one JSON
 * array in SharedPreferences under "favoriteStations". onCreate loads the one favorites list, and
 * onCreateView wraps that same list in a FavoriteAdapter, so changes made through either are seen
 * by both. Rows can be reordered, removed after a confirmation dialog, or played, and addCurrent
 * adds the stored current station. Each change to the list ends in persistFavorites, which
 * rewrites the whole JSON and notifies the FavoritesChangedListener. persistFavorites writes
 * through the preferences field that loadFavorites or addCurrent sets, so one of them must run
 * before it.
 */
package de.jalneto.droidio;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.squareup.picasso.Picasso;

import de.jalneto.util.ResizeKeepRatioTransformation;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class TabFavorite extends Fragment implements AddFavoriteListener {

    private final String TAG = "TabFavorite";
    private PlayRadioStationListener radioStationListener;
    private SharedPreferences preferences;
    private DragSortListView listView;
    /**
     * Told after every write of the favorites and again at the end of addCurrent, so adding a new
     * current station notifies it twice.
     */
    private FavoritesChangedListener favoritesChangedListener;

    private FavoriteAdapter adapter;
    /**
     * The adapter is built on this same list object, so adapter.remove and insert change it
     * directly, and persistFavorites then serializes the result.
     */
    private ArrayList<RadioStation> favorites = new ArrayList<>();
    private View rootView;
    /**
     * Gives Gson the full generic type, so each element is built as a RadioStation rather than as
     * a generic map.
     */
    private Type favoritesType = new TypeToken<ArrayList<RadioStation>>(){}.getType();


    public TabFavorite() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");

        // Loading here fills favorites and sets preferences before onCreateView builds the adapter
        // on that list.
        loadFavorites();


    }

    /**
     * A missing or empty stored value falls back to the JSON in R.string.default_favorites. Each
     * call refills the one favorites list, which the adapter built in onCreateView shows.
     */
    public void loadFavorites() {
        Gson gson = new Gson();
        // This also sets the preferences field that persistFavorites writes to. It needs an
        // attached activity.
        preferences = getActivity().getSharedPreferences("preferences", Context.MODE_PRIVATE);
        String jsonFavorites = preferences.getString("favoriteStations", "");
        favorites.clear();
        // Only a stored non-empty string is parsed; a missing key comes back as the "" default and
        // takes the else branch.
        if(jsonFavorites != null && !jsonFavorites.equals("")) {
            favorites.addAll(gson.<List<RadioStation>>fromJson(jsonFavorites, favoritesType));
        }
        else {
            favorites.addAll(gson.<List<RadioStation>>fromJson(getContext().getResources().getString(R.string.default_favorites), favoritesType));
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        rootView = inflater.inflate(R.layout.tab_favorite, container, false);

        listView = (DragSortListView) rootView.findViewById(android.R.id.list);


        // Passing favorites rather than a copy is what keeps the adapter and persistFavorites
        // working on the same data.
        adapter = new FavoriteAdapter(getContext(), R.layout.favorite_station, favorites);

        // Forwards a listener that may have been set before this view existed.
        adapter.setRadioStationListener(radioStationListener);

        listView.setAdapter(adapter);

        // Drags start from the R.id.dndhandler view of a row, and R.id.click_remove is the id the
        // controller treats as its remove view.
        DragSortController dragSortController = new DragSortController(listView, R.id.dndhandler, 0, 0, R.id.click_remove);
        dragSortController.setRemoveEnabled(true);
        dragSortController.setSortEnabled(true);
        dragSortController.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.dragFavoriteBackground));
        listView.setFloatViewManager(dragSortController);
        // The controller must also receive the list's touches, or it cannot detect when a drag
        // starts.
        listView.setOnTouchListener(dragSortController);

        listView.setDropListener(new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                // Dropping a row back in its own place changes nothing and skips the write.
                if(from != to) {
                    // Remove then insert moves the item: from 0 to 2 in [A, B, C] gives [B, C] and
                    // then [B, C, A].
                    RadioStation item = (RadioStation) adapter.getItem(from);
                    adapter.remove(item);
                    adapter.insert(item, to);
                    // Moves the checked state along with the row, so it stays with the same
                    // station.
                    listView.moveCheckState(from, to);
                    persistFavorites();
                }
            }
        });


        return rootView;
    }


    /**
     * add current radio station which is saved in preferences as json to favorites
     *
     */
    public void addCurrent() {
        Gson gson = new Gson();
        Activity activity = getActivity();

        // With no activity attached, nothing is added and no listener is told.
        if(activity != null) {
            preferences = activity.getSharedPreferences("preferences", Context.MODE_PRIVATE);

            // Until a station has been stored, the current tab shows the default station.
            String serialized = preferences.getString("currentStation", "");
            RadioStation station = gson.fromJson(serialized.equals("") ? getString(R.string.default_station) : serialized, RadioStation.class);

            this.addFavoriteStation(station);

            // This runs whether or not the station was new, so a duplicate also notifies the
            // listener.
            if (this.favoritesChangedListener != null) {
                this.favoritesChangedListener.favoritesChanged();
            }
        }
    }

    @Override
    public void addFavoriteStation(RadioStation station) {
        // Duplicates are detected by URL; the list is left as it is and only a toast is shown.
        if (this.isStationFavorite(station)){
            Toast.makeText(getActivity(), R.string.station_already_favorite, Toast.LENGTH_SHORT).show();
        }
        else {
            favorites.add(station);
            // adapter is only created in onCreateView, so this call needs the view to exist.
            adapter.notifyDataSetChanged();
            persistFavorites();
            Toast.makeText(getActivity(), R.string.station_added_favorite, Toast.LENGTH_SHORT).show();
        }
    }

    public boolean isStationFavorite(RadioStation radioStation) {
        boolean stationFound = false;
        for (RadioStation favorite : favorites) {
            if(favorite != null && favorite.getUrl() != null && radioStation != null && radioStation.getUrl() != null && favorite.getUrl().equalsIgnoreCase(radioStation.getUrl())) {
                stationFound = true;
                break;
            }
        }
        return stationFound;
    }

    public void setFavoritesChangedListener(FavoritesChangedListener listener) {
        this.favoritesChangedListener = listener;
    }

    /**
     * The whole list is written each time; apply() stores the value in memory at once and writes
     * it to disk in the background.
     */
    private void persistFavorites() {
        Log.d(TAG, "persistFavorites()");
        SharedPreferences.Editor editor = preferences.edit();
        Gson gson = new Gson();
        String jsonFavorites = gson.toJson(this.favorites, favoritesType);
        editor.putString("favoriteStations", jsonFavorites);
        Log.d(TAG, "favoriteStations: " + jsonFavorites);
        editor.apply();
        if (favoritesChangedListener != null) {
            favoritesChangedListener.favoritesChanged();
        }
    }

    public void setRadioStationListener(PlayRadioStationListener radioStationListener) {

        this.radioStationListener = radioStationListener;
        if(adapter != null) {
            adapter.setRadioStationListener(this.radioStationListener);
        }
    }

    /**
     * Holds the row's subviews, kept as the row's tag so a recycled row skips findViewById.
     */
    static class ViewHolder {
        public TextView nameView;
        public TextView genreView;
        public TextView metadataView;
        public Button playButton;
        public Button removeButton;
        public ImageView thumbnailView;

        private ViewHolder() {
        }
    }

    /**
     * A raw ArrayAdapter, so getItem returns Object and each use needs a cast to RadioStation.
     */
    class FavoriteAdapter extends ArrayAdapter {

        private int resourceId;
        private LayoutInflater inflater;
        private PlayRadioStationListener radioStationListener;

        public FavoriteAdapter(Context context, int resourceId, List<RadioStation> favorites) {
            super(context, resourceId, favorites);
            this.resourceId = resourceId;
            this.inflater = LayoutInflater.from(context);
        }

        public void setRadioStationListener(PlayRadioStationListener radioStationListener) {

            this.radioStationListener = radioStationListener;
        }

        @Override
        public boolean areAllItemsEnabled()
        {
            // Every row is disabled, so taps on a row do nothing as a list click; only its buttons
            // and drag handle react.
            return false;
        }

        @Override
        public boolean isEnabled(int position)
        {
            return false;
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A null item makes loadFavorites refill the shared list from storage and retry; if
            // the item is still null, a blank station is bound so the row still shows.
            RadioStation station = (RadioStation) this.getItem(position);
            if(station == null) {
                loadFavorites();
                this.notifyDataSetChanged();
                station = (RadioStation) this.getItem(position);
                if(station == null) {
                    station = new RadioStation("");
                    station.setName("");
                    station.setGenre("");
                }
            }

            final RadioStation radioStation = station;

            ViewHolder holder;

            if(convertView == null) {
                convertView = inflater.inflate(resourceId, null);
                holder = new ViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.result_station_name);
                holder.genreView = (TextView) convertView.findViewById(R.id.result_station_genre);
                holder.metadataView = (TextView) convertView.findViewById(R.id.result_station_metadata);
                holder.playButton = (Button) convertView.findViewById(R.id.results_button_play);
                holder.removeButton = (Button) convertView.findViewById(R.id.click_remove);
                holder.thumbnailView = (ImageView) convertView.findViewById(R.id.img_thumbnail);

                //set the view holder as a tag to the view that can be easily retrieved later
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }



            // With no image URL, the row shows the note icon instead of loading a picture.
            if (!TextUtils.isEmpty(radioStation.getImageUrl())) {
                Picasso.with(getContext())
                        .load(radioStation.getImageUrl())
                        .placeholder(R.drawable.note)
                        .transform(new ResizeKeepRatioTransformation(holder.thumbnailView.getMeasuredHeight(), holder.thumbnailView.getMeasuredWidth(), 30.0))
                        .into(holder.thumbnailView);
            }
            else {
                // A load still pending for the row's previous station must not replace the icon.
                Picasso.with(getContext()).cancelRequest(holder.thumbnailView);
                holder.thumbnailView.setImageResource(R.drawable.note);
            }

            holder.nameView.setText(radioStation.getName());
            holder.genreView.setText(radioStation.getGenre());
            holder.metadataView.setText(radioStation.getDisplayMetadata());

            // Both click listeners are set again on every bind, so a recycled row acts on the
            // station and position it currently shows.
            holder.removeButton.setOnClickListener(new Button.OnClickListener() {

                public void onClick(final View view) {
                    new AlertDialog.Builder(TabFavorite.this.getActivity())
                            .setTitle(R.string.please_confirm)
                            .setMessage(getString(R.string.please_confirm_remove) + radioStation.getName() + getString(R.string.please_confirm_from_favorites))
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(R.string.please_confirm_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Removes by the index the row had when it was last bound,
                                    // then redraws and saves the shorter list.
                                    favorites.remove(position);
                                    notifyDataSetChanged();
                                    persistFavorites();
                                    Toast.makeText(TabFavorite.this.getActivity(), R.string.station_removed_favorite,  Toast.LENGTH_SHORT).show();
                                };
                            })
                            .setNegativeButton(R.string.please_confirm_cancel, null)
                            .show();

                }
            });

            holder.playButton.setOnClickListener(new Button.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Nothing happens on play until a listener has been passed in.
                    if (radioStationListener != null) {
                        radioStationListener.playRadioStation(radioStation);
                    }
                }
            });

            return convertView;
        }
    }
}
