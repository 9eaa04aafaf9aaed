/*
 * Drives MultiServerFailoverRequestStrategy.request with a callback instead of HTTP. It checks the
 * order in which URIs are tried and what ends a run of failures.
 */
package com.vallalor.config.secrets.client.requests;

import static com.vallalor.config.secrets.client.PropertiesBasedConfigurationTest.config;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vallalor.config.secrets.client.PropertiesBasedConfiguration;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.http.ResponseEntity;

class MultiServerFailoverRequestStrategyTest {

    private static final URI A = URI.create("http://a");
    private static final URI B = URI.create("http://b");
    private static final URI C = URI.create("http://c");

    /**
     * Intervals of 1 and 2 keep waits between attempts short; only the attempt count varies
     * between tests.
     */
    private static MultiServerFailoverRequestStrategy strategy(final String maxAttempts) {
        return new MultiServerFailoverRequestStrategy(new PropertiesBasedConfiguration(config(
            "retry.initial-interval", "1", "retry.max-interval", "2", "retry.max-attempts", maxAttempts)));
    }

    @Test
    void attemptsRotateThroughTheUrisAndStopAtMaxAttempts() {
        final List<URI> asked = new ArrayList<>();
        final IllegalStateException failure = assertThrows(IllegalStateException.class, () -> strategy("4").request(uri -> {
            asked.add(uri);
            throw new IllegalStateException("down " + uri);
        }, List.of(A, B, C)));

        // Four attempts over three URIs wrap back to the first: A, B, C, A.
        assertEquals(List.of(A, B, C, A), asked);
        // The failure comes out as an IllegalStateException carrying the callback's message for A,
        // which is both the first and the last URI asked.
        assertEquals("down http://a", failure.getMessage());
    }

    @Test
    void aLastNon2xxResponseEndsInAnExceptionNamingItsStatus() {
        // The callback returns a 503 rather than throwing, yet after the last attempt the strategy
        // throws and names that status.
        final RuntimeException failure = assertThrows(RuntimeException.class,
            () -> strategy("2").request(uri -> ResponseEntity.status(503).body("busy"), List.of(A, B)));

        assertEquals("Failed to make request to service. Server last returned 503", failure.getMessage());
    }
}
