/*
 * Checks a remote JSON metadata file and, when its "code" is greater than the installed version
 * code, downloads the APK into the cache directory while hashing it, then streams it into a
 * PackageInstaller session. Network and file work runs on a worker thread started by check(), and
 * each screen change is posted back to the UI thread and drawn through show(). The installer
 * reports back by relaunching this activity with the STATUS action, which onCreate or onNewIntent
 * hand to installed(). The busy flag, set by show(), blocks Back and stops automatic re-checks
 * while a step is running.
 */
package com.fenlador.ncc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Mise à jour de l'appli : lit version.json, télécharge le nouvel APK si sa
 * version est plus récente, vérifie son SHA-256 quand il est fourni, puis le
 * confie au PackageInstaller d'Android.
 */
public final class AppUpdateActivity extends Activity {
    private static final String VERSION_URL = "https://updates.example/owner/app/version.json";
    private static final String APK_URL = "https://updates.example/owner/app/update.apk";
    /**
     * Action placed on the intent the installer session sends back; onCreate and onNewIntent use
     * it to tell an install result from an ordinary launch.
     */
    private static final String STATUS = "com.fenlador.ncc.UPDATE_STATUS";

    private static final int BACKGROUND = 0xFF0B1220;
    private static final int CARD = 0xFF111827;
    private static final int EDGE = 0xFF293245;
    private static final int TEXT = 0xFFF8FAFC;
    private static final int MUTED = 0xFFA6B0C0;
    private static final int ORANGE = 0xFFFF7A1A;
    private static final int ORANGE_TEXT = 0xFFFF9B55;
    private static final int RED = 0xFFFECACA;

    /**
     * Set only when the settings button is pressed; onResume clears it and reruns check() once the
     * user comes back.
     */
    private boolean askedPermission; // l'utilisateur est parti dans les réglages
    /**
     * Mirrors the working argument of the last show() call and is read by onBackPressed, onResume
     * and onNewIntent.
     */
    private boolean busy;

