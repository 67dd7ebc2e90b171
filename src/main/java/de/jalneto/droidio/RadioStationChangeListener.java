/*
 * Told when a station is chosen and when playback stops.
 */
package de.jalneto.droidio;

public interface RadioStationChangeListener {
    void radioStationChanged(RadioStation station);

    void radioStationStopped();
}
