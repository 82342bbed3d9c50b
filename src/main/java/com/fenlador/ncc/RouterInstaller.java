/*
 * Prepares and runs a RouterOS installer script through an API client, and decodes MNDP discovery
 * packets into IPv6 link-local addresses. install checks the RouterOS version and device mode,
 * prepends the gateway and phone IPv4 addresses to the script source, then runInstaller uploads
 * the script and polls the fenladorWifi environment variable that the script updates. update drives
 * /system/package/update and treats a dropped connection as the router rebooting. Progress
 * messages go out through the Progress callback, and failures surface as RouterOsException
 * subclasses, which are IOExceptions.
 */
package com.fenlador.ncc;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Installation de NCC sur un routeur RouterOS via l'API : vérifications préalables, lancement du script
 * d'installation et suivi de son état, mise à jour de RouterOS et décodage des paquets MNDP.
 */
public final class RouterInstaller {

    /**
     * Name prefixes for the two scripts that runInstaller creates; each gets a '-' and a base-36
     * suffix so repeated runs do not collide on names.
     */
    static final String SCRIPT = "fenlador-wifi-install";
    static final String START = "fenlador-wifi-start";

    /**
     * Accepts exactly four dot-separated octets from 0 to 255 and anchors the whole string;
     * leading zeros such as "01" or "001" still match because of 1?\d?\d.
     */
    public static final Pattern IPV4 = Pattern.compile(
            "^(25[0-5]|2[0-4]\\d|1?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|1?\\d?\\d)){3}$");
    /**
     * Exactly 64 lowercase hexadecimal characters; uppercase letters or any other length fail.
     */
    public static final Pattern KEY = Pattern.compile("^[a-f0-9]{64}$");

    private RouterInstaller() {}

    /** Le script exige RouterOS 7.20 au minimum. */
    static boolean supported(final String version) {
        // Only the leading major.minor digits count, so "7.20beta" passes, "7.9" fails (minor 9 <
        // 20), "6.49.10" fails, and null or "stable" fail because nothing matches.
        final var match = Pattern.compile("^(\\d+)\\.(\\d+)").matcher(version == null ? "" : version);
        if (!match.find()) return false;
        final var major = Integer.parseInt(match.group(1));
        final var minor = Integer.parseInt(match.group(2));
        return major > 7 || major == 7 && minor >= 20;
    }

    /**
     * Valide l'enveloppe du paquet : entête Discovery, puis TLV exactement terminés sur la longueur
     * déclarée, avec au moins un TLV de type 5.
     */
    static boolean isMndp(final byte[] data, final int length) {
        // At least 8 bytes are required: a 4-byte header that is skipped unread, plus one 4-byte
        // TLV header.
        if (data == null || length < 8 || length > data.length) return false;
        var i = 4;
        var identity = false;
        // Each TLV is 2-byte big-endian type, 2-byte big-endian size, then size bytes; e.g. length
        // 11 with one TLV of type 5 and size 3 ends at i = 4 + 4 + 3 = 11 and is accepted.
        while (i + 4 <= length) {
            final var type = ((data[i] & 0xff) << 8) | (data[i + 1] & 0xff);
            final var size = ((data[i + 2] & 0xff) << 8) | (data[i + 3] & 0xff);
            i += 4 + size;
            if (i > length) return false;
            if (type == 5) identity = true;
        }
        // Trailing bytes shorter than a TLV header leave i below length and reject the packet, as
        // does a packet without a type-5 TLV.
        return i == length && identity;
    }

