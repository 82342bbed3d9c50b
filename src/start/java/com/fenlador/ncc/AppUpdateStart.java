package com.fenlador.ncc;

import static org.robolectric.Shadows.shadowOf;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Start of the app-update screen (./start update [FOLDER]): stubs/UpdateServer.java serves FOLDER as
 * updates.example, then Android launches AppUpdateActivity. Without FOLDER, target/update offers
 * version code 2 with the app's resource package as its APK and that file's SHA-256.
 * -Dncc.unknownSources=false (UNKNOWN_SOURCES=false) leaves "install unknown apps" off for NCC.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w390dp-h844dp-xhdpi")
public class AppUpdateStart {
    @Test
    public void start() throws Exception {
        var folder = System.getProperty("ncc.folder", "");
        if (folder.isEmpty()) {
            folder = "target/update";
            final var apk = Files.readAllBytes(Path.of("target/ncc.ap_"));
            Files.createDirectories(Path.of(folder));
            Files.write(Path.of(folder, "update.apk"), apk);
            Files.writeString(Path.of(folder, "version.json"), "{\"code\": 2, \"sha256\": \""
                    + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk)) + "\"}");
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setCanRequestPackageInstalls(!System.getProperty("ncc.unknownSources", "true").equals("false"));
        final var server = Host.stub("UpdateServer", folder);
        try {
            Host.start(Host.launch(AppUpdateActivity.class), "AppUpdateActivity");
        } finally {
            server.destroy();
        }
    }
}
