/*
 * Builds an SSLContext that trusts only one X.509 certificate read from app assets, held in a
 * singleton. The first success is cached and returned on later calls, whatever cert they name. A
 * failure returns null and is not cached, so later calls retry.
 */
package top.valravia.library.utils;

import android.content.Context;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class CerUtils {

    private static final String TAG = "CerUtils";
    private static final CerUtils ourInstance = new CerUtils();

    public static CerUtils getInstance() {
        return ourInstance;
    }

    private SSLContext mSSLContext;

    private CerUtils() { }

    public SSLContext getSSLContext(Context context, String cert) {
        if (null != mSSLContext) return mSSLContext;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Certificate ca;
            // Reads the certificate from the assets folder; the finally block closes the stream
            // even when parsing fails.
            InputStream caInput = context.getAssets().open(cert);
            try {
                ca = cf.generateCertificate(caInput);
                LUtil.i(TAG, ca.getPublicKey().toString());
            } finally {
                caInput.close();
            }
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null initialises an empty keystore, which must happen before
            // setCertificateEntry.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("trust", ca);
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);
            mSSLContext = SSLContext.getInstance("TLS");
            // No key managers are given, so no client certificate is offered, and only the stored
            // CA is trusted.
            mSSLContext.init(null, tmf.getTrustManagers(), new SecureRandom());
            return mSSLContext;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
