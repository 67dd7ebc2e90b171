/*
 * Runs radio playback as an Android foreground service that is driven by action strings in start
 * intents. A play intent parses the station JSON with Gson, takes the wake and Wi-Fi locks, and
 * posts an ongoing media-style notification. It then asks AudiostreamMetadataManager to start a
 * proxy, and once onMetadataProxyReady hands back the proxy's local URI, MediaPlayerFacade plays
 * from it. Proxy metadata updates the shared station object, and sometimes the notification, and
 * is rebroadcast as JSON. The station, builder and notification fields are shared across these
 * callbacks, so buildNotification must run before anything edits the builder.
 */
package de.jalneto.droidio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v7.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;

import de.jalneto.droidio.MediaPlayerFacade.MediaPlayerFacade;
import de.jalneto.droidio.MediaPlayerFacade.OnMediaPlayerStatusListener;
import de.jalneto.droidio.MetadataManager.AudiostreamMetadataManager;
import de.jalneto.droidio.MetadataManager.OnMetadataProxyListener;
import de.jalneto.droidio.MetadataManager.UserAgent;

import java.io.InputStream;
import java.net.URL;

/**
 * Receives both player status callbacks and metadata proxy callbacks; onMetadataProxyReady
 * registers this instance as the player's listener.
 */
public class foreGroundService extends Service implements OnMediaPlayerStatusListener, OnMetadataProxyListener {

    private final String tag = "foreGroundService";

    /**
     * Raw station JSON from the last play intent, kept so buildNotification can parse it again
     * when station or its name is null.
     */
    private String stationJson;
    /**
     * Station being played; onNewMetadata mutates it in place and serializes it into each
     * new_metadata broadcast.
     */
    private RadioStation station;
    /**
     * Local URI handed out by the proxy; the player reads from this rather than from the station
     * URL, and it is cleared when the proxy stops unexpectedly.
     */
    private String proxyUrl;
    /**
     * One id for startForeground, notify and cancel, so every update replaces the same single
     * notification.
     */
    private static int notificationId = 8087;
    /**
     * While true, the next onMetadataProxyStopped only resets this flag instead of stopping the
     * player.
     */
    private Boolean stopExpected = false;
    /**
     * Set by the to_background and to_foreground intents; on stop it decides whether a dismissible
     * notification is left behind.
     */
    private Boolean inBackground = false;
    //Objects
    private SharedPreferences preferences;
    /**
     * Shared instance from getInstance, configured once in onCreate.
     */
    private AudiostreamMetadataManager metadataManager;
    private MediaPlayerFacade player;
    private Gson gson;
    private NotificationManager notificationManager;
    /**
     * Last notification built and passed through hideRightIcon, as posted by the metadata and logo
     * updates.
     */
    private Notification notification;
    /**
     * Reused between updates: metadata and logo callbacks edit it and rebuild, and the stop path
     * clears its actions before adding play and exit.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Recreated for each play intent and released both before replacement and in onDestroy.
     */
    private MediaSessionCompat mediaSession;
    /**
     * Built once in onCreate with an empty title, so only the icon shows; tapping it sends a
     * broadcast rather than a start intent.
     */
    private android.support.v4.app.NotificationCompat.Action playAction;
    private android.support.v4.app.NotificationCompat.Action stopAction;
    private android.support.v4.app.NotificationCompat.Action exitAction;
    //Wakelock and wifilock, held while playing
    PowerManager.WakeLock wakeLock;
    WifiManager.WifiLock wifiLock;

