/*
 * Declares how to start and stop a server search, register and remove result handlers, and observe
 * whether a search is running; IDENTIFIER is the text that discovered service names must contain.
 */
package de.bradavio.launcher.app.locator;

import de.bradavio.launcher.api.LauncherConstants;

import javafx.beans.property.ReadOnlyBooleanProperty;

import org.jetbrains.annotations.NotNull;

public interface ServiceLocator {

    String IDENTIFIER = LauncherConstants.SERVICE_NAME;

    void startSearch();

    void stopSearch();

    void addHandler(@NotNull ServiceLocatorResultHandler handler);

    void removeHandler(@NotNull ServiceLocatorResultHandler handler);

    ReadOnlyBooleanProperty searchingProperty();

}
