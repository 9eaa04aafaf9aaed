/*
 * Checks how SecretsApiFormat turns configured base URIs into request URIs.
 */
package com.vallalor.config.secrets.client.util;

import static com.vallalor.config.secrets.client.PropertiesBasedConfigurationTest.config;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vallalor.config.secrets.client.PropertiesBasedConfiguration;

import java.net.URI;
import java.util.List;

import org.junit.jupiter.api.Test;

class SecretsApiFormatTest {

    @Test
    void aBaseUriWithAPathIsRefused() {
        // A base URI that already has a path is refused instead of being joined.
        assertEquals("URI cannot be formatted, it already contains a path: http://h/base", assertThrows(IllegalArgumentException.class,
            () -> new SecretsApiFormat().formatConnectionUri(URI.create("http://h/base"), "app", "dev")).getMessage());
    }

    @Test
    void nameAndProfileBecomeThePathKeepingSchemeHostPortAndQuery() {
        final PropertiesBasedConfiguration configuration = new PropertiesBasedConfiguration(
            config("uri", "https://h:8443?region=eu,http://other", "name", "app", "profile", "dev"));

        assertEquals(List.of(URI.create("https://h:8443/app-dev.yml?region=eu"), URI.create("http://other/app-dev.yml")),
            new SecretsApiFormat().getFormattedUris(configuration));
    }
}
