/*
 * Decides once, at construction, whether TLS connections to the secrets servers trust a single
 * certificate file from a fixed directory or use the JVM defaults. If tls.crt exists, it is loaded
 * into an in-memory key store and the resulting trust managers are kept; getSSLContext then builds
 * a new TLSv1.2 context from them on every call. Without the file, the default SSLContext is
 * returned. RestTemplateFactory asks for a context each time it builds a template.
 */
package com.vallalor.config.secrets.client.requests;

import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Optional;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class CustomCertSSLContextProvider implements ISSLContextProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(CustomCertSSLContextProvider.class);
    public static final Path TLS_DIR = Paths.get("/var/opt/tableau/secretsprovider/tls/");
    public static final String CERT_NAME = "tls.crt";

    private final Optional<TrustManagerFactory> m_trustManagerFactory;

    public CustomCertSSLContextProvider() {
        final File tlsCrtFile = getFullPathForFileName(CERT_NAME).toFile();
        // The file is checked only here, so a certificate added later is used only by a new
        // instance. Once the file exists, any failure to read or parse it is thrown from the
        // constructor instead of falling back to the defaults.
        if (tlsCrtFile.exists()) {
            try {
                final KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // Start from an empty key store that trusts only the custom certificate
                keyStore.load(null);
                try (final FileInputStream tlsCrtStream = new FileInputStream(tlsCrtFile)) {
                    // generateCertificate reads one certificate from the stream, so a file holding
                    // several certificates contributes only the first.
                    final Certificate cert = CertificateFactory.getInstance("X.509")
                        .generateCertificate(tlsCrtStream);
                    keyStore.setCertificateEntry("secretsprovider", cert);
                    final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    tmf.init(keyStore);

                    m_trustManagerFactory = Optional.of(tmf);
                }
            } catch (Exception e) {
                throw new RuntimeException("Could not load custom cert", e);
            }
        } else {
            m_trustManagerFactory = Optional.empty();
        }
    }

    @Override
    public SSLContext getSSLContext() {
        try {
            if (m_trustManagerFactory.isPresent()) {
                final SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                // Null key managers mean no client certificate is sent, and null randomness uses
                // the default source. Only the custom certificate is trusted, so a server
                // certificate chain that does not lead to it fails the handshake.
                sslContext.init(null, m_trustManagerFactory.get().getTrustManagers(), null);
                return sslContext;
            }

            return SSLContext.getDefault();
        } catch (Exception e) {
            // Checked exceptions from context creation are wrapped unchecked, so the caller only
            // sees a RuntimeException.
            throw new RuntimeException(e);
        }
    }

    public Path getFullPathForFileName(final String fileName) {
        return TLS_DIR.resolve(fileName);
    }

    @VisibleForTesting
    boolean isUsingCustomCert() {
        return m_trustManagerFactory.isPresent();
    }
}
