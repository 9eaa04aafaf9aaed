/*
 * Tests SecretsRetrievalConfiguration end to end. Each test writes bootstrap settings into a fresh
 * service directory, builds a Spring context with startContext, and then checks two things:
 * properties in the returned Environment and the request lines the stub printed. One stub process
 * serves every HTTP test. The HTTPS test starts a second stub and steers TestDirCertProvider
 * through the static s_certDir.
 */
package com.vallalor.config.secrets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vallalor.config.secrets.client.requests.CustomCertSSLContextProvider;
import com.vallalor.config.secrets.client.requests.ISSLContextProvider;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.EnumerablePropertySource;
import org.springframework.core.env.MapPropertySource;

/**
 * The library's jobs, each through a context built from SecretsRetrievalConfiguration as an
 * application builds it, with the stub from stubs/ as the secrets server.
 */
class SecretsRetrievalConfigurationTest {

    /**
     * Holds a nested map and a list. The tests expect them flattened, e.g. db.user=app and
     * hosts[1]=beta, with list items indexed from zero.
     */
    private static final String SECRETS_YML = "db:\n  user: app\n  password: s3cret\nhosts:\n  - alpha\n  - beta\ngreeting: from secrets\n";
    /**
     * The names the "Configuration Secrets" source holds when nothing was fetched. Matching this
     * set shows no secret was added.
     */
    private static final Set<String> ONLY_CANARY = Set.of("secrets.local_canary");

    /**
     * Static, so JUnit creates one directory before startStub and every test in the class shares
     * it.
     */
    @TempDir
    static Path s_tempDir;
    private static Path s_certDir;
    private static StubServer s_stub;

    @BeforeAll
    static void startStub() throws IOException {
        // The name app-dev.yml joins name "app" and profile "dev" from bootstrap, so the stub
        // answers GET /app-dev.yml with this file.
        Files.writeString(Files.createDirectories(s_tempDir.resolve("secrets")).resolve("app-dev.yml"), SECRETS_YML);
        s_stub = new StubServer(s_tempDir.resolve("secrets"));
    }

    @BeforeEach
    void forgetEarlierRequests() throws IOException {
        // Drains lines left by earlier tests, so each takeRequests assertion sees only this test's
        // requests.
        s_stub.takeRequests();
    }

    @AfterAll
    static void stopStub() {
        s_stub.close();
    }

    @Test
    void secretsAreFlattenedIntoTheFirstPropertySource() throws IOException {
        final ConfigurableEnvironment environment = startContext(bootstrap(s_stub.uri()), null);

        assertEquals("app", environment.getProperty("db.user"));
        assertEquals("beta", environment.getProperty("hosts[1]"));
        // The "lower" source, added first before refresh, also holds greeting. Reading the secrets
        // value shows the secrets source is placed ahead of it.
        assertEquals("from secrets", environment.getProperty("greeting"));
        assertEquals("secfeatteam", environment.getProperty("secrets.local_canary"));
        assertEquals(List.of("GET /app-dev.yml 200"), s_stub.takeRequests());
    }

    @Test
    void disabledMakesNoRequestAndAddsOnlyTheCanary() throws IOException {
        // With no settings, no bootstrap.yml is written and service_dir is unset, yet the canary
        // is still added.
        assertEquals(ONLY_CANARY, secretNames(startContext(null, null)));

        final Map<String, String> disabled = bootstrap(s_stub.uri());
        // The value "yes" does not enable fetching: the result equals that of no settings, and the
        // stub logs nothing.
        disabled.put("enabled", "yes");
        assertEquals(ONLY_CANARY, secretNames(startContext(disabled, null)));
        assertEquals(List.of(), s_stub.takeRequests());
    }

    @Test
    void aDeadServerIsPassedOver() throws IOException {
        // The dead URI comes first. With retry.max-attempts 2, attempt one fails to connect there
        // and attempt two moves on to the stub, so one stub request is logged.
        final ConfigurableEnvironment environment = startContext(bootstrap(closedPortUri() + "," + s_stub.uri()), null);

        assertEquals("s3cret", environment.getProperty("db.password"));
        assertEquals(List.of("GET /app-dev.yml 200"), s_stub.takeRequests());
    }

    @Test
    void failedFetchAddsOnlyTheCanaryOrWithFailFastStopsTheContext() throws IOException {
        final Map<String, String> wrongPassword = bootstrap(s_stub.uri());
        wrongPassword.put("password", "wrong");
        // With fail-fast unset, a 401 does not stop the context. Both attempts reach the stub and
        // fail, and only the canary is added.
        assertEquals(ONLY_CANARY, secretNames(startContext(wrongPassword, null)));
        assertEquals(List.of("GET /app-dev.yml 401", "GET /app-dev.yml 401"), s_stub.takeRequests());

        final Map<String, String> failFast = bootstrap(closedPortUri());
        failFast.put("fail-fast", "true");
        // With fail-fast true and only an unreachable server, refresh fails. The
        // BeanCreationException escapes startContext, whose finally still clears service_dir.
        assertThrows(BeanCreationException.class, () -> startContext(failFast, null));
    }

