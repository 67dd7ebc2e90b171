package de.jalneto.droidio;

/**
 * One piece of stream metadata: a response header or an in-stream field such as StreamTitle.
 */
public class MetadataAttribute {
    private final String key;
    private final String value;

    public MetadataAttribute(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
