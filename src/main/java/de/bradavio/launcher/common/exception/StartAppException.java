/*
 * Start failure of the app in two forms: a message supplied by the caller, or a cause reported
 * under a fixed German message.
 */
package de.bradavio.launcher.common.exception;

import org.jetbrains.annotations.NotNull;

public class StartAppException extends LauncherException {

    public StartAppException(@NotNull String message) {
        super(message);
    }

    public StartAppException(@NotNull Throwable throwable) {
        super("Fehler beim Starten der App.", throwable);
    }
}