    @Test
    void aCustomCertificateIsTrustedOverHttps() throws Exception {
        final Path keystore = s_tempDir.resolve("stub.p12");
        s_certDir = Files.createDirectories(s_tempDir.resolve("tls"));
        // Self-signed RSA key for CN and SAN localhost, matching the host in the stub's printed
        // https URI. It is then exported as PEM under the file name the provider resolves.
        keytool("-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
            "-validity", "2", "-storetype", "PKCS12", "-keystore", keystore.toString(), "-storepass", "changeit");
        keytool("-exportcert", "-rfc", "-alias", "stub", "-keystore", keystore.toString(), "-storepass", "changeit",
            "-file", s_certDir.resolve(CustomCertSSLContextProvider.CERT_NAME).toString());

        try (final StubServer httpsStub = new StubServer(s_tempDir.resolve("secrets"), keystore.toString(), "changeit")) {
            final ISSLContextProvider customCert = new TestDirCertProvider();
            assertEquals("alpha", startContext(bootstrap(httpsStub.uri()), customCert).getProperty("hosts[0]"));

            // The exported certificate lies only under tls, so the next provider cannot find it in
            // the temp root. The fetch fails and, with fail-fast off, only the canary is added.
            s_certDir = s_tempDir;
            final ISSLContextProvider defaultTrust = new TestDirCertProvider();
            assertEquals(ONLY_CANARY, secretNames(startContext(bootstrap(httpsStub.uri()), defaultTrust)));
        }
    }

    /** Reads its certificate from s_certDir instead of TLS_DIR. */
    private static final class TestDirCertProvider extends CustomCertSSLContextProvider {
        /**
         * s_certDir is read on each call, so a provider looks wherever the field points at that
         * moment.
         */
        @Override
        public Path getFullPathForFileName(final String fileName) {
            return s_certDir.resolve(fileName);
        }
    }

    /**
     * Keys lack the spring.cloud.config. prefix, which startContext adds. The map is mutable so
     * tests can add or replace entries.
     */
    private static Map<String, String> bootstrap(final String uri) {
        final Map<String, String> settings = new LinkedHashMap<>();
        settings.put("enabled", "true");
        settings.put("uri", uri);
        settings.put("name", "app");
        settings.put("profile", "dev");
        settings.put("username", StubServer.USERNAME);
        settings.put("password", StubServer.PASSWORD);
        settings.put("retry.initial-interval", "10");
        settings.put("retry.max-attempts", "2");
        settings.put("retry.max-interval", "20");
        return settings;
    }

    /**
     * Writes the settings, if any, to service_dir/config/bootstrap.yml, then builds the context with
     * a lower property source that also holds "greeting".
     */
    private static ConfigurableEnvironment startContext(final Map<String, String> settings, final ISSLContextProvider sslContextProvider) throws IOException {
        if (settings != null) {
            final Path serviceDir = Files.createTempDirectory(s_tempDir, "service");
            // One YAML line per entry, e.g. "spring.cloud.config.retry.max-attempts: 2".
            Files.write(Files.createDirectories(serviceDir.resolve("config")).resolve("bootstrap.yml"), settings.entrySet().stream()
                .map(setting -> "spring.cloud.config." + setting.getKey() + ": " + setting.getValue()).collect(Collectors.toList()));
            System.setProperty("service_dir", serviceDir.toString());
        }
        try (final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            // Added before refresh, so the greeting assertion can show whether the secrets source
            // lands above it.
            context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("lower", Map.of("greeting", "from lower")));
            if (sslContextProvider != null) {
                // Marked primary, so where the configuration also declares an ISSLContextProvider,
                // injection by type picks the test's one.
                context.registerBean(ISSLContextProvider.class, () -> sslContextProvider, definition -> definition.setPrimary(true));
            }
            context.register(SecretsRetrievalConfiguration.class);
            context.refresh();
            return context.getEnvironment();
        } finally {
            // Cleared even when refresh throws, so a later call without settings sees no stale
            // service directory.
            System.clearProperty("service_dir");
        }
    }

    private static Set<String> secretNames(final ConfigurableEnvironment environment) {
        return Set.of(((EnumerablePropertySource<?>) environment.getPropertySources().get("Configuration Secrets")).getPropertyNames());
    }

    private static String closedPortUri() throws IOException {
        // Port 0 takes a free port. Once the socket closes, nothing in the test listens there, so
        // requests to it fail to connect.
        try (final ServerSocket socket = new ServerSocket(0)) {
            return "http://localhost:" + socket.getLocalPort();
        }
    }

    private static void keytool(final String... args) throws Exception {
        final List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString()));
        command.addAll(List.of(args));
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }
}
