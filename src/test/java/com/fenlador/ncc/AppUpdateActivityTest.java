/*
 * Checks the self-update screen against an UpdateServer process that serves a temporary folder
 * holding update.apk and a version.json that each run rewrites. A run launches AppUpdateActivity
 * and returns the screen's text once a button shows, waiting at most 30 s. The tests then look for
 * the expected French message. The installer-refusal test starts the activity directly with an
 * UPDATE_STATUS intent carrying a PackageInstaller status, as the installer's reply would. Setup
 * also lets the app request package installs, and teardown stops the server.
 */
package com.fenlador.ncc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateActivityTest {
    /**
     * Served as update.apk; the good hash in the first test is the SHA-256 of these same bytes.
     */
    private static final byte[] APK = "not really an APK".getBytes();
    private Path folder;
    private Process server;

    @Before
    public void serve() throws Exception {
        folder = Files.createTempDirectory("updates");
        Files.write(folder.resolve("update.apk"), APK);
        server = Host.stub("UpdateServer", folder.toString());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
    }

    @After
    public void stop() throws Exception {
        server.destroy();
        // Waiting for the destroyed process to end means this test's server is gone before the
        // next test starts its own.
        server.waitFor();
    }

    /**
     * Rewriting version.json before each launch lets one test try several answers against the same
     * running server.
     */
    private String run(final String versionJson) throws Exception {
        Files.writeString(folder.resolve("version.json"), versionJson);
        final var controller = Host.launch(AppUpdateActivity.class);
        return Host.until(controller, screen -> Host.button(controller.get().getWindow().getDecorView(), null) != null,
                30_000, true);
    }

    @Test
    public void downloadsVerifiesAndInstallsANewerVersion() throws Exception {
        // The hash is written in lower-case hex, the form version.json carries.
        final var sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(APK));
        final var screen = run("{\"code\": 2, \"sha256\": \"" + sha + "\"}");
        assertTrue(screen, screen.contains("NCC est à jour | La nouvelle version est installée. | Ouvrir NCC"));
    }

    @Test
    public void refusesWhatItShouldNotInstall() throws Exception {
        // Code 1 is expected to read as no newer version.
        var screen = run("{\"code\": 1, \"sha256\": \"\"}");
        assertTrue(screen, screen.contains("Vous avez déjà la dernière version de l’appli."));
        // Sixty-four zeros make a well-formed SHA-256 in hex that does not match the served bytes,
        // so the integrity check is expected to fail.
        screen = run("{\"code\": 2, \"sha256\": \"" + "0".repeat(64) + "\"}");
        assertTrue(screen, screen.contains("Le fichier reçu est incomplet ou modifié."));
        // With the server stopped, the third run can only end on the connection error.
        stop();
        screen = run("{\"code\": 2}");
        assertTrue(screen, screen.contains("Connexion à updates.example impossible."));
    }

    @Test
    public void showsTheInstallerRefusals() {
        final var status = new Intent(RuntimeEnvironment.getApplication(), AppUpdateActivity.class)
                .setAction("com.fenlador.ncc.UPDATE_STATUS");
        status.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_ABORTED);
        var activity = Robolectric.buildActivity(AppUpdateActivity.class, status).setup().get();
        var screen = Host.texts(activity.getWindow().getDecorView());
        assertTrue(screen, screen.contains("Mise à jour annulée | Rien n’a changé."));
        // The same intent is reused with a conflict status, and the installer's own message is
        // expected after the French text.
        status.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_CONFLICT)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_UPDATE_INCOMPATIBLE");
        activity = Robolectric.buildActivity(AppUpdateActivity.class, status).setup().get();
        screen = Host.texts(activity.getWindow().getDecorView());
        assertTrue(screen, screen.contains("Mise à jour refusée par Android | Vos données ne sont pas touchées. "
                + "| INSTALL_FAILED_UPDATE_INCOMPATIBLE"));
    }
}
