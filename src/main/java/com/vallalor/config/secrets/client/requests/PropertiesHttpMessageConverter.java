/*
 * Lets RestTemplate turn a YAML response body into flattened Properties, and it is the only
 * converter RestTemplateFactory installs. readInternal checks the content type by hand, then
 * parses the body with Spring's YamlPropertiesFactoryBean. getContentLength and writeInternal both
 * throw.
 */
package com.vallalor.config.secrets.client.requests;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.springframework.beans.factory.config.YamlPropertiesFactoryBean;
import org.springframework.core.io.InputStreamResource;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.AbstractHttpMessageConverter;

/**
 * Reads a plain text YAML response body into a Properties object. Writing is not supported.
 */
public class PropertiesHttpMessageConverter extends AbstractHttpMessageConverter<Properties> {
    /**
     * Charset passed to the base converter.
     */
    public static final Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;
    public static final String PARSE_FAILURE_ERROR_MESSAGE = "Failed to parse YAML response from server.";

    /**
     * Matches any response type for reading, but readInternal accepts only text/plain (any
     * parameters) or a response without a Content-Type.
     */
    public PropertiesHttpMessageConverter() {
        super(DEFAULT_CHARSET, MediaType.TEXT_PLAIN, MediaType.ALL);
    }

    @Override
    public boolean supports(final Class<?> clazz) {
        // An exact class match, so a subclass of Properties is not accepted as the target type.
        return Properties.class == clazz;
    }

    @Override
    protected Properties readInternal(final Class<? extends Properties> clazz, final HttpInputMessage inputMessage) throws IOException {
        MediaType messageContentType = inputMessage.getHeaders().getContentType();
        // Parameters such as charset are ignored, and a missing Content-Type header is accepted.
        if (messageContentType != null && !MediaType.TEXT_PLAIN.equalsTypeAndSubtype(messageContentType)) {
            throw new IOException("The provided input message must be in " + MediaType.TEXT_PLAIN + ". Was instead: " + messageContentType);
        }

        try {
            final YamlPropertiesFactoryBean yamlPropertiesFactoryBean = new YamlPropertiesFactoryBean();
            yamlPropertiesFactoryBean.setSingleton(false);

            // Nested YAML keys are flattened into dotted names, so a map a with key b set to c
            // becomes a.b=c, and list items become keys such as a[0].
            yamlPropertiesFactoryBean.setResources(new InputStreamResource(inputMessage.getBody()));

            return yamlPropertiesFactoryBean.getObject();
        } catch (final Exception e) {
            throw new RuntimeException(PARSE_FAILURE_ERROR_MESSAGE);
        }
    }

    @Override
    protected Long getContentLength(final Properties properties,
                                    final MediaType contentType) {
        // The base write path calls this first, so any write attempt stops here.
        throw new UnsupportedOperationException("This class should not be used to serialize Properties");
    }

    @Override
    protected void writeInternal(final Properties properties, final HttpOutputMessage outputMessage) throws IOException {
        throw new UnsupportedOperationException("This class should not be used to serialize Properties");
    }
}
