/*
 * Tests RouterInstaller on RouterOsClient instances built by RouterOsClientTest.scripted. Their
 * replies are fixed in advance as API words, with "" ending each sentence, and are read in the
 * order the installer sends its commands. Version checks, MNDP decoding, device-mode reading and
 * error texts are tested as pure helpers. Install and update runs collect their progress texts in
 * steps, and a run whose script runs out is expected to end as a lost connection.
 */
package com.fenlador.ncc;

import static com.fenlador.ncc.RouterOsClientTest.scripted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RouterInstallerTest {
    /**
     * The first reply of an install: one row with version 7.20.1, then !done.
     */
    private static final String[] VERSION_7_20 = {"!re", "=version=7.20.1", "", "!done", ""};
    /**
     * Kept across the calls of one test, which is why the update test reads only its last entry.
     */
    private final List<String> steps = new ArrayList<>();

    /**
     * Concatenates reply scripts so a shared prefix can be followed by different endings.
     */
    private static String[] join(final String[]... parts) {
        final List<String> words = new ArrayList<>();
        for (final var part : parts) words.addAll(List.of(part));
        return words.toArray(new String[0]);
    }

    @Test
    public void supportsRouterOs720AndNewer() {
        assertTrue(RouterInstaller.supported("7.20"));
        assertTrue(RouterInstaller.supported("7.20beta2"));
        assertTrue(RouterInstaller.supported("8.0"));
        assertFalse(RouterInstaller.supported("7.9"));
        assertFalse(RouterInstaller.supported("6.49.10"));
        // A text without a leading version number is not supported, and neither is null.
        assertFalse(RouterInstaller.supported("stable"));
        assertFalse(RouterInstaller.supported(null));
    }

    @Test
    public void decodesTheLinkLocalAddressesOfAnMndpPacket() {
        // A 4-byte header, then TLVs of 2-byte big-endian type and length: type 5 holding "MT",
        // type 1 holding the MAC 48:8f:5a:11:22:33, and type 15 holding the 16 bytes of fe80::1.
        final byte[] packet = {0, 0, 0, 1,
                0, 5, 0, 2, 'M', 'T',
                0, 1, 0, 6, 0x48, (byte) 0x8f, 0x5a, 0x11, 0x22, 0x33,
                0, 15, 0, 16, (byte) 0xfe, (byte) 0x80, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1};
        // The MAC gives an EUI-64 address: ff:fe goes in the middle and 0x48 becomes 0x4a by
        // flipping bit 0x02, so fe80::4a8f:5aff:fe11:2233; addresses keep the TLV order.
        assertEquals(List.of("fe80::4a8f:5aff:fe11:2233", "fe80::1"), RouterInstaller.mndpLinkLocal(packet, packet.length));
        // Ten bytes end exactly after the type-5 TLV, so the shortened packet is still whole.
        assertTrue(RouterInstaller.isMndp(packet, 10));
        // At 12 bytes the MAC TLV's header promises 6 bytes that are not there.
        assertFalse("a TLV past the end", RouterInstaller.isMndp(packet, 12));
        // After the empty type-5 TLV one byte is left, too few for another TLV header.
        assertFalse("bytes left over", RouterInstaller.isMndp(new byte[]{0, 0, 0, 0, 0, 5, 0, 0, 1}, 9));
        // The only TLV is type 7, so the identity of type 5 is missing.
        assertFalse("no identity", RouterInstaller.isMndp(new byte[]{0, 0, 0, 0, 0, 7, 0, 0}, 8));
        // A header alone holds no addresses.
        assertEquals(List.of(), RouterInstaller.mndpLinkLocal(new byte[]{0, 0, 0, 0}, 4));
    }

    @Test
    public void readsTheRestrictionsOfTheDeviceMode() throws Exception {
        // Null means nothing blocks the install: a router refusing the command, as one without
        // device-mode does, or an empty print.
        assertNull(RouterInstaller.restrictedMode(scripted("!trap", "=message=no such command prefix", "", "!done", "")));
        assertNull(RouterInstaller.restrictedMode(scripted("!done", "")));
        assertEquals("home", RouterInstaller.restrictedMode(scripted("!re", "=mode=home", "", "!done", "")));
        // A row with hotspot=no but no mode is still reported as home.
        assertEquals("home", RouterInstaller.restrictedMode(scripted("!re", "=hotspot=no", "", "!done", "")));
        assertEquals("basic", RouterInstaller.restrictedMode(scripted("!re", "=mode=basic", "=fetch=false", "", "!done", "")));
        // Home with hotspot=yes and advanced mode are both accepted.
        assertNull(RouterInstaller.restrictedMode(scripted("!re", "=mode=home", "=hotspot=yes", "", "!done", "")));
        assertNull(RouterInstaller.restrictedMode(scripted("!re", "=mode=advanced", "", "!done", "")));
    }

    @Test
    public void explainsTheInstallerErrors() {
        // Known codes get a French explanation; for import_refuse the router's text after the
        // colon is quoted.
        assertTrue(RouterInstaller.explain("internet_absent (ping)").startsWith("Le routeur n’a pas Internet."));
        assertTrue(RouterInstaller.explain("dhcp_sans_plage").startsWith("Le serveur DHCP de ce réseau n’a pas de plage"));
        assertTrue(RouterInstaller.explain("import_refuse: expected end of command (line 3)")
                .startsWith("Le routeur a refusé l’installation NCC : expected end of command (line 3). "));
        // Unknown codes fall back to a generic refusal with the raw text.
        assertEquals("Le routeur a refusé l’installation : inconnu (x)", RouterInstaller.explain("inconnu (x)"));
    }

    @Test
    public void installsThroughTheScriptAndStopsOnItsErrorState() throws Exception {
        // Replies in order: version, device-mode advanced, an environment print still showing *E1
        // from a previous run and the !done of its removal, two replies carrying ids *1 and *2, a
        // plain !done, then two environment prints reading internet and hotspot.
        final var router = join(VERSION_7_20, new String[]{"!re", "=mode=advanced", "", "!done", "",
                "!re", "=.id=*E1", "", "!done", "", "!done", "", // the last run's state, removed
                "!done", "=ret=*1", "", "!done", "=ret=*2", "", "!done", "",
                "!re", "=value=internet", "", "!done", "", "!re", "=value=hotspot", "", "!done", ""});
        final var source = ":global fenladorWifi\n";
        // A third print reading erreur:dhcp_absent makes install throw with the explained text.
        final var error = assertThrows(RouterOsClient.RouterOsException.class, () -> RouterInstaller.install(
                scripted(join(router, new String[]{"!re", "=value=erreur:dhcp_absent", "", "!done", ""})),
                source, "192.168.88.1", "192.168.88.254", steps::add, 10_000, 1));
        assertTrue(error.getMessage().startsWith("Ce réseau n’a pas de serveur DHCP sur le routeur"));
        // One message for the check, one for the launch, and one for each state read before the
        // error.
        assertEquals(List.of("Vérification du routeur…", "Installation lancée sur le routeur…",
                "Raccordement du routeur à Internet…", "Création du Hotspot…"), steps);
        // The same prefix ending on fini makes install return true.
        assertTrue(RouterInstaller.install(scripted(join(router, new String[]{"!re", "=value=fini", "", "!done", ""})),
                source, "192.168.88.1", "192.168.88.254", steps::add, 10_000, 1));
        // Once the replies after hotspot run out, install returns false instead of throwing.
        assertFalse("connection lost", RouterInstaller.install(scripted(router),
                source, "192.168.88.1", "192.168.88.254", steps::add, 10_000, 1));
    }

    @Test
    public void refusesAnOldRouterOrARestrictedDeviceMode() {
        // A 6.49.10 router is refused right after the version reply, carrying its version; the
        // script holds nothing more.
        final var old = assertThrows(RouterInstaller.UpdateRequired.class, () -> RouterInstaller.install(
                scripted("!re", "=version=6.49.10", "", "!done", ""), "", "192.168.88.1", "192.168.88.2", steps::add, 1, 1));
        assertEquals("6.49.10", old.version);
        // Device-mode home is refused with the mode attached.
        final var home = assertThrows(RouterInstaller.DeviceModeRequired.class, () -> RouterInstaller.install(
                scripted(join(VERSION_7_20, new String[]{"!re", "=mode=home", "", "!done", ""})),
                "", "192.168.88.1", "192.168.88.2", steps::add, 1, 1));
        assertEquals("home", home.mode);
    }

    /**
     * Replies of an update check: the installed version, two plain !done answers, then the update
     * print with latest-version and status.
     */
    private static String[] offer(final String installed, final String latest, final String status) {
        return new String[]{"!re", "=version=" + installed, "", "!done", "", "!done", "", "!done", "",
                "!re", "=latest-version=" + latest, "=status=" + status, "", "!done", ""};
    }

    @Test
    public void updatesRouterOsUntilTheRouterReboots() throws Exception {
        // After the offer come install's !done and one print at 40 %; the script then ends, which
        // update is expected to take as the reboot.
        RouterInstaller.update(scripted(join(offer("6.49.10", "7.20.2", "New version is available"),
                new String[]{"!done", "", "!re", "=status=Downloading 40%", "", "!done", ""})), steps::add, 10_000, 1);
        // The router's "Downloading 40%" comes out as "40 %" in the French text.
        assertEquals("Téléchargement de RouterOS 7.20.2 : 40 %", steps.get(steps.size() - 1));
        // An empty latest-version makes update throw, quoting the router's status.
        final var none = assertThrows(RouterOsClient.RouterOsException.class, () -> RouterInstaller.update(
                scripted(offer("7.19.4", "", "System is already up to date")), steps::add, 10_000, 1));
        assertEquals("Le routeur ne trouve pas de mise à jour : System is already up to date. Vérifiez qu’il a accès à Internet.",
                none.getMessage());
        // An offered 7.19.4 is still below 7.20, so the update is refused as too old.
        final var tooOld = assertThrows(RouterOsClient.RouterOsException.class, () -> RouterInstaller.update(
                scripted(offer("7.18", "7.19.4", "New version is available")), steps::add, 10_000, 1));
        assertTrue(tooOld.getMessage().contains("7.19.4, trop ancienne"));
        // An ERROR status during the download is passed on in the refusal.
        final var refused = assertThrows(RouterOsClient.RouterOsException.class, () -> RouterInstaller.update(
                scripted(join(offer("7.18", "7.20.2", "New version is available"),
                        new String[]{"!done", "", "!re", "=status=ERROR: not enough disk space", "", "!done", ""})),
                steps::add, 10_000, 1));
        assertTrue(refused.getMessage().startsWith("Mise à jour refusée par le routeur : ERROR: not enough disk space."));
    }
}
