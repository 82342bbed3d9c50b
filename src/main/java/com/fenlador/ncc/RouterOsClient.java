/*
 * Speaks the RouterOS API over one socket, one command at a time. exchange writes a sentence of
 * length-prefixed words ended by an empty word, then reads reply sentences until !done, collecting
 * !re rows and attributes; call returns the rows and callDone the attributes of !done. A !trap
 * drains the stream to its !done and throws RouterOsException, keeping the next command aligned
 * with its replies. login uses callDone and, when the router answers with a challenge, sends an
 * MD5 response.
 */
package com.fenlador.ncc;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.SocketFactory;

/**
 * Minimal client for the RouterOS API over a plain TCP socket: words prefixed by their encoded length,
 * sentences ended by an empty word, replies !re / !done / !trap / !empty.
 */
public final class RouterOsClient implements AutoCloseable {
    /**
     * Null only when built through the package-private constructor; localAddress, setTimeout and
     * close check for it.
     */
    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;

    /**
     * Takes the streams separately from the socket so a client can run over arbitrary streams with
     * a null socket.
     */
    RouterOsClient(final Socket socket, final InputStream in, final OutputStream out) {
        this.socket = socket;
        this.in = in;
        this.out = out;
    }

    public static RouterOsClient connect(final String host, final int port, final int timeoutMs)
            throws IOException {
        return connect(host, port, timeoutMs, null);
    }

    /** Connects through the given socket factory, or a plain socket when it is null. */
    public static RouterOsClient connect(final String host, final int port, final int timeoutMs,
                                         final SocketFactory factory) throws IOException {
        // The same timeoutMs serves as the connect timeout and the initial read timeout.
        final var socket = factory == null ? new Socket() : factory.createSocket();
        socket.connect(new InetSocketAddress(host, port), timeoutMs);
        socket.setSoTimeout(timeoutMs);
        return new RouterOsClient(socket, socket.getInputStream(), socket.getOutputStream());
    }

    public String localAddress() {
        // Textual form of the local interface address the socket is bound to; null when there is
        // no socket.
        return socket == null ? null : socket.getLocalAddress().getHostAddress();
    }

    /** Changes the read timeout of the socket. */
    public void setTimeout(final int timeoutMs) throws IOException {
        // A read exceeding this timeout throws SocketTimeoutException from the next read in
        // exchange.
        if (socket != null) socket.setSoTimeout(timeoutMs);
    }

    /** Login: {@code /login =name= =password=} then, if the router returns a challenge,
     * {@code =response=} with md5(0x00 + password + challenge). */
    public void login(final String user, final String password) throws IOException {
        // The password is sent in clear first; a router that needs the challenge scheme returns it
        // as a hex string in the !done "ret" attribute.
        final var greeting = callDone("/login", "=name=" + user, "=password=" + password);
        final var challenge = greeting.get("ret");
        // No challenge means the first call already logged in, and a refused login has thrown
        // RouterOsException by now.
        if (challenge == null || challenge.isEmpty()) return;
        try {
            final var md5 = MessageDigest.getInstance("MD5");
            md5.update((byte) 0);
            md5.update(password.getBytes(StandardCharsets.UTF_8));
            md5.update(fromHex(challenge));
            // The response is "00" followed by the 32 lowercase hex digits of the digest; a wrong
            // password surfaces as a trap from this call.
            call("/login", "=name=" + user, "=response=00" + toHex(md5.digest()));
        } catch (NoSuchAlgorithmException e) {
            throw new RouterOsException("MD5 indisponible");
        }
    }

