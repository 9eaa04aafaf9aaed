/*
 * Feeds PropertiesHttpMessageConverter in-memory messages. It checks which Content-Type values are
 * accepted and how a YAML body becomes Properties.
 */
package com.vallalor.config.secrets.client.requests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpInputMessage;

class PropertiesHttpMessageConverterTest {

    /**
     * A null content type leaves the Content-Type header unset. getBody builds a new stream on
     * each call, so the body can be read more than once.
     */
    private static HttpInputMessage message(final String contentType, final String body) {
        final HttpHeaders headers = new HttpHeaders();
        if (contentType != null) {
            headers.set(HttpHeaders.CONTENT_TYPE, contentType);
        }
        return new HttpInputMessage() {
            @Override
            public InputStream getBody() {
                return new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
            }

            @Override
            public HttpHeaders getHeaders() {
                return headers;
            }
        };
    }

    @Test
    void plainTextWithACharsetOrWithNoContentTypeIsRead() throws IOException {
        final PropertiesHttpMessageConverter converter = new PropertiesHttpMessageConverter();

        // A charset parameter does not stop text/plain from being accepted. The YAML "a: 1" gives
        // property a the string value "1".
        assertEquals("1", converter.read(Properties.class, message("text/plain;charset=UTF-8", "a: 1")).getProperty("a"));
        // A message with no Content-Type is read as well.
        assertEquals("1", converter.read(Properties.class, message(null, "a: 1")).getProperty("a"));
    }

    @Test
    void aBodyThatIsNotPlainTextYamlIsRefused() {
        final PropertiesHttpMessageConverter converter = new PropertiesHttpMessageConverter();

        // A type other than text/plain fails with an IOException that names that type.
        assertEquals("The provided input message must be in text/plain. Was instead: application/json", assertThrows(IOException.class,
            () -> converter.read(Properties.class, message("application/json", "a: 1"))).getMessage());
        // An unclosed flow sequence is not valid YAML and yields a RuntimeException with the
        // converter's shared message.
        assertEquals(PropertiesHttpMessageConverter.PARSE_FAILURE_ERROR_MESSAGE, assertThrows(RuntimeException.class,
            () -> converter.read(Properties.class, message("text/plain", "a: [unclosed"))).getMessage());
    }
}
