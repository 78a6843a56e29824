/*
 * Checks the three outcomes SignatureVerifier gives for a file signed with the development key:
 * DEVELOPMENT while the file is unchanged, ERROR for a string that is not a valid signature, and
 * UNVERIFIED once the contents change under the old signature.
 */
package de.bradavio.launcher.common.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.bradavio.aps.stub.ApsServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SignatureVerifierTest {

    @TempDir
    File dir;

    @Test
    void tellsDevelopmentSignatureFromChangedFileAndMalformedSignature() throws Exception {
        File file = new File(dir, "client.jar");
        Files.writeString(file.toPath(), "client");
        String signature = ApsServer.sign(file);
        SignatureVerifier verifier = new SignatureVerifier();

        assertEquals(SignatureVerifier.VerificationResult.DEVELOPMENT, verifier.verify(file, signature, "SHA256withRSA"));
        assertEquals(SignatureVerifier.VerificationResult.ERROR, verifier.verify(file, "no signature!", "SHA256withRSA"));
        // The signature stays well formed but no longer matches the rewritten contents.
        Files.writeString(file.toPath(), "changed client");
        assertEquals(SignatureVerifier.VerificationResult.UNVERIFIED, verifier.verify(file, signature, "SHA256withRSA"));
    }
}
