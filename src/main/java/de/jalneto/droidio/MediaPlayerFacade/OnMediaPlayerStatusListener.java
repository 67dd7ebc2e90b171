/*
 * Receives a player's start and stop events, and each failure with its cause.
 */
package de.jalneto.droidio.MediaPlayerFacade;

public interface OnMediaPlayerStatusListener {
    void onPlayerStopped();

    void onPlayerStarted();

    void onPlayerException(Throwable t);
}
