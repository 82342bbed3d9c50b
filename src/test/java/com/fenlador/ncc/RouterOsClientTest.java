/*
 * Tests RouterOsClient over in-memory streams. scripted builds a client whose input holds the
 * encoded reply words and whose output collects what it sends, with null as its first argument.
 * The tests cover the length encoding at each boundary, the refusal of an over-long reply,
 * recovery after a trap and the MD5 challenge login.
 */
package com.fenlador.ncc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class RouterOsClientTest {
    /** A client whose router answers with these words, "" ending each sentence. */
    static RouterOsClient scripted(final ByteArrayOutputStream sent, final String... words) {
        // Each word is its UTF-8 byte count encoded by RouterOsClient.length followed by the
        // bytes, so "" becomes one zero byte, the end of a sentence.
        final var replies = new ByteArrayOutputStream();
        for (final var word : words) {
            replies.writeBytes(RouterOsClient.length(word.getBytes(StandardCharsets.UTF_8).length));
            replies.writeBytes(word.getBytes(StandardCharsets.UTF_8));
        }
        return new RouterOsClient(null, new ByteArrayInputStream(replies.toByteArray()), sent);
    }

    static RouterOsClient scripted(final String... words) {
        return scripted(new ByteArrayOutputStream(), words);
    }

    @Test
    public void encodesEachLengthWithTheFewestBytes() throws Exception {
        // Each pair straddles a size boundary: 0x7F fits one byte, 0x80 takes two under prefix
        // 0x80, 0x4000 takes three under 0xC0, 0x200000 takes four under 0xE0, and 0x10000000
        // takes 0xF0 plus four bytes.
        final int[] lengths = {0x7F, 0x80, 0x3FFF, 0x4000, 0x1FFFFF, 0x200000, 0xFFFFFFF, 0x10000000};
        final String[] encoded = {"7f", "8080", "bfff", "c04000", "dfffff", "e0200000", "efffffff", "f010000000"};
        for (var i = 0; i < lengths.length; i++) {
            assertEquals(encoded[i], HexFormat.of().formatHex(RouterOsClient.length(lengths[i])));
        }
        // A word of exactly 0x4000 bytes takes the three-byte length form, so reading that form is
        // exercised too.
        final var value = "x".repeat(0x4000 - 3); // "=w=" and the value: a word of 0x4000 bytes
        assertEquals(value, scripted("!re", "=w=" + value, "", "!done", "").call("/print").get(0).get("w"));
        // The body is absent, so the limit has to be enforced from the length alone; reading on
        // would give an end-of-stream error instead.
        final var tooLong = new ByteArrayInputStream(new byte[]{(byte) 0xD0, 0x00, 0x01}); // 1 MiB + 1
        final var client = new RouterOsClient(null, tooLong, new ByteArrayOutputStream());
        assertEquals("réponse trop longue", assertThrows(RouterOsClient.RouterOsException.class,
                () -> client.call("/print")).getMessage());
    }

    @Test
    public void drainsATrapBeforeTheNextCommand() throws Exception {
        // The trap's !done has to be consumed with it, or the next call would read that !done as
        // its own empty answer.
        final var client = scripted("!trap", "=message=no such command prefix", "", "!done", "",
                "!re", "=name=ether1", "", "!done", "");
        assertEquals("no such command prefix", assertThrows(RouterOsClient.RouterOsException.class,
                () -> client.call("/nothing")).getMessage());
        assertEquals(List.of(Map.of("name", "ether1")), client.call("/interface/print"));
    }

    @Test
    public void answersTheChallengeOfAnOldRouter() throws Exception {
        final var sent = new ByteArrayOutputStream();
        // The router's challenge is the hex 0102ff, decoded to three bytes for the hash.
        scripted(sent, "!done", "=ret=0102ff", "", "!done", "").login("admin", "secret");
        final var md5 = MessageDigest.getInstance("MD5");
        md5.update(new byte[]{0});
        md5.update("secret".getBytes(StandardCharsets.UTF_8));
        md5.update(new byte[]{1, 2, (byte) 0xff});
        // The answer is "00" followed by MD5 of a zero byte, the password and the challenge bytes;
        // "\0" is the zero-length word that ends the sentence.
        final var response = "=response=00" + HexFormat.of().formatHex(md5.digest());
        assertTrue(sent.toString(StandardCharsets.UTF_8).endsWith(response + "\0"));
        // A trap after the response makes login throw.
        final var refused = scripted("!done", "=ret=0102ff", "", "!trap", "=message=invalid user name or password (6)",
                "", "!done", "");
        assertThrows(RouterOsClient.RouterOsException.class, () -> refused.login("admin", "wrong"));
    }
}
