/*
 * Wraps the cause of a failed download in a LauncherException with a fixed German user message.
 */
package de.bradavio.launcher.common.exception;

import org.jetbrains.annotations.NotNull;

public class DownloadException extends LauncherException {

    public DownloadException(@NotNull Throwable cause) {
        super("Es ist ein Fehler beim Download aufgetreten.", cause);
    }
}
