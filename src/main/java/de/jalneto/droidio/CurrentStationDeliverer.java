/*
 * Supplies the station currently chosen; MainActivity asks the Current tab through it.
 */
package de.jalneto.droidio;

public interface CurrentStationDeliverer {
    RadioStation getCurrentStation();
}
