/*
 * Wraps the cause in a LauncherException whose fixed German message says a Java runtime could not
 * be downloaded and unpacked.
 */
package de.bradavio.launcher.common.exception;

import org.jetbrains.annotations.NotNull;

public class JavaRuntimeException extends LauncherException {

    public JavaRuntimeException(@NotNull Throwable cause) {
        super("Die Java-Runtime konnte nicht heruntergeladen und entpackt werden.", cause);
    }
}
