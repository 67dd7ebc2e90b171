/*
 * Relays a remote internet radio stream to one local player over a loopback HTTP socket, pulls the
 * in-band ICY metadata out of the stream and reports it. run() asks for the source with an ICY
 * metadata request header and resolves 302 redirects and SHOUTcast playlist files through
 * requestUrlWithRedirects and parseShoutcastPlaylist. streamBody then opens the local server
 * through startProxyServer and copies audio bytes, calling readMetadata after every icy-metaint
 * bytes so metadata blocks never reach the player. Each outcome reaches the listener as a Handler
 * message: what 0 carries the proxy URL, 1 a stop or failed request with a Boolean, 2 a
 * MetadataAttribute, 3 a request timeout, 4 a bad address or status. The running flag is shared by
 * the copy loops and the metadata readers, and clearing it ends streaming.
 */
package de.jalneto.droidio.MetadataManager;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.crash.FirebaseCrash;

import de.jalneto.droidio.MetadataAttribute;
import de.jalneto.util.BufferedReaderEnhanced;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.mozilla.universalchardet.UniversalDetector;

import unnamed.ListenerHandler;

/**
 * Proxy for intercepting audiostream for metadata extraction.
 * Will intercept parts of the audio stream containing meta data for later
 * handling.
 */
public class AudiostreamMetadataProxy implements Runnable {

    public static final String TAG = AudiostreamMetadataProxy.class.getSimpleName();
    /**
     * Local Url for Playback of the Audio-Stream with read Metadata
     */
    private String proxyUrl;

    /**
     * Url Object representing sourceUrl
     */
    private URL sourceUrl;

    /**
     * User-Agent to send to the remote server
     */
    private String userAgent;

    /**
     * Handler for callback
     */
    private Handler handler;

    /**
     * Boolean for checking if the Proxy is running
     */
    private boolean running;

    /**
     * Instance of the OkHttpClient
     */
    private OkHttpClient httpClient;

