/*
 * Supplies the secrets, as Properties, that SecretsRetrievalConfiguration adds to the Spring
 * environment.
 */
package com.vallalor.config.secrets.client;

import java.util.Properties;

public interface IConfigSecretsClient {
    Properties getConfigSecrets();
}