    private static byte[] fromHex(final String hex) {
        // Decodes two hex characters per byte; an odd trailing character is ignored and a non-hex
        // pair throws NumberFormatException.
        final var out = new byte[hex.length() / 2];
        for (var i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }

    private static String toHex(final byte[] bytes) {
        final var sb = new StringBuilder();
        // %02x on a byte prints its unsigned value, so each byte gives exactly two lowercase
        // digits, e.g. -1 gives "ff".
        for (final var b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /** Complete command: returns the !re rows. A !trap raises RouterOsException. */
    public List<Map<String, String>> call(final String... words) throws IOException {
        return exchange(words).rows;
    }

    /** Complete command: returns the attributes of the final !done sentence. */
    public Map<String, String> callDone(final String... words) throws IOException {
        return exchange(words).done;
    }

    private Answer exchange(final String... words) throws IOException {
        // The empty word ends the command sentence, and flush sends it before the reads below
        // block.
        for (final var word : words) writeWord(word);
        writeWord("");
        out.flush();
        Answer answer = new Answer();
        while (true) {
            final var reply = readSentence();
            final var verb = reply.get(0);
            final Map<String, String> attributes = new LinkedHashMap<>();
            for (final var word : reply.subList(1, reply.size())) {
                // Searching from index 1 finds the '=' that ends the key, so "=ret=*1A" gives ret
                // -> *1A and "=name=" gives name -> ""; words not starting with '=', such as tags,
                // are dropped.
                final var equal = word.indexOf('=', 1);
                if (word.startsWith("=") && equal > 0) {
                    attributes.put(word.substring(1, equal), word.substring(equal + 1));
                }
            }
            switch (verb) {
                // Each !re sentence becomes one row, in reply order.
                case "!re" -> answer.rows.add(attributes);
                case "!done" -> { answer.done = attributes; return answer; }
                case "!trap" -> {
                    final var message = attributes.containsKey("message")
                            ? attributes.get("message") : "commande refusée";
                    // Drains the remaining sentences of this command up to its !done so the next
                    // exchange does not read them.
                    while (!"!done".equals(readSentence().get(0))) {}
                    throw new RouterOsException(message);
                }
                case "!empty" -> {} // no rows: keep reading
                // Any other verb, such as !fatal, ends the exchange with an error.
                default -> throw new RouterOsException("connexion fermée par le routeur");
            }
        }
    }

    private List<String> readSentence() throws IOException {
        final List<String> words = new ArrayList<>();
        while (true) {
            // Zero-length words before the first word are skipped, so stray empty sentences never
            // yield an empty list and reply.get(0) always exists.
            final var length = readLength();
            if (length == 0) {
                if (!words.isEmpty()) return words;
                continue; // empty sentence: skipped
            }
            // Words over 1 MiB (1 << 20 bytes) are refused before allocating the buffer.
            if (length > 1 << 20) throw new RouterOsException("réponse trop longue");
            words.add(new String(readBytes(length), StandardCharsets.UTF_8));
        }
    }

    private int readLength() throws IOException {
        // The high bits of the first byte give how many bytes follow: e.g. 0x81 0x00 decodes to
        // 256, and 0xC0 0x40 0x00 to 16384.
        final int first = readByte();
        if (first < 0x80) return first;
        if (first < 0xC0) return ((first & 0x3F) << 8) | readByte();
        if (first < 0xE0) return ((first & 0x1F) << 16) | (readByte() << 8) | readByte();
        if (first < 0xF0) {
            return ((first & 0x0F) << 24) | (readByte() << 16) | (readByte() << 8) | readByte();
        }
        return (readByte() << 24) | (readByte() << 16) | (readByte() << 8) | readByte();
    }

    private int readByte() throws IOException {
        final int v = in.read();
        if (v < 0) throw new EOFException("connexion fermée par le routeur");
        return v;
    }

    private byte[] readBytes(final int count) throws IOException {
        final var buffer = new byte[count];
        var read = 0;
        while (read < count) {
            // read may return fewer bytes than asked, so it loops until count bytes arrive or the
            // stream ends.
            final int n = in.read(buffer, read, count - read);
            if (n < 0) throw new EOFException("connexion fermée par le routeur");
            read += n;
        }
        return buffer;
    }

    private void writeWord(final String word) throws IOException {
        final var data = word.getBytes(StandardCharsets.UTF_8);
        // Each word goes out as its UTF-8 byte length, encoded by length, followed by the bytes.
        out.write(length(data.length));
        out.write(data);
    }

    static byte[] length(final int length) {
        final var buf = new ByteArrayOutputStream();
        // Mirror of readLength: e.g. 200 encodes as 0x80 0xC8, 0x4000 as 0xC0 0x40 0x00, and 127
        // as the single byte 0x7F.
        if (length < 0x80) {
            buf.write(length);
        } else if (length < 0x4000) {
            buf.write(0x80 | (length >> 8));
            buf.write(length & 0xFF);
        } else if (length < 0x200000) {
            buf.write(0xC0 | (length >> 16));
            buf.write((length >> 8) & 0xFF);
            buf.write(length & 0xFF);
        } else if (length < 0x10000000) {
            buf.write(0xE0 | (length >> 24));
            buf.write((length >> 16) & 0xFF);
            buf.write((length >> 8) & 0xFF);
            buf.write(length & 0xFF);
        } else {
            buf.write(0xF0);
            buf.write((length >> 24) & 0xFF);
            buf.write((length >> 16) & 0xFF);
            buf.write((length >> 8) & 0xFF);
            buf.write(length & 0xFF);
        }
        return buf.toByteArray();
    }

    @Override public void close() {
        try {
            // Close failures are swallowed so closing never throws, as needed in
            // try-with-resources.
            if (socket != null) socket.close();
        } catch (final IOException ignored) {
            // ignored
        }
    }

    /**
     * Router-reported errors; extending IOException lets callers tell them apart from transport
     * failures only by catching this type first.
     */
    public static class RouterOsException extends IOException {
        RouterOsException(final String message) {
            super(message);
        }
    }

    private static final class Answer {
        final List<Map<String, String>> rows = new ArrayList<>();
        /**
         * Replaced by the attributes of !done when it arrives; the empty default is never returned
         * since exchange returns only on !done.
         */
        Map<String, String> done = new LinkedHashMap<>();
    }
}
