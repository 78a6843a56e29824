package de.bradavio.tls;

import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class APSSSLContextBuilder {

  private static final Logger log = LogManager.getLogger(APSSSLContextBuilder.class);

  private APSSSLContextBuilder() {
  }

  private static SSLContext t2SSLContext;

  /**
   * Returns a SSLContext instance. The class is a singleton and will always return the previous instance. Hence, the
   * logic and parameters are only used by the first method caller.
   */
  public static synchronized SSLContext build(@Nullable final CertificateValidationDelegate certificateValidationDelegate,
                                              @NotNull final CertificateValidationStore certificateValidationStore) {
    return build(certificateValidationDelegate, certificateValidationStore, false);
  }

  /**
   * Returns a SSLContext instance. The class is a singleton and will always return the previous instance. Hence, the
   * logic and parameters are only used by the first method caller.
   */
  public static synchronized SSLContext build(@Nullable final CertificateValidationDelegate certificateValidationDelegate,
                                              @NotNull final CertificateValidationStore certificateValidationStore,
                                              final boolean useAPSTrustManagerOnlyAsFallback) {
    if (null != t2SSLContext) {
      return t2SSLContext;
    }
    try {
      final X509ExtendedTrustManager apsTrustManager = new APSTrustManager(certificateValidationDelegate, certificateValidationStore);
      final X509ExtendedTrustManager trustManager = useAPSTrustManagerOnlyAsFallback ?
          new APSX509ExtendedTrustManager(apsTrustManager) : apsTrustManager;

      final SSLContext result = SSLContext.getInstance("SSL");
      result.getClientSessionContext().setSessionTimeout(10 * 60); // 10 Minutes
      result.init(null, new TrustManager[]{trustManager}, new SecureRandom());
      t2SSLContext = result;
      return result;
    } catch (final Exception e) {
      log.error(e);
      return null;
    }
  }
}
