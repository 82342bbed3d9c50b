package com.fenlador.ncc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Network;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RouterActivityTest {
    @Test
    public void installsNccOnTheRouterOfTheWifi() throws Exception {
        final var router = Host.stub("RouterStandIn", "--board", "hAP ax3", "--states", "internet,hotspot,fini");
        try {
            Host.wifi("127.0.0.2", "127.0.0.1", "lo");
            final var controller = Host.launch(RouterActivity.class);
            final var screen = Host.until(controller, s -> s.contains("Fermer") || s.contains("Réessayer"), 60_000, true);
            assertTrue(screen, screen.contains("NCC est installé | Le Hotspot NCC est prêt sur hAP ax3."));
            // The hAP ax3 board is expected to give the desk picture.
            assertEquals("desk", ReflectionHelpers.getField(ReflectionHelpers.getField(controller.get(), "picture"), "kind"));
            final EditText password = ReflectionHelpers.getField(controller.get(), "password");
            assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
            // The API socket leaves by the Wi-Fi, even where Android's default network is the mobile one.
            final Network wifi = ReflectionHelpers.getField(controller.get(), "network");
            assertTrue(shadowOf(wifi).isSocketBound((Socket) ReflectionHelpers.getField(
                    ReflectionHelpers.getField(controller.get(), "client"), "socket")));
        } finally {
            router.destroy();
            router.waitFor();
        }
    }
}
