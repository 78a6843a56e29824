/*
 * Checks CertificateValidationStore's answers for an address, port and fingerprint: REJECT for bad
 * input, ACCEPT for the loopback address, and for other addresses NOT_FOUND, ACCEPT or MISMATCH
 * against the fingerprint stored for that address and port. The second test also reopens the store
 * file, showing that stored fingerprints persist and are matched by address rather than host name.
 */
package de.bradavio.tls;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.InetAddress;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CertificateValidationStoreTest {

    static final InetAddress SERVER = address("aps-host", 192, 0, 2, 10);

    @TempDir
    File dir;

    /**
     * Builds an address from a host name and four bytes without a name lookup; the checked
     * exception is rethrown unchecked so the method can initialise a static field.
     */
    static InetAddress address(String name, int... bytes) {
        try {
            return InetAddress.getByAddress(name, new byte[]{(byte) bytes[0], (byte) bytes[1], (byte) bytes[2], (byte) bytes[3]});
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void rejectsBadInputAndAcceptsLoopback() {
        CertificateValidationStore store = new CertificateValidationStore(new File(dir, "fingerprint.store").getPath());
        // A port above 65535 is rejected, as are a negative port and an empty fingerprint below.
        assertEquals(CertificateValidationResult.REJECT, store.validate(SERVER, 70000, "AA"));
        assertEquals(CertificateValidationResult.REJECT, store.validate(SERVER, -1, "AA"));
        assertEquals(CertificateValidationResult.REJECT, store.validate(SERVER, 16567, ""));
        // The loopback address is accepted with nothing stored for it.
        assertEquals(CertificateValidationResult.ACCEPT, store.validate(InetAddress.getLoopbackAddress(), 16567, "AA"));
    }

    @Test
    void comparesStoredFingerprintsAndReadsThemBack() {
        String path = new File(dir, "fingerprint.store").getPath();
        CertificateValidationStore store = new CertificateValidationStore(path);
        assertEquals(CertificateValidationResult.NOT_FOUND, store.validate(SERVER, 16567, "AA:BB"));

        store.storeFingerprintForServer(SERVER, 16567, "AA:BB");
        assertEquals(CertificateValidationResult.ACCEPT, store.validate(SERVER, 16567, "AA:BB"));
        assertEquals(CertificateValidationResult.MISMATCH, store.validate(SERVER, 16567, "CC:DD"));
        // Fingerprints are kept per port, so 16568 has none.
        assertEquals(CertificateValidationResult.NOT_FOUND, store.validate(SERVER, 16568, "AA:BB"));

        // by address alone, as a new run would see it
        CertificateValidationStore reread = new CertificateValidationStore(path);
        // A different host name with the same four bytes still matches.
        assertEquals(CertificateValidationResult.ACCEPT, reread.validate(address("other-name", 192, 0, 2, 10), 16567, "AA:BB"));
        assertEquals("AA:BB", reread.getStoredFingerprintForServer(SERVER, 16567));
    }
}
