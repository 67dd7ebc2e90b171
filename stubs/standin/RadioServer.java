/*
 * Stand-in for the outside servers the app talks to, which can't be reached from this machine:
 * the station directory that UberStationsAPI asks (playlist.php, darstations.php,
 * uberstationurl.php) and the radio stations' own stream servers. It serves a small station list
 * of its own on 127.0.0.1, with the JDK's HTTP server.
 *
 * Streams: /stream/<id> sends MPEG audio frames with the ICY headers and, when asked with
 * Icy-MetaData: 1, a StreamTitle block every METAINT bytes; /pls/<id> is a PLS playlist
 * (audio/x-scpls) and /redirect/<id> a 302, both pointing at /stream/<id>; /error answers 503;
 * /stall never answers; /silent answers as audio and then sends nothing.
 *
 * Start it alone with: java -cp target/classes standin.RadioServer [port]
 */
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Every path goes through one handler. It takes the station from the third path segment when the
 * path has one, or else from the station_id query value, and builds its links from the request's
 * Host header. The exchange is closed in a finally block, whether the branch returned or failed.
 * The stream loop writes until a write fails or the thread is interrupted. After the first BURST
 * bytes it sleeps as needed to hold the byte rate.
 */
public class RadioServer {

    /** Audio bytes between two metadata blocks. */
    public static final int METAINT = 8192;
    /** 128 kbps. */
    private static final int BYTES_PER_SECOND = 16000;
    /** Sent at once, so that a player fills its buffer without waiting. */
    private static final int BURST = 5 * BYTES_PER_SECOND;

    static final class Station {
        final int id;
        final String callsign, artist, title, genre, country, language, stream;

        Station(int id, String callsign, String artist, String title, String genre, String country, String language, String stream) {
            this.id = id;
            this.callsign = callsign;
            this.artist = artist;
            this.title = title;
            this.genre = genre;
            this.country = country;
            this.language = language;
            this.stream = stream;
        }
    }

    static final Station[] STATIONS = {
            new Station(1, "Radio Rocksteady", "Queen", "Bohemian Rhapsody", "Rock", "DE", "German", "stream"),
            new Station(2, "Blue Note Lounge", "Miles Davis", "So What", "Jazz", "US", "English", "pls"),
            new Station(3, "Hit Parade", "ABBA", "Waterloo", "Pop", "GB", "English", "redirect"),
            new Station(4, "Rock Classics", "Guns N' Roses", "Sweet Child o' Mine", "Rock", "GB", "English", "stream"),
    };

    private final HttpServer server;

