/*
 * Stand-in for a MikroTik router running RouterOS, for tries and tests on this machine only: the
 * RouterOS API (TCP, 8728), the hotspot login portal (HTTP, 80) and the MNDP announcements (UDP),
 * answering what NCC's RouterOsClient, RouterInstaller and HotspotLogin send. It keeps its state in
 * memory and runs no RouterOS script: running the installer only walks the global fenladorWifi
 * through the states given with --states.
 *
 * Run from the project's root: java stubs/RouterStandIn.java [--setting value]...
 *   --listen 127.0.0.1     address of the API and the portal (a link-local one such as fe80::1%lo too)
 *   --api-port 8728        --portal-port 80
 *   --version 7.20.1       RouterOS version; below 6.43 the login takes the MD5 challenge
 *   --board "hAP ax3"      board name
 *   --user admin           --password ""        the router's admin account
 *   --mode advanced        device-mode; "none" for a router without device-mode
 *   --fetch, --scheduler, --hotspot yes|no      device-mode fields, left out when not given
 *   --offer ""             the version that an update offers; none when empty
 *   --hotspot-user ""      --hotspot-password ""   the portal's user; no portal when no user is set
 *   --states internet,hotspot,installation,fini   the installer's states, one step per print
 *   --mac 48:8F:5A:11:22:33  --link-local fe80::4a8f:5aff:fe11:2233   announced by MNDP
 *   --mndp 127.0.0.1:5678  where the MNDP packets go, one a second
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class RouterStandIn {
    private final Map<String, String> settings = row(
            "listen", "127.0.0.1", "api-port", "8728", "portal-port", "80", "version", "7.20.1",
            "board", "hAP ax3", "user", "admin", "password", "", "mode", "advanced", "offer", "",
            "hotspot-user", "", "hotspot-password", "", "states", "internet,hotspot,installation,fini",
            "mac", "48:8F:5A:11:22:33", "link-local", "fe80::4a8f:5aff:fe11:2233", "mndp", "127.0.0.1:5678");
    private final SecureRandom random = new SecureRandom();

    // Router state, shared by all connections.
    private String pendingMode;
    private String channel = "stable";
    private String latest = "";
    private String status = "";
    private int downloaded = -1; // percent of the RouterOS download, -1 when none runs
    private int nextId = 1;
    private final Map<String, String[]> scripts = new HashMap<>(); // id -> name, source
    private String[] states = new String[0];
    private int state = -1; // index in states of the next environment print, -1 before a run

    // Hotspot portal: the last CHAP values given to each client, and the clients logged in.
    private final Map<InetAddress, byte[][]> chaps = new HashMap<>();
    private final Set<InetAddress> loggedIn = new HashSet<>();

    public static void main(final String[] args) throws Exception {
        final var router = new RouterStandIn();
        for (var i = 0; i + 1 < args.length; i += 2) router.settings.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        router.run();
    }

    private String get(final String key) {
        return settings.get(key);
    }

    private void run() throws Exception {
        final var address = InetAddress.getByName(get("listen"));
        final var api = new ServerSocket(Integer.parseInt(get("api-port")), 16, address);
        new Thread(() -> {
            while (true) {
                try {
                    final var socket = api.accept();
                    synchronized (this) {
                        // A mode asked for with device-mode/update takes effect here when the next
                        // API connection is accepted; RouterOS applies it only after a power cut
                        // or button press confirms it.
                        if (pendingMode != null) { settings.put("mode", pendingMode); pendingMode = null; }
                    }
                    new Thread(() -> serve(socket)).start();
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
        if (!get("hotspot-user").isEmpty()) {
            final var portal = HttpServer.create(new InetSocketAddress(address, Integer.parseInt(get("portal-port"))), 16);
            portal.createContext("/", this::portal);
            portal.start();
        }
        System.out.println("RouterStandIn: RouterOS " + get("version") + " (" + get("board") + ") sur "
                + get("listen") + ":" + get("api-port") + (get("hotspot-user").isEmpty() ? ", sans portail" : ", portail Hotspot"));
        announce();
    }

    // ---- RouterOS API ----

    private void serve(final Socket socket) {
        try (socket) {
            final InputStream in = new BufferedInputStream(socket.getInputStream());
            final OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            String challenge = null;
            while (true) {
                final List<String> words = new ArrayList<>();
                for (var word = readWord(in); !word.isEmpty() || words.isEmpty(); word = readWord(in)) {
                    if (!word.isEmpty()) words.add(word);
                }
                final Map<String, String> attributes = new HashMap<>();
                for (final var word : words.subList(1, words.size())) {
                    final var equal = word.indexOf('=', 1);
                    if (equal > 0) attributes.put(word.substring(0, equal), word.substring(equal + 1));
                }
                final var command = words.get(0);
                if (command.equals("/login")) {
                    final var response = attributes.get("=response");
                    if (older(get("version"), "6.43") && response == null) {
                        challenge = hex(bytes(16));
                        sentence(out, "!done", "=ret=" + challenge);
                    } else if (get("user").equals(attributes.get("=name")) && (response == null
                            ? get("password").equals(attributes.get("=password"))
                            : challenge != null && response.equals("00" + hex(md5(new byte[]{0},
                                    get("password").getBytes(StandardCharsets.UTF_8), unhex(challenge)))))) {
                        sentence(out, "!done");
                    } else {
                        trap(out, "invalid user name or password (6)");
                    }
                } else if (command.equals("/system/device-mode/update")) {
                    synchronized (this) { pendingMode = attributes.get("=mode"); }
                    // The router now waits for its power to be cut: no reply.
                } else {
                    final var reply = answer(command, attributes);
                    if (reply == null) return; // the router reboots
                    if (reply.trap() != null) {
                        trap(out, reply.trap());
                        continue;
                    }
                    final var proplist = attributes.get("=.proplist");
                    for (final var row : reply.rows()) {
                        final List<String> sentence = new ArrayList<>(List.of("!re"));
                        row.forEach((key, value) -> {
                            if (proplist == null || List.of(proplist.split(",")).contains(key)) sentence.add("=" + key + "=" + value);
                        });
                        sentence(out, sentence.toArray(new String[0]));
                    }
                    sentence(out, reply.ret() == null ? new String[]{"!done"} : new String[]{"!done", "=ret=" + reply.ret()});
                }
            }
        } catch (IOException closed) {
            // the phone left
        }
    }

    /** The rows of !re sentences, the =ret= of !done, or the message of a !trap. */
    private record Reply(List<Map<String, String>> rows, String ret, String trap) {
        static Reply refuse(final String message) {
            return new Reply(List.of(), null, message);
        }
    }

    /** The reply to a command, or null when the router reboots. */
    private synchronized Reply answer(final String command, final Map<String, String> attributes) {
        final List<Map<String, String>> rows = new ArrayList<>();
        switch (command) {
            case "/system/resource/print" -> rows.add(row("version", get("version"), "board-name", get("board")));
            case "/system/device-mode/print" -> {
                if (get("mode").equals("none")) return Reply.refuse("no such command prefix");
                final var row = row("mode", get("mode"));
                for (final var feature : new String[]{"fetch", "scheduler", "hotspot"}) {
                    if (settings.containsKey(feature)) row.put(feature, get(feature));
                }
                rows.add(row);
            }
            case "/system/package/update/set" -> channel = attributes.getOrDefault("=channel", channel);
            case "/system/package/update/check-for-updates" -> {
                latest = get("offer");
                status = latest.isEmpty() ? "System is already up to date" : "New version is available";
            }
            case "/system/package/update/print" -> {
                if (downloaded >= 0) {
                    // Each update print moves the download on by 25 %, so the fourth print after
                    // install sets the new version and closes the connection as a reboot; RouterOS
                    // downloads at its own pace, whatever the prints.
                    downloaded += 25;
                    if (downloaded >= 100) {
                        settings.put("version", latest);
                        downloaded = -1;
                        latest = "";
                        status = "";
                        return null;
                    }
                    status = "Downloading " + downloaded + "%";
                }
                rows.add(row("channel", channel, "installed-version", get("version"), "latest-version", latest, "status", status));
            }
            case "/system/package/update/install" -> {
                if (latest.isEmpty()) return Reply.refuse("no new version to install");
                downloaded = 0;
                status = "Downloading 0%";
            }
            case "/system/script/add" -> {
                final var id = "*" + Integer.toHexString(nextId++).toUpperCase();
                scripts.put(id, new String[]{attributes.get("=name"), attributes.getOrDefault("=source", "")});
                return new Reply(rows, id, null);
            }
            case "/system/script/run" -> {
                var script = script(attributes.get("=number"));
                if (script == null) return Reply.refuse("no such item");
                final var starter = java.util.regex.Pattern.compile("^:execute script=\"/system script run (\\S+)\"$")
                        .matcher(script[1]);
                if (starter.find()) script = script(starter.group(1));
                if (script != null && script[1].contains("fenladorWifi")) {
                    states = get("states").split(",");
                    state = 0;
                }
            }
            case "/system/script/environment/print" -> {
                // ?name is the only query word honoured, and only on this print; RouterOS filters
                // the rows of any print by its query words.
                final var name = attributes.get("?name");
                if (state >= 0 && (name == null || name.equals("fenladorWifi"))) {
                    rows.add(row(".id", "*E1", "name", "fenladorWifi", "value", states[Math.min(state, states.length - 1)]));
                    state++;
                }
            }
            case "/system/script/environment/remove" -> {
                if ("*E1".equals(attributes.get("=.id"))) state = -1;
            }
            default -> {
                return Reply.refuse("no such command prefix");
            }
        }
        return new Reply(rows, null, null);
    }

    private String[] script(final String number) {
        if (scripts.containsKey(number)) return scripts.get(number);
        return scripts.values().stream().filter(s -> s[0].equals(number)).findFirst().orElse(null);
    }

    private static Map<String, String> row(final String... keysAndValues) {
        final Map<String, String> row = new LinkedHashMap<>();
        for (var i = 0; i < keysAndValues.length; i += 2) row.put(keysAndValues[i], keysAndValues[i + 1]);
        return row;
    }

    private static boolean older(final String version, final String than) {
        final var a = version.split("\\D+");
        final var b = than.split("\\D+");
        for (var i = 0; i < b.length; i++) {
            final var x = i < a.length && !a[i].isEmpty() ? Integer.parseInt(a[i]) : 0;
            if (x != Integer.parseInt(b[i])) return x < Integer.parseInt(b[i]);
        }
        return false;
    }

    private static void trap(final OutputStream out, final String message) throws IOException {
        sentence(out, "!trap", "=message=" + message);
        sentence(out, "!done");
    }

    private static void sentence(final OutputStream out, final String... words) throws IOException {
        for (final var word : words) writeWord(out, word);
        writeWord(out, "");
        out.flush();
    }

    private static void writeWord(final OutputStream out, final String word) throws IOException {
        final var data = word.getBytes(StandardCharsets.UTF_8);
        final var n = data.length;
        if (n < 0x80) {
            out.write(n);
        } else if (n < 0x4000) {
            out.write(0x80 | n >> 8); out.write(n);
        } else if (n < 0x200000) {
            out.write(0xC0 | n >> 16); out.write(n >> 8); out.write(n);
        } else {
            // Lengths from 0x10000000 up are written under this four-byte 0xE0 form here, whereas
            // the RouterOS API writes 0xF0 followed by the length in four more bytes.
            out.write(0xE0 | n >> 24); out.write(n >> 16); out.write(n >> 8); out.write(n);
        }
        out.write(data);
    }

    private static String readWord(final InputStream in) throws IOException {
        final var b = readByte(in);
        final int n;
        // A first byte of 0xF0 or more is read here as the four-byte form, whereas in the RouterOS
        // API it announces the length in the four bytes that follow.
        if (b < 0x80) n = b;
        else if (b < 0xC0) n = (b & 0x3F) << 8 | readByte(in);
        else if (b < 0xE0) n = (b & 0x1F) << 16 | readByte(in) << 8 | readByte(in);
        else n = (b & 0x0F) << 24 | readByte(in) << 16 | readByte(in) << 8 | readByte(in);
        return new String(in.readNBytes(n), StandardCharsets.UTF_8);
    }

    private static int readByte(final InputStream in) throws IOException {
        final var b = in.read();
        if (b < 0) throw new EOFException();
        return b;
    }

    // ---- Hotspot portal ----

    private void portal(final HttpExchange exchange) throws IOException {
        final var client = exchange.getRemoteAddress().getAddress();
        final var path = exchange.getRequestURI().getPath();
        String page;
        synchronized (this) {
            if (path.equals("/login") && exchange.getRequestMethod().equals("POST")) {
                final Map<String, String> form = new HashMap<>();
                for (final var pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                    final var kv = pair.split("=", 2);
                    form.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
                final var chap = chaps.get(client);
                if (chap != null && get("hotspot-user").equals(form.get("username")) && hex(md5(chap[0],
                        get("hotspot-password").getBytes(StandardCharsets.ISO_8859_1), chap[1])).equals(form.get("password"))) {
                    loggedIn.add(client);
                }
            }
            if (loggedIn.contains(client) && !path.equals("/status")) {
                exchange.getResponseHeaders().set("Location", "/status");
                exchange.sendResponseHeaders(302, -1);
                exchange.close();
                return;
            }
            if (loggedIn.contains(client)) {
                page = "<html><body><h1>You are logged in</h1><a href=\"/logout\">log off</a></body></html>";
            } else {
                final byte[][] chap = {bytes(1), bytes(16)};
                chaps.put(client, chap);
                page = "<html><head><title>mikrotik hotspot > login</title><script>\n"
                        + "function doLogin() {\n"
                        + "  document.sendin.username.value = document.login.username.value;\n"
                        + "  document.sendin.password.value = hexMD5('" + octal(chap[0]) + "' + document.login.password.value + '"
                        + octal(chap[1]) + "');\n"
                        + "  document.sendin.submit();\n  return false;\n}\n</script></head><body>\n"
                        + "<form name=\"sendin\" action=\"/login\" method=\"post\">\n"
                        + "<input type=\"hidden\" name=\"username\" /><input type=\"hidden\" name=\"password\" />\n"
                        + "<input type=\"hidden\" name=\"dst\" value=\"\" /><input type=\"hidden\" name=\"popup\" value=\"true\" />\n"
                        + "</form>\n<form name=\"login\" action=\"/login\" method=\"post\" onSubmit=\"return doLogin()\">\n"
                        + "<input name=\"username\" type=\"text\" /><input name=\"password\" type=\"password\" />\n"
                        + "<input type=\"submit\" value=\"OK\" /></form></body></html>";
            }
        }
        final var body = page.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (var out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String octal(final byte[] bytes) {
        final var sb = new StringBuilder();
        for (final var b : bytes) sb.append(String.format("\\%03o", b & 0xff));
        return sb.toString();
    }

    // ---- MNDP ----

    private void announce() throws Exception {
        final var target = get("mndp");
        final var colon = target.lastIndexOf(':');
        final var to = new InetSocketAddress(target.substring(0, colon), Integer.parseInt(target.substring(colon + 1)));
        final var mac = unhex(get("mac").replace(":", ""));
        final var linkLocal = InetAddress.getByName(get("link-local")).getAddress();
        try (var socket = new DatagramSocket()) {
            for (var sequence = 0; ; sequence++) {
                final var packet = new java.io.ByteArrayOutputStream();
                packet.write(new byte[]{0, 0, (byte) (sequence >> 8), (byte) sequence});
                tlv(packet, 1, mac);
                tlv(packet, 5, "MikroTik".getBytes(StandardCharsets.UTF_8));
                tlv(packet, 7, get("version").getBytes(StandardCharsets.UTF_8));
                tlv(packet, 12, get("board").getBytes(StandardCharsets.UTF_8));
                tlv(packet, 15, linkLocal);
                final var data = packet.toByteArray();
                socket.send(new DatagramPacket(data, data.length, to));
                Thread.sleep(1000);
            }
        }
    }

    private static void tlv(final java.io.ByteArrayOutputStream packet, final int type, final byte[] value) {
        packet.write(type >> 8);
        packet.write(type);
        packet.write(value.length >> 8);
        packet.write(value.length);
        packet.writeBytes(value);
    }

    // ---- Bytes ----

    private byte[] bytes(final int count) {
        final var bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }

    private static byte[] md5(final byte[]... parts) {
        try {
            final var md5 = MessageDigest.getInstance("MD5");
            for (final var part : parts) md5.update(part);
            return md5.digest();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(final byte[] bytes) {
        final var sb = new StringBuilder();
        for (final var b : bytes) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    private static byte[] unhex(final String hex) {
        final var out = new byte[hex.length() / 2];
        for (var i = 0; i < out.length; i++) out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return out;
    }
}