    /** Décodage des TLV MNDP : IPv6 link-local type 15 et MAC type 1. */
    static List<String> mndpLinkLocal(final byte[] data, final int length) {
        final List<String> result = new ArrayList<>();
        // Passing isMndp guarantees every TLV fits inside length, so the reads below never index
        // past the declared data.
        if (!isMndp(data, length)) return result;
        int i = 4;
        while (i + 4 <= length) {
            final int type = ((data[i] & 0xff) << 8) | (data[i + 1] & 0xff);
            final int size = ((data[i + 2] & 0xff) << 8) | (data[i + 3] & 0xff);
            // Only 16-byte values whose first 10 bits are 1111111010 (fe80::/10) are kept.
            if (type == 15 && size == 16 && (data[i + 4] & 0xff) == 0xfe && (data[i + 5] & 0xc0) == 0x80) {
                final StringBuilder sb = new StringBuilder();
                // toHexString drops leading zeros, giving groups like "0" or "211" that compact
                // expects.
                for (int k = 0; k < 16; k += 2) {
                    sb.append(k == 0 ? "" : ":")
                            .append(Integer.toHexString(((data[i + 4 + k] & 0xff) << 8) | (data[i + 5 + k] & 0xff)));
                }
                result.add(compact(sb.toString()));
            }
            if (type == 1 && size == 6) {
                final int[] b = new int[6];
                for (int k = 0; k < 6; k++) b[k] = data[i + 4 + k] & 0xff;
                // IEEE EUI-64 : inversion du bit local-administré puis insertion FF FE au milieu.
                final var a = (b[0] ^ 0x02) << 8 | b[1];
                final var c = ((b[2] << 8) | 0xff);
                final var d = 0xfe00 | b[3];
                final var e = b[4] << 8 | b[5];
                result.add(compact(String.format("fe80:0:0:0:%x:%x:%x:%x", a, c, d, e)));
            }
            i += 4 + size;
        }
        // Removes duplicates while keeping first-seen order, e.g. when the type-15 address equals
        // the one derived from the MAC.
        return new ArrayList<>(new LinkedHashSet<>(result));
    }

    /** Réduit le préfixe fe80:0:0:0: en fe80::. */
    static String compact(final String address) {
        // Example: "fe80:0:0:0:211:22ff:fe33:4455" becomes "fe80::211:22ff:fe33:4455"; strings
        // without a leading fe80 followed by zero groups are returned unchanged.
        return address.replaceFirst("^fe80(:0)+:", "fe80::");
    }

    /** IPv4 valides, sans doublon, sans l'adresse exclue ni 0.0.0.0. */
    static List<String> addresses(final Iterable<String> candidates, final String exclude) {
        final LinkedHashSet<String> result = new LinkedHashSet<>();
        for (final var address : candidates) {
            if (address != null && IPV4.matcher(address).matches()
                    && !address.equals(exclude) && !address.equals("0.0.0.0")) {
                result.add(address);
            }
        }
        return new ArrayList<>(result);
    }

    /** Paramètres du script : seules deux IPv4 valides peuvent y être injectées. */
    static String withAddresses(final String source, final String gateway, final String phone) {
        // Validating both values against IPV4 before concatenating keeps quotes or script syntax
        // from entering the generated :local lines.
        if (!IPV4.matcher(gateway).matches() || !IPV4.matcher(phone).matches()) {
            throw new IllegalArgumentException("adresse invalide");
        }
        return ":local gw \"" + gateway + "\";\n" +
                ":local phone \"" + phone + "\";\n" + source;
    }

    public interface Progress { void step(String message); }

    /** Version de RouterOS trop ancienne ou inconnue. */
    public static final class UpdateRequired extends RouterOsClient.RouterOsException {
        public final String version;
        UpdateRequired(final String version) {
            super("RouterOS 7.20 ou plus récent est nécessaire (version actuelle : "
                    + (version == null ? "inconnue" : version) + ").");
            this.version = version;
        }
    }

    /** Le device-mode du routeur interdit des fonctions nécessaires à l'installation. */
    public static final class DeviceModeRequired extends RouterOsClient.RouterOsException {
        public final String mode;
        DeviceModeRequired(final String mode) {
            super("Le mode « " + mode + " » du routeur interdit le Hotspot et l’installation NCC.");
            this.mode = mode;
        }
    }

    /**
     * Vérifie la version et le mode du routeur, puis lance l'installateur et suit son état.
     * Renvoie false si la connexion tombe ou si le délai expire.
     */
    public static boolean install(final RouterOsClient client, final String source, final String gateway,
                                  final String phone, final Progress progress,
                                  final long timeoutMs, final long pollMs)
            throws IOException, InterruptedException {
        progress.step("Vérification du routeur…");
        final var resource = client.call("/system/resource/print");
        // A missing version row leaves null, which supported rejects, so an empty reply is
        // reported as UpdateRequired with an unknown version.
        final String version = resource.isEmpty() ? null : resource.get(0).get("version");
        if (!supported(version)) throw new UpdateRequired(version);
        // The device-mode check runs only after the version passed, and the address validation in
        // withAddresses only after both checks.
        final var restriction = restrictedMode(client);
        if (restriction != null) throw new DeviceModeRequired(restriction);
        return runInstaller(client, withAddresses(source, gateway, phone), progress, timeoutMs, pollMs);
    }

