/*
 * Checks that an update offered by the stub server is downloaded, confirmed and run. The launcher
 * reports 1.0 while the stub offers 2.0 as optional, and the test answers the three dialogs in
 * order. The installer counts as run once installer-ran.txt appears in the working directory; its
 * first line is checked against the update directory.
 */
package de.bradavio.launcher.app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.bradavio.aps.stub.ApsServer;
import de.bradavio.launcher.FxTestSupport;
import de.bradavio.launcher.api.UpdateResult;
import de.bradavio.launcher.common.config.Configuration;
import de.bradavio.launcher.common.config.Settings;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Ends with Platform.exit(), as the launcher does once the installer runs: a class of its own, so a JVM of its own.
 */
class LauncherUpdateTest {

    @Test
    void downloadsChecksAndRunsTheOfferedInstaller(@TempDir File serverDir) throws Exception {
        FileUtils.deleteDirectory(Configuration.LAUNCHER_WORKING_DIR);
        FxTestSupport.startToolkit();
        ApsServer server = new ApsServer(0, serverDir, "2.0", UpdateResult.Priority.OPTIONAL);
        Launcher launcher = new Launcher((host, port, hash, stored, result) -> false, Configuration.certificateValidationStore(),
            new RecordingState(), "1.0", () -> new Settings(false));

        // The continuation does nothing; the test follows the update through the dialogs instead.
        launcher.checkForUpdate("localhost", server.getPort(), () -> { });
        FxTestSupport.press("Herunterladen");
        FxTestSupport.press("Fortfahren");
        // A second confirmation follows the first one.
        FxTestSupport.press("Fortfahren");
        File record = new File(Configuration.LAUNCHER_WORKING_DIR, "installer-ran.txt");
        FxTestSupport.waitFor(record::exists, "the installer runs");
        // the installer gets its arguments with the placeholders replaced
        assertEquals(Configuration.updateDir().getAbsolutePath(), Files.readAllLines(record.toPath()).get(0));
        launcher.stop();
        server.stop();
    }
}
