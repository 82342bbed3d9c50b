/*
 * Unit tests of HotspotLogin's static helpers. They cover decoding the octal CHAP values and
 * hashing them with the password, telling a hotspot login page from the router's WebFig page, and
 * parsing ping output into link-local neighbours.
 */
package com.fenlador.ncc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;

import org.junit.Test;

public class HotspotLoginTest {
    @Test
    public void hashesThePasswordBetweenTheOctalChapIdAndChallenge() throws Exception {
        // The Java literal holds backslash-0-3-7, as the portal page writes it; octal 37 is 31,
        // that is 0x1f.
        final var id = HotspotLogin.octal("\\037");
        final var challenge = HotspotLogin.octal("\\101\\377\\000");
        assertArrayEquals(new byte[]{0x1f}, id);
        assertArrayEquals(new byte[]{65, (byte) 0xff, 0}, challenge);
        final var md5 = MessageDigest.getInstance("MD5");
        md5.update(id);
        // ISO-8859-1 makes "é" the single byte 0xe9; the expected result is MD5(id, password,
        // challenge) in lower-case hex.
        md5.update("mot de passé".getBytes(StandardCharsets.ISO_8859_1));
        md5.update(challenge);
        assertEquals(HexFormat.of().formatHex(md5.digest()), HotspotLogin.chap(id, "mot de passé", challenge));
    }

    @Test
    public void knowsALoginPageFromTheRoutersWebfig() {
        assertTrue(HotspotLogin.isLogin("<form name=\"login\"><input name=\"username\" type=\"text\">"));
        assertTrue(HotspotLogin.isLogin("<INPUT NAME=username>"));
        // A username field is not enough: the WebFig title rules the page out.
        assertFalse(HotspotLogin.isLogin("<title>WebFig</title><input name=\"username\">"));
        assertFalse(HotspotLogin.isLogin("<h1>You are logged in</h1>"));
        assertFalse(HotspotLogin.isLogin(null));
    }

    @Test
    public void findsEachLinkLocalNeighbourOnce() {
        // The header's source fe80::1 counts as a neighbour; the upper-case reply with a %wlan0
        // zone and its lower-case DUP are the same address; 2001:db8::1 is not link-local.
        final var ping = "PING ff02::1(ff02::1) from fe80::1 wlan0: 56 data bytes\n"
                + "64 bytes from FE80::4A8F:5AFF:FE11:2233%wlan0: icmp_seq=1 ttl=64\n"
                + "64 bytes from fe80::4a8f:5aff:fe11:2233: icmp_seq=2 ttl=64 (DUP!)\n"
                + "64 bytes from 2001:db8::1: icmp_seq=1 ttl=64\n";
        // Addresses come out lower-cased, without zone, once each, in order of first appearance.
        assertEquals(List.of("fe80::1", "fe80::4a8f:5aff:fe11:2233"), HotspotLogin.neighbours(ping));
        assertEquals(List.of(), HotspotLogin.neighbours(null));
    }
}
