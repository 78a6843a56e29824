/*
 * Tests pieces of the launcher against one stub server shared by the whole class: the unpacking of
 * runtime archives, the request the update check sends, and how a client start ends when the
 * signature check fails or the client process dies at once. The working directory is wiped and the
 * server started once, offering 2.0 as optional, so the tests share that server and may see files
 * the others left. Each test builds its own Launcher with a RecordingState and a trust callback
 * that answers false, and stops it at the end.
 */
package de.bradavio.launcher.app;

import static de.bradavio.launcher.FxTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bradavio.aps.stub.ApsServer;
import de.bradavio.launcher.FxTestSupport;
import de.bradavio.launcher.api.UpdateResult;
import de.bradavio.launcher.common.config.Configuration;
import de.bradavio.launcher.common.config.Settings;

import com.sun.net.httpserver.HttpContext;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.scene.control.DialogPane;
import javafx.stage.Window;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherTest {

    /**
     * Shared by all tests; the route one test adds is removed again, so later tests see the stub's
     * normal routes.
     */
    static ApsServer server;

    /**
     * A new directory for each test, holding archives and their extraction targets.
     */
    @TempDir
    File dir;

    @BeforeAll
    static void startServer(@TempDir File serverDir) throws Exception {
        FileUtils.deleteDirectory(Configuration.LAUNCHER_WORKING_DIR);
        server = new ApsServer(0, serverDir, "2.0", UpdateResult.Priority.OPTIONAL);
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    /**
     * Writes a zip with one entry that holds a single shell line; a second call overwrites the
     * same file.
     */
    static void zip(File zip, String entryName) throws IOException {
        try (ZipArchiveOutputStream out = new ZipArchiveOutputStream(zip)) {
            out.putArchiveEntry(new ZipArchiveEntry(entryName));
            out.write("#!/bin/sh".getBytes(StandardCharsets.UTF_8));
            out.closeArchiveEntry();
        }
    }

    @Test
    void extractsTarGzAndZipRuntimesAndRefusesEntriesOutsideTheTarget() throws Exception {
        File tarTarget = new File(dir, "tar");
        Launcher.extractJVM(server.file("jre.tar.gz"), tarTarget);
        assertTrue(new File(tarTarget, "jre/bin/java").canExecute());
        // The modules file must come out whole: 3 * 1024 * 1024 = 3145728 bytes.
        assertEquals(3 * 1024 * 1024, new File(tarTarget, "jre/lib/modules").length());

        File zip = new File(dir, "jre.zip");
        zip(zip, "jre/bin/java");
        Launcher.extractJVM(zip, new File(dir, "zip"));
        assertTrue(new File(dir, "zip/jre/bin/java").canExecute());

        // The same zip now holds an entry whose ../ climbs out of the target.
        zip(zip, "../evil/java");
        assertThrows(IOException.class, () -> Launcher.extractJVM(zip, new File(dir, "zip")));
        // Nothing may be written next to the target, in dir/evil.
        assertFalse(new File(dir, "evil/java").exists());
    }

    @Test
    void updateCheckSendsTheStationOfStationenXmlAndTheForceSetting() throws Exception {
        Files.writeString(new File(Configuration.appDir(), "stationen.xml").toPath(),
            "<stationen><station objectId=\"S-7\" server=\"127.0.0.1\"/><station objectId=\"S-8\" server=\"192.0.2.1\"/></stationen>");
        RecordingState state = new RecordingState();
        Launcher launcher = new Launcher((host, port, hash, stored, result) -> false, Configuration.certificateValidationStore(), state, "2.0",
            () -> new Settings(true));
        AtomicBoolean goesOn = new AtomicBoolean();
        // The stub offers 2.0 and this launcher is 2.0, so no update is offered and the callback
        // sets the flag.
        launcher.checkForUpdate("127.0.0.1", server.getPort(), () -> goesOn.set(true));
        FxTestSupport.waitFor(goesOn::get, "no update, so the launcher goes on");
        launcher.stop();

        // The last request the stub logged is the update check's.
        String request = server.getRequests().get(server.getRequests().size() - 1);
        assertTrue(request.contains("forceDownloadFromAPSServer=true X-Station-Ref=S-7"), request);
        // Exactly these two lines, with no progress or error line in between.
        assertEquals(List.of("Prüfe auf Updates...", "Es liegt kein Update vor."), state.lines);
    }

    @Test
    void refusesAClientWhoseSignatureFailsAndReportsAClientThatDiesAtOnceOnce() throws Exception {
        FxTestSupport.startToolkit();
        RecordingState state = new RecordingState();
        Launcher launcher = new Launcher((host, port, hash, stored, result) -> false, Configuration.certificateValidationStore(), state, "2.0",
            () -> new Settings(false));
        // the server sends other bytes than those it signed
        HttpContext tampered = server.getHttpServer().createContext(ApsServer.CONTEXT_PATH + "/files/client.jar", exchange -> {
            // Three bytes with a matching length, so the transfer itself succeeds and only the
            // signature check can refuse it.
            exchange.sendResponseHeaders(200, 3);
            exchange.getResponseBody().write(new byte[]{1, 2, 3});
            exchange.close();
        });
        launcher.downloadAndStartApp("localhost", server.getPort());
        FxTestSupport.waitFor(() -> state.lines.contains("ERROR Signaturprüfung ist fehlgeschlagen."), "the failed signature check stops the start");
        // Dismisses the error dialog that the refused start opens.
        FxTestSupport.press("OK");
        // Removing the route brings back the stub's own client.jar for the steps below.
        server.getHttpServer().removeContext(tampered);

        // a signed client that is no jar: java ends at once
        Files.writeString(server.file("client.jar").toPath(), "kein Jar");
        // The file on the server changed, so this start downloads it again, asks to go on, and
        // then reports the failed client.
        launcher.downloadAndStartApp("localhost", server.getPort());
        FxTestSupport.press("Fortfahren");
        FxTestSupport.press("OK");
        // Only the lines of the following start are counted.
        state.lines.clear();
        // nothing changed, so the client starts without a download
        launcher.downloadAndStartApp("localhost", server.getPort());
        // The single error dialog for the client that ended at once.
        FxTestSupport.press("OK");
        // Leaves time for a possible second report to appear before the check that no dialog is
        // left.
        Thread.sleep(1000);
        assertFalse(onFx(() -> Window.getWindows().stream().anyMatch(window -> window.getScene().getRoot() instanceof DialogPane)),
            "a second error dialog");
        // The failed start shows exactly once among the status lines too.
        assertEquals(List.of("ERROR Der Client konnte nicht erfolgreich gestartet werden."),
            state.lines.stream().filter(line -> line.startsWith("ERROR")).toList());
        launcher.stop();
    }
}
