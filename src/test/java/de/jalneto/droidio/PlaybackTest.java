/*
 * Runs MainActivity and foreGroundService end to end against the server rule, with a registered
 * MPEG decoder whose output is silence so that ExoPlayer can reach the ready state without a real
 * device. startWith() saves a station as the "currentStation" preference and then launches the
 * activity, and the tests press the play button and poll the player's state through reflection
 * into the service. Between them they cover the notification and its actions, the wake and Wi-Fi
 * locks, the chronometer, how stream metadata is displayed and saved, the error toasts and
 * timeouts, and how playback ends when the screen goes away or the exit action is used.
 */
package de.jalneto.droidio;

import static de.jalneto.droidio.AppTestSupport.idle;
import static de.jalneto.droidio.AppTestSupport.launch;
import static de.jalneto.droidio.AppTestSupport.preferences;
import static de.jalneto.droidio.AppTestSupport.tabCurrent;
import static de.jalneto.droidio.AppTestSupport.service;
import static de.jalneto.droidio.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.widget.Chronometer;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.gson.Gson;

import de.jalneto.droidio.MetadataManager.AudiostreamMetadataManager;

import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.Socket;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Id under which the service's playback notification is looked up in the NotificationManager.
     */
    private static final int NOTIFICATION_ID = 8087;
    @Rule
    public final AppTestSupport.StandInServer server = new AppTestSupport.StandInServer();
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The device's part: an MPEG audio decoder, here one that turns each frame into silence.
        MediaCodecUtil.clearDecoderInfoCache();
        // The decoder cache is cleared before the codec is added, so ExoPlayer queries the codec
        // list again and finds this decoder; tearDown clears it again so it does not outlive the
        // test.
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_MPEG);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.mp3.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).build())
                .build());
        // Input and output buffer sizes for the shadow codec; the lambda consumes every input byte
        // and fills the whole output buffer with zeros.
        ShadowMediaCodec.addDecoder("test.mp3.decoder", new ShadowMediaCodec.CodecConfig(8192, 4608, (in, out) -> {
            // Marks the whole input as consumed, so the same frame is not handed back to the
            // decoder again.
            in.position(in.limit());
            out.put(new byte[out.remaining()]);
        }));
    }

    @After
    public void tearDown() {
        MediaCodecUtil.clearDecoderInfoCache();
    }

    private void startWith(String path) throws Exception {
        // A path starting with "/" is resolved against the server's base URL; anything else is
        // used as it stands, so "no address" stays an address that is not a URL.
        RadioStation station = new RadioStation(path.startsWith("/") ? server.getBaseUrl() + path : path);
        station.setName("Test station");
        // commit() writes synchronously, so the activity launched next reads this station.
        preferences().edit().putString("currentStation", new Gson().toJson(station)).commit();
        activity = launch(server.getBaseUrl());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * getDeclaredField on the runtime class finds only fields that class itself declares, not
     * inherited ones.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Reads the service's "player" field, then that object's own "player" field, giving the
     * SimpleExoPlayer's state; -1 stands for no service, no player, or a failed lookup.
     */
    private static int playerState() {
        try {
            SimpleExoPlayer player = (SimpleExoPlayer) field(field(service(), "player"), "player");
            return player == null ? -1 : player.getPlaybackState();
        } catch (Exception e) {
            return -1;
        }
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private void playAndWaitForPlayer() throws InterruptedException {
        activity.findViewById(R.id.play_button).performClick();
        // Ready also requires the latest dialog to be dismissed, so the connecting dialog is gone
        // before the test goes on.
        waitFor("the player ready", () -> service() != null && playerState() == Player.STATE_READY
                && !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void playsThroughProxyAndStops() throws Exception {
        startWith("/stream/1");
        playAndWaitForPlayer();

        foreGroundService service = service();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // While playing, the notification has two actions: stop first, exit second.
        assertEquals(2, notification.actions.length);
        assertEquals("de.jalneto.droidio.intent.stop", shadowOf(notification.actions[0].actionIntent).getSavedIntent().getAction());
        assertEquals("de.jalneto.droidio.intent.exit", shadowOf(notification.actions[1].actionIntent).getSavedIntent().getAction());
        String proxyUrl = (String) field(field(service, "player"), "dataSource");
        assertTrue(proxyUrl.startsWith("http://127.0.0.1:"));
        // The proxy serves its one player and no longer listens.
        try (Socket again = new Socket("127.0.0.1", new URL(proxyUrl).getPort())) {
            fail("the proxy still accepts connections");
        } catch (ConnectException expected) {
            // closed
        }
        assertTrue(service.wakeLock.isHeld());
        idle(2000);
        // The elapsed time counts from playback_started.
        Chronometer chronometer = (Chronometer) activity.findViewById(R.id.chronometer);
        // The chronometer's base was set when playback started and 2000 ms were then idled, so the
        // elapsed time must lie between 2000 and 2500 ms.
        long elapsed = SystemClock.elapsedRealtime() - chronometer.getBase();
        assertTrue(elapsed >= 2000 && elapsed < 2500);

        // Recorded before the second click, which stops playback; the chronometer's base must then
        // be reset to this moment or later.
        long stoppedAt = SystemClock.elapsedRealtime();
        activity.findViewById(R.id.play_button).performClick();
        idle(100);
        assertFalse(tabCurrent().isPlaying());
        assertFalse(AudiostreamMetadataManager.getInstance().isRunning());
        assertFalse(service.wakeLock.isHeld());
        assertFalse(service.wifiLock.isHeld());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(notifications().getNotification(NOTIFICATION_ID));
        assertTrue(chronometer.getBase() >= stoppedAt);
    }

    @Test
    public void streamMetadataUpdatesDisplayNotificationAndSavedStation() throws Exception {
        startWith("/stream/1");
        activity.findViewById(R.id.play_button).performClick();
        waitFor("the stream title", () -> text(R.id.current_title).equals("Queen - Bohemian Rhapsody"));

        assertEquals("Radio Rocksteady", text(R.id.radio_station));
        assertEquals("Rock", text(R.id.current_genre));
        // The metadata line joins encoding, bitrate in kbps and sample rate with a bullet
        // (U+2022).
        assertEquals("MP3 \u2022 128 kbps \u2022 44100 Hz", text(R.id.current_metadata));
        assertEquals("Queen - Bohemian Rhapsody",
                notifications().getNotification(NOTIFICATION_ID).extras.getString(Notification.EXTRA_TEXT));
        // The station saved in preferences has taken on the stream's name and channel count, while
        // its current-title field is stored empty.
        RadioStation saved = new Gson().fromJson(preferences().getString("currentStation", ""), RadioStation.class);
        assertEquals("Radio Rocksteady", saved.getName());
        assertEquals(2, saved.getChannels());
        assertEquals("", saved.getCurrent());
    }

    @Test
    public void failuresStopPlayback() throws Exception {
        startWith("/error");
        activity.findViewById(R.id.play_button).performClick();
        // An unreachable station and an address that is no URL both end in the connect toast and
        // leave the tab not playing.
        waitFor("the error toast", () -> ShadowToast.showedToast("Unable to connect to the station."));
        idle(100);
        assertFalse(tabCurrent().isPlaying());

        // An address that is no URL fails at once, like an unreachable station.
        ShadowToast.reset();
        startWith("no address");
        activity.findViewById(R.id.play_button).performClick();
        waitFor("the error toast", () -> ShadowToast.showedToast("Unable to connect to the station."));
        idle(100);
        assertFalse(tabCurrent().isPlaying());

        // This path gets as far as the player, so the failure shows the playback toast instead.
        startWith("/playlist.php?q=");
        activity.findViewById(R.id.play_button).performClick();
        waitFor("the player error toast", () -> ShadowToast.showedToast("Unable to play the stream."));
        idle(100);
        assertFalse(tabCurrent().isPlaying());

        // A stalled station still counts as playing at first; only after the configured connect
        // timeout does the timeout toast appear and playback stop.
        startWith("/stall");
        activity.findViewById(R.id.play_button).performClick();
        idle(100);
        assertTrue(tabCurrent().isPlaying());
        idle(activity.getResources().getInteger(R.integer.timeoutConnect));
        assertTrue(ShadowToast.showedToast("The connection timed out."));
        assertFalse(tabCurrent().isPlaying());

        // Leaving the screen while connecting ends the connect with it.
        activity.findViewById(R.id.play_button).performClick();
        idle(100);
        Dialog connecting = ShadowDialog.getLatestDialog();
        assertTrue(connecting.isShowing());
        // Destroys the activity while its connecting dialog shows; after a further connect timeout
        // the dialog must be closed.
        AppTestSupport.activityController.pause().stop().destroy();
        idle(activity.getResources().getInteger(R.integer.timeoutConnect));
        assertFalse(connecting.isShowing());

        // A stream that never gets past buffering: the player is released at the buffer timeout.
        startWith("/silent");
        activity.findViewById(R.id.play_button).performClick();
        waitFor("the player buffering", () -> playerState() == Player.STATE_BUFFERING);
        idle(activity.getResources().getInteger(R.integer.timeoutBuffer));
        // After the buffer timeout the player is back in STATE_IDLE, that is, it has been
        // released.
        assertEquals(Player.STATE_IDLE, playerState());
    }

    /**
     * Starts the service with the given action, adding the station as JSON only when one is given,
     * then idles so the command is handled before the caller goes on.
     */
    private static void sendToService(String action, RadioStation station) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), foreGroundService.class).setAction(action);
        RuntimeEnvironment.getApplication().startService(station == null ? intent : intent.putExtra("station", new Gson().toJson(station)));
        idle(100);
    }

    @Test
    public void serviceKeepsNoLockOrPlaybackBeyondItsUse() throws Exception {
        startWith("/stall");
        // A play intent without a station leaves no service behind, even though a station is saved
        // in the preferences.
        sendToService("de.jalneto.droidio.playforeground", null);
        assertNull(service());

        RadioStation stalled = new RadioStation(server.getBaseUrl() + "/stall");
        // Sending play twice with the same station and then stop must leave neither lock held, so
        // the repeated play must not leave a lock behind.
        sendToService("de.jalneto.droidio.playforeground", stalled);
        foreGroundService service = service();
        sendToService("de.jalneto.droidio.playforeground", stalled);
        sendToService("de.jalneto.droidio.stopforeground", stalled);
        assertFalse(service.wakeLock.isHeld());
        assertFalse(service.wifiLock.isHeld());

        // The screen goes away while playing: the service exits and playback ends with it.
        startWith("/stream/1");
        playAndWaitForPlayer();
        service = service();
        // The player is captured before the activity goes away, so its state can still be checked
        // after the service has stopped.
        Object player = field(field(service, "player"), "player");
        AppTestSupport.activityController.pause().stop().destroy();
        idle(100);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(AudiostreamMetadataManager.getInstance().isRunning());
        assertFalse(service.wakeLock.isHeld());
        assertEquals(Player.STATE_IDLE, ((SimpleExoPlayer) player).getPlaybackState());
    }

    @Test
    public void notificationActionsStopPlayAndExit() throws Exception {
        startWith("/stream/1");
        playAndWaitForPlayer();
        foreGroundService service = service();
        // With the activity paused, playback is driven only by the notification's pending intents.
        AppTestSupport.activityController.pause();
        idle(100);

        // Action 0 is stop while playing; once stopped, the same slot is replaced by a start
        // action and exit stays second.
        shadowOf(service).getLastForegroundNotification().actions[0].actionIntent.send();
        idle(100);
        assertFalse(tabCurrent().isPlaying());
        Notification stopped = notifications().getNotification(NOTIFICATION_ID);
        assertEquals("de.jalneto.droidio.intent.start", shadowOf(stopped.actions[0].actionIntent).getSavedIntent().getAction());
        assertEquals("de.jalneto.droidio.intent.exit", shadowOf(stopped.actions[1].actionIntent).getSavedIntent().getAction());

        stopped.actions[0].actionIntent.send();
        waitFor("the player ready again", () -> playerState() == Player.STATE_READY);
        assertTrue(tabCurrent().isPlaying());

        // The exit action stops playback and finishes the activity; once the activity is destroyed
        // the service stops itself and its notification is removed.
        shadowOf(service).getLastForegroundNotification().actions[1].actionIntent.send();
        idle(100);
        assertFalse(tabCurrent().isPlaying());
        assertTrue(activity.isFinishing());
        AppTestSupport.activityController.stop().destroy();
        idle(100);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(notifications().getNotification(NOTIFICATION_ID));
    }
}
