package com.vallalor.config.secrets.client.util;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.vallalor.config.secrets.client.IRemoteSecretsConnectionConfiguration;

import java.net.URI;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.http.client.utils.URIBuilder;
import org.springframework.stereotype.Component;

/**
 * <p>SecretsApiFormat is used to help format yml /secrets-server'ish URI paths.</p>
 *
 * <p>The purpose is to take the yml ServiceName and ProfileName to build
 *  the path to the correct properties.</p>
 *
 */
@Component()
public class SecretsApiFormat implements IApiFormat {

    /** The format that should be applied to the URI path.  **/
    private static final String PER_SERVICE_URI_FORMAT = "%s-%s.yml";


    /**
     * {@inheritDoc}.
     */
    @Override
    public List<URI> getFormattedUris(final IRemoteSecretsConnectionConfiguration remoteConnectionConfig) {
        final String serviceName = remoteConnectionConfig.getApplicationName();
        final String profileName = remoteConnectionConfig.getProfileName();
        // One URI is produced per configured base URI, in the same order, so a failure on any one
        // fails the whole list.
        return remoteConnectionConfig.getURIs()
                .stream()
                .map(uri -> formatConnectionUri(uri, serviceName, profileName))
                .collect(Collectors.toList());
    }

    /**
     * <p>This takes in a URI and encodes the serviceName and profile to it for the path.</p>
     *
     * <p>The URI must not already contain a path.</p>
     *
     * @param uri Base URI for the Secrets-Server.
     * @param serviceName The applications service name that should get the configs from the Secrets-Server.
     * @param profileName The applications profile name that should get the configs.
     *
     * @return The correctly formatted URI.
     */
    public URI formatConnectionUri(final URI uri, final String serviceName, final String profileName) {
        // A URI whose path is already set, even "/", is rejected, because setPath would replace
        // the existing path rather than append to it.
        Preconditions.checkArgument(Strings.isNullOrEmpty(uri.getPath()),
                "URI cannot be formatted, it already contains a path: " + uri.toString());
        try {
            // The path is built as "service-profile.yml"; for example, "app" and "dev" produce
            // "app-dev.yml". Scheme, host, port and query are kept from the base URI.
            return new URIBuilder(uri).setPath(
                        String.format(PER_SERVICE_URI_FORMAT, serviceName, profileName)
                    ).build();
        } catch (final Exception e) {
            // URISyntaxException is checked, so it is wrapped to keep the signature unchecked.
            throw new RuntimeException("Couldn't update the Service URI. " + uri.toString(), e);
        }
    }
}
