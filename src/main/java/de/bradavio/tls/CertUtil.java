package de.bradavio.tls;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.apache.commons.codec.digest.DigestUtils;

public class CertUtil {

  private CertUtil() {
  }

  /**
   * Retrieves the SHA-256 fingerprint hash for a given certificate.
   *
   * @param certificate the certificate.
   * @return the corresponding SHA-256 hash in ASCII HEX, with bytes separated by colons.
   */
  public static String sha256ForCertificate(final X509Certificate certificate) throws CertificateException {
    StringBuilder hash = new StringBuilder(DigestUtils.sha256Hex(certificate.getEncoded()).toUpperCase());
    for (int i = hash.length() - 2; i > 0; i -= 2) {
      hash.insert(i, ":");
    }
    return hash.toString();
  }
}
