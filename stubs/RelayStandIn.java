/*
 * STAND-IN, not the real thing: plays the relay and one remote computer, neither of which can be
 * had here, over the client's own protocol, on this machine's loopback. The computer's desktop is
 * a picture drawn here, showing what the client sent (clicks, typed keys, clipboard).
 *
 * java -cp target/classes:target/test-classes RelayStandIn [--port 6100] [--http-port 80]
 *     [--id 123456789] [--login user] [--password secret] [--direct-port 0] [--new-relay ADDR]
 * A port of 0 turns that side off; --direct-port makes the relay offer a direct connection.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import crypto.Checksum;
import crypto.MD5;
import crypto.TripleDES;

public class RelayStandIn {
    static final int WIDTH = 640;
    static final int HEIGHT = 480;
    static final SecureRandom random = new SecureRandom();

    int port = 6100;
    int httpPort = 80;
    int directPort = 0;
    String computerId = "123456789";
    String login = "user";
    String password = "secret";
    String newRelay = null;
    long ticket = 4321;

    /** Every text the computer received, in order. */
    public final List<String> received = new ArrayList<String>();
    /** What the desktop shows. */
    public volatile String typed = "";
    public volatile String clipboard = "";
    public volatile String mouse = "";
    public volatile int clickX = -1;
    public volatile int clickY = -1;
    public volatile int version = 0;
    public volatile int directSessions = 0;
    boolean verbose = false;

    private final List<ServerSocket> listeners = new ArrayList<ServerSocket>();
    private final List<Socket> sockets = new ArrayList<Socket>();
    private HttpServer http;
    private final Map<Integer, Session> httpSessions = new HashMap<Integer, Session>();
    private final List<Session> sessions = new ArrayList<Session>();

    public static void main(String[] args) throws Exception {
        RelayStandIn standIn = start(args);
        standIn.verbose = true;
        System.out.println("Stand-in relay on 127.0.0.1:" + standIn.port + " (HTTP " + standIn.httpPort
            + "), computer ID " + standIn.computerId + ", login " + standIn.login);
    }

    public static RelayStandIn start(String... args) throws IOException {
        RelayStandIn s = new RelayStandIn();
        for (int i = 0; i + 1 < args.length; i += 2) {
            String v = args[i + 1];
            if (args[i].equals("--port")) s.port = Integer.parseInt(v);
            else if (args[i].equals("--http-port")) s.httpPort = Integer.parseInt(v);
            else if (args[i].equals("--direct-port")) s.directPort = Integer.parseInt(v);
            else if (args[i].equals("--id")) s.computerId = v;
            else if (args[i].equals("--login")) s.login = v;
            else if (args[i].equals("--password")) s.password = v;
            else if (args[i].equals("--new-relay")) s.newRelay = v;
            else throw new IllegalArgumentException("unknown flag " + args[i]);
        }
        if (s.port != 0) s.listen(s.port, false);
        if (s.directPort != 0) s.listen(s.directPort, true);
        if (s.httpPort != 0) s.startHttp();
        return s;
    }

    public synchronized void stop() {
        for (ServerSocket l : listeners) close(l);
        for (Socket c : sockets) close(c);
        if (http != null) http.stop(0);
    }

    /** The computer sends a text (kind 4) or data (kind 5) for the phone's viewer. */
    public void send(int kind, String text) {
        synchronized (sessions) {
            for (Session session : sessions) {
                synchronized (session) {
                    session.queue.add(concat(new byte[] { (byte) kind }, text.getBytes()));
                }
            }
        }
    }

    public String receivedText() {
        synchronized (received) {
            return String.join("\n", received);
        }
    }

    private static void close(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
        }
    }

    private void listen(int listenPort, final boolean direct) throws IOException {
        final ServerSocket server = new ServerSocket(listenPort, 10, InetAddress.getByName("127.0.0.1"));
        listeners.add(server);
        new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        final Socket socket = server.accept();
                        synchronized (RelayStandIn.this) {
                            sockets.add(socket);
                        }
                        new Thread(new Runnable() {
                            public void run() {
                                serveSocket(socket, direct);
                            }
                        }).start();
                    }
                } catch (IOException e) {
                }
            }
        }).start();
    }

    private void serveSocket(Socket socket, boolean direct) {
        Session session = new Session(direct, true);
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true) {
                byte[] answer = session.handle(session.read(in));
                if (answer == null) break;
                out.write(answer);
                out.flush();
            }
        } catch (IOException e) {
        }
        close(socket);
    }

    private void startHttp() throws IOException {
        try {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), httpPort), 10);
        } catch (IOException e) {
            System.out.println("HTTP side off: " + e);
            return;
        }
        http.createContext("/_rdmc/", new com.sun.net.httpserver.HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                serveHttp(exchange);
            }
        });
        http.start();
    }

    // Each POST is one message; the answer starts with relayId (first answer only) and relaySession.
    private void serveHttp(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        String[] parts = exchange.getRequestURI().getPath().split("/");
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        Session session;
        synchronized (httpSessions) {
            if (parts.length < 4) {
                session = new Session(false, false);
                session.relayId = 1 + random.nextInt(65000);
                session.relaySession = random.nextInt() & 0x7fffffff;
                httpSessions.put(session.relayId, session);
                answer.write(session.relayId & 0xff);
                answer.write(session.relayId >> 8);
            } else {
                session = httpSessions.get(Integer.parseInt(parts[2]));
            }
        }
        int code = 200;
        if (session == null) {
            code = 404;
        } else {
            answer.write(le(session.relaySession));
            if (body.length > 0) {
                byte[] packet = session.handle(body);
                if (packet != null) answer.write(packet);
            }
        }
        byte[] bytes = answer.toByteArray();
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    static byte[] le(long n) {
        return new byte[] { (byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24) };
    }

    static int readLE(byte[] b, int off, int count) {
        int n = 0;
        for (int i = count - 1; i >= 0; i--) n = (n << 8) | (b[off + i] & 0xff);
        return n;
    }

    static byte[] md5(String text) {
        MD5 md5 = new MD5();
        md5.reset();
        md5.updateString(CommonUtils.escapeUnicode(text));
        return md5.finish();
    }

    static long crc(byte[] data) {
        Checksum checksum = new Checksum();
        checksum.update(data, 0, data.length);
        return checksum.getValue();
    }

    /** One client connection: first to the relay (unless direct), then to the computer. */
    class Session {
        final boolean direct;
        final boolean socket;
        boolean relay;
        boolean prefixed = false;
        int stage = 0;
        byte[] challenge;
        byte[] sessionId;
        byte[] sessionKey;
        TripleDES cipher = new TripleDES();
        int relayId;
        int relaySession;
        final List<byte[]> queue = new ArrayList<byte[]>();
        // the view the client asked for: x, y, width, height, scaled width and height
        int[] view = null;
        int rotation = 0;
        int depth = 8;
        int jpegQuality = 0;
        int shownVersion = 0;

        Session(boolean direct, boolean socket) {
            this.direct = direct;
            this.socket = socket;
            this.relay = !direct;
            synchronized (sessions) {
                sessions.add(this);
            }
        }

        byte[] read(DataInputStream in) throws IOException {
            byte[] message;
            if (prefixed) {
                byte[] length = new byte[4];
                in.readFully(length);
                message = new byte[readLE(length, 0, 4)];
            } else if (stage == 0) {
                message = new byte[direct ? 8 : 4];
            } else if (stage == 1) {
                message = new byte[48];
            } else {
                byte[] head = new byte[25];
                in.readFully(head);
                int length = readLE(cipher.decrypt(head, 1, 24), 9, 4);
                message = Arrays.copyOf(head, 25 + length);
                in.readFully(message, 25, length);
                return message;
            }
            in.readFully(message);
            return message;
        }

        synchronized byte[] handle(byte[] message) {
            if (stage == 0) {
                if (readLE(message, 0, 4) != 0xf0643b8a) return null;
                if (direct && readLE(message, 4, 4) != (int) ticket) return null;
                if (direct) directSessions++;
                challenge = new byte[16];
                random.nextBytes(challenge);
                stage = 1;
                return challenge;
            }
            if (stage == 1) {
                byte[] key = md5(password);
                cipher.setKey(key);
                byte[] answer = new byte[33];
                byte[] proof = cipher.decrypt(message, 16, 32);
                if (!Arrays.equals(Arrays.copyOf(message, 16), md5(login.toUpperCase().trim()))
                        || !Arrays.equals(proof, challenge)) {
                    return answer;
                }
                sessionId = new byte[4];
                random.nextBytes(sessionId);
                sessionKey = new byte[16];
                random.nextBytes(sessionKey);
                byte[] body = new byte[23];
                System.arraycopy(sessionId, 0, body, 0, 4);
                System.arraycopy(sessionKey, 0, body, 4, 16);
                body[20] = 0; // minor version
                body[21] = 1; // major version
                body[22] = (byte) (relay ? 3 : 1);
                answer[0] = 1;
                System.arraycopy(cipher.encrypt(body), 0, answer, 1, 32);
                cipher.setKey(sessionKey);
                stage = 2;
                return answer;
            }
            int type = message[0];
            byte[] header = cipher.decrypt(message, 1, 24);
            int length = readLE(header, 9, 4);
            byte[] payload = length > 0 ? cipher.decrypt(message, 25, length) : new byte[0];
            String text = CommonUtils.unescapeString(payload, 0, payload.length);
            if (relay) {
                return join(type, text);
            }
            if (text.length() > 0) {
                synchronized (received) {
                    received.add(text);
                }
                if (verbose) System.out.println("received: " + text);
                command(text);
            }
            if (view != null && shownVersion != version && queue.isEmpty()) {
                queue.add(frame(2));
            }
            if (queue.isEmpty()) return packet(0, new byte[0], false);
            byte[] next = queue.remove(0);
            return packet(next[0], Arrays.copyOfRange(next, 1, next.length), !queue.isEmpty());
        }

        // The relay's answer to "<computer id>;P2://DC:T//;<client info>".
        private byte[] join(int type, String text) {
            String id = text.indexOf(';') == -1 ? text : text.substring(0, text.indexOf(';'));
            prefixed = socket;
            if (type != 4) return packet(0, new byte[0], false);
            if (newRelay != null) {
                return packet(0, ("This relay has moved.\r\nSet new Online Service: " + newRelay).getBytes(), false);
            }
            if (!id.equals(computerId.replace(".", "").replace("-", "").replace(" ", ""))) {
                return packet(0, ("Computer " + id + " is not known to this relay.").getBytes(), false);
            }
            relay = false;
            stage = 0;
            if (directPort != 0 && text.indexOf("DC:T") != -1) {
                return packet(6, ("###1:1:127.0.0.1:" + directPort + ":" + ticket + ":").getBytes(), false);
            }
            return packet(0, new byte[0], false);
        }

        // Frames (kind 1) go in single DES with the key's second half, as the client reads them
        // without flag 0x80; other kinds in the session's triple DES.
        private byte[] packet(int kind, byte[] payload, boolean more) {
            byte[] encrypted = payload;
            if (payload.length > 0 && kind == 1) {
                TripleDES single = new TripleDES();
                single.setKey(concat(Arrays.copyOfRange(sessionKey, 8, 16), Arrays.copyOfRange(sessionKey, 8, 16)));
                encrypted = single.encrypt(payload);
            } else if (payload.length > 0) {
                encrypted = cipher.encrypt(payload);
            }
            byte[] header = new byte[13];
            System.arraycopy(sessionId, 0, header, 0, 4);
            System.arraycopy(le(crc(payload)), 0, header, 4, 4);
            header[8] = (byte) (kind | (kind == 1 ? 0 : 0x80) | (more ? 0x20 : 0));
            System.arraycopy(le(encrypted.length), 0, header, 9, 4);
            byte[] answer = new byte[25 + encrypted.length];
            answer[0] = 3;
            System.arraycopy(cipher.encrypt(header), 0, answer, 1, 24);
            System.arraycopy(encrypted, 0, answer, 25, encrypted.length);
            return answer;
        }

        private void command(String text) {
            String[] w = text.split(" ");
            if (text.startsWith("S ") && w.length >= 7) {
                int[] s = new int[6];
                for (int i = 0; i < 6; i++) s[i] = Integer.parseInt(w[i + 1]);
                if (s[2] == 0 && s[3] == 0 && s[4] == 0) {
                    if (view == null) return;
                    // scroll the view
                    view[0] = Math.max(0, Math.min(WIDTH - view[2], view[0] + s[0]));
                    view[1] = Math.max(0, Math.min(HEIGHT - view[3], view[1] + s[1]));
                    queue.add(frame(1));
                    return;
                }
                depth = w.length > 7 ? Integer.parseInt(w[7]) : 8;
                if (s[4] == 2 && s[5] == 2) {
                    // may the phone scale? answered by a header of scaled size 2x2
                    byte[] f = concat(new byte[] { 1 }, header(new int[] { 0, 0, WIDTH, HEIGHT, 2, 2 }));
                    queue.add(concat(new byte[] { 1 }, concat(le(f.length), f)));
                    return;
                } else if (s[2] == 0 || s[3] == 0) {
                    view = new int[] { 0, 0, WIDTH, HEIGHT, s[4], s[5] };
                } else {
                    view = new int[] { s[0], s[1], Math.min(s[2], WIDTH), Math.min(s[3], HEIGHT), s[4], s[5] };
                }
                queue.add(frame(1));
            } else if (text.startsWith("D O ")) {
                rotation = Integer.parseInt(w[2]);
            } else if (text.startsWith("C C JPG ")) {
                jpegQuality = Integer.parseInt(w[3]);
            } else if (text.equals("C G")) {
                queue.add(concat(new byte[] { 7 }, clipboard.getBytes()));
            } else if (text.startsWith("C S ")) {
                clipboard = text.substring(4);
                version++;
            } else if (text.startsWith("M B ")) {
                mouseRecords(text.substring(4));
            } else if (text.startsWith("M ") && w.length == 4) {
                mouseEvent(w[1].equals("R") ? "right click" : "click", Integer.parseInt(w[2]), Integer.parseInt(w[3]));
            } else if (text.startsWith("K ")) {
                keys(text.substring(2));
            }
        }

        private byte[] header(int[] v) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int[] fields = { v[0], v[1], v[2], v[3], WIDTH, HEIGHT, v[4], v[5] };
            for (int f : fields) {
                out.write(f & 0xff);
                out.write(f >> 8);
            }
            out.write(depth == 24 ? 24 : 8);
            return out.toByteArray();
        }

        // Kind byte, then [length][frame]: frame 1 is header and tile, frame 2 a tile alone.
        private byte[] frame(int frameType) {
            shownVersion = version;
            boolean whole = view[2] == WIDTH && view[3] == HEIGHT;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(frameType);
            if (frameType == 1) {
                byte[] h = header(view);
                out.write(h, 0, h.length);
            }
            BufferedImage tile = tile();
            int[] place = { whole ? 0 : view[0], whole ? 0 : view[1], tile.getWidth(), tile.getHeight() };
            for (int f : place) {
                out.write(f & 0xff);
                out.write(f >> 8);
            }
            try {
                if (depth == 24 && jpegQuality > 0) {
                    javax.imageio.ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();
                    javax.imageio.ImageWriteParam param = writer.getDefaultWriteParam();
                    param.setCompressionMode(javax.imageio.ImageWriteParam.MODE_EXPLICIT);
                    param.setCompressionQuality(jpegQuality / 100f);
                    writer.setOutput(ImageIO.createImageOutputStream(out));
                    writer.write(null, new javax.imageio.IIOImage(tile, null, null), param);
                } else {
                    ImageIO.write(tile, "png", out);
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            byte[] f = out.toByteArray();
            return concat(new byte[] { 1 }, concat(le(f.length), f));
        }

        // The asked part of the desktop, scaled as asked, turned for "D O".
        private BufferedImage tile() {
            BufferedImage desktop = desktop();
            BufferedImage scaled = new BufferedImage(view[4], view[5], BufferedImage.TYPE_INT_RGB);
            Graphics2D g = scaled.createGraphics();
            g.drawImage(desktop, 0, 0, view[4], view[5], view[0], view[1], view[0] + view[2], view[1] + view[3], null);
            g.dispose();
            if (rotation == 0) return scaled;
            int w = scaled.getWidth();
            int h = scaled.getHeight();
            BufferedImage turned = new BufferedImage(h, w, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    if (rotation == 2) turned.setRGB(h - 1 - y, x, scaled.getRGB(x, y));
                    else turned.setRGB(y, w - 1 - x, scaled.getRGB(x, y));
                }
            }
            return turned;
        }
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    // Records of 4-hex-digit little-endian fields: "0000", x, y, then button codes.
    private void mouseRecords(String records) {
        int x = 0;
        int y = 0;
        for (int i = 0; i + 4 <= records.length(); i += 4) {
            int field = Integer.parseInt(records.substring(i + 2, i + 4) + records.substring(i, i + 2), 16);
            if (field == 0 && i + 12 <= records.length()) {
                x = Integer.parseInt(records.substring(i + 6, i + 8) + records.substring(i + 4, i + 6), 16);
                y = Integer.parseInt(records.substring(i + 10, i + 12) + records.substring(i + 8, i + 10), 16);
                i += 8;
            } else {
                mouseEvent(field == 1 ? "button down" : field == 2 ? "button up" : "button " + field, x, y);
            }
        }
    }

    private synchronized void mouseEvent(String what, int x, int y) {
        mouse = mouse.length() > 0 && mouse.length() < 120 ? mouse + ", " + what : what;
        clickX = x;
        clickY = y;
        version++;
    }

    static final String[] NAMES = { "CtrlAltDel", "Enter", "vk08", "Esc", "Tab", "Up", "Down", "Left", "Right",
        "PgUp", "PgDn", "Home", "End", "Ins", "Del", "Sp", "Ctrl", "Alt", "Shift", "LWin", "RWin", "Win", "App" };

    // Plain characters are typed; #-names are keys: Enter, Backspace and Space act, others show by name.
    private synchronized void keys(String text) {
        StringBuilder t = new StringBuilder(typed);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != '#' || i + 1 >= text.length()) {
                t.append(c == '\n' ? '|' : c);
                continue;
            }
            String rest = text.substring(i + 1);
            String name = null;
            if (rest.startsWith("#")) {
                t.append('#');
                i++;
                continue;
            }
            if (rest.matches("^(F\\d\\d|v[du][0-9a-fA-F]{2}).*")) name = rest.substring(0, rest.charAt(0) == 'F' ? 3 : 4);
            for (int n = 0; name == null && n < NAMES.length; n++) {
                if (rest.startsWith(NAMES[n])) name = NAMES[n];
            }
            if (name == null) {
                t.append(c);
                continue;
            }
            i += name.length();
            if (name.equals("Enter")) t.append('|');
            else if (name.equals("Sp")) t.append(' ');
            else if (name.equals("vk08")) t.setLength(Math.max(0, t.length() - 1));
            else t.append('[').append(name).append(']');
        }
        typed = t.toString();
        version++;
    }

    // The stand-in's desktop: coloured edges, a title, and what the client sent.
    synchronized BufferedImage desktop() {
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x3366cc));
        g.fillRect(0, 0, WIDTH, HEIGHT);
        g.setColor(new Color(0xff0000));
        g.fillRect(0, 0, 40, HEIGHT);
        g.setColor(new Color(0x00ff00));
        g.fillRect(WIDTH - 40, 0, 40, HEIGHT);
        g.setColor(new Color(0xffff00));
        g.fillRect(40, HEIGHT - 40, WIDTH - 80, 40);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 24));
        g.drawString("Stand-in desktop", 60, 40);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 16));
        g.drawString("Mouse: " + mouse + (clickX >= 0 ? " at " + clickX + "," + clickY : ""), 60, 80);
        g.drawString("Typed: " + typed, 60, 110);
        g.drawString("Clipboard: " + clipboard, 60, 140);
        if (clickX >= 0) {
            g.fillRect(clickX - 6, clickY - 1, 13, 3);
            g.fillRect(clickX - 1, clickY - 6, 3, 13);
        }
        g.dispose();
        return image;
    }
}
