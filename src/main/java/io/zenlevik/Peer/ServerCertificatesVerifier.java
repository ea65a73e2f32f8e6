/*
 * Decides whether a byte array holding one or more encoded certificates forms a chain that is
 * currently valid and trusted by the platform default trust store. It returns false for null or
 * empty input, a non-X.509 entry, any certificate outside its validity window, an empty chain, no
 * available trust manager, or a chain the trust manager rejects. It returns true only when every
 * check passes.
 */
package io.zenlevik.Peer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * ZenleVik server certificate verifier
 */
class ServerCertificatesVerifier {
    private static final String TAG = "ZenleVikAndroid_" + ServerCertificatesVerifier.class.getSimpleName();

    /**
     * ZenleVik server certificate verifier
     *
     * @param derFormatCert
     * @return boolean result
     */
    boolean verify(byte[] derFormatCert) {
        if (derFormatCert == null) {
            return false;
        }

        if (derFormatCert.length == 0) {
            return false;
        }

        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            ByteArrayInputStream in = new ByteArrayInputStream(derFormatCert);
            try {
                // generateCertificates can return several certificates from the one stream; they
                // stay in input order and the first is treated as the server certificate.
                Iterator<? extends Certificate> iterator
                        = cf.generateCertificates(in).iterator();

                List<X509Certificate> chain = new ArrayList<>();
                while(iterator.hasNext()) {
                    Certificate cert = iterator.next();
                    if (!(cert instanceof X509Certificate)) {
                        return false;
                    }

                    ((X509Certificate) cert).checkValidity(); // throws CertificateExpiredException, CertificateNotYetValidException
                    chain.add((X509Certificate) cert);
                }

                if (chain.isEmpty()) {
                    return false;
                }

                // The trust check passes the first certificate's public key algorithm as the auth
                // type; a rejection throws CertificateException, which the inner catch turns into
                // false.
                X509TrustManager trustManager = getDefaultTrustManager();
                if (trustManager == null) {
                    return false;
                }

                // chain of trust against the platform trust store
                trustManager.checkServerTrusted(
                        chain.toArray(new X509Certificate[chain.size()]),
                        chain.get(0).getPublicKey().getAlgorithm());
            } catch (CertificateException ce) {
                // invalid cert
                return false;
            } finally {
                try {
                    in.close();
                } catch (IOException ignore) {
                }
            }

            // Reached only when every certificate parsed and checkServerTrusted returned without
            // throwing.
            return true;
        } catch (CertificateException ce) {
            // X.509 factory unavailable
        }

        return false;
    }

    /**
     * Platform default X509 trust manager
     *
     * @return X509TrustManager or null if unavailable
     */
    private static X509TrustManager getDefaultTrustManager() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the platform default trust store; the first
            // X509TrustManager found is returned, or null if none exists or setup fails.
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (NoSuchAlgorithmException | KeyStoreException ignore) {
        }

        return null;
    }
}
