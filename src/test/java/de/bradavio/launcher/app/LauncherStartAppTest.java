/*
 * Runs a full download-and-start cycle against a stub server twice and checks that the second run
 * downloads nothing. The launcher is built with a trust callback that always answers false and
 * with a RecordingState that collects the status lines. The skip-reconnect file serves as a
 * signal: it is created before each start, and its disappearance marks that the client has run.
 * The test reads the client's arguments from client-args.txt in the app directory.
 */
package de.bradavio.launcher.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import de.bradavio.aps.stub.ApsServer;
import de.bradavio.launcher.FxTestSupport;
import de.bradavio.launcher.api.UpdateResult;
import de.bradavio.launcher.common.config.AppConfig;
import de.bradavio.launcher.common.config.Configuration;
import de.bradavio.launcher.common.config.Settings;
import de.bradavio.launcher.common.util.JacksonMapper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Ends with Platform.exit(), as the launcher does once the client runs: a class of its own, so a JVM of its own.
 */
class LauncherStartAppTest {

    /**
     * Counts file downloads in the stub's request log by the prefix of each request line.
     */
    long downloads(ApsServer server) {
        return server.getRequests().stream().filter(request -> request.startsWith("GET files/")).count();
    }

    @Test
    void downloadsChecksAndStartsTheClientAndDownloadsNothingTheSecondTime(@TempDir File serverDir) throws Exception {
        FileUtils.deleteDirectory(Configuration.LAUNCHER_WORKING_DIR);
        FxTestSupport.startToolkit();
        ApsServer server = new ApsServer(0, serverDir, null, UpdateResult.Priority.NONE);
        RecordingState state = new RecordingState();
        Launcher launcher = new Launcher((host, port, hash, stored, result) -> false, Configuration.certificateValidationStore(), state, "1.0",
            () -> new Settings(false));
        File clientArgs = new File(Configuration.appDir(), "client-args.txt");
        // Its removal below is the sign that the client was started.
        Configuration.skipReconnectFile().createNewFile();

        launcher.downloadAndStartApp("localhost", server.getPort());
        // Confirms the dialog that the first start raises before it goes on.
        FxTestSupport.press("Fortfahren");
        FxTestSupport.waitFor(() -> !Configuration.skipReconnectFile().exists(), "the client runs after 2 s");
        // The client got exactly one argument: the absolute path of the skip-reconnect file.
        assertEquals(List.of(Configuration.skipReconnectFile().getAbsolutePath()),
            Files.readAllLines(clientArgs.toPath()));
        AppConfig appConfig = JacksonMapper.read(FileUtils.readFileToString(Configuration.APP_CONFIG, StandardCharsets.UTF_8), AppConfig.class);
        // After the start, the stored app config points at the server that was just used.
        assertEquals("https://localhost:" + server.getPort(), appConfig.serverUrl());
        assertEquals(2, downloads(server));
        // If an error line shows up, the message lists every recorded line.
        assertFalse(state.lines.stream().anyMatch(line -> line.startsWith("ERROR")), state.lines.toString());

        clientArgs.delete();
        // Recreated, so the second start can again be seen through its removal.
        Configuration.skipReconnectFile().createNewFile();
        launcher.downloadAndStartApp("localhost", server.getPort());
        FxTestSupport.waitFor(() -> !Configuration.skipReconnectFile().exists(), "the client runs again");
        // Still 2: nothing changed on the server, so the second start used the files on disk,
        // without a dialog to confirm.
        assertEquals(2, downloads(server));
        launcher.stop();
        server.stop();
    }
}
