// Stand-in for the remote secrets server that ConfigSecretsClient asks; it is not that server.
// JDK only: serves FOLDER/<file> for GET /<file> as text/plain behind Basic auth, over HTTP, or
// over HTTPS given a PKCS12 keystore, on localhost. Each request is printed as "METHOD PATH STATUS".
// Run: java stubs/SecretsServer.java PORT FOLDER USERNAME PASSWORD [KEYSTORE.p12 KEYSTORE_PASSWORD]
// (PORT 0 takes a free port; the first line printed names the address.)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SecretsServer {

    public static void main(final String[] args) throws Exception {
        if (args.length != 4 && args.length != 6) {
            System.err.println("usage: java stubs/SecretsServer.java PORT FOLDER USERNAME PASSWORD [KEYSTORE.p12 KEYSTORE_PASSWORD]");
            System.exit(2);
        }
        final InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0]));
        final Path folder = Paths.get(args[1]).toAbsolutePath().normalize();
        final String expectedAuthorization = "Basic "
            + Base64.getEncoder().encodeToString((args[2] + ":" + args[3]).getBytes(StandardCharsets.UTF_8));

        final HttpServer server;
        if (args.length == 6) {
            final char[] keystorePassword = args[5].toCharArray();
            final KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (final InputStream keystoreStream = Files.newInputStream(Paths.get(args[4]))) {
                keyStore.load(keystoreStream, keystorePassword);
            }
            final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, keystorePassword);
            final SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(kmf.getKeyManagers(), null, null);
            final HttpsServer httpsServer = HttpsServer.create(address, 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
            server = httpsServer;
        } else {
            server = HttpServer.create(address, 0);
        }
        server.createContext("/", exchange -> serve(exchange, folder, expectedAuthorization));
        server.start();
        System.out.println("SecretsServer listening on " + (args.length == 6 ? "https" : "http")
            + "://localhost:" + server.getAddress().getPort() + " serving " + folder);
    }

    private static void serve(final HttpExchange exchange, final Path folder, final String expectedAuthorization) throws IOException {
        final Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        final int status;
        if (!expectedAuthorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"secrets\"");
        } else if (!"GET".equals(exchange.getRequestMethod()) || !file.startsWith(folder) || !Files.isRegularFile(file)) {
            status = 404;
        } else {
            status = 200;
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + status);
        final byte[] body = status == 200 ? Files.readAllBytes(file) : new byte[0];
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
