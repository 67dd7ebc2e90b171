/*
 * Callback that is asked to play the given radio station.
 */
package de.jalneto.droidio;

public interface PlayRadioStationListener {
    void playRadioStation(RadioStation station);
}
