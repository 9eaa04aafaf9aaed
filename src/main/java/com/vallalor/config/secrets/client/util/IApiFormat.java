package com.vallalor.config.secrets.client.util;

import com.vallalor.config.secrets.client.IRemoteSecretsConnectionConfiguration;

import java.net.URI;
import java.util.List;

/**
 *
 * IApiFormat provides the method of formatting the outgoing URIs for the ApacheHttpClient.
 *
 */
public interface IApiFormat {
    /**
     * Takes in the Client Config and formats a list of URIs for the client's interceptor.
     * @param clientConfiguration Client Config to pull from the Remote Config URIs, Service Name and Profile Name.
     * @return List of URIs to be used for Get requests for the Secrets-Server.
     */
    List<URI> getFormattedUris(final IRemoteSecretsConnectionConfiguration clientConfiguration);
}
