/*
 * Checks how APSTrustManager decides on a server certificate. It asks its
 * CertificateValidationDelegate on first contact and when the stored fingerprint differs, stores
 * the fingerprint it accepts, and throws CertificateException when the delegate declines or none
 * is set. One self-signed certificate is made per class, and each test uses its own fingerprint
 * store in a temporary folder. The delegate built by answering records in asked each validation
 * result it is consulted about. The last test reaches the same decision through
 * APSX509ExtendedTrustManager.
 */
package de.bradavio.tls;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.bradavio.aps.stub.ApsServer;

import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class APSTrustManagerTest {

    /**
     * A non-loopback address, since the store accepts the loopback address without looking at
     * fingerprints.
     */
    static final InetAddress SERVER = CertificateValidationStoreTest.SERVER;
    static X509Certificate certificate;
    static String fingerprint;

    @TempDir
    File dir;

    /**
     * JUnit's default lifecycle makes a new instance per test method, so this list starts empty in
     * each test.
     */
    final List<CertificateValidationResult> asked = new ArrayList<>();

    @BeforeAll
    static void makeCertificate(@TempDir File keys) throws Exception {
        // Loads the key store, with alias aps, that keytool makes in the class's temporary folder.
        certificate = (X509Certificate) ApsServer.keyStore(new File(keys, "server.p12")).getCertificate("aps");
        // The value the store is expected to hold after the certificate is accepted.
        fingerprint = CertUtil.sha256ForCertificate(certificate);
    }

    CertificateValidationDelegate answering(boolean trust) {
        return (host, port, calculatedHash, storedHash, result) -> {
            asked.add(result);
            return trust;
        };
    }

    CertificateValidationStore store() {
        return new CertificateValidationStore(new File(dir, "fingerprint.store").getPath());
    }

    @Test
    void asksOnFirstContactAndOnMismatchAndStoresWhatIsAccepted() throws Exception {
        CertificateValidationStore store = store();
        APSTrustManager trustManager = new APSTrustManager(answering(true), store);

        // First contact finds no fingerprint, so the delegate is asked with NOT_FOUND, accepts,
        // and the fingerprint is stored.
        trustManager.checkServerTrusted(certificate, SERVER, 16567);
        assertEquals(fingerprint, store.getStoredFingerprintForServer(SERVER, 16567));
        // The stored fingerprint now matches, so the delegate is not asked again and asked still
        // holds one entry.
        trustManager.checkServerTrusted(certificate, SERVER, 16567);
        assertEquals(List.of(CertificateValidationResult.NOT_FOUND), asked);

        // A different stored fingerprint forces a MISMATCH prompt; accepting it replaces the
        // stored value with the certificate's own.
        store.storeFingerprintForServer(SERVER, 16567, "AA:BB");
        trustManager.checkServerTrusted(certificate, SERVER, 16567);
        assertEquals(List.of(CertificateValidationResult.NOT_FOUND, CertificateValidationResult.MISMATCH), asked);
        assertEquals(fingerprint, store.getStoredFingerprintForServer(SERVER, 16567));
    }

    @Test
    void refusesWhatIsDeclinedAndWithoutDelegate() {
        CertificateValidationStore store = store();
        assertThrows(CertificateException.class, () -> new APSTrustManager(answering(false), store).checkServerTrusted(certificate, SERVER, 16567));
        // Without a delegate the certificate is refused too, and neither refusal leaves a
        // fingerprint stored.
        assertThrows(CertificateException.class, () -> new APSTrustManager(null, store).checkServerTrusted(certificate, SERVER, 16567));
        assertEquals(null, store.getStoredFingerprintForServer(SERVER, 16567));
    }

    @Test
    void fallbackHandsASelfSignedChainToTheAPSTrustManager() throws Exception {
        // Unconnected socket that only reports an address and port; the extended trust manager
        // takes the server to check from these.
        Socket socket = new Socket() {
            @Override
            public InetAddress getInetAddress() {
                return SERVER;
            }

            @Override
            public int getPort() {
                return 16567;
            }
        };
        X509Certificate[] chain = {certificate};
        // The chain holds just the self-signed certificate, and the wrapped APSTrustManager is
        // expected to ask the delegate once, with NOT_FOUND.
        assertDoesNotThrow(() -> new APSX509ExtendedTrustManager(new APSTrustManager(answering(true), store())).checkServerTrusted(chain, "RSA", socket));
        assertEquals(List.of(CertificateValidationResult.NOT_FOUND), asked);
        // Built on a store with a null path; a declined answer must still throw.
        APSX509ExtendedTrustManager declining = new APSX509ExtendedTrustManager(new APSTrustManager(answering(false), new CertificateValidationStore(null)));
        assertThrows(CertificateException.class, () -> declining.checkServerTrusted(chain, "RSA", socket));
    }
}