    /** Renvoie le mode du routeur s'il interdit fetch, scheduler ou hotspot, sinon null. */
    static String restrictedMode(final RouterOsClient client) throws IOException {
        List<Map<String, String>> rows;
        try {
            // A router refusal (trap) is read as no restriction; other IOExceptions still
            // propagate to the caller.
            rows = client.call("/system/device-mode/print");
        } catch (RouterOsClient.RouterOsException e) {
            return null;
        }
        if (rows.isEmpty()) return null;
        final var row = rows.get(0);
        final var mode = row.get("mode") == null ? "" : row.get("mode");
        var known = false;
        // Any of the three fields reading "no" or "false" decides at once, reporting "home" when
        // mode is blank; a field with any other value marks the features as known, so the mode
        // name alone no longer blocks.
        for (final var feature : new String[]{"fetch", "scheduler", "hotspot"}) {
            final var value = row.get(feature);
            if (value == null) continue;
            if (value.equals("no") || value.equals("false")) return mode.isEmpty() ? "home" : mode;
            known = true;
        }
        // Sans aucun des trois champs, le mode seul décide.
        if (!known && (mode.equals("home") || mode.equals("basic"))) return mode;
        return null;
    }

    /**
     * Demande le mode advanced avec un délai court : seule une erreur du routeur est remontée,
     * une coupure ou un délai dépassé est ignoré.
     */
    public static void requestAdvancedMode(final RouterOsClient client, final int shortTimeoutMs) throws IOException {
        // The short timeout stays set on the client after this method returns; later calls keep it
        // until setTimeout is called again.
        client.setTimeout(shortTimeoutMs);
        try {
            client.call("/system/device-mode/update", "=mode=advanced");
        } catch (RouterOsClient.RouterOsException typedRefusal) {
            // RouterOsException is an IOException, so it must be caught first to keep a router
            // refusal from being swallowed by the branch below.
            throw typedRefusal;
        } catch (IOException noAnswer) {
            // Absence de réponse ignorée.
        }
    }

    /** Nom de carte d'après /system/resource, ou null. */
    public static String model(final RouterOsClient client) {
        try {
            // Any IOException, including a refusal, and a blank board name both yield null.
            final var resource = client.call("/system/resource/print", "=.proplist=board-name");
            final var board = resource.isEmpty() ? null : resource.get(0).get("board-name");
            if (board != null && !board.isEmpty()) return board;
        } catch (IOException ignored) {
            // Modèle inconnu.
        }
        return null;
    }

    /** Classe le modèle en famille : lte, rack, ap, wired, desk ou generic. */
    public static String kind(final String model) {
        final var m = model == null ? "" : model.toLowerCase(Locale.ROOT);
        // Order matters because the first match wins: a board named with both "hap" and "lte" is
        // "lte", and "cap ax" is "ap" rather than "desk".
        if (m.matches(".*(chateau|ltap|lte|atl).*")) return "lte";
        if (m.matches(".*(ccr|crs|rb1100|rb2011|rb3011|rb4011|rb5009|rb1009|css).*")) return "rack";
        if (m.matches(".*(cap|wap|wsap|sxt|lhg|disc|groove|metal|mant|ldf|audience).*")) return "ap";
        if (m.matches(".*(hex|rb750|rb760|rb450|powerbox|l009).*")) return "wired";
        if (m.matches(".*(hap|rb951|rb952|rb941|rb962|rb931|ax).*")) return "desk";
        return "generic";
    }

