/*
 * Apache SSLSocketFactory that makes its sockets from the JSSE factory of the given SSLContext.
 * The constructor initializes that context with default key and trust managers and sets the
 * browser-compatible hostname check.
 */
package com.paypal.merchant.sdk.service;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class TrustAllSocketFactory extends SSLSocketFactory {
    private javax.net.ssl.SSLSocketFactory factory;

    public TrustAllSocketFactory(final SSLContext parentContext) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException {
        // The parent is built from a keystore of type "PPH"; if that type is not available,
        // getInstance throws KeyStoreException before the context is touched.
        super(KeyStore.getInstance("PPH"));
        try {
            parentContext.init(null, null, null);
            factory = parentContext.getSocketFactory();
            setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        } catch(Exception ex) {

        }
    }


    @Override
    public Socket createSocket() throws IOException {
        return factory.createSocket();
    }

    @Override
    public Socket createSocket(final Socket socket, final String host,
                               final int port, final boolean autoClose) throws IOException {
        // Layers TLS over an existing connected socket; autoClose ties closing the new socket to
        // the one underneath.
        return factory.createSocket(socket, host, port, autoClose);
    }
}
