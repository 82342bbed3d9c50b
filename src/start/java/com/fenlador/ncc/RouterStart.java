package com.fenlador.ncc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Start of the router screen (./start router [--setting value]...): stubs/RouterStandIn.java runs
 * with those settings (-Dncc.router, one per line), the phone's Wi-Fi is 127.0.0.2 on lo with the
 * stand-in at 127.0.0.1 as its gateway, then Android launches RouterActivity.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w390dp-h844dp-xhdpi")
public class RouterStart {
    @Test
    public void start() throws Exception {
        final var settings = System.getProperty("ncc.router", "").lines().filter(s -> !s.isEmpty());
        final var router = Host.stub("RouterStandIn", settings.toArray(String[]::new));
        Host.wifi("127.0.0.2", "127.0.0.1", "lo");
        try {
            Host.start(Host.launch(RouterActivity.class), "RouterActivity");
        } finally {
            router.destroy();
        }
    }
}
