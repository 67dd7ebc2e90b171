package de.jalneto.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * A BufferedReader that can read lines without waiting for more input.
 */
public class BufferedReaderEnhanced extends BufferedReader {

    public BufferedReaderEnhanced(Reader in) {
        super(in);
    }

    /**
     * Reads the next line from what has arrived already, without its line end. Returns null when
     * nothing is ready, so a client that sent its request and now waits never blocks the caller.
     */
    public String readLineNonBlocking() throws IOException {
        StringBuilder line = new StringBuilder();
        while (ready()) {
            int c = read();
            if (c < 0) {
                break;
            }
            if (c == '\n') {
                return line.toString();
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.length() > 0 ? line.toString() : null;
    }
}
