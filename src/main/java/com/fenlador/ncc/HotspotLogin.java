package com.fenlador.ncc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Logs into a RouterOS hotspot login page on the user's behalf.
 *
 * The portal is fetched at {@code <router>/login} through the given opener;
 * the login form's action URL and, for the hex-MD5 CHAP portal, the password
 * hash are derived from it, then the credentials are POSTed back over HTTP.
 */
public final class HotspotLogin {

    /** Opens the HTTP connections used to talk to the portal. */
    public interface Opener {
        /**
         * Called once per request; get() and login() set timeouts and redirect handling on the
         * returned connection themselves and always disconnect it.
         */
        HttpURLConnection open(URL url) throws IOException;
    }

    /**
     * Matches hexMD5 over an octal-escaped literal, a concatenation mentioning password, and a
     * second octal-escaped literal; group 1 becomes the prefix and group 2 the challenge. Each
     * escape is exactly a backslash plus three octal digits, which octal() relies on.
     */
    private static final Pattern CHAP = Pattern.compile(
        "hexMD5\\(\\s*'((?:\\\\[0-7]{3})+)'\\s*\\+[^+]*password[^+]*\\+"
        + "\\s*'((?:\\\\[0-7]{3})+)'\\s*\\)");
    /**
     * Only the first form's double-quoted action is taken; single-quoted or unquoted actions fall
     * back to /login.
     */
    private static final Pattern ACTION =
        Pattern.compile("<form[^>]*action=\"([^\"]+)\"", Pattern.CASE_INSENSITIVE);

    private HotspotLogin() {}

    /** The portal login page HTML, or null if the portal isn't showing one. */
    public static String page(Opener opener, String router) {
        try {
            // Any IOException, including one from a malformed router string, yields null, the same
            // as a page without a login form.
            String html = get(opener, new URL("http://" + router + "/login"));
            return isLogin(html) ? html : null;
        } catch (IOException ignored) { return null; }
    }

    /** True if {@code html} is a login page and not the router's own webfig. */
    static boolean isLogin(String html) {
        // Null counts as empty, so it is never a login page; webfig is checked first so a router
        // admin page with a username field is rejected.
        String h = html == null ? "" : html.toLowerCase(Locale.ROOT);
        if (h.contains("webfig")) return false;
        return h.contains("name=\"username\"") || h.contains("name=username")
            || h.contains("name='username'");
    }

    /** POSTs the login for page {@code html}; true if it was accepted. */
    public static boolean login(Opener opener, String router, String html, String user, String pass)
            throws IOException {
        Matcher action = ACTION.matcher(html);
        URL post = new URL(new URL("http://" + router + "/login"),
            action.find() ? action.group(1).replace("&amp;", "&") : "/login");

        Matcher chap = CHAP.matcher(html);
        // Without a CHAP script the password is sent exactly as typed.
        String password = chap.find()
            ? chap(octal(chap.group(1)), pass, octal(chap.group(2))) : pass;

        String body = "username=" + enc(user) + "&password=" + enc(password)
            + "&dst=&popup=false";
        HttpURLConnection c = opener.open(post);
        try {
            c.setConnectTimeout(6000);
            c.setReadTimeout(6000);
            // Redirects are not followed, so getResponseCode reports the response to the POST
            // itself.
            c.setInstanceFollowRedirects(false);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            c.getResponseCode(); // drain response / commit the POST
        } finally { c.disconnect(); }
        // Accepted => the portal stops presenting its login form; rejected =>
        // it re-serves the form. A portal that can't be read again confirms nothing: its
        // IOException goes to the caller.
        return !isLogin(get(opener, new URL("http://" + router + "/login")));
    }

    /** RouterOS hotspot CHAP: hex(md5(prefix, password, challenge)). */
    static String chap(byte[] prefix, String password, byte[] challenge) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(prefix);
            // ISO-8859-1 encodes each character below 256 as a single byte, matching a
            // byte-per-character string on the page side.
            md.update(password.getBytes(StandardCharsets.ISO_8859_1));
            md.update(challenge);
            StringBuilder sb = new StringBuilder();
            // Masking with 0xff keeps negative bytes from sign-extending, so each of MD5's 16
            // bytes gives two lowercase hex digits, 32 characters in all.
            for (byte b : md.digest()) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e); // MD5 is always present
        }
    }

    /** Decodes a javascript octal-escape string ("\\377\\125") into raw bytes. */
    static byte[] octal(String escaped) {
        // Every escape is four characters, so eight input characters give two bytes; for example
        // "\\101" parses as octal 101, which is 65.
        byte[] out = new byte[escaped.length() / 4];
        for (int i = 0; i < out.length; i++) {
            int o = i * 4;
            // escaped[o] == '\' then 3 octal digits at o+1..o+3
            out[i] = (byte) Integer.parseInt(escaped.substring(o + 1, o + 4), 8);
        }
        return out;
    }

    /** Link-local fe80 addresses that follow "from" in {@code show}, without duplicates. */
    static List<String> neighbours(String show) {
        List<String> out = new ArrayList<>();
        // A null dump is treated as empty and yields an empty list.
        Matcher m = Pattern.compile("from (fe80:[0-9a-fA-F:]+)").matcher(show == null ? "" : show);
        while (m.find()) {
            // Trailing colons left by the pattern are stripped and the result is lowercased, so
            // "FE80::1:" and "fe80::1" dedupe to one "fe80::1".
            String addr = m.group(1).replaceAll(":+$", "").toLowerCase(Locale.ROOT);
            if (!out.contains(addr)) out.add(addr); // keep first-seen order
        }
        return out;
    }

    private static String get(Opener opener, URL url) throws IOException {
        // At most three requests are made; a chain of more redirects ends in the empty result
        // below.
        for (int i = 0; i < 3; i++) {
            HttpURLConnection c = opener.open(url);
            try {
                c.setConnectTimeout(5000);
                c.setReadTimeout(5000);
                c.setInstanceFollowRedirects(false);
                int code = c.getResponseCode();
                String loc = c.getHeaderField("Location");
                // Only a 3xx that carries Location is followed, resolved against the current URL;
                // a 3xx without it falls through and its body is read.
                if (code >= 300 && code < 400 && loc != null) {
                    url = new URL(url, loc);
                    continue;
                }
                // Error-status bodies are read from the error stream so a portal served with 4xx
                // or 5xx can still be recognised.
                InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
                if (in == null) return "";
                try (in) {
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    byte[] b = new byte[8192];
                    // Reading stops once 131072 bytes are buffered; the size check precedes each
                    // write, so the final chunk can overshoot by up to 8191 bytes.
                    int n;
                    while ((n = in.read(b)) > 0 && buf.size() < 131072) buf.write(b, 0, n);
                    return new String(buf.toByteArray(), StandardCharsets.UTF_8);
                }
            } finally { c.disconnect(); }
        }
        return "";
    }

    private static String enc(String s) {
        // Spaces become '+' and reserved characters become percent escapes, as form encoding
        // requires.
        try { return URLEncoder.encode(s, "UTF-8"); }
        catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e); // UTF-8 is always present
        }
    }
}
