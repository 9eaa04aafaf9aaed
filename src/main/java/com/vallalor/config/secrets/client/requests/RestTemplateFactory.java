/*
 * Builds a new RestTemplate on every call, backed by an Apache HttpClient that uses the SSLContext
 * from ISSLContextProvider and can read only through PropertiesHttpMessageConverter.
 * ConfigSecretsClient calls this once per request attempt and adds its own authentication
 * interceptor, so templates are not shared between attempts.
 */
package com.vallalor.config.secrets.client.requests;

import java.util.Collections;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
public class RestTemplateFactory {

    private final ISSLContextProvider m_sslContextProvider;

    @Autowired
    public RestTemplateFactory(final ISSLContextProvider sslContextProvider) {
        m_sslContextProvider = sslContextProvider;
    }

    public RestTemplate getRestTemplate() {
        final HttpClientBuilder clientBuilder = HttpClientBuilder.create();
        // The context is requested on each call; with a custom certificate this means a new
        // TLSv1.2 context for every template.
        clientBuilder.setSSLContext(m_sslContextProvider.getSSLContext());
        final HttpClient client = clientBuilder.build();

        // Spring sends requests through the Apache client built above, so the SSL setting applies
        // to every call.
        final HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory(client);

        final RestTemplate restTemplate = new RestTemplate(requestFactory);
        // Replaces all default converters, so only Properties responses in text/plain, or without a
        // Content-Type, can be read.
        restTemplate.setMessageConverters(Collections.singletonList(new PropertiesHttpMessageConverter()));
        return restTemplate;
    }

}
