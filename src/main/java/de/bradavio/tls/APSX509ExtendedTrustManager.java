/*
 * The default trust manager is looked up once, at construction, from the default
 * TrustManagerFactory algorithm and the JVM's own trust store; both delegates are then fixed for
 * the object's life. Each of the three checkServerTrusted overloads (socket, engine or plain)
 * follows the same pattern: it logs the default's refusal at debug level before asking the
 * fallback. When both refuse, only the fallback's exception reaches the caller.
 */
package de.bradavio.tls;

import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Checks a server chain with the JVM's default trust manager first and hands it to the APS trust manager only where
 * the default refuses it. Client checks and accepted issuers come from the default.
 */
public class APSX509ExtendedTrustManager extends X509ExtendedTrustManager {
  private static final Logger log = LogManager.getLogger(APSX509ExtendedTrustManager.class);

  private final X509ExtendedTrustManager defaultTrustManager;
  /**
   * Consulted only for server chains the default refuses; never for client chains or the issuer
   * list.
   */
  private final X509ExtendedTrustManager apsTrustManager;

  public APSX509ExtendedTrustManager(final X509ExtendedTrustManager apsTrustManager)
      throws NoSuchAlgorithmException, KeyStoreException {
    this.apsTrustManager = apsTrustManager;
    // Throws NoSuchAlgorithmException if the configured default algorithm has no provider.
    final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    // A null KeyStore makes the factory use the JVM's default trust store.
    factory.init((KeyStore) null);
    X509ExtendedTrustManager found = null;
    // If the factory returns several matching managers, the last one wins.
    for (final TrustManager trustManager : factory.getTrustManagers()) {
      if (trustManager instanceof X509ExtendedTrustManager extendedTrustManager) {
        found = extendedTrustManager;
      }
    }
    // Construction fails here rather than leaving a null delegate that every check would trip
    // over.
    if (null == found) {
      throw new KeyStoreException("No default X509ExtendedTrustManager.");
    }
    this.defaultTrustManager = found;
  }

  @Override
  public void checkServerTrusted(final X509Certificate[] chain, final String authType, final Socket socket)
      throws CertificateException {
    try {
      // A normal return means the chain is trusted, and the fallback is never asked.
      defaultTrustManager.checkServerTrusted(chain, authType, socket);
    } catch (final CertificateException e) {
      log.debug("Default trust manager refused the server, asking the APS trust manager.", e);
      // The default's exception is only logged. If the fallback throws too, its exception is the
      // one the handshake sees; if it returns normally, the chain counts as trusted.
      apsTrustManager.checkServerTrusted(chain, authType, socket);
    }
  }

  @Override
  public void checkServerTrusted(final X509Certificate[] chain, final String authType, final SSLEngine sslEngine)
      throws CertificateException {
    try {
      defaultTrustManager.checkServerTrusted(chain, authType, sslEngine);
    } catch (final CertificateException e) {
      log.debug("Default trust manager refused the server, asking the APS trust manager.", e);
      apsTrustManager.checkServerTrusted(chain, authType, sslEngine);
    }
  }

  @Override
  public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
    try {
      defaultTrustManager.checkServerTrusted(chain, authType);
    } catch (final CertificateException e) {
      log.debug("Default trust manager refused the server, asking the APS trust manager.", e);
      apsTrustManager.checkServerTrusted(chain, authType);
    }
  }

  @Override
  public void checkClientTrusted(final X509Certificate[] chain, final String authType, final Socket socket)
      throws CertificateException {
    // Client chains go only to the default, with no fallback.
    defaultTrustManager.checkClientTrusted(chain, authType, socket);
  }

  @Override
  public void checkClientTrusted(final X509Certificate[] chain, final String authType, final SSLEngine sslEngine)
      throws CertificateException {
    defaultTrustManager.checkClientTrusted(chain, authType, sslEngine);
  }

  @Override
  public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
    defaultTrustManager.checkClientTrusted(chain, authType);
  }

  @Override
  public X509Certificate[] getAcceptedIssuers() {
    // Only the default's issuers are advertised; whatever the fallback would accept isn't listed
    // here.
    return defaultTrustManager.getAcceptedIssuers();
  }
}
