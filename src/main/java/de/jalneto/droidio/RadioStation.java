package de.jalneto.droidio;

import de.jalneto.util.StringJoiner;

/**
 * A radio station as the tabs show it and as it is stored (as JSON through Gson) in the
 * "preferences" file. String fields start empty, never null, so the service can compare them.
 */
public class RadioStation {
    private String name = "";
    private String url = "";
    private String genre = "";
    private String current = "";
    private String imageUrl = "";
    private String encoding = "";
    private String language = "";
    private int bitrate;
    private int samplerate;
    private int channels;

    /**
     * Used by Gson, so that the field defaults above apply to values missing in the JSON.
     */
    private RadioStation() {
    }

    public RadioStation(String url) {
        this.url = url;
    }

    /**
     * Encoding, bitrate, sample rate and language, joined as in the search results; empty or zero
     * values are left out.
     */
    public String getDisplayMetadata() {
        StringJoiner joiner = new StringJoiner(" \u2022 ");
        if (!getEncoding().isEmpty()) joiner.add(getEncoding().toUpperCase());
        if (bitrate > 0) joiner.add(bitrate + " kbps");
        if (samplerate > 0) joiner.add(samplerate + " Hz");
        if (!getLanguage().isEmpty()) joiner.add(getLanguage());
        return joiner.toString();
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getGenre() { return genre; }
    public void setGenre(String genre) { this.genre = genre; }
    public String getCurrent() { return current; }
    public void setCurrent(String current) { this.current = current; }
    public String getImageUrl() { return imageUrl; }
    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
    public String getEncoding() { return encoding; }
    public void setEncoding(String encoding) { this.encoding = encoding; }
    public String getLanguage() { return language; }
    public void setLanguage(String language) { this.language = language; }
    public int getBitrate() { return bitrate; }
    public void setBitrate(int bitrate) { this.bitrate = bitrate; }
    public int getSamplerate() { return samplerate; }
    public void setSamplerate(int samplerate) { this.samplerate = samplerate; }
    public int getChannels() { return channels; }
    public void setChannels(int channels) { this.channels = channels; }
}
