/*
 * Base unchecked exception for the launcher's errors. Each constructor stores its message both as
 * the exception message and in displayMessage, which Lombok exposes through a generated getter.
 */
package de.bradavio.launcher.common.exception;

import lombok.Getter;

import org.jetbrains.annotations.NotNull;

@Getter
public class LauncherException extends RuntimeException {

    final String displayMessage;

    public LauncherException(@NotNull String message) {
        super(message);
        this.displayMessage = message;
    }

    public LauncherException(@NotNull String userMessage, @NotNull Throwable cause) {
        super(userMessage, cause);
        this.displayMessage = userMessage;
    }
}
