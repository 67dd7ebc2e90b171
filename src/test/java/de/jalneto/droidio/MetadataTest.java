/*
 * Exercises the AudiostreamMetadataManager singleton against the server rule and against a
 * hand-written socket server, collecting every MetadataAttribute its listener reports into a list
 * the test thread reads. retrieve() clears that list, points the singleton at a server path,
 * starts it and blocks until a given stream title arrives; value() then reads what was reported
 * for a key. Because the manager is a singleton shared by all tests, each start is preceded by
 * clearing the list. Two tests drive foreGroundService through its play intent instead, one to
 * stop its proxy while it waits and one to check how header attributes become broadcast station
 * data.
 */
package de.jalneto.droidio;

import static de.jalneto.droidio.AppTestSupport.idle;
import static de.jalneto.droidio.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.gson.Gson;

import de.jalneto.droidio.MetadataManager.AudiostreamMetadataManager;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class MetadataTest {

    @Rule
    public final AppTestSupport.StandInServer server = new AppTestSupport.StandInServer();
    /**
     * A copy-on-write list, because the listener adds from the retriever's thread while value()
     * iterates on the test thread; iteration works on a snapshot and cannot throw
     * ConcurrentModificationException.
     */
    private final List<MetadataAttribute> received = new CopyOnWriteArrayList<>();

    /**
     * Returns the value of the last attribute whose key matches regardless of case, so a later
     * report wins: titles 'A' then 'B' give "B". Returns null when no attribute has the key.
     */
    private String value(String key) {
        String value = null;
        for (MetadataAttribute attribute : received) {
            if (attribute.getKey().equalsIgnoreCase(key)) {
                value = attribute.getValue();
            }
        }
        return value;
    }

    private void retrieve(String path, String title) throws InterruptedException {
        // Cleared first so that a title left over from an earlier retrieval cannot satisfy the
        // wait below.
        received.clear();
        AudiostreamMetadataManager.getInstance().setUri(server.getBaseUrl() + path)
                .setOnNewMetadataListener(received::add).start();
        waitFor("the stream title", () -> title.equals(value("StreamTitle")));
    }

    @Test
    public void retrieverReportsHeadersAndTitlesUntilStopped() throws Exception {
        retrieve("/stream/4", "Guns N' Roses - Sweet Child o' Mine");
        assertEquals("Rock Classics", value("icy-name"));
        assertEquals("audio/mpeg", value("content-type"));
        assertEquals("bitrate=128;samplerate=44100;channels=2", value("ice-audio-info"));
        // The empty StreamUrl='' is not reported.
        assertNull(value("StreamUrl"));

        AudiostreamMetadataManager.getInstance().stop();
        assertFalse(AudiostreamMetadataManager.getInstance().isRunning());
        // The sleep and idle let reports already in flight at stop() arrive before the baseline is
        // counted, so only reports made after that point can change the count.
        Thread.sleep(300);
        idle(10);
        int count = received.size();
        // A further 1.5 seconds with an unchanged count shows that the retriever reports nothing
        // once stopped.
        Thread.sleep(1500);
        idle(10);
        assertEquals(count, received.size());

        // stop() while the proxy waits for the last byte of an interval: the thread still ends.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            CountDownLatch stopped = new CountDownLatch(1);
            new Thread(() -> {
                try (Socket client = socket.accept()) {
                    // The audio is METAINT zero bytes, so each metadata block lands exactly at the
                    // interval boundary that the icy-metaint header announces.
                    byte[] audio = new byte[RadioServer.METAINT];
                    byte[] metadata = RadioServer.metadataBlock("StreamTitle='Held';");
                    OutputStream out = client.getOutputStream();
                    out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-metaint: " + audio.length + "\r\n\r\n").getBytes());
                    // A block holding a lone quote as its title is passed over.
                    out.write(audio);
                    out.write(RadioServer.metadataBlock("StreamTitle='"));
                    out.write(audio);
                    out.write(metadata);
                    // Sends all but the last byte of the third interval, so the retriever is left
                    // blocked on a read; the latch holds that byte back until stop() has been
                    // called.
                    out.write(audio, 1, audio.length - 1);
                    out.flush();
                    stopped.await();
                    out.write(audio, 0, 1);
                    out.write(metadata);
                    out.flush();
                    // Keeps the connection open, so the retriever cannot end merely because the
                    // server closed the socket.
                    Thread.sleep(10000);
                } catch (Exception e) {
                    // the test has ended
                }
            }).start();
            received.clear();
            AudiostreamMetadataManager.getInstance().setUri("http://127.0.0.1:" + socket.getLocalPort() + "/")
                    .setOnNewMetadataListener(received::add).start();
            // "Held" arrives only after the quote-only block, so seeing it also shows that block
            // was skipped rather than ending the retrieval.
            waitFor("the held stream's title", () -> "Held".equals(value("StreamTitle")));
            // The private field "thread" is read by reflection so the test can join the
            // retriever's thread; renaming that field breaks this test.
            Field field = AudiostreamMetadataManager.class.getDeclaredField("thread");
            field.setAccessible(true);
            Thread thread = (Thread) field.get(AudiostreamMetadataManager.getInstance());
            // Gives the retriever time to reach the blocking read on the missing byte before
            // stop() is called.
            Thread.sleep(500);
            AudiostreamMetadataManager.getInstance().stop();
            // The held byte is released only after stop(), so the retriever wakes with the stop
            // already requested and has to notice it.
            stopped.countDown();
            thread.join(5000);
            assertFalse("the retriever still streams after stop()", thread.isAlive());
        }
    }

    @Test
    public void proxyStopsWhileWaitingForItsPlayer() throws Exception {
        // The main looper does not run, so the service never starts a player for the proxy.
        Intent play = new Intent("de.jalneto.droidio.playforeground");
        // The station travels as JSON under the extra "station", the key the service reads it
        // from.
        play.putExtra("station", new Gson().toJson(new RadioStation(server.getBaseUrl() + "/stream/1")));
        Robolectric.buildService(foreGroundService.class, play).create().startCommand(0, 1);
        Field field = AudiostreamMetadataManager.class.getDeclaredField("thread");
        field.setAccessible(true);
        Thread thread = (Thread) field.get(AudiostreamMetadataManager.getInstance());
        // Gives the proxy thread time to start waiting for a player before it is stopped; the join
        // below allows it 7 seconds to end.
        Thread.sleep(1000);
        AudiostreamMetadataManager.getInstance().stop();
        thread.join(7000);
        assertFalse("the proxy still waits after stop()", thread.isAlive());
    }

    @Test
    public void followsPlaylistAndRedirect() throws Exception {
        // The /pls/ and /redirect/ paths both end in a title, which shows the retriever follows a
        // playlist and a redirect to reach the stream.
        retrieve("/pls/2", "Miles Davis - So What");
        assertEquals("Blue Note Lounge", value("icy-name"));
        retrieve("/redirect/3", "ABBA - Waterloo");
        assertEquals("Hit Parade", value("icy-name"));
    }

    @Test
    public void serviceMapsHeadersOntoStation() throws Exception {
        Intent play = new Intent("de.jalneto.droidio.playforeground");
        play.putExtra("station", new Gson().toJson(new RadioStation(server.getBaseUrl() + "/error")));
        foreGroundService service = Robolectric.buildService(foreGroundService.class, play).create().startCommand(0, 1).get();

        // Content-Type is matched in either case: "audio/aacp" maps to AAC and "audio/mpeg" to
        // MP3.
        assertEquals("AAC", broadcastAfter(service, "Content-Type", "audio/aacp").getEncoding());
        assertEquals("MP3", broadcastAfter(service, "content-type", "audio/mpeg").getEncoding());
        // An icy-br value of "128,128" leads to no station broadcast at all.
        assertNull(broadcastAfter(service, "icy-br", "128,128"));
        // Keys with an "ice-" prefix inside ice-audio-info are parsed as well: samplerate 48000,
        // bitrate 192, channels 1.
        RadioStation station = broadcastAfter(service, "ice-audio-info", "ice-samplerate=48000;ice-bitrate=192;channels=1");
        assertEquals(48000, station.getSamplerate());
        assertEquals(192, station.getBitrate());
        assertEquals(1, station.getChannels());
        // An ice-audio-info value holding only a bitrate produces no broadcast.
        assertNull(broadcastAfter(service, "ice-audio-info", "bitrate=192"));
    }

    /** The station that the service broadcasts after the attribute, or null if it sends none. */
    private RadioStation broadcastAfter(foreGroundService service, String key, String value) {
        // The list size taken before the call marks where new broadcasts begin, so only intents
        // sent while handling this attribute are searched; the first new_metadata intent has its
        // station JSON decoded.
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        int before = broadcasts.size();
        service.onNewMetadata(new MetadataAttribute(key, value));
        for (Intent intent : broadcasts.subList(before, broadcasts.size())) {
            if ("de.jalneto.droidio.new_metadata".equals(intent.getAction())) {
                return new Gson().fromJson(intent.getStringExtra("station"), RadioStation.class);
            }
        }
        return null;
    }
}
