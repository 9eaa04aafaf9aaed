/*
 * Checks that PropertiesBasedConfiguration rejects bad settings when constructed. The config
 * helper is public static so client tests in other packages can reuse it.
 */
package com.vallalor.config.secrets.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Properties;

import org.junit.jupiter.api.Test;

public class PropertiesBasedConfigurationTest {

    /**
     * Takes alternating keys and values and prefixes each key with spring.cloud.config. An odd
     * count of arguments throws ArrayIndexOutOfBoundsException.
     */
    public static Properties config(final String... keysAndValues) {
        final Properties config = new Properties();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            config.setProperty("spring.cloud.config." + keysAndValues[i], keysAndValues[i + 1]);
        }
        return config;
    }

    @Test
    void enabledWithoutNameOrProfileIsRefused() {
        assertEquals("Service name was not provided in the config.", assertThrows(IllegalArgumentException.class,
            () -> new PropertiesBasedConfiguration(config("enabled", "true", "profile", "dev"))).getMessage());
        assertEquals("Profile name was not provided in the config.", assertThrows(IllegalArgumentException.class,
            () -> new PropertiesBasedConfiguration(config("enabled", "true", "name", "app"))).getMessage());
    }

    @Test
    void settingsThatDoNotParseAreRefused() {
        // The space after the comma makes the URI list fail to parse.
        assertEquals("Failed to parse URIs out of the configuration", assertThrows(IllegalArgumentException.class,
            () -> new PropertiesBasedConfiguration(config("uri", "http://a, http://b"))).getMessage());
        // A non-numeric retry count surfaces as a NumberFormatException.
        assertThrows(NumberFormatException.class,
            () -> new PropertiesBasedConfiguration(config("retry.max-attempts", "six")));
    }
}
