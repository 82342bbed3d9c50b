/*
 * Builds a one-screen installer in code, then runs each router step on its own background thread
 * and reports back to the screen through runOnUiThread. connect picks candidate addresses from the
 * Wi-Fi's default gateway and DNS servers, plus link-local neighbours found by MNDP and ping6. It
 * passes a Hotspot portal if a candidate serves one, opens the API connection and logs in, then
 * runs the install script from the assets. work turns the exceptions a step throws into screens
 * whose button leads to update, advancedMode or connect again. client, gateway, phone and network
 * are filled during connect and reused by the later steps, and busy blocks Back while a step runs.
 */
package com.fenlador.ncc;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Installation de NCC sur le routeur du WiFi où se trouve le téléphone : trouve le routeur, passe
 * son portail Hotspot, se connecte à son API, puis lance l'installateur, la mise à jour de RouterOS
 * ou le passage en mode advanced, selon ce que le routeur demande.
 */
public final class RouterActivity extends Activity {
    /**
     * TCP port given to RouterOsClient.connect for every candidate address, IPv4 or link-local.
     */
    private static final int API = 8728;
    /**
     * UDP port used both to bind the listening socket and as the destination of the broadcast
     * solicitation in linkLocal.
     */
    private static final int MNDP = 5678;
    private static final HotspotLogin.Opener OPENER = url -> (HttpURLConnection) url.openConnection();

    /**
     * ARGB colours, each with alpha FF so every surface is fully opaque.
     */
    private static final int BACKGROUND = 0xFF0B1220;
    private static final int CARD = 0xFF111827;
    private static final int EDGE = 0xFF293245;
    private static final int TEXT = 0xFFF8FAFC;
    private static final int MUTED = 0xFFA6B0C0;
    private static final int ORANGE = 0xFFFF7A1A;
    private static final int ORANGE_TEXT = 0xFFFF9B55;
    private static final int RED = 0xFFFECACA;

    /**
     * Set only by show: true while a background step runs, read by onBackPressed.
     */
    private boolean busy;
    private RouterOsClient client; // connexion au routeur trouvé, gardée pour la mise à jour et le mode
    private String gateway;        // IPv4 du WiFi : passerelle et téléphone
    /**
     * Last IPv4 address of the Wi-Fi link, handed with gateway to RouterInstaller.install; both
     * are reset at each search.
     */
    private String phone;
    private Network network;       // le WiFi : les sockets vers le routeur y sont liés

    /**
     * Views built once in onCreate; background jobs reach them only through runOnUiThread.
     */
    private LoaderView loader;
    private RouterPictureView picture;
    private EditText user;
    private EditText password;
    private TextView title;
    private TextView detail;
    private TextView notice;
    private Button action;

    /** Une étape sur le routeur, lancée hors du fil de l'interface. */
    private interface Job {
        /**
         * Lets a lambda throw the checked IOException and InterruptedException, so work can map
         * each to its own screen.
         */
        void run() throws IOException, InterruptedException;
    }

    @Override
    protected void onCreate(final Bundle state) {
        super.onCreate(state);
        getWindow().setStatusBarColor(BACKGROUND);
        getWindow().setNavigationBarColor(BACKGROUND);

        // The page stacks a header and a card; the card holds the picture, loader, title, detail,
        // warning, both fields and the button, and the whole page scrolls.
        final var page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(20), dp(28), dp(20), dp(28));

        final var header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        final var icon = new ImageView(this);
        icon.setImageResource(R.mipmap.ic_launcher);
        header.addView(icon, new LinearLayout.LayoutParams(dp(44), dp(44)));
        final var texts = new LinearLayout(this);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(dp(12), 0, 0, 0);
        final var product = text("ACME CONSOLE", 13, ORANGE_TEXT, true);
        product.setLetterSpacing(0.12f);
        texts.addView(product);
        texts.addView(text("NCC sur le routeur", 20, TEXT, true));
        header.addView(texts);
        page.addView(header);

