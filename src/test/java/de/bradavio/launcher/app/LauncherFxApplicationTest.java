/*
 * Runs the whole launcher window headless and checks it end to end. It checks that the controls
 * follow the state, that ESC stops the automatic connect, that a failed connect shows an error,
 * and that a settings change made in the view is on disk for a second start. Files in the launcher
 * working directory are prepared before start, and controls are looked up by their FXML ids. Work
 * on controls runs on the JavaFX thread through onFx, while dialog buttons are pressed from the
 * test thread, since press polls for the dialog itself.
 */
package de.bradavio.launcher.app;

import static de.bradavio.launcher.FxTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import de.bradavio.launcher.FxTestSupport;
import de.bradavio.launcher.common.config.Configuration;
import de.bradavio.launcher.common.config.Style;
import de.bradavio.launcher.common.dialog.CommonDialogs;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import javafx.event.Event;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LauncherFxApplicationTest {

    @BeforeAll
    static void startToolkit() throws Exception {
        // the start searches over mDNS on the address of the local host name: only where that stays on loopback
        assumeTrue(InetAddress.getLocalHost().isLoopbackAddress(), "the local host name is not on loopback");
        FxTestSupport.startToolkit();
    }

    /**
     * Generic only to spare a cast at each call. An unknown id gives null; a wrong type surfaces
     * as ClassCastException where the result is used.
     */
    static <T> T node(Stage stage, String id) {
        @SuppressWarnings("unchecked")
        T node = (T) stage.getScene().lookup("#" + id);
        return node;
    }

    /**
     * start builds a Stage and a Scene, so it must run on the JavaFX thread; whatever it throws is
     * rethrown here.
     */
    static Stage start(LauncherFxApplication application) throws Exception {
        return onFx(() -> {
            Stage stage = new Stage();
            application.start(stage);
            return stage;
        });
    }

    @Test
    void windowFollowsTheStateAndTheSettingsSurviveARestart() throws Exception {
        // An empty working directory keeps files left by other tests out of this start.
        FileUtils.deleteDirectory(Configuration.LAUNCHER_WORKING_DIR);
        // The flag is stored as true so the checkbox can be seen picking it up at start.
        FileUtils.writeStringToFile(Configuration.SETTINGS, "{\"forceDownloadFromLocalServer\":true}", StandardCharsets.UTF_8);
        // a server to reconnect to; nothing listens on port 1
        FileUtils.writeStringToFile(Configuration.APP_CONFIG, "{\"serverUrl\":\"https://localhost:1\",\"files\":[]}", StandardCharsets.UTF_8);
        LauncherFxApplication application = new LauncherFxApplication();
        Stage stage = start(application);

        onFx(() -> {
            assertTrue(stage.isShowing());
            assertSame(stage, CommonDialogs.getDefaultOwner());
            assertTrue(LauncherFxApplicationTest.<ListView<?>>node(stage, "serverList").getItems().isEmpty());
            assertTrue(LauncherFxApplicationTest.<CheckBox>node(stage, "forceDownloadFromLocalServerCheckBox").isSelected());
            // The reconnect took the server URL from the app config, so host localhost and port 1
            // fill the address field.
            assertEquals("localhost:1", LauncherFxApplicationTest.<TextField>node(stage, "addressField").getText());
            // While the automatic start waits, the status mentions ESC, and the progress bar is
            // shown because an activity runs.
            assertTrue(LauncherFxApplicationTest.<Label>node(stage, "statusLabel").getText().contains("ESC"));
            assertTrue(LauncherFxApplicationTest.<ProgressBar>node(stage, "progressBar").getStyleClass().contains(Style.CSS_VISIBLE_CLASS));

            // at the control that holds the focus after start, as a pressed key arrives
            Event.fireEvent(node(stage, "serverList"), new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ESCAPE, false, false, false, false));
            assertEquals("Automatisches Verbinden wurde abgebrochen.", LauncherFxApplicationTest.<Label>node(stage, "statusLabel").getText());
            assertFalse(LauncherFxApplicationTest.<ProgressBar>node(stage, "progressBar").getStyleClass().contains(Style.CSS_VISIBLE_CLASS));

            // Connect parses localhost:1 and starts the update check against a port where nothing
            // listens.
            LauncherFxApplicationTest.<Button>node(stage, "connectButton").fire();
            return null;
        });
        // server down: error line in the error style and an error dialog
        FxTestSupport.press("OK");
        assertTrue(onFx(() -> LauncherFxApplicationTest.<Label>node(stage, "statusLabel").getStyleClass().contains(Style.CSS_ERROR_CLASS)));

        onFx(() -> {
            // The check below reads this change back from the settings file after the window is
            // closed.
            LauncherFxApplicationTest.<CheckBox>node(stage, "forceDownloadFromLocalServerCheckBox").setSelected(false);
            application.stop();
            stage.close();
            return null;
        });
        // The file holds exactly the serialized settings, now with false.
        assertEquals("{\"forceDownloadFromLocalServer\":false}", FileUtils.readFileToString(Configuration.SETTINGS, StandardCharsets.UTF_8));

        // A fresh instance reads the file at start, so its checkbox must show the stored false.
        LauncherFxApplication restarted = new LauncherFxApplication();
        Stage second = start(restarted);
        assertFalse(onFx(() -> LauncherFxApplicationTest.<CheckBox>node(second, "forceDownloadFromLocalServerCheckBox").isSelected()));
        onFx(() -> {
            // Only stopped, not closed; implicit exit is off, so the JavaFX thread keeps running.
            restarted.stop();
            return null;
        });
    }
}
