/*
 * Wraps a network-level failure, such as an IOException during a download, under a fixed German
 * message.
 */
package de.bradavio.launcher.common.exception;

import org.jetbrains.annotations.NotNull;

public class NetworkException extends LauncherException {

    public NetworkException(@NotNull Throwable cause) {
        super("Es ist ein Fehler bei einem Netzwerkzugriff aufgetreten.", cause);
    }
}
