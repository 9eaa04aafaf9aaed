/*
 * Fetches secrets through the client found by scanning the client package and publishes them into
 * the Spring environment as one property source while this configuration is being constructed. Any
 * exception the client lets through leaves this constructor and fails creation of the
 * configuration bean.
 */
package com.vallalor.config.secrets;

import com.vallalor.config.secrets.client.IConfigSecretsClient;

import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertiesPropertySource;

@Configuration
@ComponentScan(value = "com.vallalor.config.secrets.client")
public class SecretsRetrievalConfiguration {

    @Autowired
    public SecretsRetrievalConfiguration(final ConfigurableEnvironment environment, final IConfigSecretsClient configSecretsClient) {
        final Properties configSecrets = configSecretsClient.getConfigSecrets();
        // Adds a fixed marker key to whatever set came back, even when the client returned an
        // empty set because it is disabled or failed without fail-fast.
        configSecrets.setProperty("secrets.local_canary", "secfeatteam");
        final MutablePropertySources sources = environment.getPropertySources();
        // addFirst gives these keys precedence over same-named properties from every source
        // already registered in the environment.
        sources.addFirst(new PropertiesPropertySource("Configuration Secrets", configSecrets));
    }

}