        final var card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(dp(20), dp(22), dp(20), dp(22));
        card.setBackground(rounded(CARD, EDGE, 20));
        final var cardParams = full();
        cardParams.topMargin = dp(22);
        page.addView(card, cardParams);

        picture = new RouterPictureView(this);
        card.addView(picture, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(110)));
        loader = new LoaderView(this);
        card.addView(loader, new LinearLayout.LayoutParams(dp(64), dp(64)));
        title = text("", 19, TEXT, true);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        card.addView(title, full());
        detail = text("", 15, MUTED, false);
        detail.setGravity(Gravity.CENTER_HORIZONTAL);
        card.addView(detail, full());

        notice = text("", 14, RED, false);
        notice.setPadding(dp(14), dp(12), dp(14), dp(12));
        // Fill and border share one colour, so the warning box shows no visible edge.
        notice.setBackground(rounded(0xFF351014, 0xFF351014, 12));
        final var noticeParams = full();
        noticeParams.topMargin = dp(14);
        card.addView(notice, noticeParams);

        user = field("Utilisateur du routeur", InputType.TYPE_CLASS_TEXT);
        user.setText("admin");
        card.addView(user, fieldParams());
        password = field("Mot de passe du routeur",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        card.addView(password, fieldParams());

        action = new Button(this);
        action.setAllCaps(false);
        action.setTextSize(16);
        action.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        action.setTextColor(0xFF201006);
        action.setBackground(rounded(ORANGE, ORANGE, 14));
        // Removing the state list animator keeps the flat rounded button from gaining the default
        // press elevation.
        action.setStateListAnimator(null);
        action.setPadding(dp(16), dp(14), dp(16), dp(14));
        final var actionParams = full();
        actionParams.topMargin = dp(18);
        card.addView(action, actionParams);

        final var scroller = new ScrollView(this);
        // Stretches the page to at least the screen height when its content is shorter.
        scroller.setFillViewport(true);
        scroller.setBackgroundColor(BACKGROUND);
        scroller.addView(page);
        setContentView(scroller);

        // The search starts at once with user admin and an empty password; a retry re-reads
        // whatever the fields then hold.
        connect();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (client != null) client.close();
    }

    /** Trouve le routeur, se connecte, puis installe NCC. */
    private void connect() {
        loader.spin();
        picture.setKind("generic");
        show(true, "Recherche du routeur…", "Un instant.", null, null, null);
        // Fields are read here on the UI thread; the background job only sees these copies.
        final var name = user.getText().toString();
        final var secret = password.getText().toString();
        work(() -> {
            // Drops the connection of any earlier attempt before searching again.
            if (client != null) client.close();
            client = null;
            // Runs on the background thread because it listens for MNDP for about 2.5 s and waits
            // on ping6.
            final var candidates = candidates();
            if (candidates == null) {
                attention("Aucun WiFi", "Connectez le téléphone au WiFi du routeur, puis réessayez.", null);
                return;
            }
            for (final var candidate : candidates) {
                // Only plain IPv4 candidates get the portal check; link-local entries carrying
                // %interface go straight to the API connection.
                if (RouterInstaller.IPV4.matcher(candidate).matches()) {
                    final var portal = HotspotLogin.page(OPENER, candidate);
                    if (portal != null) {
                        step("Connexion au portail Hotspot de " + candidate + "…");
                        // A refused portal ends the whole attempt; the remaining candidates are
                        // not tried.
                        if (!HotspotLogin.login(OPENER, candidate, portal, name, secret)) {
                            attention("Portail Hotspot refusé", "Le portail du routeur refuse cet utilisateur "
                                    + "ou ce mot de passe. Corrigez-les, puis réessayez.", null);
                            return;
                        }
                    }
                }
                try {
                    // The first candidate that accepts within 4000 ms wins; the socket factory of
                    // the Wi-Fi network binds the socket to that network rather than to the
                    // default one.
                    client = RouterOsClient.connect(candidate, API, 4000, network.getSocketFactory());
                    break;
                } catch (IOException next) {
                    // Candidat suivant.
                }
            }
            if (client == null) {
                attention("Routeur introuvable", "Aucun routeur MikroTik ne répond sur ce WiFi. "
                        + "Connectez le téléphone directement au WiFi du routeur, puis réessayez.", null);
                return;
            }
            try {
                // Only a RouterOsException gets this screen, with the router's own message as the
                // warning; an IOException goes up to work.
                client.login(name, secret);
            } catch (RouterOsClient.RouterOsException refused) {
                attention("Connexion refusée par le routeur",
                        "Vérifiez l’utilisateur et le mot de passe, puis réessayez.", refused.getMessage());
                return;
            }
            final var board = RouterInstaller.model(client);
            // With no model name, the screen says Routeur MikroTik, while kind(null) still chooses
            // the picture.
            final var boardName = board == null ? "Routeur MikroTik" : board;
            runOnUiThread(() -> {
                picture.setKind(RouterInstaller.kind(board));
                show(true, boardName, "Vérification du routeur…", null, null, null);
            });
            // The script is read from the assets first, so a missing installer.rsc raises
            // IOException and shows the unreachable screen. UpdateRequired and DeviceModeRequired
            // thrown by install reach the handlers in work, and false means the router stopped
            // answering.
            if (RouterInstaller.install(client, asset("installer.rsc"), gateway, phone, this::step,
                    600_000, 1000)) {
                runOnUiThread(() -> {
                    loader.done();
                    show(false, "NCC est installé", "Le Hotspot NCC est prêt sur " + boardName + ".",
                            null, "Fermer", v -> finish());
                });
            } else {
                attention("Connexion perdue", "Le routeur ne répond plus. Vérifiez le WiFi, puis réessayez.",
                        null);
            }
        });
    }

    /**
     * Les adresses où chercher le routeur, dans l'ordre : passerelle et DNS du WiFi, puis les
     * link-local annoncées par MNDP et celles qui répondent au ping de ff02::1. Null sans WiFi IPv4.
     */
    private List<String> candidates() {
        final var connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        LinkProperties wifi = null;
        // When several networks carry Wi-Fi transport, the last one listed sets both wifi and
        // this.network.
        for (final var network : connectivity.getAllNetworks()) {
            final var capabilities = connectivity.getNetworkCapabilities(network);
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                wifi = connectivity.getLinkProperties(network);
                this.network = network;
            }
        }
        // Reset before each search, so an address from an earlier network never survives a failed
        // lookup.
        gateway = null;
        phone = null;
        if (wifi == null) return null;
        // IPv6 addresses are skipped; with several IPv4 addresses the last one is kept.
        for (final var address : wifi.getLinkAddresses()) {
            if (address.getAddress() instanceof Inet4Address) phone = address.getAddress().getHostAddress();
        }
        final List<String> servers = new ArrayList<>();
        // Every default IPv4 route's gateway is added in order; the field keeps the last one.
        for (final var route : wifi.getRoutes()) {
            if (route.isDefaultRoute() && route.getGateway() instanceof Inet4Address) {
                gateway = route.getGateway().getHostAddress();
                servers.add(gateway);
            }
        }
        if (gateway == null || phone == null) return null;
        // DNS servers come after the gateway, so the gateway is tried first.
        for (final var server : wifi.getDnsServers()) servers.add(server.getHostAddress());
        // The returned list must accept additions, since link-local entries are appended to it
        // below.
        final var candidates = RouterInstaller.addresses(servers, phone);
        final var scope = wifi.getInterfaceName();
        if (scope != null) {
            // Each address gets its interface as scope, e.g. fe80::1 on wlan0 becomes
            // fe80::1%wlan0; these entries come after every IPv4 candidate.
            for (final var address : linkLocal(scope)) candidates.add(address + "%" + scope);
        }
        return candidates;
    }

    /** Link-local des routeurs MikroTik : annonces MNDP, puis voisins qui répondent au ping. */
    private static Set<String> linkLocal(final String scope) {
        // LinkedHashSet keeps the order of discovery and drops an address found both by MNDP and
        // by ping.
        final Set<String> found = new LinkedHashSet<>();
        // Binds port 5678 on every local address; if the port is taken, the IOException skips MNDP
        // and only ping runs.
        try (final var socket = new DatagramSocket(MNDP)) {
            socket.setBroadcast(true);
            // The 300 ms receive timeout lets the loop check the deadline, so listening lasts
            // about 2.5 s and at most about 2.8 s.
            socket.setSoTimeout(300);
            final var deadline = System.currentTimeMillis() + 2500;
            // Sollicitation : un entête MNDP vide fait répondre les routeurs sans attendre.
            socket.send(new DatagramPacket(new byte[4], 4, InetAddress.getByName("255.255.255.255"), MNDP));
            // One 1500-byte buffer is reused for every datagram; a longer datagram is cut to that
            // size.
            final var buffer = new byte[1500];
            while (System.currentTimeMillis() < deadline) {
                final var packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                    // Only the first getLength bytes are parsed, because the reused buffer still
                    // holds older bytes past that point.
                    found.addAll(RouterInstaller.mndpLinkLocal(buffer, packet.getLength()));
                } catch (SocketTimeoutException quiet) {
                    // On écoute jusqu'au délai.
                }
            }
        } catch (IOException noMndp) {
            // Pas de diffusion sur ce réseau : aucun candidat MNDP.
        }
        try {
            // Two echo requests to the all-nodes group on the Wi-Fi interface, with a 3 s
            // deadline; stderr is merged into stdout.
            final var ping = new ProcessBuilder("ping6", "-c", "2", "-w", "3", "-I", scope, "ff02::1")
                    .redirectErrorStream(true).start();
            // readAll returns only when ping6 closes its output; its exit code is not read, and
            // the text is parsed as it is.
            found.addAll(HotspotLogin.neighbours(readAll(ping.getInputStream())));
        } catch (IOException noPing) {
            // Pas de ping6 : aucun voisin.
        }
        return found;
    }

    /**
     * Reached only from the UpdateRequired screen, so client is already connected and logged in.
     */
    private void update() {
        loader.spin();
        show(true, "Mise à jour de RouterOS", "Gardez cet écran ouvert.", null, null, null);
        work(() -> {
            RouterInstaller.update(client, this::step, 600_000, 2000);
            // A normal return from update counts as done; failures arrive in work as exceptions.
            attention("Le routeur redémarre", "RouterOS est à jour et le routeur redémarre. Attendez qu’il "
                    + "revienne (deux à trois minutes), puis réessayez.", null);
        });
    }

    private void advancedMode() {
        loader.spin();
        show(true, "Changement de mode", "Un instant.", null, null, null);
        work(() -> {
            RouterInstaller.requestAdvancedMode(client, 3000);
            // The picture switches to the unplug drawing before the instruction screen appears.
            runOnUiThread(() -> picture.setKind("unplug"));
            attention("Débranchez le routeur", "Pour confirmer le mode advanced, débranchez l’alimentation "
                    + "du routeur, attendez dix secondes, rebranchez-la, puis réessayez.", null);
        });
    }

    /** Lance une étape hors du fil de l'interface et montre ce que le routeur répond. */
    private void work(final Job job) {
        // Each step gets a new plain thread; every outcome below is posted back to the UI thread.
        new Thread(() -> {
            try {
                job.run();
            } catch (RouterInstaller.UpdateRequired e) {
                runOnUiThread(() -> {
                    loader.attention();
                    show(false, "RouterOS à mettre à jour", e.getMessage(), null, "Mettre à jour RouterOS",
                            v -> update());
                });
            } catch (RouterInstaller.DeviceModeRequired e) {
                runOnUiThread(() -> {
                    loader.attention();
                    show(false, "Mode du routeur à changer", e.getMessage(), null, "Passer en mode advanced",
                            v -> advancedMode());
                });
            } catch (RouterOsClient.RouterOsException e) {
                // The router's message becomes the body, with Réessayer leading back to connect.
                attention("Installation impossible", e.getMessage(), null);
            } catch (IOException e) {
                // Any IOException lands here, including a failed asset read or a dropped socket.
                attention("Routeur injoignable", "Le routeur ne répond pas. Vérifiez que le téléphone est "
                        + "sur son WiFi, puis réessayez.", null);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the screen is left as it was, with the loader still
                // spinning.
                Thread.currentThread().interrupt();
            }
        }).start();
    }

    private void step(final String message) {
        // Callable from any thread; only the detail line changes and busy is untouched.
        runOnUiThread(() -> detail.setText(message));
    }

    private void attention(final String heading, final String body, final String warning) {
        runOnUiThread(() -> {
            loader.attention();
            // Every failure screen ends in Réessayer, which runs a full new search with the
            // current field values.
            show(false, heading, body, warning, "Réessayer", v -> connect());
        });
    }

    private String asset(final String name) throws IOException {
        try (final var input = getAssets().open(name)) {
            return readAll(input);
        }
    }

    /**
     * Decodes only once all bytes are read, so a UTF-8 character split across two reads stays
     * whole.
     */
    private static String readAll(final InputStream input) throws IOException {
        final var output = new ByteArrayOutputStream();
        final var buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) > 0) output.write(buffer, 0, read);
        return output.toString("UTF-8");
    }

    private void show(final boolean working, final String heading, final String body, final String warning,
                      final String button, final View.OnClickListener listener) {
        // Must run on the UI thread; working=true locks both fields, and a null button hides the
        // action so no second step can start.
        busy = working;
        title.setText(heading);
        detail.setText(body);
        notice.setText(warning == null ? "" : warning);
        notice.setVisibility(warning == null ? View.GONE : View.VISIBLE);
        user.setEnabled(!working);
        password.setEnabled(!working);
        action.setText(button != null ? button : "");
        // Replaced at every call; a null listener clears the previous one.
        action.setOnClickListener(listener);
        action.setVisibility(button == null ? View.GONE : View.VISIBLE);
    }

    private EditText field(final String hint, final int type) {
        final var field = new EditText(this);
        field.setHint(hint);
        field.setSingleLine(true); // avant le type : après, il ôterait le masque du mot de passe
        field.setInputType(type);
        field.setTextColor(TEXT);
        field.setHintTextColor(MUTED);
        field.setBackground(rounded(BACKGROUND, EDGE, 12));
        field.setPadding(dp(14), dp(12), dp(14), dp(12));
        return field;
    }

    private LinearLayout.LayoutParams fieldParams() {
        final var params = full();
        params.topMargin = dp(12);
        return params;
    }

    /**
     * sp is the text size in scaled pixels; strong text uses bold sans-serif-medium.
     */
    private TextView text(final String value, final int sp, final int color, final boolean strong) {
        final var view = new TextView(this);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setLineSpacing(0, 1.15f);
        if (strong) view.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        view.setPadding(0, dp(6), 0, dp(6));
        return view;
    }

    private GradientDrawable rounded(final int fill, final int border, final int radiusDp) {
        final var shape = new GradientDrawable();
        shape.setColor(fill);
        // The radius and the 1 dp stroke both go through dp, so they keep their size across screen
        // densities.
        shape.setCornerRadius(dp(radiusDp));
        shape.setStroke(dp(1), border);
        return shape;
    }

    private static LinearLayout.LayoutParams full() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private int dp(final int value) {
        // Rounds to the nearest pixel: at density 2.625, dp(14) gives 36.75 and returns 37.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /** Tant qu'une étape est en cours, le retour est ignoré. */
    @Override
    public void onBackPressed() {
        if (!busy) super.onBackPressed();
    }
}
