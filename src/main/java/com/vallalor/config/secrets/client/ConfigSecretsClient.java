/*
 * Retrieves secrets as Properties from one or more remote servers when the connection
 * configuration enables it. getConfigSecrets builds the request URIs through SecretsApiFormat,
 * then hands sendGetRequestToURI to the request strategy, which picks the URI for each attempt and
 * decides on retries. Each attempt gets a new RestTemplate from the factory and adds basic
 * authentication with the configured username and password. The fail-fast flag decides whether a
 * failure propagates or turns into an empty result.
 */
package com.vallalor.config.secrets.client;

import com.vallalor.config.secrets.client.requests.IServerRequestStrategy;
import com.vallalor.config.secrets.client.requests.RestTemplateFactory;
import com.vallalor.config.secrets.client.util.SecretsApiFormat;

import java.net.URI;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.support.BasicAuthenticationInterceptor;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
public class ConfigSecretsClient implements IConfigSecretsClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigSecretsClient.class);
    private final IRemoteSecretsConnectionConfiguration m_remoteConnectionConfig;
    private final RestTemplateFactory m_restTemplateFactory;
    private final IServerRequestStrategy m_requestStrategy;
    private final SecretsApiFormat m_secretsApiFormat;

    @Autowired
    public ConfigSecretsClient(final IRemoteSecretsConnectionConfiguration remoteSecretsConnectionConfiguration,
                                    final RestTemplateFactory restTemplateFactory,
                                    final IServerRequestStrategy requestStrategy,
                                    final SecretsApiFormat secretsApiFormat){
        m_remoteConnectionConfig = remoteSecretsConnectionConfiguration;
        m_restTemplateFactory = restTemplateFactory;
        m_requestStrategy = requestStrategy;
        m_secretsApiFormat = secretsApiFormat;
    }

    @Override
    public Properties getConfigSecrets() {
        // When disabled, neither the URI formatter nor the request strategy is called, so no
        // network traffic happens.
        if (!m_remoteConnectionConfig.isEnabled()) {
            LOGGER.info("Connection to remote config secrets is disabled. Returning an empty list of secrets.");
            return new Properties();
        }

        LOGGER.info("Requesting config secrets from {}", m_remoteConnectionConfig.getURIs());

        // Only RuntimeExceptions are handled here, such as the one the strategy throws when the
        // last response is not 2xx, or one raised while formatting the URIs.
        try {
            final List<URI> formattedUris = m_secretsApiFormat.getFormattedUris(m_remoteConnectionConfig);
            return m_requestStrategy.request(this::sendGetRequestToURI, formattedUris);
        } catch (final RuntimeException e) {
            // With fail-fast the original exception is rethrown unchanged and reaches the
            // SecretsRetrievalConfiguration constructor; otherwise it is logged and an empty set
            // is returned.
            if (m_remoteConnectionConfig.isFailFast()) {
                throw e;
            }
            LOGGER.info("Error retrieving secrets from {}. Returning an empty list of secrets", m_remoteConnectionConfig.getURIs(), e);
            return new Properties();
        }
    }

    /**
     * Public so it can be passed as a method reference; the strategy calls it once per attempt
     * with the URI it selected. The template is new on each call, so the authentication
     * interceptor is never added twice to the same template.
     */
    public ResponseEntity<Properties> sendGetRequestToURI(final URI uri) {
        final RestTemplate restTemplate = m_restTemplateFactory.getRestTemplate();
        restTemplate.getInterceptors().add(
            new BasicAuthenticationInterceptor(m_remoteConnectionConfig.getUsername(), m_remoteConnectionConfig.getPassword()));

        // The Properties body is produced by the YAML converter that the factory installs. Only
        // text/plain responses, or ones without a Content-Type, parse.
        return restTemplate.getForEntity(uri, Properties.class);
    }

}
