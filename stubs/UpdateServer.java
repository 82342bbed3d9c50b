/*
 * Stand-in for the app's update server (updates.example), for tries and tests on this machine only.
 * A small HTTPS file server: GET /<any path>/<name> answers the file <name> of the folder given on
 * the command line, with its Content-Length, or 404 when there is no such file. Its certificate is
 * the self-signed one for updates.example in stubs/updates.p12, which the app's JVM trusts through
 * -Djavax.net.ssl.trustStore; stubs/hosts points updates.example at 127.0.0.1.
 *
 * Run from the project's root: java stubs/UpdateServer.java FOLDER [ADDRESS [PORT]]
 * (defaults: 127.0.0.1 443)
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateServer {
    public static void main(final String[] args) throws Exception {
        final var folder = Path.of(args[0]);
        final var address = args.length > 1 ? args[1] : "127.0.0.1";
        final var port = args.length > 2 ? Integer.parseInt(args[2]) : 443;
        final var password = "ncc-stub".toCharArray();
        final var keys = KeyStore.getInstance("PKCS12");
        try (var in = new FileInputStream("stubs/updates.p12")) {
            keys.load(in, password);
        }
        final var factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        final var tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);

        final var server = HttpsServer.create(new InetSocketAddress(address, port), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            final var name = Path.of(exchange.getRequestURI().getPath()).getFileName();
            final var file = name == null ? null : folder.resolve(name.toString());
            if (file == null || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, Files.size(file));
                try (var out = exchange.getResponseBody()) {
                    Files.copy(file, out);
                }
            }
            exchange.close();
        });
        server.start();
        System.out.println("UpdateServer: " + folder + " servi sur https://" + address + ":" + port);
    }
}
