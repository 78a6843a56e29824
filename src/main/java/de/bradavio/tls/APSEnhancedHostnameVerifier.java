/*
 * Combines two hostname verifiers: the default one is asked first, and an exception from it counts
 * as a rejection. The fallback is consulted only after a rejection, and its answer is returned as
 * is, with its own exceptions left uncaught.
 */
package de.bradavio.tls;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class APSEnhancedHostnameVerifier implements HostnameVerifier {

  private final HostnameVerifier defaultVerifier;
  private final HostnameVerifier fallbackVerifier;

  public APSEnhancedHostnameVerifier(HostnameVerifier defaultVerifier, HostnameVerifier fallbackVerifier) {
    this.defaultVerifier = defaultVerifier;
    this.fallbackVerifier = fallbackVerifier;
  }

  @Override
  public boolean verify(String hostname, SSLSession session) {
    boolean verified;
    try {
      verified = this.defaultVerifier.verify(hostname, session);
    } catch (Exception ex) {
      verified = false;
    }
    if (!verified) {
      verified = this.fallbackVerifier.verify(hostname, session);
    }
    return verified;
  }
}
