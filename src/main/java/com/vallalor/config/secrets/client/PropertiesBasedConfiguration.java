/*
 * Turns the flat bootstrap properties into the connection settings used by ConfigSecretsClient and
 * the retry settings used by the failover strategy. Every value is parsed once in the constructor
 * into final fields, and the getters only return them. The Spring constructor loads the file
 * through ConnectionConfigurationLoader, while the other constructor accepts a Properties object
 * directly. Missing keys fall back to empty strings, false, or the retry defaults below.
 */
package com.vallalor.config.secrets.client;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PropertiesBasedConfiguration implements IRemoteSecretsConnectionConfiguration, IRetryConfiguration {

    /**
     * Kept as strings so they go through the same parse as configured values. With these defaults
     * the strategy makes 1 call plus 5 retries, and the waits grow from 1000 ms by a factor of 1.1
     * (1000, 1100, 1210, ...), capped at 2000 ms.
     */
    private final static String DEFAULT_MAX_ATTEMPTS = "6";
    private final static String DEFAULT_MAX_INTERVAL = "2000";
    private final static String DEFAULT_MULTIPLIER = "1.1";
    private final static String DEFAULT_INITIAL_INTERVAL = "1000";

    private final boolean m_isEnabled;
    private final List<URI> m_uris;
    private final String m_applicationName;
    private final String m_profileName;
    private final String m_username;
    private final String m_password;
    private final boolean m_isFailFast;
    private final long m_retryInitialInterval;
    private final long m_retryMaxAttempts;
    private final long m_retryMaxInterval;
    private final double m_retryMultiplier;


    @Autowired
    public PropertiesBasedConfiguration(final ConnectionConfigurationLoader connectionConfigurationLoader) {
        this(connectionConfigurationLoader.loadConnectionConfiguration());
    }

    public PropertiesBasedConfiguration(final Properties config) {
        // parseBoolean returns false for a missing key or any value other than "true" in any
        // letter case, so the client starts disabled and without fail-fast unless the file says
        // otherwise.
        this.m_isEnabled = Boolean.parseBoolean(config.getProperty("spring.cloud.config.enabled"));
        this.m_isFailFast = Boolean.parseBoolean(config.getProperty("spring.cloud.config.fail-fast"));
        this.m_applicationName = config.getProperty("spring.cloud.config.name", "");
        this.m_profileName = config.getProperty("spring.cloud.config.profile", "");
        this.m_username = config.getProperty("spring.cloud.config.username", "");
        this.m_password = config.getProperty("spring.cloud.config.password", "");
        // Copied into an immutable list, so callers of getURIs cannot change it.
        this.m_uris = ImmutableList.copyOf(getUris(config));
        // A non-numeric value makes parseLong or parseDouble throw NumberFormatException out of
        // the constructor. Ranges are not checked, so zero or negative numbers are kept as given.
        this.m_retryInitialInterval = Long.parseLong(config.getProperty("spring.cloud.config.retry.initial-interval", DEFAULT_INITIAL_INTERVAL));
        this.m_retryMaxAttempts = Long.parseLong(config.getProperty("spring.cloud.config.retry.max-attempts", DEFAULT_MAX_ATTEMPTS));
        this.m_retryMaxInterval = Long.parseLong(config.getProperty("spring.cloud.config.retry.max-interval", DEFAULT_MAX_INTERVAL));
        this.m_retryMultiplier =  Double.parseDouble(config.getProperty("spring.cloud.config.retry.multiplier", DEFAULT_MULTIPLIER));
        // Name and profile are required only when enabled; a disabled configuration may leave them
        // empty. A failed check throws IllegalArgumentException with the given message.
        if (m_isEnabled) {
            Preconditions.checkArgument(!Strings.isNullOrEmpty(m_profileName), "Profile name was not provided in the config.");
            Preconditions.checkArgument(!Strings.isNullOrEmpty(m_applicationName), "Service name was not provided in the config.");
        }
    }

    private List<URI> getUris(final Properties config) {
        final String rawURIs = config.getProperty("spring.cloud.config.uri", "");
        // A missing or empty key gives an empty list, not a list holding one empty URI.
        if(rawURIs.equals("")){
            return Collections.emptyList();
        }

        final String[] uris = rawURIs.split(",");

        try {
            return Arrays.stream(uris)
                    .map(URI::create)
                    .collect(Collectors.toList());
        } catch (RuntimeException e) {
           // The original parse error is kept as the cause.
           throw new IllegalArgumentException("Failed to parse URIs out of the configuration", e);
        }

    }

    @Override
    public List<URI> getURIs() {
        return m_uris;
    }

    @Override
    public String getApplicationName() {
        return m_applicationName;
    }

    @Override
    public String getProfileName() {
        return m_profileName;
    }

    @Override
    public String getUsername() {
        return m_username;
    }

    @Override
    public String getPassword() {
        return m_password;
    }

    @Override
    public boolean isEnabled() {
        return m_isEnabled;
    }

    @Override
    public boolean isFailFast() {
        return m_isFailFast;
    }

    @Override
    public long getRetryInitialInterval() {
        return m_retryInitialInterval;
    }

    @Override
    public long getRetryMaxAttempts() {
        return m_retryMaxAttempts;
    }

    @Override
    public long getRetryMaxInterval() {
        return m_retryMaxInterval;
    }

    @Override
    public double getRetryMultiplier() {
        return m_retryMultiplier;
    }

}