    /**
     * Met le routeur à jour depuis /system/package/update et suit le téléchargement jusqu'au
     * redémarrage ou à la coupure de la connexion.
     */
    public static void update(final RouterOsClient client, final Progress progress,
                              final long timeoutMs, final long pollMs)
            throws IOException, InterruptedException {
        progress.step("Recherche de la mise à jour…");
        final var resource = client.call("/system/resource/print");
        // String.valueOf turns a missing version into "null", which does not start with "6." and
        // so takes the stable channel.
        final var previous = resource.isEmpty() ? "" : String.valueOf(resource.get(0).get("version"));
        // Raised to 60 s because check-for-updates waits for the router to contact the update
        // server.
        client.setTimeout(60_000);
        // A 6.x router is put on the upgrade channel, anything else on stable.
        client.call("/system/package/update/set",
                "=channel=" + (previous.startsWith("6.") ? "upgrade" : "stable"));
        client.call("/system/package/update/check-for-updates");
        final var available = client.call("/system/package/update/print");
        final var latest = available.isEmpty() ? null : available.get(0).get("latest-version");
        if (latest == null || latest.isEmpty()) {
            final var status = available.isEmpty() ? null : available.get(0).get("status");
            throw new RouterOsClient.RouterOsException("Le routeur ne trouve pas de mise à jour"
                    + (status == null ? "." : " : " + status + ".") + " Vérifiez qu’il a accès à Internet.");
        }
        // Depuis RouterOS 6, la version proposée doit être une 7.
        if (previous.startsWith("6.") ? !latest.startsWith("7.") : !supported(latest)) {
            // For a 6.x router any non-7 version is rejected; otherwise latest must pass
            // supported, e.g. "7.19.4" is rejected and "7.20.1" accepted.
            throw new RouterOsClient.RouterOsException(
                    "La dernière version proposée au routeur est " + latest + ", trop ancienne pour NCC.");
        }
        progress.step("Téléchargement de RouterOS " + latest + "…");
        try {
            // The install call may never get its reply because the router starts downloading and
            // rebooting; those socket-level failures count as success, while a RouterOsException
            // still propagates.
            client.call("/system/package/update/install");
        } catch (EOFException | SocketException | SocketTimeoutException expectedAfterClose) {
            return;
        }
        // Each iteration sleeps before polling, so the first status read happens pollMs after
        // install returned.
        final var deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            Thread.sleep(pollMs);
            try {
                final var rows = client.call("/system/package/update/print");
                final var status = rows.isEmpty() ? null : rows.get(0).get("status");
                if (status == null) continue;
                final var s = status.toLowerCase(Locale.ROOT);
                // Lowercased substring checks classify the free-text status; any failure word
                // turns into a definitive error.
                if (s.contains("not enough") || s.contains("error") || s.contains("failed")) {
                    throw new RouterOsClient.RouterOsException("Mise à jour refusée par le routeur : "
                            + status + ". Libérez de la place ou mettez-le à jour depuis Winbox.");
                }
                // The first one- to three-digit number followed by '%' is reported as download
                // progress; a status mentioning reboot without a percentage ends the wait.
                final var percent = Pattern.compile("(\\d{1,3})\\s*%").matcher(status);
                if (percent.find()) {
                    progress.step("Téléchargement de RouterOS " + latest + " : " + percent.group(1) + " %");
                } else if (s.contains("reboot")) {
                    return;
                }
            } catch (RouterOsClient.RouterOsException definitive) {
                // Re-thrown before the general IOException branch, which would otherwise read a
                // refusal as a reboot.
                throw definitive;
            } catch (IOException rebooting) {
                // Losing the connection while polling is taken as the router rebooting into the
                // new version.
                return;
            }
        }
        // Reached only when the deadline passes with neither a reboot status nor a dropped
        // connection.
        throw new RouterOsClient.RouterOsException(
                "La mise à jour n’a pas abouti dans le temps prévu. Vérifiez la connexion Internet du routeur.");
    }

    /** Traduit le code d'erreur du script en message pour l'opérateur. */
    static String explain(final String code) {
        // Index of the first " (" marks where optional detail starts; only a positive index is
        // used to cut the code.
        final var detail = code.indexOf(" (");
        // 15 is the length of the "import_refuse: " prefix, so the router's own text follows
        // as-is.
        if (code.startsWith("import_refuse: ")) {
            return "Le routeur a refusé l’installation NCC : " + code.substring(15)
                    + ". Envoyez une capture de cet écran au support FENLADOR.";
        }
        // Example: "internet_absent (ping)" is looked up as "internet_absent"; unknown codes are
        // shown with their full text, detail included.
        return switch (detail > 0 ? code.substring(0, detail) : code) {
            case "adresse_routeur_introuvable" -> "Le routeur n’a aucune adresse sur le réseau de ce "
                    + "téléphone. Connectez le téléphone directement au WiFi du routeur, puis recommencez.";
            case "internet_absent" -> "Le routeur n’a pas Internet. Branchez le câble de la box ou de "
                    + "Starlink sur le port 1 du routeur, puis recommencez.";
            case "dhcp_absent" -> "Ce réseau n’a pas de serveur DHCP sur le routeur : le Hotspot ne peut "
                    + "pas être créé.";
            case "dhcp_sans_plage" -> "Le serveur DHCP de ce réseau n’a pas de plage d’adresses : le "
                    + "Hotspot ne peut pas être créé.";
            case "installation_echouee" -> "Le routeur n’a pas pu télécharger ou appliquer l’installation "
                    + "NCC. Vérifiez qu’il a Internet et que sa date est juste, puis recommencez.";
            default -> "Le routeur a refusé l’installation : " + code;
        };
    }

    /**
     * Creates the installer script and a starter script, runs the starter, then polls the
     * fenladorWifi variable until "fini", an "erreur:" value, a lost connection or the deadline.
     */
    private static boolean runInstaller(final RouterOsClient client, final String source,
                                        final Progress progress,
                                        final long timeoutMs, final long pollMs)
            throws IOException, InterruptedException {
        // Efface l'état fenladorWifi d'une exécution précédente.
        for (final var old : client.call("/system/script/environment/print",
                "?name=fenladorWifi", "=.proplist=.id")) {
            // Clearing leftovers first keeps an earlier run's final state, such as "fini", from
            // being read as this run's result.
            if (old.containsKey(".id")) {
                client.call("/system/script/environment/remove", "=.id=" + old.get(".id"));
            }
        }
        // Suffixe en base 36 pour des noms de scripts uniques.
        final var uniq = Long.toString(System.currentTimeMillis() % 2176782336L, 36);
        // The modulus is 36^6, so the suffix has at most six base-36 digits.
        final var scriptName = SCRIPT + "-" + uniq;
        final var startName = START + "-" + uniq;
        final var created = client.callDone("/system/script/add",
                "=name=" + scriptName, "=source=" + source);
        // A reference beginning with '*' is an item id returned in the !done sentence; without it
        // the script is addressed by its name.
        final var scriptRef = created.get("ret");
        // Référence *n renvoyée par le routeur, sinon le nom du script.
        final var target = scriptRef != null && scriptRef.startsWith("*") ? scriptRef : scriptName;
        // The starter wraps the run in :execute so that the API call below launches the installer
        // rather than executing it within this call.
        final var run = client.callDone("/system/script/add", "=name=" + startName,
                "=source=:execute script=\"/system script run " + target + "\"");
        final var startRef = run.get("ret");
        // The starter is run by its '*' id when the router returned one, otherwise by name.
        client.call("/system/script/run", "=number=" +
                (startRef != null && startRef.startsWith("*") ? startRef : startName));
        progress.step("Installation lancée sur le routeur…");
        String last = null;
        // started anchors the no-start grace period, separately from the overall deadline.
        final var started = System.currentTimeMillis();
        final var deadline = started + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            Thread.sleep(pollMs);
            String state;
            try {
                // Reads the current value of the fenladorWifi variable; no row leaves state null.
                final var rows = client.call("/system/script/environment/print",
                        "?name=fenladorWifi");
                state = rows.isEmpty() ? null : rows.get(0).get("value");
            } catch (IOException rebooting) {
                // Any IOException, including a refusal, ends the wait with false rather than an
                // exception.
                return false;
            }
            // Aucun état après le délai : le script n'a pas démarré.
            if (state == null && last == null && System.currentTimeMillis() - started
                    > Math.min(40_000, timeoutMs / 2)) {
                // Only checked while no state has ever been seen: with timeoutMs 60000 the grace
                // is min(40000, 30000) = 30 s, with 300000 it is 40 s.
                throw new RouterOsClient.RouterOsException("Le routeur n’a pas lancé l’installation NCC. "
                        + "Envoyez une capture de cet écran au support FENLADOR.");
            }
            // A repeated state is skipped so each progress message is sent once.
            if (state == null || state.equals(last)) continue;
            if (state.equals("fini")) return true;
            // 7 is the length of "erreur:", so explain receives only the error code.
            if (state.startsWith("erreur:")) throw new RouterOsClient.RouterOsException(explain(state.substring(7)));
            if (state.equals("internet")) progress.step("Raccordement du routeur à Internet…");
            if (state.equals("hotspot")) progress.step("Création du Hotspot…");
            if (state.equals("installation")) progress.step("Téléchargement et installation de NCC…");
            // Unknown states are recorded without a message, so they still count as proof that the
            // script started.
            last = state;
        }
        // The deadline passed without "fini" or an error state.
        return false;
    }
}
