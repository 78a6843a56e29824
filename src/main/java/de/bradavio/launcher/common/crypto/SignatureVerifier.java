/*
 * Checks a file's detached signature against two RSA public keys bundled as class resources and
 * reports which key, if any, matched. The constructor loads both PEM keys once. The public verify
 * streams the file into a java.security.Signature in large blocks, tries the production key before
 * the development key, and maps any exception to ERROR. formatSize only serves the debug memory
 * log written while the file is hashed.
 */
package de.bradavio.launcher.common.crypto;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.regex.Pattern;

import lombok.extern.log4j.Log4j2;

import org.jetbrains.annotations.NotNull;

@Log4j2
public class SignatureVerifier {
	
    /**
     * Both keys are fixed at construction and shared by every verify call on this instance.
     */
    protected final PublicKey developmentSigningKey;
    protected final PublicKey productionSigningKey;
    
    /**
     * 10 MiB; one buffer of this size is allocated for each key check.
     */
    private static final int BLOCK_SIZE = 10 * 1024 * 1024;
    
    public SignatureVerifier() {
        // getResource resolves the names relative to this class's package. A missing resource or
        // malformed key fails construction with a RuntimeException, so no instance exists without
        // both keys.
        try {
            developmentSigningKey = readRSAPublicKey(this.getClass().getResource("dev-key.pub.pem"));
            productionSigningKey = readRSAPublicKey(this.getClass().getResource("prod-key.pub.pem"));
        } catch (Exception e) {
            log.error("Schlüssel zur Signaturüberprüfung konnten nicht geladen werden.");
            throw new RuntimeException(e);
        }
    }
    
    private static @NotNull PublicKey readRSAPublicKey(@NotNull URL resource) throws Exception {
        /* Parse PEM key */
        byte[] keyBytes = readKeyBytes(resource);

        /* Read RSA public key */
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return keyFactory.generatePublic(keySpec);
    }
    
    private static @NotNull byte[] readKeyBytes(@NotNull URL resource) throws Exception {
        try (InputStream resourceAsStream = resource.openStream()) {
            byte[] rawBytes = readAllBytes(resourceAsStream);

            /* Remove PEM additional data */
            String pem = new String(rawBytes, StandardCharsets.UTF_8);
            // Captures everything between the BEGIN and END armour lines and replaces the whole
            // match with that body; text without armour passes through unchanged.
            Pattern armour = Pattern.compile("(?m)(?s)^---*BEGIN.*---*$(.*)^---*END.*---*$.*");
            String encoded = armour.matcher(pem).replaceFirst("$1");

            // The MIME decoder skips the line breaks inside the PEM body, which the basic decoder
            // would reject.
            return Base64.getMimeDecoder().decode(encoded);
        }
    }
    
    private static @NotNull byte[] readAllBytes(@NotNull InputStream in) throws IOException {
        try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[1024];
            // The first pass writes zero bytes because read starts at 0; reading continues until
            // the end of the stream returns -1.
            for (int read = 0; read != -1; read = in.read(buffer)) {
                byteArrayOutputStream.write(buffer, 0, read);
            }
            return byteArrayOutputStream.toByteArray();
        }
    }
    
    public @NotNull VerificationResult verify(@NotNull File file, String base64Signature, @NotNull String algorithm) {
        try {
            // Production is checked first, so a file that verified under both keys reports
            // PRODUCTION. Each check reopens and reads the whole file, so an unverified file is
            // read twice.
            if (verify(file, productionSigningKey, base64Signature, algorithm)) {
                return VerificationResult.PRODUCTION;
            }
            if (verify(file, developmentSigningKey, base64Signature, algorithm)) {
                return VerificationResult.DEVELOPMENT;
            }
            return VerificationResult.UNVERIFIED;
        } catch (Exception e) {
            log.error("Signatur konnte nicht geprüft werden.", e);
            return VerificationResult.ERROR;
        }
    }
    
    private boolean verify(
    		@NotNull File file,
    		@NotNull PublicKey publicKey,
            @NotNull String base64Signature, 
            @NotNull String algorithm) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException, IOException {
    	
        Signature signatureInstance = Signature.getInstance(algorithm);
        signatureInstance.initVerify(publicKey);
        
        updateSignatureInBlocks(signatureInstance, file);

        // Decoded only after the file has been hashed, so a malformed signature still costs a full
        // read before it fails.
        byte[] signature = Base64.getDecoder().decode(base64Signature);

        return signatureInstance.verify(signature);
    }
    
    private void updateSignatureInBlocks(@NotNull Signature signatureInstance, @NotNull File file) 
    		throws IOException, SignatureException {
        try (InputStream fis = new FileInputStream(file)) {
        	byte[] buffer = new byte[BLOCK_SIZE];
            int readCount;

            // Stops at the end of the stream, and each pass feeds only the bytes actually read
            // into the signature.
            while ((readCount = fis.read(buffer, 0, BLOCK_SIZE)) > 0) {
            	// The supplier defers the formatting until debug logging is enabled.
            	log.debug(() -> String.format("MEMORY: heap size: %s \theap max size: %s \theap free size: %s",
            			formatSize(Runtime.getRuntime().totalMemory()),
            			formatSize(Runtime.getRuntime().maxMemory()),
                        formatSize(Runtime.getRuntime().freeMemory())));
                signatureInstance.update(buffer, 0, readCount);
            }
        }
    }
    
    /**
     * Formats a byte count with a binary unit. For example, 1536 has its highest bit at 10, so unit
     * = 1 and the result is "1.5 KB". Values below 1024, including negative ones, print as plain
     * bytes.
     */
    public static String formatSize(long bytes) {
    	if (bytes < 1024) return bytes + " B";
    	// Example: 5242880 bytes has its highest bit at 22, so unit = 2 and the result is "5.0
    	// MB".
    	int unit = (63 - Long.numberOfLeadingZeros(bytes)) / 10;
    	return String.format("%.1f %sB", (double)bytes / (1L << (unit*10)), " KMGTPE".charAt(unit));
    }
    
    /**
     * ERROR means the check itself failed, while UNVERIFIED means the check ran but neither key
     * matched.
     */
    public enum VerificationResult {
        ERROR,
        UNVERIFIED,
        DEVELOPMENT,
        PRODUCTION,
    }
}
