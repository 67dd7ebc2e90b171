/*
 * Keeps the parts in the order they were added and joins them only in toString, so no delimiter
 * leads or trails. For example, adding "MP3" and "128 kbps" with " • " gives "MP3 • 128 kbps", and
 * with no parts the result is empty.
 */
package de.jalneto.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins the added parts with a delimiter.
 */
public class StringJoiner {
    private final String delimiter;
    private final List<String> parts = new ArrayList<>();

    public StringJoiner(String delimiter) {
        this.delimiter = delimiter;
    }

    public StringJoiner add(String part) {
        parts.add(part);
        return this;
    }

    @Override
    public String toString() {
        return TextUtils.join(delimiter, parts);
    }
}
