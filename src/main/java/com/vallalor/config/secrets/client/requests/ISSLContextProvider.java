/*
 * Supplies the SSLContext that RestTemplateFactory installs on each HTTP client it builds.
 */
package com.vallalor.config.secrets.client.requests;

import javax.net.ssl.SSLContext;

public interface ISSLContextProvider {
    SSLContext getSSLContext();
}