    public RadioServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "RadioServer");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        RadioServer radioServer = new RadioServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Station directory and streams at " + radioServer.getBaseUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String[] parts = path.split("/");
            Station station = parts.length > 2 ? find(parts[2]) : find(query.get("station_id"));
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host");

            if (path.equals("/playlist.php")) {
                send(exchange, 200, "application/json", search(query.getOrDefault("q", "")));
            } else if (path.equals("/darstations.php")) {
                send(exchange, 200, "text/xml", details(station));
            } else if (path.equals("/uberstationurl.php")) {
                String result = station == null ? "" : "{\"url\":\"" + base + "/" + station.stream + "/" + station.id + "\"}";
                send(exchange, 200, "application/json", "{\"result\":[" + result + "]}");
            } else if (path.startsWith("/stream/") && station != null) {
                stream(exchange, station);
            } else if (path.startsWith("/pls/") && station != null) {
                send(exchange, 200, "audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1=" + base + "/stream/" + station.id
                        + "\nTitle1=" + station.callsign + "\nLength1=-1\nVersion=2\n");
            } else if (path.startsWith("/redirect/") && station != null) {
                exchange.getResponseHeaders().set("Location", base + "/stream/" + station.id);
                exchange.sendResponseHeaders(302, -1);
            } else if (path.equals("/stall")) {
                Thread.sleep(60000);
            } else if (path.equals("/silent")) {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().flush();
                Thread.sleep(60000);
            } else if (path.equals("/error")) {
                exchange.sendResponseHeaders(503, -1);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (IOException | InterruptedException e) {
            // the client went away
        } finally {
            exchange.close();
        }
    }

    private static Station find(String id) {
        for (Station station : STATIONS) {
            if (String.valueOf(station.id).equals(id)) {
                return station;
            }
        }
        return null;
    }

    /**
     * Answers a query of "@field value" parts (callsign, artist and title match a part of the
     * field, "*" being a wildcard; genre and country match whole); every part must match. A query
     * without parts finds nothing.
     */
    static String search(String q) {
        String[] parts = q.split("@");
        StringBuilder result = new StringBuilder();
        for (Station station : STATIONS) {
            boolean matches = false;
            for (String part : parts) {
                String[] fieldValue = part.trim().split(" ", 2);
                if (fieldValue[0].isEmpty()) {
                    continue;
                }
                String value = fieldValue.length > 1 ? fieldValue[1].replace("*", "").trim().toLowerCase(Locale.ROOT) : "";
                String field;
                switch (fieldValue[0]) {
                    case "callsign": field = station.callsign; break;
                    case "artist": field = station.artist; break;
                    case "title": field = station.title; break;
                    case "genre": field = station.genre; break;
                    case "country": field = station.country; break;
                    default: field = "";
                }
                field = field.toLowerCase(Locale.ROOT);
                matches = fieldValue[0].equals("genre") || fieldValue[0].equals("country") ? field.equals(value) : field.contains(value);
                if (!matches) {
                    break;
                }
            }
            if (matches) {
                result.append(result.length() == 0 ? "" : ",")
                        .append("{\"station_id\":").append(station.id)
                        .append(",\"callsign\":\"").append(json(station.callsign))
                        .append("\",\"artist\":\"").append(json(station.artist))
                        .append("\",\"title\":\"").append(json(station.title))
                        .append("\",\"genre\":\"").append(json(station.genre))
                        .append("\",\"country\":\"").append(station.country).append("\"}");
            }
        }
        return "{\"result\":[" + result + "]}";
    }

    private static String details(Station station) {
        if (station == null) {
            return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><stations></stations>";
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><stations><station>"
                + "<station_id>" + station.id + "</station_id>"
                + "<callsign>" + xml(station.callsign) + "</callsign>"
                + "<genre>Music, " + xml(station.genre) + "</genre>"
                + "<encoding>mp3</encoding>"
                + "<bitrate>128 kbps</bitrate>"
                + "<language>" + xml(station.language) + "</language>"
                + "<imageurl></imageurl>"
                + "</station></stations>";
    }

    private static void stream(HttpExchange exchange, Station station) throws IOException, InterruptedException {
        boolean icy = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
        Headers headers = exchange.getResponseHeaders();
        headers.set("Content-Type", "audio/mpeg");
        headers.set("icy-name", station.callsign);
        headers.set("icy-genre", station.genre);
        headers.set("icy-br", "128");
        headers.set("ice-audio-info", "bitrate=128;samplerate=44100;channels=2");
        if (icy) {
            headers.set("icy-metaint", String.valueOf(METAINT));
        }
        exchange.sendResponseHeaders(200, 0);

        // One MPEG-1 Layer III frame, 128 kbps, 44.1 kHz, joint stereo: a header and silence.
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        frame[3] = (byte) 0x44;
        byte[] metadata = metadataBlock("StreamTitle='" + station.artist + " - " + station.title + "';StreamUrl='';");

        OutputStream out = exchange.getResponseBody();
        long start = System.currentTimeMillis();
        long sent = 0;
        int framePosition = 0;
        int untilMetadata = METAINT;
        while (true) {
            int length = frame.length - framePosition;
            if (icy) {
                length = Math.min(length, untilMetadata);
            }
            out.write(frame, framePosition, length);
            framePosition = (framePosition + length) % frame.length;
            sent += length;
            untilMetadata -= length;
            if (icy && untilMetadata == 0) {
                out.write(metadata);
                untilMetadata = METAINT;
            }
            long ahead = (sent - BURST) * 1000 / BYTES_PER_SECOND - (System.currentTimeMillis() - start);
            if (ahead > 0) {
                out.flush();
                Thread.sleep(ahead);
            }
        }
    }

    /**
     * A length byte (in 16-byte units) and the text, padded with zeros.
     */
    public static byte[] metadataBlock(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        int units = (bytes.length + 15) / 16;
        byte[] block = new byte[1 + units * 16];
        block[0] = (byte) units;
        System.arraycopy(bytes, 0, block, 1, bytes.length);
        return block;
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1].replace("+", "%2B"), "UTF-8") : "");
            }
        }
        return query;
    }

    private static String json(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static String xml(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;");
    }
}
