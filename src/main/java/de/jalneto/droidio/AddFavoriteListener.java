/*
 * Callback that receives a radio station to add to the favourites.
 */
package de.jalneto.droidio;

public interface AddFavoriteListener {
    void addFavoriteStation(RadioStation station);
}
