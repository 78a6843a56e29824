/*
 * Read side of the launcher state: read-only JavaFX properties that consumers bind to for the
 * activity and error flags, search status, progress, status and title text, found servers and
 * settings. Values change only through the mutator.
 */
package de.bradavio.launcher.app.state;

import de.bradavio.launcher.common.config.Settings;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyListProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyStringProperty;

import javax.jmdns.ServiceInfo;

public interface LauncherStateObservable {

    ReadOnlyBooleanProperty activeProperty();

    ReadOnlyBooleanProperty errorProperty();

    ReadOnlyBooleanProperty searchingProperty();

    /**
     * Holds -1 whenever no progress has been reported for the current activity.
     */
    ReadOnlyIntegerProperty progressProperty();

    ReadOnlyStringProperty textProperty();

    ReadOnlyStringProperty titleProperty();

    /**
     * Grows as searches find servers not already in it.
     */
    ReadOnlyListProperty<ServiceInfo> servicesProperty();

    ReadOnlyObjectProperty<Settings> settingsProperty();

}
