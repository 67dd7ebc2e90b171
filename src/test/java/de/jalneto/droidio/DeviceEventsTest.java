package de.jalneto.droidio;

import static de.jalneto.droidio.AppTestSupport.idle;
import static de.jalneto.droidio.AppTestSupport.launch;
import static de.jalneto.droidio.AppTestSupport.preferences;
import static de.jalneto.droidio.AppTestSupport.tabCurrent;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import com.google.gson.Gson;


import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class DeviceEventsTest {

    @Rule
    public final AppTestSupport.StandInServer server = new AppTestSupport.StandInServer();
    private MainActivity activity;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        preferences().edit().putString("currentStation", new Gson().toJson(new RadioStation(server.getBaseUrl() + "/stream/1"))).commit();
        activity = launch(server.getBaseUrl());
    }

    private void play() {
        activity.findViewById(R.id.play_button).performClick();
        // The click takes effect only after idle has run the main looper and delivered the
        // service's start intents.
        idle(100);
        assertTrue(tabCurrent().isPlaying());
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Receivers run only when the main looper is idled, so each broadcast is followed by idle.
        idle(100);
    }

    private Intent disconnected(int deviceClass) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        // The device's Bluetooth class decides whether its disconnect counts as audio: a laptop is
        // ignored, but a wearable headset stops playback.
        shadowOf(device).setBluetoothClass(new BluetoothClass(deviceClass));
        return new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device);
    }

    @Test
    public void headsetUnplugStopsPlayback() {
        play();
        // State 1 is a plug-in and must leave playback alone; state 0 is the unplug.
        broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertTrue(tabCurrent().isPlaying());
        broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertFalse(tabCurrent().isPlaying());
    }

    @Test
    public void audioBluetoothDisconnectStopsPlayback() {
        play();
        broadcast(disconnected(BluetoothClass.Device.COMPUTER_LAPTOP));
        assertTrue(tabCurrent().isPlaying());
        broadcast(disconnected(BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET));
        assertFalse(tabCurrent().isPlaying());
    }

    @Test
    public void callsMuteAndUnmuteMusic() {
        play();
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        TelephonyManager telephonyManager = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

        // Ringing mutes the music stream and idle unmutes it, and an answered call (off hook)
        // behaves the same way.
        shadowOf(telephonyManager).setCallState(TelephonyManager.CALL_STATE_RINGING);
        idle(100);
        assertTrue(audioManager.isStreamMute(AudioManager.STREAM_MUSIC));
        shadowOf(telephonyManager).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle(100);
        assertFalse(audioManager.isStreamMute(AudioManager.STREAM_MUSIC));
        shadowOf(telephonyManager).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        idle(100);
        assertTrue(audioManager.isStreamMute(AudioManager.STREAM_MUSIC));
        shadowOf(telephonyManager).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle(100);

        // An outgoing call mutes too, though here only the broadcast announces it, because the
        // call state is idle.
        broadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL));
        assertTrue(audioManager.isStreamMute(AudioManager.STREAM_MUSIC));
    }
}
