/*
 * Outcome of looking up a server's pinned fingerprint.
 */
package de.bradavio.tls;

public enum CertificateValidationResult {
  REJECT,
  NOT_FOUND,
  ACCEPT,
  MISMATCH
}