    private LoaderView loader;
    private TextView title;
    private TextView detail;
    private TextView notice;
    private Button action;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setStatusBarColor(BACKGROUND);
        getWindow().setNavigationBarColor(BACKGROUND);

        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(20), dp(28), dp(20), dp(28));

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        ImageView icon = new ImageView(this);
        icon.setImageResource(R.mipmap.ic_launcher);
        header.addView(icon, new LinearLayout.LayoutParams(dp(44), dp(44)));
        LinearLayout texts = new LinearLayout(this);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(dp(12), 0, 0, 0);
        TextView product = text("ACME CONSOLE", 13, ORANGE_TEXT, true);
        product.setLetterSpacing(0.12f);
        texts.addView(product);
        texts.addView(text("Mise à jour de l’appli", 20, TEXT, true));
        header.addView(texts);
        page.addView(header);

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(dp(20), dp(22), dp(20), dp(22));
        card.setBackground(rounded(CARD, EDGE, 20));
        LinearLayout.LayoutParams cardParams = full();
        cardParams.topMargin = dp(22);
        page.addView(card, cardParams);

        loader = new LoaderView(this);
        card.addView(loader, new LinearLayout.LayoutParams(dp(84), dp(84)));
        title = text("", 19, TEXT, true);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        card.addView(title, full());
        detail = text("", 15, MUTED, false);
        detail.setGravity(Gravity.CENTER_HORIZONTAL);
        card.addView(detail, full());

        notice = text("", 14, RED, false);
        notice.setPadding(dp(14), dp(12), dp(14), dp(12));
        notice.setBackground(rounded(0xFF351014, 0xFF351014, 12));
        LinearLayout.LayoutParams noticeParams = full();
        noticeParams.topMargin = dp(14);
        card.addView(notice, noticeParams);

        action = new Button(this);
        action.setAllCaps(false);
        action.setTextSize(16);
        action.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        action.setTextColor(0xFF201006);
        action.setBackground(rounded(ORANGE, ORANGE, 14));
        // Removing the state list animator drops the default button elevation change on press, so
        // the flat rounded background stays as drawn.
        action.setStateListAnimator(null);
        action.setPadding(dp(16), dp(14), dp(16), dp(14));
        LinearLayout.LayoutParams actionParams = full();
        actionParams.topMargin = dp(18);
        card.addView(action, actionParams);

        ScrollView scroller = new ScrollView(this);
        scroller.setFillViewport(true);
        scroller.setBackgroundColor(BACKGROUND);
        scroller.addView(page);
        setContentView(scroller);

        // The installer's PendingIntent can start a fresh instance of this activity, so a STATUS
        // intent here is treated as an install result instead of starting another check.
        if (STATUS.equals(getIntent().getAction())) {
            installed(getIntent());
        } else {
            check();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Retour des réglages « Autoriser l'installation » : on repart tout seul.
        if (askedPermission && !busy) {
            // Cleared before calling check() so that later resumes, for example after the
            // confirmation dialog, do not start yet another check.
            askedPermission = false;
            check();
        }
    }

    private void check() {
        // Called on the UI thread; the lambda below moves the network read and version comparison
        // off it.
        show(true, "Recherche de la mise à jour…", "Un instant.", null, null, null);
        new Thread(() -> {
            try {
                JSONObject metadata = new JSONObject(new String(read(VERSION_URL), StandardCharsets.UTF_8));
                // getLong throws when "code" is missing or not numeric, and the catch below turns
                // that into the generic failure screen.
                long remote = metadata.getLong("code");
                // optString yields an empty string when "sha256" is absent, and download() then
                // skips the hash comparison.
                String sha256 = metadata.optString("sha256", "");
                // The comparison uses <=, so equal codes count as up to date: remote 42 with
                // installed 42 shows the up-to-date screen, and only 43 or more leads on to a
                // download.
                if (remote <= installedVersion()) {
                    runOnUiThread(() -> {
                        loader.done();
                        show(false, "NCC est à jour", "Vous avez déjà la dernière version de l’appli.",
                                null, "Fermer", v -> finish());
                    });
                    return;
                }
                // canRequestPackageInstalls exists from Android O onward; on older releases no
                // permission step is taken here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        && !getPackageManager().canRequestPackageInstalls()) {
                    runOnUiThread(this::askPermission);
                    return;
                }
                download(sha256);
            } catch (Exception e) {
                // Any exception from the worker thread, including NameNotFoundException from
                // installedVersion(), ends in fail().
                fail(e);
            }
        }).start();
    }

    private void askPermission() {
        loader.attention();
        show(false, "Autorisez NCC à se mettre à jour",
                "Une seule fois : Android va ouvrir un réglage. Activez « Autoriser cette source », puis revenez ici. Ensuite, les mises à jour de NCC s’installent directement depuis l’appli, sans téléchargement ni avertissement du navigateur.",
                null, "Ouvrir le réglage", v -> {
                    askedPermission = true;
                    try {
                        startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + getPackageName())));
                    } catch (RuntimeException e) {
                        startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
                    }
                });
    }

    /**
     * Runs on the worker thread and writes to a fixed cache file name, so each attempt overwrites
     * the previous one.
     */
    private void download(String expectedSha256) throws IOException, NoSuchAlgorithmException {
        runOnUiThread(() -> { loader.percent(0); show(true, "Téléchargement de la mise à jour",
                "Gardez cet écran ouvert.", null, null, null); });
        File apk = new File(getCacheDir(), "ncc-update.apk");
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        HttpsURLConnection connection = (HttpsURLConnection) new URL(APK_URL).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        try (InputStream input = connection.getInputStream();
             FileOutputStream output = new FileOutputStream(apk)) {
            long total = connection.getContentLength();
            long received = 0;
            byte[] buffer = new byte[65536];
            int read;
            int shown = -1;
            while ((read = input.read(buffer)) > 0) {
                output.write(buffer, 0, read);
                // The digest is fed exactly the bytes written to the file, so the final hash
                // describes the file on disk.
                md.update(buffer, 0, read);
                received += read;
                // getContentLength is -1 when the server sends no length, so the percentage stays
                // 0; with a total of 1,000,000 and 250,000 bytes received it is 25.
                int percent = total > 0 ? (int) (received * 100 / total) : 0;
                // Posts only when the integer percentage changes, so a download causes at most 101
                // UI updates however many chunks arrive.
                if (percent != shown) { shown = percent; runOnUiThread(() -> loader.percent(percent)); }
            }
        } finally {
            connection.disconnect();
        }
        // hex() produces lowercase digits, and equalsIgnoreCase lets an uppercase value in the
        // metadata still match.
        if (!expectedSha256.isEmpty() && !expectedSha256.equalsIgnoreCase(hex(md.digest()))) {
            apk.delete();
            // Refused carries a message that fail() shows as is, instead of the generic connection
            // message.
            throw new Refused("Le fichier reçu est incomplet ou modifié. Réessayez sur une meilleure connexion.");
        }
        install(apk);
    }

    /** Confie l'APK à une session PackageInstaller, sans confirmation de l'utilisateur si Android le permet. */
    private void install(File apk) throws IOException {
        runOnUiThread(() -> { loader.spin(); show(true, "Installation…",
                "NCC va se fermer puis se rouvrir à jour.", null, null, null); });
        PackageInstaller installer = getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Ties the session to this app's own package name.
        params.setAppPackageName(getPackageName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From Android 12 this asks the system to install without a prompt; when the system
            // still wants confirmation, installed() receives STATUS_PENDING_USER_ACTION instead.
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        }
        int sessionId = installer.createSession(params);
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            // The file length is passed as the expected size of the single entry written into the
            // session.
            try (OutputStream output = session.openWrite("ncc.apk", 0, apk.length());
                 InputStream input = new FileInputStream(apk)) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = input.read(buffer)) > 0) output.write(buffer, 0, read);
                // fsync makes sure the written bytes reach storage before the session is
                // committed.
                session.fsync(output);
            }
            // From Android 12 a PendingIntent must declare its mutability; it is mutable so the
            // installer can add its status extras to the intent it sends back.
            int mutable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
            Intent result = new Intent(this, AppUpdateActivity.class).setAction(STATUS);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every attempt
            // instead of creating a new one each time.
            PendingIntent pending = PendingIntent.getActivity(this, 0, result,
                    PendingIntent.FLAG_UPDATE_CURRENT | mutable);
            session.commit(pending.getIntentSender());
        } catch (IOException e) {
            installer.abandonSession(sessionId); // sinon chaque essai laisse une session à moitié écrite
            throw e;
        }
    }

    /** Résultat de l'installeur (deux allers-retours si Android veut confirmer). */
    private void installed(Intent intent) {
        // A missing status extra defaults to STATUS_FAILURE and so lands in the generic refusal
        // branch.
        int code = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        if (code == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                show(true, "Confirmez la mise à jour",
                        "Touchez « Mettre à jour » dans la fenêtre d’Android.", null, null, null);
                // After the user answers Android's dialog, the session sends a second STATUS
                // intent, which arrives through onNewIntent or onCreate.
                startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            }
        }
        // The cached APK is deleted on every final outcome, but not while waiting for the user to
        // confirm.
        new File(getCacheDir(), "ncc-update.apk").delete();
        if (code == PackageInstaller.STATUS_SUCCESS) {
            loader.done();
            show(false, "NCC est à jour", "La nouvelle version est installée.", null, "Ouvrir NCC",
                    v -> openApp());
        } else if (code == PackageInstaller.STATUS_FAILURE_ABORTED) {
            loader.attention();
            show(false, "Mise à jour annulée", "Rien n’a changé. Vous pouvez réessayer quand vous voulez.",
                    null, "Réessayer", v -> check());
        } else {
            String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            loader.attention();
            show(false, "Mise à jour refusée par Android", "Vos données ne sont pas touchées.",
                    message == null ? "Réessayez dans un instant." : message, "Réessayer", v -> check());
        }
    }

    private void fail(Exception e) {
        // Called from the worker thread; only Refused messages reach the user verbatim, and every
        // other exception, such as a JSON error, is shown as a connection problem.
        String message = e instanceof Refused ? e.getMessage()
                : "Connexion à updates.example impossible. Vérifiez Internet puis réessayez.";
        runOnUiThread(() -> {
            loader.attention();
            show(false, "Mise à jour impossible", "Vos données ne sont pas touchées.", message,
                    "Réessayer", v -> check());
        });
    }

    private void openApp() {
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // getLaunchIntentForPackage can return null, and in that case the activity just closes.
        if (intent != null) startActivity(intent);
        finish();
    }

    private long installedVersion() throws PackageManager.NameNotFoundException {
        PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
        // From Android P the long version code is read; older releases only offer the int
        // versionCode field.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    private static byte[] read(String url) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        // Caching is disabled so each check fetches the current metadata instead of a stored copy.
        connection.setUseCaches(false);
        try (InputStream input = connection.getInputStream()) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            // Reading stops once 65536 bytes or more are held; because the size is tested before
            // each write, the result can exceed that by less than one 8192-byte buffer.
            while ((read = input.read(buffer)) > 0 && output.size() < 65536)
                output.write(buffer, 0, read);
            return output.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder output = new StringBuilder();
        // For a negative byte, %02x prints its unsigned value, so -1 becomes "ff"; a SHA-256
        // digest gives 64 lowercase hex characters.
        for (byte b : bytes) output.append(String.format("%02x", b));
        return output.toString();
    }

    private void show(boolean working, String heading, String body, String warning,
                      String button, View.OnClickListener action) {
        // Passing working as true marks a step in progress, which blocks Back and keeps onResume
        // and onNewIntent from starting a new check.
        busy = working;
        title.setText(heading);
        detail.setText(body);
        notice.setText(warning == null ? "" : warning);
        notice.setVisibility(warning == null ? View.GONE : View.VISIBLE);
        this.action.setText(button != null ? button : "");
        // A null listener together with a null label both hides the button and detaches any
        // earlier click action.
        this.action.setOnClickListener(action);
        this.action.setVisibility(button == null ? View.GONE : View.VISIBLE);
    }

    private TextView text(String value, int sp, int color, boolean strong) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setLineSpacing(0, 1.15f);
        if (strong) view.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        view.setPadding(0, dp(6), 0, dp(6));
        return view;
    }

    private GradientDrawable rounded(int fill, int border, int radiusDp) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill);
        shape.setCornerRadius(dp(radiusDp));
        shape.setStroke(dp(1), border);
        return shape;
    }

    private static LinearLayout.LayoutParams full() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private int dp(int value) {
        // Converts density-independent units to pixels and rounds to the nearest pixel: at density
        // 2.75, dp(20) gives 55.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /** Tant qu'une étape est en cours, le retour est ignoré. */
    @Override
    public void onBackPressed() {
        if (!busy) super.onBackPressed();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent() return this latest intent instead of the one that first
        // created the activity.
        setIntent(intent);
        if (STATUS.equals(intent.getAction())) installed(intent);
        else if (!busy) check();
    }

    /** Refus qu'il faut montrer tel quel (et non « connexion impossible »). */
    private static final class Refused extends IOException {
        Refused(String message) { super(message); }
    }
}