    public foreGroundService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; callers talk to the service only through start intents, and it
        // answers with broadcasts.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Under START_STICKY the system can restart the service with a null intent, and such a
        // restart does nothing here.
        if (intent != null) {
            Log.d(tag, "onStartCommand(), Intent: " + intent.getAction());

            if (intent.getAction().equals("de.jalneto.droidio.startforeground")) {
                // Only logs; starting the service alone begins no playback.
                Log.d(tag, "foreGroundService started");
            } else if (intent.getAction().equals("de.jalneto.droidio.playforeground")) {
                // Acquire Wakelock and set it to non-background thread priority
                wakeLock.acquire();
                wifiLock.acquire();
                // onStartCommand runs on the main thread, so this raises the main thread's
                // priority.
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

                stationJson = intent.getStringExtra("station");
                station = parseStation(stationJson);
                // A missing extra gives null from Gson, and so does JSON without a name; both
                // cases stop everything, and stopSelf leads to onDestroy, which releases the locks
                // taken just above.
                if (station == null || station.getName() == null) {
                    metadataManager.stop();
                    player.stop();
                    stopSelf();
                    return START_STICKY;
                }

                // Must come first because it replaces the builder with a fresh one without
                // actions; the station is already parsed here, so its name becomes the title.
                buildNotification();
                // The check matches API 22 and above, where public visibility shows full content
                // on the lock screen.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                    notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
                }

                // The session token lets MediaStyle present the notification as media controls.
                // The previous station's session is released first.
                if (mediaSession != null) {
                    mediaSession.release();
                }
                mediaSession = new MediaSessionCompat(this, getResources().getString(R.string.app_name),
                        new ComponentName(this, getClass().getSimpleName()), null);
                // Stop is action index 0 and the only one shown in the compact view; exit appears
                // only when expanded.
                notificationBuilder.addAction(stopAction)
                        .addAction(exitAction)
                        .setStyle(new android.support.v7.app.NotificationCompat.MediaStyle()
                                .setShowActionsInCompactView(0)
                                .setMediaSession(mediaSession.getSessionToken()));
                notification = hideRightIcon(notificationBuilder.build());
                Log.d(tag, "TID buildPlayNotification: " + Process.myTid());
                // Also posts the notification, so no separate notify call is needed.
                startForeground(foreGroundService.notificationId, notification);

                // Only the connection starts here; playback begins later, when the proxy calls
                // onMetadataProxyReady with its local URI.
                metadataManager.setUri(station.getUrl());
                metadataManager.startWithProxy(this);

            } else if (intent.getAction().equals("de.jalneto.droidio.stopforeground")) {
                if (wakeLock != null) {
                    Log.d(tag, "Releasing wakelock");
                    // Errors from release are swallowed so the rest of the stop sequence always
                    // runs.
                    try {
                        wakeLock.release();
                    } catch (Throwable th) {
                        // ignored
                    }
                } else {
                    Log.d(tag, "Wakelock reference is null");
                }
                if (wifiLock != null) {
                    Log.d(tag, "Releasing wifilock");
                    try {
                        wifiLock.release();
                    } catch (Throwable th) {

                    }
                } else {
                    Log.d(tag, "Wifilock reference is null");
                }
                // In the background the notification stays after stopForeground(false), so the
                // user can restart playback from it; in the foreground it is removed entirely.
                if (inBackground) {
                    stopForeground(false);

                    // The builder is null when a stop arrives before any play, for example after a
                    // sticky restart; buildNotification then falls back to the bundled logo and
                    // the app-name title.
                    if (notificationBuilder == null) {
                        buildNotification();
                    } else {
                        // Removes the stop and exit actions of the playing layout so that only
                        // play and exit follow.
                        notificationBuilder.mActions.clear();
                    }

                    // Replaces the stream title with the app name, and setOngoing(false) lets the
                    // user swipe the notification away.
                    notificationBuilder.setContentText(getResources().getString(R.string.app_name))
                            .setOngoing(false)
                            .addAction(playAction)
                            .addAction(exitAction);
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                        notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
                    }

                    notificationManager.notify(foreGroundService.notificationId, hideRightIcon(notificationBuilder.build()));


                } else {
                    stopForeground(true);

                }

