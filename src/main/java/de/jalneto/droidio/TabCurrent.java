/*
 * Shows the current radio station and toggles its playback, which runs in foreGroundService; every
 * command goes to the service as an action intent through startService. Results come back as
 * broadcasts on controlReceiver: playback_started ends the connecting dialog and timer,
 * playback_failed stops, and new_metadata replaces the station and persists it as JSON in
 * SharedPreferences. The same receiver and a phone-state listener stop or mute playback on
 * headset, Bluetooth and call events. The playing flag drives the play/stop toggle. The context
 * stored in onAttach must exist before onCreate uses it.
 */
package de.jalneto.droidio;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import de.jalneto.util.ResizeKeepRatioTransformation;

public class TabCurrent extends Fragment
        implements View.OnClickListener, View.OnTouchListener, CurrentStationDeliverer, PlayRadioStationListener {
    private TelephonyManager telephonyManager;
    private PhoneStateListener phoneStateListener;
    private Button playButton;
    private TextView stationNameView;
    private TextView titleView;
    private TextView metadataView;
    private TextView genreView;
    private ProgressDialog progressDialog;

    private final String logTag = "TabCurrent";

    /**
     * Set true at the start of startPlaying and set false only in stopPlaybackInternal, so it
     * decides whether a tap or intent starts or stops.
     */
    private Boolean playing = false;
    private RadioStation currentStation;
    private SharedPreferences preferences;
    private Gson gson;
    private ImageView logoView;
    /**
     * URL of the logo last requested, so updateDisplay skips reloading an unchanged logo; empty
     * means the note icon is showing.
     */
    private String lastImageUrl = "";
    /**
     * Assigned in onAttach, which the fragment lifecycle runs before onCreate, where this is first
     * used.
     */
    private Context context ;
    private boolean stopRequested = false;
    private TabCurrent.ConnectionTimer connectionTimer;
    private FirebaseAnalytics mFirebaseAnalytics;
    private RadioStationChangeListener radioStationChangeListener;
    private Chronometer chronometer;
    /**
     * True only when a start intent arrived while the fragment was paused or stopped; every stop
     * clears it.
     */
    private boolean startedInBackground = false;
    /**
     * True from onPause or onStop until the next onResume.
     */
    private boolean inBackground = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(logTag, "onCreate()");

        // CountDownTimer takes milliseconds, so timeoutConnect is the connect timeout in ms, with
        // a log tick every 1000 ms.
        connectionTimer = new TabCurrent.ConnectionTimer(
                getResources().getInteger(R.integer.timeoutConnect),
                1000);
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.msg_connecting));
        progressDialog.setCancelable(false);

        preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);

        gson = new Gson();

        // The key holds the JSON written by saveCurrentStation; on first run it is empty and the
        // default station's JSON resource is parsed instead.
        String serialized = preferences.getString("currentStation", "");
        if (serialized.equals("")) {
            serialized = getString(R.string.default_station);
        }
        Log.d(logTag, serialized);
        currentStation = gson.fromJson(serialized, RadioStation.class);

        // Device events that end or mute playback, plus the app's own service results and
        // start/stop/exit commands, all handled by controlReceiver.
        IntentFilter intentFilterBroadcasts = new IntentFilter();
        intentFilterBroadcasts.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intentFilterBroadcasts.addAction(Intent.ACTION_HEADSET_PLUG);
        intentFilterBroadcasts.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
        intentFilterBroadcasts.addAction(Intent.ACTION_ANSWER);
        intentFilterBroadcasts.addAction(Intent.ACTION_CALL);
        intentFilterBroadcasts.addAction("de.jalneto.droidio.playback_started");
        intentFilterBroadcasts.addAction("de.jalneto.droidio.playback_failed");
        intentFilterBroadcasts.addAction("de.jalneto.droidio.new_metadata");
        intentFilterBroadcasts.addAction("de.jalneto.droidio.intent.stop");
        intentFilterBroadcasts.addAction("de.jalneto.droidio.intent.start");
        intentFilterBroadcasts.addAction("de.jalneto.droidio.intent.exit");


        // RECEIVER_NOT_EXPORTED only exists from API 33. It keeps broadcasts from other apps out
        // while system broadcasts still arrive. Before that, the app's own actions are taken only
        // from senders holding the app's signature permission, and the device actions, which only
        // the system may send, are registered apart without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(controlReceiver, intentFilterBroadcasts, Context.RECEIVER_NOT_EXPORTED);
        } else {
            IntentFilter deviceBroadcasts = new IntentFilter();
            IntentFilter appBroadcasts = new IntentFilter();
            // Splits by prefix: for example "de.jalneto.droidio.playback_started" goes to
            // appBroadcasts, while Intent.ACTION_HEADSET_PLUG, which has an android prefix, goes
            // to deviceBroadcasts.
            for (int i = 0; i < intentFilterBroadcasts.countActions(); i++) {
                String action = intentFilterBroadcasts.getAction(i);
                (action.startsWith("de.jalneto.droidio.") ? appBroadcasts : deviceBroadcasts).addAction(action);
            }
            context.registerReceiver(controlReceiver, deviceBroadcasts);
            context.registerReceiver(controlReceiver, appBroadcasts, "de.jalneto.droidio.permission.CONTROL", null);
        }

        // Calls mute the stream while ringing or off hook and unmute it when the line goes idle.
        // Muting goes through the service, so playback keeps its place.
        telephonyManager = (TelephonyManager)getContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE:
                        Log.d(logTag, "Unmuting due to ended call");
                        unmuteMusicStream();
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        Log.d(logTag, "Muting due to call activity");
                        muteMusicStream();
                        break;
                    case TelephonyManager.CALL_STATE_RINGING:
                        // called when someone is ringing to this phone
                        Log.d(logTag, "Muting due to incoming call");
                        muteMusicStream();
                        break;
                }
            }
        };
        // Stays registered until onDestroy passes LISTEN_NONE.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        // Starts the service as soon as the fragment is created, before any playback request.
        Intent myService = new Intent(context, foreGroundService.class);
        myService.setAction("de.jalneto.droidio.startforeground");
        context.startService(myService);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        Log.d(logTag, "onCreateView()");
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.tab_current, container, false);

        // Both listeners are set, but onTouch consumes the down and up events, so taps toggle
        // playback in onTouch.
        playButton = (Button) view.findViewById(R.id.play_button);
        playButton.setOnClickListener(this);
        playButton.setOnTouchListener(this);

        stationNameView = (TextView) view.findViewById(R.id.radio_station);

        titleView = (TextView) view.findViewById(R.id.current_title);
        metadataView = (TextView) view.findViewById(R.id.current_metadata);
        genreView = (TextView) view.findViewById(R.id.current_genre);

        logoView = (ImageView) view.findViewById(R.id.img_station_logo);

        chronometer = (Chronometer) view.findViewById(R.id.chronometer);

        // Shows the restored station before anything plays. currentStation is set in onCreate,
        // which runs before this.
        updateDisplay(currentStation);

        return view;
    }

    /**
     * Posts to the UI thread because it is also called from the broadcast receiver and from
     * playback paths. getActivity() must be non-null here.
     */
    private void updateDisplay(final RadioStation station) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                stationNameView.setText(station.getName());
                genreView.setText(station.getGenre());
                metadataView.setText(station.getDisplayMetadata());
                titleView.setText(station.getCurrent());
                // A null or empty URL shows the note icon and clears lastImageUrl. The next
                // station with a logo is then always loaded.
                if ((station.getImageUrl() == null) || (station.getImageUrl().equals(""))) {
                    // use standard note icon; the next station with a logo loads it again
                    logoView.setImageDrawable(ContextCompat.getDrawable(getContext(),R.drawable.note));
                    lastImageUrl = "";
                } else if (!lastImageUrl.equals(station.getImageUrl())) {
                    // Waits for the next draw pass so the ImageView has its measured size, which
                    // sets the target size for resizing the logo.
                    logoView.getViewTreeObserver().addOnPreDrawListener(
                            new ViewTreeObserver.OnPreDrawListener() {
                                @Override
                                public boolean onPreDraw() {
                                    // Removed first so the load runs once per request, not on
                                    // every later draw.
                                    logoView.getViewTreeObserver().removeOnPreDrawListener(this);
                                    int finalHeight = logoView.getMeasuredHeight();
                                    int finalWidth = logoView.getMeasuredWidth();
                                    Log.d(logTag, "##################### Height: " + finalHeight + " Width: " + finalWidth);
                                    Picasso.with(getContext()).load(station.getImageUrl())
                                            .placeholder(R.drawable.note)
                                            .transform(new ResizeKeepRatioTransformation(finalHeight, finalWidth, 30.0))
                                            .into(logoView);
                                    // Recorded when the load is started, so a second call with the
                                    // same URL, for example from repeated metadata updates, leaves
                                    // the image alone.
                                    lastImageUrl = station.getImageUrl();
                                    return true;
                                }
                            });
                }

            }
        });
    }


    /**
     * Persists the station under "currentStation" for the next onCreate, with its now-playing
     * title cleared.
     */
    private void saveCurrentStation(RadioStation station) {
        SharedPreferences.Editor editor = preferences.edit();
        String serialized = gson.toJson(station);
        // The JSON round trip gives a separate copy, so clearing current here does not blank the
        // title shown for the live station.
        RadioStation dehydratedStation = gson.fromJson(serialized, RadioStation.class);
        dehydratedStation.setCurrent("");
        serialized = gson.toJson(dehydratedStation);
        Log.d(logTag, "Current station setting updated: " + serialized);
        editor.putString("currentStation", serialized);
        editor.apply();
    }

    @Override
    public RadioStation getCurrentStation() { return currentStation;}

    public void setRadioStationChangeListener(RadioStationChangeListener listener) {
        this.radioStationChangeListener = listener;
    }

    public void setmFirebaseAnalytics(FirebaseAnalytics mFirebaseAnalytics) {
        this.mFirebaseAnalytics = mFirebaseAnalytics;
    }

    @Override
    public void onClick(View v) {
        // Handles clicks that do not come through onTouch.
        if (playing) {
            stopPlaying();
        } else {
            startPlaying();
        }
    }

    /**
     * The pressed image follows the state: stop while playing, play otherwise. Down and cancel
     * only change the image; up toggles playback, and the button image is then set again by start
     * or stop.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            if (playing) {
                playButton.setBackgroundResource(R.drawable.stopbutton_pressed);
            } else {
                playButton.setBackgroundResource(R.drawable.playbutton_pressed);
            }
            return true;
        } else if(event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (playing) {
                playButton.setBackgroundResource(R.drawable.stopbutton);
            } else {
                playButton.setBackgroundResource(R.drawable.playbutton);
            }
            return true;
        } else if(event.getAction() == MotionEvent.ACTION_UP) {
            if (playing) {
                stopPlaying();
            } else {
                startPlaying();
            }
            return true;
        }
        // Other actions, such as moves, are not consumed.
        return false;
    }

    /**
     * Does nothing if already playing. The connecting dialog and timer it starts end through
     * playback_started, playback_failed, the timer running out, or any stop.
     */
    public void startPlaying () {
        if (!playing) {
            // Set before the service is asked to play, so a second tap or start intent during
            // connecting stops instead of starting twice.
            playing = true;
            stopRequested = false;
            try {
                Log.d(logTag, "Starting foreground service...");
                setStopButton();
                // Clears the previous title until the service sends new_metadata for this station.
                currentStation.setCurrent("");
                updateDisplay(currentStation);

                Intent myService = new Intent(context, foreGroundService.class);
                myService.setAction("de.jalneto.droidio.playforeground");
                // The station goes to the service as JSON in the "station" extra; the service
                // sends changes back the same way.
                myService.putExtra("station", gson.toJson(currentStation));
                context.startService(myService);

                // Once the timeout from onCreate runs out without playback_started,
                // ConnectionTimer stops playback.
                progressDialog.show();
                connectionTimer.start();

                if (mFirebaseAnalytics != null) {
                    Bundle params = new Bundle();
                    params.putString(FirebaseAnalytics.Param.ITEM_ID, currentStation.getUrl());
                    params.putString(FirebaseAnalytics.Param.ITEM_NAME, currentStation.getName());
                    params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, currentStation.getEncoding());

                    mFirebaseAnalytics.logEvent("start_playback", params);
                }
            } catch (Exception e) {
                // playing is already true here, so stopPlaying runs the full teardown and resets
                // the button.
                e.printStackTrace();
                stopPlaying();
                showToast(R.string.unable_to_play_stream);
            }
        }
    }

    /**
     * Posts the image change to the UI thread because callers may run on other threads.
     */
    public void setStopButton() {
        try {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    playButton.setBackgroundResource(R.drawable.stopbutton);
                }
            });
        } catch (Exception e){
            playButton.setBackgroundResource(R.drawable.playbutton);
        }
    }

    /**
     * Acts only while playing, so repeated stops are ignored.
     */
    public void stopPlaying() {
        stopPlaybackInternal(false);
    }

    /**
     * force runs the teardown even when not playing; the exit intent uses it to reset state before
     * the activity finishes.
     */
    private void stopPlaybackInternal(boolean force) {
        Log.d(logTag, "stopPlaying()");
        if(playing || force) {
            playing = false;
            Log.d(logTag, "stopping");
            // Dismiss and cancel are attempted independently and any exception is ignored, so one
            // failure cannot stop the rest of the teardown.
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }
            if (connectionTimer != null) {
                try {
                    connectionTimer.cancel();
                } catch (Exception e) {
                }
            }

            setPlayButton();

            // Sends the current station along with the stop request, as the play request does.
            Intent myService = new Intent(context, foreGroundService.class);
            myService.setAction("de.jalneto.droidio.stopforeground");
            myService.putExtra("station", gson.toJson(currentStation));
            context.startService(myService);

            // Resets the elapsed time to zero so the next playback_started counts from the start.
            chronometer.stop();
            chronometer.setBase(SystemClock.elapsedRealtime());

            currentStation.setCurrent("");
            updateDisplay(currentStation);

            // Tells the listener about the stop after the service stop has been sent and the
            // display cleared.
            if (radioStationChangeListener != null) {
                radioStationChangeListener.radioStationStopped();
            }
            startedInBackground = false;


            if (mFirebaseAnalytics != null) {
                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.ITEM_ID, currentStation.getUrl());
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, currentStation.getName());
                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, currentStation.getEncoding());

                mFirebaseAnalytics.logEvent("stop_playback", params);
            }

        }
    }

    public void setPlayButton() {
        try {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    playButton.setBackgroundResource(R.drawable.playbutton);
                }
            });
        } catch (Exception e){
            playButton.setBackgroundResource(R.drawable.playbutton);
        }
    }

    @Override
    public void onDestroy() {
        Log.d(logTag,"onDestroy()");

        // The service exits before the receiver registered in onCreate is removed. A pending
        // connect ends with it, so neither its dialog nor its timer outlives the fragment.
        Intent myService = new Intent(context, foreGroundService.class);
        myService.setAction("de.jalneto.droidio.exitforeground");
        context.startService(myService);
        connectionTimer.cancel();
        progressDialog.dismiss();

        // A single unregister removes every filter this receiver was registered with, including
        // both registrations made below API 33.
        getContext().unregisterReceiver(controlReceiver);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        super.onDestroy();
    }

    /**
     * onPause and onStop both send to_background, and onResume sends to_foreground, so the service
     * learns each time the fragment leaves or returns to the screen.
     */
    @Override
    public void onPause() {
        Log.d(logTag,"onPause()");
        super.onPause();
        inBackground = true;
        Intent myService = new Intent(context, foreGroundService.class);
        myService.setAction("de.jalneto.droidio.to_background");
        context.startService(myService);
    }

    @Override
    public void onStop() {
        Log.d(logTag,"onStop()");
        super.onStop();
        inBackground = true;
        Intent myService = new Intent(context, foreGroundService.class);
        myService.setAction("de.jalneto.droidio.to_background");
        context.startService(myService);
    }


    @Override
    public void onResume() {
        Log.d(logTag,"onResume()");
        super.onResume();
        inBackground = false;
        Intent myService = new Intent(context, foreGroundService.class);
        myService.setAction("de.jalneto.droidio.to_foreground");
        context.startService(myService);

        // Restores the stop image while playing, since the button image is otherwise set only when
        // playback starts or stops.
        if (playing) {
            setStopButton();
        }
    }


    // Stops playback when the stream does not start within the connect timeout
    class ConnectionTimer extends CountDownTimer {

        /**
         * millisInFuture is the connect timeout and countDownInterval the tick spacing, both in
         * milliseconds.
         */
        public ConnectionTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }


        /**
         * Runs only if the timer was not cancelled first by playback_started or a stop.
         */
        @Override
        public void onFinish() {
            showToast(R.string.connection_timeout);
            stopPlaying();
        }

        /**
         * Ticks only log; all work happens in onFinish.
         */
        @Override
        public void onTick(long millisUntilFinished) {
            Log.d("MyCountDownTimer", "Tick");
        }
    }


    /**
     * Skips the toast when no context is set.
     */
    private void showToast(int textId) {
        if (context != null) {
            Toast.makeText(context, textId, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Registered in onCreate and removed in onDestroy, so it runs only while the fragment exists.
     * Each branch matches one action.
     */
    private BroadcastReceiver controlReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Stops only when Bluetooth is switched off while A2DP audio is on, so playback on the
            // speaker is left alone.
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                Log.d(logTag, "BluetoothAdapter.ACTION_STATE_CHANGED");

                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_OFF) {
                    AudioManager am = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
                    if (am.isBluetoothA2dpOn()) {
                        stopPlaying();
                    }
                }
            } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                // Skips a sticky broadcast replayed at registration, so only a real disconnect
                // takes effect.
                if (!isInitialStickyBroadcast()) {
                    Log.d(logTag, "BluetoothDevice.ACTION_ACL_DISCONNECTED");

                    // Mutes before checking the device so no audio leaks to the speaker. The
                    // unmute after the try runs even when the device or its class cannot be read.
                    muteMusicStream();
                    try {
                        final BluetoothDevice device = intent
                                .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        // Only an audio/video device ends playback; other disconnects just mute
                        // and unmute again.
                        if (device.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.AUDIO_VIDEO) {
                            stopPlaying();
                        }
                    } catch (Exception e) {
                    }
                    unmuteMusicStream();
                }
            } else if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                // The headset broadcast is sticky, so the state replayed at registration is
                // ignored here.
                if (!isInitialStickyBroadcast()) {
                    Log.d(logTag, "Intent.ACTION_HEADSET_PLUG");

                    if (playing) {
                        // The "state" extra is 0 when unplugged; a missing extra yields -1 and
                        // changes nothing.
                        int headset = intent.getIntExtra("state", -1);
                        if (headset == 0) {
                            // Headset disconnected
                            muteMusicStream();
                            stopPlaying();
                            unmuteMusicStream();
                        }
                    }
                }
            } else if (action.equals("de.jalneto.droidio.playback_started")) {
                // The stream is up, so the connect timeout and dialog end, and the chronometer
                // starts from zero.
                connectionTimer.cancel();
                progressDialog.dismiss();
                chronometer.setBase(SystemClock.elapsedRealtime());
                chronometer.start();
            } else if (action.equals("de.jalneto.droidio.playback_failed")) {
                // Uses the normal stop, which does nothing if a stop already happened.
                TabCurrent.this.stopPlaying();
            } else if (action.equals("de.jalneto.droidio.new_metadata")) {
                // The service's station JSON replaces the local object, so the display and the
                // saved preference both use its title and metadata.
                String serializedStation = intent.getStringExtra("station");
                currentStation = gson.fromJson(serializedStation, RadioStation.class);
                TabCurrent.this.updateDisplay(currentStation);
                saveCurrentStation(currentStation);
            } else if (action.equals("de.jalneto.droidio.intent.stop")) {
                // Ignored when not playing, so a stop intent cannot send an extra stop to the
                // service.
                if (playing) {
                    stopRequested = true;
                    stopPlaying();
                }
            } else if (action.equals("de.jalneto.droidio.intent.exit")) {
                // Forced so the service is told to stop even when nothing plays, before the task
                // is closed.
                stopPlaybackInternal(true);
                // finishAndRemoveTask exists from API 21; older versions finish the activity and
                // those below it in the task.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getActivity().finishAndRemoveTask();
                } else {
                    getActivity().finishAffinity();
                }
            } else if (action.equals("de.jalneto.droidio.intent.start")) {
                // Marks a start made while the screen is away; the start itself is the same as a
                // tap.
                if (inBackground) {
                    startedInBackground = true;
                }
                startPlaying();
            } else if (action.equals("android.intent.action.NEW_OUTGOING_CALL")) {
                // Outgoing and answered calls only mute; the phone-state listener unmutes when the
                // call state returns to idle.
                Log.d(logTag, "allBroadcastsReceiver: outgoing call");
                muteMusicStream();

            } else if (action.equals("android.intent.action.ANSWER")) {
                Log.d(logTag, "allBroadcastsReceiver: incoming call");
                muteMusicStream();
            } else {
                // Catches registered actions with no branch of their own.
                Log.d(logTag, "allBroadcastsReceiver: unhandled intend " + intent.getAction());
            }
        }
    };


    /**
     * Muting and unmuting are done by the service, so the player keeps running.
     */
    public void muteMusicStream() {
        Intent myService = new Intent(context, foreGroundService.class);
        myService.setAction("de.jalneto.droidio.mute_music");
        context.startService(myService);
    }

    public void unmuteMusicStream() {
        Intent myService = new Intent(context, foreGroundService.class);
        myService.setAction("de.jalneto.droidio.unmute_music");
        context.startService(myService);
    }

    /**
     * Stops any current station first so the service gets a stop for it. Otherwise startPlaying
     * would see playing still true and ignore the new station.
     */
    @Override
    public void playRadioStation(RadioStation station) {
        Log.d(logTag, "playRadioStation()");

        if (playing) {
            Log.d(logTag, "stopping");
            stopPlaying();
        }
        currentStation = station;
        startPlaying();


        // The listener hears about the change after the new station has been asked to play.
        if (radioStationChangeListener != null) {
            radioStationChangeListener.radioStationChanged(currentStation);
        }
    }

    public boolean isPlaying() {
        return playing;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }
}
