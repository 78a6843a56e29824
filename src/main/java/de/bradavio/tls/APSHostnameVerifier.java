/*
 * Verifies a TLS peer by fingerprint pinning rather than by matching the host name. The leaf
 * certificate goes through the trust manager's pin check for the resolved host and peer port, and
 * then its subject must contain a fixed organisation marker. Any SSL, certificate or host lookup
 * failure is logged at debug level and becomes false.
 */
package de.bradavio.tls;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class APSHostnameVerifier implements HostnameVerifier {

  private static final Logger log = LogManager.getLogger(APSHostnameVerifier.class);
  final APSTrustManager trustManager;

  public APSHostnameVerifier(APSTrustManager trustManager) {
    this.trustManager = trustManager;
  }

  @Override
  public boolean verify(String host, SSLSession session) {
    try {
      Certificate[] chain = session.getPeerCertificates();
      if (null == chain || 0 == chain.length || !(chain[0] instanceof X509Certificate leaf)) {
        return false;
      }
      // InetAddress.getByName may perform a DNS lookup, and an unknown host ends in false. The
      // trust manager may also ask its delegate and store a newly accepted pin.
      trustManager.checkServerTrusted(leaf, InetAddress.getByName(host), session.getPeerPort());
      this.verify(leaf);
      return true;
    } catch (SSLException | CertificateException | UnknownHostException ex) {
      log.debug(ex, ex);
      return false;
    }
  }

  private void verify(X509Certificate cert) throws SSLException {
    // The canonical DN is lowercased, so the fixed marker matches regardless of case.
    String dn = cert.getSubjectX500Principal().getName("CANONICAL").toLowerCase();
    if (!dn.contains("o=t2med")) {
      throw new SSLException("Invalid ExampleVendor server certificate.");
    }
  }
}
