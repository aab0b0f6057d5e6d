// Stand-in for the IM SDK's SSL helper, written from this app's calls: a TLS context that trusts
// what the platform trusts.
package io.rong.common.utils;

import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class SSLUtils {
    private static SSLContext sslContext;

    public static synchronized SSLContext getSSLContext() {
        if (sslContext == null) {
            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init((KeyStore) null);
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, tmf.getTrustManagers(), null);
                sslContext = context;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return sslContext;
    }
}
