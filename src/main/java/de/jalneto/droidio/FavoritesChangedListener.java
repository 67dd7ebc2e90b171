/*
 * Called after the favourites change; MainActivity then prepares its menu again.
 */
package de.jalneto.droidio;

public interface FavoritesChangedListener {
    void favoritesChanged();
}
