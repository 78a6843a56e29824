/*
 * Trusts a server by pinning the SHA-256 fingerprint of its leaf certificate per host and port,
 * not by checking a CA chain. Only the Socket-based server check and the package-private overload
 * used by APSHostnameVerifier do real work, and both end in the overload that consults the
 * CertificateValidationStore. Unknown or changed pins go to the optional delegate, and an accepted
 * pin is written back. The other trust methods throw UnsupportedOperationException.
 */
package de.bradavio.tls;

import java.net.InetAddress;
import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedTrustManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class APSTrustManager extends X509ExtendedTrustManager {
  private static final Logger log = LogManager.getLogger(APSTrustManager.class);

  /**
   * Uses the same colon-separated uppercase hex that CertUtil produces, so it compares directly
   * with computed fingerprints.
   */
  public static final String DEMO_KEYSTORE_FINGERPRINT = "D7:9D:58:10:87:2A:BC:C8:3C:15:06:7E:29:EE:8F:AF:30:48:FC:1D:82"
      + ":08:10:3B:8A:BD:88:CC:B3:B8:E7:F6";

  /**
   * May be null. In that case every unknown or mismatching fingerprint is rejected without asking
   * anyone.
   */
  private final CertificateValidationDelegate certificateValidationDelegate;
  private final CertificateValidationStore certificateValidationStore;

  public APSTrustManager(@Nullable final CertificateValidationDelegate certificateValidationDelegate,
                         @NotNull final CertificateValidationStore certificateValidationStore) {
    this.certificateValidationDelegate = certificateValidationDelegate;
    this.certificateValidationStore = certificateValidationStore;

    // Runs on every construction and overwrites any entries already held for the demo keys. It
    // also persists them whenever the store has a file.
    this.addBlindTrust();
  }

  @Override
  public void checkClientTrusted(X509Certificate[] x509Certificates, String authType, Socket socket) throws
      CertificateException {
    log.debug(
        "checkClientTrusted(final X509Certificate[] x509Certificates, final String s, final Socket socket)");
    throw new UnsupportedOperationException();
  }

  @Override
  public void checkServerTrusted(X509Certificate[] x509Certificates, String authType, Socket socket) throws
      CertificateException {
    // Only the leaf at index 0 is pinned; the rest of the chain and authType are not examined.
    if (x509Certificates.length < 1) {
      throw new CertificateException();
    }
    final X509Certificate certificate = x509Certificates[0];
    final InetAddress host = socket.getInetAddress();
    final int port = socket.getPort();

    this.checkServerTrusted(certificate, host, port);
  }

  /**
   * Example: if the stored pin for the host equals the computed one, the method returns normally.
   * If a different pin is stored, the delegate decides. Loopback addresses are accepted by the
   * store without a lookup.
   */
  void checkServerTrusted(final X509Certificate certificate, final InetAddress host, final int port) throws
      CertificateException {
    final String sha256 = CertUtil.sha256ForCertificate(certificate);

    final CertificateValidationResult validationResult = this.certificateValidationStore.validate(host, port, sha256);

    switch (validationResult) {
      // Fails at once without the delegate. The store returns this for a port outside 0 to 65535
      // or an empty hash.
      case REJECT:
        throw new CertificateException();
      // Both cases share one prompt, and the delegate receives the result so it can tell a first
      // contact from a changed certificate.
      case NOT_FOUND:
      case MISMATCH:
        this.requireUserTrust(host, port, sha256, validationResult, this.certificateValidationDelegate);
        break;
      case ACCEPT:
        break;
    }
  }

  /**
   * Triggers a trust request by a {@link CertificateValidationDelegate} and decides depending on the result, whether
   * the server is trusted or not.
   * <p>
   * If trust is granted, the new certificate is automatically stored in the {@link CertificateValidationStore} for the
   * given server. If trust is not granted, an exception is thrown.
   *
   * @param host                    host of the server which requires trust.
   * @param port                    port of the server which requires trust.
   * @param calculatedHash          calculated fingerprint hash in ASCII HEX.
   * @param validationResult        The certificate validation result.
   * @param certificateValidationDelegate the associated {@link CertificateValidationDelegate} instance.
   * @throws CertificateException thrown, if the trust is not granted.
   */
  private void requireUserTrust(final InetAddress host, final int port, final String calculatedHash,
                                final CertificateValidationResult validationResult,
                                final CertificateValidationDelegate certificateValidationDelegate) throws
      CertificateException {
    if (null != certificateValidationDelegate) {
      // This is null for NOT_FOUND. For MISMATCH it is the first stored pin found, looked up by
      // address before host name.
      final String storedHash = this.certificateValidationStore.getStoredFingerprintForServer(host, port);
      // getHostName may do a reverse DNS lookup; the delegate gets a name string, not the
      // InetAddress.
      final boolean accept = certificateValidationDelegate.userTrustForServer(host.getHostName(), port, calculatedHash,
          storedHash, validationResult);
      if (!accept) {
        log.debug(null != storedHash ?
            String.format("Certificate error for \"%s:%s\". Expected the fingerprint \"%s\", calculated \"%s\".", host
                , port, storedHash, calculatedHash) :
            String.format("Certificate error for \"%s:%s\". The calculated fingerprint \"%s\" was rejected by the " +
                "user.", host, port, calculatedHash));
        throw new CertificateException();
      }

      // The pin is stored under both the textual address and the host name, so the next connection
      // under either key is accepted without prompting.
      this.certificateValidationStore.storeFingerprintForServer(host, port, calculatedHash);
    } else {
      log.debug(String.format("Certificate error for \"%s:%s\". The calculated fingerprint \"%s\" was not stored and " +
          "certificate validation delegate is not set.", host, port, calculatedHash));
      throw new CertificateException();
    }
  }

  /**
   * This and every override below only log and throw UnsupportedOperationException.
   */
  @Override
  public void checkClientTrusted(final X509Certificate[] x509Certificates, final String s, final SSLEngine sslEngine)
      throws
      CertificateException {
    log.debug(
        "checkClientTrusted(final X509Certificate[] x509Certificates, final String s, final SSLEngine sslEngine)");
    throw new UnsupportedOperationException();
  }

  @Override
  public void checkServerTrusted(final X509Certificate[] x509Certificates, final String s, final SSLEngine sslEngine)
      throws
      CertificateException {
    log.debug(
        "checkServerTrusted(final X509Certificate[] x509Certificates, final String s, final SSLEngine sslEngine)");
    throw new UnsupportedOperationException();
  }

  @Override
  public X509Certificate[] getAcceptedIssuers() {
    log.debug("getAcceptedIssuers()");
    throw new UnsupportedOperationException();
  }

  @Override
  public void checkClientTrusted(final X509Certificate[] certs, final String authType) throws CertificateException {
    log.debug("checkClientTrusted(final X509Certificate[] certs, final String authType)");
    throw new UnsupportedOperationException();
  }

  @Override
  public void checkServerTrusted(final X509Certificate[] certs, final String authType) throws CertificateException {
    log.debug("checkServerTrusted(final X509Certificate[] certs, final String authType)");
    throw new UnsupportedOperationException();
  }

  /**
   * Adds a blind trust on the demo server, by host name and by IP address.
   */
  private void addBlindTrust() {
    // The pin is stored under both forms because validate tries both the textual address and the
    // host name of an InetAddress.
    String demoServerHost = "demo.vendor.example";
    String demoServerIP = "203.0.113.10";
    int demoServerPort = 16567;
    this.certificateValidationStore.storeFingerprintForServer(new Server(demoServerHost, demoServerPort),
        DEMO_KEYSTORE_FINGERPRINT);
    this.certificateValidationStore.storeFingerprintForServer(new Server(demoServerIP, demoServerPort),
        DEMO_KEYSTORE_FINGERPRINT);
  }
}
