package com.fenlador.ncc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays Android's part, and no more, for NCC's screens under Robolectric: launches an Activity as the
 * manifest declares it, turns the main looper, gives the phone a Wi-Fi network, brings up the
 * stand-ins of stubs/, and answers a committed install session as Android's installer would.
 */
public final class Host {
    private Host() {}

    /** Runs stubs/NAME.java with ARGS in its own JVM and waits for the line that says it is ready. */
    public static Process stub(final String name, final String... args) throws IOException {
        final List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(), "stubs/" + name + ".java"));
        command.addAll(List.of(args));
        final var process = new ProcessBuilder(command).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        final var output = new BufferedReader(new InputStreamReader(process.getInputStream()));
        System.out.println(output.readLine());
        final var rest = new Thread(() -> output.lines().forEach(System.out::println));
        rest.setDaemon(true);
        rest.start();
        return process;
    }

    /** Starts the Activity that the manifest declares under this class name, as the launcher does. */
    public static <T extends Activity> ActivityController<T> launch(final Class<T> activity) {
        final var application = RuntimeEnvironment.getApplication();
        final var main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(application.getPackageName());
        for (final var info : application.getPackageManager().queryIntentActivities(main, 0)) {
            if (info.activityInfo.name.equals(activity.getName())) {
                final var controller = Robolectric.buildActivity(activity,
                        main.setClassName(application, info.activityInfo.name)).create();
                watch(controller.get().getWindow().getDecorView());
                return controller.start().postCreate(null).resume().visible();
            }
        }
        throw new AssertionError(activity.getName() + " is not a start in the manifest");
    }

    /** The phone's Wi-Fi: its own address, the gateway and DNS server, on the given interface. */
    public static void wifi(final String phone, final String gateway, final String scope) throws IOException {
        final var application = RuntimeEnvironment.getApplication();
        final var connectivity = shadowOf((ConnectivityManager) application.getSystemService(
                Context.CONNECTIVITY_SERVICE));
        final var network = ShadowNetwork.newInstance(100);
        connectivity.clearAllNetworks();
        connectivity.addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        final var capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        connectivity.setNetworkCapabilities(network, capabilities);
        final var link = new LinkProperties();
        link.setInterfaceName(scope);
        link.addLinkAddress(new LinkAddress(InetAddress.getByName(phone), 8));
        link.addRoute(new RouteInfo(new IpPrefix("0.0.0.0/0"), InetAddress.getByName(gateway), scope));
        link.addDnsServer(InetAddress.getByName(gateway));
        connectivity.setLinkProperties(network, link);
    }

    /**
     * Turns the main looper until the screen, read as its visible texts, passes the test or the time
     * runs out; each new state is printed, and a committed install session gets its answer.
     */
    public static String until(final ActivityController<?> controller, final Predicate<String> test,
                               final long ms, final boolean installSucceeds) throws InterruptedException {
        final var end = System.currentTimeMillis() + ms;
        final var looper = shadowOf(Looper.getMainLooper());
        while (true) {
            if (!looper.isIdle()) {
                looper.runOneTask();
                continue;
            }
            final var now = texts(controller.get().getWindow().getDecorView());
            if (test.test(now) || System.currentTimeMillis() > end) return now;
            answerInstall(controller, installSucceeds);
            looper.idleFor(Duration.ofMillis(25));
            Thread.sleep(25);
        }
    }

    /** Prints the screen's texts now, then each new state: right after the task that changes a text. */
    private static void watch(final View window) {
        final var handler = new Handler(Looper.getMainLooper());
        final String[] shown = {""};
        final Runnable print = () -> {
            final var now = texts(window);
            if (!now.equals(shown[0])) System.out.println("  [" + now + "]");
            shown[0] = now;
        };
        print.run();
        final var watcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                handler.removeCallbacks(print);
                handler.postAtFrontOfQueue(print);
            }
        };
        final var views = new ArrayDeque<View>(List.of(window));
        while (!views.isEmpty()) {
            final var view = views.poll();
            if (view instanceof TextView text) text.addTextChangedListener(watcher);
            if (view instanceof ViewGroup group) {
                for (var i = 0; i < group.getChildCount(); i++) views.add(group.getChildAt(i));
            }
        }
    }

    /** The visible texts of the screen, joined by " | ". */
    public static String texts(final View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        final List<String> texts = new ArrayList<>();
        if (view instanceof TextView text && text.getText().length() > 0) texts.add(text.getText().toString());
        if (view instanceof ViewGroup group) {
            for (var i = 0; i < group.getChildCount(); i++) {
                final var child = texts(group.getChildAt(i));
                if (!child.isEmpty()) texts.add(child);
            }
        }
        return String.join(" | ", texts);
    }

    /** The visible button labelled so (any, for a null label), or null. */
    public static Button button(final View view, final String label) {
        return (Button) find(view, v -> v instanceof Button button
                && (label == null || button.getText().toString().equals(label)));
    }

    /** The first visible view, this one or within it, that passes the test, or null. */
    private static View find(final View view, final Predicate<View> test) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (test.test(view)) return view;
        if (view instanceof ViewGroup group) {
            for (var i = 0; i < group.getChildCount(); i++) {
                final var found = find(group.getChildAt(i), test);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Once the app has committed its install session, Android's installer reports the result to the Activity. */
    private static void answerInstall(final ActivityController<?> controller, final boolean succeeds) {
        final var installer = shadowOf(controller.get().getPackageManager().getPackageInstaller());
        final Map<Integer, Object> sessions = ReflectionHelpers.getField(installer, "sessions");
        for (final var session : new ArrayList<>(sessions.entrySet())) {
            if (ReflectionHelpers.getField(Shadow.extract(session.getValue()), "statusReceiver") == null) continue;
            if (succeeds) installer.setSessionSucceeds(session.getKey());
            else installer.setSessionFails(session.getKey());
            sessions.remove(session.getKey());
            // Robolectric sends the receiver as it is; Android's installer fills in the status.
            final var result = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (result != null) controller.newIntent(result.putExtra(PackageInstaller.EXTRA_SESSION_ID, session.getKey())
                    .putExtra(PackageInstaller.EXTRA_STATUS, succeeds ? PackageInstaller.STATUS_SUCCESS : PackageInstaller.STATUS_FAILURE));
        }
    }

    /**
     * A start's run: turns the looper, presses the buttons that -Dncc.press names (";" between
     * them) in turn as the user would, and stops once the screen waits for a press that is not
     * asked; then writes a PNG of the window to target/NAME.png. An entry HINT=TEXT types TEXT into
     * the visible field whose hint is HINT, in place of what it holds: when the screen waits, the
     * entries of that kind at the head of the list are typed, then the next label is pressed.
     */
    public static void start(final ActivityController<?> controller, final String name) throws Exception {
        final var presses = new ArrayDeque<String>();
        for (final var label : System.getProperty("ncc.press", "").split(";")) {
            if (!label.isBlank()) presses.add(label.trim());
        }
        final var window = controller.get().getWindow().getDecorView();
        while (true) {
            until(controller, screen -> button(window, null) != null, 300_000, true);
            while (!presses.isEmpty() && presses.peek().contains("=")) {
                final var entry = presses.peek().split("=", 2);
                final var field = (EditText) find(window, v -> v instanceof EditText edit
                        && entry[0].equals(String.valueOf(edit.getHint())));
                if (field == null) break; // no such field: the entry names no button either, and the run stops
                presses.poll();
                System.out.println("Saisie dans « " + entry[0] + " » : « " + entry[1] + " »");
                field.setText(entry[1]);
            }
            final var next = presses.isEmpty() ? null : button(window, presses.peek());
            if (next == null) break;
            System.out.println("Appui sur « " + presses.poll() + " »");
            next.performClick();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        final var bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (var output = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("Image de l'écran : target/" + name + ".png");
    }
}