                // The proxy is stopped before the player, which reads from it.
                metadataManager.stop();
                // Forced, so that a stream still buffering is released too.
                player.stop(true);

            } else if (intent.getAction().equals("de.jalneto.droidio.exitforeground")) {
                // onDestroy does the cleanup: proxy, player, locks, session and notification.
                stopSelf();

            } else if (intent.getAction().equals("de.jalneto.droidio.to_background")) {
                inBackground = true;
            } else if (intent.getAction().equals("de.jalneto.droidio.to_foreground")) {
                inBackground = false;
            }
            // Mute the device music stream through the Audio Manager.
            else if (intent.getAction().equals("de.jalneto.droidio.mute_music")) {
                if (getApplicationContext() != null) {
                    AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                    // setStreamMute is used below API 23, and adjustStreamVolume with ADJUST_MUTE
                    // from 23 on; flags 0 shows no volume UI.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                    } else {
                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
                    }
                }
            }
            // Unmute the device music stream through the Audio Manager.
            else if (intent.getAction().equals("de.jalneto.droidio.unmute_music")) {
                if (getApplicationContext() != null) {
                    AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        // Mirrors the mute branch, with ADJUST_UNMUTE from API 23 on.
                        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                    } else {
                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
                    }
                }
            }
        }
        return START_STICKY;
    }

    private RadioStation parseStation(String stationJSON) {
        // Gson returns null for a null string or the literal "null", and throws
        // JsonSyntaxException on malformed JSON.
        return gson.fromJson(stationJSON, RadioStation.class);
    }

    /**
     * Replaces notificationBuilder with a fresh builder titled by the station name, or by the app
     * name when the name is missing or empty, with no actions; callers add actions and style.
     */
    private void buildNotification() {

        // Open the launcher activity when the notification is tapped
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction("android.intent.action.MAIN");
        notificationIntent.addCategory("android.intent.category.LAUNCHER");

        PendingIntent pendIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Resources res = getResources();
        // Dimensions come back as float pixels and are truncated by the int cast.
        int large_icon_height = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
        int large_icon_width = (int) res.getDimension(android.R.dimen.notification_large_icon_width);

        Bitmap logo = null;
        try {
            // If station is null, the NullPointerException is caught below and the bundled logo is
            // used.
            if (station.getImageUrl() != null && !station.getImageUrl().equals("")) {
                // The main thread may not use the network, so the station image is downloaded on
                // its own thread and replaces the bundled logo once it arrives.
                downloadLogo(station.getImageUrl(), large_icon_width, large_icon_height);
            }
            // The builder always starts with the bundled logo; a downloaded image can only replace
            // it later through downloadLogo.
            logo = BitmapFactory.decodeResource(getResources(), R.drawable.logo_notification);
        } catch (Exception e) {
            logo = BitmapFactory.decodeResource(getResources(), R.drawable.logo_notification);
        }

        Bitmap img = Bitmap.createScaledBitmap(logo, large_icon_width, large_icon_height, false);

        String notificationTitle = null;

        // Example: a stop with no prior play has station and stationJson both null, so parsing
        // null gives null again and the title becomes the app name.
        if (station == null) {
            station = parseStation(stationJson);
        } else if (station.getName() == null) {
            station = parseStation(stationJson);
        }
        notificationTitle = (station != null && station.getName() != null && !station.getName().isEmpty())
                ? station.getName()
                : getResources().getString(R.string.app_name);

        //Build the notification
        notificationBuilder = (NotificationCompat.Builder) new NotificationCompat.Builder(this)
                .setContentTitle(notificationTitle)
                .setContentText(getResources().getString(R.string.app_name))
                .setWhen(0)
                .setOngoing(true)
                .setShowWhen(false)
                .setUsesChronometer(false)
                .setContentIntent(pendIntent)
                .setSmallIcon(R.drawable.menu_play)
                .setLargeIcon(img);
        // Leaves the builder without actions, so each caller adds exactly its own set.
        notificationBuilder.mActions.clear();
    }

    /**
     * Downloads the station image on its own thread and shows it in the notification while the
     * same station's stream still runs. If the data cannot be decoded, decodeStream returns null,
     * toSquareIcon then throws, and the bundled logo stays.
     */
    private void downloadLogo(final String imageUrl, final int width, final int height) {
        // Posts to the main looper so the notification is edited on the main thread, not on the
        // download thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream in = new URL(imageUrl).openStream();
                    try {
                        // Decodes the image, centers it on a square via toSquareIcon, then scales
                        // it to the large-icon size.
                        final Bitmap img = Bitmap.createScaledBitmap(toSquareIcon(BitmapFactory.decodeStream(in)), width, height, false);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Drops stale images: if the user switched stations or stopped
                                // while downloading, the image URL no longer matches or the proxy
                                // is not running, and the notification is left alone.
                                if (station != null && imageUrl.equals(station.getImageUrl()) && metadataManager.isRunning()) {
                                    notification = hideRightIcon(notificationBuilder.setLargeIcon(img).build());
                                    notificationManager.notify(notificationId, notification);
                                }
                            }
                        });
                    } finally {
                        // Closes the stream in finally even when decoding throws.
                        in.close();
                    }
                } catch (Exception e) {
                    Log.d(tag, "Station image not loaded: " + e.getMessage());
                }
            }
        }).start();
    }

    @Override
    public void onCreate() {

        Log.d(tag, "onCreate()");

        gson = new Gson();

        // Build the intent for the STOP action
        Intent stopIntent = new Intent("de.jalneto.droidio.intent.stop");
        // Each action sends a broadcast, and FLAG_UPDATE_CURRENT makes a repeated onCreate reuse
        // and update the same PendingIntent.
        PendingIntent stopPendingIntent = PendingIntent.getBroadcast(this, 44, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        stopAction = new android.support.v4.app.NotificationCompat.Action.Builder(R.drawable.menu_stop, "", stopPendingIntent)
                .build();


        // Build the intent for the EXIT action
        Intent exitIntent = new Intent("de.jalneto.droidio.intent.exit");
        PendingIntent exitPendingIntent = PendingIntent.getBroadcast(this, 43, exitIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        exitAction = new android.support.v4.app.NotificationCompat.Action.Builder(R.drawable.menu_exit, "", exitPendingIntent)
                .build();


        // Build the intent for the PLAY action
        Intent playIntent = new Intent("de.jalneto.droidio.intent.start");
        PendingIntent playPendingIntent = PendingIntent.getBroadcast(this, 42, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        playAction = new android.support.v4.app.NotificationCompat.Action.Builder(R.drawable.menu_play, "", playPendingIntent)
                .build();

        metadataManager = AudiostreamMetadataManager.getInstance();
        // The proxy identifies itself to stream servers with the VLC user-agent preset.
        metadataManager.setUserAgent(UserAgent.VLC);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        preferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);

        player = new MediaPlayerFacade(this);

        //Setup and initialize wakelock
        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off, and the Wi-Fi lock keeps
        // the radio awake for streaming.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "dRoidioWakelockTag");
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiLock = wm.createWifiLock("dRoidioWifilockTag");
        // Held once while playing, however many play intents come before the stop.
        wakeLock.setReferenceCounted(false);
        wifiLock.setReferenceCounted(false);
    }

    @Override
    public void onNewMetadata(MetadataAttribute attr) {
        Log.d(tag, "METADATA " + attr.getKey() + ": " + attr.getValue());
        String key = attr.getKey();
        Boolean doBroadcast = false;

        // Keys are matched in lower case; keys not listed fall through and are ignored.
        switch (key.toLowerCase()) {
            case "icy-name":
                // equalsIgnoreCase(null) is false, so a station without a name takes the first
                // icy-name value.
                if(! attr.getValue().equalsIgnoreCase(station.getName())) {
                    station.setName(attr.getValue());
                    doBroadcast = true;
                }
                break;
            case "streamtitle":
                // A new title shows a toast, becomes the notification text and is stored as the
                // current title.
                if(! attr.getValue().equalsIgnoreCase(station.getCurrent())) {
                    showToast(attr.getValue());
                    notificationBuilder.setContentText(attr.getValue());
                    notification = hideRightIcon(notificationBuilder.build());
                    notificationManager.notify(notificationId, notification);
                    station.setCurrent(attr.getValue());
                    doBroadcast = true;
                }
                break;
            case "streamurl":
                break;
            case "icy-genre":
                if(! attr.getValue().equalsIgnoreCase(station.getGenre())) {
                    station.setGenre(attr.getValue());
                    doBroadcast = true;
                }
                break;
            case "content-type":
                String type = attr.getValue();
                // Example: "audio/mpeg" contains "mpeg" and sets MP3, while "audio/aacp" contains
                // "aac" and sets AAC; nothing changes when the encoding already matches.
                if ((type.toLowerCase().contains("mpeg") ||
                        type.toLowerCase().contains("mpg") ||
                        type.toLowerCase().contains("mp3"))
                        && ! station.getEncoding().equalsIgnoreCase("MP3")) {
                    station.setEncoding("MP3");
                    doBroadcast = true;
                } else if (type.toLowerCase().contains("aac")
                        && ! station.getEncoding().equalsIgnoreCase("AAC")) {
                    station.setEncoding("AAC");
                    doBroadcast = true;
                }
                break;
            case "icy-br":
                // Only all-digit values are taken: "128" sets the bitrate to 128, while "128k" is
                // ignored.
                if(! attr.getValue().equalsIgnoreCase(String.valueOf(station.getBitrate())) && attr.getValue().matches("^\\d+$")) {
                    station.setBitrate(Integer.valueOf(attr.getValue()));
                    doBroadcast = true;
                }
                break;
            case "ice-audio-info":
                // Example: "bitrate=128;channels=2;samplerate=44100" splits into three pairs,
                // which set bitrate 128, channels 2 and samplerate 44100; names with an "ice-"
                // prefix are accepted too.
                String[] splitValues = attr.getValue().split(";");
                for (String keyValuePair : splitValues) {
                    String[] keyValuePairSplit = keyValuePair.split("=");
                    if ((keyValuePairSplit[0].equalsIgnoreCase("bitrate") || keyValuePairSplit[0].equalsIgnoreCase("ice-bitrate")) && keyValuePairSplit[1].matches("^\\d+$")) {
                        // Compared as int values, so "0128" equals a stored 128 and does not
                        // trigger a broadcast.
                        if (station.getBitrate() != Integer.valueOf(keyValuePairSplit[1]).intValue()) {
                            station.setBitrate(Integer.valueOf(keyValuePairSplit[1]));
                            doBroadcast = true;
                        }
                    } else if ((keyValuePairSplit[0].equalsIgnoreCase("samplerate") || keyValuePairSplit[0].equalsIgnoreCase("ice-samplerate")) && keyValuePairSplit[1].matches("^\\d+$")) {
                        if (station.getSamplerate() != Integer.valueOf(keyValuePairSplit[1]).intValue()) {
                            station.setSamplerate(Integer.valueOf(keyValuePairSplit[1]));
                            doBroadcast = true;
                        }
                    } else if ((keyValuePairSplit[0].equalsIgnoreCase("channels") || keyValuePairSplit[0].equalsIgnoreCase("ice-channels")) && keyValuePairSplit[1].matches("^\\d+$")) {
                        if (station.getChannels() != Integer.valueOf(keyValuePairSplit[1]).intValue()) {
                            station.setChannels(Integer.valueOf(keyValuePairSplit[1]));
                            doBroadcast = true;
                        }
                    }
                }
                break;
            case "icy-description":
            case "icy-url":
                break;
        }
        if(doBroadcast) {
            Intent intent = new Intent("de.jalneto.droidio.new_metadata");
            intent.setAction("de.jalneto.droidio.new_metadata");
            // The whole station is sent as JSON, not just the changed field.
            intent.putExtra("station", gson.toJson(station));
            sendBroadcast(intent);
        }
    }

    @Override
    public void onMetadataProxyReady(String uri) {
        proxyUrl = uri;
        Log.d(tag, "Recieved Proxy URL: " + proxyUrl + ", starting playback");
        try {
            // Pauses half a second on the calling thread before the player is pointed at the
            // proxy.
            Thread.sleep(500);
            player.setDataSource(proxyUrl);
            // The listener is set before start, so player exceptions during startup reach
            // onPlayerException.
            player.setListener(this);
            player.start();
            Intent intent = new Intent("de.jalneto.droidio.playback_started");
            sendBroadcast(intent);
        } catch (Exception e) {
            // Any failure while setting the source or starting is reported as playback_failed
            // instead of playback_started.
            e.printStackTrace();
            sendBroadcast(new Intent("de.jalneto.droidio.playback_failed"));
        }
    }

    @Override
    public void onMetadataProxyStopped(Boolean intended) {
        Log.d(tag, "Recieved proxy stopped signal, intended=" + intended);
        // An unexpected proxy stop drops the proxy URL and stops the player, since it can no
        // longer read from it.
        if (!stopExpected) {
            proxyUrl = null;
            player.stop();
            if (intended == false) {
            }
        } else {
            stopExpected = false;
        }

    }

    @Override
    public void onProxyReceivedErrorStatusCode() {
        // An error status from the stream server is reported as a failure broadcast plus a toast.
        Intent intent = new Intent("de.jalneto.droidio.playback_failed");
        sendBroadcast(intent);
        showResourceToast(R.string.unable_to_connect);
    }

    @Override
    public void onMetadataProxySocketTimeout() {
        // Only informs the user; a socket timeout does not stop playback here.
        showResourceToast(R.string.problem_with_stream);
    }

    @Override
    public void onPlayerStopped() {
        Log.d(tag, "Recieved player stopped message.");
    }

    @Override
    public void onPlayerStarted() {
        Log.d(tag, "Recieved player started message.");
    }

    @Override
    public void onPlayerException(Throwable t) {
        Log.d(tag, "Recieved player exception message: " + t.getMessage());
        // Player errors produce the same playback_failed broadcast as proxy errors.
        Intent intent = new Intent("de.jalneto.droidio.playback_failed");
        sendBroadcast(intent);
        showResourceToast(R.string.unable_to_play_stream);
    }

    /**
     * Fits the image into a 192×192 bitmap, transparent by default, keeping its aspect ratio and
     * centering it. Example: 400×200 becomes 192×96 drawn at (0, 48). A null image throws a
     * NullPointerException at the first getWidth call.
     */
    private Bitmap toSquareIcon(Bitmap logo) {

        Bitmap background = Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(background);
        int foreground_width = -1;
        int foreground_height = -1;
        if (logo.getWidth() > logo.getHeight()) {
            foreground_width = background.getWidth();
            // The float cast avoids integer division, which would give 0 for any image taller than
            // it is wide.
            foreground_height = (int) (((float) logo.getHeight() / logo.getWidth()) * background.getHeight());
        } else if (logo.getWidth() < logo.getHeight()) {
            foreground_width = (int) (((float) logo.getWidth() / logo.getHeight()) * background.getWidth());
            foreground_height = background.getHeight();
        } else if (logo.getWidth() == logo.getHeight()) {
            foreground_width = background.getWidth();
            foreground_height = background.getHeight();
        }
        int x = (background.getWidth() - foreground_width) / 2;
        int y = (background.getHeight() - foreground_height) / 2;

        canvas.drawBitmap(Bitmap.createScaledBitmap(logo, foreground_width, foreground_height, false), x, y, null);

        return background;
    }

    Notification hideRightIcon(Notification notification) {
        // Applies only on API 22 and 23: the system right_icon view is looked up by name in the
        // android package, and an id of 0 means it was not found, so nothing changes.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            int rightIconId = getResources().getIdentifier("right_icon", "id", android.R.class.getPackage().getName());
            if (rightIconId != 0) {
                if (notification.contentIntent != null)
                    notification.contentView.setViewVisibility(rightIconId, View.INVISIBLE);
                if (notification.headsUpContentView != null)
                    notification.headsUpContentView.setViewVisibility(rightIconId, View.INVISIBLE);
                if (notification.bigContentView != null)
                    notification.bigContentView.setViewVisibility(rightIconId, View.INVISIBLE);

            }
        }
        // Returns the same instance it was given, altered in place.
        return notification;
    }

    private void showToast(String toastText) {
        Toast.makeText(this, toastText, Toast.LENGTH_SHORT).show();
    }

    private void showResourceToast(int contentId) {
        Toast.makeText(this, contentId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDestroy() {
        Log.d(tag, "onDestroy()");
        super.onDestroy();
        // Playback ends with the service, and its locks and media session are released.
        metadataManager.stop();
        player.stop(true);
        wakeLock.release();
        wifiLock.release();
        if (mediaSession != null) {
            mediaSession.release();
        }
        // Cancels even the dismissible notification left by a background stop, so nothing outlives
        // the service.
        notificationManager.cancel(notificationId);
    }
}
