package com.norsatix.android.torvovia;

import android.app.Activity;
import android.security.KeyChain;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;

/**
 * Certificates of services that name a mutualAuthCert (the KeyChain alias of the client key the
 * user installed on the device) or a selfSignedCert (the server's own X.509 certificate as PEM
 * text). The managers built here are kept on the ServiceConfig (hasMissingCert turns false once
 * they are there) and WebRequest applies them to each connection.
 */
public final class KeyChainTrustSupport {

    private KeyChainTrustSupport() {
    }

    /**
     * Builds the managers the service still misses. The client key needs the user's consent, so
     * the system chooser opens with the configured alias preselected; its answer arrives on a
     * binder thread, where reading the key from KeyChain may block.
     */
    public static void startKeyChainSetup(final Activity activity, final ServiceConfig service) {
        if (activity == null || service == null) {
            return;
        }

        if (service.selfSignedCert != null && service.getTrustManagers() == null) {
            try {
                service.setTrustManagers(buildTrustManagers(service.selfSignedCert));
            } catch (Exception e) {
                Log.e("readr", "Trouble loading the self-signed certificate of the service", e);
            }
        }

        if (service.mutualAuthCert != null && service.getKeyManagers() == null) {
            KeyChain.choosePrivateKeyAlias(activity, alias -> {
                // null means the user declined; the next setup asks again
                if (alias == null) {
                    return;
                }
                try {
                    PrivateKey key = KeyChain.getPrivateKey(activity, alias);
                    X509Certificate[] chain = KeyChain.getCertificateChain(activity, alias);
                    if (key != null && chain != null) {
                        service.setKeyManagers(new KeyManager[] { new AliasKeyManager(alias, key, chain) });
                    }
                } catch (Exception e) {
                    Log.e("readr", "Trouble reading the client certificate " + alias, e);
                }
            }, null, null, null, -1, service.mutualAuthCert);
        }
    }

    /**
     * Connections without managers, and plain HTTP, keep the platform defaults.
     */
    public static void applySslContext(HttpURLConnection connection, KeyManager[] keyManagers,
                                       TrustManager[] trustManagers) throws GeneralSecurityException {
        if (!(connection instanceof HttpsURLConnection) || (keyManagers == null && trustManagers == null)) {
            return;
        }

        // A null array lets SSLContext use the default for that side.
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers, trustManagers, null);
        ((HttpsURLConnection) connection).setSSLSocketFactory(context.getSocketFactory());
    }

    /**
     * Trusts exactly the given certificate.
     */
    public static TrustManager[] buildTrustManagers(String pemCertificate) throws Exception {
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        Certificate certificate = factory.generateCertificate(
                new ByteArrayInputStream(pemCertificate.trim().getBytes(StandardCharsets.US_ASCII)));

        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        store.load(null, null);
        store.setCertificateEntry("service", certificate);

        TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustFactory.init(store);
        return trustFactory.getTrustManagers();
    }

    /**
     * Offers the one KeyChain key as the client certificate.
     */
    public static final class AliasKeyManager implements X509KeyManager {
        public final String alias;
        public final PrivateKey key;
        public final X509Certificate[] chain;

        public AliasKeyManager(String alias, PrivateKey key, X509Certificate[] chain) {
            this.alias = alias;
            this.key = key;
            this.chain = chain;
        }

        @Override
        public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
            return alias;
        }

        @Override
        public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
            return null;
        }

        @Override
        public X509Certificate[] getCertificateChain(String requested) {
            return alias.equals(requested) ? chain : null;
        }

        @Override
        public String[] getClientAliases(String keyType, Principal[] issuers) {
            return new String[] { alias };
        }

        @Override
        public String[] getServerAliases(String keyType, Principal[] issuers) {
            return null;
        }

        @Override
        public PrivateKey getPrivateKey(String requested) {
            return alias.equals(requested) ? key : null;
        }
    }
}
