package com.vallalor.config.secrets.client;

import java.net.URI;
import java.util.List;

/**
 * Connection settings for the remote secrets servers. Returned values are read after loading and
 * are not expected to change.
 */
public interface IRemoteSecretsConnectionConfiguration {

    /**
     * Returns the list of uris to the remote config servers from which we retrieve secrets.
     */
    List<URI> getURIs();

    /**
     * Returns the name of the application for which we're going to ask for secrets
     */
    String getApplicationName();

    /**
     * Returns the name of the profile for which we're going to ask for secrets
     */
    String getProfileName();

    /**
     * Returns the username used to authenticate to the server
     */
    String getUsername();

    /**
     * Returns the password used to authenticate to the server
     */
    String getPassword();

    /**
     * Returns whether or not the client is enabled or not
     */
    boolean isEnabled();

    /**
     * Returns whether or not to fail when we cant retrieve secrets from the config server.
     */
    boolean isFailFast();
}
