package de.jalneto.droidio.MetadataManager;

/**
 * User agents sent to stream servers; toString() gives the header value.
 */
public enum UserAgent {
    VLC("VLC/2.2.4 LibVLC/2.2.4");

    private final String header;

    UserAgent(String header) {
        this.header = header;
    }

    @Override
    public String toString() {
        return header;
    }
}