    /**
     * All three arguments are checked at once, so a bad argument fails in the caller's thread
     * rather than later inside run().
     */
    public AudiostreamMetadataProxy(String uri, OnMetadataProxyListener callbacks, String userAgent) {
        if (TextUtils.isEmpty(uri)) {
            throw new IllegalArgumentException("Uri must be non-empty");
        }

        if (callbacks == null) {
            throw new IllegalArgumentException("Callbacks for ProxyReadyListener must be non-empty");
        }

        if (TextUtils.isEmpty(userAgent)) {
            throw new IllegalArgumentException("User-agent must be non-empty");
        }

        try {
            sourceUrl = new URL(uri);
        } catch (MalformedURLException e) {
            Log.e(TAG, "URL is incorrect" + e.getMessage());
            e.printStackTrace();
            // run() reports the address as failed through this handler.
            handler = new ListenerHandler(callbacks);
            return;
        }

        this.userAgent = userAgent;
        handler = new ListenerHandler(callbacks);
        // OkHttp's own redirect handling is turned off, so 302 responses reach
        // requestUrlWithRedirects, which counts the hops itself. The 12-second timeouts also limit
        // each blocking read while streaming: a stalled station ends in an IOException in
        // streamBody.
        httpClient = (new OkHttpClient.Builder())
                .followRedirects(false)
                .followSslRedirects(false)
                .connectTimeout(12, TimeUnit.SECONDS)
                .readTimeout(12, TimeUnit.SECONDS)
                .writeTimeout(12, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Blocks its thread until the stream ends or the thread is interrupted. A header value such as
     * "8192" makes streamBody expect a metadata block after every 8192 audio bytes. A missing,
     * non-numeric, zero or negative value falls back to a plain byte copy.
     */
    @Override
    public void run() {
        // Make thread priority very high
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

        // A malformed address fails like an unexpected status from the station.
        if (sourceUrl == null) {
            Message message = Message.obtain();
            message.what = 4;
            message.obj = false;
            handler.sendMessage(message);
            return;
        }

        // A null response means the request did not produce a stream. In most of those paths
        // requestUrlWithRedirects has already posted a what 3, 4 or 1 message, so nothing more is
        // sent here.
        Response response = requestUrl(sourceUrl);
        if (response != null) {
            String metaIntStr = response.headers().get("icy-metaint");

            int metaInt = 0;
            if (metaIntStr != null) {
                try {
                    metaInt = Integer.parseInt(metaIntStr.trim());
                } catch (NumberFormatException e) {
                    Log.e(TAG, "Invalid icy-metaint: " + metaIntStr);
                    metaInt = 0;
                }
            }

            if (metaInt > 0) {
                streamBody(response, metaInt);
            } else {
                streamResponse(response);
            }

            response.body().close();
        }
    }

    /**
     * Streams a server response to a proxy stream without metadata handling
     *
     * @param response Response-object of the remote server
     */
    private void streamResponse(final Response response) {
        // An interval of 0 selects the plain copy branch of streamBody, which still runs the local
        // server and posts the stop message.
        streamBody(response, 0);
    }

    /**
     * Gets a new proxystream and writes the data of a source stream into it
     *
     * @param response Response-Object of the request
     * @param metaInt  Interval of Metadata blocks in the stream
     */
    private void streamBody(final Response response, final int metaInt) {
        // The source stream is wrapped before any player connects. startProxyServer blocks until
        // one client is accepted or the thread is interrupted, and copying starts only after that.
        // Audio bytes reach the player in order. Each metadata block is consumed by readMetadata
        // between intervals and is never written out.
        BufferedInputStream bufferedInputStream;
        BufferedOutputStream bufferedOutputStream;
        Boolean triggerReconnect = true;

        // Set here so that readMetadata, decodeMetadata and the end-of-stream branches below can
        // stop both copy loops by clearing it.
        running = true;

        bufferedInputStream = new BufferedInputStream(response.body().byteStream());
        OutputStream proxyOutputStream = startProxyServer(response);
        if (proxyOutputStream == null) {
            // No player to relay to: stopped while waiting, or the local server failed.
            Message message = Message.obtain();
            message.what = 1;
            message.obj = true;
            handler.sendMessage(message);
            return;
        }
        bufferedOutputStream = new BufferedOutputStream(proxyOutputStream);

        try {
            if (metaInt < 1) {
                Log.d(TAG, "Streaming without metadata handling");

                // Copies in 16 KiB chunks. read blocks until some bytes arrive, and -1 at end of
                // stream clears running, so the loop ends and the finally block reports the stop.
                byte[] buf = new byte[16 * 1024];
                int readBytes;

                while (!Thread.interrupted() && running) {
                    readBytes = bufferedInputStream.read(buf, 0, buf.length);
                    if (readBytes > 0) {
                        bufferedOutputStream.write(buf, 0, readBytes);
                    } else if (readBytes < 0) {
                        running = false;
                    }
                }
            } else {
                Log.d(TAG, "Streaming with metadata handling. Intervall: " + metaInt);

                int totalBytesRead;
                int readBytes;

                byte[] buf = new byte[16 * 1024];

                // Main loop, pipe the stream until the thread is interrupted
                while (!Thread.interrupted() && running) {
                    // Counts the audio bytes since the last metadata block; it restarts at zero
                    // for each interval.
                    totalBytesRead = 0;

                    // Read until meta-blocks or buffer size limit
                    while (totalBytesRead < metaInt && running) {
                        // Caps each read at the bytes left before the next metadata block, so the
                        // length byte is never copied to the player. With metaInt 16000 the first
                        // read asks for up to 16000 bytes. If 10000 arrive, the next read asks for
                        // 6000, and the loop exits at exactly 16000.
                        int maxRead = Math.min(metaInt - totalBytesRead, buf.length);

                        try {
                            readBytes = bufferedInputStream.read(buf, 0, maxRead);
                        } catch (ArrayIndexOutOfBoundsException e) {
                            // The interval and byte counter go to the crash report, and streaming
                            // stops.
                            FirebaseCrash.log("metaint: " + metaInt + "; " + "totalBytesRead: " + totalBytesRead + "; " + "readBytes: " + 0);
                            FirebaseCrash.report(e);
                            running = false;
                            break;
                        }

                        if (readBytes > 0) {
                            totalBytesRead += readBytes;
                            bufferedOutputStream.write(buf, 0, readBytes);
                        } else if (readBytes < 0) {
                            running = false;
                        }
                    }

                    // A block is read only after a full interval of audio and only while still
                    // running. An end of stream inside the interval therefore does not lead to
                    // reading a length byte.
                    if (!Thread.currentThread().isInterrupted() && running) {
                        readMetadata(bufferedInputStream);
                    }
                }
            }
        } catch (IOException e) {
            // The reconnect flag stays set only for an IOException whose message is "thread
            // interrupted", in any case. Any other message, or no message, clears it.
            String exceptionMsg = e.getMessage();
            Log.d(TAG, "Proxy stopped: " + exceptionMsg);
            if (exceptionMsg == null || !exceptionMsg.equalsIgnoreCase("thread interrupted")) {
                triggerReconnect = false;
            }
        } finally {
            try {
                Message message = Message.obtain();
                message.what = 1;
                // The Boolean is false only when an IOException other than an interruption stopped
                // the copy while running was still true. A station closing the connection (end of
                // stream, running false) gives true. A read timeout gives false.
                message.obj = !running || triggerReconnect;
                handler.sendMessage(message);

                bufferedInputStream.close();
                bufferedOutputStream.close();
                response.body().close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens a local serversocket for seamless relaying of the data
     *
     * @param response Response of the remote server to the request (for headers)
     * @return OutputStream to write data to
     */
    private OutputStream startProxyServer(Response response) {
        // The local URL is announced before the wait, so the listener can hand it to a player.
        // Exactly one client is served. The method returns that client's output stream with the
        // rewritten response headers already written, or null when no client connected.
        OutputStream proxyOutputStream = null;
        Socket clientSocket = null;

        Set<String> headerKeys = response.headers().names();

        // The status line and headers are rebuilt from the remote response, so the player gets the
        // station's status code and content headers. Lines end in a bare "\n" rather than CRLF.
        String proxyHeaders = "HTTP/1.1 " + response.code() + " " + response.message() + "\n";

        // The interval header is dropped because metadata blocks are removed from what the player
        // receives. transfer-encoding is dropped because OkHttp's byte stream delivers the body
        // already de-chunked.
        for (String headerKey : headerKeys) {
            //  Modifying response!
            if (headerKey.equalsIgnoreCase("icy-metaint")) {
                // blacklist - removes metadata interval
                continue;
            } else if (headerKey.equalsIgnoreCase("transfer-encoding")) {
                // blacklist - removes chunked transfer
                continue;
            }

            proxyHeaders += headerKey + ": " + response.headers().get(headerKey) + "\n";
        }

        proxyHeaders += "\n";

        Log.d(TAG, "########## ProxyHeaders ##########");
        Log.d(TAG, proxyHeaders);
        Log.d(TAG, "########## /ProxyHeaders ##########");

        Log.d(TAG, "########## ProxySetup ##########");

        // Prepare the socket for local playback
        try {
            ServerSocket proxyServerSocket = new ServerSocket(0, 0, InetAddress.getByAddress(new byte[]{127, 0, 0, 1}));
            // accept() wakes every 5 seconds, and the loop below retries until a client connects
            // or the thread is interrupted.
            proxyServerSocket.setSoTimeout(5000);

            int proxyPort = proxyServerSocket.getLocalPort();
            proxyUrl = "http://127.0.0.1:" + proxyPort + "/";

            Log.d(TAG, "mProxyPort " + proxyPort + " obtained");
            Log.d(TAG, "mProxyUrl " + proxyUrl);

            Log.d(TAG, "Sending proxy ready message to listener");

            // what 0 goes out before accept() is entered, since the player can connect only after
            // it learns this URL.
            Message message = Message.obtain();
            message.what = 0;
            message.obj = proxyUrl;
            handler.sendMessage(message);

            Log.d(TAG, "Waiting for Mediaplayer client to connect");
            while (clientSocket == null && !Thread.currentThread().isInterrupted()) {
                try {
                    clientSocket = proxyServerSocket.accept();
                    if (clientSocket != null) {
                        Log.d(TAG, "Mediaplayer client connected");
                    }
                } catch (SocketTimeoutException ste) {
                    // ignore
                } catch (IOException e) {
                    // Any accept error other than a timeout ends the wait and leaves clientSocket
                    // null, so null is returned.
                    Log.e(TAG, "Error connecting to client", e);
                    break;
                }
            }
            // Only the one player is served, so the port is given back.
            proxyServerSocket.close();

        } catch (UnknownHostException e) {
            Log.e(TAG, "Error initializing server", e);
        } catch (IOException e) {
            Log.e(TAG, "Error initializing server", e);
        }

        Log.d(TAG, "########## /ProxySetup ##########");

        // null covers an interrupted wait, an accept error or a failure to create the server
        // socket. streamBody then posts a stop message.
        if (clientSocket == null) {
            return null;
        }

        try {

            // Read client request in case MediaPlayer implementation needs it
            Log.d(TAG, "########## ClientRequest ##########");
            java.io.InputStream clientIn = new BufferedInputStream(clientSocket.getInputStream());
            BufferedReaderEnhanced inreader = new BufferedReaderEnhanced(new InputStreamReader(clientIn));

            String line;
            // The request lines are only logged. Nothing in them changes the reply, which is the
            // same for any path or header the player sends.
            while ((line = inreader.readLineNonBlocking()) != null) {
                Log.d(TAG, line);
            }
            Log.d(TAG, "########## /ClientRequest ##########");

            proxyOutputStream = clientSocket.getOutputStream();
            // getBytes() uses the platform default charset, so any non-ASCII header value is
            // encoded with it.
            byte[] proxyHeaderBytes = proxyHeaders.getBytes();

            proxyOutputStream.write(proxyHeaderBytes, 0, proxyHeaderBytes.length);

        } catch (IOException e) {
            e.printStackTrace();
        }

        return proxyOutputStream;
    }

    /**
     * Starts a new redirect chain with the hop count at 0.
     */
    private Response requestUrl(URL url) {
        return requestUrlWithRedirects(url, 0);
    }

    /**
     * The count is raised before each request. Counts 0, 1 and 2 each make a request, and a call
     * with 3 returns null without posting a message. That allows the first request plus at most
     * two redirect hops. Only 302 is followed. Other 3xx codes fall into the error branch and post
     * what 4.
     */
    private Response requestUrlWithRedirects(URL url, int redirectCount) {
        if (redirectCount >= 3) {
            // Do not follow redirects further than 3
            return null;
        }

        redirectCount++;

        Response response;

        try {
            Log.d(TAG, "Requesting URL: " + url.toString());

            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .header("User-Agent", userAgent)
                    .header("Icy-MetaData", "1")
                    .build();

            try {
                // A timeout from execute posts what 3. Any other I/O failure reaches the outer
                // catch and posts what 1 with false.
                response = httpClient.newCall(request).execute();
            } catch (SocketTimeoutException exception) {
                Log.e(TAG, "Socket Timeout", exception);
                exception.printStackTrace();

                Message message = Message.obtain();
                message.what = 3;
                message.obj = false;
                handler.sendMessage(message);

                return null;
            }

            Set<String> headerKeys = response.headers().names();

            if (headerKeys == null) {
                Log.e(TAG, "Unable to get headers from connection.");
                return null;
            } else if (response.code() == 302) {
                try {
                    Log.d(TAG, "Server redirected to: " + response.header("Location"));
                    // The redirect's body is closed before the next request so its connection is
                    // released. The response from the deeper call, null included, replaces this
                    // one.
                    URL redirectUrl = new URL(response.header("Location"));
                    response.body().close();
                    response = requestUrlWithRedirects(redirectUrl, redirectCount);
                } catch (MalformedURLException e) {
                    Log.e(TAG, "Redirect URL is incorrect" + e.getMessage());
                    // A redirect without a usable target fails like any other unexpected status.
                    response.body().close();
                    Message message = Message.obtain();
                    message.what = 4;
                    message.obj = false;
                    handler.sendMessage(message);
                    return null;
                }
            } else if (response.code() == 200) {
                // Check for Content-Type of PLS playlists
                String responseContentType = response.header("Content-Type");
                // A content type containing "scpls", for example "audio/x-scpls", marks a PLS
                // playlist. The playlist is replaced by the response of the stream it names.
                // headerKeys is then refreshed so the loop below reports that stream's headers,
                // not the playlist's.
                if (responseContentType != null && responseContentType.contains("scpls")) {
                    // The scpls content type is used by SHOUTcast as playlist files for an audio stream.
                    if ((response = parseShoutcastPlaylist(response)) == null) {
                        return null;
                    }
                    headerKeys = response.headers().names();
                }

                Log.d(TAG, "########## ServerHeaders " + url.toString() + " ##########");

                // print http version plus status code
                Log.d(TAG, response.protocol().toString().toUpperCase() + " " + response.code() + " " + response.message());

                // Each response header is posted as its own what 2 attribute. An icy-name header,
                // for example, reaches the listener the same way as metadata parsed later from the
                // stream.
                for (String responseHeaderKey : headerKeys) {
                    Log.d(TAG, responseHeaderKey + ": " + response.headers().get(responseHeaderKey));

                    Message message = Message.obtain();
                    message.what = 2;
                    message.obj = new MetadataAttribute(responseHeaderKey, response.headers().get(responseHeaderKey));
                    handler.sendMessage(message);
                }

                Log.d(TAG, "########## /ServerHeaders " + url.toString() + " ##########");
            } else {
                // Any other status code is treated as an error
                Log.d(TAG, "Recieved " + response.code() + " for " + url.toString());

                // Every status other than 200 and 302 ends here as a what 4 failure.
                Message message = Message.obtain();
                message.what = 4;
                message.obj = false;
                handler.sendMessage(message);

                return null;
            }
        } catch (IOException e) {
            Log.e(TAG, "Failed to open connection", e);
            e.printStackTrace();

            Message message = Message.obtain();
            message.what = 1;
            message.obj = false;
            handler.sendMessage(message);

            return null;
        }

        return response;
    }

    /**
     * Reads the playlist body line by line and uses only key=value lines inside the [playlist]
     * section; any other bracketed section header ends it. File1 gives the stream URL, and a later
     * valid File1 overwrites an earlier one. Title1 is posted as an icy-name attribute. The chosen
     * URL is requested through requestUrl with a fresh redirect count. With no usable File1 the
     * method returns null without posting a failure message.
     */
    private Response parseShoutcastPlaylist(Response response) {
        Log.d(TAG, "########## ShoutcastHandling ##########");
        URL streamUrl = null;

        BufferedReader bufferedReader = new BufferedReader(response.body().charStream());
        String line;
        Boolean inPlaylist = false;

        try {
            while ((line = bufferedReader.readLine()) != null) {
                Log.d(TAG, line);

                if (line.equalsIgnoreCase("[playlist]")) {
                    inPlaylist = true;
                } else if (line.startsWith("[") && line.endsWith("]")) {
                    inPlaylist = false;
                }

                if (inPlaylist) {
                    // A split limit of 2 keeps any '=' inside the value, such as one in a URL
                    // query string.
                    String metaPair[] = line.split("=", 2);
                    if (metaPair.length == 2) {
                        if (metaPair[0].equalsIgnoreCase("File1")) {
                            try {
                                streamUrl = new URL(metaPair[1]);
                            } catch (MalformedURLException e) {
                                Log.e(TAG, "Redirect URL is incorrect" + e.getMessage());
                            }
                        } else if (metaPair[0].equalsIgnoreCase("Title1")) {
                            Message message = Message.obtain();
                            message.what = 2;
                            message.obj = new MetadataAttribute("icy-name", metaPair[1]);
                            handler.sendMessage(message);
                        }
                    }
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Error reading Shoutcast body: " + e.getMessage());
        }
        Log.d(TAG, "########## /ShoutcastHandling ##########");
        // The playlist body is read to the end and closed before the stream request, so only the
        // stream's response stays open.
        response.body().close();

        if (streamUrl != null) {
            Log.d(TAG, "Shoutcast server redirected to: " + streamUrl.toString());

            response = requestUrl(streamUrl);
        } else {
            response = null;
        }

        return response;
    }

    /**
     * Reads metadata block from the stream and parses it
     *
     * @param bufferedInputStream InputStream
     */
    private void readMetadata(InputStream bufferedInputStream) {
        // ICY metadata starts with one length byte that counts 16-byte units. A byte of 3 means 48
        // bytes follow, and 0 means no metadata in this interval. At end of stream read() returns
        // -1, which gives -16, so nothing is read.
        ByteArrayOutputStream metaDataBytes = new ByteArrayOutputStream();
        int oneByte;
        int metaLength;

        try {
            //get meta length
            metaLength = 16 * bufferedInputStream.read();

            // read metadata stream
            if (metaLength > 0) {
                for (int i = 0; i < metaLength; i++) {
                    // Exactly metaLength bytes are consumed, which keeps the stream aligned with
                    // the next interval. Zero padding bytes and -1 are not stored, so the decoded
                    // text has no trailing NUL characters.
                    if ((oneByte = bufferedInputStream.read()) > 0) {
                        metaDataBytes.write(oneByte);
                    }
                }

                if (running) {
                    parseMetadata(decodeMetadata(metaDataBytes));
                }
            }
        } catch (IOException e) {
            String exceptionMsg = e.getMessage();
            Log.d(TAG, "Could not read metadata: " + exceptionMsg);
            // Here running is cleared when the message is missing or equals "thread interrupted".
            // Other read errors leave it set, and the copy loop then deals with its own next read.
            if(exceptionMsg == null || exceptionMsg.equalsIgnoreCase("thread interrupted")){
                running = false;
            }
        }
    }

    /**
     * Decodes metadata to String
     *
     * @param metaDataByteFragment Metadata byte fragment
     * @return Fully decoded metadata
     */
    private String decodeMetadata(ByteArrayOutputStream metaDataByteFragment) {
        // The detector guesses a charset from the block's bytes alone. When it gives no answer,
        // the bytes are decoded with the platform default charset. If the detected name is
        // unsupported, the result stays the empty string, and that block yields no attributes.
        String metaData = "";
        String metaDataStringEncoding = null;

        UniversalDetector detector = new UniversalDetector(null);

        byte[] metadataBytes = metaDataByteFragment.toByteArray();
        detector.handleData(metadataBytes, 0, metadataBytes.length);
        detector.dataEnd();

        metaDataStringEncoding = detector.getDetectedCharset();
        Log.d(TAG, "METADATA ENCODING: " + metaDataStringEncoding);

        if (metaDataStringEncoding == null) {
            metaData = metaDataByteFragment.toString();
        } else {
            try {
                metaData = metaDataByteFragment.toString(metaDataStringEncoding);
            } catch (UnsupportedEncodingException e) {
                String exceptionMsg = e.getMessage();
                Log.d(TAG, "Unsupported encoding of metadata: " + exceptionMsg);
                if(exceptionMsg.equalsIgnoreCase("thread interrupted")){
                    running = false;
                }
            }
        }

        Log.d(TAG, "DECODED METADATA: " + metaData);

        // The passed buffer is emptied and closed here, so the caller cannot reuse its contents
        // after decoding.
        metaDataByteFragment.reset();
        try {
            metaDataByteFragment.close();
        } catch (IOException e) {
            String exceptionMsg = e.getMessage();
            Log.d(TAG, "Could not close metadata: " + exceptionMsg);
            if(exceptionMsg.equalsIgnoreCase("thread interrupted")){
                running = false;
            }
        }

        return metaData;
    }

    /**
     * Example: "StreamTitle='Artist - Song';StreamUrl='';" splits into "StreamTitle='Artist -
     * Song'" and "StreamUrl=''". The first posts key StreamTitle with value Artist - Song. The
     * second unquotes to an empty value and is dropped.
     */
    private void parseMetadata(String rawMetaData) {
        for (String metaLine : splitMetadata(rawMetaData)) {
            // Skips empty parts, such as the one between ";;", and parts made only of whitespace.
            if(metaLine == null || metaLine == "" || metaLine.length() <= 0 || metaLine.matches("^\\s+$")){
                continue;
            }

            Log.d(TAG, "METAPART:" + metaLine);

            String metaPair[] = metaLine.split("=", 2);

            if (metaPair.length > 1) {

                // The key keeps only letters, digits, underscores and hyphens, so " StreamTitle"
                // becomes "StreamTitle".
                metaPair[0] = metaPair[0].replaceAll("[^\\w-]", "");
                // clean metavalue (stream description etc)
                metaPair[1] = metaPair[1].replaceAll("^[\\s=]+\'", "\'");
                // Two cleaning passes run on the value. The one above removes whitespace or extra
                // '=' before an opening quote, so "=='x'" becomes "'x'". This one trims both ends
                // and deletes every tab, CR and LF inside, so "'a\nb'" becomes "'ab'".
                metaPair[1] = metaPair[1].replaceAll("^\\s+|\\s+$|[\\n\\r\\t]", "");

                Log.d(TAG, "METAKEY:" + metaPair[0]);
                Log.d(TAG, "METAVALUE:" + metaPair[1]);

                // Only single-quoted values are reported; unquoted values and a lone quote are
                // logged and dropped.
                if (metaPair[1].length() > 1 && metaPair[1].startsWith("'") && metaPair[1].endsWith("'")) {
                    // Remove leading and trailing "'"
                    metaPair[1] = metaPair[1].substring(1, metaPair[1].length() - 1);

                    // remove html entities
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        //noinspection deprecation
                        metaPair[1] = Html.fromHtml(metaPair[1]).toString();
                    } else {
                        // Decodes HTML entities, e.g. "&amp;" becomes "&".
                        metaPair[1] = Html.fromHtml(metaPair[1], Html.FROM_HTML_MODE_LEGACY).toString();
                    }

                    // The value can still be empty after unquoting or entity decoding, as with
                    // "''". Only a non-empty value is posted as a what 2 attribute.
                    if (metaPair[0] != null && metaPair[1] != null && metaPair[0] != "" && metaPair[1] != "" && metaPair[1].length() > 0) {
                        Message message = Message.obtain();
                        message.what = 2;
                        message.obj = new MetadataAttribute(metaPair[0], metaPair[1]);
                        handler.sendMessage(message);
                    }
                }
            } else {
                // A part without '=' cannot form a key and value pair and is only logged.
                Log.d(TAG, "Error in decoding metadata");
            }
        }
    }

    /**
     * Splits metadata into a list of metadata parts
     *
     * @param metaData Raw metadata string, parts separated by ';'
     * @return Stringlist with metadata parts
     */
    private List<String> splitMetadata(String metaData) {
        // Splits on semicolons that lie outside single quotes. A quote opens a quoted run. Inside
        // one, a quote closes it only when followed by optional whitespace and ';', or when it is
        // the last character, so apostrophes inside values survive. Trace "StreamTitle='Don't
        // Stop';StreamUrl='x';": the apostrophe in Don't is followed by "t Stop" and keeps the run
        // open. The quote before ';' closes it, and that ';' splits the text into
        // "StreamTitle='Don't Stop'" and "StreamUrl='x'". A trailing ';' adds no empty last part,
        // and an empty string gives an empty list.
        Boolean inQuote = false;
        int position = 0;
        String metaKeyPart = "";
        String followingText;
        List<String> metaParts = new ArrayList<>();

        if (metaData.length() > 0) {
            while (position < metaData.length()) {
                followingText = metaData.substring(position + 1);

                if ("'".equalsIgnoreCase(String.valueOf(metaData.charAt(position)))) {
                    Pattern p = Pattern.compile("^\\s*;.*", Pattern.DOTALL);
                    Matcher m = p.matcher(followingText);

                    if (inQuote && (m.find() || (position + 1) == metaData.length())) {
                        inQuote = false;
                    } else {
                        inQuote = true;
                    }
                }
                if (";".equalsIgnoreCase(String.valueOf(metaData.charAt(position))) && !inQuote) {
                    metaParts.add(metaKeyPart);
                    metaKeyPart = "";
                } else {
                    metaKeyPart += String.valueOf(metaData.charAt(position));

                    // The last character flushes the part being built, since no ';' follows it.
                    // When the last character is ';', the part was already flushed above.
                    if (position == metaData.length() - 1) {
                        metaParts.add(metaKeyPart);
                        metaKeyPart = "";
                    }
                }
                position++;
            } // while (position < metaData.length())
        }

        return metaParts;
    }

}
