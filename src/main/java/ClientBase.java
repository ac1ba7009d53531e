/*
 * Runs one remote-control session on its own thread. The constructor resolves the server address
 * and transport from the app and settings, then starts the thread. run optionally logs in through
 * a relay or proxy first. It then performs the session handshake and loops, draining the outgoing
 * queue and exchanging encrypted frames. Each exchange goes encodeMessage → sendReceive (raw
 * socket or HTTP POST, with fallback to HTTP) → handlePacket, which moves stage from 0 to 1 to 2
 * and hands payloads to main. stage, packetLength, errorCode, flags and pollDelay are shared state
 * that every one of these methods reads and rewrites.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

import crypto.Checksum;
import crypto.TripleDES;
import crypto.MD5;

/**
 * One instance per connection attempt; main.activeClient names the instance whose results reach
 * the UI, and every instance compares itself with it before showing anything.
 */
public class ClientBase
        implements Runnable {

    private Thread thread;
    /**
     * Result of the last handlePacket call; the main loop in run keeps going only while this stays
     * true.
     */
    public volatile boolean hasData = true;
    public volatile boolean stopped = false;
    public volatile boolean connecting = false;
    /**
     * When set, the idle wait in run stops early and forces a poll once pollInterval has passed
     * since lastActivity.
     */
    public volatile boolean fastPoll = false;
    public volatile boolean handshakeDone = false;
    /**
     * Protocol stage: 0 expects the 16-byte key, 1 the login reply, 2 data frames.
     */
    public int stage = 0;
    /**
     * Exact byte count the next socketExchange or httpExchange reads: 16 for the key, 33 for the
     * login reply, 25 for a frame header, then the payload length taken from that header.
     */
    public int packetLength = 16;
    /**
     * Zero means no error; once nonzero, handlePacket ignores every packet, and buildErrorMessage
     * turns the code into text.
     */
    public int errorCode = 0;
    /**
     * Milliseconds to sleep between queue checks in run; 0 means send the next poll at once.
     */
    public int pollDelay = 0;
    public int payloadLength;
    /**
     * Text that, before the session is connected, carries a new online-service setting for the
     * app.
     */
    private static String newServerMarker = "\r\nSet new Online Service: ";
    private StreamConnection socketConn = null;
    private HttpConnection httpConn = null;
    private InputStream inStream = null;
    private OutputStream outStream = null;
    /**
     * Set to the raw 16-byte stage-0 packet, then overwritten in place by the 16 key bytes from
     * the decrypted stage-1 reply.
     */
    public byte[] sessionKey;
    /**
     * Four bytes taken from the stage-1 reply; encodeMessage copies them into each frame header,
     * and handlePacket refreshes them from every decrypted reply header.
     */
    public byte[] sessionId;
    /**
     * Reused across frames and only reallocated when a larger frame arrives; payloadLength gives
     * the valid part.
     */
    public byte[] payloadBuffer = null;
    private TripleDES cipher;
    private Checksum checksum;
    /**
     * Header flag byte for the next outgoing frame; encodeMessage sends it and clears it to 0.
     */
    public byte flags = 0;
    /**
     * Pending Message objects, read and changed only inside the synchronized queueMessage.
     */
    private Vector outQueue;
    private static String connectionWord = "Connection ";
    private static String errorWord = "error";
    public long lastActivity = 0;
    public long pollInterval;
    public long startTime;
    public boolean firstPacket = true;
    public boolean plainMode;
    public boolean secureMode;
    public boolean useSocket;
    private main app;
    private String hostAddress;
    private String userId;
    private String token;
    private String serverHost;
    private boolean proxyMode = false;
    private boolean altHostMode = false;
    private boolean connected = false;
    /**
     * Low three bits of the last reply's type byte, or -1; run reads it after the relay request.
     */
    private int responseType = -1;
    private int altPort = 6100;
    private int queueSize = 0;
    public static int defaultPort = 6100;
    private String lastError = "";
    private String errorDetail = "";
    private int serverVersionMajor = 0;
    private int serverVersionMinor = 0;
    private int serverMode = 0;
    private byte reserved = 0;
    private boolean directConnect = false;
    public boolean loopFlag = false;
    public boolean redirected = false;
    public String redirectHost;
    public String redirectPort;
    public boolean retryEnabled = true;
    public boolean fallbackUsed = false;
    /**
     * Relay id and session returned at the start of each HTTP reply; a nonzero relayId adds both
     * to the URL path of later requests.
     */
    public int relayId = 0;
    public long relaySession = 0L;
    public byte[] relayHeader;
    public boolean started;
    public boolean orientationSent;
    public boolean jpegCheckPending = true;

    /**
     * A non-null redirectHost makes this a direct connection to that host and port, which later
     * changes the handshake bytes and turns proxyMode off.
     */
    public ClientBase(boolean direct, String redirectHost, String redirectPort) {
        if (redirectHost != null) {
            this.redirectHost = redirectHost;
            this.redirectPort = redirectPort;
            this.redirected = true;
        }
        this.directConnect = direct;
        this.app = main.getInstance();
        main.directPending = false;
        // Settings value 0 selects raw sockets; any other value selects HTTP.
        this.useSocket = main.settings.getInt(main.keyConnectionMode) == 0;
        // The queue, cipher, checksum and addresses are only prepared when the app has a login.
        if (this.app.login != null) {
            this.plainMode = true;
            computePollInterval();
            this.outQueue = new Vector();
            this.cipher = new TripleDES();
            this.checksum = new Checksum();

            // The app's own server address wins over the stored setting, and a non-empty altServer
            // wins over both.
            if (this.app.serverAddress.length() == 0) {
                this.serverHost = main.settings.getValue(main.keyServer);
            } else {
                this.serverHost = this.app.serverAddress;
            }

            if (this.app.altServer.length() > 0) {
                this.serverHost = this.app.altServer;
            }

            // Sockets need an explicit port, so "host" becomes "host:6100" with the default port.
            if ((this.serverHost.length() > 0) && (this.useSocket) && (this.serverHost.indexOf(":") == -1)) {
                this.serverHost = new StringBuffer().append(this.serverHost).append(":").append(defaultPort).toString();
            }

            if ((!this.useSocket) && (this.serverHost.indexOf(":") != -1)) {
                this.serverHost = this.serverHost.substring(0, this.serverHost.indexOf(":"));
            }


            if (main.useProxy) {

                this.proxyMode = true;
            } else if ((this.app.altLogin != null) && (this.app.altLogin.length() > 0)) {
                this.altHostMode = true;
            }
            this.proxyMode = true;
            // Gives remoteId the alternate port when it has none and proxy mode is off.
            if ((this.app.remoteId.indexOf(":") == -1) && (!this.proxyMode)) {
                StringBuffer buffer;
                (buffer = new StringBuffer()).append(this.app.remoteId);
                this.app.remoteId = buffer.append(":").append(this.altPort).toString();
            }

            // Gives altServer a port when it has none: ":" plus defaultPort in proxy mode, or
            // altPort otherwise. Both fields start at 6100.
            if ((this.app.altServer.length() > 0) && (this.app.altServer.indexOf(":") == -1)) {
                StringBuffer buffer;
                (buffer = new StringBuffer()).append(this.app.altServer);
                this.app.altServer = buffer.append(':').toString();

                if (this.proxyMode) {
                    (buffer = new StringBuffer()).append(this.app.altServer);
                    this.app.altServer = buffer.append(defaultPort).toString();
                } else {
                    (buffer = new StringBuffer()).append(this.app.altServer);
                    this.app.altServer = buffer.append(this.altPort).toString();
                }
            }
        }
        // A redirected client connects directly, so run skips the relay login.
        if (this.redirected) {
            this.proxyMode = false;
        }
        // The thread starts last, after all fields are set; run waits 100 ms and then checks that
        // this instance is still the active client.
        this.thread = new Thread(this);
        this.thread.start();
    }

    /**
     * Modes 0–2 give 200, 500 or 1000 ms. Mode 3 reads a custom value, and 0 there becomes
     * 100000000 ms, so fast polling practically never fires. Other modes leave the value
     * unchanged. HTTP triples the result: mode 1 gives 1500 ms.
     */
    public void computePollInterval() {
        switch (main.settings.getInt(main.keyPollMode)) {
            case 0:
                this.pollInterval = 200L;
                break;
            case 1:
                this.pollInterval = 500L;
                break;
            case 2:
                this.pollInterval = 1000L;
                break;
            case 3:
                this.pollInterval = main.settings.getInt(main.keyPollInterval);
                if (this.pollInterval == 0L) {
                    this.pollInterval = 100000000L;
                }
                break;
        }
        if (!this.useSocket) {
            this.pollInterval *= 3L;
        }
    }

    public Message enqueueText(String text) {
        return queueMessage(text, false, null);
    }

    /**
     * Serves three calls. With null text and merge it only reports, through a dummy message,
     * whether anything waits. With null text alone it removes and returns the head of the queue.
     * With text it appends the message and may merge it into earlier ones.
     */
    public synchronized Message queueMessage(String text, boolean merge, byte[] data) {
        Message result = null;
        // with no text, "merge" only asks whether anything is waiting
        if ((text == null) && (merge)) {
            if (this.outQueue.size() > 0) {
                result = new Message("", null);
            }
            return result;
        }
        if (text == null) {
            if (this.outQueue.size() > 0) {
                result = (Message) this.outQueue.elementAt(0);
                this.outQueue.removeElementAt(0);
                this.queueSize = this.outQueue.size();
                // A dequeued message means there is traffic, so the next poll in run goes out
                // without sleeping.
                this.pollDelay = 0;
            }
        } else {
            this.outQueue.addElement(new Message(text, data));
            // Merging joins every "M B " message into the first one by dropping the 4-character
            // prefix of the later ones. The queue ["M B ab","K x","M B cd"] becomes ["M B abcd","K
            // x"].
            if (merge) {
                int i = -1;
                for (int x = 0; x < this.outQueue.size(); x++) {
                    String queued = ((Message) this.outQueue.elementAt(x)).text;
                    if ((queued != null) && (queued.length() > 4) && (queued.substring(0, 4).equals("M B "))) {
                        if (i == -1) {
                            i = x;
                        } else {
                            StringBuffer buffer;
                            (buffer = new StringBuffer()).append(((Message) this.outQueue.elementAt(i)).text);
                            ((Message) this.outQueue.elementAt(i)).text = buffer.append(queued.substring(4)).toString();
                            this.outQueue.removeElementAt(x);
                            // Steps back after a removal so the element that slid into slot x is
                            // still examined.
                            x--;
                        }
                    }
                }
            }

            this.queueSize = this.outQueue.size();
        }
        return result;
    }

    /**
     * Runs the whole connection: an optional relay or proxy login, then the session handshake,
     * then the send/poll loop until hasData goes false or stopped is set, then closes.
     */
    public void run() {
        try {
            this.startTime = System.currentTimeMillis();
            Thread.sleep(100L);
            Message message = null;
            this.lastActivity = System.currentTimeMillis();
            // A newer ClientBase may already have replaced this one during the 100 ms sleep; in
            // that case this thread quits without touching the UI.
            if (this != main.activeClient) {
                return;
            }
            if (!this.directConnect) {
                if (this.altHostMode) {
                    main.showStatus(0, new StringBuffer().append(main.strings.getStringOrDefault(main.msgConnecting)).append(" ").append(this.app.login).append('@').append(this.app.remoteId).append("\n").append(main.strings.getStringOrDefault(main.msgVia)).append(" ").append(this.app.altLogin).append('@').append(this.app.altServer).append("\n").append(main.strings.getStringOrDefault(main.msgWait)).toString());
                } else if (this.proxyMode) {
                    if ((this.app.remoteName != null) && (this.app.remoteName.length() > 0)) {
                        main.showStatus(0, new StringBuffer().append(main.strings.getStringOrDefault(main.msgConnecting)).append(": ").append(main.strings.getStringOrDefault(this.app.remoteName)).append(" (").append(this.app.remoteId).append(")\n").append(main.strings.getStringOrDefault(main.msgWait)).toString());
                    } else {
                        main.showStatus(0, new StringBuffer().append(main.strings.getStringOrDefault(main.msgConnecting)).append(": ").append(this.app.remoteId).append("\n").append(main.strings.getStringOrDefault(main.msgWait)).toString());
                    }
                } else {
                    main.showStatus(0, new StringBuffer().append(main.strings.getStringOrDefault(main.msgConnecting)).append(" ").append(this.app.login).append('@').append(this.app.remoteId).append("\n").append(main.strings.getStringOrDefault(main.msgWait)).toString());
                }
                Thread.sleep(50L);
            }
            // First phase: log in to the relay or proxy with its own credentials, then ask it for
            // the remote id.
            if ((this.altHostMode) || (this.proxyMode)) {
                boolean init = false;
                // Uses the alternate credentials unless this is proxy mode with no altServer; then
                // it uses the server's stored user and password settings.
                if ((!this.proxyMode) || (this.app.altServer.length() > 0)) {
                    this.hostAddress = this.app.altServer;
                    this.userId = this.app.altLogin;
                    this.token = this.app.altPassword;
                } else {
                    this.hostAddress = this.serverHost;
                    this.userId = main.settings.getValue(new StringBuffer().append(main.keyServer).append(main.keyUserSuffix).toString());
                    this.token = main.settings.getValue(new StringBuffer().append(main.keyServer).append(main.keyPasswordSuffix).toString());
                }
                // An empty token is replaced by the hex MD5 digest of its escaped form, so
                // encodeMessage can turn it into key bytes with hexToBytes.
                if ((this.token == null) || (this.token.length() == 0)) {
                    MD5 md5 = new MD5();
                    md5.reset();
                    md5.updateString(CommonUtils.escapeUnicode(this.token));

                    this.token = md5.hexDigest();
                }
                // The fixed 4-byte handshake returns the 16-byte key (stage 0 to 1). The empty
                // message at stage 1 makes encodeMessage build the 48-byte login block (stage 1 to
                // 2). The chain stops at the first reply handlePacket rejects.
                if (handlePacket(sendReceive(CommonUtils.hexToBytes("8a3b64f0"))) && handlePacket(sendReceive(encodeMessage(new Message("", null), 2)))) {
                    String request = CommonUtils.removeChars(this.app.remoteId, ". -");
                    if (this.proxyMode) {
                        request = new StringBuffer().append(request).append(";P2://").append(this.useSocket ? "DC:T//" : "").append(";").append(this.app.getClientInfo(true)).toString();
                    }
                    if (handlePacket(sendReceive(encodeMessage(new Message(request, null), 4)))) {
                        // The relay phase counts as done when the reply has no payload or is a
                        // type-6 message.
                        init = (this.packetLength == 0) || (this.responseType == 6);
                    }
                    // Set even when the request fails. From now on sendReceive adds a 4-byte
                    // length prefix to socket requests.
                    this.handshakeDone = true;
                }
                if ((!init) || (this.stopped)) {
                    if (this == main.activeClient) {
                        main.showStatus(2, buildErrorMessage());
                    }
                    closeConnections();
                    return;
                }
            }
            // Second phase starts the protocol over: stage 0 and a 16-byte read. connected now
            // makes handlePacket check the server version and stops it from demanding server mode
            // 3.
            this.connected = true;
            this.stage = 0;
            this.packetLength = 16;
            this.errorCode = 0;
            this.firstPacket = true;
            this.hostAddress = this.app.remoteId;
            this.userId = this.app.login;
            this.token = this.app.password;
            this.secureMode = false;
            byte[] handshake = CommonUtils.hexToBytes("8a3b64f0");
            // The direct handshake is 8 bytes: the 4-byte constant, then the low 4 bytes of the
            // port in little-endian order. Port 6100 (0x17D4) adds D4 17 00 00.
            if (this.redirected) {
                this.hostAddress = this.redirectHost;
                byte[] directHandshake = new byte[8];

                System.arraycopy(handshake, 0, directHandshake, 0, 4);
                System.arraycopy(CommonUtils.longToBytesLE(Long.parseLong(this.redirectPort)), 0, directHandshake, 4, 4);


                handshake = directHandshake;
            }
            if ((handlePacket(sendReceive(handshake))) && (handlePacket(sendReceive(encodeMessage(new Message("", null), 2))))) {
                if (!this.stopped) {
                    // The first queued message announces the client info, with the secure-mode
                    // variant once the stage-1 reply has set secureMode.
                    enqueueText(new StringBuffer().append("i ").append(this.app.getClientInfo(this.secureMode)).toString());
                }
                while ((this.hasData) && (!this.stopped)) {
                    message = null;
                    // With pollDelay 100, the wait below lasts at most 10 × 100 ms = 1 s on
                    // sockets and 100 × 100 ms = 10 s on HTTP before an empty poll goes out.
                    int drainLoops = this.useSocket ? 10 : 100;
                    // Waits while the queue is empty, no flag is pending and pollDelay is nonzero.
                    // Fast polling ends the wait by setting flags to 1 once pollInterval has
                    // passed without activity.
                    for (int loop = 0; (loop < drainLoops) && ((message = queueMessage(null, false, null)) == null) && (this.flags == 0) && (this.pollDelay != 0); loop++) {
                        if ((this.fastPoll) && (this.lastActivity + this.pollInterval < System.currentTimeMillis()) && (this.pollInterval != 0L)) {
                            this.flags = 1;
                        } else {
                            Thread.sleep(this.pollDelay);
                        }
                    }
                    // pollDelay 0 means the server reported more data or a message was just
                    // dequeued, so any pending poll flag is dropped.
                    if (this.pollDelay == 0) {
                        this.flags = 0;
                    }
                    if ((this.flags != 0) || (this.pollDelay == 0)) {
                        this.lastActivity = System.currentTimeMillis();
                    }
                    // A null message is encoded as an empty frame, which acts as a plain poll; the
                    // reply goes through the same handlePacket path.
                    handlePacket(sendReceive(encodeMessage(message, 2)));

                    // After an 'M' or 'K' message with nothing else queued, waits 250 ms and sets
                    // flags so the next iteration polls at once for the answer.
                    if ((message != null) && (message.text != null) && (message.text.length() > 1) && ((message.text.charAt(0) == 'M') || (message.text.charAt(0) == 'K')) && (this.pollDelay != 0) && (this.queueSize == 0) && (this.flags == 0)) {
                        Thread.sleep(250L);
                        this.flags = 1;
                    }
                }
            }

            // The loop ended without an explicit stop, so the error text is shown and this client
            // gives up its active role.
            if ((!this.stopped) && (this == main.activeClient)) {
                main.showStatus(2, buildErrorMessage());
                main.activeClient = null;
            }
            // On HTTP, once any packet has been handled, closes the connection and sends one empty
            // request with the skip flag set.
            if ((!this.useSocket) && (!this.firstPacket)) {
                closeConnections();
                httpExchange(null, true);
            }
        } catch (Exception exception) {
            this.lastError = exception.getMessage();
            if ((this == main.activeClient) && (this.app.login != null)) {
                if ((this.altHostMode) || (this.proxyMode)) {
                    main.showStatus(2, new StringBuffer().append(this.userId).append('@').append(this.serverHost).append("\n").append(connectionWord).append(errorWord).append(" catch").toString());
                } else {
                    main.showStatus(2, new StringBuffer().append(connectionWord).append(errorWord).append(" catch").toString());
                }
            }
            // Any exception here ends the session; the connections are still closed below.
            CommonUtils.logException("nr", this, exception);
        }


        closeConnections();
    }

    // stage 0 receives the session key, stage 1 the session id and server version, stage 2 data frames
    public boolean handlePacket(byte[] packet) {
        // A stopped client ignores every packet and reports no data, which ends the handshake
        // chains and the loop in run.
        if (this.stopped) {
            return false;
        }
        // hasData starts false, and only a successful branch sets it back to true. A null packet
        // or an existing errorCode therefore makes this return false.
        this.hasData = false;
        this.responseType = -1;
        try {
            if ((packet != null) && (this.errorCode == 0)) {
                // Stages are checked in the order 2, 1, 0. A packet that raises stage is therefore
                // never handled a second time by the next stage's block in the same call.
                if (this.stage == 2) {
                    // A valid frame reply begins with 3; any other first byte is error 6.
                    if (packet[0] != 3) {
                        this.errorCode = 6;
                        int i = 0;
                        for (; (i < packet.length) && (packet[i] == 0); i++) {
                        }
                        // When exactly the first 25 bytes are zero, the error becomes 14. A
                        // persistent counter under "E21" is then incremented, and "he" plus the
                        // count is appended to the "E" setting.
                        if (i == 25) {
                            this.errorCode = 14;

                            int errorCount = main.settings.getInt("E21") + 1;
                            main.settings.putInt("E21", errorCount);
                            this.lastError = CommonUtils.intToString(errorCount);
                            if (main.settings != null) {
                                main.settings.setValue("E", new StringBuffer().append(main.settings.getValue("E")).append("he").append(errorCount).toString());
                            }
                        }
                    } else {
                        // Decrypts the 24 bytes after the status byte into the same layout
                        // encodeMessage writes: 0–3 session id, 4–7 checksum, 8 type, 9–12 payload
                        // length.
                        packet = this.cipher.decrypt(packet, 1, 24);
                        System.arraycopy(packet, 0, this.sessionId, 0, 4);
                        byte type = packet[8];
                        // Stored in packetLength so the following sendReceive(null) reads exactly
                        // that many payload bytes without sending anything.
                        this.packetLength = ((int) CommonUtils.bytesToLong(packet, 9));

                        if (this.packetLength > 0) {
                            // A reply with a payload means more may be waiting, so the next poll
                            // in run goes out without delay.
                            this.pollDelay = 0;
                            byte[] payload = sendReceive(null);
                            if ((this.errorCode == 0) && (!this.stopped)) {
                                int kind;
                                this.responseType = kind = (type & 0x7);
                                if (kind == 1) {
                                    // For kind 1 a set 0x80 bit means the payload is not
                                    // encrypted, so it is passed through as is; all other kinds
                                    // are always decrypted.
                                    if ((type & 0x80) == 0) {
                                        this.cipher.decrypting = true;
                                        payload = this.cipher.decrypt(payload, 0, this.packetLength);
                                        this.cipher.decrypting = false;
                                    }
                                } else {
                                    payload = this.cipher.decrypt(payload, 0, this.packetLength);
                                }
                                this.checksum.reset();
                                this.checksum.update(payload, 0, payload.length);
                                // The checksum of the decrypted payload must match header bytes
                                // 4–7; a mismatch is error 7 and hasData stays false.
                                if (!CommonUtils.regionEquals(CommonUtils.longToBytesLE(this.checksum.getValue()), packet, 4, 4)) {
                                    this.errorCode = 7;
                                } else {
                                    this.hasData = true;
                                    if ((kind == 1) || (kind == 5)) {
                                        if ((kind == 5) && (this == main.activeClient) && (main.viewer != null)) {
                                            main.viewer.handleData(100, "", payload);
                                        }
                                        if ((kind == 1) && (this == main.activeClient)) {
                                            // Kind 1 payloads hold frames, each a 4-byte length
                                            // and its data. An 11-byte payload with a 3-byte frame
                                            // and then an empty frame moves j from 0 to 7 to 11
                                            // and stops. A length that runs past the end ends the
                                            // walk early.
                                            int j = 0;
                                            do {
                                                int frameLength = (int) CommonUtils.bytesToLong(payload, j);
                                                if ((frameLength < 0) || (frameLength > payload.length - j - 4)) {
                                                    break;
                                                }
                                                if (frameLength > 0) {
                                                    // Each non-empty frame replaces the buffer contents,
                                                    // and showStatus(5) is called for each one, so the
                                                    // consumer reads payloadBuffer before the next frame
                                                    // is copied in.
                                                    if ((this.payloadBuffer == null) || (frameLength > this.payloadBuffer.length)) {
                                                        this.payloadBuffer = new byte[frameLength];
                                                    }
                                                    this.payloadLength = frameLength;
                                                    System.arraycopy(payload, j + 4, this.payloadBuffer, 0, frameLength);
                                                    if (this == main.activeClient) {
                                                        main.showStatus(5, "");
                                                    }
                                                }
                                                j += 4 + frameLength;
                                            } while (j < payload.length);
                                        }
                                    } else {
                                        String received = CommonUtils.unescapeString(payload, 0, payload.length);
                                        int k;
                                        // Before the session is connected, text after the marker
                                        // sets a new online service. kind becomes -1 so none of
                                        // the text dispatches below fire, and responseType 2 is
                                        // reported.
                                        if ((!this.connected) && ((k = received.indexOf(newServerMarker)) != -1)) {
                                            received = received.substring(k + newServerMarker.length());

                                            this.app.setOnlineService(received);
                                            this.responseType = 2;
                                            kind = -1;
                                        }
                                        if ((kind == 4) && (this == main.activeClient) && (main.viewer != null)) {
                                            main.viewer.showText(received);
                                        }

                                        String text = received.replace('\r', ' ');
                                        if ((kind == 3) && (this == main.activeClient)) {
                                            main.showStatus(6, text);
                                        }
                                        if ((kind == 2) && (this == main.activeClient)) {
                                            main.showStatus(8, text);
                                        }
                                        // Kind 6 is either plain text shown as status 8, or a
                                        // "###" offer for a direct connection that this thread
                                        // tries while the relay session waits.
                                        if (kind == 6) {
                                            String directHost = "";
                                            String directPort = "";

                                            if (this == main.activeClient) {
                                                if ((text != null) && (text.length() >= 9) && (text.substring(0, 3).equals("###"))) {
                                                    try {
                                                        // After "//" becomes ":", fields are split on ":"
                                                        // starting after "###". Fields 2 and 3 joined by ":"
                                                        // form the host, and field 4 is the port.
                                                        // "###a:b:h:9:77:" gives host "h:9" and port "77". A
                                                        // last field with no ":" after it is not read.
                                                        text = CommonUtils.replaceAll(text, "//", ":");
                                                        int field = 0;
                                                        int i = 3;
                                                        while ((k = text.indexOf(":", i)) != -1) {
                                                            if ((field == 2) || (field == 3)) {
                                                                directHost = new StringBuffer().append(directHost).append(text.substring(i, k)).toString();
                                                                if (field == 2) {
                                                                    directHost = new StringBuffer().append(directHost).append(":").toString();
                                                                }
                                                            }
                                                            if (field == 4) {
                                                                directPort = text.substring(i, k);
                                                            }
                                                            i = k + 1;
                                                            field++;
                                                        }
                                                        // The direct client becomes active at once. This
                                                        // thread then polls every 100 ms for up to 65 s
                                                        // until the pending flag clears, the direct client
                                                        // stops, or the attempt is cancelled.
                                                        ClientBase directClient = main.activeClient = new ClientBase(true, directHost, directPort);
                                                        main.directCancelled = false;
                                                        main.directPending = true;
                                                        main.directStartTime = System.currentTimeMillis();
                                                        while ((main.activeClient != null) && (main.directPending) && (!directClient.stopped) && (!main.directCancelled) && (System.currentTimeMillis() - main.directStartTime < 65000L)) {
                                                            Thread.sleep(100L);
                                                        }
                                                        if (!directClient.stopped) {
                                                            // Pending cleared with the direct client still
                                                            // running means it took over: this relay session
                                                            // stops, records the direct host and port in main,
                                                            // and returns false to end its loop.
                                                            if (!main.directPending) {
                                                                this.stopped = true;
                                                                closeConnections();
                                                                main.directHost = directHost;
                                                                main.directPort = directPort;
                                                                return false;
                                                            }
                                                            // Still pending after the wait ended (timeout,
                                                            // cancel or no active client): this session takes
                                                            // the active role back and clears the pending flag.
                                                            main.activeClient = this;
                                                            main.directPending = false;
                                                        } else {
                                                            // The direct client stopped, so this session stops
                                                            // too.
                                                            this.stopped = true;
                                                            closeConnections();
                                                        }
                                                    } catch (Exception e) {
                                                        // A failure while parsing or starting the direct
                                                        // client keeps this session active.
                                                        main.activeClient = this;
                                                        main.directPending = false;
                                                    }
                                                } else {
                                                    main.showStatus(8, text);
                                                }
                                            }
                                        }
                                        if ((kind == 0) && (this == main.activeClient)) {
                                            main.showStatus(3, text);
                                        }
                                        if ((kind == 7) && (this == main.activeClient)) {

                                            main.showStatus(30, text);
                                        }
                                    }
                                }
                            }
                        } else {
                            // Empty reply: with bit 0x20 clear, run goes back to idling at 100 ms;
                            // with it set, pollDelay is left as is. Either way the session
                            // continues.
                            if ((type & 0x20) == 0) {
                                this.pollDelay = 100;
                            }
                            this.hasData = true;
                        }
                    }
                }
                if (this.stage == 1) {
                    // A login reply whose first byte is 0 is error 5.
                    if (packet[0] == 0) {
                        this.errorCode = 5;
                    } else {
                        // Decrypts 32 bytes under the token key set in encodeMessage. The session
                        // id and new 16-byte key are taken out, and all later frames use the new
                        // key.
                        packet = this.cipher.decrypt(packet, 1, 32);
                        this.sessionId = new byte[4];
                        System.arraycopy(packet, 0, this.sessionId, 0, 4);
                        System.arraycopy(packet, 4, this.sessionKey, 0, 16);
                        this.hasData = true;
                        this.cipher.setKey(this.sessionKey);
                        this.stage += 1;
                        // A full reply is 23 bytes after decryption: byte 20 minor version, byte
                        // 21 major version, low three bits of byte 22 the server mode. Any other
                        // length is error 11.
                        if (packet.length == 23) {
                            this.serverVersionMajor = packet[21];
                            this.serverVersionMinor = packet[20];
                            this.serverMode = (packet[22] & 0x7);
                        } else {
                            this.errorCode = 11;
                            this.hasData = false;
                        }
                        if (this.serverMode == 2) {
                            this.secureMode = true;
                        }
                        // In the session phase, a non-secure server must be at a version the
                        // client accepts, or the error is 9.
                        if ((this.connected) && (!this.secureMode) && (!CommonUtils.isVersionAtLeast(main.clientVersion, this.serverVersionMajor, this.serverVersionMinor))) {
                            this.errorCode = 9;
                            this.hasData = false;
                        }
                        // In the relay phase only server mode 3 is accepted; anything else is
                        // error 15.
                        if ((!this.connected) && (this.serverMode != 3)) {
                            this.errorCode = 15;
                            this.hasData = false;
                        }
                        // The connected status is shown for direct sessions and for the second
                        // phase, and never for the relay login itself. It is shown at level 0 when
                        // the credentials in use match the alternate login and server.
                        if ((this.hasData) && (packet.length == 23) && ((!this.proxyMode) && (!this.altHostMode) || (this.connected))) {
                            int level = 1;

                            if ((this.app.altLogin.equals(this.userId)) && (this.app.altServer.equals(this.hostAddress))) {
                                level = 0;
                            }
                            main.showStatus(level, new StringBuffer().append(main.strings.getStringOrDefault(main.msgConnected)).append("\n\n").append(main.strings.getStringOrDefault(main.msgServerVersion)).append(" ").append(this.serverVersionMajor).append(".").append(this.serverVersionMinor).toString());
                        }
                    }
                }
                if (this.stage == 0) {
                    // The raw reply is the key. Any length other than 16 is error 10 on the very
                    // first packet and 66 afterwards.
                    this.sessionKey = packet;
                    this.hasData = true;
                    this.stage += 1;

                    if (packet.length != 16) {
                        if (this.firstPacket) {
                            this.errorCode = 10;
                        } else {
                            this.errorCode = 66;
                        }
                        this.hasData = false;
                    }
                    this.firstPacket = false;
                }
            }
        } catch (Exception exception) {
            this.lastError = exception.getMessage();
            CommonUtils.logException(new StringBuffer().append("nd").append(this.stage).toString(), this, exception);
        }
        return this.hasData;
    }

    /**
     * Builds the bytes for the current stage: the login block at stage 1, a framed message at
     * stage 2, and null otherwise. It also sets packetLength to the size of the expected reply.
     */
    public byte[] encodeMessage(Message message, int type) {
        byte[] result = null;
        try {
            if (message == null) {
                message = new Message("", null);
            }
            // Only text messages are escaped; binary data is sent as given.
            if (message.data == null) {
                message.text = CommonUtils.escapeUnicode(message.text);
            }
            if (this.stage == 1) {
                // 48 bytes: the MD5 of the trimmed, upper-cased, escaped user id, then the stage-0
                // key encrypted under a key made from the hex token. The reply is 1 status byte
                // plus 32 encrypted bytes, hence 33.
                result = new byte[48];
                MD5 md5 = new MD5();
                md5.reset();
                md5.updateString(CommonUtils.escapeUnicode(this.userId.toUpperCase().trim()));
                System.arraycopy(md5.finish(), 0, result, 0, 16);
                this.cipher.setKey(CommonUtils.hexToBytes(this.token));
                System.arraycopy(this.cipher.encrypt(this.sessionKey), 0, result, 16, 32);
                this.packetLength = 33;
            }
            if (this.stage == 2) {
                byte[] raw;
                if (message.data == null) {
                    raw = message.text.getBytes();
                } else {
                    raw = message.data;
                    // Binary data always goes out with flag value 5, replacing any pending flag.
                    this.flags = 5;
                }
                long checksumValue = 0L;
                int length = raw.length;
                byte[] encrypted;
                // An empty message keeps checksum 0 and no body, so an empty poll is exactly 25
                // bytes.
                if (length > 0) {
                    this.checksum.reset();
                    this.checksum.update(raw, 0, length);
                    checksumValue = this.checksum.getValue();
                    encrypted = this.cipher.encrypt(raw);
                } else {
                    encrypted = raw;
                }
                // 13-byte header: session id, checksum, flag byte and body length, encrypted into
                // the 24 bytes that follow the type byte.
                byte[] header = new byte[13];
                System.arraycopy(this.sessionId, 0, header, 0, 4);
                System.arraycopy(CommonUtils.longToBytesLE(checksumValue), 0, header, 4, 4);
                header[8] = this.flags;
                if (!this.plainMode) {
                    // Without plainMode, bit 0x80 is added to the flag byte.
                    header[8] = ((byte) (header[8] | 0x80));
                }
                this.flags = 0;
                System.arraycopy(CommonUtils.longToBytesLE(encrypted.length), 0, header, 9, 4);
                byte[] headerEncrypted = this.cipher.encrypt(header);

                result = new byte[25 + encrypted.length];
                result[0] = ((byte) type);
                System.arraycopy(headerEncrypted, 0, result, 1, 24);
                if (raw.length > 0) {
                    System.arraycopy(encrypted, 0, result, 25, encrypted.length);
                }
                // The reply to any frame starts with a 25-byte header, which handlePacket decodes
                // at stage 2.
                this.packetLength = 25;
            }
        } catch (Exception exception) {
            this.lastError = exception.getMessage();
            CommonUtils.logException(new StringBuffer().append("ne").append(this.stage).toString(), this, exception);
        }
        return result;
    }

    /**
     * POSTs the 4-byte handshake to the server's "/_rdmc/" path on the default HTTP port. It
     * returns true only on HTTP 200 with 4 bytes read back; any exception counts as false.
     * socketExchange uses it to decide whether HTTP can replace a failed socket.
     */
    public boolean testConnection() {
        boolean result = false;
        InputStream in = null;
        OutputStream out = null;
        HttpConnection http = null;
        try {
            String url = "http://";
            if (this.serverHost.indexOf(":") != -1) {
                url = new StringBuffer().append(url).append(this.serverHost.substring(0, this.serverHost.indexOf(":"))).toString();
            } else {
                url = new StringBuffer().append(url).append(this.serverHost).toString();
            }
            (http = (HttpConnection) Connector.open(new StringBuffer().append(url).append("/_rdmc/").toString())).setRequestMethod("POST");
            http.setRequestProperty("Connection", "Keep-Alive");
            http.setRequestProperty("Content-Length", "4");
            out = http.openOutputStream();
            out.write(CommonUtils.hexToBytes("8a3b64f0"));
            if (http.getResponseCode() == HttpConnection.HTTP_OK) {
                if ((in = http.openInputStream()).read(new byte[4], 0, 4) == 4) {
                    result = true;
                }
            }
        } catch (Exception exception) {
        }
        try {
            if (http != null) {
                http.close();
            }
        } catch (Exception exception) {
        }
        try {
            if (in != null) {
                in.close();
            }
        } catch (Exception exception) {
        }
        try {
            if (out != null) {
                out.close();
            }
        } catch (Exception exception) {
        }
        return result;
    }

    // falls back to HTTP when the socket fails but the HTTP endpoint answers
    public byte[] sendReceive(byte[] data) {
        byte[] request;
        // After the handshake, socket requests carry a 4-byte little-endian length prefix, so a
        // 25-byte frame goes out as 29 bytes. Handshake bytes and null reads go out unframed.
        if ((this.useSocket) && (this.handshakeDone) && (data != null)) {
            request = new byte[data.length + 4];
            System.arraycopy(data, 0, request, 4, data.length);
            System.arraycopy(CommonUtils.longToBytesLE(data.length), 0, request, 0, 4);
        } else {
            request = data;
        }
        if (this.useSocket) {
            byte[] result = socketExchange(request);
            // Error 99 means the socket failed but HTTP answered. The client then switches to HTTP
            // for good, triples the poll interval, drops the port and resends the same unframed
            // data below. Redirected clients never fall back.
            if ((result == null) && (this.errorCode == 99) && (!this.redirected)) {
                this.errorCode = 0;
                this.useSocket = false;
                this.pollInterval *= 3L;
                if (this.serverHost.indexOf(":") != -1) {
                    this.serverHost = this.serverHost.substring(0, this.serverHost.indexOf(":"));
                }
                this.fallbackUsed = true;
            } else {
                return result;
            }
        }
        if (!this.useSocket) {
            // The first packet gets one try, so a wrong server fails fast.
            if (this.firstPacket) {
                return httpExchange(data, false);
            }
            byte[] result = null;
            // Up to three tries. The errors of the first two are cleared.
            for (int i = 0; (!this.stopped) && (i < 3) && ((result = httpExchange(data, false)) == null); i++) {
                // the last failure keeps its error for the message
                if (i < 2) {
                    this.errorCode = 0;
                    this.errorDetail = "";
                    this.lastError = "";
                }
            }
            // A fallback that succeeded is saved as the connection-mode setting, so later sessions
            // start on HTTP.
            if ((this.fallbackUsed) && (result != null) && (this.errorCode == 0)) {
                this.fallbackUsed = false;

                main.settings.putInt(main.keyConnectionMode, 1);
            }
            return result;
        }
        return null;
    }

    public byte[] httpExchange(byte[] requestData, boolean skip) {
        byte[] result = null;
        try {
            if (((this.httpConn != null) && (requestData != null)) || (skip)) {
                closeConnections();
            }
            if ((requestData != null) || (skip)) {
                this.inStream = null;
                this.outStream = null;
                try {
                    long startTime = System.currentTimeMillis();
                    try {
                        this.hostAddress = (this.serverHost + "/_rdmc/");
                        if (this.relayId != 0) {
                            this.hostAddress = this.hostAddress + this.relayId + "/" + Long.toString(this.relaySession) + "/";
                        }
                        this.httpConn = ((HttpConnection) Connector.open(new StringBuffer().append("http://").append(this.hostAddress).toString()));
                    } catch (SecurityException securityException) {
                        this.lastError = securityException.getMessage();
                        this.errorCode = 13;
                        return null;
                    } catch (IllegalArgumentException illegalArgument) {
                        this.lastError = illegalArgument.getMessage();
                        this.errorCode = 12;
                        return null;
                    } catch (ConnectionNotFoundException connectionNotFoundException) {
                        this.lastError = connectionNotFoundException.getMessage();
                        this.errorCode = 1;
                        // A failure within 100 ms of the start is error 2 instead of 1.
                        if (startTime + 100L > System.currentTimeMillis()) {
                            this.errorCode = 2;
                        }
                        return null;
                    }
                    this.httpConn.setRequestMethod("POST");
                    this.httpConn.setRequestProperty("Connection", "Keep-Alive");
                    int length = 0;
                    if (requestData != null) {
                        length = requestData.length;
                    }
                    this.httpConn.setRequestProperty("Content-Length", CommonUtils.intToString(length));
                    this.outStream = this.httpConn.openOutputStream();
                } catch (Exception exception) {
                    this.lastError = exception.getMessage();
                    this.errorCode = 1;
                    return null;
                } catch (Throwable throwable) {
                    this.lastError = new StringBuffer().append("+").append(throwable.getMessage()).toString();
                    this.errorCode = 1;
                    return null;
                }
            }
            // The reply length is decided by the caller through packetLength, not by the HTTP
            // response.
            byte[] buffer = new byte[this.packetLength];
            int hdr = 0;

            int x = 0;
            if (((requestData != null) && (!this.stopped)) || (skip)) {
                if (requestData != null) {
                    this.outStream.write(requestData);
                    main.bytesSent += requestData.length;
                }
                // A non-200 status ends the exchange with null; unless skipping, up to 1024 bytes
                // of the body are kept as errorDetail for the message.
                if (this.httpConn.getResponseCode() != HttpConnection.HTTP_OK) {
                    this.inStream = this.httpConn.openInputStream();
                    byte[] errBuf = new byte[1024];
                    if ((!skip) && ((hdr = this.inStream.read(errBuf, 0, 1024)) > 0)) {
                        this.errorDetail = new String(errBuf, 0, hdr);
                    }

                    return null;
                }
                this.inStream = this.httpConn.openInputStream();
                // The first reply starts with a 2-byte relay id, low byte first: bytes 0x34, 0x12
                // give 0x1234 = 4660. Every reply then has 4 session bytes.
                if (this.relayId == 0) {
                    this.relayHeader = new byte[4];
                    if (this.inStream.read(this.relayHeader, 0, 2) != 2) {
                        this.errorCode = 3;
                        return null;
                    }
                    this.relayId = ((this.relayHeader[1] & 0xFF) << 8);
                    this.relayId += (this.relayHeader[0] & 0xFF);
                }
                hdr = this.inStream.read(this.relayHeader, 0, 4);
                this.relaySession = CommonUtils.bytesToLong(this.relayHeader, 0);
                if (hdr != 4) {
                    this.errorCode = 3;
                    return null;
                }
            }
            int chunk;
            // Reads in chunks of at most 256 bytes until packetLength is reached, the stream ends,
            // or the client is stopped. A short read is error 3.
            while ((!this.stopped) && (x != this.packetLength) && (hdr != -1)) {
                chunk = this.packetLength - x;
                if (chunk > 256) {
                    chunk = 256;
                }
                if ((hdr = this.inStream.read(buffer, x, chunk)) > 0) {
                    main.bytesReceived += hdr;
                    x += hdr;
                }
            }
            if (x != this.packetLength) {
                this.errorCode = 3;
                buffer = null;
            }
            result = buffer;
        } catch (Exception exception) {
            this.lastError = exception.getMessage();
            result = null;
            this.errorCode = 4;
        }
        // On the first packet, connection errors 1 and 2 become 10. Any later error outside stage
        // 2 becomes 11, so buildErrorMessage reports handshake failures as a group.
        if ((this.firstPacket) && (this.errorCode != 0) && (this.errorCode <= 2)) {
            this.errorCode = 10;
        }
        if ((!this.firstPacket) && (this.errorCode != 0) && (this.stage != 2)) {
            this.errorCode = 11;
        }
        return result;
    }

    /**
     * Opens the socket once and reuses it for the whole session. Each call writes the request, if
     * any, then blocks until exactly packetLength bytes arrive. Error codes are remapped the same
     * way as in httpExchange.
     */
    public byte[] socketExchange(byte[] requestData) {
        byte[] result;
        try {
            if (this.socketConn == null) {
                this.inStream = null;
                this.outStream = null;
                try {
                    long startTime = System.currentTimeMillis();
                    try {
                        boolean httpReachable = false;
                        int attempt = 0;
                        // If the first attempt fails, HTTP is probed (except for redirected
                        // clients). If the second attempt also fails, the result is error 99 when
                        // HTTP answered; otherwise the exception is rethrown and mapped by the
                        // catches below. A success sets attempt to 3 to leave the loop.
                        while ((!this.stopped) && (attempt < 3)) {
                            attempt++;
                            try {
                                this.socketConn = ((StreamConnection) Connector.open(new StringBuffer().append("socket://").append(this.hostAddress).toString(), Connector.READ_WRITE));
                                if (this.socketConn != null) {
                                    attempt = 3;
                                }
                            } catch (Exception exception) {
                                if ((attempt == 1) && (!this.redirected)) {
                                    httpReachable = testConnection();
                                }
                                if (attempt == 2) {
                                    if (httpReachable) {
                                        this.errorCode = 99;
                                        return null;
                                    }
                                    throw exception;
                                }
                            }
                        }
                    } catch (SecurityException securityException) {
                        this.lastError = securityException.getMessage();
                        this.errorCode = 13;
                        return null;
                    } catch (IllegalArgumentException illegalArgument) {
                        this.lastError = illegalArgument.getMessage();
                        this.errorCode = 12;
                        return null;
                    } catch (ConnectionNotFoundException connectionNotFoundException) {
                        this.lastError = connectionNotFoundException.getMessage();
                        this.errorCode = 1;
                        if (startTime + 100L > System.currentTimeMillis()) {
                            this.errorCode = 2;
                        }
                        return null;
                    }
                    // The socket and both streams must open; otherwise error 1 and everything is
                    // closed so the next call starts over.
                    if ((this.socketConn == null) || ((this.inStream = this.socketConn.openInputStream()) == null) || ((this.outStream = this.socketConn.openOutputStream()) == null)) {
                        this.errorCode = 1;
                        closeConnections();
                        return null;
                    }
                } catch (Exception exception) {
                    this.lastError = exception.getMessage();
                    this.errorCode = 1;
                    return null;
                } catch (Throwable throwable) {
                    this.lastError = new StringBuffer().append("+").append(throwable.getMessage()).toString();
                    this.errorCode = 1;
                    return null;
                }
            }
            if ((requestData != null) && (!this.stopped)) {
                this.outStream.write(requestData);
                this.outStream.flush();
                main.bytesSent += requestData.length;
            }
            byte[] buffer = new byte[this.packetLength];
            int read = 0;

            int received = 0;
            int size;
            while ((!this.stopped) && (received != this.packetLength) && (read != -1)) {
                size = this.packetLength - received;
                if (size > 256) {
                    size = 256;
                }
                if ((read = this.inStream.read(buffer, received, size)) > 0) {
                    main.bytesReceived += read;
                    received += read;
                }
            }
            // A direct connection that does not return a 16-byte key clears the stored direct host
            // and port. The exception it throws is recorded as error 4.
            if ((this.redirected) && (this.stage == 0) && (received != 16)) {

                main.directHost = null;
                main.directPort = null;
                throw new Exception("Direct refused");
            }

            if (received != this.packetLength) {
                this.errorCode = 3;
                buffer = null;
            }
            result = buffer;
        } catch (Exception exception) {
            this.lastError = exception.getMessage();

            result = null;
            this.errorCode = 4;
        }
        if ((this.firstPacket) && (this.errorCode != 0) && (this.errorCode <= 2)) {
            this.errorCode = 10;
        }
        if ((!this.firstPacket) && (this.errorCode != 0) && (this.stage != 2)) {
            this.errorCode = 11;
        }
        return result;
    }

    /**
     * Closes each resource on its own so one failure does not leave the others open, then clears
     * all references so the next exchange reopens them.
     */
    public void closeConnections() {
        try {
            if (this.httpConn != null) {
                this.httpConn.close();
            }
        } catch (Exception exception) {
        }
        try {
            if (this.socketConn != null) {
                this.socketConn.close();
            }
        } catch (Exception exception) {
        }
        try {
            if (this.inStream != null) {
                this.inStream.close();
            }
        } catch (Exception exception) {
        }
        try {
            if (this.outStream != null) {
                this.outStream.close();
            }
        } catch (Exception exception) {
        }
        this.inStream = null;
        this.outStream = null;
        this.socketConn = (this.httpConn = null);
    }

    /**
     * Maps errorCode to a string id "E" plus a number, adjusting for proxy mode and the connected
     * phase. Unmapped codes, such as 6, 7, 66 and 99, give the "E22" text plus ": N" and the code:
     * 7 gives "…: N7".
     */
    public String buildErrorMessage() {
        int messageNumber = 0;

        switch (this.errorCode) {
            case 0:
                messageNumber = 1;
                break;
            case 1:
                messageNumber = 2;
                if (this.proxyMode) {
                    messageNumber = this.connected ? 16 : 13;
                }
                break;
            case 2:
                messageNumber = 3;
                break;
            case 3:
                messageNumber = 3;
                break;
            case 4:
                messageNumber = 4;
                break;
            case 5:
                messageNumber = 5;
                if ((this.connected) && (this.proxyMode)) {
                    messageNumber = 12;
                }
                break;
            case 8:
                messageNumber = 6;
                break;
            case 9:
                messageNumber = 7;
                break;
            case 10:
                messageNumber = 10;
                if (this.proxyMode) {
                    messageNumber = this.connected ? 17 : 14;
                }
                break;
            case 11:
                messageNumber = 11;
                if (this.proxyMode) {
                    messageNumber = this.connected ? 18 : 15;
                }
                break;
            case 12:
                messageNumber = 20;
                break;
            case 13:
                messageNumber = 19;
                break;
            case 14:
                messageNumber = 21;
                break;
            case 15:
                messageNumber = 22;
                break;
            default:
                messageNumber = -1;
        }

        String errorMessage;

        if (messageNumber == -1) {
            StringBuffer buffer;
            (buffer = new StringBuffer()).append(main.strings.getStringOrDefault("E22"));
            buffer.append(": N").append(CommonUtils.intToString(this.errorCode));
            errorMessage = buffer.toString();
        } else {
            errorMessage = main.strings.getStringOrDefault(new StringBuffer().append("E").append(CommonUtils.intToString(messageNumber)).toString());
        }
        // "number ~" takes the remote id, "host \"~\"" takes the host-name string, and any
        // remaining "~" takes the server host, in that order.
        if (errorMessage.indexOf("number ~") != -1) {
            errorMessage = CommonUtils.replaceAll(errorMessage, "~", this.app.remoteId);
        }
        if (errorMessage.indexOf("~") != -1) {
            errorMessage = CommonUtils.replaceAll(errorMessage, "host \"~\"", main.strings.getStringOrDefault(main.msgHostName));
        }
        if (errorMessage.indexOf("~") != -1) {
            errorMessage = CommonUtils.replaceAll(errorMessage, "~", this.serverHost);
        }
        // Message 7 (error 9) replaces "x.x" with the first three characters of the client version
        // string.
        if (messageNumber == 7) {
            errorMessage = CommonUtils.replaceAll(errorMessage, "x.x", main.versionString.substring(0, 3));
        }
        // The exception text and the HTTP error body are appended, each after a blank line, when
        // present.
        if ((this.lastError != null) && (this.lastError.length() > 0)) {
            errorMessage = new StringBuffer().append(errorMessage).append(CommonUtils.getLineSeparator()).append(CommonUtils.getLineSeparator()).append("Exception: ").append(this.lastError).toString();
        }
        if ((this.errorDetail != null) && (this.errorDetail.length() > 0)) {
            errorMessage = new StringBuffer().append(errorMessage).append(CommonUtils.getLineSeparator()).append(CommonUtils.getLineSeparator()).append(this.errorDetail).toString();
        }
        return errorMessage;
    }
}
