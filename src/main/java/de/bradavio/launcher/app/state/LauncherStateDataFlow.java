/*
 * Lets a component receive the observable launcher state so it can bind or listen to it.
 */
package de.bradavio.launcher.app.state;

import org.jetbrains.annotations.NotNull;

public interface LauncherStateDataFlow {

    void bindToState(@NotNull LauncherStateObservable state);

}
