package de.bradavio.tls;

/**
 * Interface to be implemented and associated to an instance of {@link APSTrustManager} by users of this library in
 * order to provide feedback to users, e.g. for determining whether they trust an unknown host certificate or not.
 * <p>
 * It will be called by an {@link APSTrustManager} when a new certificate fingerprint has to be verified. If the user
 * trusts it, the new certificate is automatically stored for the associated server in {@link
 * CertificateValidationStore} for future certificate checks.
 */
public interface CertificateValidationDelegate {
  /**
   * Will be called when a new certificate fingerprint has to be verified.
   *
   * @param host             Host name
   * @param port             port of the host which requires trust.
   * @param calculatedHash   Calculated fingerprint hash in ASCII HEX.
   * @param storedHash       Already stored fingerprint hash in ASCII HEX or {@code null} if no fingerprint is stored.
   * @param validationResult The certificate validation result.
   * @return Return {@code true} if you trust the fingerprint, {@code false} if not.
   */
  boolean userTrustForServer(String host, int port, String calculatedHash, String storedHash,
                             CertificateValidationResult validationResult);
}
