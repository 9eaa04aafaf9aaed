/*
 * Reads the bootstrap connection settings from bootstrap.yml in the config subdirectory of the
 * directory named by the service_dir property. PropertiesBasedConfiguration takes the result and
 * reads its spring.cloud.config keys. Every failure path returns a Properties object instead of
 * throwing.
 */
package com.vallalor.config.secrets.client;

import com.google.common.base.Strings;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ConnectionConfigurationLoader {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConnectionConfigurationLoader.class);
    public static final String CONFIG_FILE_NAME = "bootstrap.yml";
    private static final String CONFIG_DIR_NAME = "config";

    public Properties loadConnectionConfiguration() {
        // Read with System.getProperty, so the value must be a JVM system property such as
        // -Dservice_dir=..., not a process environment variable.
        final String serviceDir = System.getProperty("service_dir");
        if (Strings.isNullOrEmpty(serviceDir)) {
            LOGGER.info("No service_dir env variable found. Skipping loading of " + CONFIG_FILE_NAME);
            return new Properties();
        }

        final Path configDir = Paths.get(serviceDir, CONFIG_DIR_NAME);
        final Properties config = new Properties();

        // Any IOException, including a missing file, is only logged and whatever was loaded before
        // it is returned; an empty result leaves the client disabled because the enabled key is
        // absent.
        try (final Reader bootstrapYmlReader = new FileReader(configDir.resolve(CONFIG_FILE_NAME).toFile())) {
            // The yml file is read as a flat properties file.
            config.load(bootstrapYmlReader);
        } catch (IOException e) {
            LOGGER.info("Could not load {}", CONFIG_FILE_NAME, e);
        }
        return config;
    }

}
