/*
 * Drives LauncherNetworkManager over HTTPS against one ApsServer, started on a free port for the
 * whole class, covering update checks, app requests, downloads with progress and signature checks,
 * and refused downloads. Two managers share one fingerprint store and differ only in the version
 * they report: 2.0 equals the update the server offers, and 1.0 is below it. Their certificate
 * delegate declines every prompt, so the calls depend on the store accepting the loopback server
 * without asking, as CertificateValidationStoreTest expects. Request assertions read the server's
 * shared request log, so each one must follow the call it checks.
 */
package de.bradavio.launcher.app.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bradavio.aps.stub.ApsServer;
import de.bradavio.launcher.api.AppResult;
import de.bradavio.launcher.api.UpdateResult;
import de.bradavio.launcher.common.crypto.SignatureVerifier;
import de.bradavio.launcher.common.exception.InvalidSignatureException;
import de.bradavio.launcher.common.exception.LauncherException;
import de.bradavio.tls.CertificateValidationStore;

import java.io.File;
import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.function.BiConsumer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherNetworkManagerTest {

    static final InetAddress LOCALHOST = InetAddress.getLoopbackAddress();
    static final String CONTEXT_PATH = ApsServer.CONTEXT_PATH;
    /**
     * Progress callback that drops the file name and byte count, for downloads whose progress is
     * not checked.
     */
    static final BiConsumer<String, Long> NO_PROGRESS = (name, bytes) -> { };

    static ApsServer server;
    /**
     * Reports version 2.0, the same as the update the server offers, so it is told there is none.
     */
    static LauncherNetworkManager current;
    /**
     * Reports version 1.0, so the server offers it the required 2.0 update.
     */
    static LauncherNetworkManager outdated;

    @TempDir
    File dir;

    @BeforeAll
    static void startServer(@TempDir File serverDir) throws Exception {
        // Port 0 lets the system choose a free port, which getPort reads back; the server offers
        // version 2.0 with REQUIRED priority to a client reporting another version.
        server = new ApsServer(0, serverDir, "2.0", UpdateResult.Priority.REQUIRED);
        // Extra handler outside the service path: a response length of 0 makes the JDK server send
        // a chunked body with no Content-Length, which the manager is expected to refuse.
        server.getHttpServer().createContext("/no-length", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[]{1, 2, 3});
            exchange.close();
        });
        // One fingerprint store file in the server's temporary folder, shared by both managers.
        CertificateValidationStore store = new CertificateValidationStore(new File(serverDir, "fingerprint.store").getPath());
        current = new LauncherNetworkManager((host, port, hash, stored, result) -> false, store, "2.0", new SignatureVerifier());
        outdated = new LauncherNetworkManager((host, port, hash, stored, result) -> false, store, "1.0", new SignatureVerifier());
    }

    @AfterAll
    static void stopServer() {
        current.stop();
        outdated.stop();
        server.stop();
    }

    /**
     * Returns the newest logged line; the server logs each request as its path, the force flag,
     * the X-Station-Ref header and the client's os, arch and version, so tests check those by
     * substring.
     */
    String lastRequest() {
        return server.getRequests().get(server.getRequests().size() - 1);
    }

    /**
     * Download address of a file in the server's files folder, with the host written as localhost.
     */
    URI file(String name) {
        return URI.create("https://localhost:" + server.getPort() + CONTEXT_PATH + "/files/" + name);
    }

    @Test
    void updateCheckAnswersNoneOrTheOfferedUpdateAndPassesTheForceFlag() throws Exception {
        // No station reference is passed here, and a manager at 2.0 is expected to get priority
        // NONE.
        assertEquals(UpdateResult.Priority.NONE, current.checkForUpdate(LOCALHOST, server.getPort(), CONTEXT_PATH, null, false).get().getPriority());
        assertTrue(lastRequest().contains("forceDownloadFromAPSServer=false"), lastRequest());

        UpdateResult update = outdated.checkForUpdate(LOCALHOST, server.getPort(), CONTEXT_PATH, "S-1", true).get();
        assertEquals(UpdateResult.Priority.REQUIRED, update.getPriority());
        assertEquals("2.0", update.getLatestVersion());
        assertEquals("install.sh", update.getFiles().get(0).getFilename());
        // The station reference S-1 is expected to arrive as the X-Station-Ref header, logged
        // directly after the force flag.
        assertTrue(lastRequest().contains("forceDownloadFromAPSServer=true X-Station-Ref=S-1"), lastRequest());
    }

    @Test
    void appRequestAndDownloadWithProgressAndDevelopmentSignature() throws Exception {
        AppResult app = current.requestAppInfo(LOCALHOST, server.getPort(), CONTEXT_PATH, null, null, true).get();
        // The server URL is expected to hold only the scheme and authority, without the context
        // path.
        assertEquals("https://localhost:" + server.getPort(), app.getServerUrl());
        assertEquals(List.of("jre", "bin", "java"), app.getRelativePathToJava());
        assertTrue(lastRequest().contains("forceDownloadFromAPSServer=true"), lastRequest());

        List<Long> progress = new ArrayList<>();
        File jvm = new File(dir, app.getJvm().getFilename());
        // The download result is unwrapped through three get calls before the verification result
        // appears; DEVELOPMENT is expected because the server signs its files with the development
        // key.
        SignatureVerifier.VerificationResult result = current.download(URI.create(app.getJvm().getDownloadPath()), jvm,
            app.getJvm().getAlgorithm(), app.getJvm().getChecksum(), (name, bytes) -> progress.add(bytes)).get().get().get();
        assertEquals(SignatureVerifier.VerificationResult.DEVELOPMENT, result);
        assertEquals(app.getJvm().getSize(), jvm.length());
        // The runtime archive holds several megabytes of filler, so at least one progress callback
        // is expected.
        assertFalse(progress.isEmpty());
    }

    @Test
    void refusesMissingFileAndDownloadWithoutLength() {
        // No such file exists on the server, so the failure already shows at the first get, with a
        // LauncherException as cause.
        ExecutionException missing = assertThrows(ExecutionException.class,
            () -> current.download(file("nothing.jar"), new File(dir, "nothing.jar"), "SHA256withRSA", "AA", NO_PROGRESS).get());
        assertInstanceOf(LauncherException.class, missing.getCause());

        // This path lies outside the service context and is answered by the chunked handler set up
        // in startServer.
        URI noLength = URI.create("https://localhost:" + server.getPort() + "/no-length");
        ExecutionException refused = assertThrows(ExecutionException.class,
            () -> current.download(noLength, new File(dir, "x"), "SHA256withRSA", "AA", NO_PROGRESS).get());
        // The German message says that the file size could not be determined.
        assertEquals("Dateigröße konnte nicht ermittelt werden.", refused.getCause().getMessage());
    }

    @Test
    void refusesAndDeletesAFileWhoseSignatureDoesNotMatch() throws Exception {
        File jar = new File(dir, "client.jar");
        // A valid development signature, but of install.sh, so it cannot match client.jar.
        String otherSignature = ApsServer.sign(server.file("install.sh"));
        ExecutionException refused = assertThrows(ExecutionException.class,
            () -> current.download(file("client.jar"), jar, "SHA256withRSA", otherSignature, NO_PROGRESS).get().get().get());
        assertInstanceOf(InvalidSignatureException.class, refused.getCause());
        // A file that fails verification must not be left in place.
        assertFalse(jar.exists());
    }
}
