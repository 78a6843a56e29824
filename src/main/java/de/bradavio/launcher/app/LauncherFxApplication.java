/*
 * Boots the launcher window. It prepares the app directory, loads the settings from disk into a
 * shared state object, builds the Launcher around that state and wires the FXML controllers to it.
 * The state is the hub: the controllers bind their views to it, the settings handler writes to
 * disk before pushing new settings into it, and the Launcher reads the current settings back from
 * it through a supplier. start must run before stop, because stop uses the service locator and
 * launcher that start creates. Once the window shows, the service search begins and, unless the
 * skip-reconnect file exists, startClientIfServerAvailable is called.
 */
package de.bradavio.launcher.app;

import de.bradavio.launcher.app.controller.LauncherController;
import de.bradavio.launcher.app.controller.SettingsController;
import de.bradavio.launcher.app.dialog.Dialogs;
import de.bradavio.launcher.app.locator.ServiceLocatorImpl;
import de.bradavio.launcher.app.state.LauncherStateImpl;
import de.bradavio.launcher.common.config.Configuration;
import de.bradavio.launcher.common.config.Settings;
import de.bradavio.launcher.common.dialog.CertificateValidationDialogs;
import de.bradavio.launcher.common.dialog.CommonDialogs;
import de.bradavio.launcher.common.util.AppDirUtils;
import de.bradavio.launcher.common.util.JacksonMapper;
import de.bradavio.launcher.common.util.SystemInformation;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.io.FileUtils;
import org.jetbrains.annotations.NotNull;

@Log4j2
public class LauncherFxApplication extends Application {

    /**
     * Null until start has run; stop uses it again.
     */
    private ServiceLocatorImpl serviceLocator;
    private Launcher launcher;

    public static void launchWithJavaFX(final String[] args) {
        launch(LauncherFxApplication.class, args);
    }

    @Override
    public void start(final Stage stage) throws IOException {
        // Registered first, so an exception that escapes any thread from here on, including during
        // the setup below, goes to Dialogs.showException.
        Thread.setDefaultUncaughtExceptionHandler(Dialogs::showException);
        // A non-null result is an error text; it is reported only further down, once the state
        // exists to take it.
        final String appDirError = AppDirUtils.createAppDir();
        SystemInformation.logSystemInformation();
        Configuration.deleteUpdateDir();

        serviceLocator = new ServiceLocatorImpl();
        final LauncherStateImpl state = new LauncherStateImpl(serviceLocator);
        // The settings go into the state before the Launcher is built, so the supplier handed to
        // it reads settings from the file (or the defaults) from the start.
        state.settingsUpdated(readSettings());
        if (appDirError != null) {
            state.error(appDirError);
        }
        // getImplementationVersion comes from the jar manifest and is null where no such entry
        // exists. The last argument reads the settings live from the state, so a change made in
        // the settings view reaches later launcher calls without rebuilding the launcher.
        launcher = new Launcher(CertificateValidationDialogs::showUserTrustForServerDialog, Configuration.certificateValidationStore(), state,
            LauncherFxApplication.class.getPackage().getImplementationVersion(), () -> state.settingsProperty().get());

        final FXMLLoader loader = new FXMLLoader(LauncherFxApplication.class.getResource("/fxml/launcher.fxml"));
        final Parent root = loader.load();
        final LauncherController controller = loader.getController();
        controller.bindToState(state);
        // Connect first runs the update check; only through its callback does it download and
        // start the app, with the same host and port.
        controller.setConnectHandler((host, port) -> launcher.checkForUpdate(host, port, () -> launcher.downloadAndStartApp(host, port)));

        final SettingsController settingsController = controller.getSettingsController();
        settingsController.setup();
        settingsController.bindToState(state);
        // The file is written before the state changes; a failed write is only logged, so the
        // state still takes the new settings.
        settingsController.setSettingsUpdateHandler(settings -> {
            writeSettings(settings);
            state.settingsUpdated(settings);
        });

        final Scene scene = new Scene(root);
        // An event filter on the scene sees ESC before a focused control can consume it, so the
        // automatic start is cancelled wherever the focus is.
        scene.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.ESCAPE) {
                launcher.cancelAutomaticStart();
            }
        });
        stage.setTitle("Praxora Launcher");
        stage.setScene(scene);
        // Dialogs opened from here on are owned by this window.
        CommonDialogs.setDefaultOwner(stage);
        stage.show();

        serviceLocator.startSearch();
        // While that file exists, no automatic start is tried and the address field stays empty.
        if (!Configuration.skipReconnectFile().exists()) {
            launcher.startClientIfServerAvailable();
            final URL url = launcher.getUrl();
            if (url != null) {
                controller.setAddress(url.getHost(), url.getPort());
            }
        }
    }

    @Override
    public void stop() {
        log.info("Launcher wird beendet...");
        serviceLocator.stopSearch();
        launcher.stop();
    }

    @NotNull
    private static Settings readSettings() {
        try {
            return JacksonMapper.read(FileUtils.readFileToString(Configuration.SETTINGS, StandardCharsets.UTF_8), Settings.class);
        } catch (IOException e) {
            log.info("Einstellungen konnten nicht gelesen werden, es gelten die Standardeinstellungen.");
            return new Settings(false);
        }
    }

    private static void writeSettings(final @NotNull Settings settings) {
        // Replaces the whole file with the serialized settings; a failure is logged and not
        // thrown, so the UI carries on.
        try {
            FileUtils.writeStringToFile(Configuration.SETTINGS, JacksonMapper.write(settings), StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.error("Einstellungen konnten nicht gespeichert werden.", e);
        }
    }
}
