/*
 * Wraps the cause of a failed update start in a LauncherException with a fixed German message.
 */
package de.bradavio.launcher.common.exception;

import org.jetbrains.annotations.NotNull;

public class StartUpdateException extends LauncherException {

    public StartUpdateException(@NotNull Throwable throwable) {
        super("Es ist ein Problem beim Starten des Updates aufgetreten.", throwable);
    }
}
