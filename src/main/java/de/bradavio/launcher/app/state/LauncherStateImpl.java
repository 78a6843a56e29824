/*
 * Holds the launcher's state as JavaFX properties, exposed read-only through the observable
 * interface and changed through the mutator interface. Each mutator call is wrapped in
 * FXThreadUtil.runOnFXThread, so the property changes run there rather than on the caller's
 * thread. The constructor mirrors the locator's searching flag and registers this object as a
 * result handler. Found servers are appended to the list, and a search that returns none starts
 * another search.
 */
package de.bradavio.launcher.app.state;

import de.bradavio.launcher.app.locator.ServiceLocator;
import de.bradavio.launcher.app.locator.ServiceLocatorResultHandler;
import de.bradavio.launcher.common.config.Settings;
import de.bradavio.launcher.common.util.FXThreadUtil;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyListProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;

import javax.jmdns.ServiceInfo;

import lombok.extern.log4j.Log4j2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Log4j2
public class LauncherStateImpl implements ServiceLocatorResultHandler, LauncherStateObservable, LauncherStateMutator {

    private final ServiceLocator serviceLocator;

    private final BooleanProperty active = new SimpleBooleanProperty(false);

    private final BooleanProperty error = new SimpleBooleanProperty(false);

    private final BooleanProperty searching = new SimpleBooleanProperty(false);

    /**
     * -1 is what every start, finish and error resets progress to; only updateActivityProgress
     * sets other values.
     */
    private final IntegerProperty progress = new SimpleIntegerProperty(-1);

    private final StringProperty text = new SimpleStringProperty();

    private final StringProperty title = new SimpleStringProperty();

    /**
     * Backed by an observable list, so it starts empty rather than null. This class only ever adds
     * servers to it and never removes them.
     */
    private final ListProperty<ServiceInfo> services = new SimpleListProperty<>(FXCollections.observableArrayList());

    /**
     * Starts with a Settings built from false, so the property holds a value before the first
     * settingsUpdated call.
     */
    private final ObjectProperty<Settings> settings = new SimpleObjectProperty<>(new Settings(false));

    public LauncherStateImpl(@NotNull ServiceLocator serviceLocator) {
        this.serviceLocator = serviceLocator;
        // Binding makes searching follow the locator's running state; it cannot be set directly
        // while bound. Registering as a handler routes every completed search into
        // onServicesFound.
        this.searching.bind(serviceLocator.searchingProperty());
        this.serviceLocator.addHandler(this);
    }

    @Override
    public void onServicesFound(@NotNull List<ServiceInfo> services) {
        List<ServiceInfo> newServers = new ArrayList<>();
        // Servers already in the list are skipped by ServiceInfo equality, and the log counts only
        // the new ones. For example, if the list holds A and a search returns A and B, one server
        // is logged and the list becomes A, B. The restart check below uses the incoming list, so
        // an empty search starts a new one even if servers were found earlier.
        services.stream().filter(server -> !this.services.contains(server)).forEach(server -> addServer(server, newServers));
        log.info(String.format("[Serversuche] Es wurde(n) %s T2med-Server gefunden.", newServers.size()));
        this.services.addAll(newServers);
        // keep searching until at least one server answers
        if (services.isEmpty())
            serviceLocator.startSearch();
    }

    @Override
    public ReadOnlyBooleanProperty activeProperty() {
        return active;
    }

    @Override
    public ReadOnlyBooleanProperty errorProperty() {
        return error;
    }

    @Override
    public ReadOnlyBooleanProperty searchingProperty() {
        return searching;
    }

    @Override
    public ReadOnlyIntegerProperty progressProperty() {
        return progress;
    }

    @Override
    public ReadOnlyStringProperty textProperty() {
        return text;
    }

    @Override
    public ReadOnlyStringProperty titleProperty() {
        return title;
    }

    @Override
    public ReadOnlyListProperty<ServiceInfo> servicesProperty() {
        return services;
    }

    @Override
    public ReadOnlyObjectProperty<Settings> settingsProperty() {
        return settings;
    }

    /**
     * Clears error and progress so that a previous failure or percentage does not linger. This
     * form leaves the current title unchanged.
     */
    @Override
    public void startActivity(@NotNull String statusLine) {
        FXThreadUtil.runOnFXThread(() -> {
            active.set(true);
            error.set(false);
            progress.set(-1);
            text.set(statusLine);
        });
    }

    @Override
    public void startActivity(@NotNull String statusLine, @NotNull String titleLine) {
        FXThreadUtil.runOnFXThread(() -> {
            active.set(true);
            error.set(false);
            progress.set(-1);
            text.set(statusLine);
            title.set(titleLine);
        });
    }

    /**
     * A null statusLine keeps the current text and updates only the progress.
     */
    @Override
    public void updateActivityProgress(int percent, @Nullable String statusLine) {
        FXThreadUtil.runOnFXThread(() -> {
            progress.set(percent);
            if (null != statusLine)
                text.set(statusLine);
        });
    }

    /**
     * Leaves the error flag untouched; only the startActivity methods clear it.
     */
    @Override
    public void activityFinished(@NotNull String statusLine) {
        FXThreadUtil.runOnFXThread(() -> {
            active.set(false);
            progress.set(-1);
            text.set(statusLine);
        });
    }

    @Override
    public void activityFinished(@NotNull String statusLine, @Nullable String titleLine) {
        FXThreadUtil.runOnFXThread(() -> {
            active.set(false);
            progress.set(-1);
            text.set(statusLine);
            title.set(titleLine);
        });
    }

    /**
     * Marks the activity inactive, sets the error flag and clears the title to null.
     */
    @Override
    public void error(@NotNull String errorLine) {
        FXThreadUtil.runOnFXThread(() -> {
            active.set(false);
            error.set(true);
            progress.set(-1);
            text.set(errorLine);
            title.set(null);
        });
    }

    @Override
    public void settingsUpdated(@NotNull Settings applicationSettings) {
        FXThreadUtil.runOnFXThread(() -> settings.set(applicationSettings));
    }

    private void addServer(@NotNull ServiceInfo server, @NotNull List<ServiceInfo> servers) {
        servers.add(server);
    }
}
